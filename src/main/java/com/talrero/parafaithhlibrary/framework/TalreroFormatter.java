package com.talrero.parafaithhlibrary.framework;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats amounts for display and reads typed or displayed amounts back, with two decimals and
 * the separators of the app's current locale (e.g. 1234.5 is "1,234.50" in English).
 */
public class TalreroFormatter
{
    private static final String AMOUNT_PATTERN = "#,##0.00";

    private final DecimalFormat amountFormat;

    @SuppressWarnings("deprecation")
    public TalreroFormatter(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        amountFormat = new DecimalFormat(AMOUNT_PATTERN, DecimalFormatSymbols.getInstance(locale));
    }

    public String formatAmount(double amount) throws TalreroFormatException {
        if (Double.isNaN(amount) || Double.isInfinite(amount))
            throw new TalreroFormatException("Invalid amount: " + amount);
        return amountFormat.format(amount);
    }

    /**
     * Reads an amount written as formatAmount writes it, with or without the group separators,
     * e.g. "1,234.50" or "1234.5". Any other text, including "", throws.
     */
    public double parseAmount(String amount) throws TalreroFormatException {
        String text = (amount == null) ? "" : amount.trim();
        ParsePosition position = new ParsePosition(0);
        Number value = amountFormat.parse(text, position);
        if (text.isEmpty() || value == null || position.getIndex() != text.length())
            throw new TalreroFormatException("Invalid amount: " + amount);
        return value.doubleValue();
    }

    public static class TalreroFormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public TalreroFormatException(String message) {
            super(message);
        }
    }
}

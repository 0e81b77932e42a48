package com.talrero.parafaithhlibrary.framework;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats amounts for display and reads typed or displayed amounts back, with two decimals and
 * the separators of the app's current locale (e.g. 1234.5 is "1,234.50" in English).
 */
public class TalreroFormatter
{
    private static final String AMOUNT_PATTERN = "#,##0.00";
    private static final String DATE_TIME_PATTERN = "dd-MM-yyyy HH:mm";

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

    /**
     * The currency symbol of the app's current locale, e.g. "$" in the United States.
     */
    public String getCurrencySymbol() {
        return amountFormat.getDecimalFormatSymbols().getCurrencySymbol();
    }

    /**
     * The date and time in the given pattern (a SimpleDateFormat pattern).
     */
    public String formatDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The date and time in the screens' usual form, e.g. "15-01-2024 10:30".
     */
    public String formatDateTime(Date date) {
        return formatDateTime(DATE_TIME_PATTERN, date);
    }

    /**
     * A date the server sent (yyyy-MM-dd'T'HH:mm:ss) in the screens' usual form; "" (no date)
     * stays "", other text that is not such a date throws.
     */
    public String formatDateTime(String date) throws ParseException {
        return date.isEmpty() ? "" : formatDateTime(convertFromDBDateFormat(date));
    }

    /**
     * The amount rounded to two decimals (half up), e.g. 2.345 is 2.35, so that what is left
     * of a subtraction of amounts is exact.
     */
    public double round(double amount) {
        return new java.math.BigDecimal(Double.toString(amount)).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Reads a date in the server database format (yyyy-MM-dd'T'HH:mm:ss).
     */
    public Date convertFromDBDateFormat(String date) throws ParseException {
        return Utilities.convertFromDBDateFormat(date);
    }

    /**
     * The date in the server database format.
     */
    public String convertToDBDateFormat(Date date) {
        return Utilities.convertToDBDateFormat(date);
    }

    /**
     * Reads a date written in the given pattern.
     */
    public Date parseDate(String pattern, String date) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
    }

    public static class TalreroFormatException extends NumberFormatException {
        private static final long serialVersionUID = 1L;

        public TalreroFormatException(String message) {
            super(message);
        }
    }
}

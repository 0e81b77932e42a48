package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;

/**
 * The encrypting swipe reader Mercury payments take, on the USB serial port. Per swipe it sends
 * a line "<masked track 1>|<encrypted track 2>|<key serial number>"; Mercury is sent the encrypted
 * block and its key (see MercuryPaymentGateway).
 */
public class MercuryCreditCardReader extends SerialCreditCardReader {
    private static final String DEVICE = "/dev/ttyUSB0";

    public MercuryCreditCardReader(Context context, Handler handler) {
        super(context, handler, DEVICE);
    }

    @Override
    protected PaymentCardDetails readCardDetails(String deviceOutput) throws Exception {
        String[] fields = deviceOutput.split("\\|");
        if (fields.length != 3 || fields[1].isEmpty() || fields[2].isEmpty())
            throw new Exception("Not an encrypted swipe: " + deviceOutput);
        String[] track1 = parseTrack1(fields[0]);
        return new PaymentCardDetails(track1[0], track1[2], track1[1], fields[1], fields[2]);
    }
}

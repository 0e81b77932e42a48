package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;

/**
 * The Ingenico iSMP4 reader, paired over Bluetooth and reached by its device name as a serial
 * port (/dev/<name>). Per card it sends a line "<masked track 1>|<encrypted track 2>|<key serial
 * number>".
 */
public class ISMP4CreditCardReader extends SerialCreditCardReader {

    public ISMP4CreditCardReader(Context context, Handler handler, String deviceName) {
        super(context, handler, "/dev/" + deviceName);
    }

    @Override
    protected PaymentCardDetails readCardDetails(String deviceOutput) throws Exception {
        String[] fields = deviceOutput.split("\\|");
        if (fields.length != 3 || fields[1].isEmpty() || fields[2].isEmpty())
            throw new Exception("Not an encrypted card read: " + deviceOutput);
        String[] track1 = parseTrack1(fields[0]);
        return new PaymentCardDetails(track1[0], track1[2], track1[1], fields[1], fields[2]);
    }
}

package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import android_serialport_api.SerialPort;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * A credit card reader on a serial device that sends a line of text per card read. It connects
 * when made and reads until stopped; each line is turned into the card's details, which go to
 * the screen, or, when the line cannot be read as a card, the screen is asked for another read.
 */
public abstract class SerialCreditCardReader extends CreditCardReader {
    private static final int BAUD_RATE = 9600;
    private static final int POLL_INTERVAL = 100;

    protected final Context context;
    private final String device;
    private SerialPort serialPort;
    private volatile Thread readThread;
    private volatile boolean swipeEnabled = true;

    /**
     * @param device the device's path, e.g. /dev/ttyUSB0
     */
    protected SerialCreditCardReader(Context context, Handler handler, String device) {
        this.context = context;
        this.statusUpdater = handler;
        this.device = device;
        setListeners();
    }

    /** The card a line from the device tells of. */
    protected abstract PaymentCardDetails readCardDetails(String deviceOutput) throws Exception;

    /** Connects to the device and starts reading. */
    @Override
    public void setListeners() {
        if (readThread != null)
            return;
        readerConnectionStatus = READER_CONNECTION_STATUS_CONNECTING;
        try {
            serialPort = new SerialPort(new File(device), BAUD_RATE, 0);
            final InputStream input = serialPort.getInputStream();
            // what the device sent before the reader was started is not a card for this payment
            input.skip(input.available());
            readerConnectionStatus = READER_CONNECTION_STATUS_CONNECTED;
            sendMessage(UPDATE_STATUS, context.getResources().getString(R.string.creditCardSwipeMsg));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLines(input);
                }
            }, "CreditCardReader");
            readThread = thread;
            thread.start();
        } catch (Exception e) {
            readerConnectionStatus = READER_CONNECTION_STATUS_DISCONNECTED;
            sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg),
                    context.getResources().getString(R.string.creditCardReaderConnectFailedMsg, "" + e.getMessage())));
        }
    }

    @Override
    public void removeListeners() {
        readThread = null;
        if (serialPort != null)
            serialPort.close();
        serialPort = null;
        readerConnectionStatus = READER_CONNECTION_STATUS_DISCONNECTED;
    }

    @Override
    public void enableSwipe() {
        swipeEnabled = true;
    }

    @Override
    public void disableSwipe() {
        swipeEnabled = false;
    }

    @Override
    public void stopReader() {
        removeListeners();
    }

    @Override
    public int getReaderConnectionStatus() {
        return readerConnectionStatus;
    }

    private void readLines(InputStream input) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            while (readThread == Thread.currentThread()) {
                int b = input.read();
                if (b == -1) {
                    Thread.sleep(POLL_INTERVAL);
                } else if (b == '\n') {
                    String deviceOutput = line.toString("UTF-8").trim();
                    line.reset();
                    if (!deviceOutput.isEmpty() && swipeEnabled)
                        handleDeviceOutput(deviceOutput);
                } else {
                    line.write(b);
                }
            }
        } catch (Exception e) {
            // the reader was stopped, or the device failed while the reader was active
            if (readThread == Thread.currentThread()) {
                removeListeners();
                sendMessage(SHOW_ALERT, getAlertBundle(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg),
                        context.getResources().getString(R.string.creditCardReaderConnectFailedMsg, "" + e.getMessage())));
            }
            e.printStackTrace();
        }
    }

    private void handleDeviceOutput(String deviceOutput) {
        PaymentCardDetails paymentCardDetails;
        try {
            paymentCardDetails = readCardDetails(deviceOutput);
        } catch (Exception e) {
            sendMessage(UPDATE_STATUS, context.getResources().getString(R.string.cardReadRetryMsg));
            return;
        }
        sendReadCardDetails(paymentCardDetails);
    }

    /**
     * Reads a track 1 as a magnetic stripe carries it, %B<number>^<LAST/FIRST>^<YYMM>...?, into
     * {number, holder's name (First Last), expiry (MMYY)}.
     */
    protected static String[] parseTrack1(String track1) throws Exception {
        String[] fields = track1.split("\\^");
        if (fields.length < 3 || !fields[0].startsWith("%B") || fields[2].length() < 4)
            throw new Exception("Not a track 1: " + track1);
        String number = fields[0].substring(2);
        String[] names = fields[1].trim().split("/");
        String name = names.length == 2 ? names[1].trim() + " " + names[0].trim() : fields[1].trim();
        String expiry = fields[2].substring(2, 4) + fields[2].substring(0, 2);
        return new String[] {number, name, expiry};
    }

    /**
     * Reads a track 2, ;<number>=<YYMM>...?, into {number, expiry (MMYY)}.
     */
    protected static String[] parseTrack2(String track2) throws Exception {
        int start = track2.indexOf(';');
        int separator = track2.indexOf('=');
        if (start < 0 || separator <= start + 1 || track2.length() < separator + 5)
            throw new Exception("Not a track 2: " + track2);
        String yymm = track2.substring(separator + 1, separator + 5);
        return new String[] {track2.substring(start + 1, separator), yymm.substring(2) + yymm.substring(0, 2)};
    }
}

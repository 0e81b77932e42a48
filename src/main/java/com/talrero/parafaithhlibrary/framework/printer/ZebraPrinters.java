package com.talrero.parafaithhlibrary.framework.printer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A Zebra mobile printer paired over Bluetooth. Text is sent in line print mode, as it is; an image
 * is sent as a ZPL label holding it as a graphic field.
 */
public class ZebraPrinters extends Printer {

	private String macAddress;

	public ZebraPrinters(Activity activity, String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public void connectAndPrint(String stringToPrint) throws ConnectionException {
		send((stringToPrint + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void connectAndPrint(Bitmap bitmapToPrint) throws ConnectionException {
		send(toZpl(bitmapToPrint).getBytes(StandardCharsets.US_ASCII));
	}

	/** Opens the connection, writes data and closes it again, also when the write fails. */
	private void send(byte[] data) throws ConnectionException {
		Connection connection = new BluetoothConnection(macAddress);
		connection.open();
		try {
			connection.write(data);
		} finally {
			connection.close();
		}
	}

	/**
	 * The image as a ZPL label: ^GFA with one bit a pixel (set for dark pixels), rows padded to whole
	 * bytes, as hexadecimal text. For example, a 10 x 2 image gives 2 bytes a row, 4 in all.
	 */
	static String toZpl(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int bytesPerRow = (width + 7) / 8;
		StringBuilder hex = new StringBuilder(bytesPerRow * height * 2);
		for (int y = 0; y < height; y++) {
			for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex++) {
				int bits = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = byteIndex * 8 + bit;
					if (x < width && isDark(bitmap.getPixel(x, y)))
						bits |= 0x80 >> bit;
				}
				hex.append(String.format(Locale.ROOT, "%02X", bits));
			}
		}
		int total = bytesPerRow * height;
		return "^XA^PW" + width + "^LL" + height + "^FO0,0^GFA," + total + "," + total + "," + bytesPerRow + ","
				+ hex + "^FS^XZ";
	}

	/** Opaque enough and darker than mid grey. */
	static boolean isDark(int pixel) {
		int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
		return Color.alpha(pixel) >= 128 && luminance < 128;
	}
}

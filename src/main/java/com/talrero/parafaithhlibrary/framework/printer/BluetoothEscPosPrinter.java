package com.talrero.parafaithhlibrary.framework.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A receipt printer that takes ESC/POS commands over a Bluetooth serial (SPP) link: text as it is,
 * an image as a raster bit image (GS v 0). A printer that cannot be reached gives a
 * ConnectionException.
 */
abstract class BluetoothEscPosPrinter extends Printer {

	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte[] INITIALIZE = { 0x1B, 0x40 };
	/** Feed three lines and cut (GS V 66 n), so the receipt can be torn off. */
	private static final byte[] FEED_AND_CUT = { 0x1B, 0x64, 3, 0x1D, 0x56, 66, 0 };

	private final String macAddress;

	BluetoothEscPosPrinter(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public void connectAndPrint(String stringToPrint) throws ConnectionException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(INITIALIZE, 0, INITIALIZE.length);
		byte[] text = (stringToPrint + "\n").getBytes(StandardCharsets.UTF_8);
		data.write(text, 0, text.length);
		data.write(FEED_AND_CUT, 0, FEED_AND_CUT.length);
		send(data.toByteArray());
	}

	@Override
	public void connectAndPrint(Bitmap bitmapToPrint) throws ConnectionException {
		int width = bitmapToPrint.getWidth();
		int height = bitmapToPrint.getHeight();
		int bytesPerRow = (width + 7) / 8;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(INITIALIZE, 0, INITIALIZE.length);
		// GS v 0 m xL xH yL yH, then the rows, one bit a pixel, set for dark pixels
		byte[] header = { 0x1D, 0x76, 0x30, 0, (byte) (bytesPerRow & 0xFF), (byte) (bytesPerRow >> 8),
				(byte) (height & 0xFF), (byte) (height >> 8) };
		data.write(header, 0, header.length);
		for (int y = 0; y < height; y++) {
			for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex++) {
				int bits = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = byteIndex * 8 + bit;
					if (x < width && ZebraPrinters.isDark(bitmapToPrint.getPixel(x, y)))
						bits |= 0x80 >> bit;
				}
				data.write(bits);
			}
		}
		data.write(FEED_AND_CUT, 0, FEED_AND_CUT.length);
		send(data.toByteArray());
	}

	private void send(byte[] data) throws ConnectionException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new ConnectionException("Bluetooth is off");
		}
		BluetoothSocket socket = null;
		try {
			BluetoothDevice device = adapter.getRemoteDevice(macAddress);
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			throw new ConnectionException("Could not print on " + macAddress + ": " + e.getMessage());
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// the receipt is sent; a failing close changes nothing
					e.printStackTrace();
				}
			}
		}
	}
}

package com.talrero.parafaithhlibrary.card;

import android.content.Context;

import com.talrero.parafaithhlibrary.card.loadvalue.LoadBonusDataSource;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * A card that keeps its balances in its own memory, read and written through a CardReaderWriter
 * (read-write devices). The memory holds 32 bytes, each value a big-endian int: the site's
 * customer code, then credits, bonus, courtesy, credit plus, tickets and loyalty points in
 * hundredths, then the games left. A card whose memory is empty or all zero is a "New Card"; one
 * written for another customer code is refused. A value loaded is written onto the card and kept
 * in LoadBonus.db until it is sent to the server (retrieveLoadBonus, transmitLoadBonus), the way
 * game plays are sent.
 */
public class ReadWriteCard extends Card {
	private static final int DATA_LENGTH = 32;

	private CardReaderWriter cardReaderWriter;
	private int customerCode;
	/** The balances as kept on the card, in hundredths. */
	private long creditsHundredths, bonusHundredths, courtesyHundredths, creditPlusHundredths, ticketsHundredths,
			loyaltyHundredths;
	private int gamesLeft;

	/** The queued load retrieveLoadBonus took from LoadBonus.db. */
	private long lbDBSaveId = -1;
	private String loadType, loadValue, loadTime, user;

	/**
	 * A card for sending the queued loads (retrieveLoadBonus, then transmitLoadBonus).
	 */
	public ReadWriteCard(Context context) {
	}

	/**
	 * Reads the card cardNumber now in cardReaderWriter's field. A card written for a customer
	 * code other than customerCode throws.
	 */
	public ReadWriteCard(Context context, CardReaderWriter cardReaderWriter, String cardNumber, int customerCode) throws Exception {
		this.cardReaderWriter = cardReaderWriter;
		this.cardNumber = cardNumber;
		this.customerCode = customerCode;
		byte[] data = cardReaderWriter.readCardData();
		if (data.length != 0 && data.length != DATA_LENGTH)
			throw new Exception("Card " + cardNumber + " holds unreadable data (" + data.length + " bytes)");
		ByteBuffer buffer = ByteBuffer.wrap(data.length == 0 ? new byte[DATA_LENGTH] : data);
		int cardCustomerCode = buffer.getInt();
		creditsHundredths = buffer.getInt();
		bonusHundredths = buffer.getInt();
		courtesyHundredths = buffer.getInt();
		creditPlusHundredths = buffer.getInt();
		ticketsHundredths = buffer.getInt();
		loyaltyHundredths = buffer.getInt();
		gamesLeft = buffer.getInt();
		if (cardCustomerCode == 0 && creditsHundredths == 0 && bonusHundredths == 0 && courtesyHundredths == 0
				&& creditPlusHundredths == 0 && ticketsHundredths == 0 && loyaltyHundredths == 0 && gamesLeft == 0)
			this.status = "New Card";
		else if (cardCustomerCode != customerCode)
			throw new Exception("Card " + cardNumber + " belongs to another customer code (" + cardCustomerCode + ")");
		else
			this.status = "Normal";
		showBalances();
	}

	/**
	 * Writes the value (a decimal) of type BONUS, TICKETS or LOYALTY onto the card, added to its
	 * balance, and queues the load in LoadBonus.db to be sent to the server. A new card gets this
	 * site's customer code.
	 */
	@Override
	public void loadValue(Context context, Server server, String loginId, String macAddress, String type, String value) throws Exception {
		long hundredths = Math.round(Double.parseDouble(value) * 100);
		long newBonus = bonusHundredths, newTickets = ticketsHundredths, newLoyalty = loyaltyHundredths;
		if (type.compareTo("BONUS") == 0)
			newBonus += hundredths;
		else if (type.compareTo("TICKETS") == 0)
			newTickets += hundredths;
		else if (type.compareTo("LOYALTY") == 0)
			newLoyalty += hundredths;
		else
			throw new Exception("Unknown load type " + type);
		if (newBonus > Integer.MAX_VALUE || newTickets > Integer.MAX_VALUE || newLoyalty > Integer.MAX_VALUE)
			throw new Exception("The card cannot hold that much");
		ByteBuffer buffer = ByteBuffer.allocate(DATA_LENGTH);
		buffer.putInt(customerCode).putInt((int) creditsHundredths).putInt((int) newBonus).putInt((int) courtesyHundredths)
				.putInt((int) creditPlusHundredths).putInt((int) newTickets).putInt((int) newLoyalty).putInt(gamesLeft);
		cardReaderWriter.writeCardData(buffer.array());
		bonusHundredths = newBonus;
		ticketsHundredths = newTickets;
		loyaltyHundredths = newLoyalty;
		this.status = "Normal";
		showBalances();

		LoadBonusDataSource lbDataSource = new LoadBonusDataSource(context);
		lbDataSource.open();
		try {
			String loadTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
			if (lbDataSource.createLoadBonus(this.cardNumber, type, value, loadTime, loginId) == -1)
				throw new Exception("The load was written on the card but could not be queued for the server");
		} finally {
			lbDataSource.close();
		}
	}

	/**
	 * Takes the first queued load after lbIdLast (-1 to start) from LoadBonus.db and returns its
	 * id, to pass in on the next call. Throws when there is none.
	 */
	public long retrieveLoadBonus(Context context, long lbIdLast) throws Exception {
		LoadBonusDataSource lbDataSource = new LoadBonusDataSource(context);
		lbDataSource.open();
		try {
			HashMap<String, String> loadBonus = lbDataSource.getLoadBonusToBeTransmitted(lbIdLast);
			if (loadBonus.isEmpty())
				throw new Exception("No load bonus left to transmit");
			this.lbDBSaveId = Long.parseLong(loadBonus.get("_id"));
			this.cardNumber = loadBonus.get("CardNumber");
			this.loadType = loadBonus.get("LoadType");
			this.loadValue = loadBonus.get("LoadValue");
			this.loadTime = loadBonus.get("LoadTime");
			this.user = loadBonus.get("UpdatedBy") == null ? "" : loadBonus.get("UpdatedBy");
		} finally {
			lbDataSource.close();
		}
		return this.lbDBSaveId;
	}

	/**
	 * Sends the load retrieveLoadBonus took to the server (SaveMifareLoadBonus) and marks it sent.
	 * The reply is one row: SUCCESS and the server's number for the load, or ERROR and the
	 * reason, which is thrown; the load then stays queued.
	 */
	public void transmitLoadBonus(Context context, Server server, String macAddress, int threadId) throws Exception {
		if (this.lbDBSaveId == -1)
			throw new Exception("No load bonus retrieved to transmit");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardNumber", this.cardNumber));
		params.add(new BasicNameValuePair("loadType", this.loadType));
		params.add(new BasicNameValuePair("loadValue", this.loadValue));
		params.add(new BasicNameValuePair("loadTime", this.loadTime));
		params.add(new BasicNameValuePair("loadUser", this.user));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("uniqId", String.valueOf(this.lbDBSaveId)));
		params.add(new BasicNameValuePair("guidVal", UUID.randomUUID().toString()));
		params.add(new BasicNameValuePair("threadId", String.valueOf(threadId)));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "SaveMifareLoadBonus", "http://cardservice.example/SaveMifareLoadBonus", params);
		if (response == null || response.getPropertyCount() != 1)
			throw new Exception("Invalid response on saving the load bonus, please check setups..");
		SoapObject row = (SoapObject) response.getProperty(0);
		String name = row.getProperty(0).toString();
		String value = row.getProperty(1).toString();
		if (name.compareTo("SUCCESS") != 0)
			throw new Exception("Load bonus response exception." + value);
		LoadBonusDataSource lbDataSource = new LoadBonusDataSource(context);
		lbDataSource.open();
		try {
			if (lbDataSource.SetLBTransmitted(this.lbDBSaveId) != 1)
				throw new Exception("Exception in updating the load bonus record in the DB as transmitted");
		} finally {
			lbDataSource.close();
		}
	}

	/** Puts the balances kept on the card into the card's text values. */
	private void showBalances() {
		this.credits = decimal(creditsHundredths);
		this.bonus = decimal(bonusHundredths);
		this.courtesy = decimal(courtesyHundredths);
		this.creditPlus = decimal(creditPlusHundredths);
		this.tickets = decimal(ticketsHundredths);
		this.loyaltyPoints = decimal(loyaltyHundredths);
		this.games = String.valueOf(gamesLeft);
	}

	private static String decimal(long hundredths) {
		return String.format(Locale.ROOT, "%.2f", hundredths / 100.0);
	}
}

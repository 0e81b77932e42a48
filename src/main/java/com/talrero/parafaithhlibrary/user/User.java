package com.talrero.parafaithhlibrary.user;

import android.content.Context;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The user logged in on this device, as kept in the preferences: 0 = login id, 8 = shift status
 * (the server's OPEN or CLOSED, or "Open" once ShiftActivity has opened one), 9 = shift required ("Y").
 */
public class User {
	public static final int SHIFT_CLOSED = 0;
	public static final int SHIFT_OPEN = 1;

	private static final String SHIFT_OPEN_STATUS = "OPEN";

	private PreferencesHandler prefHandler;
	private String loginId = "";
	private boolean shiftRequired;
	private int shiftStatus = SHIFT_CLOSED;
	private String siteId = "";
	private String posName = "";
	private String customerTermsAndConditionsFlag = "";
	private String shiftAmount = "";
	private String shiftCards = "";
	private String shiftGameCard = "";
	private String netShiftAmount = "";
	private String netShiftCards = "";
	private String netShiftGameCard = "";

	/**
	 * Reads the logged-in user from the preferences. Preferences that cannot be read leave the
	 * user not logged in.
	 */
	public User(Context context) {
		prefHandler = new PreferencesHandler(context);
		try {
			loginId = prefHandler.getSharedPreferenceValue(0);
			shiftStatus = toShiftStatus(prefHandler.getSharedPreferenceValue(8));
			shiftRequired = prefHandler.getSharedPreferenceValue(9).compareTo("Y") == 0;
		} catch (PreferencesHandler.SavePreferencesException e) {
			loginId = "";
		}
	}

	/**
	 * Logs the user in on the server: by card number when one is given, else by login id and
	 * password, on the POS machine with the given MAC address (a game machine logs in without
	 * one). The server's refusal ends in an exception. Keeps in the preferences: 0, 6 = manager
	 * ("Y"/"N"), 9, 68 = POS name, 72 = POS machine id, 158 = site id, 70 = date format, 71 = date
	 * and time format, 178 = end of day allowed ("Y"/"N"), 180 = hour the business day starts.
	 */
	public User(Context context, String loginId, String password, String cardNumber, Server server, boolean isGameMachine, String macAddress) throws Exception {
		prefHandler = new PreferencesHandler(context);
		ArrayList<NameValuePair> params = credentialParams(loginId, password, cardNumber, isGameMachine, macAddress);
		HashMap<String, String> userDetails = toDetails(ServerCallHandler.performServerWSCall(server, "UserLogin", "http://webservice.example/UserLogin", params));
		this.loginId = userDetails.get("LoginId");
		shiftRequired = "Y".equals(userDetails.get("ShiftRequired"));
		siteId = userDetails.get("SiteId");
		posName = userDetails.get("POSName");
		customerTermsAndConditionsFlag = userDetails.get("CustomerTermsAndConditions");
		prefHandler.saveSharedPrefProperty(0, this.loginId);
		prefHandler.saveSharedPrefProperty(6, userDetails.get("IsManager"));
		prefHandler.saveSharedPrefProperty(7, userDetails.get("RefundAllowed"));
		// 163: the user's id, the approver of discounts a manager must approve
		prefHandler.saveSharedPrefProperty(163, userDetails.get("UserId"));
		prefHandler.saveSharedPrefProperty(9, shiftRequired ? "Y" : "N");
		prefHandler.saveSharedPrefProperty(68, posName);
		prefHandler.saveSharedPrefProperty(72, userDetails.get("POSMachineId"));
		prefHandler.saveSharedPrefProperty(158, siteId);
		prefHandler.saveSharedPrefProperty(70, userDetails.get("DateFormat"));
		prefHandler.saveSharedPrefProperty(71, userDetails.get("DateTimeFormat"));
		prefHandler.saveSharedPrefProperty(178, userDetails.get("EndOfDay"));
		prefHandler.saveSharedPrefProperty(180, userDetails.get("BusinessDayStartHour"));
		// 238: Y when the user logs in again after each transaction
		prefHandler.saveSharedPrefProperty(238, userDetails.get("LoginForEachTransaction"));
	}

	public boolean isLoginValid() {
		return loginId.compareTo("") != 0;
	}

	public String getLoginId() {
		return loginId;
	}

	/**
	 * Whether the user must log in again after each transaction (the site's setting, key 238).
	 */
	public boolean loginRequiredForEachTrx() throws PreferencesHandler.SavePreferencesException {
		return prefHandler.getSharedPreferenceValue(238).compareTo("Y") == 0;
	}

	public boolean isShiftRequired() {
		return shiftRequired;
	}

	public int getShiftStatus() {
		return shiftStatus;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getPOSName() {
		return posName;
	}

	/**
	 * The reports this user may view on the POS machine, by report key: the shift report POSX,
	 * and the end of day report POSZ when the user may end the day (preference 178 "Y").
	 */
	public ArrayList<String> getPOSEnabledReports() {
		ArrayList<String> reports = new ArrayList<String>();
		reports.add("POSX");
		try {
			if (prefHandler.getSharedPreferenceValue(178).compareTo("Y") == 0)
				reports.add("POSZ");
		} catch (PreferencesHandler.SavePreferencesException e) {
			e.printStackTrace();
		}
		return reports;
	}

	/** M (mandatory), O (optional) or N (none), as the server reports it at login. */
	public String getCustomerTermsAndConditionsFlag() {
		return customerTermsAndConditionsFlag;
	}

	/** The shift's system figures (opening plus net), after getShiftDetails. */
	public String getShiftAmount() {
		return shiftAmount;
	}

	public String getShiftCards() {
		return shiftCards;
	}

	public String getShiftGameCard() {
		return shiftGameCard;
	}

	/** What the shift took in, after getShiftDetails. */
	public String getNetShiftAmount() {
		return netShiftAmount;
	}

	public String getNetShiftCards() {
		return netShiftCards;
	}

	public String getNetShiftGameCard() {
		return netShiftGameCard;
	}

	/**
	 * Asks the server for this user's shift status on the device with the given MAC address and
	 * keeps it (preference 8).
	 */
	public int fetchShiftStatus(Server server, String macAddress) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetShiftStatus", "http://webservice.example/GetShiftStatus", params);
		String status = response.getPropertyAsString(0);
		prefHandler.saveSharedPrefProperty(8, status);
		shiftStatus = toShiftStatus(status);
		return shiftStatus;
	}

	/**
	 * Fetches the figures of this user's open shift: the system cash, cards and game cards
	 * (opening plus what the shift took in) and the net ones (what it took in).
	 */
	public void getShiftDetails(Server server, String macAddress) throws Exception {
		HashMap<String, String> details = toDetails(ServerCallHandler.performServerWSCall(server, "GetShiftDetails", "http://webservice.example/GetShiftDetails", shiftParams(macAddress)));
		shiftAmount = details.get("ShiftAmount");
		shiftCards = details.get("ShiftCards");
		shiftGameCard = details.get("ShiftGameCard");
		netShiftAmount = details.get("NetShiftAmount");
		netShiftCards = details.get("NetShiftCards");
		netShiftGameCard = details.get("NetShiftGameCard");
	}

	/**
	 * Opens a shift for this user with the cash, card and game card figures the cashier
	 * entered, and keeps the status the server reports (preference 8).
	 */
	public void openShift(Server server, String macAddress, String cash, String cards, String gameCards) throws Exception {
		ArrayList<NameValuePair> params = shiftParams(macAddress);
		addShiftFigures(params, cash, cards, gameCards);
		SoapObject response = ServerCallHandler.performServerWSCall(server, "OpenShift", "http://webservice.example/OpenShift", params);
		String status = response.getPropertyAsString(0);
		prefHandler.saveSharedPrefProperty(8, status);
		shiftStatus = toShiftStatus(status);
	}

	/**
	 * Closes this user's shift with the figures the cashier counted. Returns the server's
	 * SUCCESS and ERROR messages and the POSX report with its id (POSX, POSX_REPORT_ID). The
	 * shift is taken as closed once the server has answered.
	 */
	public LinkedHashMap<String, String> closeShift(Server server, String macAddress, String cash, String cards, String gameCards) throws Exception {
		return closeShiftCall(server, "CloseShift", macAddress, cash, cards, gameCards);
	}

	/**
	 * Closes this user's shift and the business day of this POS machine. Returns SUCCESS,
	 * ERROR, the POSX and POSZ reports with their ids (POSX_REPORT_ID, POSZ_REPORT_ID) and the
	 * sales report link (SALESREPORT).
	 */
	public LinkedHashMap<String, String> endOfDay(Server server, String macAddress, String cash, String cards, String gameCards) throws Exception {
		return closeShiftCall(server, "EndOfDay", macAddress, cash, cards, gameCards);
	}

	private LinkedHashMap<String, String> closeShiftCall(Server server, String method, String macAddress, String cash, String cards, String gameCards) throws Exception {
		ArrayList<NameValuePair> params = shiftParams(macAddress);
		addShiftFigures(params, cash, cards, gameCards);
		LinkedHashMap<String, String> reply = toDetails(ServerCallHandler.performServerWSCall(server, method, "http://webservice.example/" + method, params));
		prefHandler.saveSharedPrefProperty(8, "CLOSED");
		shiftStatus = SHIFT_CLOSED;
		return reply;
	}

	private static ArrayList<NameValuePair> credentialParams(String loginId, String password, String cardNumber, boolean isGameMachine, String macAddress) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("isGameMachine", String.valueOf(isGameMachine)));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		return params;
	}

	private ArrayList<NameValuePair> shiftParams(String macAddress) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		return params;
	}

	private static void addShiftFigures(ArrayList<NameValuePair> params, String cash, String cards, String gameCards) {
		params.add(new BasicNameValuePair("cashAmount", cash));
		params.add(new BasicNameValuePair("cardCount", cards));
		params.add(new BasicNameValuePair("gameCardCount", gameCards));
	}

	/** The name/value rows of a reply, in their order; an empty value (a SoapObject) is "". */
	private static LinkedHashMap<String, String> toDetails(SoapObject response) {
		LinkedHashMap<String, String> details = new LinkedHashMap<String, String>();
		for (int i = 0; i < response.getPropertyCount(); i++) {
			SoapObject detail = (SoapObject) response.getProperty(i);
			Object value = detail.getProperty(1);
			details.put(detail.getPropertyAsString(0), value instanceof SoapObject ? "" : value.toString());
		}
		return details;
	}

	/**
	 * Checks a manager's credentials (login id and password, or card number) with the server,
	 * without logging that user in. Returns true for a manager; a wrong login id or password
	 * (the server's message) or a user who is not a manager ends in an exception.
	 */
	public boolean validateCredentials(Server server, String loginId, String password, String cardNumber, boolean isGameMachine, String macAddress) throws Exception {
		ArrayList<NameValuePair> params = credentialParams(loginId, password, cardNumber, isGameMachine, macAddress);
		HashMap<String, String> userDetails = toDetails(ServerCallHandler.performServerWSCall(server, "ValidateUserCredentials", "http://webservice.example/ValidateUserCredentials", params));
		if (!"Y".equals(userDetails.get("IsManager")))
			throw new Exception(loginId + " is not a manager");
		return true;
	}

	private static int toShiftStatus(String status) {
		return status.equalsIgnoreCase(SHIFT_OPEN_STATUS) ? SHIFT_OPEN : SHIFT_CLOSED;
	}
}

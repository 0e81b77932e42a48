package com.talrero.parafaithhlibrary.user;

import android.content.Context;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The user logged in on this device, as kept in the preferences: 0 = login id, 8 = shift status
 * as the server reports it (OPEN or CLOSED), 9 = shift required ("Y").
 */
public class User {
	public static final int SHIFT_CLOSED = 0;
	public static final int SHIFT_OPEN = 1;

	private static final String SHIFT_OPEN_STATUS = "OPEN";

	private PreferencesHandler prefHandler;
	private String loginId = "";
	private boolean shiftRequired;
	private int shiftStatus = SHIFT_CLOSED;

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

	public boolean isLoginValid() {
		return loginId.compareTo("") != 0;
	}

	public String getLoginId() {
		return loginId;
	}

	public boolean isShiftRequired() {
		return shiftRequired;
	}

	public int getShiftStatus() {
		return shiftStatus;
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
	 * Checks a manager's credentials (login id and password, or card number) with the server,
	 * without logging that user in. Returns true for a manager; a wrong login id or password
	 * (the server's message) or a user who is not a manager ends in an exception.
	 */
	public boolean validateCredentials(Server server, String loginId, String password, String cardNumber, boolean isGameMachine, String macAddress) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("isGameMachine", String.valueOf(isGameMachine)));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "ValidateUserCredentials", "http://webservice.example/ValidateUserCredentials", params);
		HashMap<String, String> userDetails = new HashMap<String, String>();
		for (int i = 0; i < response.getPropertyCount(); i++) {
			SoapObject detail = (SoapObject) response.getProperty(i);
			userDetails.put(detail.getPropertyAsString(0), detail.getPropertyAsString(1));
		}
		if (!"Y".equals(userDetails.get("IsManager")))
			throw new Exception(loginId + " is not a manager");
		return true;
	}

	private static int toShiftStatus(String status) {
		return status.compareTo(SHIFT_OPEN_STATUS) == 0 ? SHIFT_OPEN : SHIFT_CLOSED;
	}
}

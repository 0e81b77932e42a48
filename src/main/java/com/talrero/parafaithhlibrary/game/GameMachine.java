/*
 * Holds the prices, game profile id and game id of the bound machine. The constructor loads them
 * from the preferences, and fetchPrice refreshes them from the server's GetGameMachinePrice call
 * and writes them back, along with the machine name. Between the two calls, the getters return
 * whatever was loaded or fetched last, and an empty stored price reads as -1.
 */
package com.talrero.parafaithhlibrary.game;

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
 * The game machine this device is bound to, as kept in the preferences: 12 = machine id,
 * 13 = normal price, 14 = VIP price, 16 = machine name, 26 = game profile id, 27 = game id.
 * An unknown price is -1.
 */
public class GameMachine {
	private double normalPrice;
	private double vipPrice;
	private String gameProfileIdStrg;
	private String gameIdStrg;

	/**
	 * An empty price preference gives -1, so callers can tell an unset price from a price of 0.
	 */
	public GameMachine(Context context) throws PreferencesHandler.SavePreferencesException {
		PreferencesHandler prefHandler = new PreferencesHandler(context);
		normalPrice = toPrice(prefHandler.getSharedPreferenceValue(13));
		vipPrice = toPrice(prefHandler.getSharedPreferenceValue(14));
		gameProfileIdStrg = prefHandler.getSharedPreferenceValue(26);
		gameIdStrg = prefHandler.getSharedPreferenceValue(27);
	}

	public double getNormalPrice() {
		return normalPrice;
	}

	public double getVipPrice() {
		return vipPrice;
	}

	public String getGameProfileIdStrg() {
		return gameProfileIdStrg;
	}

	public String getGameIdStrg() {
		return gameIdStrg;
	}

	/**
	 * Fetches the name, prices, game profile and game of the machine in preference 12 from the
	 * server and keeps them in the preferences.
	 */
	public void fetchPrice(Context context, Server server, String macAddress) throws Exception {
		PreferencesHandler prefHandler = new PreferencesHandler(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("machineId", prefHandler.getSharedPreferenceValue(12)));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetGameMachinePrice", "http://webservice.example/GetGameMachinePrice", params);
		HashMap<String, String> details = new HashMap<String, String>();
		// Each property of the response is a pair whose first field is the key and second the
		// value, e.g. (NormalPrice, 2.5); a key sent twice keeps its last value.
		for (int i = 0; i < response.getPropertyCount(); i++) {
			SoapObject detail = (SoapObject) response.getProperty(i);
			details.put(detail.getPropertyAsString(0), detail.getPropertyAsString(1));
		}
		// A missing or non-numeric price throws here, before any preference is written, so the
		// stored values stay as they were.
		normalPrice = Double.parseDouble(details.get("NormalPrice"));
		vipPrice = Double.parseDouble(details.get("VipPrice"));
		gameProfileIdStrg = details.get("GameProfileId");
		gameIdStrg = details.get("GameId");
		// Prices are saved as String.valueOf of the parsed double, e.g. "2.5", which toPrice reads
		// back in the constructor.
		prefHandler.saveSharedPrefProperty(13, String.valueOf(normalPrice));
		prefHandler.saveSharedPrefProperty(14, String.valueOf(vipPrice));
		prefHandler.saveSharedPrefProperty(16, details.get("MachineName"));
		prefHandler.saveSharedPrefProperty(26, gameProfileIdStrg);
		prefHandler.saveSharedPrefProperty(27, gameIdStrg);
	}

	/**
	 * An empty string gives -1; anything else must parse as a double, e.g. "3.75" gives 3.75.
	 */
	private static double toPrice(String price) {
		return price.compareTo("") == 0 ? -1 : Double.parseDouble(price);
	}
}

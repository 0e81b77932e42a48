package com.talrero.parafaithhlibrary.screensaver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The screen saver images of a POS, in showing order: each entry's name is the image's file name
 * and its value how many seconds it stays. Kept as its Gson string in preference 155.
 */
public class ScreenSaverList extends ArrayList<BasicNameValuePair> {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads a list stored by getGsonString; "" gives an empty list.
	 */
	public ScreenSaverList(String screenSaversGsonString) {
		if (screenSaversGsonString != null && screenSaversGsonString.compareTo("") != 0) {
			ArrayList<BasicNameValuePair> list = new Gson().fromJson(screenSaversGsonString, new TypeToken<ArrayList<BasicNameValuePair>>() {}.getType());
			addAll(list);
		}
	}

	/** Fetches the screen saver images of the POS with this name. */
	public ScreenSaverList(Server server, String posName) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("posName", posName));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetScreenSavers", "http://vendor.example/GetScreenSavers", params);
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++) {
			SoapObject image = (SoapObject) result.getProperty(i);
			add(new BasicNameValuePair(image.getPrimitivePropertyAsString("FileName"), image.getPrimitivePropertyAsString("DisplaySeconds")));
		}
	}

	public boolean hasItems() {
		return size() > 0;
	}

	public String getGsonString() {
		return new Gson().toJson(new ArrayList<BasicNameValuePair>(this));
	}
}

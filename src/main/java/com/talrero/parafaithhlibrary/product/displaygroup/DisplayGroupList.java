package com.talrero.parafaithhlibrary.product.displaygroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * The display groups the logged-in user sees on this POS machine, in the server's sort order.
 * Kept as its Gson string in preference 124.
 */
public class DisplayGroupList extends ArrayList<DisplayGroupDTO> {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads a list stored by getGsonString; "" gives an empty list.
	 */
	public DisplayGroupList(String displayGroupGsonString) {
		if (displayGroupGsonString != null && displayGroupGsonString.compareTo("") != 0) {
			ArrayList<DisplayGroupDTO> list = new Gson().fromJson(displayGroupGsonString, new TypeToken<ArrayList<DisplayGroupDTO>>() {}.getType());
			addAll(list);
		}
	}

	/**
	 * Fetches the display groups of the POS machine with this MAC address for this user.
	 */
	public DisplayGroupList(Server server, String macAddress, String loginId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("loginId", loginId));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetDisplayGroups", "http://vendor.example/GetDisplayGroups", params);
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++) {
			SoapObject group = (SoapObject) result.getProperty(i);
			add(new DisplayGroupDTO(Integer.parseInt(group.getPrimitivePropertyAsString("Id")), group.getPrimitivePropertyAsString("Name"),
					Integer.parseInt(group.getPrimitivePropertyAsString("SortOrder")), group.getPrimitivePropertyAsString("ButtonColor"),
					group.getPrimitivePropertyAsString("TextColor"), group.getPrimitivePropertyAsString("ImageFileName")));
		}
	}

	public String getGsonString() {
		return new Gson().toJson(new ArrayList<DisplayGroupDTO>(this));
	}
}

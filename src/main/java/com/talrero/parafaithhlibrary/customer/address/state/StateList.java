package com.talrero.parafaithhlibrary.customer.address.state;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * The states the server knows, from the GetStates web service.
 */
public class StateList extends ArrayList<StateDTO> {
	private static final long serialVersionUID = 1L;

	public StateList(Server server) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetStates", "http://vendor.example/GetStates", null);
		// Property 0 is GetStatesResult, one StateDTO element per state.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new StateDTO((SoapObject) result.getProperty(i)));
	}

	/**
	 * The states, for a list view.
	 */
	public ArrayList<StateDTO> getList() {
		return this;
	}

	/**
	 * The state with this id, null when there is none.
	 */
	public StateDTO getStateById(int stateId) {
		for (StateDTO state : this) {
			if (state.getStateId() == stateId)
				return state;
		}
		return null;
	}
}

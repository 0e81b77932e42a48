package com.talrero.parafaithhlibrary.customer.address.state;

import org.ksoap2.serialization.SoapObject;

/**
 * A state of a country, shown by its name; the blank one (id -1, no name) stands for no choice.
 */
public class StateDTO {
	private int stateId = -1;
	private String stateName = "";

	public StateDTO() {
	}

	/**
	 * Reads one StateDTO element of the server's reply: StateId and StateName.
	 */
	public StateDTO(SoapObject state) {
		stateId = Integer.parseInt(state.getPrimitivePropertyAsString("StateId"));
		stateName = state.getPrimitivePropertyAsString("StateName");
	}

	public int getStateId() {
		return stateId;
	}

	@Override
	public String toString() {
		return stateName;
	}
}

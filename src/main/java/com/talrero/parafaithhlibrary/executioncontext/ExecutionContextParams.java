package com.talrero.parafaithhlibrary.executioncontext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the query string of the execution context request: the site and the POS machine the
 * token is to be switched to.
 */
public class ExecutionContextParams {

	private String siteId;
	private String posMachineName;

	private static final String siteIdKey = "siteId";
	private static final String posMachineNameKey = "posMachineName";

	public ExecutionContextParams(String siteId, String posMachineName) {
		this.siteId = siteId;
		this.posMachineName = posMachineName;
	}

	/**
	 * siteId is always sent; posMachineName is left out when empty. For example, site 1 and
	 * machine "POS 1" give "siteId=1&posMachineName=POS+1".
	 */
	public String generateQueryStringForExecutionContext() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(siteIdKey, String.valueOf(siteId)));
		if (posMachineName != null && !posMachineName.isEmpty()) {
			params.add(new BasicNameValuePair(posMachineNameKey, posMachineName));
		}
		return URLEncodedUtils.format(params, "utf-8");
	}
}

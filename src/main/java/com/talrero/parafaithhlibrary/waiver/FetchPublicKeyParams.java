/*
 * Builds the URL-encoded query string for the public key request. siteId and application are
 * always included, while version, identifier and format are added only when non-empty; a null in
 * any of those three throws NullPointerException from isEmpty. For example, siteId "7",
 * application "App", version "", identifier "abc" and format "PEM" yield
 * "siteId=7&application=App&identifier=abc&format=PEM".
 */
package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.ApplicationDetails.ApplicationDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FetchPublicKeyParams {

	private String siteId;

	/**
	 * Read from ApplicationDetails when the object is constructed.
	 */
	private String application = ApplicationDetails.applicationName;

	private String version = ApplicationDetails.version;

	private String identifier;

	private String format;

	private static final String siteIdKey = "siteId";
	private static final String applicationKey = "application";
	private static final String versionKey = "version";
	private static final String identifierKey = "identifier";
	private static final String formatKey = "format";

	public FetchPublicKeyParams(String siteId, String identifier, String format) {

		this.siteId = siteId;
		this.identifier = identifier;
		this.format = format;
	}

	public String generateQueryStringForFetchPublicKeyAPICall() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// String.valueOf turns a null siteId into the text "null" instead of failing.
		params.add(new BasicNameValuePair(siteIdKey, String.valueOf(siteId)));
		params.add(new BasicNameValuePair(applicationKey, String
				.valueOf(application)));

		if (!version.isEmpty() || !version.equals("")) {
			params.add(new BasicNameValuePair(versionKey, version));
		}

		if (!identifier.isEmpty() || !identifier.equals("")) {
			params.add(new BasicNameValuePair(identifierKey, identifier));
		}

		if (!format.isEmpty() || !format.equals("")) {
			params.add(new BasicNameValuePair(formatKey, format));
		}

		// Joins the pairs with "&" and form-encodes names and values as UTF-8, so a space becomes
		// "+".
		String queryString = URLEncodedUtils.format(params, "utf-8");

		return queryString;
	}

}

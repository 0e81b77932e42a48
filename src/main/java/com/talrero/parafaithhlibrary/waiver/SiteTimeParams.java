/*
 * Builds the site time API path from a site id read when an instance is created, and offers a
 * static helper that assembles the API base URL from stored preferences.
 */
package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.customer.ProfileContentHistoryDTO;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

public class SiteTimeParams {

    ProfileContentHistoryDTO profileContentHistoryDTO = new ProfileContentHistoryDTO();
    Object siteIdObject = profileContentHistoryDTO.getProperty(5);
    /**
     * Property 5 must be a non-null Integer, or the cast and unboxing throw when the object is
     * created.
     */
    int site_id = (Integer) siteIdObject;

    /**
     * Field initializers run in order, so site_id is already set when this path is built.
     */
    private String siteTimeAPI = "organization/site/"+site_id+"/Time";
    public String getsiteTimeAPI(){
        return siteTimeAPI;
    }

    /***
     *
     * method : getBaseUrl
     * description :  Method for returning home URL
     * @return the API base URL built from the stored host and optional port
     */
    public static String getBaseUrl(PreferencesHandler p, boolean isSSLCallRequired) throws Exception{
        String hostAddress = null ;


        try {

            hostAddress = p.getSharedPreferenceValue(191);
            String portNumber = p.getSharedPreferenceValue(33);
            if( portNumber != null && portNumber.compareTo("") != 0){
                hostAddress += ":" + portNumber;
            }
        }catch (Exception e){
            throw e ;
        }
        return  (isSSLCallRequired) ? "https://" + hostAddress + "/api/" : "http://" + hostAddress + "/api/";
    }


}

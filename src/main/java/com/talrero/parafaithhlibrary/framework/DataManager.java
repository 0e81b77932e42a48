package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionBookingView;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleDTO;
import com.talrero.parafaithhlibrary.attraction.AttractionScheduleView;
import com.talrero.parafaithhlibrary.attraction.DayAttractionScheduleDTO;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUser;
import com.talrero.parafaithhlibrary.authenticatesystemuser.AuthenticateSystemUserParams;
import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.facility.FacilityMapDTO;
import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;
import com.talrero.parafaithhlibrary.restservice.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKey;
import com.talrero.parafaithhlibrary.waiver.FetchPublicKeyParams;
import com.talrero.parafaithhlibrary.waiver.FetchSecondsSinceEpoch;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the server's REST API that the POS screens use from their DataLoadTasks. The base
 * address is https://<key 191>[:<key 33>]/api/, the system user's token (key 184) goes in the
 * Authorization header; without a token, or when the server answers 401, the system user logs in
 * again with the stored credentials. A failed system user login throws "SystemAuthException".
 * The calls block: run them on a worker thread.
 */
public class DataManager {

    private Context context;
    private Activity activity;
    private PreferencesHandler prefHandler;

    public DataManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.prefHandler = new PreferencesHandler(context);
    }

    public DataManager getDataManager() {
        return this;
    }

    /**
     * The values of the site's lookup lookupName, from GET Configuration/Lookups.
     */
    public ArrayList<LookupValuesDTO> getLookupValue(String lookupName) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Configuration/Lookups?lookupName="
                + java.net.URLEncoder.encode(lookupName, "UTF-8"), null, true);
        JSONArray data = new JSONObject(response).getJSONArray("data");
        ArrayList<LookupValuesDTO> values = new ArrayList<LookupValuesDTO>();
        for (int i = 0; i < data.length(); i++)
            values.addAll(new Gson().<List<LookupValuesDTO>>fromJson(data.getJSONObject(i).getJSONArray("LookupValuesDTOList").toString(),
                    new TypeToken<List<LookupValuesDTO>>() {
                    }.getType()));
        return values;
    }

    /**
     * The site's facility maps, from GET Facility/FacilityMaps.
     */
    public ArrayList<FacilityMapDTO> getFacilityMapList() throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Facility/FacilityMaps", null, true);
        return new Gson().fromJson(new JSONObject(response).getJSONArray("data").toString(),
                new TypeToken<ArrayList<FacilityMapDTO>>() {
                }.getType());
    }

    /**
     * The transaction trxId with its lines (and their waiver signatures), from
     * GET Transaction/Transactions.
     */
    public List<Transaction> getTransaction(int trxId, Context context, Activity activity) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty,
                "Transaction/Transactions?transactionId=" + trxId + "&buildChildRecords=true", null, true);
        String data = new JSONObject(response).getJSONArray("data").toString();
        return new Gson().fromJson(data, new TypeToken<List<Transaction>>() {
        }.getType());
    }

    /**
     * Page pageNumber (from 0) of pageSize orders whose status is orderStatus, from
     * GET Transaction/OrderHeaders.
     */
    public ArrayList<OrderHeader> getOrderHeaders(String orderStatus, int pageNumber, int pageSize) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Transaction/OrderHeaders?orderStatus="
                + java.net.URLEncoder.encode(orderStatus, "UTF-8") + "&pageNumber=" + pageNumber + "&pageSize=" + pageSize, null, true);
        JSONArray data = new JSONObject(response).getJSONArray("data");
        ArrayList<OrderHeader> orderHeaders = new ArrayList<OrderHeader>();
        for (int i = 0; i < data.length(); i++)
            orderHeaders.add(new OrderHeader(data.getJSONObject(i)));
        return orderHeaders;
    }

    /**
     * The slots of the attraction schedules on scheduleDate (yyyy-MM-dd) with their units and
     * colours, from GET Attraction/AttractionScheduleViews. facilityMapId "-1", and null times or
     * product ids, do not filter; the day's records of the slots come with them when
     * loadDayAttractionSchedules is true.
     */
    public List<AttractionScheduleView> getAttractionScheduleView(String scheduleDate, boolean fixedSchedule, String facilityMapId,
                                                                  String scheduleFromTime, String scheduleToTime, String productIdList,
                                                                  boolean loadPastSchedules, boolean loadDayAttractionSchedules) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Attraction/AttractionScheduleViews?scheduleDate="
                + query(scheduleDate) + "&fixedSchedule=" + fixedSchedule + "&facilityMapId=" + query(facilityMapId)
                + "&scheduleFromTime=" + query(scheduleFromTime) + "&scheduleToTime=" + query(scheduleToTime)
                + "&productIdList=" + query(productIdList) + "&loadPastSchedules=" + loadPastSchedules
                + "&loadDayAttractionSchedules=" + loadDayAttractionSchedules, null, true);
        return new Gson().fromJson(new JSONObject(response).getJSONArray("data").toString(),
                new TypeToken<List<AttractionScheduleView>>() {}.getType());
    }

    /**
     * The attraction schedules on scheduleDate (yyyy-MM-dd), from GET Attraction/AttractionSchedules;
     * "-1" and null values do not filter.
     */
    public List<AttractionScheduleDTO> getAttractionScheduleList(String scheduleDate, boolean fixedSchedule, String facilityMapId,
                                                                 String attractionScheduleId, String scheduleFromTime, String scheduleToTime,
                                                                 String productIdList, boolean loadPastSchedules) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Attraction/AttractionSchedules?scheduleDate="
                + query(scheduleDate) + "&fixedSchedule=" + fixedSchedule + "&facilityMapId=" + query(facilityMapId)
                + "&attractionScheduleId=" + query(attractionScheduleId) + "&scheduleFromTime=" + query(scheduleFromTime)
                + "&scheduleToTime=" + query(scheduleToTime) + "&productIdList=" + query(productIdList)
                + "&loadPastSchedules=" + loadPastSchedules, null, true);
        return new Gson().fromJson(new JSONObject(response).getJSONArray("data").toString(),
                new TypeToken<List<AttractionScheduleDTO>>() {}.getType());
    }

    /**
     * The day's records of the attraction schedules on scheduleDate (dd-MM-yyyy, as the screens
     * show it), from GET Attraction/DayAttractionSchedules.
     */
    public List<DayAttractionScheduleDTO> getDayAttractionList(String scheduleDate) throws Exception {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd-MM-yyyy").parse(scheduleDate));
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Attraction/DayAttractionSchedules?scheduleDate="
                + date, null, true);
        return new Gson().fromJson(new JSONObject(response).getJSONArray("data").toString(),
                new TypeToken<List<DayAttractionScheduleDTO>>() {}.getType());
    }

    /**
     * The schedules whose bookings moving schedule sourceAttractionScheduleId to
     * attractionScheduleId of facility map facilityMapId on scheduleDate (database format) moves,
     * from GET Attraction/ImpactedSchedules; the server refuses a target without room for them.
     */
    public List<AttractionScheduleDTO> getImapctedSchedules(String scheduleDate, int facilityMapId, int attractionScheduleId,
                                                            int sourceAttractionScheduleId) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Attraction/ImpactedSchedules?scheduleDate="
                + query(scheduleDate) + "&facilityMapId=" + facilityMapId + "&attractionScheduleId=" + attractionScheduleId
                + "&sourceAttractionScheduleId=" + sourceAttractionScheduleId, null, true);
        return new Gson().fromJson(new JSONObject(response).getJSONArray("data").toString(),
                new TypeToken<List<AttractionScheduleDTO>>() {}.getType());
    }

    /**
     * Moves the schedule of the first day record (with its bookings) to the slot of the second,
     * by POST Attraction/DayAttractionSchedules/Move.
     */
    public Boolean moveAttractionSchedule(List<DayAttractionScheduleDTO> dayAttractionSchedules) throws Exception {
        String response = call(AuthenticateUserParams.postMethodRequestProperty, "Attraction/DayAttractionSchedules/Move",
                new Gson().toJson(dayAttractionSchedules), true);
        return new JSONObject(response).getBoolean("data");
    }

    /**
     * Moves the bookings of the first day record's slot to the slot of the second, by
     * POST Attraction/DayAttractionSchedules/MoveBookings.
     */
    public Boolean updateMoveBooking(List<DayAttractionScheduleDTO> dayAttractionSchedules) throws Exception {
        String response = call(AuthenticateUserParams.postMethodRequestProperty, "Attraction/DayAttractionSchedules/MoveBookings",
                new Gson().toJson(dayAttractionSchedules), true);
        return new JSONObject(response).getBoolean("data");
    }

    /**
     * Saves the day records with the status (OPEN or BLOCKED), by POST
     * Attraction/DayAttractionSchedules; an inactive record is released.
     */
    public Boolean postAttractionSchedule(List<DayAttractionScheduleDTO> dayAttractionSchedules, String status) throws Exception {
        String response = call(AuthenticateUserParams.postMethodRequestProperty, "Attraction/DayAttractionSchedules?status="
                + query(status), new Gson().toJson(dayAttractionSchedules), true);
        return new JSONObject(response).getBoolean("data");
    }

    /**
     * The bookings from fromDate (yyyy-MM-dd; null: any day) of a facility map, transaction and
     * customer (-1: any) and card (null: any), from GET Attraction/AttractionBookingViews.
     */
    public List<AttractionBookingView> getAttractionList(String fromDate, int facilityMapId, int trxId, int customerId,
                                                         String cardNumber) throws Exception {
        String response = call(AuthenticateUserParams.getMethodRequestProperty, "Attraction/AttractionBookingViews?fromDate="
                + query(fromDate) + "&facilityMapId=" + facilityMapId + "&trxId=" + trxId + "&customerId=" + customerId
                + "&cardNumber=" + query(cardNumber), null, true);
        return new Gson().fromJson(new JSONObject(response).getJSONArray("data").toString(),
                new TypeToken<List<AttractionBookingView>>() {}.getType());
    }

    /**
     * Saves the bookings, by POST Attraction/AttractionBookings: new ones (id -1) are made,
     * expired ones given up.
     */
    public Boolean updateAttractionBooking(List<AttractionBookingDTO> attractionBookings) throws Exception {
        String response = call(AuthenticateUserParams.postMethodRequestProperty, "Attraction/AttractionBookings",
                new Gson().toJson(attractionBookings), true);
        return new JSONObject(response).getBoolean("data");
    }

    /**
     * The customers matching queryParams (the keys of a CustomerSearchParams: customerIdList,
     * firstName, lastName, contactNumber, emailId, waiverCode, source), with the waivers they
     * signed, from GET Customer/Customers. When none match, the reply's data is "" and reading it
     * as an array throws.
     */
    public ArrayList<CustomerDTO> fetchCustomers(Map<String, String> queryParams, Activity activity) throws Exception {
        StringBuilder apiPath = new StringBuilder("Customer/Customers");
        for (Map.Entry<String, String> param : queryParams.entrySet())
            apiPath.append(apiPath.indexOf("?") < 0 ? '?' : '&').append(query(param.getKey())).append('=').append(query(param.getValue()));
        String response = call(AuthenticateUserParams.getMethodRequestProperty, apiPath.toString(), null, true);
        return JSONParse.parseSearchWaiverSignedCustomerResults(new JSONObject(response).getJSONArray("data"));
    }

    /** A query parameter's value, "" for null. */
    private static String query(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Sends a request to apiPath (after /api/) with body (null: none) and returns the reply's
     * text. A status other than 200 throws with the reply's "data"; a 401 logs the system user in
     * again and retries once when retry is true.
     */
    private String call(String method, String apiPath, String body, boolean retry) throws Exception {
        if (!Utilities.isNetworkAvailable(context))
            throw new Exception(context.getResources().getString(R.string.networkUnavailableMsg));
        if (prefHandler.getSharedPreferenceValue(184).isEmpty())
            generateToken();
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(AuthenticateUserParams.getBaseUrl(prefHandler, true) + apiPath);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
            urlConnection.setRequestProperty(AuthenticateUserParams.authorizationKey, prefHandler.getSharedPreferenceValue(184));
            urlConnection.setRequestMethod(method);
            if (body != null) {
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(body);
                out.close();
            } else {
                urlConnection.connect();
            }
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == 200)
                return read(urlConnection.getInputStream());
            if (statusCode == 401 && retry) {
                urlConnection.disconnect();
                urlConnection = null;
                generateToken();
                return call(method, apiPath, body, false);
            }
            throw new Exception(errorMessage(urlConnection.getErrorStream()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private String read(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            text.append(line);
        reader.close();
        return text.toString();
    }

    /**
     * The "data" of an error reply, "" when it has none.
     */
    private String errorMessage(InputStream errorStream) throws Exception {
        try {
            JSONObject reply = new JSONObject(read(errorStream));
            return reply.has("data") ? String.valueOf(reply.get("data")) : "";
        } catch (IOException | JSONException e) {
            throw new Exception("Failed to parse server response");
        }
    }

    /**
     * Logs the system user in with the stored credentials; the token lands in key 184.
     */
    private void generateToken() throws Exception {
        String systemLoginId = EncryptedPreferencesHandler.getPreferences("SystemUserId", activity);
        String systemPassword = EncryptedPreferencesHandler.getPreferences("SystemUserPassword", activity);
        if (systemLoginId.isEmpty() || systemPassword.isEmpty())
            throw new Exception("SystemAuthException");

        FetchPublicKeyParams fetchPkeyParams = new FetchPublicKeyParams(prefHandler.getSharedPreferenceValue(158), Build.ID, "PEM");
        String publicKey = new FetchPublicKey(fetchPkeyParams, prefHandler, activity).fetchPublickKey();
        String secondSinceEpoch = new FetchSecondsSinceEpoch(prefHandler, activity).fetchSecondsSinceEpoch();

        AuthenticateSystemUserParams authSystemUserParams = new AuthenticateSystemUserParams(Build.ID, prefHandler.getSharedPreferenceValue(158),
                systemLoginId, systemPassword, prefHandler.getSharedPreferenceValue(68), publicKey, secondSinceEpoch, activity);
        try {
            new AuthenticateSystemUser(activity, prefHandler, authSystemUserParams).authenticatSystemeUser(false);
        } catch (Exception e) {
            throw new Exception("SystemAuthException: " + e.getMessage());
        }
    }

    /**
     * Reads the REST API's replies.
     */
    public static class JSONParse {

        /**
         * Customers of the REST API (Id, FirstName, LastName, PhoneNumber, Email, CardNumber and
         * the waivers they signed, CustomerSignedWaiverDTOList) as CustomerDTOs with the fields
         * CUSTOMER_ID, CUSTOMER_NAME, LAST_NAME, CONTACT_PHONE, EMAIL and CARD_NUMBER.
         */
        public static ArrayList<CustomerDTO> parseSearchWaiverSignedCustomerResults(JSONArray customers) throws JSONException {
            ArrayList<CustomerDTO> customerList = new ArrayList<CustomerDTO>();
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.getJSONObject(i);
                LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("CUSTOMER_ID", customer.getString("Id"));
                fields.put("CUSTOMER_NAME", customer.optString("FirstName"));
                fields.put("LAST_NAME", customer.optString("LastName"));
                fields.put("CONTACT_PHONE", customer.optString("PhoneNumber"));
                fields.put("EMAIL", customer.optString("Email"));
                fields.put("CARD_NUMBER", customer.optString("CardNumber"));
                ArrayList<WaiverSignatureDTO> signatures = new ArrayList<WaiverSignatureDTO>();
                if (customer.has("CustomerSignedWaiverDTOList"))
                    signatures = new Gson().fromJson(customer.getJSONArray("CustomerSignedWaiverDTOList").toString(),
                            new TypeToken<ArrayList<WaiverSignatureDTO>>() {
                            }.getType());
                customerList.add(new CustomerDTO(fields, signatures));
            }
            return customerList;
        }
    }
}

package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.waiver.AuthenticateUserParams;
import com.talrero.parafaithhlibrary.waiver.CustomerSearchParams;
import com.talrero.parafaithhlibrary.waiver.ProductsWithWaiverAndSignedCustomer;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;
import com.talrero.stubserver.SurveyCalls;
import com.talrero.stubserver.TransactionCalls;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Waiver-signed customers as the waiver mapping screen finds and maps them (the screen itself is
 * not joined yet): the customer search, the check of a customer's signed waivers against a waiver
 * line, a transaction's latest signers, and the mapping of their signatures to its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class WaiverTest extends StandInTestBase {

    private Activity activity;

    @Before
    public void setSystemUser() throws Exception {
        activity = openLaunchFromSplash(); // the app's start sets what the REST login sends
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "system", activity);
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "system1", activity);
    }

    private ArrayList<CustomerDTO> search(String... keysAndValues) throws Exception {
        CustomerSearchParams params = new CustomerSearchParams();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.addKeyAndValueToQueryString(keysAndValues[i], keysAndValues[i + 1]);
        return new DataManager(activity, activity).getDataManager().fetchCustomers(params.getQueryParams(), activity);
    }

    /** A go-kart ride: the product with the site's waiver set (one release form, in effect since 2024). */
    private static TrxLineWithModifier goKartLine() {
        ArrayList<WaiverSetDetailsDTO> details = new ArrayList<>();
        details.add(new WaiverSetDetailsDTO(1, 1, "Release form", "kart_release.pdf", 365, "2024-01-01", true, "", "", "", "", "", 1, false, -1, false));
        TrxLineWithModifier line = new TrxLineWithModifier(204, "Go Kart Ride", "", "", false, "", 1, "Rides", 1, 25, 0, 25, null);
        line.setWaiverSetDTOToProduct(new WaiverSetDTO(1, "Go Kart Waiver", true, "", "", "", "", "", 1, false, -1, "", details, new ArrayList<>(), false, false));
        return line;
    }

    /** A request to the REST API as the waiver mapping screen makes it, with the system user's token; {status, body}. */
    private Object[] rest(String method, String path, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(AuthenticateUserParams.getBaseUrl(prefs, true) + path).openConnection();
        connection.setRequestProperty(AuthenticateUserParams.contentType, AuthenticateUserParams.applicationJSON);
        connection.setRequestProperty(AuthenticateUserParams.authorizationKey, pref(184));
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(body);
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        return new Object[] { status, new JSONObject(text.toString(StandardCharsets.UTF_8.name())) };
    }

    @Test
    public void theSearchFindsCustomersWithTheWaiversTheySignedAndChecksThemAgainstAWaiverLine() throws Exception {
        List<CustomerDTO> byName = search("firstName", "jo");
        assertEquals(1, byName.size());
        CustomerDTO john = byName.get(0);
        assertEquals(1, john.getId());
        assertEquals(1, john.getWaiverSignatureDTOList().size());
        assertEquals(1, john.getWaiverSignatureDTOList().get(0).getWaiverSetDetailId());
        assertTrue(john.validateSignedWaiverSetAndWaiverDetails(goKartLine(), "1001"));

        // the transaction's own customers, by id: Mary's waiver has expired
        List<CustomerDTO> byId = search("customerIdList", "1,2");
        assertEquals(2, byId.size());
        assertFalse(byId.get(1).validateSignedWaiverSetAndWaiverDetails(goKartLine(), "1001"));

        assertEquals(2, search("waiverCode", "WV1002", "source", "KIOSK").get(0).getId());
        try {
            search("lastName", "Nobody");
            fail();
        } catch (Exception e) {
            // what the screens take for "no customers found"
            assertEquals("Value  at data of type java.lang.String cannot be converted to JSONArray", e.getMessage());
        }
    }

    @Test
    public void theLatestSignersAreMappedToTheTransactionsWaiverLines() throws Exception {
        // an order saved with a go-kart ride, line 7001
        synchronized (server.getState()) {
            TransactionCalls.Trx trx = new TransactionCalls.Trx();
            trx.id = 1001;
            TransactionCalls.Line line = new TransactionCalls.Line();
            line.id = 7001;
            line.productId = 204;
            trx.lines.add(line);
            server.getState().transactions.transactions.add(trx);
        }
        search("firstName", "jo"); // logs the system user in
        Object[] latest = rest("GET", CustomerSearchParams.apiTransactionPath + 1001 + CustomerSearchParams.latestSignedCustomers + "?totalcount=1", null);
        assertEquals(200, latest[0]);
        ArrayList<CustomerDTO> signers = DataManager.JSONParse.parseSearchWaiverSignedCustomerResults(((JSONObject) latest[1]).getJSONArray("data"));
        assertEquals(1, signers.size());
        assertEquals(1, signers.get(0).getId());

        // the card of a waiver product maps the selected customer to its line
        TrxLineWithModifier line = goKartLine();
        ArrayList<TrxLineWithModifier> group = new ArrayList<>();
        group.add(line);
        ProductsWithWaiverAndSignedCustomer card = new ProductsWithWaiverAndSignedCustomer(group, new ArrayList<CustomerDTO>());
        assertEquals(1, card.getPendingMappingCustomerCount());
        card.setMappedCustomers(signers);
        assertEquals(0, card.getPendingMappingCustomerCount());
        line.setWaiverSignatureDTOList(card.getMappedCustomersList().get(0).getWaiverSignatureDTOList());

        ArrayList<WaiverSignatureDTO> lineSignatures = new ArrayList<>();
        for (WaiverSignatureDTO signature : line.getWaiverSignatureDTOList())
            lineSignatures.add(new WaiverSignatureDTO(signature, 7001, line.getProductId()));
        ArrayList<ArrayList<WaiverSignatureDTO>> lines = new ArrayList<>();
        lines.add(lineSignatures);
        JSONArray body = new WaiverSignatureDTO(lines).getJsonArray();
        Object[] mapped = rest("POST", CustomerSearchParams.apiTransactionPath + 1001 + CustomerSearchParams.apiCustomerMappingToTransactionPath, body.toString());
        assertEquals(200, mapped[0]);
        synchronized (server.getState()) {
            SurveyCalls.LineWaiver stored = server.getState().surveys.lineWaivers.get(0);
            assertEquals(1001, stored.trxId);
            assertEquals(7001, stored.lineId);
            assertEquals(1, stored.customerSignedWaiverId);
        }

        // a line of another transaction is refused, and so is an expired waiver
        Object[] otherLine = rest("POST", CustomerSearchParams.apiTransactionPath + 1002 + CustomerSearchParams.apiCustomerMappingToTransactionPath, body.toString());
        assertEquals(400, otherLine[0]);
        assertEquals("Transaction 1002 has no line 7001 of product 204", ((JSONObject) otherLine[1]).getString("data"));
        JSONObject expired = body.getJSONObject(0);
        expired.put("CustomerId", 2).put("CustomerSignedWaiverId", 2);
        Object[] refused = rest("POST", CustomerSearchParams.apiTransactionPath + 1001 + CustomerSearchParams.apiCustomerMappingToTransactionPath, body.toString());
        assertEquals(400, refused[0]);
        assertEquals("The waiver WV1002 of customer 2 is not valid", ((JSONObject) refused[1]).getString("data"));
    }
}

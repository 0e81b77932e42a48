package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.customer.CustomerFieldStruct;
import com.talrero.parafaithhlibrary.customer.CustomerParams;
import com.talrero.parafaithhlibrary.customer.CustomersList;
import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.address.AddressTypeList;
import com.talrero.parafaithhlibrary.customer.address.country.CountryList;
import com.talrero.parafaithhlibrary.customer.address.state.StateList;
import com.talrero.parafaithhlibrary.customer.contact.ContactDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactTypeList;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.stubserver.CustomerCalls;
import com.talrero.stubserver.GameCalls;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The customer classes of the library against the stand-in server, called as the customer
 * details screen calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerLibraryTest extends StandInTestBase {

    private Server server() throws Exception {
        return new Server(RuntimeEnvironment.getApplication());
    }

    private static CustomerFieldStruct field(CustomerFieldList fields, String tab, String name) {
        for (CustomerFieldStruct field : fields.getFields(tab))
            if (field.getFieldName().equals(name))
                return field;
        throw new AssertionError(name + " not in " + tab);
    }

    /** GetCustomer as the screen calls it, the reply read at its result. */
    private SoapObject getCustomer(String cardNumber) throws Exception {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("customerParams", new CustomerParams("manager", 1, cardNumber));
        LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("CustomerParams", new CustomerParams());
        return (SoapObject) ((SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server(), "GetCustomer",
                "http://vendor.example/GetCustomer", params, mapping)).getProperty(0);
    }

    private SoapObject verificationCall(String method, CustomerParams customerParams) throws Exception {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("customerParams", customerParams);
        if (method.equals("SendVerificationCode"))
            params.put("macAddress", "02:00:00:00:00:00");
        LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("CustomerParams", new CustomerParams());
        return (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server(), method, "http://vendor.example/" + method, params, mapping);
    }

    @Test
    public void readsTheSitesFieldsByTabAndTheLists() throws Exception {
        CustomerFieldList fields = new CustomerFieldList(server(), "1");
        fields.segregateTabFields();

        assertEquals(15, fields.getFields("Personal Info").size());
        assertTrue(field(fields, "Personal Info", "CUSTOMER_NAME").isMandatoryField());
        assertFalse(field(fields, "Personal Info", "ANNIVERSARY").isValidField());
        assertTrue(fields.isDisabledField("VERIFIED"));
        assertEquals(java.util.List.of("Male", "Female", "Not Set"), field(fields, "Personal Info", "GENDER").getFieldValues());
        // custom attributes: values by id, default value, check box values
        CustomerFieldStruct game = field(fields, "Personal Info", "FAVOURITE_GAME");
        assertTrue(game.isCustomAttribute());
        assertEquals("RADIO_BTN_GROUP", game.getListSelectionType());
        assertEquals(1, game.getCAIndex(12));
        assertEquals(-1, game.getDefaultCustomAttributeIndex());
        CustomerFieldStruct newsletter = field(fields, "Personal Info", "NEWSLETTER");
        assertEquals(1, newsletter.getDefaultCustomAttributeIndex());
        assertEquals(21, newsletter.getCustomAttrByValue("1").getValueId());
        assertFalse(field(fields, "Personal Info", "CUSTOMER_NAME").isCustomAttribute());

        assertTrue(fields.isCustomerFieldMandatory(fields.getFields("Contact"), "CONTACT_PHONE"));
        assertFalse(fields.isCustomerFieldMandatory(fields.getFields("Contact"), "EMAIL"));
        assertEquals("CONTACT_TYPE", fields.getContactTableFields().get(0).getFieldName());
        assertEquals("ACTIVE", fields.getContactTableFields().get(3).getFieldName());
        assertEquals("M", fields.getContactTableFields().get(0).getFieldValidationType());
        assertTrue(fields.isFetchContactList() && fields.isFetchAddressTypeList() && fields.isFetchCountryList() && fields.isFetchStateList());
        assertEquals(7, fields.getFields("Address").size());
        assertEquals(0, fields.getFields("Other").size());

        AddressTypeList addressTypes = new AddressTypeList(server());
        assertEquals(1, addressTypes.indexOf(addressTypes.getAddressTypeByName("WORK")));
        ContactTypeList contactTypes = new ContactTypeList(server());
        assertEquals("[PHONE, EMAIL, FACEBOOK, TWITTER, WECHAT]", contactTypes.getList().toString());
        assertEquals("United States", new CountryList(server()).getCountryById(2).toString());
        assertEquals("Texas", new StateList(server()).getStateById(4).toString());
    }

    @Test
    public void findsTheCustomerOfACardWithItsProfile() throws Exception {
        CustomerFieldList fields = new CustomerFieldList(server(), "1");
        fields.segregateTabFields();

        CustomerDTO john = new CustomerDTO(getCustomer("1A2B3C4D"));
        assertEquals(1, john.getId());
        assertTrue(john.isExistingCustomer());
        assertEquals("John Smith", john.getCustomerName());
        assertEquals("john.smith@example.com", john.getEmail());
        assertEquals("5550100", john.getContactPhone());
        assertEquals(101, john.getProfileDTO().getId());
        assertTrue(john.getProfileDTO().isOptInPromotions());
        assertEquals("M", john.getPIFieldValue(field(fields, "Personal Info", "GENDER")));
        assertEquals(Boolean.TRUE, john.getPIFieldValue(field(fields, "Personal Info", "VERIFIED")));
        assertEquals("12", john.getPIFieldValue(field(fields, "Personal Info", "FAVOURITE_GAME")));
        assertEquals("Green Valley High", john.getPIFieldValue(field(fields, "Personal Info", "SCHOOL")));
        assertEquals(2, john.getContactCount());
        ContactDTO phone = john.getProfileDTO().getContactList().get(0);
        assertTrue(phone.isSaved());
        assertEquals("PHONE", phone.getContactFieldValue(fields.getContactTableFields().get(0)));
        assertEquals(Boolean.TRUE, phone.getContactFieldValue(fields.getContactTableFields().get(3)));
        assertEquals(1, john.getAddressCount());
        AddressDTO home = john.getProfileDTO().getAddressList().get(0);
        assertEquals("1", home.getAddressFieldValue(field(fields, "Address", "STATE")));
        assertEquals("12 Park Street", home.getAddressFieldValue(field(fields, "Address", "LINE1")));

        // a card nobody has: no customer
        assertNull(getCustomer("99999999"));
        // the search carries the same details
        CustomerDTO found = new CustomersList(server(), "manager", "02:00:00:00:00:00", "smith", "", "").get(0);
        assertEquals("john.smith@example.com", found.getEmail());
        assertEquals(2, found.getContactCount());
    }

    @Test
    public void savesANewCustomerAndGivesItItsIds() throws Exception {
        CustomerFieldList fields = new CustomerFieldList(server(), "1");
        fields.segregateTabFields();
        String date = "2026-12-01T10:00:00";

        CustomerDTO anna = new CustomerDTO("manager", date);
        assertFalse(anna.isExistingCustomer());
        anna.setPIFieldValue(field(fields, "Personal Info", "CUSTOMER_NAME"), "Anna", "manager", date);
        anna.setPIFieldValue(field(fields, "Personal Info", "LAST_NAME"), "Berg", "manager", date);
        anna.setPIFieldValue(field(fields, "Personal Info", "GENDER"), "F", "manager", date);
        anna.setPIFieldValue(field(fields, "Personal Info", "TERMS_AND_CONDITIONS"), "true", "manager", date);
        anna.setProfileContentHistory(7, date);
        anna.setProfileContentHistory(7, date);
        anna.setCustomData(field(fields, "Personal Info", "FAVOURITE_GAME"), "13", "manager", date);

        ContactDTO phone = new ContactDTO(anna.getProfileDTO().getId(), "manager", date);
        phone.updateContact("PHONE", "5550300", "", true, "manager", date);
        ArrayList<ContactDTO> contacts = new ArrayList<>();
        contacts.add(phone);
        anna.setContactList(contacts);

        AddressDTO address = new AddressDTO("manager", date);
        assertFalse(address.isUpdated());
        address.setAddressField(field(fields, "Address", "ACTIVE"), "true", "manager", date);
        assertFalse(address.isUpdated());
        address.setAddressField(field(fields, "Address", "LINE1"), "1 Lake Road", "manager", date);
        address.setAddressField(field(fields, "Address", "COUNTRY"), "2", "manager", date);
        assertTrue(address.isUpdated());
        ArrayList<AddressDTO> addresses = new ArrayList<>();
        addresses.add(address);
        anna.setAddressList(addresses);

        int id = anna.save(server(), "1A2B3C4E", "manager", 1);
        assertTrue(id > 2);
        assertEquals(id, anna.getId());
        assertTrue(anna.isExistingCustomer());
        assertTrue(anna.getProfileDTO().getId() > 0);
        assertTrue(anna.getProfileDTO().getContactList().get(0).isSaved());
        assertTrue(anna.getProfileDTO().getAddressList().get(0).isSaved());
        assertEquals("1A2B3C4E", anna.getCardNumber());
        assertEquals("5550300", anna.getContactPhone());

        synchronized (server.getState()) {
            CustomerCalls.Profile profile = server.getState().customers.findProfile(id);
            assertEquals("F", profile.fields.get("GENDER"));
            assertEquals("13", profile.customData.get("1"));
            assertEquals(1, profile.contentHistory.size());
            assertEquals("2", profile.addresses.get(0).fields.get("COUNTRY"));
        }

        // saved again after a change: the contact is updated, not added
        anna.updateContactValue("PHONE", "5550301", "manager", date);
        anna.save(server(), "1A2B3C4E", "manager", 1);
        assertEquals(1, anna.getContactCount());
        CustomerDTO found = new CustomersList(server(), "manager", "02:00:00:00:00:00", "", "5550301", "").get(0);
        assertEquals("Anna Berg", found.getCustomerName());

        // a card of another customer is refused
        CustomerDTO other = new CustomerDTO("manager", date);
        other.setPIFieldValue(field(fields, "Personal Info", "CUSTOMER_NAME"), "Otto", "manager", date);
        try {
            other.save(server(), "1A2B3C4D", "manager", 1);
            fail("saved with John's card");
        } catch (ServerCallHandler.InvalidWebServiceCallException e) {
            assertEquals("Card 1A2B3C4D belongs to another customer", e.getMessage());
        }
    }

    @Test
    public void verifiesACustomerByTheCodeSentToIt() throws Exception {
        verificationCall("SendVerificationCode", new CustomerParams("manager", "", 1, 2));
        String code;
        synchronized (server.getState()) {
            code = server.getState().customers.findProfile(2).verificationCode;
        }
        assertEquals(6, code.length());

        // the reply read at its result, as the screen reads it
        SoapObject fields = (SoapObject) verificationCall("VerifyCustomerCode", new CustomerParams("manager", code, 1, -1)).getProperty(0);
        assertEquals("customer_name", ((SoapObject) fields.getProperty(0)).getPropertyAsString("CustomerFieldName"));
        assertEquals("Mary", ((SoapObject) fields.getProperty(0)).getPropertyAsString("CustomerFieldValue"));
        assertEquals("5550200", ((SoapObject) fields.getProperty(1)).getPropertyAsString("CustomerFieldValue"));

        assertEquals("false", verificationCall("UpdateVerificationCode", new CustomerParams("manager", code, 1, 1))
                .getPrimitivePropertyAsString("UpdateVerificationCodeResult"));
        assertEquals("true", verificationCall("UpdateVerificationCode", new CustomerParams("manager", code, 1, 2))
                .getPrimitivePropertyAsString("UpdateVerificationCodeResult"));
        synchronized (server.getState()) {
            GameCalls.Customer mary = server.getState().game.customers.get(1);
            assertEquals("Y", mary.verified);
        }
        try {
            verificationCall("VerifyCustomerCode", new CustomerParams("manager", code, 1, -1));
            fail("the code was used");
        } catch (ServerCallHandler.InvalidWebServiceCallException e) {
            assertEquals("Verification code " + code + " is not valid", e.getMessage());
        }
    }

    @Test
    public void checksEmailIdsAndPhoneNumbers() throws Exception {
        assertEquals("DUPLICATE", validate("ValidateEmail", "emailId", "Mary.Jones@example.com"));
        assertEquals("OK", validate("ValidateEmail", "emailId", "new@example.com"));
        assertEquals("ERROR:Email id nobody is not valid", validate("ValidateEmail", "emailId", "nobody"));
        assertEquals("DUPLICATE", validate("ValidatePhoneNumber", "phoneNumber", "5550100"));
        assertEquals("OK", validate("ValidatePhoneNumber", "phoneNumber", "5550999"));
    }

    /** The check's answer as the screen reads it: the text, or ERROR and the text. */
    private String validate(String method, String name, String value) throws Exception {
        ArrayList<org.apache.http.NameValuePair> params = new ArrayList<>();
        params.add(new org.apache.http.message.BasicNameValuePair(name, value));
        SoapObject answer = (SoapObject) ServerCallHandler.performServerWSCall(server(), method, "http://vendor.example/" + method, params).getProperty(0);
        String status = answer.getProperty(0).toString();
        return (status.equals("ERROR") ? "ERROR:" : "") + answer.getProperty(1).toString();
    }
}

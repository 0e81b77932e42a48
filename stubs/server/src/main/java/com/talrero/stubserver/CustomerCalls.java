/*
 * Part of the stand-in POS server (see StubServer): the customer methods of its SOAP web service,
 * standing in for the server's customer registration service: the customer fields a site shows,
 * the address types, contact types, countries and states, a customer by card or id, saving a
 * customer, checking phone numbers and email ids, and verification codes.
 *
 * A customer's basic fields (names, birth date, card, phone, email ...) are the game data's
 * customers (State.game, from game.json), which the customer search also reads; the rest of a
 * customer (its profile: other fields, contacts, addresses, custom attribute values, accepted
 * content, the verification code last sent) and the site's field setup and lists are seeded from
 * stubs/server/customers.json, next to data.json, and kept in State.customers.
 */
package com.talrero.stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CustomerCalls extends AreaCalls {

    /** The customer data. */
    public static class Data {
        public List<Field> fields = new ArrayList<>();
        public List<String> addressTypes = new ArrayList<>();
        public List<String> contactTypes = new ArrayList<>();
        public List<Country> countries = new ArrayList<>();
        public List<StateOfCountry> states = new ArrayList<>();
        public List<Profile> profiles = new ArrayList<>();

        public Profile findProfile(int customerId) {
            for (Profile profile : profiles)
                if (profile.customerId == customerId)
                    return profile;
            return null;
        }
    }

    /** A customer field the site shows. */
    public static class Field {
        public String name;
        /** Personal Info, Contact or Address */
        public String tab;
        /** TEXT, NUMBER, DATE, FLAG or LIST */
        public String type;
        /** M (mandatory), O (optional), D (shown, not editable) or H (hidden) */
        public String validation;
        public int maxLength;
        public List<String> values = new ArrayList<>();
        /** For a custom attribute of type LIST: FLAG, RADIO_BTN_GROUP or LIST. */
        public String listSelectionType = "";
        /** null unless the field is a custom attribute. */
        public CustomAttribute customAttribute;
    }

    public static class CustomAttribute {
        public int id;
        public List<AttributeValue> values = new ArrayList<>();
    }

    public static class AttributeValue {
        public int id;
        public String value;
        public boolean isDefault;
    }

    public static class Country {
        public int id;
        public String name;
    }

    public static class StateOfCountry {
        public int id;
        public String name;
        public int countryId;
    }

    /** The part of a customer that is not in the game data. */
    public static class Profile {
        public int customerId;
        public int profileId;
        /** Other personal information fields by field name (GENDER, OPT_IN_PROMOTIONS ...). */
        public Map<String, String> fields = new LinkedHashMap<>();
        public List<Contact> contacts = new ArrayList<>();
        public List<Address> addresses = new ArrayList<>();
        /** Custom attribute id -> value (the value id for a list). */
        public Map<String, String> customData = new LinkedHashMap<>();
        public List<ContentHistory> contentHistory = new ArrayList<>();
        /** The verification code last sent to the customer, "" for none. */
        public String verificationCode = "";
    }

    public static class Contact {
        public int id;
        /** A contact type's name */
        public String type;
        public String attribute1 = "";
        public String attribute2 = "";
        public boolean active;
        public String lastUpdatedBy = "";
        public String lastUpdatedDate = "";
    }

    public static class Address {
        public int id;
        /** The address fields by field name (ADDRESS_TYPE, LINE1, STATE and COUNTRY ids ...). */
        public Map<String, String> fields = new LinkedHashMap<>();
        public String lastUpdatedBy = "";
        public String lastUpdatedDate = "";
    }

    public static class ContentHistory {
        public int id;
        public int richContentId;
        public String acceptedDate;
    }

    /** The personal information fields kept in the game data's customers. */
    private static final List<String> BASIC_FIELDS = Arrays.asList("TITLE", "CUSTOMER_NAME", "MIDDLE_NAME", "LAST_NAME", "USERNAME",
            "UNIQUE_ID", "BIRTH_DATE", "ANNIVERSARY", "VERIFIED", "EXTERNALSYSTEMREF", "CHANNEL");
    /** Fields of a saved customer that the server sets itself. */
    private static final List<String> SERVER_FIELDS = Arrays.asList("CUSTOMER_ID", "PROFILE_ID", "CARD_NUMBER", "CONTACT_PHONE", "EMAIL",
            "CUSTOMER_LAST_UPDATED_BY", "CUSTOMER_LAST_UPDATED_DATE");
    private static final DateTimeFormatter DB_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final State state;
    private final Data data;
    private final Random random = new Random();

    public CustomerCalls(State state) {
        data = load("customers.json", Data.class);
        this.state = state;
        state.customers = data;
    }

    @Override
    public SoapService.Reply call(String method, Map<String, String> p, Element request, String host) throws SoapService.Fault {
        SoapService.Reply reply = new SoapService.Reply();
        switch (method) {
            case "GetCustomerFields": {
                site(SoapService.param(p, "siteId"));
                StringBuilder xml = new StringBuilder();
                for (Field field : data.fields) {
                    xml.append("<CustomerFieldStruct>").append(el("FieldName", field.name)).append(el("Tab", field.tab))
                            .append(el("FieldType", field.type)).append(el("Validation", field.validation))
                            .append(el("MaxLength", field.maxLength)).append("<FieldValues>");
                    for (String value : field.values)
                        xml.append(el("string", value));
                    xml.append("</FieldValues>").append(el("ListSelectionType", field.listSelectionType)).append("<CustomAttributesDTO>");
                    if (field.customAttribute != null) {
                        xml.append(el("CustomAttributeId", field.customAttribute.id)).append("<ValuesList>");
                        for (AttributeValue value : field.customAttribute.values)
                            xml.append("<CustomAttributeValueListDTO>").append(el("ValueId", value.id)).append(el("Value", value.value))
                                    .append(el("CustomAttributeId", field.customAttribute.id)).append(el("IsDefault", value.isDefault ? "Y" : "N"))
                                    .append("</CustomAttributeValueListDTO>");
                        xml.append("</ValuesList>");
                    }
                    xml.append("</CustomAttributesDTO></CustomerFieldStruct>");
                }
                reply.xml = result(method, xml);
                break;
            }
            case "GetAddressTypes":
            case "GetContactTypes": {
                String element = method.equals("GetAddressTypes") ? "AddressTypeDTO" : "ContactTypeDTO";
                StringBuilder xml = new StringBuilder();
                for (String name : method.equals("GetAddressTypes") ? data.addressTypes : data.contactTypes)
                    xml.append('<').append(element).append('>').append(el("Name", name)).append("</").append(element).append('>');
                reply.xml = result(method, xml);
                break;
            }
            case "GetCountries": {
                StringBuilder xml = new StringBuilder();
                for (Country country : data.countries)
                    xml.append("<CountryDTO>").append(el("CountryId", country.id)).append(el("CountryName", country.name)).append("</CountryDTO>");
                reply.xml = result(method, xml);
                break;
            }
            case "GetStates": {
                StringBuilder xml = new StringBuilder();
                for (StateOfCountry stateOfCountry : data.states)
                    xml.append("<StateDTO>").append(el("StateId", stateOfCountry.id)).append(el("StateName", stateOfCountry.name)).append("</StateDTO>");
                reply.xml = result(method, xml);
                break;
            }
            case "GetCustomer": {
                Element params = customerParams(request);
                site(text(params, "SiteId"));
                GameCalls.Customer customer = null;
                for (GameCalls.Customer c : state.game.customers)
                    if (!c.cardNumber.isEmpty() && c.cardNumber.equalsIgnoreCase(text(params, "CardNumber")))
                        customer = c;
                // a card without a customer: no result
                reply.xml = customer == null ? "<" + method + "Result xmlns:xsi=\"" + XSI + "\" xsi:nil=\"true\"/>"
                        : result(method, customerXml(customer));
                break;
            }
            case "GetCustomerDTO":
                reply.xml = result(method, customerXml(customer(SoapService.param(p, "customerId"))));
                break;
            case "SaveCustomer":
                reply.xml = result(method, customerXml(save(p, request)));
                break;
            case "ValidateEmail": {
                String email = SoapService.param(p, "emailId").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    reply.strings = List.of("ERROR", "Email id " + email + " is not valid");
                else
                    reply.strings = List.of("SUCCESS", findByEmail(email) ? "DUPLICATE" : "OK");
                break;
            }
            case "ValidatePhoneNumber": {
                String phone = SoapService.param(p, "phoneNumber").trim();
                if (!phone.matches("[0-9]+"))
                    reply.strings = List.of("ERROR", "Phone number " + phone + " is not valid");
                else
                    reply.strings = List.of("SUCCESS", findByPhone(phone) ? "DUPLICATE" : "OK");
                break;
            }
            case "SendVerificationCode": {
                Element params = customerParams(request);
                site(text(params, "SiteId"));
                GameCalls.Customer customer = customer(text(params, "CustomerId"));
                if (customer.phone.isEmpty() && customer.email.isEmpty())
                    throw new SoapService.Fault("Customer " + customer.id + " has no phone number or email id to send the code to");
                // the code goes to the customer's phone or email; the stand-in only keeps it
                profile(customer).verificationCode = String.format("%06d", random.nextInt(1000000));
                reply.text = "true";
                break;
            }
            case "VerifyCustomerCode": {
                Element params = customerParams(request);
                site(text(params, "SiteId"));
                String code = text(params, "VerificationCode");
                Profile found = null;
                for (Profile profile : data.profiles)
                    if (!code.isEmpty() && code.equals(profile.verificationCode))
                        found = profile;
                if (found == null)
                    throw new SoapService.Fault("Verification code " + code + " is not valid");
                GameCalls.Customer customer = customer(String.valueOf(found.customerId));
                reply.xml = result(method, customerField("customer_name", customer.firstName)
                        + customerField("contact_phone1", customer.phone) + customerField("email", customer.email));
                break;
            }
            case "UpdateVerificationCode": {
                Element params = customerParams(request);
                site(text(params, "SiteId"));
                GameCalls.Customer customer = customer(text(params, "CustomerId"));
                Profile profile = profile(customer);
                boolean matches = !profile.verificationCode.isEmpty() && profile.verificationCode.equals(text(params, "VerificationCode"));
                if (matches) {
                    customer.verified = "Y";
                    customer.lastUpdatedBy = text(params, "LoginId");
                    customer.lastUpdatedDate = LocalDateTime.now().format(DB_DATE);
                    profile.verificationCode = "";
                }
                reply.text = String.valueOf(matches);
                break;
            }
            default:
                return null;
        }
        return reply;
    }

    /**
     * Saves the customerDTO of the request: a new customer when its CUSTOMER_ID is -1. Contacts,
     * addresses and accepted content with id -1 are added, the others updated; the card given is
     * linked to the customer.
     */
    private GameCalls.Customer save(Map<String, String> p, Element request) throws SoapService.Fault {
        site(SoapService.param(p, "siteId"));
        State.User user = SoapService.user(state, p);
        Element dto = request == null ? null : child(request, "customerDTO");
        if (dto == null)
            throw new SoapService.Fault("Missing parameter customerDTO");
        String cardNumber = SoapService.param(p, "cardNumber");
        GameCalls.Customer customer;
        if (text(dto, "CUSTOMER_ID").equals("-1")) {
            customer = new GameCalls.Customer();
            for (GameCalls.Customer c : state.game.customers)
                customer.id = Math.max(customer.id, c.id);
            customer.id++;
        } else
            customer = customer(text(dto, "CUSTOMER_ID"));
        for (GameCalls.Customer c : state.game.customers)
            if (c != customer && !cardNumber.isEmpty() && cardNumber.equalsIgnoreCase(c.cardNumber))
                throw new SoapService.Fault("Card " + cardNumber + " belongs to another customer");
        if (!state.game.customers.contains(customer))
            state.game.customers.add(customer);
        Profile profile = profile(customer);
        String now = LocalDateTime.now().format(DB_DATE);

        for (Node node = dto.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE || node.getLocalName().endsWith("List"))
                continue;
            String name = node.getLocalName();
            String value = text(dto, name);
            if (BASIC_FIELDS.contains(name))
                setBasicField(customer, name, value);
            else if (!SERVER_FIELDS.contains(name))
                profile.fields.put(name, value);
        }
        if (!cardNumber.isEmpty()) {
            customer.cardNumber = cardNumber;
            GameCalls.Card card = state.game.findCard(cardNumber);
            if (card != null)
                card.customerId = customer.id;
        }
        customer.lastUpdatedBy = user.loginId;
        customer.lastUpdatedDate = now;

        for (Element element : children(dto, "ContactDTOList")) {
            Contact contact = new Contact();
            int id = Integer.parseInt(text(element, "ContactId"));
            if (id == -1) {
                contact.id = nextId();
                profile.contacts.add(contact);
            } else {
                contact = null;
                for (Contact c : profile.contacts)
                    if (c.id == id)
                        contact = c;
                if (contact == null)
                    throw new SoapService.Fault("Contact " + id + " not found");
            }
            contact.type = text(element, "CONTACT_TYPE");
            contact.attribute1 = text(element, "ATTRIBUTE_1");
            contact.attribute2 = text(element, "ATTRIBUTE_2");
            contact.active = Boolean.parseBoolean(text(element, "ACTIVE"));
            contact.lastUpdatedBy = text(element, "LastUpdatedBy");
            contact.lastUpdatedDate = text(element, "LastUpdatedDate");
        }
        // the first active phone and email are the customer's, for the search
        customer.phone = contactValue(profile, "PHONE");
        customer.email = contactValue(profile, "EMAIL");

        for (Element element : children(dto, "AddressDTOList")) {
            Address address = new Address();
            int id = Integer.parseInt(text(element, "AddressId"));
            if (id == -1) {
                address.id = nextId();
                profile.addresses.add(address);
            } else {
                address = null;
                for (Address a : profile.addresses)
                    if (a.id == id)
                        address = a;
                if (address == null)
                    throw new SoapService.Fault("Address " + id + " not found");
            }
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
                if (node.getNodeType() == Node.ELEMENT_NODE && !Arrays.asList("AddressId", "LastUpdatedBy", "LastUpdatedDate").contains(node.getLocalName()))
                    address.fields.put(node.getLocalName(), text(element, node.getLocalName()));
            address.lastUpdatedBy = text(element, "LastUpdatedBy");
            address.lastUpdatedDate = text(element, "LastUpdatedDate");
        }
        for (Element element : children(dto, "CustomDataDTOList"))
            profile.customData.put(text(element, "CustomAttributeId"), text(element, "Value"));
        for (Element element : children(dto, "ProfileContentHistoryDTOList")) {
            if (!text(element, "Id").equals("-1"))
                continue;
            ContentHistory history = new ContentHistory();
            history.id = nextId();
            history.richContentId = Integer.parseInt(text(element, "RichContentId"));
            history.acceptedDate = text(element, "AcceptedDate");
            profile.contentHistory.add(history);
        }
        return customer;
    }

    private static void setBasicField(GameCalls.Customer customer, String name, String value) {
        switch (name) {
            case "TITLE": customer.title = value; break;
            case "CUSTOMER_NAME": customer.firstName = value; break;
            case "MIDDLE_NAME": customer.middleName = value; break;
            case "LAST_NAME": customer.lastName = value; break;
            case "USERNAME": customer.userName = value; break;
            case "UNIQUE_ID": customer.uniqueId = value; break;
            case "BIRTH_DATE": customer.birthDate = value; break;
            case "ANNIVERSARY": customer.anniversary = value; break;
            // kept as Y or N, as the search shows it
            case "VERIFIED": customer.verified = (value.equalsIgnoreCase("true") || value.equals("Y")) ? "Y" : "N"; break;
            case "EXTERNALSYSTEMREF": customer.externalSystemRef = value; break;
            default: customer.channel = value; break;
        }
    }

    /**
     * The customer's fields and lists, as the content of a CustomerDTO element.
     */
    private String customerXml(GameCalls.Customer c) {
        return el("CUSTOMER_ID", c.id) + el("CARD_NUMBER", c.cardNumber) + el("TITLE", c.title) + el("CUSTOMER_NAME", c.firstName)
                + el("MIDDLE_NAME", c.middleName) + el("LAST_NAME", c.lastName) + el("USERNAME", c.userName) + el("UNIQUE_ID", c.uniqueId)
                + el("BIRTH_DATE", c.birthDate) + el("ANNIVERSARY", c.anniversary) + el("VERIFIED", c.verified)
                + el("EXTERNALSYSTEMREF", c.externalSystemRef) + el("CHANNEL", c.channel) + el("CUSTOMER_LAST_UPDATED_BY", c.lastUpdatedBy)
                + el("CUSTOMER_LAST_UPDATED_DATE", c.lastUpdatedDate) + details(state, c);
    }

    /**
     * What a CustomerDTO element holds beyond the customer's basic fields: the profile id, the
     * phone and email, the profile's other fields, its contacts, addresses, custom attribute
     * values and accepted content. (The customer search adds this to its customers.)
     */
    static String details(State state, GameCalls.Customer c) {
        Profile profile = state.customers == null ? null : state.customers.findProfile(c.id);
        StringBuilder xml = new StringBuilder(el("PROFILE_ID", profile == null ? -1 : profile.profileId))
                .append(el("CONTACT_PHONE", c.phone)).append(el("EMAIL", c.email));
        if (profile == null)
            return xml.toString();
        for (Map.Entry<String, String> field : profile.fields.entrySet())
            xml.append(el(field.getKey(), field.getValue()));
        xml.append("<ContactDTOList>");
        for (Contact contact : profile.contacts)
            xml.append("<ContactDTO>").append(el("ContactId", contact.id)).append(el("ProfileId", profile.profileId))
                    .append(el("CONTACT_TYPE", contact.type)).append(el("ATTRIBUTE_1", contact.attribute1))
                    .append(el("ATTRIBUTE_2", contact.attribute2)).append(el("ACTIVE", contact.active))
                    .append(el("LastUpdatedBy", contact.lastUpdatedBy)).append(el("LastUpdatedDate", contact.lastUpdatedDate)).append("</ContactDTO>");
        xml.append("</ContactDTOList><AddressDTOList>");
        for (Address address : profile.addresses) {
            xml.append("<AddressDTO>").append(el("AddressId", address.id));
            for (Map.Entry<String, String> field : address.fields.entrySet())
                xml.append(el(field.getKey(), field.getValue()));
            xml.append(el("LastUpdatedBy", address.lastUpdatedBy)).append(el("LastUpdatedDate", address.lastUpdatedDate)).append("</AddressDTO>");
        }
        xml.append("</AddressDTOList><CustomDataDTOList>");
        for (Map.Entry<String, String> data : profile.customData.entrySet())
            xml.append("<CustomDataDTO>").append(el("CustomAttributeId", data.getKey())).append(el("Value", data.getValue())).append("</CustomDataDTO>");
        xml.append("</CustomDataDTOList><ProfileContentHistoryDTOList>");
        for (ContentHistory history : profile.contentHistory)
            xml.append("<ProfileContentHistoryDTO>").append(el("Id", history.id)).append(el("RichContentId", history.richContentId))
                    .append(el("AcceptedDate", history.acceptedDate)).append("</ProfileContentHistoryDTO>");
        return xml.append("</ProfileContentHistoryDTOList>").toString();
    }

    private static String customerField(String name, String value) {
        return "<CustomerField>" + el("CustomerFieldName", name) + el("CustomerFieldValue", value) + "</CustomerField>";
    }

    /** The customer's profile, a new one when it has none yet. */
    private Profile profile(GameCalls.Customer customer) {
        Profile profile = data.findProfile(customer.id);
        if (profile == null) {
            profile = new Profile();
            profile.customerId = customer.id;
            profile.profileId = nextId();
            data.profiles.add(profile);
        }
        return profile;
    }

    private static String contactValue(Profile profile, String type) {
        for (Contact contact : profile.contacts)
            if (contact.active && contact.type.equals(type))
                return contact.attribute1;
        return "";
    }

    /** An id above every profile, contact, address and content history id. */
    private int nextId() {
        int max = 0;
        for (Profile profile : data.profiles) {
            max = Math.max(max, profile.profileId);
            for (Contact contact : profile.contacts)
                max = Math.max(max, contact.id);
            for (Address address : profile.addresses)
                max = Math.max(max, address.id);
            for (ContentHistory history : profile.contentHistory)
                max = Math.max(max, history.id);
        }
        return max + 1;
    }

    private GameCalls.Customer customer(String id) throws SoapService.Fault {
        for (GameCalls.Customer c : state.game.customers)
            if (String.valueOf(c.id).equals(id))
                return c;
        throw new SoapService.Fault("Customer " + id + " not found");
    }

    private boolean findByEmail(String email) {
        for (GameCalls.Customer c : state.game.customers)
            if (c.email.equalsIgnoreCase(email))
                return true;
        return false;
    }

    private boolean findByPhone(String phone) {
        for (GameCalls.Customer c : state.game.customers)
            if (c.phone.equals(phone))
                return true;
        return false;
    }

    /** The customerParams element of the request, whose LoginId must be a user's. */
    private Element customerParams(Element request) throws SoapService.Fault {
        Element params = request == null ? null : child(request, "customerParams");
        if (params == null)
            throw new SoapService.Fault("Missing parameter customerParams");
        if (state.findUser(text(params, "LoginId")) == null)
            throw new SoapService.Fault("Invalid login id " + text(params, "LoginId"));
        return params;
    }

    private void site(String siteId) throws SoapService.Fault {
        if (!state.isKnownSite(siteId))
            throw new SoapService.Fault("Site " + siteId + " not found");
    }

    /** The elements inside parent's child element listName. */
    private static List<Element> children(Element parent, String listName) {
        List<Element> elements = new ArrayList<>();
        Element list = child(parent, listName);
        if (list != null)
            for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling())
                if (node.getNodeType() == Node.ELEMENT_NODE)
                    elements.add((Element) node);
        return elements;
    }
}

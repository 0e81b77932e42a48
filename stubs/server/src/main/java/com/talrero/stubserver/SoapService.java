/*
 * Part of the stand-in POS server (see StubServer): its SOAP web service. It reads the method
 * element of a SOAP 1.1 request body and answers in that element's namespace, from the State.
 */
package com.talrero.stubserver;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapService {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Thrown to answer with a soap:Fault. */
    static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    /**
     * What a method returns: a <MethodResult> text, a <MethodResult> list of strings, rows, or
     * ready XML to put inside <MethodResponse>.
     */
    static class Reply {
        String text;
        List<String> strings;
        List<String[]> rows;
        String xml;
    }

    /** The methods of one area of the service; answers null for a method it doesn't have. */
    interface Calls {
        /** request is the method element, for methods that read complex parameters. */
        Reply call(String method, Map<String, String> params, Element request, String host) throws Fault;
    }

    /** The other areas' methods, asked in turn for a method this class doesn't have. */
    private final List<Calls> areas = new ArrayList<>();

    private final State state;

    /** The method element of the request being answered. */
    private Element request;

    public SoapService(State state) {
        this.state = state;
        areas.add(new ReservationCalls(state));
        areas.add(new CardCalls(state));
        areas.add(new GameCalls(state));
        areas.add(new ProductCalls(state));
        areas.add(new PosDataCalls(state));
        areas.add(new FnbCalls(state));
        areas.add(new LoginCalls(state));
        areas.add(new CustomerCalls(state));
        areas.add(new SurveyCalls(state));
        areas.add(new TransactionCalls(state));
        areas.add(new CardPaymentCalls(state));
    }

    /**
     * Answers one request. host is the request's Host header (for the download links).
     * Returns {HTTP status, envelope}.
     */
    public Object[] handle(byte[] request, String host) {
        String namespace = "";
        String method = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Element body = firstElement(envelope, "Body");
            Element call = body == null ? null : firstElement(body, null);
            if (call == null)
                throw new Fault("The request has no SOAP body");
            namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            method = call.getLocalName();
            Map<String, String> params = new LinkedHashMap<>();
            for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling())
                if (child.getNodeType() == Node.ELEMENT_NODE)
                    params.put(child.getLocalName(), child.getTextContent());
            Reply reply;
            synchronized (state) {
                this.request = call;
                reply = call(method, params, host);
            }
            return new Object[] { 200, envelope(namespace, method, reply) };
        } catch (Fault fault) {
            return new Object[] { 500, fault(fault.getMessage()) };
        } catch (Exception e) {
            return new Object[] { 500, fault("Server was unable to process request. " + e) };
        }
    }

    private Reply call(String method, Map<String, String> p, String host) throws Fault {
        Reply reply = new Reply();
        switch (method) {
            case "ValidateWebService":
                reply.strings = List.of(state.serverStatus == 1 ? "OK" : "Server database is offline");
                break;
            case "GetServerStatus":
                reply.text = String.valueOf(state.serverStatus);
                break;
            case "GetSplashScreenDetails": {
                String name = state.site.splashImage == null ? "" : state.site.splashImage;
                String modified = "";
                if (!name.isEmpty())
                    modified = reformat(state.site.splashImageModified, "yyyy-MM-dd'T'HH:mm:ss", "dd-MM-yyyy hh:mm:ss");
                reply.rows = rows("siteImageFileName", name, "siteImageFileNameModifiedDate", modified);
                break;
            }
            case "UpdateFirstDataKey": {
                boolean valid = !param(p, "keyId").isEmpty() && !param(p, "keyString").isEmpty();
                if (valid) {
                    state.site.firstDataKeyId = param(p, "keyId");
                    state.site.firstDataKey = param(p, "keyString");
                }
                reply.text = String.valueOf(valid);
                break;
            }
            case "GetApkInfo": {
                // an update is offered only when the server holds a newer version of that APK
                State.Apk apk = state.apk;
                boolean newer = apk != null && apk.name.equals(param(p, "apkName"))
                        && apk.versionCode > Integer.parseInt(param(p, "version"));
                reply.rows = rows("VersionCode", newer ? String.valueOf(apk.versionCode) : "",
                        "APKPath", newer ? "http://" + host + "/APK/" + apk.file : "");
                break;
            }
            case "ValidatePOSMachine": {
                State.PosMachine machine = state.findPosMachine(param(p, "macAddress"));
                if (machine == null)
                    throw new Fault("POS machine " + param(p, "macAddress") + " is not registered");
                reply.text = String.valueOf(machine.active);
                break;
            }
            case "GetShiftStatus":
                reply.text = user(state, p).shiftStatus;
                break;
            case "ValidateUserCredentials": {
                State.User user = state.findUser(param(p, "loginId"));
                boolean byCard = user != null && !param(p, "cardNumber").isEmpty()
                        && param(p, "cardNumber").equals(user.cardNumber);
                if (user == null || !(byCard || user.password.equals(param(p, "password"))))
                    throw new Fault("Invalid login id or password");
                reply.rows = rows("LoginId", user.loginId, "UserId", String.valueOf(user.id),
                        "IsManager", user.manager ? "Y" : "N", "Role", user.role);
                break;
            }
            case "PerformLogout": {
                State.User user = user(state, p);
                State.PosMachine machine = state.findPosMachine(param(p, "macAddress"));
                boolean loggedOut = machine != null && user.loginId.equalsIgnoreCase(machine.loggedInLoginId);
                if (loggedOut)
                    machine.loggedInLoginId = "";
                reply.text = String.valueOf(loggedOut);
                break;
            }
            case "GetSiteMachineList": {
                reply.rows = new ArrayList<>();
                if (!state.isKnownSite(param(p, "siteId")))
                    reply.rows.add(new String[] { "ERROR", "Site " + param(p, "siteId") + " not found" });
                else
                    for (State.GameMachine machine : state.gameMachines)
                        reply.rows.add(new String[] { String.valueOf(machine.id), machine.name });
                break;
            }
            case "GetGameMachinePrice": {
                State.GameMachine machine = state.findGameMachine(param(p, "machineId"));
                if (machine == null)
                    throw new Fault("Machine " + param(p, "machineId") + " not found");
                reply.rows = rows("MachineName", machine.name, "NormalPrice", String.valueOf(machine.normalPrice),
                        "VipPrice", String.valueOf(machine.vipPrice), "GameProfileId", String.valueOf(machine.gameProfileId),
                        "GameId", String.valueOf(machine.gameId));
                break;
            }
            default:
                for (Calls area : areas) {
                    Reply answer = area.call(method, p, request, host);
                    if (answer != null)
                        return answer;
                }
                throw new Fault("Server did not recognize the method " + method);
        }
        return reply;
    }

    static String param(Map<String, String> params, String name) throws Fault {
        String value = params.get(name);
        if (value == null)
            throw new Fault("Missing parameter " + name);
        return value;
    }

    /** The user of parameter loginId. */
    static State.User user(State state, Map<String, String> p) throws Fault {
        State.User user = state.findUser(param(p, "loginId"));
        if (user == null)
            throw new Fault("Invalid login id " + param(p, "loginId"));
        return user;
    }

    static List<String[]> rows(String... namesAndValues) {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            rows.add(new String[] { namesAndValues[i], namesAndValues[i + 1] });
        return rows;
    }

    private static String reformat(String date, String from, String to) throws Fault {
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
        } catch (Exception e) {
            throw new Fault("Bad date in the server data: " + date);
        }
    }

    /**
     * <MethodResponse><MethodResult>text or <string>s</MethodResult></MethodResponse>; rows are
     * written straight into the response, one <ArrayOfString> each.
     */
    private static String envelope(String namespace, String method, Reply reply) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(ENV).append("\"><soap:Body><").append(method).append("Response xmlns=\"").append(escape(namespace)).append("\">");
        if (reply.xml != null) {
            xml.append(reply.xml);
        } else if (reply.rows != null) {
            for (String[] row : reply.rows)
                xml.append("<ArrayOfString>").append(strings(List.of(row))).append("</ArrayOfString>");
        } else {
            xml.append('<').append(method).append("Result>");
            xml.append(reply.strings != null ? strings(reply.strings) : escape(reply.text));
            xml.append("</").append(method).append("Result>");
        }
        xml.append("</").append(method).append("Response></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static String strings(List<String> values) {
        StringBuilder xml = new StringBuilder();
        for (String value : values)
            xml.append(value.isEmpty() ? "<string/>" : "<string>" + escape(value) + "</string>");
        return xml.toString();
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>" + escape(message) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(child.getLocalName())))
                return (Element) child;
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

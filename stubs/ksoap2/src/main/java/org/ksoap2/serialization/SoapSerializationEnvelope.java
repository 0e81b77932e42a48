/*
 * Stand-in replacing the ksoap2 library (org.ksoap2), which no package registry serves: a small
 * re-implementation written from this project's callers.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A SOAP 1.1 envelope. bodyOut is the request: a SoapObject named after the method, in the
 * service namespace, whose properties are the parameters. After parse(), bodyIn is the reply's
 * body element (the method's response element) read as a SoapObject.
 *
 * A parameter is written as an element named after it: a SoapObject or KvmSerializable value as
 * nested elements (one per property, recursively), null as xsi:nil="true", anything else as its
 * text. A complex value whose class was given to addMapping, or a SoapObject, also carries
 * xsi:type naming its type.
 */
public class SoapSerializationEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    private Object bodyOut;
    public Object bodyIn;

    /** Class of a complex parameter -> {namespace, type name}. */
    private final HashMap<Class, String[]> typeNames = new HashMap<Class, String[]>();

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        typeNames.put(clazz, new String[] { namespace, name });
    }

    public byte[] createRequestData() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
                .append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
        xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        writeProperties(xml, request);
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void writeProperties(StringBuilder xml, KvmSerializable object) {
        Hashtable properties = new Hashtable();
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(i, properties, info);
            writeElement(xml, info.name, object.getProperty(i));
        }
    }

    private void writeElement(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name);
        if (value == null) {
            xml.append(" xsi:nil=\"true\"/>");
            return;
        }
        if (!(value instanceof KvmSerializable)) {
            xml.append('>').append(escape(value.toString())).append("</").append(name).append('>');
            return;
        }
        String[] type = typeNames.get(value.getClass());
        if (type == null && value instanceof SoapObject && ((SoapObject) value).getNamespace() != null)
            type = new String[] { ((SoapObject) value).getNamespace(), ((SoapObject) value).getName() };
        if (type != null)
            xml.append(" xsi:type=\"t:").append(type[1]).append("\" xmlns:t=\"").append(escape(type[0])).append('"');
        xml.append('>');
        writeProperties(xml, (KvmSerializable) value);
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\r': escaped.append("&#13;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Reads a reply. A soap:Fault is thrown as SoapFault (also left in bodyIn).
     */
    public void parse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setCoalescing(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException("Cannot read the SOAP reply: " + e.getMessage());
        } catch (SAXException e) {
            throw new IOException("Cannot read the SOAP reply: " + e.getMessage());
        }
        Element envelope = document.getDocumentElement();
        Element body = firstChild(envelope, ENV, "Body");
        Element content = (body == null) ? null : firstChild(body, null, null);
        if (!"Envelope".equals(envelope.getLocalName()) || !ENV.equals(envelope.getNamespaceURI()) || content == null)
            throw new IOException("The reply is not a SOAP 1.1 envelope with a body");
        if ("Fault".equals(content.getLocalName()) && ENV.equals(content.getNamespaceURI())) {
            SoapFault fault = new SoapFault(childText(content, "faultstring"));
            bodyIn = fault;
            throw fault;
        }
        bodyIn = readElement(content, true);
    }

    /**
     * nil -> null; child elements -> SoapObject; text only -> SoapPrimitive; empty -> SoapObject
     * without properties. The body element is named after itself, nested objects "anyType".
     */
    private Object readElement(Element element, boolean body) {
        if ("true".equals(element.getAttributeNS(XSI, "nil")))
            return null;
        SoapObject object = new SoapObject(element.getNamespaceURI(), body ? element.getLocalName() : "anyType");
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                object.addProperty(child.getLocalName(), readElement((Element) child, false));
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(child.getNodeValue());
        }
        if (object.getPropertyCount() == 0 && text.length() > 0 && !body)
            return new SoapPrimitive(text.toString());
        return object;
    }

    private static Element firstChild(Element parent, String namespace, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && (localName == null || (localName.equals(child.getLocalName()) && namespace.equals(child.getNamespaceURI()))))
                return (Element) child;
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName()))
                return child.getTextContent();
        }
        return "";
    }
}

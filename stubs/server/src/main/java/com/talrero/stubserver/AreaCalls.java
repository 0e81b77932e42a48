/*
 * Part of the stand-in POS server (see StubServer): what its areas of SOAP calls share: reading
 * an area's data file, which lies next to data.json, and writing and reading the elements of
 * replies and requests.
 */
package com.talrero.stubserver;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.Gson;

abstract class AreaCalls implements SoapService.Calls {

    /** The area's data file fileName, next to data.json (or the file in system property stub.data). */
    static <T> T load(String fileName, Class<T> type) {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/server/data.json")).toAbsolutePath().getParent()
                .resolve(fileName);
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** <MethodResult>content</MethodResult> */
    static String result(String method, CharSequence content) {
        return "<" + method + "Result>" + content + "</" + method + "Result>";
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    static String el(String name, Object value) {
        String text = value == null ? "" : value.toString();
        return text.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + SoapService.escape(text) + "</" + name + ">";
    }

    static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()))
                return (Element) node;
        return null;
    }

    /** The texts of parent's child elements called name, in order. */
    static java.util.List<String> texts(Element parent, String name) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()))
                texts.add(node.getTextContent());
        return texts;
    }

    static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null || "true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                ? "" : element.getTextContent();
    }
}

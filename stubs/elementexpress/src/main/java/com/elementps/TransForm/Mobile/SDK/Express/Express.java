/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: sends a request message to Element Express as XML over HTTPS (the
 * certification host or the production host) and hands the reply to the listener on the main
 * thread. The host cannot reach Element's hosts: system property stub.elementExpress, when set,
 * names the URL requests go to instead (the tests point it at the stand-in server).
 */
package com.elementps.TransForm.Mobile.SDK.Express;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the body with RequestMessage.toXml and POSTs it, using the one timeout for both connect
 * and read. It turns the reply's Response element into a Response, and any failure into an
 * ExpressErrorEvent. A null message gives InvalidRequest. A failure before the body is fully
 * written gives ConnectionFailed; after it, a non-200 status, a timeout or a reply that cannot be
 * parsed gives NeedsReversal. deliver posts every outcome to the main looper, even for a
 * synchronous send, so a caller on the main thread hears only after its current task returns.
 * sendRequest reads the message once, so a later setRequestMessage does not change a send already
 * under way.
 */
public class Express {
    private static final String CERTIFICATION_URL = "https://certtransaction.elementexpress.com/";
    private static final String PRODUCTION_URL = "https://transaction.elementexpress.com/";

    public enum BooleanType { False, True }

    /** Why a request has no reply: NeedsReversal when it may have reached the host. */
    public enum ErrorCode { NeedsReversal, Reversed, ConnectionFailed, InvalidRequest }

    public interface Listener {
        void onCompleted(ExpressCompletedEvent event);

        void onError(ExpressErrorEvent event);
    }

    public static class ExpressCompletedEvent {
        private final Class<?> type;
        private final Response response;

        ExpressCompletedEvent(Class<?> type, Response response) {
            this.type = type;
            this.response = response;
        }

        public Class<?> getType() {
            return type;
        }

        public Response getResponse() {
            return response;
        }
    }

    public static class ExpressErrorEvent {
        private final ErrorCode error;
        private final String description;

        ExpressErrorEvent(ErrorCode error, String description) {
            this.error = error;
            this.description = description;
        }

        public ErrorCode getError() {
            return error;
        }

        public String getDescription() {
            return description;
        }
    }

    private RequestMessage requestMessage;
    private boolean testCertification;

    public void setRequestMessage(RequestMessage requestMessage) {
        this.requestMessage = requestMessage;
    }

    public void setTestCertification(boolean testCertification) {
        this.testCertification = testCertification;
    }

    /**
     * Sends the request, waiting at most timeout ms for the reply; async sends it on its own
     * thread. The listener hears on the main thread.
     */
    public void sendRequest(final int timeout, boolean async, final Listener listener) {
        final RequestMessage message = requestMessage;
        Runnable send = new Runnable() {
            @Override
            public void run() {
                deliver(listener, message, send(message, timeout));
            }
        };
        if (async)
            new Thread(send, "Express").start();
        else
            send.run();
    }

    private void deliver(final Listener listener, final RequestMessage message, final Object result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result instanceof Response)
                    listener.onCompleted(new ExpressCompletedEvent(message.responseType(), (Response) result));
                else
                    listener.onError((ExpressErrorEvent) result);
            }
        });
    }

    /** The reply's Response, or the ExpressErrorEvent that tells why there is none. */
    private Object send(RequestMessage message, int timeout) {
        if (message == null)
            return new ExpressErrorEvent(ErrorCode.InvalidRequest, "No request message");
        boolean sent = false;
        try {
            String url = System.getProperty("stub.elementExpress", testCertification ? CERTIFICATION_URL : PRODUCTION_URL);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            byte[] body = message.toXml().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            sent = true;
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                return new ExpressErrorEvent(ErrorCode.NeedsReversal, "HTTP status " + status);
            return parse(readAll(connection.getInputStream()));
        } catch (SocketTimeoutException e) {
            return new ExpressErrorEvent(sent ? ErrorCode.NeedsReversal : ErrorCode.ConnectionFailed, "Timed out: " + e.getMessage());
        } catch (Exception e) {
            return new ExpressErrorEvent(sent ? ErrorCode.NeedsReversal : ErrorCode.ConnectionFailed, String.valueOf(e.getMessage()));
        }
    }

    private static Response parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        Element reply = child(root, "Response");
        if (reply == null)
            throw new Exception("The reply has no Response");
        Response response = new Response();
        response.expressResponseCode = Response.Code.of(Integer.parseInt(text(reply, "ExpressResponseCode")));
        response.expressResponseMessage = text(reply, "ExpressResponseMessage");
        response.expressTransactionDate = text(reply, "ExpressTransactionDate");
        response.expressTransactionTime = text(reply, "ExpressTransactionTime");
        Element transaction = child(reply, "Transaction");
        if (transaction != null) {
            Transaction result = new Transaction();
            result.transactionID = text(transaction, "TransactionID");
            result.approvalNumber = text(transaction, "ApprovalNumber");
            result.referenceNumber = text(transaction, "ReferenceNumber");
            String approved = text(transaction, "ApprovedAmount");
            result.approvedAmount = approved == null ? null : new BigDecimal(approved);
            response.transaction = result;
        }
        Element card = child(reply, "Card");
        if (card != null) {
            response.card = new Card();
            response.card.cardLogo = text(card, "CardLogo");
        }
        return response;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()))
                return (Element) node;
        return null;
    }

    /** The child's text, null when there is no such child. */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1)
                bytes.write(buffer, 0, read);
            return bytes.toByteArray();
        }
    }
}

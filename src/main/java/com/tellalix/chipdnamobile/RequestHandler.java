package com.tellalix.chipdnamobile;

import android.util.Xml;

import com.tellalix.CardEaseClient;
import com.tellalix.CardEaseXMLCommunicationException;
import com.tellalix.RequestType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import timber.log.Timber;

/**
 * Sends gateway requests: a {@code <Request type="...">} document sent to the gateway URL,
 * answered by a {@code <Response>} whose child elements (Result, TransactionId, AuthCode,
 * ErrorCode, Message ...) give the outcome. Also edits a stored request before it is sent again.
 */
class RequestHandler {
    private static final int TIMEOUT_MS = 60000;

    /** Sends a queued request; the attempt is recorded on the entry. */
    RequestResponse sendRequest(OfflineQueueEntry entry) {
        entry.setLastAttemptDate(OfflineUtils.formatDate(new Date()));
        try {
            OfflineDatabase.getInstance().updateQueueEntry(entry);
        } catch (ChipDnaMobileException e) {
            Timber.w(e, "Attempt not recorded [user ref = %s]", entry.getUserReference());
        }
        RequestResponse response = new RequestResponse();
        try {
            String url = ChipDnaMobileProperties.getInstance().getGatewayUrl();
            if (url == null) {
                throw new IOException("No gateway URL");
            }
            return toResponse(post(url, entry.getTerminalId(), entry.getTerminalKey(), entry.getRequestData()));
        } catch (IOException e) {
            Timber.w(e, "Request not sent [user ref = %s]", entry.getUserReference());
            response.getErrors().add(TransactionErrorCode.ServerCommunicationError);
            return response;
        }
    }

    RequestResponse sendDeviceEvent(OfflineQueueEntry entry) {
        return sendRequest(entry);
    }

    static RequestResponse toResponse(Map<String, String> values) {
        return toResponse(values, new RequestResponse());
    }

    /** Fills response from the gateway's values. */
    static <R extends RequestResponse> R toResponse(Map<String, String> values, R response) {
        String result = values.get("Result");
        response.setStatus(RequestResponse.Status.Declined);
        for (RequestResponse.Status status : RequestResponse.Status.values()) {
            if (status != RequestResponse.Status.Empty && status.name().equalsIgnoreCase(result)) {
                response.setStatus(status);
            }
        }
        response.setReference(values.get("TransactionId"));
        response.setAuthCode(values.get("AuthCode"));
        response.setCardScheme(values.get("CardScheme"));
        response.setCardHash(values.get("CardHash"));
        response.setMaskedPan(values.get("MaskedPan"));
        response.setAuthorizedUntilDate(values.get("AuthorizedUntil"));
        response.setMessage(values.get("Message"));
        if (response.getStatus() == RequestResponse.Status.Declined) {
            response.getErrors().add(TransactionErrorCode.fromString(values.get("ErrorCode")));
        }
        return response;
    }

    /**
     * Sends request to the gateway through the CardEase client, as the terminal (or the API key
     * standing for it), and returns the child elements of its {@code <Response>}.
     */
    static Map<String, String> post(String url, String terminalId, String apiKey, String request) throws IOException {
        String response;
        try {
            response = new CardEaseClient(new URL(url), TIMEOUT_MS, terminalId, apiKey).send(request);
        } catch (CardEaseXMLCommunicationException e) {
            throw new IOException(e.getMessage(), e);
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            Map<String, String> values = new HashMap<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    values.put(parser.getName(), parser.nextText());
                }
            }
            return values;
        } catch (Exception e) {
            throw new IOException("Unreadable gateway response", e);
        }
    }

    /** The formatted amount ("12.50") as the Amount element's formatted attribute. */
    static String setAmount(String request, String amount) throws TransactionException {
        return edit(request, document -> element(document, "Amount").setAttribute("formatted", amount));
    }

    static String setAmountInMinorUnits(String request, String amount) throws TransactionException {
        return edit(request, document -> element(document, "Amount").setTextContent(amount));
    }

    static String setRequestType(String request, RequestType type) throws TransactionException {
        return edit(request, document -> document.getDocumentElement().setAttribute("type", type.name()));
    }

    /** The gateway's reference of the transaction the request is about. */
    static String setReference(String request, String reference) throws TransactionException {
        return edit(request, document -> element(document, "TransactionId").setTextContent(reference));
    }

    private interface Edit {
        void apply(Document document);
    }

    private static Element element(Document document, String name) {
        NodeList found = document.getDocumentElement().getElementsByTagName(name);
        if (found.getLength() > 0) {
            return (Element) found.item(0);
        }
        Element element = document.createElement(name);
        document.getDocumentElement().appendChild(element);
        return element;
    }

    private static String edit(String request, Edit edit) throws TransactionException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request)));
            edit.apply(document);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new TransactionException("Unable to change the request", e);
        }
    }
}

package com.valrefen.network.freeway;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.stream.Format;

/**
 * Writes requests as SOAP 1.1 envelopes with the raw secrets, and reads the body of a SOAP answer.
 */
public final class SoapSerializer extends BaseXmlSerializer {
    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String ENVELOPE_END = "</soap:Body></soap:Envelope>";
    private static final Pattern BODY = Pattern.compile("<(\\w+:)?Body[^>]*>(.*)</(\\w+:)?Body>", Pattern.DOTALL);

    private static final SoapSerializer INSTANCE = new SoapSerializer();

    private SoapSerializer() {
        super(new Format(0));
    }

    public static SoapSerializer getInstance() {
        return INSTANCE;
    }

    public String serializeSoap(Object request) throws Exception {
        return ENVELOPE_START + serialize(request) + ENVELOPE_END;
    }

    /**
     * Reads the object in the envelope's body; text without an envelope is read as it is.
     */
    public <T> T deserializeSoap(Class<T> clazz, String soap) throws Exception {
        Matcher matcher = BODY.matcher(soap);
        return deserialize(clazz, matcher.find() ? matcher.group(2) : soap);
    }
}

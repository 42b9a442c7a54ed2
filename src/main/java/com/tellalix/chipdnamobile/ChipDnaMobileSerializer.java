/*
 * Converts a device status, the available PIN pads and the available applications to and from
 * small XML strings. Each serialize method writes a root element through XMLWriter into a
 * StringWriter and returns the text. Each deserialize method gets a parser from parserAt, which
 * checks the root element, then reads attributes or walks the later start tags. A status travels
 * as its enum constant name, so a serialized DeviceStatus deserializes to the same status.
 */
package com.tellalix.chipdnamobile;

import android.util.Xml;

import com.tellalix.internal.XMLWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The XML forms of the structured values that travel in Parameters:
 * PAYMENT_DEVICE_STATUS / DEVICE_UPDATE as {@code <DeviceStatus name=".." status=".."/>},
 * AVAILABLE_PIN_PADS as {@code <AvailablePinPads><ConnectionType name="USB"><PinPad>..</PinPad>..}
 * and AVAILABLE_APPLICATIONS as {@code <AvailableApplications><Application>..</Application>..}.
 */
public class ChipDnaMobileSerializer {

    /**
     * Immutable name and status pair; after deserializing, the name is null when the element has
     * no name attribute.
     */
    public static class DeviceStatus {
        public enum Status {
            DeviceStatusDisconnected,
            DeviceStatusConnectedUnconfigured,
            DeviceStatusConnected
        }

        private final String name;
        private final Status status;

        public DeviceStatus(String name, Status status) {
            this.name = name;
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static String serializeDeviceStatus(DeviceStatus deviceStatus) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out);
        writer.writeStartElement("DeviceStatus");
        writer.writeAttributeString("name", deviceStatus.getName());
        // name() gives the exact constant text that Status.valueOf expects when deserializing; a
        // null status fails here with NullPointerException.
        writer.writeAttributeString("status", deviceStatus.getStatus().name());
        writer.close();
        return out.toString();
    }

    public static DeviceStatus deserializeDeviceStatus(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = parserAt(xml, "DeviceStatus");
        String status = parser.getAttributeValue(null, "status");
        // A missing status makes valueOf throw NullPointerException and an unknown one
        // IllegalArgumentException; both become the same XmlPullParserException.
        try {
            return new DeviceStatus(parser.getAttributeValue(null, "name"), DeviceStatus.Status.valueOf(status));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new XmlPullParserException("Unknown device status: " + status);
        }
    }

    public static String serializeAvailablePinPads(Map<String, ArrayList<String>> pinPads) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out);
        writer.writeStartElement("AvailablePinPads");
        // Connection types are written in the map's iteration order and PIN pads in list order; an
        // empty map writes only the root.
        for (Map.Entry<String, ArrayList<String>> entry : pinPads.entrySet()) {
            writer.writeStartElement("ConnectionType");
            writer.writeAttributeString("name", entry.getKey());
            for (String name : entry.getValue()) {
                writer.writeElementString("PinPad", name);
            }
            writer.writeEndElement();
        }
        writer.close();
        return out.toString();
    }

    /**
     * PIN pad names by connection type.
     */
    public static HashMap<String, ArrayList<String>> deserializeAvailablePinPads(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = parserAt(xml, "AvailablePinPads");
        HashMap<String, ArrayList<String>> pinPads = new HashMap<>();
        ArrayList<String> current = null;
        // Scans every later start tag to the document's end: each ConnectionType opens a new list
        // keyed by its name attribute, and each PinPad joins the list opened last. So a USB
        // ConnectionType holding PinPads A and B gives {USB=[A, B]}.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("ConnectionType".equals(parser.getName())) {
                current = new ArrayList<>();
                // A repeated name replaces the earlier list, and a missing name attribute puts the
                // list under the null key.
                pinPads.put(parser.getAttributeValue(null, "name"), current);
            } else if ("PinPad".equals(parser.getName()) && current != null) {
                // nextText returns the element's text and leaves the parser on its end tag; it
                // throws if the element holds nested tags.
                current.add(parser.nextText());
            }
        }
        return pinPads;
    }

    public static String serializeAvailableApplications(List<String> applications) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out);
        writer.writeStartElement("AvailableApplications");
        for (String application : applications) {
            writer.writeElementString("Application", application);
        }
        writer.close();
        return out.toString();
    }

    public static ArrayList<String> deserializeAvailableApplications(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = parserAt(xml, "AvailableApplications");
        ArrayList<String> applications = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Application tags are collected in document order at any depth below the root, and
            // other tags are ignored.
            if (event == XmlPullParser.START_TAG && "Application".equals(parser.getName())) {
                applications.add(parser.nextText());
            }
        }
        return applications;
    }

    /** A parser positioned on the root element, which must be root. */
    private static XmlPullParser parserAt(String xml, String root) throws XmlPullParserException, IOException {
        // A null string becomes an XmlPullParserException, so callers see one exception type for
        // bad input.
        if (xml == null) {
            throw new XmlPullParserException("No " + root + " value");
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag skips leading whitespace and throws on other text. A first tag that is an end
        // tag or has another name is rejected, which leaves the parser on the root start tag for
        // attribute reads.
        if (parser.nextTag() != XmlPullParser.START_TAG || !root.equals(parser.getName())) {
            throw new XmlPullParserException("Expected " + root + " but found " + parser.getName());
        }
        return parser;
    }
}

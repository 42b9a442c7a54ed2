package com.tellalix.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Streams XML to a Writer: an element's attributes follow writeStartElement, and its start tag is
 * closed by the first content, child or writeEndElement. Text and attribute values are escaped.
 */
public class XMLWriter {
    private final Writer out;
    private final Deque<String> open = new ArrayDeque<>();
    private boolean startTagOpen;

    public XMLWriter(Writer out) {
        this.out = out;
    }

    public void writeStartElement(String name) throws IOException {
        closeStartTag();
        out.write("<" + name);
        open.push(name);
        startTagOpen = true;
    }

    /** An element in namespace ns, declared on it as the default namespace. */
    public void writeStartElement(String name, String ns) throws IOException {
        writeStartElement(name);
        writeAttributeString("xmlns", ns);
    }

    /** A null value is written as an empty attribute. */
    public void writeAttributeString(String name, String value) throws IOException {
        if (!startTagOpen) {
            throw new IllegalStateException("Attribute " + name + " outside a start tag");
        }
        out.write(" " + name + "=\"" + escape(value == null ? "" : value, true) + "\"");
    }

    public void writeString(String text) throws IOException {
        closeStartTag();
        out.write(escape(text, false));
    }

    public void writeElementString(String name, String text) throws IOException {
        writeStartElement(name);
        if (text != null) {
            writeString(text);
        }
        writeEndElement();
    }

    public void writeEndElement() throws IOException {
        String name = open.pop();
        if (startTagOpen) {
            out.write("/>");
            startTagOpen = false;
        } else {
            out.write("</" + name + ">");
        }
    }

    /** Ends any open elements and flushes; the Writer stays open. */
    public void close() throws IOException {
        while (!open.isEmpty()) {
            writeEndElement();
        }
        out.flush();
    }

    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            out.write(">");
            startTagOpen = false;
        }
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

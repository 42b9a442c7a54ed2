/*
 * Template for report sections: write opens the element named by getRootElementName, lets the
 * subclass fill it, then closes it.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * A report the SDK sends: one root element around the section's body.
 */
abstract class XmlReportSection {
    protected final ChipDnaMobileProperties properties;

    XmlReportSection(ChipDnaMobileProperties properties) {
        this.properties = properties;
    }

    /**
     * writeBody must close every element it opens, because writeEndElement pops whichever element
     * is on top of the writer's stack.
     */
    void write(XMLWriter writer) throws IOException {
        writer.writeStartElement(getRootElementName());
        writeBody(writer);
        writer.writeEndElement();
    }

    protected abstract void writeBody(XMLWriter writer) throws IOException;

    protected abstract String getRootElementName();
}

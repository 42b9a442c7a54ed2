/*
 * Writes an XML report of per-file update results under the root element ipsek-result. writeBody
 * emits one File element per entry of the results map, pairing each file's success flag with the
 * reference looked up from the ReferenceLookup.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.HashMap;

/**
 * Holds details of updated files
 */
class FileResultsReport extends XmlReportSection
{
	private HashMap<String, Boolean> results;
	private ReferenceLookup referenceSource;

	FileResultsReport(ChipDnaMobileProperties properties, ReferenceLookup lookup, HashMap<String,
			Boolean> results)
	{
		super(properties);
		this.results = results;
		referenceSource = lookup;
	}

	@Override
	protected void writeBody(XMLWriter writer) throws IOException
	{
		// A null map leaves the body empty, with no Files element at all.
		if (results == null) return;

		writer.writeStartElement("Files");
		for (String fileName : results.keySet())
		{
			boolean success = results.get(fileName);
			String ref = referenceSource.getReferences().get(fileName);

			writer.writeStartElement("File");
			writer.writeAttributeString("name", fileName);
			writer.writeAttributeString("reference", ref);

			writer.writeAttributeString("result", success ? "success" : "failed");
			writer.writeEndElement();
		}

		writer.writeEndElement();
	}

	@Override
	protected String getRootElementName()
	{
		return "ipsek-result";
	}
}

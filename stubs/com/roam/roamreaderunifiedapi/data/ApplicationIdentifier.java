// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.data;

/** An EMV application (RID + PIX) as the reader is configured with it or offers it from a card. */
public class ApplicationIdentifier {
    private final String rid;
    private final String pix;
    private final String aid;
    private final String applicationLabel;
    private final String terminalApplicationVersion;
    private final String lowestSupportedVersion;
    private final String priorityIndex;
    private final String applicationSelectionFlags;
    private final String floorLimit;
    private final String cvmRequiredLimit;
    private final String transactionLimit;
    private final String terminalCapabilities;
    private final String tlvData;

    /** A contact application. */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedVersion, String priorityIndex,
                                 String applicationSelectionFlags) {
        this(rid, pix, terminalApplicationVersion, lowestSupportedVersion, priorityIndex,
                applicationSelectionFlags, null, null, null, null, null);
    }

    /** A contactless application with its limits and extra TLV data. */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedVersion, String priorityIndex,
                                 String applicationSelectionFlags, String floorLimit,
                                 String cvmRequiredLimit, String transactionLimit,
                                 String terminalCapabilities, String tlvData) {
        this.rid = rid;
        this.pix = pix;
        this.aid = (rid == null ? "" : rid) + (pix == null ? "" : pix);
        this.applicationLabel = null;
        this.terminalApplicationVersion = terminalApplicationVersion;
        this.lowestSupportedVersion = lowestSupportedVersion;
        this.priorityIndex = priorityIndex;
        this.applicationSelectionFlags = applicationSelectionFlags;
        this.floorLimit = floorLimit;
        this.cvmRequiredLimit = cvmRequiredLimit;
        this.transactionLimit = transactionLimit;
        this.terminalCapabilities = terminalCapabilities;
        this.tlvData = tlvData;
    }

    /** An application a card offers for selection. */
    public ApplicationIdentifier(String aid, String applicationLabel) {
        this.rid = aid.substring(0, Math.min(10, aid.length()));
        this.pix = aid.substring(Math.min(10, aid.length()));
        this.aid = aid;
        this.applicationLabel = applicationLabel;
        this.terminalApplicationVersion = null;
        this.lowestSupportedVersion = null;
        this.priorityIndex = null;
        this.applicationSelectionFlags = null;
        this.floorLimit = null;
        this.cvmRequiredLimit = null;
        this.transactionLimit = null;
        this.terminalCapabilities = null;
        this.tlvData = null;
    }

    public String getRid() { return rid; }
    public String getPix() { return pix; }
    public String getAid() { return aid; }
    public String getApplicationLabel() { return applicationLabel; }
    public String getApplicationSelectionFlags() { return applicationSelectionFlags; }
    public String getTlvData() { return tlvData; }
}

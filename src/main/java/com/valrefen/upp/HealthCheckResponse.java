package com.valrefen.upp;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;

/**
 * Contains the parsed result of a health check message. The buffer must contain
 * each record separated by the FS (0x1C) character in the order of the
 * <i>Health Check Status Format</i>. Missing or extraneous fields will cause
 * the parsing to produce an inconsistent result.
 */
public class HealthCheckResponse {
    private final String msrSwipes;
    private final String badTrack1Reads;
    private final String badTrack2Reads;
    private final String badTrack3Reads;
    private final String numSignatures;
    private final String numReboots;
    private final String terminalName;
    private final String unitSerialNum;
    private final String osVersion;
    private final String appVersion;
    private final String secLibVersion;
    private final String tdaVersion;
    private final String eftlVersion;
    private final String eftpVersion;
    private final String ramKbSize;
    private final String flashMemoryKbSize;
    private final String manufactureDate;
    private final String cpemType;
    private final String penStatus;
    private final String appName;
    private final String manufacturerId;
    private final String digitizerVersion;
    private final String manufacturingSerialNumber;
    private final String pciVersion;
    private final String cameraSupport;

    /**
     * shouldAssertLengths picks the field layout. True reads 23 fields with the eftp version first
     * of the four library versions, and fills pciVersion with "" and cameraSupport with "NO".
     * False reads 25 fields.
     */
    public static HealthCheckResponse parse(ImmutableByteBuffer data, boolean shouldAssertLengths) {
        return new HealthCheckResponse(data, shouldAssertLengths);
    }

    private HealthCheckResponse(ImmutableByteBuffer data, boolean shouldAssertLengths) {
        // Every parseNext call advances this one scanner by a single field, so the order of the
        // assignments below must match the field order in the message.
        final ByteScanner scanner = new ByteScanner(data, UppConstants.UPP_CHARSET);
        this.msrSwipes = parseNext(scanner);
        this.badTrack1Reads = parseNext(scanner);
        this.badTrack2Reads = parseNext(scanner);
        this.badTrack3Reads = parseNext(scanner);
        this.numSignatures = parseNext(scanner);
        this.numReboots = parseNext(scanner);
        this.terminalName = parseNext(scanner);
        this.unitSerialNum = parseNext(scanner);
        this.osVersion = parseNext(scanner);
        this.appVersion = parseNext(scanner);
        if (shouldAssertLengths) {
            // In this layout the eftp version comes before the security library version.
            // Reordering these lines shifts the values into the wrong fields.
            this.eftpVersion = parseNext(scanner);
            this.secLibVersion = parseNext(scanner);
            this.tdaVersion = parseNext(scanner);
            this.eftlVersion = parseNext(scanner);
        } else {
            this.secLibVersion = parseNext(scanner);
            this.tdaVersion = parseNext(scanner);
            this.eftlVersion = parseNext(scanner);
            this.eftpVersion = parseNext(scanner);
        }
        // From here on both layouts share the same order.
        this.ramKbSize = parseNext(scanner);
        this.flashMemoryKbSize = parseNext(scanner);
        this.manufactureDate = parseNext(scanner);
        this.cpemType = parseNext(scanner);
        this.penStatus = parseNext(scanner);
        this.appName = parseNext(scanner);
        this.manufacturerId = parseNext(scanner);
        this.digitizerVersion = parseNext(scanner);
        this.manufacturingSerialNumber = parseNext(scanner);

        // Do not break if these are missing as they are not in outdated versions of the API.
        this.pciVersion = shouldAssertLengths ? "" : parseNext(scanner);
        // In the shorter layout this defaults to "NO", so isCameraSupported returns false.
        this.cameraSupport = shouldAssertLengths ? "NO" : parseNext(scanner);
    }

    /**
     * Each call reads one field up to the next separator byte or, for the last field, up to the
     * end of the data.
     */
    private String parseNext(ByteScanner scanner) {
        // Fields are separated by the FS (0x1C) byte
        return scanner.readUntilByteOrRest(UppPayloadBuilder.FS).parseAsString(UppConstants.UPP_CHARSET);
    }

    /**
     * Is an unsigned integer defining the number of
     * MSR swipes performed on the terminal
     */
    public String getMsrSwipes() {
        return msrSwipes;
    }

    /**
     * Is an unsigned integer defining the number of bad reads from
     * track 1
     */
    public String getBadTrack1Reads() {
        return badTrack1Reads;
    }

    /**
     * Is an unsigned integer defining the number of bad reads from
     * track 2.
     */
    public String getBadTrack2Reads() {
        return badTrack2Reads;
    }

    /**
     * Is an unsigned integer defining the number of bad reads from
     * track 3.
     */
    public String getBadTrack3Reads() {
        return badTrack3Reads;
    }

    /**
     * Is an unsigned integer defining the number of
     * signatures on the terminal
     */
    public String getNumSignatures() {
        return numSignatures;
    }

    /**
     * Is the count of the number of times the terminal was rebooted
     */
    public String getNumReboots() {
        return numReboots;
    }

    /**
     * Is the configured name of the terminal
     */
    public String getTerminalName() {
        return terminalName;
    }

    /**
     * Is the serial number of the terminal
     */
    public String getUnitSerialNum() {
        return unitSerialNum;
    }

    /**
     * Is the version of the executing OS
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Is the version of the executing application
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Is the version of the security library
     */
    public String getSecLibVersion() {
        return secLibVersion;
    }

    /**
     * Is the TDA version
     */
    public String getTdaVersion() {
        return tdaVersion;
    }

    /**
     * Is the eftl version
     */
    public String getEftlVersion() {
        return eftlVersion;
    }

    /**
     * Is the eftp version
     */
    public String getEftpVersion() {
        return eftpVersion;
    }

    /**
     * Is an unsigned integer value in KB
     * representing available RAM on the terminal
     */
    public String getRamKbSize() {
        return ramKbSize;
    }

    /**
     * Is an unsigned integer value in KB
     * representing available flash on the terminal
     */
    public String getFlashMemoryKbSize() {
        return flashMemoryKbSize;
    }

    /**
     * Is the date that the unit was manufactured.
     */
    public String getManufactureDate() {
        return manufactureDate;
    }

    /**
     * Is the CPEM type of the unit
     */
    public String getCpemType() {
        return cpemType;
    }

    /**
     * Is the current status of the connected signature pen
     */
    public String getPenStatus() {
        return penStatus;
    }

    /**
     * Is the application name of the currently running application
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Is the manufacturer processor identifier
     */
    public String getManufacturerId() {
        return manufacturerId;
    }

    /**
     * Is the version of the digitizer
     */
    public String getDigitizerVersion() {
        return digitizerVersion;
    }

    /**
     * Is the manufacturing serial number of the terminal
     */
    public String getManufacturingSerialNumber() {
        return manufacturingSerialNumber;
    }

    /**
     * Is the PCI version value. For backwards compatibility, this is an
     * empty string for outdated API versions
     */
    public String getPciVersion() {
        return pciVersion;
    }

    /**
     * Only the exact texts OK, FAIL and UNKNOWN count as supported. Any other value, including
     * different case or null, counts as unsupported.
     */
    public boolean isSignatureCaptureSupported() {
        return !PenStatus.parse(penStatus).equals(PenStatus.UNSUPPORTED_DEVICE);
    }

    /**
     * Whether the camera is supported; "YES" when it is.
     */
    public String getCameraSupport() {
        return cameraSupport;
    }

    /**
     * Case-insensitive, so "yes" also counts as supported.
     */
    public boolean isCameraSupported() {
        return "YES".equalsIgnoreCase(cameraSupport);
    }

    @Override
    public String toString() {
        return "HealthCheckResponse{" +
                "msrSwipes='" + msrSwipes + '\'' +
                ", badTrack1Reads='" + badTrack1Reads + '\'' +
                ", badTrack2Reads='" + badTrack2Reads + '\'' +
                ", badTrack3Reads='" + badTrack3Reads + '\'' +
                ", numSignatures='" + numSignatures + '\'' +
                ", numReboots='" + numReboots + '\'' +
                ", terminalName='" + terminalName + '\'' +
                ", unitSerialNum='" + unitSerialNum + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", secLibVersion='" + secLibVersion + '\'' +
                ", tdaVersion='" + tdaVersion + '\'' +
                ", eftlVersion='" + eftlVersion + '\'' +
                ", eftpVersion='" + eftpVersion + '\'' +
                ", ramKbSize='" + ramKbSize + '\'' +
                ", flashMemoryKbSize='" + flashMemoryKbSize + '\'' +
                ", manufactureDate='" + manufactureDate + '\'' +
                ", cpemType='" + cpemType + '\'' +
                ", penStatus='" + penStatus + '\'' +
                ", appName='" + appName + '\'' +
                ", manufacturerId='" + manufacturerId + '\'' +
                ", digitizerVersion='" + digitizerVersion + '\'' +
                ", manufacturingSerialNumber='" + manufacturingSerialNumber + '\'' +
                ", pciVersion='" + pciVersion + '\'' +
                '}';
    }

    /**
     * Pen status texts as they appear in the penStatus field; the texts are compared
     * case-sensitively.
     */
    enum PenStatus {
        OK("OK"),
        FAIL("FAIL"),
        UNKNOWN("UNKNOWN"),
        UNSUPPORTED_DEVICE("UNSUPPORTED DEVICE");

        private final String value;

        PenStatus(String value) {
            this.value = value;
        }

        /**
         * Returns the constant whose text equals penStatus exactly; null or unrecognized text
         * falls back to UNSUPPORTED_DEVICE.
         */
        static PenStatus parse(String penStatus) {
            for (PenStatus status : values()) {
                if (status.value.equals(penStatus)) {
                    return status;
                }
            }
            return UNSUPPORTED_DEVICE;
        }
    }
}

/*
 * Splits a unit-data reply from the payment device into text fields separated by FS bytes,
 * decoding each one with the UPP charset. The fields are read in a fixed wire order: 24 for every
 * reply, plus three more unless the application type is RBA, in which case those three are set to
 * "". Only battery level and charging state can change after construction; updateChargingInfo
 * re-reads them from a later reply with the same layout. The values are exposed through getters, a
 * labelled line-per-field dump in toString, and a package-private list of Configuration name/value
 * pairs.
 */
package com.valrefen.upp;

import com.valrefen.poilib.properties.Configuration;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a UnitDataRequest.  Parses the response and stores the information.  Contains
 * getters returning the individual items as strings.
 */
public class UnitDataResponse {
    private final String manufacturerId;
    private final String terminalId;
    private final String injectedSerialNumber;
    private final String ramKbSize;
    private final String flashMemoryKbSize;
    private final String digitizerVersion;
    private final String securityModuleVersion;
    private final String osVersion;
    private final String packageVersion;
    private final String eftlVersion;
    private final String eftpVersion;
    /**
     * Not final because updateChargingInfo replaces it, together with chargingState, after
     * construction.
     */
    private String batteryLevel;
    private String chargingState;
    private final String manufacturingSerialNumber;
    private final String kernelType;
    private final String engineKernelType;
    private final String discoverKernelType;
    private final String expressPayV3KernelType;
    private final String expressPayV2KernelType;
    private final String payPassV3KernelType;
    private final String payPassV3AppType;
    private final String visaPayWaveKernelType;
    private final String interacKernelType;
    private final String clessSupport;
    private final String pciVersion;    // "" when ApplicationType.RBA
    private final String jcbSpeedyKernelType;    // "" when ApplicationType.RBA
    private final String unionPayKernelType;    // "" when ApplicationType.RBA

    /**
     * Maps the boolean onto the enum: true selects RBA and false selects UPP, so both overloads
     * parse the same way.
     */
    @Deprecated
    public static UnitDataResponse parse(ImmutableByteBuffer response, boolean isRba) {
        return parse(response, isRba ? ApplicationType.RBA : ApplicationType.UPP);
    }

    /**
     * Builds a new instance on every call; all parsing happens in the constructor.
     */
    public static UnitDataResponse parse(ImmutableByteBuffer response, ApplicationType appType) {
        return new UnitDataResponse(response, appType);
    }

    /**
     * All parseNext calls share one scanner, so the order of these assignments is the wire layout.
     * Swapping two lines, or adding one in the middle, shifts every later value. For example, a
     * reply starting "A<FS>B<FS>C" gives manufacturerId "A", terminalId "B" and
     * injectedSerialNumber "C".
     */
    private UnitDataResponse(ImmutableByteBuffer response, ApplicationType appType) {
        ByteScanner bs = new ByteScanner(response, UppConstants.UPP_CHARSET);
        manufacturerId = parseNext(bs);
        terminalId = parseNext(bs);
        injectedSerialNumber = parseNext(bs);
        ramKbSize = parseNext(bs);
        flashMemoryKbSize = parseNext(bs);
        digitizerVersion = parseNext(bs);
        securityModuleVersion = parseNext(bs);
        osVersion = parseNext(bs);
        packageVersion = parseNext(bs);
        eftlVersion = parseNext(bs);
        eftpVersion = parseNext(bs);
        batteryLevel = parseNext(bs);
        chargingState = parseNext(bs);
        manufacturingSerialNumber = parseNext(bs);
        kernelType = parseNext(bs);
        engineKernelType = parseNext(bs);
        discoverKernelType = parseNext(bs);
        expressPayV3KernelType = parseNext(bs);
        expressPayV2KernelType = parseNext(bs);
        payPassV3KernelType = parseNext(bs);
        payPassV3AppType = parseNext(bs);
        visaPayWaveKernelType = parseNext(bs);
        interacKernelType = parseNext(bs);
        clessSupport = parseNext(bs);
        // Only RBA skips the last three fields. Any other appType, including null, goes to the
        // else branch and reads three more fields.
        if (appType == ApplicationType.RBA) {
            pciVersion = "";
            jcbSpeedyKernelType = "";
            unionPayKernelType = "";
        } else {    // UPP
            pciVersion = parseNext(bs);
            jcbSpeedyKernelType = parseNext(bs);
            unionPayKernelType = parseNext(bs);
        }
    }

    // Fields are separated by the FS byte (28)
    private String parseNext(ByteScanner bs) {
        // Each call moves the shared scanner forward by one field, so every call consumes the next
        // field in order. Callers must invoke it in wire order.
        return bs.readUntilByteOrRest((byte) 28).parseAsString(UppConstants.UPP_CHARSET);
    }

    /**
     * The battery level and charging state may got update. This method is used to parse new values.
     *
     * @param response - new response from upp device.
     */
    public void updateChargingInfo(ImmutableByteBuffer response) {
        // Uses a fresh scanner over the new reply, so nothing carries over from the parse at
        // construction.
        ByteScanner bs = new ByteScanner(response, UppConstants.UPP_CHARSET);
        // Skips eleven FS-terminated fields; the next two are taken as battery level and charging
        // state. All other fields keep their values from construction.
        for (int i = 0; i < 11; ++i) {
            // The skip count must equal the number of fields read before batteryLevel in the
            // constructor: manufacturerId through eftpVersion, which is eleven. A different count
            // would put the wrong fields into battery level and charging state.
            bs.readUntilByte((byte) 28);
        }
        // Later calls to getBatteryLevel, toString and getConfigurationList see these replaced
        // values, because all of them read the fields directly.
        this.batteryLevel = parseNext(bs);
        this.chargingState = parseNext(bs);
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getInjectedSerialNumber() {
        return injectedSerialNumber;
    }

    public String getManufacturingSerialNumber() {
        return manufacturingSerialNumber;
    }

    public String getRamKbSize() {
        return ramKbSize;
    }

    public String getFlashMemoryKbSize() {
        return flashMemoryKbSize;
    }

    public String getDigitizerVersion() {
        return digitizerVersion;
    }

    public String getSecurityModuleVersion() {
        return securityModuleVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public String getEftlVersion() {
        return eftlVersion;
    }

    public String getEftpVersion() {
        return eftpVersion;
    }

    /**
     * Returns the value from construction, or from the most recent updateChargingInfo call if
     * there has been one.
     */
    public String getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Like the battery level, this reflects the most recent updateChargingInfo call, if any.
     */
    public String getChargingState() {
        return chargingState;
    }

    public String getKernelType() {
        return kernelType;
    }

    public String getEngineKernelType() {
        return engineKernelType;
    }

    public String getDiscoverKernelType() {
        return discoverKernelType;
    }

    public String getExpressPayV3KernelType() {
        return expressPayV3KernelType;
    }

    public String getExpressPayV2KernelType() {
        return expressPayV2KernelType;
    }

    public String getPayPassV3KernelType() {
        return payPassV3KernelType;
    }

    public String getPayPassV3AppType() {
        return payPassV3AppType;
    }

    public String getVisaPayWaveKernelType() {
        return visaPayWaveKernelType;
    }

    public String getInteracKernelType() {
        return interacKernelType;
    }

    public String getClessSupport() {
        return clessSupport;
    }

    /**
     * @return PCI version, or "" for RBA devices
     */
    public String getPciVersion() {
        return pciVersion;
    }

    /**
     * @return JCB kernel type, or "" for RBA devices
     */
    public String getJcbSpeedyKernelType() {
        return jcbSpeedyKernelType;
    }

    /**
     * @return UnionPay kernel type, or "" for RBA devices
     */
    public String getUnionPayKernelType() {
        return unionPayKernelType;
    }

    /**
     * Appends the label and the value with nothing between them, so each label passed in carries
     * its own " = " separator. Every call ends the line with '\n'.
     */
    private void addLine(StringBuilder sb, String label, String value) {
        sb.append(label);
        sb.append(value);
        sb.append('\n');
    }

    /**
     * Provides a pretty print version of this object in String format.
     */
    @Override
    public String toString() {
        // Produces a "UnitData:" header followed by 27 lines, one per field, in wire order. An
        // example line is "batteryLevel = 80". For RBA the last three lines end right after " = "
        // because their values are "".
        final StringBuilder result = new StringBuilder();
        result.append("UnitData:\n");
        addLine(result, "manufacturerId = ", manufacturerId);
        addLine(result, "terminalId = ", terminalId);
        addLine(result, "injectedSerialNumber = ", injectedSerialNumber);
        addLine(result, "ramKbSize = ", ramKbSize);
        addLine(result, "flashMemoryKbSize = ", flashMemoryKbSize);
        addLine(result, "digitizerVersion = ", digitizerVersion);
        addLine(result, "securityModuleVersion = ", securityModuleVersion);
        addLine(result, "osVersion = ", osVersion);
        addLine(result, "packageVersion = ", packageVersion);
        addLine(result, "eftlVersion = ", eftlVersion);
        addLine(result, "eftpVersion = ", eftpVersion);
        addLine(result, "batteryLevel = ", batteryLevel);
        addLine(result, "chargingState = ", chargingState);
        addLine(result, "manufacturingSerialNumber = ", manufacturingSerialNumber);
        addLine(result, "kernelType = ", kernelType);
        addLine(result, "engineKernelType = ", engineKernelType);
        addLine(result, "discoverKernelType = ", discoverKernelType);
        addLine(result, "expressPayV3KernelType = ", expressPayV3KernelType);
        addLine(result, "expressPayV2KernelType = ", expressPayV2KernelType);
        addLine(result, "payPassV3KernelType = ", payPassV3KernelType);
        addLine(result, "payPassV3AppType = ", payPassV3AppType);
        addLine(result, "visaPayWaveKernelType = ", visaPayWaveKernelType);
        addLine(result, "interacKernelType = ", interacKernelType);
        addLine(result, "clessSupport = ", clessSupport);
        // These three are "" for RBA replies, but they are still printed so the output always has
        // the same number of lines.
        addLine(result, "pciVersion = ", pciVersion);
        addLine(result, "jcbSpeedyKernelType = ", jcbSpeedyKernelType);
        addLine(result, "unionPayKernelType = ", unionPayKernelType);
        return result.toString();
    }

    /**
     * Returns a new list of 24 entries, each keyed by the capitalised field name. It leaves out
     * manufacturerId, terminalId and manufacturingSerialNumber. The key order differs slightly
     * from the wire order: InjectedSerialNumber follows the two memory sizes.
     */
    List<Configuration> getConfigurationList() {
        final List<Configuration> unitConfig = new ArrayList<Configuration>();
        unitConfig.add(new Configuration("RamKbSize", ramKbSize));
        unitConfig.add(new Configuration("FlashMemoryKbSize", flashMemoryKbSize));
        unitConfig.add(new Configuration("InjectedSerialNumber", injectedSerialNumber));
        unitConfig.add(new Configuration("DigitizerVersion", digitizerVersion));
        unitConfig.add(new Configuration("SecurityModuleVersion", securityModuleVersion));
        unitConfig.add(new Configuration("OsVersion", osVersion));
        unitConfig.add(new Configuration("PackageVersion", packageVersion));
        unitConfig.add(new Configuration("EftlVersion", eftlVersion));
        unitConfig.add(new Configuration("EftpVersion", eftpVersion));
        // Reads the current battery and charging fields, so a list built after updateChargingInfo
        // carries the new values.
        unitConfig.add(new Configuration("BatteryLevel", batteryLevel));
        unitConfig.add(new Configuration("ChargingState", chargingState));
        unitConfig.add(new Configuration("KernelType", kernelType));
        unitConfig.add(new Configuration("EngineKernelType", engineKernelType));
        unitConfig.add(new Configuration("DiscoverKernelType", discoverKernelType));
        unitConfig.add(new Configuration("ExpressPayV3KernelType", expressPayV3KernelType));
        unitConfig.add(new Configuration("ExpressPayV2KernelType", expressPayV2KernelType));
        unitConfig.add(new Configuration("PayPassV3KernelType", payPassV3KernelType));
        unitConfig.add(new Configuration("PayPassV3AppType", payPassV3AppType));
        unitConfig.add(new Configuration("VisaPayWaveKernelType", visaPayWaveKernelType));
        unitConfig.add(new Configuration("InteracKernelType", interacKernelType));
        unitConfig.add(new Configuration("ClessSupport", clessSupport));
        // These entries are present for RBA too, holding "" values, so the list is 24 entries long
        // for both application types.
        unitConfig.add(new Configuration("PciVersion", pciVersion));
        unitConfig.add(new Configuration("JcbSpeedyKernelType", jcbSpeedyKernelType));
        unitConfig.add(new Configuration("UnionPayKernelType", unionPayKernelType));

        return unitConfig;
    }
}

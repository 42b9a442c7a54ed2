package com.valrefen.upp;

import com.valrefen.poilib.DeviceConfiguration;
import com.valrefen.poilib.DeviceDetail;
import com.valrefen.poilib.file.PoiDeviceFile;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.util.List;
import java.util.Locale;

/**
 * The data object containing information about the specific device configuration and attributes for the POI.
 * This class extends {@link DeviceConfiguration} with POI specific device details.
 */
public class UppDeviceConfiguration extends DeviceConfiguration {

    private static final String NEWLINE = "\n";
    private static final String RETURN = "\r";
    private static final String CARRIAGE_RETURN = RETURN + NEWLINE;
    private static final String ESCAPED_NEWLINE_REPLACEMENT = "\\n";
    private static final String QUOTE_REGEX = "\"";
    private static final String ESCAPED_QUOTE_REPLACEMENT = "\\\"";

    private final UppContext context;
    private final List<PoiDeviceFile> files;
    private final List<VariableResponseMessage> variables;
    private final List<Object> configs;
    private final String poiDeviceIdentifier;
    private final String libraryVersion;
    private final DeviceDetail deviceDetails;

    /**
     * Constructor
     *
     * @param context        The UPP Context object
     * @param files          The pos device files
     * @param variables      The pos variables retrieved from the device
     * @param configurations The pos configuration retrieved from the device
     */
    public UppDeviceConfiguration(final UppContext context,
                                  final List<PoiDeviceFile> files,
                                  final List<VariableResponseMessage> variables,
                                  final List<Object> configurations) {
        super();
        this.context = context;
        this.files = files;
        this.variables = variables;
        this.configs = configurations;
        // The device, its properties and the driver name must all be non-null, or construction
        // throws.
        final PoiDeviceProperties deviceProperties = context.getDevice().getProperties();
        // Locale.ROOT keeps the lower-casing independent of the default locale. Only the driver is
        // lower-cased. For example, driver "Drv", product "P1" and serial "S9" give "drv-P1:S9".
        this.poiDeviceIdentifier = String.format("%s:%s",
                String.format("%s-%s", deviceProperties.getDriver().toLowerCase(Locale.ROOT), deviceProperties.getProductName()),
                deviceProperties.getSerialNumber());

        this.libraryVersion = deviceProperties.getDriverVersion();
        this.deviceDetails = new DeviceDetail(deviceProperties.getSerialNumber(), deviceProperties.getProductName(),
                deviceProperties.getManufacturerName(), deviceProperties.getConnectionType().name(),
                deviceProperties.getSerialNumber2());
    }

    /**
     * A string uniquely identifying the POI device
     *
     * @return The identifier of the POI
     * @see DeviceConfiguration#poiDeviceIdentifier()
     */
    @Override
    public String poiDeviceIdentifier() {
        return this.poiDeviceIdentifier;
    }

    /**
     * A string representing the version of the POI driver library
     *
     * @return The version of the POI driver library
     * @see DeviceConfiguration#libraryVersion()
     */
    @Override
    public String libraryVersion() {
        return this.libraryVersion;
    }

    /**
     * Details on the specific device integrated
     *
     * @return The details information of the device integrated
     * @see DeviceConfiguration#deviceDetails()
     */
    @Override
    public DeviceDetail deviceDetails() {
        return this.deviceDetails;
    }

    /**
     * List of POI device files
     *
     * @return The POI device files
     * @see DeviceConfiguration#files()
     */
    @Override
    public List<PoiDeviceFile> files() {
        return this.files;
    }

    /**
     * Builds the JSON representation of this configuration. Every entry of the file list is included.
     */
    @SuppressWarnings("squid:S3776")
    @Override
    public String toJson() {
        final StringBuilder json = new StringBuilder();
        json.append("{\"poiDeviceIdentifier\":");
        json.append("\"").append(this.poiDeviceIdentifier).append("\",");
        json.append("\"libraryVersion\":");
        json.append("\"").append(this.libraryVersion).append("\",");
        json.append("\"deviceDetails\":");
        json.append(this.deviceDetails.toJson()).append(",");
        // Only the key name depends on the device kind; the object contents are built the same way
        // for both.
        json.append(this.context.isRbaDevice() ? "\"rba\":{" : "\"upp\":{");
        json.append("\"unitData\":");
        // The toString results may contain line breaks and quotes, so they are escaped before
        // being placed inside a JSON string.
        json.append("\"").append(sanitizeJSON(this.context.getDevice().getProperties().getExtraDeviceData().toString())).append("\",");
        json.append("\"healthData\":");
        json.append("\"").append(sanitizeJSON(this.context.getHealthCheckResponse().toString())).append("\",");
        json.append("\"files\":[");
        // Every file is written. With 3 files, entries 0, 1 and 2 are written. With 0 files, the
        // array is empty ("files":[]).
        for (int j = 0; j < files.size(); j++) {
            final PoiDeviceFile file = files.get(j);
            json.append("{\"name\":");
            json.append("\"").append(file.getFilename()).append("\",");
            json.append("\"checksum\":");
            json.append("\"").append(file.getHash()).append("\"");
            // Index size() - 1 is the last entry written, so only it is closed without a trailing
            // comma.
            if (j < files.size() - 1) {
                json.append("},");
            } else {
                json.append("}");
            }
        }
        // This closes, in order, the files array, the rba/upp object and the outer object.
        json.append("]}}");
        return json.toString();
    }

    /**
     * Escapes line breaks and quotes so the text can be placed inside a JSON string.
     */
    private String sanitizeJSON(final String input) {
        // CRLF must be replaced first, so that a \r\n pair becomes a single \n instead of two. For
        // example, the text a CR LF b "c becomes a\nb\"c.
        return input.replace(CARRIAGE_RETURN, ESCAPED_NEWLINE_REPLACEMENT)
                .replace(NEWLINE, ESCAPED_NEWLINE_REPLACEMENT)
                .replace(RETURN, ESCAPED_NEWLINE_REPLACEMENT)
                .replace(QUOTE_REGEX, ESCAPED_QUOTE_REPLACEMENT);
    }
}

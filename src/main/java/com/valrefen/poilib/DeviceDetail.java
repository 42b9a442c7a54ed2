/*
 * Immutable value describing one device, built once with all five fields and read back through
 * getters or as a JSON string from toJson. Nothing is validated, so any field may be null.
 */
package com.valrefen.poilib;

/**
 * Who a device is: serial numbers, product, maker and how it is connected.
 */
public class DeviceDetail {
    private final String serialNumber;
    private final String productName;
    private final String manufacturerName;
    private final String connectionType;
    /**
     * A second serial number, kept apart from serialNumber and written by toJson under its own
     * key.
     */
    private final String serialNumber2;

    public DeviceDetail(final String serialNumber, final String productName, final String manufacturerName,
                        final String connectionType, final String serialNumber2) {
        this.serialNumber = serialNumber;
        this.productName = productName;
        this.manufacturerName = manufacturerName;
        this.connectionType = connectionType;
        this.serialNumber2 = serialNumber2;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getSerialNumber2() {
        return serialNumber2;
    }

    /**
     * @return the details as a JSON object
     */
    public String toJson() {
        // Keys match the field names, and Gson writes a null field as a JSON null instead of
        // dropping it: with serialNumber "A1" and the rest null the result is
        // {"serialNumber":"A1","productName":null,"manufacturerName":null,"connectionType":null,"serialNumber2":null}.
        final com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("serialNumber", serialNumber);
        json.addProperty("productName", productName);
        json.addProperty("manufacturerName", manufacturerName);
        json.addProperty("connectionType", connectionType);
        json.addProperty("serialNumber2", serialNumber2);
        return json.toString();
    }
}

package com.valrefen.poilib.host.chase;

import com.valrefen.poilib.host.HostControlData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chase Paymentech's host control data (HCD): named fields "NAME=value" joined by ';'. The POS
 * sends a key request or the key index in use with the device's second serial number; the host
 * answers with the key index, the PNS id, its transaction reference, the trace number and
 * whether new keys are needed.
 */
public class ChaseControlData implements HostControlData {
    static final String KEY_REQUEST = "KEYREQ";
    static final String SERIAL_NUMBER = "SN";
    static final String KEY_INDEX = "KEYIDX";
    static final String PNS_ID = "PNSID";
    static final String HOST_REFERENCE = "HOSTREF";
    static final String TRACE_NUMBER = "TRACE";
    static final String NEW_KEYS = "NEWKEYS";

    private final Map<String, String> fields;

    private ChaseControlData(Map<String, String> fields) {
        this.fields = fields;
    }

    public static String createKeyReqControlData(String serialNumber2) {
        return KEY_REQUEST + "=Y;" + SERIAL_NUMBER + "=" + serialNumber2;
    }

    public static String createTransReqControlData(String keyIndex, String serialNumber2) {
        return KEY_INDEX + "=" + keyIndex + ";" + SERIAL_NUMBER + "=" + serialNumber2;
    }

    /**
     * @throws IllegalArgumentException when a field has no '='
     */
    public static ChaseControlData parse(String hcd) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (hcd != null) {
            for (String field : hcd.split(";")) {
                if (field.isEmpty()) {
                    continue;
                }
                int eq = field.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("Malformed HCD field: " + field);
                }
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        return new ChaseControlData(fields);
    }

    public String getKeyIndex() {
        return fields.get(KEY_INDEX);
    }

    public String getPnsMidTid() {
        return fields.get(PNS_ID);
    }

    public String getHostTransRefNum() {
        return fields.get(HOST_REFERENCE);
    }

    public String getTraceNumber() {
        return fields.get(TRACE_NUMBER);
    }

    @Override
    public boolean areNewKeysNeeded() {
        return "Y".equals(fields.get(NEW_KEYS));
    }
}

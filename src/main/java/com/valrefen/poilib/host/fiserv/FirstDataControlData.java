package com.valrefen.poilib.host.fiserv;

import com.valrefen.poilib.host.HostControlData;

/**
 * First Data's host control data (HCD), in the form Chase's takes: named fields "NAME=value"
 * joined by ';'. The POS sends a key request; the host answers with its six-digit trace number
 * and whether new keys are needed.
 */
public class FirstDataControlData implements HostControlData {
  static final String KEY_REQUEST = "KEYREQ";
  static final String TRACE_NUMBER = "TRACE";
  static final String NEW_KEYS = "NEWKEYS";

  public final String traceNumber;
  private final boolean newKeysNeeded;

  private FirstDataControlData(String traceNumber, boolean newKeysNeeded) {
    this.traceNumber = traceNumber;
    this.newKeysNeeded = newKeysNeeded;
  }

  public static String createKeyReqControlData() {
    return KEY_REQUEST + "=Y";
  }

  /**
   * @throws IllegalArgumentException when a field has no '='
   */
  public static FirstDataControlData parse(String hcd) {
    String traceNumber = null;
    boolean newKeysNeeded = false;
    if (hcd != null) {
      for (String field : hcd.split(";")) {
        if (field.isEmpty()) {
          continue;
        }
        int eq = field.indexOf('=');
        if (eq <= 0) {
          throw new IllegalArgumentException("Malformed HCD field: " + field);
        }
        String name = field.substring(0, eq);
        String value = field.substring(eq + 1);
        if (TRACE_NUMBER.equals(name)) {
          traceNumber = value;
        } else if (NEW_KEYS.equals(name)) {
          newKeysNeeded = "Y".equals(value);
        }
      }
    }
    return new FirstDataControlData(traceNumber, newKeysNeeded);
  }

  @Override
  public String getTraceNumber() {
    return traceNumber;
  }

  @Override
  public boolean areNewKeysNeeded() {
    return newKeysNeeded;
  }
}

/*
 * Carries out the Interac host steps for First Data Canada. The constructor restores a transaction
 * sequence number from lane storage. Each interac-mode authorization response, good or bad, parses
 * the host control data, advances and stores the number, and returns REQUEST_KEYS when the host
 * flags new keys. afterKeyLoad remembers the loaded keys so that areKeysChanged can compare a
 * later response against them.
 */
package com.valrefen.poilib.host.fiserv;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportAction;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorageHelper;

import java.util.Locale;

/**
 * Host support for First Data Canada Interac transactions. Keeps the sequence number in local
 * storage under SerialNumber2; its last six digits are the POS trace number of the MAC blocks.
 */
public class FirstDataCanadaHostSupport implements HostSupport {
  /**
   * Numbers run from 1 up to this six-digit maximum, then wrap back to 1.
   */
  private static final int MAX_SEQUENCE_NUMBER = 999999;

  private final PoiDeviceProperties deviceProperties;
  private final LocalStorageHelper localStorageHelper;
  private final Logger logger;
  private final MacCalculator macCalculator;

  /**
   * Starts at 1 unless storage holds a valid number.
   */
  private int transSeqNum = 1;
  /**
   * These stay null until afterKeyLoad runs, so until then any non-null incoming key counts as
   * changed.
   */
  private String currentMacKey;
  private String currentFieldKey;
  private String currentPinKey;

  public FirstDataCanadaHostSupport(final PoiDeviceProperties deviceProperties,
                                    final LocalStorageHelper localStorageHelper,
                                    final Logger logger) {
    if (localStorageHelper == null) {
      throw new IllegalArgumentException("LocalStorageHelper cannot be null!");
    }
    this.deviceProperties = deviceProperties;
    this.localStorageHelper = localStorageHelper;
    this.logger = logger;
    macCalculator = new FirstDataCanadaMacCalculator(this);

    // The number is stored per device under its second serial number and the key "rrno".
    // Out-of-range values such as "0" or "1000000" leave the default in place.
    String stored = localStorageHelper.getLaneConfigSetting(deviceProperties.getSerialNumber2(), "rrno");
    if (stored != null) {
      try {
        int i = Integer.parseInt(stored);
        if (i >= 1 && i <= MAX_SEQUENCE_NUMBER) {
          transSeqNum = i;
        }
      } catch (NumberFormatException e) {
        logger.w("Error fetching RRNO sequence number from local storage.", e);
      }
    }
  }

  @Override
  public boolean isFollowupRequired(InteracData data) {
    return false;
  }

  @Override
  public void beforeKeyExchange(InteracData data) {
    data.hostControlData = FirstDataControlData.createKeyReqControlData();
  }

  @Override
  public void beforeAuthorize(InteracData data) {
    // An authorization carries no key request.
    data.hostControlData = null;
  }

  @Override
  public HostSupportAction afterBadAuthResponse(InteracData data, HostResponseData responseData) {
    // Bad responses take the same path, so they also advance the number.
    return doAfterAuthorize(data, responseData);
  }

  @Override
  public HostSupportAction afterAuthorize(InteracData data, HostResponseData responseData) {
    return doAfterAuthorize(data, responseData);
  }

  private HostSupportAction doAfterAuthorize(InteracData data, HostResponseData responseData) {
    if (data.interacMode) {
      // A field without '=' makes parse throw IllegalArgumentException here, before the number
      // advances.
      data.controlData = FirstDataControlData.parse(responseData.getHostControlData());
      // 999999 increments to 1000000, which is above the maximum, so the number resets to 1.
      if (++transSeqNum > MAX_SEQUENCE_NUMBER) {
        transSeqNum = 1;
      }
      localStorageHelper.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), "rrno", Integer.toString(transSeqNum));
      // This is checked after storing, so the number advances even when keys are requested.
      if (data.controlData.areNewKeysNeeded()) {
        return HostSupportAction.REQUEST_KEYS;
      }
    }
    return HostSupportAction.NONE;
  }

  @Override
  public void afterKeyLoad(InteracData data, HostResponseData responseData, boolean keyExchange) {
    // Expects data.keyData to be non-null; responseData is not read.
    currentMacKey = data.keyData.getMacKey();
    currentFieldKey = data.keyData.getFieldKey();
    currentPinKey = data.keyData.getPinKey();
  }

  @Override
  public String interacSequenceNumber() {
    // Zero-padded to twelve digits; for example, 42 gives "000000000042".
    return String.format(Locale.ENGLISH, "%012d", transSeqNum);
  }

  @Override
  public MacCalculator getMacCalculator() {
    return macCalculator;
  }

  @Override
  public boolean areKeysChanged(HostResponseData responseData) {
    KeyData keyData = responseData.getKeyData();
    // A key left null in the response never counts as changed.
    return isChanged(keyData.getMacKey(), currentMacKey)
        || isChanged(keyData.getFieldKey(), currentFieldKey)
        || isChanged(keyData.getPinKey(), currentPinKey);
  }

  private static boolean isChanged(String newKey, String currentKey) {
    return newKey != null && !newKey.equals(currentKey);
  }

  @Override
  public String getMacTerminalId() {
    // First Data's MAC blocks carry no terminal id.
    return null;
  }

  @Override
  public void onBeforeMacCalculation(InteracData data) {
    // The processing code has its own form for an unspecified account.
  }
}

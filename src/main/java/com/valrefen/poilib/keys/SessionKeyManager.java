/*
 * Loads session working keys into the device and checks host MACs as a state machine driven by
 * callbacks. Each step calls SessionKeyCallbacks.loadWorkingKey or calculateMac and records in
 * status what it is waiting for. The caller reports back through continueLoadKeys, which
 * dispatches on status to the next step. One flow loads the MAC, PIN and field keys from a key
 * exchange or local storage, verifies them and persists them. Another verifies a transaction
 * response, loading any changed keys first and, on a MAC mismatch, reloading the previously loaded
 * keys. Flows share hostResponseData, interacData and currentKeyData, so only one may be in
 * progress at a time.
 */
package com.valrefen.poilib.keys;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportAction;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.util.StringUtil;

public final class SessionKeyManager {

  /**
   * Each WAITING value names the callback result that continueLoadKeys expects next; INACTIVE
   * means nothing is pending.
   */
  public enum Status {INACTIVE, WAITING_FOR_MAC_KEY_LOAD, WAITING_FOR_MAC_VERIFY,
    WAITING_FOR_PIN_KEY_LOAD, WAITING_FOR_FIELD_KEY_LOAD, WAITING_FOR_MAC_CALC_FOR_PERSIST,
    WAITING_FOR_MAC_CALC_FOR_PERSIST_TRANS_RESPONSE, WAITING_FOR_MAC_KEY_LOAD_TRANS_RESPONSE,
    WAITING_FOR_FIELD_KEY_LOAD_TRANS_RESPONSE, WAITING_FOR_PIN_KEY_LOAD_TRANS_RESPONSE,
    WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY, WAITING_FOR_MAC_CURRENT_KEY_LOAD,
    WAITING_FOR_PIN_CURRENT_KEY_LOAD, WAITING_FOR_FIELD_CURRENT_KEY_LOAD}

  /**
   * KEY_EXCHANGE verifies against the key-load response block and then persists the keys;
   * LOCAL_STORAGE verifies against the persisted block and skips persisting.
   */
  enum KeyLoadSource { CACHED, KEY_EXCHANGE, LOCAL_STORAGE}

  private final LocalStorageHelper localStorageHelper;
  private final HostSupport hostSupport;
  private final String deviceId;
  private final Logger logger;

  private Status status;
  private HostResponseData hostResponseData;
  private KeyLoadSource keyLoadSource;
  /**
   * For key loads a fresh object is built here; for response checks it is the caller's object,
   * which gets mutated.
   */
  private InteracData interacData;
  /**
   * Set when a key load finishes and merged with changed keys after a verified response; it is
   * used to reload the keys after a response MAC mismatch.
   */
  private KeyData currentKeyData;

  /**
   * Holds the block and key string between the persist MAC request and persistAndComplete.
   */
  private PersistedKeyMacData persistedKeyMacData;

  /**
   * Cleared only by finishKeyLoad; set again by clearKeys, a REQUEST_KEYS action or a failed key
   * restore.
   */
  private boolean keysNeeded = true;

  /**
   * Must be set before any entry point, since every step calls into it.
   */
  private SessionKeyCallbacks callbacks;

  public SessionKeyManager(LocalStorageHelper localStorageHelper, HostSupport hostSupport,
      String deviceId, Logger logger) {
    this.localStorageHelper = localStorageHelper;
    this.hostSupport = hostSupport;
    this.deviceId = deviceId;
    this.logger = logger;

    status = Status.INACTIVE;
  }

  public Status getStatusForTesting() {
    return status;
  }

  public void setSessionKeyEventCallbacks(SessionKeyCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  public void deviceInitialized() throws PoiLibFailureException {
    if (keysNeeded) {
      loadPersistedSessionKeys();
    }
  }

  public boolean areKeysNeeded() {
    return keysNeeded;
  }

  /**
   * Always starts from cleared flow state, then begins with the MAC key load.
   */
  public void loadKeys(HostResponseData hostResponseData) throws PoiLibFailureException {
    resetData();
    loadKeysInternal(hostResponseData, KeyLoadSource.KEY_EXCHANGE);
  }

  /**
   * Only flags that keys are needed; status, the loaded keys and any flow in progress are
   * untouched.
   */
  public void clearKeys() {
    keysNeeded = true;
  }

  /**
   * mac is read only in WAITING_FOR_MAC_VERIFY, both WAITING_FOR_MAC_CALC_FOR_PERSIST states and
   * WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY; every other state ignores it.
   */
  public void continueLoadKeys(String mac) throws PoiLibFailureException {
    logger.i("SessionKeyManager: " + status);
    switch (status) {
      case WAITING_FOR_MAC_KEY_LOAD:
        verifyMacBlock();
        break;
      case WAITING_FOR_MAC_VERIFY:
        continueLoadKeysHandleMacVerify(mac);
        break;
      case WAITING_FOR_PIN_KEY_LOAD:
        loadFieldKey();
        break;
      case WAITING_FOR_FIELD_KEY_LOAD:
        finishKeyLoad();
        break;
      case WAITING_FOR_MAC_CALC_FOR_PERSIST:
        persistAndComplete(mac, false);
        break;
      case WAITING_FOR_MAC_CALC_FOR_PERSIST_TRANS_RESPONSE:
        persistAndComplete(mac, true);
        break;
      case WAITING_FOR_MAC_KEY_LOAD_TRANS_RESPONSE:
        continueLoadKeysHandleMacKeyLoadTransResponse();
        break;
      case WAITING_FOR_PIN_KEY_LOAD_TRANS_RESPONSE:
        continueLoadKeysHandlePinKeyLoadTransResponse();
        break;
      case WAITING_FOR_FIELD_KEY_LOAD_TRANS_RESPONSE:
        verifyTransactionResponseMacBlock();
        break;

      case WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY:
        continueLoadKeysHandleTransResponseMacVerify(mac);
        break;
      case WAITING_FOR_MAC_CURRENT_KEY_LOAD:
        loadCurrentPinKey();
        break;

      case WAITING_FOR_PIN_CURRENT_KEY_LOAD:
        loadCurrentFieldKey();
        break;

      // Once the earlier keys are reloaded, the response is reported as a failed authorization.
      case WAITING_FOR_FIELD_CURRENT_KEY_LOAD:
        afterAuth(false);
        break;
      case INACTIVE:
        break;
      default:
        throw new PoiLibFailureException("Unexpected status: " + status.name());
    }
  }

  /**
   * Matching is case-insensitive, and the host MAC need only start with the computed value. Host
   * "A1B2C3D4E5F6" against computed "a1b2c3d4" passes. An empty MAC fails without reloading keys
   * or calling afterAuth.
   */
  private void continueLoadKeysHandleTransResponseMacVerify(String mac) throws PoiLibFailureException {
    if (StringUtil.isNullOrEmpty(mac)) {
      status = Status.INACTIVE;
      callbacks.keyExchangeFailed(EXPECTED_A_MAC);
      return;
    }
    if (hostResponseData.getKeyData().getMac().toUpperCase().startsWith(
        mac.toUpperCase())) {
      transactionResponseMacVerifySuccess();
    } else {
      transactionResponseMacVerifyFail();
    }
  }

  /**
   * After the PIN key, the field key loads only if the response carries one; otherwise the
   * response MAC is checked.
   */
  private void continueLoadKeysHandlePinKeyLoadTransResponse() throws PoiLibFailureException {
    if (hostResponseData.getKeyData().getFieldKey() != null) {
      handleFieldKeyLoadTransResponse();
    } else {
      verifyTransactionResponseMacBlock();
    }
  }

  /**
   * Only non-null changed keys are loaded, in MAC, PIN, field order, before the response block is
   * built.
   */
  private void continueLoadKeysHandleMacKeyLoadTransResponse() throws PoiLibFailureException {
    if (hostResponseData.getKeyData().getPinKey() != null) {
      handlePinKeyLoadTransResponse();
    } else if (hostResponseData.getKeyData().getFieldKey() != null) {
      handleFieldKeyLoadTransResponse();
    } else {
      verifyTransactionResponseMacBlock();
    }
  }

  /**
   * Any failure here asks for a new key exchange instead of reporting keyExchangeFailed.
   */
  private void continueLoadKeysHandleMacVerify(String mac) throws PoiLibFailureException {
    if (StringUtil.isNullOrEmpty(mac)) {
      status = Status.INACTIVE;
      logger.e(EXPECTED_A_MAC);
      callbacks.requestKeys();
      return;
    }
    if (hostResponseData.getKeyData().getMac().toUpperCase().startsWith(
        mac.toUpperCase())) {
      loadPinKey();
    } else {
      status = Status.INACTIVE;
      logger.e("MAC Verification failed! " + hostResponseData.getKeyData().getMac().toUpperCase()
          + " " + mac.toUpperCase());
      callbacks.requestKeys();
    }
  }

  /**
   * currentKeyData refers to the response's own KeyData object, so later setters change it in
   * place. For a key exchange, completion waits for the persist MAC in persistAndComplete.
   */
  private void finishKeyLoad() throws PoiLibFailureException {
    keysNeeded = false;
    currentKeyData = hostResponseData.getKeyData();
    if (keyLoadSource == KeyLoadSource.KEY_EXCHANGE) {
      hostSupport.afterKeyLoad(interacData, hostResponseData, true);
      persistedKeyMacData = getPersistedKeyMacBlock(hostResponseData.getKeyData());
      status = Status.WAITING_FOR_MAC_CALC_FOR_PERSIST;
      callbacks.calculateMac(persistedKeyMacData.macBlock);
    } else {
      if (keyLoadSource == KeyLoadSource.LOCAL_STORAGE) {
        logger.i("P.session keys loaded and verified.");
      }
      status = Status.INACTIVE;
      callbacks.keyExchangeComplete();
    }
  }

  /**
   * currentKeyData and keysNeeded are left alone, so they survive between flows.
   */
  private void resetData() {
    status = Status.INACTIVE;
    hostResponseData = null;
    keyLoadSource = null;
    interacData = null;
    persistedKeyMacData = null;
  }

  private void loadFieldKey() throws PoiLibFailureException {
    status = Status.WAITING_FOR_FIELD_KEY_LOAD;
    callbacks.loadWorkingKey(SessionKeyType.FIELD_KEY, hostResponseData.getKeyData().getFieldKey());
  }

  private void loadPinKey() throws PoiLibFailureException {
    status = Status.WAITING_FOR_PIN_KEY_LOAD;
    callbacks.loadWorkingKey(SessionKeyType.PIN_KEY, hostResponseData.getKeyData().getPinKey());
  }

  /**
   * Persisted keys are checked against the same block that was stored, so that its MAC in the
   * first stored field can match.
   */
  private void verifyMacBlock() throws PoiLibFailureException {
    byte[] macBlock;
    if (keyLoadSource == KeyLoadSource.KEY_EXCHANGE) {
      macBlock = getKeyLoadResponseMacBlock(interacData);
    } else {
      macBlock = getPersistedKeyMacBlock(hostResponseData.getKeyData()).macBlock;
    }
    status = Status.WAITING_FOR_MAC_VERIFY;
    callbacks.calculateMac(macBlock);
  }

  /**
   * The stored value must split into exactly four comma parts: MAC, MAC key, PIN key, field key.
   * split drops trailing empty parts, so "AB12,K1,K2," gives three parts and is rejected.
   */
  private void loadPersistedSessionKeys() throws PoiLibFailureException {
    String sessionKeys = localStorageHelper
        .getLaneConfigSetting(deviceId, "sessionKeys");
    if (sessionKeys == null) {
      status = Status.INACTIVE;
      logger.i("No P.session keys");
      callbacks.requestKeys();
      return;
    }

    String[] sessionKeyData = sessionKeys.split(",");
    if (sessionKeyData.length != 4) {
      status = Status.INACTIVE;
      logger.i("P.session key data is invalid");
      callbacks.requestKeys();
      return;
    }

    logger.i("Got P.session key data, verifying MAC...");
    KeyData persistedKeyData = new KeyData();
    persistedKeyData.setMac(sessionKeyData[0]);
    persistedKeyData.setMacKey(sessionKeyData[1]);
    persistedKeyData.setPinKey(sessionKeyData[2]);
    persistedKeyData.setFieldKey(sessionKeyData[3]);
    HostResponseData hostResponseData = new HostResponseData();
    hostResponseData.setKeyData(persistedKeyData);
    loadKeysInternal(hostResponseData, KeyLoadSource.LOCAL_STORAGE);
  }

  /**
   * The keys are copied without the MAC into interacData, which the key-load block is built from
   * along with the host control data.
   */
  private void loadKeysInternal(HostResponseData hostResponseData, KeyLoadSource source)
      throws PoiLibFailureException {
    this.hostResponseData = hostResponseData;
    keyLoadSource = source;
    interacData = new InteracData();
    interacData.hostControlData = this.hostResponseData.getHostControlData();

    KeyData loadKeyData = new KeyData();
    loadKeyData.setMacKey(this.hostResponseData.getKeyData().getMacKey());
    loadKeyData.setPinKey(this.hostResponseData.getKeyData().getPinKey());
    loadKeyData.setFieldKey(this.hostResponseData.getKeyData().getFieldKey());
    interacData.keyData = loadKeyData;

    status = Status.WAITING_FOR_MAC_KEY_LOAD;
    callbacks.loadWorkingKey(SessionKeyType.MAC_KEY, this.hostResponseData.getKeyData().getMacKey());
  }

  /**
   * An empty MAC stores nothing and reports failure, yet keysNeeded stays false from
   * finishKeyLoad. withAuth carries the response flow on to afterAuth(true).
   */
  private void persistAndComplete(String mac, boolean withAuth)
      throws PoiLibFailureException {
    if (StringUtil.isNullOrEmpty(mac)) {
      status = Status.INACTIVE;
      callbacks.keyExchangeFailed(EXPECTED_A_MAC);
      return;
    }

    localStorageHelper.storeLaneConfigSetting(deviceId, "sessionKeys",
        String.format("%s,%s", mac, persistedKeyMacData.keyString));

    if (withAuth) {
      afterAuth(true);
    } else {
      status = Status.INACTIVE;
      callbacks.keyExchangeComplete();
    }
  }

  /**
   * A response with no MAC completes as verified at once, without afterAuth and without touching
   * interacData. Otherwise the caller's interacData gets the response keys, amounts and status
   * before the block is built.
   */
  public void verifyTransactionResponseMac(HostResponseData hostResponseData, InteracData
      interacData) throws PoiLibFailureException {
    resetData();
    this.hostResponseData = hostResponseData;

    if (this.hostResponseData.getKeyData().getMac() == null) {
      callbacks.verifyComplete(true);
      return;
    }

    this.interacData = interacData;
    this.interacData.keyData = this.hostResponseData.getKeyData();
    this.interacData.hostControlDataResponse = this.hostResponseData.getHostControlData();
    this.interacData.approvalCode = this.hostResponseData.getApprovalCode();
    this.interacData.approvedAmount = this.hostResponseData.getApprovedAmount();
    this.interacData.keysChanged = false;
    this.interacData.authorizationStatus = this.hostResponseData.getStatus();

    // Only the first non-null changed key is loaded here; continueLoadKeys chains to the rest. If
    // all three are null, the code falls through to verification with keysChanged still true.
    if (hostSupport.areKeysChanged(this.hostResponseData)) {
      this.interacData.keysChanged = true;
      if (this.hostResponseData.getKeyData().getMacKey() != null) {
        handleMacKeyLoadTransResponse();
        return;
      }

      if (this.hostResponseData.getKeyData().getPinKey() != null) {
        handlePinKeyLoadTransResponse();
        return;
      }

      if (this.hostResponseData.getKeyData().getFieldKey() != null) {
        handleFieldKeyLoadTransResponse();
        return;
      }
    } else {
      this.interacData.newKeysPending = false;
    }

    verifyTransactionResponseMacBlock();
  }

  private void handleMacKeyLoadTransResponse() throws PoiLibFailureException {
    status = Status.WAITING_FOR_MAC_KEY_LOAD_TRANS_RESPONSE;
    callbacks.loadWorkingKey(SessionKeyType.MAC_KEY, hostResponseData.getKeyData().getMacKey());
  }

  private void handlePinKeyLoadTransResponse() throws PoiLibFailureException {
    status = Status.WAITING_FOR_PIN_KEY_LOAD_TRANS_RESPONSE;
    callbacks.loadWorkingKey(SessionKeyType.PIN_KEY, hostResponseData.getKeyData().getPinKey());
  }

  private void handleFieldKeyLoadTransResponse() throws PoiLibFailureException {
    status = Status.WAITING_FOR_FIELD_KEY_LOAD_TRANS_RESPONSE;
    callbacks.loadWorkingKey(SessionKeyType.FIELD_KEY, hostResponseData.getKeyData().getFieldKey());
  }

  private void verifyTransactionResponseMacBlock() throws PoiLibFailureException {
    byte[] macBlock = hostSupport.getMacCalculator().getTransactionResponseMacBlock(interacData);
    status = Status.WAITING_FOR_TRANS_RESPONSE_MAC_VERIFY;
    callbacks.calculateMac(macBlock);
  }

  /**
   * Changed keys need currentKeyData set by an earlier completed key load. Only non-null new keys
   * replace old ones, and the merged set is persisted before afterAuth(true).
   */
  private void transactionResponseMacVerifySuccess() throws PoiLibFailureException {
    logger.i("Host response MAC verified");
    if (interacData.keysChanged) {
      logger.i("Keys Changed");
      KeyData newKeyData = hostResponseData.getKeyData();
      if (newKeyData.getMacKey() != null) {
        currentKeyData.setMacKey(newKeyData.getMacKey());
      }

      if (newKeyData.getPinKey() != null) {
        currentKeyData.setPinKey(newKeyData.getPinKey());
      }

      if (newKeyData.getFieldKey() != null) {
        currentKeyData.setFieldKey(newKeyData.getFieldKey());
      }

      interacData.keyData = currentKeyData;

      hostSupport.afterKeyLoad(interacData, hostResponseData, false);

      persistedKeyMacData = getPersistedKeyMacBlock(currentKeyData);
      status = Status.WAITING_FOR_MAC_CALC_FOR_PERSIST_TRANS_RESPONSE;
      callbacks.calculateMac(persistedKeyMacData.macBlock);
    } else {
      afterAuth(true);
    }
  }


  /**
   * REQUEST_KEYS is the only action that changes keysNeeded; every path ends INACTIVE with
   * verifyComplete.
   */
  private void afterAuth(boolean success) throws PoiLibFailureException {
    final HostSupportAction hostSupportAction;
    if (success) {
      hostSupportAction = hostSupport.afterAuthorize(interacData, hostResponseData);
    } else {
      hostSupportAction = hostSupport.afterBadAuthResponse(interacData, hostResponseData);
    }

    if (hostSupportAction == HostSupportAction.REQUEST_KEYS) {
      keysNeeded = true;
    }

    status = Status.INACTIVE;
    callbacks.verifyComplete(success);
  }

  /**
   * Without previously loaded keys there is nothing to reload, so the failure is reported straight
   * away.
   */
  private void transactionResponseMacVerifyFail() throws PoiLibFailureException {
    logger.e("Host response MAC mismatch!");
    if (currentKeyData != null) {
      loadCurrentMacKey();
    } else {
      afterAuth(false);
    }
  }

  /**
   * Only key types that the response replaced are reloaded, from currentKeyData. Any exception,
   * including one from the callback, marks keys as needed and moves on to the PIN key, then the
   * field key, then afterAuth(false).
   */
  private void loadCurrentMacKey() throws PoiLibFailureException {
    try {
      if (hostResponseData.getKeyData().getMacKey() != null) {
        status = Status.WAITING_FOR_MAC_CURRENT_KEY_LOAD;
        callbacks.loadWorkingKey(SessionKeyType.MAC_KEY, currentKeyData.getMacKey());
        return;
      }
    } catch (Exception e) {
      logger.w("Unable to restore old MAC key");
      keysNeeded = true;
    }
    loadCurrentPinKey();
  }


  private void loadCurrentPinKey() throws PoiLibFailureException {
    try {
      if (hostResponseData.getKeyData().getPinKey() != null) {
        status = Status.WAITING_FOR_PIN_CURRENT_KEY_LOAD;
        callbacks.loadWorkingKey(SessionKeyType.PIN_KEY, currentKeyData.getPinKey());
        return;
      }
    } catch (Exception e) {
      logger.w("Unable to restore old PIN key");
      keysNeeded = true;
    }
    loadCurrentFieldKey();
  }

  private void loadCurrentFieldKey() throws PoiLibFailureException {
    try {
      if (hostResponseData.getKeyData().getFieldKey() != null) {
        status = Status.WAITING_FOR_FIELD_CURRENT_KEY_LOAD;
        callbacks.loadWorkingKey(SessionKeyType.FIELD_KEY, currentKeyData.getFieldKey());
        return;
      }
    } catch (Exception e) {
      logger.w("Unable to restore old field key");
      keysNeeded = true;
    }
    afterAuth(false);
  }

  private byte[] getKeyLoadResponseMacBlock(InteracData data) {
    return hostSupport.getMacCalculator().getKeyLoadResponseMacBlock(data);
  }

  private PersistedKeyMacData getPersistedKeyMacBlock(KeyData keyData) {
    return new PersistedKeyMacData(keyData);
  }


  /**
   * Used both as the keyExchangeFailed message and as a log line.
   */
  public static final String EXPECTED_A_MAC = "Expected a MAC!";
}

/*
 * Keeps the Interac host state for one lane: a four-digit RRNO counter, a prefix taken from device
 * identifiers, the PNS id used as MAC terminal id, and the key index. The constructor loads the
 * counter, PNS id and key index from lane settings keyed by the second serial number, falling back
 * to counter 1. Key exchange and key load responses update and persist the PNS id and key index,
 * and each Interac authorization response advances and persists the counter. It also builds host
 * control data before requests, serves the MAC calculator, and tracks the current PIN and MAC keys
 * to detect key changes.
 */
package com.valrefen.poilib.host.chase;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportAction;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorageHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Host support for Chase Paymentech Canada Interac transactions. Keeps the RRNO sequence number,
 * PNS id and key index in local storage.
 */
public class ChasePaymentechCanadaHostSupport implements HostSupport {
    private static final int MAX_RRNO_SEED = 9999;

    private final PoiDeviceProperties deviceProperties;
    private final Logger logger;
    private final LocalStorageHelper localStorageHelper;

    private final MacCalculator macCalculator;
    /**
     * Current RRNO counter, always between 1 and MAX_RRNO_SEED once the constructor finishes.
     */
    private int transSeqNum;
    private String rrnoPrefix;
    private String pnsId;
    private String keyIndex;
    private String currentTak;
    private String currentTpk;

    public ChasePaymentechCanadaHostSupport(final PoiDeviceProperties deviceProperties,
                                          final LocalStorageHelper localStorageHelper,
                                          final Logger logger){
        this.deviceProperties = deviceProperties;
        this.localStorageHelper = localStorageHelper;
        macCalculator = new ChasePaymentechMacCalculator(this);
        this.logger = logger;
        init();
    }

    private void init(){
        // Checked before any storage read; the constructor then fails with
        // IllegalArgumentException.
        if (localStorageHelper == null) {
            throw new IllegalArgumentException("LocalStorageHelper cannot be null!");
        }
        boolean hasRRNO = false;
        // Keys missing from the returned map, or a null map, leave pnsId and keyIndex null.
        Map<String, String> map = localStorageHelper.getLaneConfigSettings(deviceProperties.getSerialNumber2(),
                new String[]{"rrno", "pnsid", "keyidx"});
        if (map != null) {
            for (Map.Entry<String, String> oneEntry : map.entrySet()) {
                switch (oneEntry.getKey()) {
                    case "rrno":
                        hasRRNO = loadRrno(oneEntry.getValue());
                        break;
                    case "pnsid":
                        pnsId = oneEntry.getValue();
                        break;
                    case "keyidx":
                        keyIndex = oneEntry.getValue();
                        break;
                }
            }
        }
        // Example: a stored "10000" or "abc" fails loadRrno, so the counter starts at 1. Only the
        // non-numeric text is logged.
        if (!hasRRNO) {
            loadRrno("1");
        }

        // Computed once here and reused by every interacSequenceNumber call.
        rrnoPrefix = getRrnoPrefix();
    }

    private boolean loadRrno(String s) {
        try {
            int i = Integer.parseInt(s);
            if (i >= 1 && i <= MAX_RRNO_SEED) {
                setInteracSeqNum(i);
                return true;
            }
        } catch (Exception e) {
            logger.w("Error fetching RRNO sequence number from local storage.", e);
        }
        return false;
    }

    /**
     * Sets sequence number that is used by host.
     *
     * @param newSeqNum new sequence number.
     */
    private void setInteracSeqNum(int newSeqNum) {
        transSeqNum = newSeqNum;
    }

    /**
     * Increments the RRNO sequence number, wrapping back to 1 after the maximum.
     */
    private void incrementRrnoSeed(){
        // Pre-increment then wrap: 9998 becomes 9999, and 9999 becomes 10000, which exceeds the
        // maximum and resets to 1.
        if (++transSeqNum > MAX_RRNO_SEED) {
            transSeqNum = 1;
        }
        logger.d("RRNO sequence number incremented; new sequence number is " + transSeqNum + " " + interacSequenceNumber());
    }

    @Override
    public boolean isFollowupRequired(InteracData data) {
        return false;
    }

    /**
     * Used to perform host specific operations before key exchange
     *
     * @param data {@link InteracData} that is used in the current transaction.
     */
    @Override
    public void beforeKeyExchange(InteracData data) {
        String sn2 = deviceProperties.getSerialNumber2();
        // Key requests carry only the second serial number; transaction requests below also add
        // the stored key index.
        data.hostControlData = ChaseControlData.createKeyReqControlData(sn2);
    }

    /**
     * Used to perform host specific operations right before authorization
     *
     * @param data {@link InteracData} that is used in the current transaction.
     */
    @Override
    public void beforeAuthorize(InteracData data) {
        String sn2 = deviceProperties.getSerialNumber2();
        data.hostControlData = ChaseControlData.createTransReqControlData(keyIndex, sn2);
    }

    @Override
    public HostSupportAction afterBadAuthResponse(InteracData data, HostResponseData responseData) {
        return doAfterAuthorize(data, responseData);
    }

    @Override
    public HostSupportAction afterAuthorize(InteracData data, HostResponseData responseData) {
        return doAfterAuthorize(data, responseData);
    }

    private HostSupportAction doAfterAuthorize(InteracData data, HostResponseData responseData) {
        // Non-Interac responses neither advance nor persist the counter, and never request keys.
        if(data.interacMode) {
            data.controlData = ChaseControlData.parse(responseData.getHostControlData());
            incrementRrnoSeed();
            // Persisted after every Interac response, approved or not, so a restart resumes from
            // the next number.
            localStorageHelper.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), "rrno", Integer.toString(transSeqNum));
            // The response's host control data can ask for fresh keys, which this reports as
            // REQUEST_KEYS.
            if (data.controlData.areNewKeysNeeded()) {
                return HostSupportAction.REQUEST_KEYS;
            }
        }
        return HostSupportAction.NONE;
    }

    private void afterTransKeyLoad(HostResponseData responseData) {
        ChaseControlData data = ChaseControlData.parse(responseData.getHostControlData());

        if (data.getKeyIndex() == null) {
            throw new IllegalStateException("Missing Key Index in HCD");
        }
        this.keyIndex = data.getKeyIndex();

        localStorageHelper.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), "keyidx", keyIndex);
    }

    @Override
    public void afterKeyLoad(InteracData data, HostResponseData responseData, boolean keyExchange) {
        if (responseData.getHostControlData() == null) {
            throw new IllegalStateException("Missing HCD");
        }

        // Recorded before the host control data is parsed, so the keys are kept even if the parse
        // below throws for a missing key index or PNS id.
        this.currentTak = data.keyData.getMacKey();
        this.currentTpk = data.keyData.getPinKey();

        // A full key exchange updates the PNS id and key index together in one store; a
        // transaction key load updates only the key index.
        if (keyExchange) {
            afterKeyExchange(responseData);
        } else {
            afterTransKeyLoad(responseData);
        }
    }

    private void afterKeyExchange(HostResponseData responseData) {
        ChaseControlData data = ChaseControlData.parse(responseData.getHostControlData());

        if (data.getPnsMidTid() == null) {
            throw new IllegalStateException("Missing PNS ID in HCD");
        }

        if (data.getKeyIndex() == null) {
            throw new IllegalStateException("Missing Key Index in HCD");
        }
        this.pnsId = data.getPnsMidTid();
        this.keyIndex = data.getKeyIndex();

        Map<String, String> map = new HashMap<>();
        map.put("pnsid", pnsId);
        map.put("keyidx", keyIndex);

        localStorageHelper.storeLaneConfigSettings(deviceProperties.getSerialNumber2(), map);
    }

    @Override
    public String interacSequenceNumber() {
        // Example: prefix "99012345" and counter 42 give "990123450042". The prefix is always
        // eight characters and the counter is zero-padded to four digits, so the result is twelve
        // characters.
        return String.format(Locale.ENGLISH, "%s%04d", rrnoPrefix, transSeqNum);
    }

    @Override
    public MacCalculator getMacCalculator() {
        return macCalculator;
    }

    @Override
    public boolean areKeysChanged(HostResponseData resData) {
        KeyData keyData = resData.getKeyData();
        // A null key in the response counts as unchanged; a change in either the PIN key or the
        // MAC key returns true.
        return (keyData.getPinKey() != null && !keyData.getPinKey().equals(currentTpk))
                || (keyData.getMacKey() != null && !keyData.getMacKey().equals(currentTak));
    }

    @Override
    public String getMacTerminalId(){
        // Null until loaded from storage or set by a key exchange; the MAC calculator rejects a
        // null or empty id.
        return pnsId;
    }

    @Override
    public void onBeforeMacCalculation(InteracData data) {
        // Rewritten before the MAC is built, so the request MAC block carries "1" for checking
        // instead of "0".
        if(data.accountType == AccountType.UNSPECIFIED) {
            data.accountType = AccountType.CHECKING;
        }
    }

    /**
     * Builds the RRNO prefix from the last six digits of the first usable device identifier.
     */
    private String getRrnoPrefix() {
        String[] sources = new String[3];
        sources[0] = deviceProperties.getSerialNumber();
        sources[1] = deviceProperties.getSerialNumber2();
        sources[2] = deviceProperties.getDriver();
        String seed;
        int i = 0;
        while(i < sources.length) {
            String source = sources[i];
            // Example: serial "ABC0012345" yields "012345", which parses to 12345 > 0 and gives
            // prefix "99012345" with the leading zero kept. A tail of "000000" parses to 0 and
            // moves on to the next source.
            if(source != null && source.length() >= 6) {
                seed = source.substring(source.length() - 6);
                try {
                    if(Integer.parseInt(seed) > 0) {
                        return "99" + seed;
                    }
                } catch (NumberFormatException e) {
                    // Not numeric; try the next source
                }
            }
            i++;
        }
        // Reached when no source has a positive six-digit numeric tail, as with the emulated
        // device's empty serials and "EMULATED" driver.
        return "99000000";
    }
}

/*
 * Drives an IDT_NEO2 card reader over USB or BLE: it connects, uploads EMV and contactless
 * configuration or firmware, reads device information, and runs card transactions and card-detail
 * reads. Entry points such as configure, startTransaction and startGetCardDetails only check and
 * claim the IdTechStateManager state, then queue a PinPadAction. A single ActionQueue thread
 * performs those actions in order, and each step queues the next one, so a transaction moves
 * through actions such as StartTransaction, OnlineAuthorisation and CompleteTransactionApproved.
 * SDK events arrive through the PinPadCallbacks object built in initSdk, and connection events
 * reach onConnected and onDisconnected. The queue thread starts only once a connection is
 * confirmed and stops when isConnected turns false, so actions can be queued only after
 * connecting. EMV card data is merged into the inherited iccTags list, which the completion, void
 * and termination logic all read.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.tellalix.ICCTag;
import com.idtechproducts.device.Common;
import com.idtechproducts.device.ICCReaderStatusStruct;
import com.idtechproducts.device.IDTEMVData;
import com.idtechproducts.device.IDTMSRData;
import com.idtechproducts.device.IDT_NEO2;
import com.idtechproducts.device.ReaderInfo;
import com.idtechproducts.device.ResDataStruct;
import com.idtechproducts.device.audiojack.tools.FirmwareUpdateTool;
import com.idtechproducts.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

class IdTechPinPad extends PinPad implements FirmwareUpdateToolMsg {
    /**
     * Holds the reader's current mode, and the entry points refuse work unless it has an allowed
     * value. It is read and written from the caller's thread, the action thread, helper threads
     * and SDK callbacks. The callback helpers switch it to Callback and afterwards restore the
     * value from getLastState.
     */
    final IdTechStateManager stateManager = new IdTechStateManager();
    /**
     * Held only around the check-and-set of the state in configure, startGetPinPadInformation and
     * startTransaction. Two callers therefore cannot both see an allowed state and both start
     * work.
     */
    private final Object configLock = new Object();
    /**
     * The BLE search thread in connectBle holds this lock and waits on it for the connection
     * timeout. onConnected takes the lock and calls notifyAll once the link is confirmed, which
     * ends that wait early.
     */
    private final Object connectionLock = new Object();
    /**
     * Serialises closeConnection, so overlapping close requests tear down the device and call
     * onConnectionClosed one after another instead of interleaving.
     */
    private final Object closeLock = new Object();
    /**
     * Reset to zero by startTransaction before the StartTransaction action is queued.
     */
    protected int transactionCounter = 0;
    /**
     * Receives connection events from the SDK through PinPadCallbacks and forwards them. An
     * unexpected connect closes the BLE device kept from the previous connection instead of being
     * treated as a new link.
     */
    private final PinPadCallbacks.ConnectionListener callbacks = new PinPadCallbacks.ConnectionListener() {
        @Override
        public void onDisconnected() {
            IdTechPinPad.this.onDisconnected();
        }

        @Override
        public void onConnected() {
            IdTechPinPad.this.onConnected();
        }

        @Override
        public void onUnexpectedConnect() {
            closeLastBleConnection();
        }
    };
    /**
     * Created in the constructor, but its worker thread and BlockingQueue exist only after
     * onConnected calls startQueue. Before that there is no queue for enqueue to add to.
     */
    private final ActionQueue actionQueue;
    /**
     * Index passed with the USB device type when connectUsb selects the reader.
     */
    private final int deviceNumber;
    /**
     * Built on the main looper by initSdk and set to null by disconnectDevice on every close.
     * connectBle builds a new one when it is null, and most device calls here assume it is set.
     */
    private IDT_NEO2 neoDevice;

    /**
     * DF8121 value read from contactless group 128 before a refund overwrote it; null means
     * nothing is waiting to be restored. startTransaction clears it, and so does each restore in
     * completeApproved and completeDeclined.
     */
    ArrayList<Integer> tacDenialList = null;
    /**
     * Candidates offered to the application-selection callback. It is null outside a selection,
     * and onApplicationSelected resets it to null once it has matched or rejected a name.
     */
    ArrayList<Application> applications;
    /**
     * Waiter for the current card-removal or selection wait, replaced by each new wait.
     * onDisconnected sets its flag so a pending wait ends at its next poll, and
     * terminateTransaction cancels it.
     */
    private CardRemovalWaiter cardRemovalWaiter;
    /**
     * Timer task for the current application selection. onApplicationSelected and
     * terminateTransaction cancel it, so it cannot fire after the selection has ended.
     */
    private TimerTask applicationSelectionTimer;
    /**
     * Set once deferred authorisation or forced acceptance has been tried, so completeDeclined
     * never sends the same transaction back to either of them. startTransaction clears it.
     */
    private volatile boolean deferredAuthRequested = false;
    /**
     * Starts true and stays true until a connect call begins. onDisconnected sets it back and
     * ignores further disconnect events while it is true. isConnected returns false whenever it is
     * set, whatever the SDK reports.
     */
    volatile boolean disconnected = true;

    // Previous BLE device, closed before the next BLE connection is made
    IDT_NEO2 lastBleDevice;
    /**
     * Built on first use by getTagNameMap and shared by all instances.
     */
    private static HashMap<String, String> tagNameMap;

    ActionQueue getActionQueue() {
        return actionQueue;
    }

    /**
     * Stores the device id, then blocks in initSdk until the SDK object exists. initSdk waits for
     * a runnable posted to the main looper, so this constructor must run off the main thread or
     * that wait never ends.
     */
    IdTechPinPad(String deviceIdentifier, Context context, ConnectionType connectionType, int deviceNumber) {
        super(deviceIdentifier, context, connectionType);
        this.deviceNumber = deviceNumber;
        this.actionQueue = new ActionQueue();
        deviceStatus.setDeviceId(deviceIdentifier);
        initSdk(context);
    }

    /**
     * The IDT_NEO2 object is built on the main looper thread while the caller waits on a private
     * lock. The created flag is set under the same lock, which covers both orders. If the runnable
     * finishes before the caller reaches wait, the loop sees true and never waits; if it runs
     * later, notify wakes the caller. The loop also absorbs spurious wakeups, and an interruption
     * is rethrown unchecked.
     */
    private void initSdk(Context context) {
        PinPadCallbacks pinPadCallbacks = new PinPadCallbacks(this, callbacks);
        Object lock = new Object();
        // Kept in a one-element array because the lambda can only capture effectively final
        // locals, yet it must flip the flag.
        boolean[] created = {false};
        new Handler(context.getMainLooper()).post(() -> {
            synchronized (lock) {
                neoDevice = new IDT_NEO2(pinPadCallbacks, null, null, null, context);
                Timber.i("ID Tech SDK Version: %s", neoDevice.config_getSDKVersion());
                created[0] = true;
                lock.notify();
            }
        });
        synchronized (lock) {
            try {
                while (!created[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Acts only while the state is Connecting, so late or repeated connect events are ignored. On
     * a real link it wakes the waiting connectBle thread, starts the action queue before any
     * action can be queued, reports success and moves to Idle. The woken thread cannot re-read the
     * state until this method releases connectionLock, and by then Idle is set. If the SDK reports
     * no link, the connect is reported as failed and the state returns to NotConnected.
     */
    private void onConnected() {
        Timber.d("Connected in State: %s", stateManager.getCurrentState());
        synchronized (connectionLock) {
            if (stateManager.getCurrentState() != IdTechStateManager.State.Connecting) {
                Timber.d("Connection Callback Ignored");
                return;
            }
            if (isConnected()) {
                connectionLock.notifyAll();
                actionQueue.startQueue();
                onConnectionResult(true, null);
                stateManager.setCurrentState(IdTechStateManager.State.Idle);
            } else {
                onConnectionResult(false, PaymentDeviceErrorCode.ConnectionFailed);
                stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
            }
        }
    }

    /**
     * Disconnect events in the Firmware state are ignored, and onReceiveMsgUpdateFirmwareResult
     * leaves that state before calling here. The disconnected flag makes the rest run once per
     * connection. The error is recorded for any running transaction, and then either a pending
     * connect is failed, or the queued actions are dropped and a no-op Disconnected action is
     * added. That action wakes the action thread's blocking take; isConnected is then false, so
     * the thread exits through its cleanup.
     */
    private void onDisconnected() {
        Timber.d("Disconnected in State: %s", stateManager.getCurrentState().name());
        if (stateManager.getCurrentState() == IdTechStateManager.State.Firmware) {
            Timber.d("Disconnection Callback Ignored during Firmware Update");
            return;
        }
        if (disconnected) {
            Timber.d("Disconnection Callback Ignored");
            return;
        }
        disconnected = true;
        transactionErrors.add(TransactionErrorCode.PinpadConnectionClosed);
        if (stateManager.getCurrentState() == IdTechStateManager.State.Connecting) {
            onConnectionResult(false, PaymentDeviceErrorCode.ConnectionFailed);
            stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
        } else if (actionQueue.queue != null) {
            actionQueue.queue.clear();
            actionQueue.enqueue(new PinPadAction(ActionType.Disconnected));
        }
        // Setting the removal flag without notify lets a pending card-removal wait end at its next
        // poll instead of running to its timeout.
        if (cardRemovalWaiter != null) {
            cardRemovalWaiter.cardRemoved = true;
        }
        interruptCallbacks();
    }

    /**
     * Accepted only from Idle or NotConnected, and the state is claimed as Configuring under
     * configLock before anything else runs. The firmware check queries the device on the caller's
     * thread. Its outcome decides whether the queued action is a firmware update carrying the file
     * ids or a configuration upload. Failures of either are reported through
     * onConfigurationResult.
     */
    @Override
    protected void configure() throws ConfigurationException {
        Timber.i("Configuring");
        synchronized (configLock) {
            if (stateManager.getCurrentState() != IdTechStateManager.State.Idle
                    && stateManager.getCurrentState() != IdTechStateManager.State.NotConnected) {
                throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);
            }
            stateManager.setCurrentState(IdTechStateManager.State.Configuring);
        }
        if (isFirmwareUpdateRequired()) {
            Timber.i("Firmware requires to update");
            ArrayList<String> fileIds = getFirmwareFilesToUpdate();
            actionQueue.enqueue(new PinPadAction(ActionType.PinPadSoftwareUpdate, fileIds));
        } else {
            Timber.i("Firmware update is not required. Continue to configure pin pad");
            actionQueue.enqueue(new PinPadAction(ActionType.PinPadConfiguring));
        }
    }

    /**
     * Returns the AIDs the reader holds on the contact or the contactless side. Response 61024
     * gives an empty list, and so does a null string array whatever the code; any other non-zero
     * code throws. That throw is caught by the method's own catch and rethrown with the same error
     * code, so callers see one exception type for every failure.
     */
    private List<String> retrieveAidList(boolean isContactless) throws IdTechConfigurationException {
        try {
            ResDataStruct aidData = new ResDataStruct();
            int response;
            if (isContactless) {
                response = neoDevice.ctls_retrieveAidList(aidData);
            } else {
                response = neoDevice.emv_retrieveAidList(aidData);
            }
            if ((response == 61024) || (aidData.stringArray == null)) {
                Timber.i("No AID List to retrieve");
                return new ArrayList<>();
            } else if (response != 0) {
                Timber.w("Failed to get AID List, Error: " + neoDevice.device_getResponseCodeString(response));
                throw new IdTechConfigurationException(IdTechConfigurationErrorCode.FAILED_TO_RETRIEVE_DEVICE_CONFIGURATION);
            } else {
                return new ArrayList<>(Arrays.asList(aidData.stringArray));
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to get AID List");
            throw new IdTechConfigurationException(IdTechConfigurationErrorCode.FAILED_TO_RETRIEVE_DEVICE_CONFIGURATION);
        }
    }

    /**
     * Does not throw: any failure is logged and the list built so far is returned, often empty.
     * The response data is a run of 6-byte records, 5 RID bytes followed by an index byte. For 12
     * bytes, records start at 0 and 6, giving two keys, each with a 10-character hex RID and a
     * 2-character hex index. If the length is not divisible by 6, the last arraycopy throws and
     * only the keys before it are kept.
     */
    private ArrayList<CaPublicKey> retrieveCapkList(boolean isContactless) {
        ArrayList<CaPublicKey> capks = new ArrayList<>();
        try {
            if (!isConnected()) {
                throw new Exception("Device is not connected");
            }
            ResDataStruct capkData = new ResDataStruct();
            int response;
            if (isContactless) {
                response = neoDevice.ctls_retrieveCAPKList(capkData);
            } else {
                response = neoDevice.emv_retrieveCAPKList(capkData);
            }
            if (response == 61024) {
                Timber.i("No CAPK List to retrieve");
                return capks;
            } else if (response != 0) {
                throw new Exception(neoDevice.device_getResponseCodeString(response));
            } else if (capkData.statusCode != 0) {
                throw new Exception(String.format(Locale.US, "%02X ", capkData.statusCode));
            } else if (capkData.resData != null) {
                byte[] capkRecord = new byte[6];
                for (int i = 0; i < capkData.resData.length; i += 6) {
                    System.arraycopy(capkData.resData, i, capkRecord, 0, 6);
                    byte[] rid = new byte[5];
                    System.arraycopy(capkRecord, 0, rid, 0, 5);
                    byte index = capkRecord[5];
                    String ridString = HexConverter.toHexString(rid, 5);
                    String indexString = String.format("%02X", index);
                    capks.add(new CaPublicKey(ridString, null, indexString, null, null, null, null));
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to get Capk List");
        }
        return capks;
    }

    /**
     * Uploads the configuration in a fixed order: terminal major configuration, contact terminal
     * data (removed, then set), contactless terminal data, contact AIDs, contact keys, contactless
     * keys, contactless groups, then contactless AIDs. Each step checks its status. The first
     * failure calls abortConfiguration and returns, leaving the earlier steps applied and the
     * later ones undone. Only a run through every step sets Idle and reports success.
     */
    private void updateConfiguration() {
        Timber.i("Updating configuration");
        beginConfigurationUpdate();
        IdTechConfigurationGenerator generator = new IdTechConfigurationGenerator(properties);
        try {
            IdTechTerminalData contactTerminalData = generator.getTerminalData(false);
            int majorConfiguration = contactTerminalData.getTerminalMajorConfiguration();
            // A major configuration of zero or less is rejected before anything on the device
            // changes.
            if (majorConfiguration <= 0) {
                throw new IdTechConfigurationException(IdTechConfigurationErrorCode.INVALID_TERMINAL_MAJOR_CONFIGURATION);
            } else {
                Timber.i("Setting terminal major configuration to %s", majorConfiguration);
                neoDevice.emv_setTerminalMajorConfiguration(majorConfiguration);
            }
            ResDataStruct emvResponse = new ResDataStruct();
            // The existing terminal data is cleared first so that the set call below replaces it.
            // A removal status of 61024 is accepted as having nothing to remove.
            neoDevice.emv_removeTerminalData(emvResponse);
            if (emvResponse.statusCode != 0 && emvResponse.statusCode != 61024) {
                Timber.w("Failed to load EMV Terminal Data %s", neoDevice.device_getResponseCodeString(emvResponse.statusCode));
                abortConfiguration();
                return;
            } else if (emvResponse.statusCode == 61024) {
                Timber.i("No EMV Terminal Data to remove");
            } else {
                Timber.i("Successfully removed EMV Terminal Data");
            }
            String tlvString = ChipDnaMobileUtils.buildTlvString(contactTerminalData.getTlvStringHashMap());
            byte[] contactTerminalDataBytes = Common.getByteArray(tlvString);
            neoDevice.emv_setTerminalData(contactTerminalDataBytes, emvResponse);
            if (emvResponse.statusCode != 0) {
                Timber.w("Failed to load EMV Terminal Data %s", neoDevice.device_getResponseCodeString(emvResponse.statusCode));
                abortConfiguration();
                return;
            } else {
                Timber.i("Successfully loaded EMV Terminal Data");
            }

            IdTechTerminalData contactlessTerminalData = generator.getTerminalData(true);
            ResDataStruct contactlessResponse = new ResDataStruct();
            String tlvStringContactless = ChipDnaMobileUtils.buildTlvString(contactlessTerminalData.getTlvStringHashMap());
            byte[] contactlessTerminalDataBytes = Common.getByteArray(tlvStringContactless);
            int idtechResponseCode = neoDevice.ctls_setTerminalData(contactlessTerminalDataBytes, contactlessResponse);
            if (contactlessResponse.statusCode != 0) {
                Timber.w("Failed to load Ctls Terminal Data %s", neoDevice.device_getResponseCodeString(idtechResponseCode));
                abortConfiguration();
                return;
            } else {
                Timber.i("Successfully loaded Ctls Terminal Data");
            }

            // Every AID the reader reports is removed before the generator's list is loaded, so
            // after success the contact AIDs are exactly the generator's.
            List<IdTechApplicationData> contactApplicationData = generator.getEmvApplicationData();
            List<String> deviceAids = retrieveAidList(false);
            for (String aid : deviceAids) {
                ResDataStruct removeAidResponse = new ResDataStruct();
                neoDevice.emv_removeApplicationData(aid, removeAidResponse);
                if (removeAidResponse.statusCode != 0 && removeAidResponse.statusCode != 61024) {
                    Timber.w("Failed to delete EMV Application Data: %s. Status Code %s", aid, removeAidResponse.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully delete emv application data");
                }
            }
            for (IdTechApplicationData applicationData : contactApplicationData) {
                ResDataStruct response = new ResDataStruct();
                neoDevice.emv_setApplicationData(applicationData.getAid(), applicationData.getTlvData(), response);
                if (response.statusCode != 0) {
                    Timber.w("Failed to load EMV Application Data: %s. Status Code %s", applicationData.getAid(), response.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully loaded EMV Application Data: %s", applicationData.getAid());
                }
            }

            // Keys are synchronised, not replaced. The reader's key list is converted through the
            // generator so it can be compared with the wanted list. Device keys missing from the
            // wanted list are removed, and wanted keys already on the device are skipped. For
            // wanted {A, B} and device {B, C}, C is removed and only A is set. The comparisons
            // depend on IdTechCAPublicKeyData equality.
            List<IdTechCAPublicKeyData> capkList = generator.getEMVCAPublicKeyData(false);
            List<IdTechCAPublicKeyData> deviceCapkList = generator.getEMVDeviceCAPublicKeyData(retrieveCapkList(false));

            ResDataStruct response = new ResDataStruct();
            if (capkList != deviceCapkList) {
                ResDataStruct deleteResponse = new ResDataStruct();
                for (IdTechCAPublicKeyData capk : deviceCapkList) {
                    if (!capkList.contains(capk)) {
                        Timber.i("CAPublicKey to remove: (RID:%s Index:%02X)", HexConverter.toHexString(capk.ridIndexArray(), capk.ridIndexArray().length), capk.getIndex());
                        neoDevice.emv_removeCAPK(capk.ridIndexArray(), deleteResponse);
                        if (deleteResponse.statusCode != 0 && deleteResponse.statusCode != 61024) {
                            Timber.w("Failed to delete EMV CAPublicKey Data: (RID:%s Index:%02X). Status Code %s", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex(), deleteResponse.statusCode);
                            abortConfiguration();
                            return;
                        } else {
                            Timber.i("Successfully deleted EMV CAPublicKey Data: (RID:%s Index:%02X)", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex());
                        }
                    }
                }
            }

            // When the device reports no keys, every wanted key is set; otherwise only the keys
            // not already present are set. One status object serves every set call.
            for (IdTechCAPublicKeyData capk : capkList) {
                if (deviceCapkList.size() == 0) {
                    neoDevice.emv_setCAPK(capk.asByteArray(), response);
                } else {
                    if (deviceCapkList.contains(capk)) {
                        continue;
                    }
                    neoDevice.emv_setCAPK(capk.asByteArray(), response);
                }
                if (response.statusCode != 0) {
                    Timber.w("Failed to load EMV CAPublicKey Data: (RID:%s Index:%02X). Status Code %s", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex(), response.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully loaded EMV CAPublicKey Data: (RID:%s Index:%02X)", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex());
                }
            }

            // Same synchronisation as for the contact keys, using the contactless key lists and
            // the contactless remove and set calls.
            List<IdTechCAPublicKeyData> contactlessCapkList = generator.getEMVCAPublicKeyData(true);
            List<IdTechCAPublicKeyData> contactlessDeviceCapkList = generator.getEMVDeviceCAPublicKeyData(retrieveCapkList(true));

            response = new ResDataStruct();
            if (contactlessCapkList != contactlessDeviceCapkList) {
                ResDataStruct deleteResponse = new ResDataStruct();
                for (IdTechCAPublicKeyData capk : contactlessDeviceCapkList) {
                    if (!contactlessCapkList.contains(capk)) {
                        Timber.i("CTLS CAPublicKey to remove: (RID:%s Index:%02X)", HexConverter.toHexString(capk.ridIndexArray(), capk.ridIndexArray().length), capk.getIndex());
                        neoDevice.ctls_removeCAPK(capk.ridIndexArray(), deleteResponse);
                        if (deleteResponse.statusCode != 0 && deleteResponse.statusCode != 61024) {
                            Timber.w("Failed to delete CTLS CAPublicKey Data: (RID:%s Index:%02X). Status Code %s", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex(), deleteResponse.statusCode);
                            abortConfiguration();
                            return;
                        } else {
                            Timber.i("Successfully deleted CTLS CAPublicKey Data: (RID:%s Index:%02X)", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex());
                        }
                    }
                }
            }

            for (IdTechCAPublicKeyData capk : contactlessCapkList) {
                if (contactlessDeviceCapkList.size() == 0) {
                    neoDevice.ctls_setCAPK(capk.asByteArray(), response);
                } else {
                    if (contactlessDeviceCapkList.contains(capk)) {
                        continue;
                    }
                    neoDevice.ctls_setCAPK(capk.asByteArray(), response);
                }
                if (response.statusCode != 0) {
                    Timber.w("Failed to load CTLS CAPublicKey Data: (RID:%s Index:%02X). Status Code %s", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex(), response.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully loaded CTLS CAPublicKey Data: (RID:%s Index:%02X)", HexConverter.toHexString(capk.getRid(), capk.getRid().length), capk.getIndex());
                }
            }

            List<IdTechApplicationData> contactless = generator.getContactlessApplicationData();
            List<IdTechApplicationData> contactlessGroups = generator.getContactlessGroupData();
            List<String> deviceContactlessAids = retrieveAidList(true);
            // Each group's TLV bytes are parsed and re-encoded with getIDTechTlvHex before upload.
            // Groups are written before the contactless AIDs are replaced, so a group failure
            // stops the upload before any contactless AID is removed.
            for (IdTechApplicationData contactlessGroup : contactlessGroups) {
                Timber.i("Updating CTLS Group Data: %s", contactlessGroup.getAid());
                ArrayList<HexConverter.TlvData> tlvDataList = new ArrayList<>(HexConverter.parseTlv(contactlessGroup.getTlvData(), 0, contactlessGroup.getTlvData().length));
                String tlvHex = generator.getIDTechTlvHex(tlvDataList);
                byte[] tlvDataArray = Common.getByteArray(tlvHex);
                ResDataStruct setResponse = new ResDataStruct();
                neoDevice.ctls_setConfigurationGroup(tlvDataArray, setResponse);
                if (setResponse.statusCode != 0) {
                    Timber.w("Failed to update CTLS Group Data: %s. Status Code %s", contactlessGroup.getAid(), setResponse.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully updated CTLS Application Data: %s", contactlessGroup.getAid());
                }
            }
            // As on the contact side, every contactless AID on the device is removed before the
            // generator's applications are added, so after success the device holds exactly that
            // set.
            for (String aid : deviceContactlessAids) {
                ResDataStruct removeAidResponse = new ResDataStruct();
                neoDevice.ctls_removeApplicationData(aid, removeAidResponse);
                if (removeAidResponse.statusCode != 0 && removeAidResponse.statusCode != 61024) {
                    Timber.w("Failed to delete CTLS Application Data: %s. Status Code %s", aid, removeAidResponse.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully delete CTLS application data: %s", aid);
                }
            }
            for (IdTechApplicationData applicationData : contactless) {
                Timber.i("Adding CTLS Application Data: %s", applicationData.getAid());
                byte[] tlvDataArray = applicationData.getTlvData();
                ResDataStruct setResponse = new ResDataStruct();
                neoDevice.ctls_setApplicationData(tlvDataArray, setResponse);
                if (setResponse.statusCode != 0) {
                    Timber.w("Failed to add CTLS Application Data: %s. Status Code %s", applicationData.getAid(), setResponse.statusCode);
                    abortConfiguration();
                    return;
                } else {
                    Timber.i("Successfully added CTLS Application Data: %s", applicationData.getAid());
                }
            }
        } catch (IdTechConfigurationException e) {
            Timber.w(e, "Failed to configure. Error %s", e.getIdTechConfigurationErrorCode());
            abortConfiguration();
            return;
        } catch (NullPointerException e) {
            Timber.w(e, "Failed to configure. Error %s", e.getMessage());
            abortConfiguration();
            return;
        }
        stateManager.setCurrentState(IdTechStateManager.State.Idle);
        onConfigurationResult(true, null);
    }

    /**
     * Reports IncompatibleDeviceConfiguration and closes the link only while still connected. If
     * the link is already gone, this method reports nothing.
     */
    private void abortConfiguration() {
        if (isConnected()) {
            onConfigurationResult(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);
            closeConnection();
        }
    }

    /**
     * Unlike configure, this also accepts the Connecting state.
     */
    @Override
    protected void startGetPinPadInformation() throws PaymentDeviceException {
        synchronized (configLock) {
            if (stateManager.getCurrentState() != IdTechStateManager.State.Idle
                    && stateManager.getCurrentState() != IdTechStateManager.State.NotConnected
                    && stateManager.getCurrentState() != IdTechStateManager.State.Connecting) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.DeviceBusy);
            }
            stateManager.setCurrentState(IdTechStateManager.State.CheckingPinPadInfo);
        }
        actionQueue.enqueue(new PinPadAction(ActionType.GetPinPadInformation));
    }

    /**
     * Runs on its own thread, so the action thread is free as soon as the request is made. The
     * firmware version, serial number and device tree are read in that order, and any failure
     * skips the rest and reports PinPadInformationUnavailable. The result is reported, and the
     * state returned to Idle, only if the link is still up; a failure then also closes the
     * connection.
     */
    private void requestPinPadInfo() {
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                PaymentDeviceErrorCode deviceErrorCode = null;
                try {
                    Timber.i("Getting pin pad info");
                    deviceStatus.setMake(DeviceConstants.MANUFACTURER);
                    deviceStatus.setModel(DeviceConstants.DEVICE_MODEL);
                    deviceStatus.setFirmwareName("VP3350 FW");
                    String firmwareVersion = queryFirmwareVersion();
                    deviceStatus.setFirmwareVersion(firmwareVersion);
                    String serialNumber = querySerialNumber();
                    deviceStatus.setSerialNumber(serialNumber);
                    String deviceTree = queryDeviceTreeVersion();
                    String deviceRevision = createDeviceRevision(deviceStatus.getFirmwareVersion(), deviceTree);
                    deviceStatus.setDeviceRevision(deviceRevision);
                    setTerminalProperties();
                    success = true;
                } catch (Exception e) {
                    Timber.w(e, "Failed to get pin pad info");
                    deviceErrorCode = PaymentDeviceErrorCode.PinPadInformationUnavailable;
                } finally {
                    if (isConnected()) {
                        stateManager.setCurrentState(IdTechStateManager.State.Idle);
                        onPinPadInfoResult(success, deviceErrorCode);
                        if (!success) {
                            closeConnection();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Builds the revision from a prefix chosen by the device-tree text and a suffix chosen by the
     * last two firmware characters. PRJ_C is tested first, so a tree containing it gives BLE even
     * if it also contains PRJ_F. A null or empty tree leaves the prefix empty. Firmware ending in
     * .T or .S gives -SRED; ending in .D, or with no dot in its last two characters, gives
     * -NON-SRED. A PRJ_F tree with firmware ending 23 gives USB-NON-SRED, while an empty tree with
     * .S gives -SRED.
     */
    public String createDeviceRevision(String firmware, String deviceTree) throws Exception {
        if (firmware == null || firmware.isEmpty()) {
            throw new Exception("Firmware version is null or empty when trying to create device revision");
        }
        Timber.d("Device tree: %s", deviceTree);
        String deviceRevisionPrefix = "";
        if (deviceTree != null && !deviceTree.isEmpty()) {
            if (deviceTree.contains("PRJ_C")) {
                deviceRevisionPrefix = "BLE";
            } else if (deviceTree.contains("PRJ_F")) {
                deviceRevisionPrefix = "USB";
            } else if (deviceTree.contains("PRJ_A")) {
                deviceRevisionPrefix = "USB-FW-A";
            } else {
               throw new Exception("Unrecognised device tree " + deviceTree + ", when trying to create device revision");
            }
        }
        String deviceRevision;
        String firmwareSuffix = firmware.substring(firmware.length() - 2);
        if (firmwareSuffix.equals(".T") || firmwareSuffix.equals(".S")) {
            deviceRevision = deviceRevisionPrefix + "-SRED";
        } else if (firmwareSuffix.equals(".D") || !firmwareSuffix.contains(".")) {
            deviceRevision = deviceRevisionPrefix + "-NON-SRED";
        } else {
            throw new Exception("Unrecognised firmware suffix " + firmwareSuffix + ", when trying to create device revision");
        }
        Timber.d("Device revision: %s", deviceRevision);
        return deviceRevision;
    }

    /**
     * Fills a StringBuilder through the SDK's out-parameter call. A null device, or a non-zero
     * code, throws with the SDK's text for that code. getFirmwareFilesToUpdate also checks the
     * result for an empty string.
     */
    protected String queryFirmwareVersion() throws Exception {
        if (neoDevice == null) {
            throw new Exception("Device is not connected");
        }
        StringBuilder firmwareString = new StringBuilder();
        int response = neoDevice.device_getFirmwareVersion(firmwareString);
        if (response != 0) {
            throw new Exception("Device Response " + neoDevice.device_getResponseCodeString(response));
        }
        return firmwareString.toString();
    }

    /**
     * Same pattern as queryFirmwareVersion, for the serial number.
     */
    protected String querySerialNumber() throws Exception {
        if (neoDevice == null) {
            throw new Exception("Device is not connected");
        }
        StringBuilder serial = new StringBuilder();
        int response = neoDevice.config_getSerialNumber(serial);
        if (response != 0) {
            throw new Exception("Device Response " + neoDevice.device_getResponseCodeString(response));
        }
        return serial.toString();
    }

    /**
     * Same pattern, for the device-tree version that createDeviceRevision uses to choose its
     * prefix.
     */
    protected String queryDeviceTreeVersion() throws Exception {
        if (neoDevice == null) {
            throw new Exception("Device is not connected");
        }
        StringBuilder deviceTree = new StringBuilder();
        int response = neoDevice.device_getDeviceTreeVersion(deviceTree);
        if (response != 0) {
            throw new Exception("Get Device Tree Response " + neoDevice.device_getResponseCodeString(response));
        }
        return deviceTree.toString();
    }

    /**
     * Selects the USB reader at deviceNumber, and sets generation 3 only if that type was
     * accepted. It then sets Connecting and clears the disconnected flag before listening, so the
     * connect callback passes the check in onConnected and isConnected can become true. Listening
     * starts on a new thread, and the outcome arrives only through onConnected or onDisconnected.
     */
    @Override
    protected void connectUsb(int port) throws PaymentDeviceException {
        Timber.i("connect to pin pad");
        if (neoDevice.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, deviceNumber)) {
            neoDevice.device_setNEOGen(3);
        }
        stateManager.setCurrentState(IdTechStateManager.State.Connecting);
        disconnected = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                neoDevice.registerListen();
            }
        }).start();
    }

    /**
     * Closes the BLE device kept from the last close, rebuilds the SDK object if a close nulled
     * it, and sets Connecting before the search thread starts. That thread searches for
     * deviceName, passing 5000 when the timeout argument is 0. It then waits on connectionLock up
     * to connectionTimeoutMilliseconds for onConnected; a value of 0 waits until notified. If the
     * state is still not Idle afterwards, TimeOut is reported and the state is left unchanged.
     * Search codes 1 to 5 map to specific errors, and any other non-zero code maps to General.
     */
    @Override
    protected void connectBle(BluetoothManager bluetoothManager, int searchTimeoutSeconds, int connectionTimeoutMilliseconds) {
        Timber.i("Connecting to pin pad");
        closeLastBleConnection();
        disconnected = false;
        if (neoDevice == null) {
            initSdk(context);
        }
        stateManager.setCurrentState(IdTechStateManager.State.Connecting);
        new Thread() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    if (neoDevice.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
                        neoDevice.device_setNEOGen(3);
                    }
                    int searchStatus = neoDevice.device_enableBLESearch(neoDevice.device_getDeviceType(), deviceName, searchTimeoutSeconds == 0 ? 5000 : searchTimeoutSeconds);
                    switch (searchStatus) {
                        case 0:
                            Timber.i("BLE search successful");
                            if (stateManager.getCurrentState() != IdTechStateManager.State.Idle) {
                                try {
                                    connectionLock.wait(connectionTimeoutMilliseconds);
                                } catch (InterruptedException e) {
                                    Timber.w(e,"Connection Timeout Interrupted");
                                }
                            }
                            // Checked again after the wait, because wait also returns on timeout
                            // or a spurious wakeup.
                            if (stateManager.getCurrentState() != IdTechStateManager.State.Idle) {
                                Timber.w("BLE search timed out");
                                onConnectionResult(false, PaymentDeviceErrorCode.TimeOut);
                            }
                            break;
                        case 1:
                            onConnectionResult(false, PaymentDeviceErrorCode.InvalidDevice);
                            break;
                        case 2:
                            onConnectionResult(false, PaymentDeviceErrorCode.BluetoothNotSupported);
                            break;
                        case 3:
                            onConnectionResult(false, PaymentDeviceErrorCode.DeviceBusy);
                            break;
                        case 4:
                            onConnectionResult(false, PaymentDeviceErrorCode.BluetoothNotEnabled);
                            break;
                        case 5:
                            onConnectionResult(false, PaymentDeviceErrorCode.DeviceNotPaired);
                            break;
                        default:
                            onConnectionResult(false, PaymentDeviceErrorCode.General);
                            break;
                    }
                }
            }
        }.start();
    }

    /**
     * Every call ends in NotConnected and onConnectionClosed, even when no SDK object is left to
     * disconnect.
     */
    @Override
    void closeConnection() {
        Timber.i("Close connection");
        synchronized (closeLock) {
            if (neoDevice != null) {
                disconnectDevice();
            }
            stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
            onConnectionClosed();
        }
    }

    /**
     * Same teardown as closeConnection, but without closeLock or the listener call.
     * runFirmwareUpdate uses it so that a failed update is reported only as a configuration
     * result.
     */
    @Override
    void closeConnectionSilently() {
        Timber.i("Close connection without listener call");
        if (neoDevice != null) {
            disconnectDevice();
        }
        stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
    }

    /**
     * A BLE reader is disconnected and released only while it is still connected, but a USB reader
     * is always unregistered and released. The BLE object is kept in lastBleDevice so the next
     * connectBle, or an unexpected connect, can close it. neoDevice is then nulled so a later
     * connectBle builds a fresh one. An IllegalArgumentException from the SDK is logged and the
     * teardown continues.
     */
    private void disconnectDevice() {
        try {
            if (neoDevice.device_getDeviceType().equals(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && isConnected()) {
                neoDevice.device_disconnectBLE();
                neoDevice.unregisterListen();
                neoDevice.release();
            } else if (neoDevice.device_getDeviceType().equals(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
                neoDevice.unregisterListen();
                neoDevice.release();
            }
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Error closing connection");
        }
        if (connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
            lastBleDevice = neoDevice;
        }
        neoDevice = null;
    }

    /**
     * Disconnects and releases the kept device only if the SDK still reports it as a connected BLE
     * reader. It then always forgets the device, so each kept device is handled at most once.
     */
    void closeLastBleConnection() {
        if (lastBleDevice == null) {
            Timber.d("No last device to close");
            return;
        }
        Timber.i("Close last BLE connection");
        try {
            if (lastBleDevice.device_getDeviceType().equals(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && lastBleDevice.device_isConnected()) {
                lastBleDevice.device_disconnectBLE();
                lastBleDevice.unregisterListen();
                lastBleDevice.release();
            }
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Error closing last BLE connection");
        }
        lastBleDevice = null;
    }

    /**
     * All three conditions must hold. Because the flag is checked, the result turns false as soon
     * as onDisconnected runs, even before the SDK notices, and that is what ends the action
     * thread's loop.
     */
    @Override
    boolean isConnected() {
        return neoDevice != null && !disconnected && neoDevice.device_isConnected();
    }

    /**
     * Only Idle may start a transaction; otherwise the error goes to onTransactionError and
     * nothing is queued. The per-transaction fields are reset before the StartTransaction action,
     * which beginTransaction handles on the action thread.
     */
    @Override
    protected void startTransaction() {
        synchronized (configLock) {
            if (stateManager.getCurrentState() != IdTechStateManager.State.Idle) {
                onTransactionError(TransactionErrorCode.UnableToStartPinpadTransaction);
                return;
            }
            deferredAuthRequested = false;
            applications = null;
            stateManager.setCurrentState(IdTechStateManager.State.StartingTransaction);
        }
        tacDenialList = null;
        transactionCounter = 0;
        actionQueue.enqueue(new PinPadAction(ActionType.StartTransaction));
    }

    /**
     * A transaction with no interface enabled fails at once and returns to Idle. A delayedOnline
     * transaction reads magstripe only, control byte 1; otherwise each enabled interface sets its
     * bit. Fallback is switched on through the SDK's static setting before the prompt.
     */
    private void beginTransaction() {
        Timber.i("Begin transaction");
        onTransactionUpdate(TransactionUpdate.StartingTransaction);
        IDT_NEO2.emv_allowFallback(true);
        if (!properties.isMsrEnabled() && !properties.isContactEnabled() && !properties.isContactlessEnabled()) {
            onTransactionError(TransactionErrorCode.NoInterfacesEnabled);
            stateManager.setCurrentState(IdTechStateManager.State.Idle);
            return;
        }
        if (transactionFlags.delayedOnline) {
            promptForCard(buildInterfaceControl(true, false, false));
        } else {
            promptForCard(buildInterfaceControl(properties.isMsrEnabled(), properties.isContactEnabled(), properties.isContactlessEnabled()));
        }
    }

    /**
     * Switches a failed chip read to magstripe. It cancels the device transaction if asked, then
     * waits up to 30 s, polling every second, for the card to be removed before prompting on the
     * magstripe interface only. A timeout adds TimeOutError and an interrupt adds
     * TransactionAbortedError; both end the transaction through a TransactionTerminated action.
     * With magstripe disabled, no wait happens and the transaction ends with the
     * fallback-not-possible error.
     */
    private void processMsrFallback(boolean cancelRequired) {
        Timber.i("Begin MSR Fallback transaction");
        if (cancelRequired) {
            neoDevice.device_cancelTransaction();
        }
        if (properties.isMsrEnabled()) {
            transactionFlags.msrFallback = true;
            cardRemovalWaiter = new CardRemovalWaiter();
            onTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
            try {
                if (!cardRemovalWaiter.waitForCardRemoval(30000, 1000)) {
                    transactionErrors.add(TransactionErrorCode.TimeOutError);
                    actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
                    return;
                }
            } catch (InterruptedException e) {
                transactionErrors.add(TransactionErrorCode.TransactionAbortedError);
                actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
                return;
            }
            onUserNotification(UserNotification.MSRFallback);
            if (properties.isMsrEnabled() || properties.isContactEnabled() || properties.isContactlessEnabled()) {
                promptForCard(buildInterfaceControl(properties.isMsrEnabled(), false, false));
            } else {
                onTransactionError(TransactionErrorCode.NoInterfacesEnabled);
                stateManager.setCurrentState(IdTechStateManager.State.Idle);
            }
        } else {
            transactionErrors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
        }
    }

    /**
     * Rewrites tag DF8121 in contactless configuration group 128 and keeps the value it replaced
     * in tacDenialList when none is saved yet, so completeApproved and completeDeclined can write
     * it back when the transaction ends. If the group has no DF8121, the upload is unchanged and
     * nothing is saved.
     * Contact magstripe transactions skip the change entirely, and a failed group read leaves the
     * device untouched.
     */
    private void updateMastercardTacDenial(ArrayList<Integer> updateTacDenialCodes) {
        if (interfaceType == InterfaceType.ContactMag) {
            Timber.d("Not updating Mastercard contactless TAC Denial for refund as we are using contact mag");
            return;
        }
        IdTechConfigurationGenerator generator = new IdTechConfigurationGenerator(properties);
        ResDataStruct contactlessMaestroConfig = new ResDataStruct();
        int response = neoDevice.ctls_getConfigurationGroup(128, contactlessMaestroConfig);
        if (response != 0) {
            Timber.w("Failed to get Mastercard contactless configuration group; Error code: %s", response);
            return;
        }
        int index = 0;
        ArrayList<HexConverter.TlvData> contactlessMaestroConfigTLV = new ArrayList<>(HexConverter.parseTlv(contactlessMaestroConfig.resData, 0, contactlessMaestroConfig.resData.length));
        ArrayList<HexConverter.TlvData> newMasterCardData = new ArrayList<>();
        // Entries are copied in their original order and only DF8121 values are swapped. Every
        // DF8121 entry is replaced, but only the first one's old value is saved.
        while (index < contactlessMaestroConfigTLV.size()) {
            if (contactlessMaestroConfigTLV.get(index).getTag().equalsIgnoreCase("DF8121")) {
                if (tacDenialList == null) {
                    tacDenialList = contactlessMaestroConfigTLV.get(index).getValueList();
                }
                newMasterCardData.add(new HexConverter.TlvData("DF8121", updateTacDenialCodes));
            } else {
                newMasterCardData.add(contactlessMaestroConfigTLV.get(index));
            }
            index++;
        }
        String hexToUpload = generator.getIDTechTlvHex(newMasterCardData);
        byte[] data = Common.getByteArray(hexToUpload);
        int retCode = neoDevice.ctls_setConfigurationGroup(data, new ResDataStruct());
        if (retCode != 0) {
            Timber.w("Failed to updatd Mastercard contactless TAC Denial for refund; Error code: %s", retCode);
        } else {
            Timber.d("Updated Mastercard contactless TAC Denial for refund");
        }
    }

    /**
     * Starts the reader's card prompt; on success only CardEntryPrompted is reported here. Account
     * verification and card-detail reads always use amount 0. The amount string is formatted with
     * the currency exponent and then parsed to a double. A refund first rewrites the DF8121 group
     * value and passes 32 instead of 0 as the third argument, while both paths pass 30. A failed
     * start returns to Idle, reporting ConfigurationError for 61024 and TransactionAbortedError
     * for any other code.
     */
    private void promptForCard(byte[] controlByte) {
        Timber.i("Prompting for card");
        stateManager.setCurrentState(IdTechStateManager.State.PromptingForCard);
        transactionFlags.terminationAllowed = true;
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION || transactionFlags.gettingCardDetails) {
            amount = "0";
        }
        int returnCode;
        if (transactionType == TransactionTypeEnum.REFUND) {
            updateMastercardTacDenial(HexConverter.toIntList("FFFFFFFFFF"));
            returnCode = neoDevice.device_startTransaction(Double.parseDouble(CardDataUtils.formatAmountForDevice(amount, properties.getCurrency().getExponent(), amountFormat)), 0.0, 32, 30, controlByte);
        } else {
            returnCode = neoDevice.device_startTransaction(Double.parseDouble(CardDataUtils.formatAmountForDevice(amount, properties.getCurrency().getExponent(), amountFormat)), 0.0, 0, 30, controlByte);
        }

        if (returnCode == 0) {
            onTransactionUpdate(TransactionUpdate.CardEntryPrompted);
        } else {
            Timber.w("Failed to start transaction with error: %s", neoDevice.device_getResponseCodeString(returnCode));
            if (returnCode == 61024) {
                onTransactionError(TransactionErrorCode.ConfigurationError);
            } else {
                onTransactionError(TransactionErrorCode.TransactionAbortedError);
            }
            stateManager.setCurrentState(IdTechStateManager.State.Idle);
        }
    }

    // Bit 0: MSR, bit 1: contactless, bit 2: contact EMV
    private byte[] buildInterfaceControl(boolean msr, boolean emv, boolean ctls) {
        // Worked example: msr true, emv false and ctls true give 1 plus 2, which is 3. All three
        // enabled give 7. The byte becomes the value of TLV tag DFEF37 before it reaches
        // device_startTransaction.
        byte controlByte = (byte) (msr ? 1 : 0);
        if (ctls) {
            controlByte += (byte) 2;
        }
        if (emv) {
            controlByte += (byte) 4;
        }
        byte[] value = new byte[]{controlByte};
        return TlvEncoder2.encode(new TlvBlock(0xDFEF37, value));
    }

    /**
     * Holds the current waiter's lock while replying, so the reply cannot interleave with a
     * removal poll that also holds it. selectApplication created this waiter. The application's
     * priority, narrowed to a byte, is sent as the choice.
     */
    private void sendSelectedApplication(Application selectedApplication) {
        synchronized (cardRemovalWaiter.lock) {
            neoDevice.emv_lcdControlResponse((byte) 0x01, (byte) selectedApplication.getPriority());
        }
    }

    /**
     * Answers the reader's language prompt with fixed values, then restores the previous state, or
     * NotConnected when there is none.
     */
    private void selectLanguage() {
        Timber.i("Language selection");
        stateManager.setCurrentState(IdTechStateManager.State.LanguageSelection);
        neoDevice.emv_lcdControlResponse((byte) 0x08, (byte) 0x01);
        stateManager.setCurrentState(stateManager.getLastState() != null ? stateManager.getLastState() :
                IdTechStateManager.State.NotConnected);
    }

    /**
     * The card tags are stored before any check, so even a rejected read adds its data. A read
     * that arrives while a callback is pending ends the transaction with TimeOutError. The tags
     * are then re-keyed for checkSignatureRequired: an ID of 0x9F34 becomes 9f34, with its value
     * as a list of byte values. ATM-only cards end the transaction. Other reads go to offline
     * approval when the offline flag is set, and to online authorisation otherwise.
     */
    private void processEmvCardRead(IDTEMVData emvData) {
        Boolean tagsCreated = applyEmvTags(emvData);
        if (stateManager.getCurrentState() == IdTechStateManager.State.Callback) {
            transactionErrors.add(TransactionErrorCode.TimeOutError);
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
            return;
        }
        Timber.i("Processing EMV card read");
        stateManager.setCurrentState(IdTechStateManager.State.EmvCardRead);
        if (!tagsCreated) {
            Timber.w("Unable to create encrypted card details");
            neoDevice.device_cancelTransaction();
            transactionErrors.add(TransactionErrorCode.RequestEncryptionFailed);
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
            return;
        }
        if (transactionFlags.gettingCardDetails) {
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteGetCardDetails));
            return;
        }
        Hashtable<String, ArrayList<Integer>> tlvTags = new Hashtable<>();
        for (ICCTag tag : iccTags) {
            tlvTags.put(tag.getID().replace("0x", "").toLowerCase(), HexConverter.toIntList(tag.getValue()));
        }
        checkSignatureRequired(tlvTags);
        if (CardDataUtils.isAtmOnly(CardDataUtils.getServiceCode(iccTags))) {
            transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
            return;
        }
        if (transactionFlags.offline) {
            actionQueue.enqueue(new PinPadAction(ActionType.ProcessOfflineApproved));
        } else {
            actionQueue.enqueue(new PinPadAction(ActionType.OnlineAuthorisation));
        }
    }

    /**
     * Fills maskedPan from tag 5A and track2 from tag 57 of the masked map when they are present.
     * It then masks whatever those fields hold, including values set earlier from FF8105. A null
     * map skips straight to the masking.
     */
    private void extractCardData(Map<String, byte[]> tlvTags) {
        if (tlvTags != null) {
            if (tlvTags.get("5A") != null) {
                byte[] panData = tlvTags.get("5A");
                maskedPan = CardDataUtils.formatMaskedPan(HexConverter.toHexString(panData, panData.length), 6);
            }
            if (tlvTags.get("57") != null) {
                byte[] track2Data = tlvTags.get("57");
                track2 = CardDataUtils.formatMaskedTrack2(HexConverter.toHexString(track2Data, track2Data.length));
            }
        }
        if (maskedPan != null) {
            maskedPan = maskPan(maskedPan);
        }
        if (track2 != null) {
            track2 = maskPan(track2);
        }
    }

    /**
     * Only a lowercase c is replaced; an uppercase C is left as it is.
     */
    private String maskPan(String pan) {
        return pan.replace("c", "*");
    }

    /**
     * A swipe is handled only during a card prompt; in any other state it is ignored. A DFEE25
     * value of 3012 ends the transaction as SwipeReadFailure. Encrypted track 2, the KSN and clear
     * track 2 must all be present, or CardDetailsUnavailable ends the transaction. Track 1, when
     * present, supplies the cardholder names. Setting cardDetailsCaptured stops storeTags from
     * reporting the card details a second time. A card-detail read stops here, while a transaction
     * is refused for ATM-only service codes or otherwise goes online.
     */
    private void processMagstripeCardRead(IDTMSRData idtMsrData) {
        Timber.i("Processing Magstripe Card Read");
        if (stateManager.getCurrentState() != IdTechStateManager.State.PromptingForCard) {
            Timber.w("Received Magstripe Card Read outside of a transaction");
            return;
        }
        onTransactionUpdate(TransactionUpdate.CardSwiped);
        stateManager.setCurrentState(IdTechStateManager.State.MagstripeCardRead);
        interfaceType = InterfaceType.ContactMag;
        clearCardData();
        if (idtMsrData.unencryptedTags != null) {
            byte[] statusCodeBytes = idtMsrData.unencryptedTags.get("DFEE25");
            if (HexConverter.toHexString(statusCodeBytes, 2).equalsIgnoreCase("3012")) {
                transactionErrors.add(TransactionErrorCode.SwipeReadFailure);
                actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
                return;
            }
        }
        if ((idtMsrData.encTrack2 == null) || (idtMsrData.KSN == null) || (idtMsrData.track2 == null)) {
            Timber.w("Failed to retrieve magstripe data");
            transactionErrors.add(TransactionErrorCode.CardDetailsUnavailable);
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
            return;
        }
        encryptedTrack2 = HexConverter.toHexString(idtMsrData.encTrack2, idtMsrData.encTrack2.length);
        track2 = idtMsrData.track2;
        ksn = HexConverter.toHexString(idtMsrData.KSN, idtMsrData.KSN.length);
        maskedPan = CardDataUtils.panFromTrack2(idtMsrData.track2);
        if (idtMsrData.track1 != null) {
            track1 = idtMsrData.track1;
            cardholderName = CardDataUtils.cardholderNameFromTrack1(idtMsrData.track1);
            cardholderFirstName = CardDataUtils.firstNameFrom(cardholderName);
            cardholderLastName = CardDataUtils.lastNameFrom(cardholderName);
        }
        expiryDate = ChipDnaMobileUtils.expiryDateFromTrack2(idtMsrData.track2);
        onCardDetails(maskedPan, track2, expiryDate, true, null);
        transactionFlags.cardDetailsCaptured = true;
        if (transactionFlags.gettingCardDetails) {
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteGetCardDetails));
        } else {
            if (CardDataUtils.isAtmOnly(CardDataUtils.getServiceCodeFromTrack2(idtMsrData.track2))) {
                transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
                actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
                return;
            }
            actionQueue.enqueue(new PinPadAction(ActionType.OnlineAuthorisation));
        }
    }

    /**
     * When a signature is required, capture is enabled and no signature is held yet, capture runs
     * first. If capture fails, the result is Declined and the routing below runs without going
     * online. Otherwise performOnlineAuthorisation fills authResponse and the result picks the
     * next action. Chip cards complete on the device, and a missing or empty result declines,
     * except that an empty swipe result goes to magstripe offline. Approved, partial and declined
     * results each go to their own action, and onlineProcessed is then set.
     */
    private void processOnlineAuthorisation() {
        if (transactionFlags.signatureRequired && properties.isSignatureCaptureEnabled() && signature == null) {
            if (!runSignatureCapture()) {
                transactionResult = TransactionResultEnum.Declined;
                if (expiryDate == null && authResponse != null && authResponse.getExpiryDate() != null) {
                    expiryDate = authResponse.getExpiryDate();
                }
                if (interfaceType == InterfaceType.ContactEMV) {
                    completeEmvTransaction();
                } else if (authResponse == null) {
                    actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                } else if (interfaceType == InterfaceType.ContactMag && authResponse.getOnlineResult() == OnlineResult.Empty) {
                    actionQueue.enqueue(new PinPadAction(ActionType.ProcessMagstripeOffline));
                } else if (authResponse.getOnlineResult() == OnlineResult.Empty) {
                    actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                } else if (authResponse.getOnlineResult() == OnlineResult.Approved) {
                    actionQueue.enqueue(new PinPadAction(ActionType.ProcessOnlineApproved));
                } else if (authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                    actionQueue.enqueue(new PinPadAction(ActionType.ProcessPartialApproval));
                } else if (authResponse.getOnlineResult() == OnlineResult.Declined) {
                    transactionResult = TransactionResultEnum.Declined;
                    actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                }
                transactionFlags.onlineProcessed = true;
                return;
            }
        }
        Timber.i("Processing online");
        stateManager.setCurrentState(IdTechStateManager.State.OnlineAuthorisation);
        performOnlineAuthorisation();
        transactionErrors.addAll(authResponse.getErrors());
        Timber.i("Processing online complete");
        if (expiryDate == null && authResponse != null && authResponse.getExpiryDate() != null) {
            expiryDate = authResponse.getExpiryDate();
        }
        if (interfaceType == InterfaceType.ContactEMV) {
            completeEmvTransaction();
        } else if (authResponse == null) {
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        } else if (interfaceType == InterfaceType.ContactMag && authResponse.getOnlineResult() == OnlineResult.Empty) {
            actionQueue.enqueue(new PinPadAction(ActionType.ProcessMagstripeOffline));
        } else if (authResponse.getOnlineResult() == OnlineResult.Empty) {
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        } else if (authResponse.getOnlineResult() == OnlineResult.Approved) {
            actionQueue.enqueue(new PinPadAction(ActionType.ProcessOnlineApproved));
        } else if (authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
            actionQueue.enqueue(new PinPadAction(ActionType.ProcessPartialApproval));
        } else if (authResponse.getOnlineResult() == OnlineResult.Declined) {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        }
        transactionFlags.onlineProcessed = true;
    }

    /**
     * Ignored once the transaction is back in Idle. The tags from the device's final data are
     * merged, and signature verification can still turn the approval into a decline.
     */
    private void processApprovedOnline(IDTEMVData emvData) {
        Timber.i("Process approved online");
        if (stateManager.getCurrentState() == IdTechStateManager.State.Idle) {
            Timber.w("Transaction already completed, no need to process approved online");
            return;
        }
        applyEmvTags(emvData);
        if (!verifySignature()) {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
            return;
        }
        transactionResult = TransactionResultEnum.Approved;
        actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
    }

    /**
     * Stores the swipe's tags, then runs the shared decline path with no EMV data to add.
     */
    private void completeMsrDeclined(IDTMSRData idtMsrData) {
        applyMsrTags(idtMsrData);
        completeDeclined(null);
    }

    /**
     * A refund is sent online, as a tapped card, when its PAN's first six characters map to
     * CardSchemeID.MasterCard and ICC tags exist. Anything else retries the contactless prompt
     * with the device transaction cancelled. That includes an exception, such as a PAN shorter
     * than six characters.
     */
    private void checkMastercardRefundOrReset(IDTEMVData emvData) {
        applyEmvTags(emvData);
        if (transactionType == TransactionTypeEnum.REFUND) {
            try {
                if (maskedPan != null && iccTags != null && !iccTags.isEmpty() && CardSchemeID.fromPanPrefix(maskedPan.substring(0, 6)) == CardSchemeID.MasterCard) {
                    onTransactionUpdate(TransactionUpdate.CardTapped);
                    getActionQueue().enqueue(new PinPadAction(ActionType.OnlineAuthorisation));
                    return;
                }
            } catch (Exception e) {
                Timber.w("Error creating transaction data. Just continue.");
            }
        }
        getActionQueue().enqueue(new PinPadAction(ActionType.ResetContactlessCardInterface, true));
    }

    /**
     * Decides a swipe that received no online result. Account verification always declines with
     * its own error. Outside delayedOnline, the checks run in this order. A sale with offline
     * disallowed declines, and an invalid expiry declines. An amount below an enabled floor limit
     * is settled by signature verification. Next comes deferred authorisation if allowed, then
     * forced acceptance if enabled and not blocked, and otherwise a decline. Under delayedOnline,
     * signature verification alone decides.
     */
    private void processMagstripeOffline() {
        Timber.i("Process Magstripe Offline");
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            transactionErrors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
            return;
        }
        if (!transactionFlags.delayedOnline) {
            if (!properties.isOfflineAllowed() && transactionType == TransactionTypeEnum.SALE) {
                transactionResult = TransactionResultEnum.Declined;
                actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                return;
            }
            if (!isExpiryDateValid(expiryDate)) {
                transactionResult = TransactionResultEnum.Declined;
                actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                return;
            }
            String formattedPan = CardDataUtils.formatAmount(amount, properties.getCurrency().getExponent(), amountFormat);
            if (properties.isFloorLimitEnabled() && TransactionUtils.isBelowFloorLimit(formattedPan, properties.getFloorLimit())) {
                if (verifySignature()) {
                    transactionFlags.approved = true;
                    transactionResult = TransactionResultEnum.Approved;
                    transactionFlags.offline = true;
                    actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
                    return;
                }
                transactionResult = TransactionResultEnum.Declined;
                actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                return;
            }
            if (isDeferredAuthAllowed()) {
                actionQueue.enqueue(new PinPadAction(ActionType.ProcessDeferredAuth));
                return;
            }
            if (properties.isForcedAcceptanceEnabled() && !transactionFlags.forcedAcceptanceBlocked) {
                actionQueue.enqueue(new PinPadAction(ActionType.ProcessForcedAcceptance));
                return;
            } else {
                transactionResult = TransactionResultEnum.Declined;
                actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
                return;
            }
        }

        if (verifySignature()) {
            transactionResult = TransactionResultEnum.Approved;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
        } else {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        }
    }

    /**
     * Marks the transaction as deferred and offline before anything else, and sets
     * deferredAuthRequested so completeDeclined cannot offer deferred authorisation again. On
     * approval, the errors collected so far are cleared, so the result carries none of them.
     */
    private void processDeferredAuth() {
        Timber.i("Process deferred auth");
        transactionFlags.terminationAllowed = true;
        transactionFlags.deferredAuth = true;
        transactionFlags.offline = true;
        deferredAuthRequested = true;
        if (CardDataUtils.isAtmOnly(CardDataUtils.getServiceCode(iccTags))) {
            transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
            return;
        }
        verifySignature();
        if (runDeferredAuthCallback()) {
            transactionErrors.clear();
            transactionFlags.offline = true;
            transactionFlags.approved = true;
            transactionResult = TransactionResultEnum.Approved;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
        } else {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        }
    }

    /**
     * Same flow as processDeferredAuth but uses the forced-acceptance callback and has no ATM-only
     * check. It too sets deferredAuthRequested, which blocks both offline routes in
     * completeDeclined.
     */
    private void processForcedAcceptance() {
        Timber.i("Process forced acceptance");
        transactionFlags.terminationAllowed = true;
        transactionFlags.forcedAcceptance = true;
        deferredAuthRequested = true;
        verifySignature();
        if (runForcedAcceptanceCallback()) {
            transactionErrors.clear();
            transactionFlags.offline = true;
            transactionFlags.approved = true;
            transactionResult = TransactionResultEnum.Approved;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
        } else {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        }
    }

    /**
     * While the callback waits, the state is Callback, so a card read arriving meanwhile ends the
     * transaction and a terminate request only records an error. After termination, the callback
     * is skipped and the current deferredAuthApproved value is returned without asking. The
     * previous state then comes back from getLastState, or NotConnected if there is none.
     */
    private boolean runDeferredAuthCallback() {
        Timber.i("Deferred auth callback");
        stateManager.setCurrentState(IdTechStateManager.State.Callback);
        synchronized (callbackLock) {
            if (!transactionFlags.terminated) {
                onTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
                deferredAuthCallbackActive = true;
                callbackStatus = 0;
                requestDeferredAuthorisation();
                waitForDeferredAuthorisation();
                onTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
            }
        }
        stateManager.setCurrentState(stateManager.getLastState() != null ? stateManager.getLastState() :
                IdTechStateManager.State.NotConnected);
        return transactionFlags.deferredAuthApproved;
    }

    /**
     * Mirror of runDeferredAuthCallback for forced acceptance; it returns
     * forcedAcceptanceApproved.
     */
    private boolean runForcedAcceptanceCallback() {
        Timber.i("Forced acceptance callback");
        stateManager.setCurrentState(IdTechStateManager.State.Callback);
        synchronized (callbackLock) {
            if (!transactionFlags.terminated) {
                onTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
                forcedAcceptanceCallbackActive = true;
                callbackStatus = 0;
                requestForcedAcceptance();
                waitForForcedAcceptance();
                onTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
            }
        }
        stateManager.setCurrentState(stateManager.getLastState() != null ? stateManager.getLastState() :
                IdTechStateManager.State.NotConnected);
        return transactionFlags.forcedAcceptanceApproved;
    }

    /**
     * Account verification is refused whenever the result is offline, missing or empty. A sale
     * needs offline to be allowed, and every approval must still pass signature verification.
     */
    private void processApprovedOffline(IDTEMVData emvData) {
        Timber.i("Process approved offline");
        applyEmvTags(emvData);
        if ((transactionFlags.offline || authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty)
                && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            transactionErrors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
            return;
        }
        if (!properties.isOfflineAllowed() && transactionType == TransactionTypeEnum.SALE) {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
            return;
        }
        if (!verifySignature()) {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
            return;
        }
        transactionResult = TransactionResultEnum.Approved;
        actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
    }

    /**
     * The conditions short-circuit in order. Partial approval must be enabled. Then comes
     * auto-acceptance or pre-confirmation, and the callback is asked only when neither holds. The
     * signature check comes last.
     */
    private void processPartialApproval(IDTEMVData emvData) {
        applyEmvTags(emvData);
        if (properties.isPartialApprovalEnabled() && (properties.isPartialApprovalAutoAccepted() || transactionFlags.partialApprovalPreConfirmed || partialApprovalCallback()) && verifySignature()) {
            transactionFlags.approved = true;
        }
        if (transactionFlags.approved) {
            transactionResult = TransactionResultEnum.PartialApproval;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionApproved));
        } else {
            transactionResult = TransactionResultEnum.Declined;
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
        }
    }

    /**
     * Passes the issuer's 8A, 91 and IssuerScriptData values to the chip, matching IDs
     * case-insensitively; a later duplicate overwrites an earlier one. The chip is told to finish
     * offline when there is no response or the result is empty. Codes 0 and 0x0000ee63 return
     * without queueing any action. Any other code adds ChipCompletionFailure, but only when still
     * connected with a real online result, and then declines.
     */
    private void completeEmvTransaction() {
        byte[] authCode = null;
        byte[] issuer = null;
        byte[] script = null;

        if (authResponse != null) {
            List<ICCTag> issuerData = authResponse.getIssuerTags();
            if (issuerData != null && !issuerData.isEmpty()) {
                for (ICCTag reply : issuerData) {
                    if ("0x8a".compareToIgnoreCase(reply.getID()) == 0) {
                        authCode = HexConverter.hexToBytes(reply.getValue());
                    }
                    if ("0x91".compareToIgnoreCase(reply.getID()) == 0) {
                        issuer = HexConverter.hexToBytes(reply.getValue());
                    } else if ("IssuerScriptData".compareToIgnoreCase(reply.getID()) == 0) {
                        script = HexConverter.hexToBytes(reply.getValue());
                    }
                }
            }
        }
        boolean offline = authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty;
        int result = neoDevice.emv_completeTransaction(offline, authCode, issuer, script, null);
        if (result == 0 || result == 0x0000ee63) {
            return;
        }

        Timber.w("Complete Transaction error: %s", neoDevice.device_getResponseCodeString(result));
        if (!disconnected && authResponse != null && authResponse.getOnlineResult() != OnlineResult.Empty) {
            transactionErrors.add(TransactionErrorCode.ChipCompletionFailure);
        }
        actionQueue.enqueue(new PinPadAction(ActionType.CompleteTransactionDeclined));
    }

    /**
     * Ignored once back in Idle. The completion type follows the first true flag among
     * deferredAuthApproved, offline and delayedOnline, and Conf otherwise. With offline and
     * delayedOnline both true, the type is Offline. Termination is disabled before the record is
     * built, and the DF8121 restore runs before the approval is reported.
     */
    private void completeApproved() {
        if (stateManager.getCurrentState() == IdTechStateManager.State.Idle) {
            Timber.d("Transaction already completed. Ignoring complete transaction approved.");
            return;
        }
        Timber.i("Complete transaction approved");
        stateManager.setCurrentState(IdTechStateManager.State.CompletingTransaction);
        transactionFlags.terminationAllowed = false;
        transactionFlags.approved = true;
        OnlineDataType onlineDataType = (transactionFlags.deferredAuthApproved ? OnlineDataType.DeferredAuth : (transactionFlags.offline ? OnlineDataType.Offline : (transactionFlags.delayedOnline ? OnlineDataType.Delayed : OnlineDataType.Conf)));
        CompletionDetails completionDetails = buildCompletionDetails(onlineDataType);
        setCompletionDetails(completionDetails);
        TransactionDetails transactionDetails = createTransactionDetails(null);
        TransactionRecord transactionRecord = buildTransactionRecord(transactionDetails);
        if (tacDenialList != null) {
            // tacDenialList must be cleared after the call, not before. While it is still set,
            // updateMastercardTacDenial keeps it instead of saving the device's current DF8121
            // value, the refund one, as it restores the saved value.
            updateMastercardTacDenial(tacDenialList);
            tacDenialList = null;
        }
        onTransactionApproved();
        onTransactionFinished(transactionRecord, transactionDetails, transactionErrors);
        stateManager.setCurrentState(IdTechStateManager.State.Idle);
    }

    /**
     * A null argument stores nothing and reports success. If any of the three top-level maps is
     * null or empty, all three are taken from msr_cardData instead. The contactless flag always
     * comes from msr_cardData. The method returns false only on an IOException from storeTags.
     * processEmvCardRead checks that result; the other callers here ignore it.
     */
    protected boolean applyEmvTags(IDTEMVData emvData) {
        try {
            if (emvData == null) {
                return true;
            }
            if ((emvData.unencryptedTags == null) || emvData.unencryptedTags.isEmpty() ||
                    (emvData.maskedTags == null) || emvData.maskedTags.isEmpty() ||
                    (emvData.encryptedTags == null) || emvData.encryptedTags.isEmpty()) {
                storeTags(emvData.msr_cardData.unencryptedTags, emvData.msr_cardData.maskedTags, emvData.msr_cardData.encryptedTags, emvData.msr_cardData.isCTLS);
            } else {
                storeTags(emvData.unencryptedTags, emvData.maskedTags, emvData.encryptedTags, emvData.msr_cardData.isCTLS);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores a swipe's maps through storeTags; a null argument stores nothing and reports success.
     */
    protected boolean applyMsrTags(IDTMSRData msrData) {
        try {
            if (msrData == null) {
                return true;
            }
            storeTags(msrData.unencryptedTags, msrData.maskedTags, msrData.encryptedTags, msrData.isCTLS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the interface type from the contactless flag, collects the clear tags into one list and
     * merges it into iccTags. The nested FF8105 data is parsed with the length table below. Its
     * 57A1 and 5AA1 entries become track2 and maskedPan. Its 57C1 and 5AC1 entries are added to
     * encryptedTags under 57 and 5A unless those keys already exist. The other FF8105 entries, all
     * FF8106 entries, then the plain and masked maps become ICC tags, and a later entry with the
     * same ID wins in mergeTags.
     */
    private void storeTags(Map<String, byte[]> unencryptedTags, Map<String, byte[]> maskedTags, Map<String, byte[]> encryptedTags, boolean isCtlsTx) throws IOException {
        ArrayList<ICCTag> listToAdd;
        if (isCtlsTx) {
            interfaceType = InterfaceType.ContactlessEMV;
        } else {
            interfaceType = InterfaceType.ContactEMV;
        }
        listToAdd = new ArrayList<>();
        if ((unencryptedTags != null) && (!unencryptedTags.isEmpty())) {
            byte[] customCardData = unencryptedTags.get("FF8105");
            if ((customCardData != null) && (customCardData.length != 0)) {
                // Table passed to parseTlvWithLengths for the FF8105 parse; its keys are lowercase
                // tag IDs.
                HashMap<String, Integer> expectedLengths = new HashMap<String, Integer>() {
                    {
                        put("56", 2);
                        put("57", 2);
                        put("58", 2);
                        put("5a", 2);
                        put("5f21", 3);
                        put("5f22", 3);
                        put("5f23", 3);
                        put("9f6b", 3);
                    }
                };
                ArrayList<HexConverter.TlvData> cardData = HexConverter.parseTlvWithLengths(customCardData, 0, customCardData.length, expectedLengths);
                for (HexConverter.TlvData datum : cardData) {
                    if (datum.getTag().equalsIgnoreCase("57A1")) {
                        track2 = HexConverter.toHexString(datum.getValueBytes(), datum.getValueBytes().length);
                    } else if (datum.getTag().equalsIgnoreCase("5AA1")) {
                        maskedPan = HexConverter.toHexString(datum.getValueBytes(), datum.getValueBytes().length);
                    } else if (datum.getTag().equalsIgnoreCase("57C1") && !encryptedTags.containsKey("57")) {
                        encryptedTags.put("57", datum.getValueBytes());
                    } else if (datum.getTag().equalsIgnoreCase("5AC1") && !encryptedTags.containsKey("5A")) {
                        encryptedTags.put("5A", datum.getValueBytes());
                    } else {
                        ICCTag iccTag = new ICCTag("0x" + datum.getTag(), HexConverter.toHexString(datum.getValueBytes(), datum.getValueBytes().length));
                        listToAdd.add(iccTag);
                    }
                }
            }
            byte[] deviceCardData = unencryptedTags.get("FF8106");
            if ((deviceCardData != null) && (deviceCardData.length != 0)) {
                ArrayList<HexConverter.TlvData> deviceCardTlvs = HexConverter.parseTlv(deviceCardData, 0, deviceCardData.length);
                for (HexConverter.TlvData datum : deviceCardTlvs) {
                    ICCTag iccTag = new ICCTag("0x" + datum.getTag(), HexConverter.toHexString(datum.getValueBytes(), datum.getValueBytes().length));
                    listToAdd.add(iccTag);
                }
            }
            listToAdd.addAll(HexConverter.toIccTags(unencryptedTags));
        }
        if (maskedTags != null && !maskedTags.isEmpty()) {
            listToAdd.addAll(HexConverter.toIccTags(maskedTags));
        }
        mergeTags(listToAdd);
        // The encrypted tags are serialised into one ENCRYPTEDCARDDETAILS value. Each entry adds
        // its tag bytes, its encoded length and its value, in the map's iteration order. When the
        // total is not a multiple of four, two FF bytes are appended, so 18 bytes become 20.
        if ((encryptedTags != null) && (!encryptedTags.isEmpty())) {
            ArrayList<ICCTag> encryptedCardDetails = new ArrayList<>();
            ByteArrayOutputStream encryptedCardDataStream = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> datum : encryptedTags.entrySet()) {
                encryptedCardDataStream.write(HexConverter.hexToBytes(datum.getKey()));
                encryptedCardDataStream.write(HexConverter.encodeLength(datum.getValue().length));
                encryptedCardDataStream.write(datum.getValue());
            }
            if (encryptedCardDataStream.toByteArray().length % 4 != 0) {
                encryptedCardDataStream.write(new byte[]{(byte) 255, (byte) 255});
            }
            encryptedCardDetails.add(new ICCTag("ENCRYPTEDCARDDETAILS", HexConverter.toHexString(encryptedCardDataStream.toByteArray(), encryptedCardDataStream.size())));
            mergeTags(encryptedCardDetails);
        }
        // The expiry is taken from tag 0x5F24 whenever that tag is present, replacing any value
        // set earlier.
        for (ICCTag iccTag : iccTags) {
            if (iccTag.getID().equalsIgnoreCase("0x5F24")) {
                expiryDate = iccTag.getValue();
            }
        }
        // Card details are reported once per transaction. The first stored read fills the PAN and
        // track 2 from the masked map, derives a missing expiry and PAN from track 2, reports them
        // and sets cardDetailsCaptured.
        if (!transactionFlags.cardDetailsCaptured) {
            extractCardData(maskedTags);
            if ((expiryDate == null) && (track2 != null)) {
                expiryDate = ChipDnaMobileUtils.expiryDateFromTrack2(track2);
            }
            if ((maskedPan == null) && (track2 != null)) {
                maskedPan = CardDataUtils.panFromTrack2(track2);
            }
            onCardDetails(maskedPan, track2, expiryDate, true, null);
            transactionFlags.cardDetailsCaptured = true;
        }
    }

    /**
     * Merges by exact ID string: a new tag replaces an old one with the same ID, null entries are
     * dropped, and the list is rebuilt sorted by ID. iccTags is created even when there is nothing
     * to add, so later readers find an empty list rather than null.
     */
    private void mergeTags(ArrayList<ICCTag> newTags) {
        if (iccTags == null) {
            iccTags = new ArrayList<>();
        }
        if (newTags == null || newTags.isEmpty()) {
            return;
        }
        Map<String, ICCTag> mergedTags = new HashMap<>();
        for (ICCTag tag : this.iccTags) {
            if (tag != null)
                mergedTags.put(tag.getID(), tag);
        }
        for (ICCTag tag : newTags) {
            if (tag != null)
                mergedTags.put(tag.getID(), tag);
        }
        this.iccTags.clear();
        this.iccTags.addAll(mergedTags.values());
        Collections.sort(this.iccTags, (ICCTag o1, ICCTag o2) -> o1.getID().compareTo(o2.getID()));
    }

    /**
     * Ignored once in Idle. An account verification without a real online result only records its
     * error here. For other declines that lack a usable online result, two redirects are possible.
     * One goes to deferred authorisation, when tags exist and it is allowed and has not been
     * tried. The other goes to forced acceptance, when offline and forced acceptance are enabled,
     * the card dates are valid and it is not a refund. Otherwise a prior approval becomes a void,
     * a missing or empty result marks the transaction offline, and a response code is ensured.
     */
    private void completeDeclined(IDTEMVData emvData) {
        if (stateManager.getCurrentState() == IdTechStateManager.State.Idle) {
            Timber.d("Transaction already completed. Ignoring complete transaction declined.");
            return;
        }
        Timber.i("Complete transaction declined");
        applyEmvTags(emvData);
        stateManager.setCurrentState(IdTechStateManager.State.CompletingTransaction);
        transactionFlags.approved = false;
        transactionState = TransactionStateEnum.UnCommitted;
        if ((!transactionFlags.offline && authResponse != null && authResponse.getOnlineResult() != OnlineResult.Empty) || transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            if (!transactionFlags.terminated && (authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) && !iccTags.isEmpty() && isDeferredAuthAllowed() && !deferredAuthRequested) {
                actionQueue.enqueue(new PinPadAction(ActionType.ProcessDeferredAuth));
                return;
            }
            // Evaluated before the rest of the forced-acceptance test, so a failing date check
            // adds its error to transactionErrors even when forced acceptance would not apply. &&
            // binds tighter than ||, so each date check runs only for its own interface type.
            boolean isCardDataValid = (interfaceType == InterfaceType.ContactEMV) && isContactCardDateValid() || interfaceType.isContactless() && isContactlessCardDateValid();
            if (!transactionFlags.terminated && !transactionFlags.forcedAcceptance && (authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) &&
                    properties.isOfflineAllowed() && isCardDataValid && properties.isForcedAcceptanceEnabled() && transactionType != TransactionTypeEnum.REFUND && !deferredAuthRequested) {
                actionQueue.enqueue(new PinPadAction(ActionType.ProcessForcedAcceptance));
                return;
            }
        } else {
            transactionErrors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
        }
        transactionFlags.terminationAllowed = false;
        transactionResult = TransactionResultEnum.Declined;
        // A decline that follows an online approval, for example when signature verification fails
        // in processApprovedOnline, is recorded as a void with Void completion details.
        if (shouldVoid()) {
            transactionState = TransactionStateEnum.Void;
            CompletionDetails completionDetails = buildCompletionDetails(OnlineDataType.Void);
            setCompletionDetails(completionDetails);
        }
        if (authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) {
            transactionFlags.offline = true;
        }
        ensureResponseCode();
        // Fall forward applies only to a contactless sale that was not deferred, forced or
        // terminated and that CardDataUtils says needs it. The current data is saved first, so
        // terminateTransaction can restore it during fall forward.
        if (interfaceType.isContactless() && CardDataUtils.isFallForwardRequired(authResponse, iccTags) && !transactionFlags.deferredAuth && transactionType == TransactionTypeEnum.SALE && !transactionFlags.forcedAcceptance && !transactionFlags.terminated) {
            storeFallForwardData();
            actionQueue.enqueue(new PinPadAction(ActionType.FallForward));
            return;
        }
        // No record is built when there are no ICC tags and the swipe fields are incomplete.
        if ((iccTags == null || iccTags.isEmpty()) && (maskedPan == null || maskedPan.isEmpty() || encryptedTrack2 == null || encryptedTrack2.isEmpty())) {
            onTransactionFinished(null, null, transactionErrors);
        } else {
            transactionResult = TransactionResultEnum.Declined;
            TransactionDetails transactionDetails = createTransactionDetails(null);
            TransactionRecord transactionRecord = buildTransactionRecord(transactionDetails);
            onTransactionFinished(transactionRecord, transactionDetails, transactionErrors);
        }
        // This is the same restore as on approval. It puts back the DF8121 value saved when the
        // refund changed it, then drops it, so nothing is left to restore.
        if (tacDenialList != null) {
            updateMastercardTacDenial(tacDenialList);
            tacDenialList = null;
        }
        stateManager.setCurrentState(IdTechStateManager.State.Idle);
    }

    /**
     * The issuer's 8A value is used when it is non-empty. Otherwise one of three fixed codes is
     * chosen: one for no response, one for an empty online result and one for any other result.
     */
    private String getAuthResponseCode() {
        String authRespCode = null;
        if (authResponse != null && authResponse.getIssuerTags() != null) {
            ICCTag authResponseCodeTag = findTag(authResponse.getIssuerTags(), "0X8A");
            if (authResponseCodeTag != null && authResponseCodeTag.getValue() != null && authResponseCodeTag.getValue().length() > 0) {
                return authResponseCodeTag.getValue();
            }
        }
        if (authResponse == null) {
            authRespCode = "5A31";
        } else if (authResponse.getOnlineResult() == OnlineResult.Empty) {
            authRespCode = "5A33";
        } else {
            authRespCode = "3035";
        }
        return authRespCode;
    }

    /**
     * Adds an 8A tag only to declined chip or contactless data that has none, comparing IDs
     * case-insensitively; magstripe contact reads never get one.
     */
    private void ensureResponseCode() {
        if (iccTags != null && interfaceType != InterfaceType.ContactMag && !transactionFlags.approved) {
            if (findTag(iccTags, "0X8A") == null) {
                iccTags.add(new ICCTag("0X8A", getAuthResponseCode()));
            }
        }
    }

    /**
     * Returns the first tag whose ID matches ignoring case, or null.
     */
    private ICCTag findTag(List<ICCTag> tags, String tagId) {
        ICCTag responseCodeTag = null;
        if (tags != null) {
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase(tagId)) {
                    responseCodeTag = tag;
                    break;
                }
            }
        }
        return responseCodeTag;
    }

    /**
     * True when the host approved, fully or partially, and the transaction is not an account
     * verification; completeDeclined uses it to turn that decline into a void.
     */
    private boolean shouldVoid() {
        return authResponse != null && (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval) && transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION;
    }

    /**
     * Maps each online data type to its completion type one-to-one. For deferred or offline
     * transactions, it also sets offlineReference from the current date, the formatted amount and
     * the user reference.
     */
    private CompletionDetails buildCompletionDetails(OnlineDataType dataType) {
        CompletionDetails completionDetails = new CompletionDetails();
        OnlineData onlineData = getOnlineData(dataType);
        completionDetails.setTerminalProperties(terminalProperties);
        completionDetails.setMaskedPan(maskedPan);
        switch (dataType) {
            case Conf:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                break;
            case Offline:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Offline);
                break;
            case Delayed:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.DelayOnline);
                break;
            case DeferredAuth:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
                break;
            case Void:
                completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Void);
                break;
        }
        completionDetails.setIccTags(onlineData.getIccTags());
        completionDetails.setEncryptedTrack2(encryptedTrack2);
        if (!onlineData.getExtendedProperties().isEmpty()) {
            completionDetails.setExtendedProperties(onlineData.getExtendedProperties());
        }
        if (authResponse != null) {
            completionDetails.setResponseData(authResponse.getResponseData());
        }
        if (transactionFlags.deferredAuthApproved || transactionFlags.offline) {
            String formattedPan = CardDataUtils.formatAmount(amount, properties.getCurrency().getExponent(), amountFormat);
            offlineReference = TransactionUtils.createReference(TransactionUtils.formatDate(new Date()), formattedPan, getUserReference());
        }
        return completionDetails;
    }

    /**
     * The cardholder name comes from the auth response when that response carries a first or last
     * name. Otherwise it comes from the track 1 names stored by the swipe path.
     */
    private TransactionRecord buildTransactionRecord(TransactionDetails transactionDetails) {
        DetailsConverter converter = DetailsConverter.convert(transactionDetails);
        TransactionRecord transactionRecord = new TransactionRecord(transactionResult, transactionState, getTransactionReference(), transactionType, getAuthorisationCode(), getUserReference(), getCardSchemeName(), CardDataUtils.formatAmount(amount, properties.getCurrency().getExponent(), amountFormat), getGatewayReference(), CardDataUtils.extractReceiptData(authResponse, receiptData), CardDataUtils.extractResponseMessage(authResponse), converter, getCardHash(), getCustomerVaultId(), properties.getCurrency(), expiryDate);
        transactionRecord.setMerchantReference(getMerchantReference());
        transactionRecord.setApprovalCode(authResponse != null ? authResponse.getApprovalCode() : null);
        transactionRecord.setCustomerReference(customerReference);
        if (authResponse != null && authResponse.getCardholder() != null && (authResponse.getCardholder().getFirstName() != null || authResponse.getCardholder().getLastName() != null)) {
            transactionRecord.setCardholderName(authResponse.getCardholder().getFirstName(), authResponse.getCardholder().getLastName());
        } else {
            transactionRecord.setCardholderName(cardholderFirstName, cardholderLastName);
        }
        return transactionRecord;
    }

    /**
     * The transaction details are built before the state changes. When the transaction is already
     * terminated, no capture is requested. The return value means only that a signature is now
     * held. The previous state is restored from getLastState with no fallback.
     */
    private boolean runSignatureCapture() {
        TransactionDetails transactionDetails = createTransactionDetails(null);
        stateManager.setCurrentState(IdTechStateManager.State.Callback);
        synchronized (callbackLock) {
            if (!transactionFlags.terminated) {
                onTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                signatureCaptureCallbackActive = true;
                requestSignatureCapture(DetailsConverter.convert(transactionDetails));
                waitForSignatureCapture();
                onTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }
        stateManager.setCurrentState(stateManager.getLastState());
        return signature != null;
    }

    /**
     * Verification happens at most once per transaction. signatureVerified is set even when
     * termination skipped the request, and later calls return true. Capture runs first only before
     * the online step, when capture is enabled and no signature is held. A failed capture returns
     * false without marking anything verified. When no signature is required, the method returns
     * true at once.
     */
    private boolean verifySignature() {
        Timber.i("Starting signature verification");
        if (transactionFlags.signatureRequired && !transactionFlags.signatureVerified) {
            if (!transactionFlags.onlineProcessed && properties.isSignatureCaptureEnabled() && signature == null && !runSignatureCapture()) {
                return false;
            }
            TransactionDetails transactionDetails = createTransactionDetails(null);
            boolean signatureVerified;
            synchronized (callbackLock) {
                stateManager.setCurrentState(IdTechStateManager.State.Callback);
                if (!transactionFlags.terminated) {
                    onTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
                    signatureVerificationCallbackActive = true;
                    callbackStatus = 0;
                    requestSignatureVerification(true, properties.getSignatureVerificationOption(), DetailsConverter.convert(transactionDetails));
                    waitForSignatureVerification();
                }
            }
            transactionFlags.signatureVerified = true;
            signatureVerified = signatureAccepted;
            onTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            return signatureVerified;
        }
        return true;
    }

    /**
     * Does nothing unless CVM checking is enabled, and the inherited check also runs only then.
     * The CVM code is the low six bits of the first 9F34 byte. 0x5E gives 30, which, like 5 and 3,
     * requires a signature. 0x1F gives 31, which follows isSignatureForNoCvm, and any other code
     * leaves the flag as it was. An Unknown interface type is first resolved from tag 9F39.
     */
    @Override
    protected void checkSignatureRequired(Hashtable<String, ArrayList<Integer>> tlvTags) {
        Timber.i("Check EMV signature required");
        if (interfaceType == InterfaceType.Unknown) {
            interfaceType = getInterfaceType();
        }
        if (properties.isCvmCheckEnabled()) {
            if (tlvTags.containsKey("9f34")) {
                int cvm = tlvTags.get("9f34").get(0) & 63;
                if (cvm != 30 && cvm != 5 && cvm != 3) {
                    if (cvm == 31) {
                        transactionFlags.signatureRequired = properties.isSignatureForNoCvm();
                    }
                } else {
                    transactionFlags.signatureRequired = true;
                }
            }
            super.checkSignatureRequired(tlvTags);
        }
    }

    /**
     * Maps a 9F39 tag with a listed value: 07 to ContactlessEMV, 05 to ContactEMV, 91 to
     * ContactlessMag and 90 to ContactMag. Unlisted values are skipped, and with no match the
     * result is Unknown.
     */
    private InterfaceType getInterfaceType() {
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x9f39")) {
                switch (tag.getValue()) {
                    case ("07"):
                        return InterfaceType.ContactlessEMV;
                    case ("05"):
                        return InterfaceType.ContactEMV;
                    case ("91"):
                        return InterfaceType.ContactlessMag;
                    case ("90"):
                        return InterfaceType.ContactMag;
                }
            }
        }
        return InterfaceType.Unknown;
    }

    /**
     * Cancels the device transaction when asked, then waits up to 30 s, polling each second, for
     * the card to leave. It then prompts again on every enabled interface. A timeout ends the
     * transaction, and an interrupt is rethrown unchecked on the action thread.
     */
    private void resetCardInterface(Boolean removalSuccess) {
        Timber.i("Resetting card interface");
        onTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
        stateManager.setCurrentState(IdTechStateManager.State.ResettingCardInterface);
        if (removalSuccess) {
            neoDevice.device_cancelTransaction();
        }
        cardRemovalWaiter = new CardRemovalWaiter();
        try {
            if (cardRemovalWaiter.waitForCardRemoval(30000, 1000)) {
                promptForCard(buildInterfaceControl(properties.isMsrEnabled(), properties.isContactEnabled(), properties.isContactlessEnabled()));
            } else {
                transactionErrors.add(TransactionErrorCode.TimeOutError);
                actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on its own thread, so the action queue is not held. Waiting on a private object that
     * nothing notifies acts as a fixed 1.5 s pause before the optional cancel and the new prompt.
     * That prompt therefore runs off the action thread.
     */
    private void resetContactlessCardInterface(Boolean removalSuccess) {
        Timber.i("Resetting contactless card interface");
        onUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
        stateManager.setCurrentState(IdTechStateManager.State.ResettingCardInterface);
        Object waitToRemoveCard = new Object();
        new Thread(() -> {
            try {
                synchronized (waitToRemoveCard) {
                    waitToRemoveCard.wait(1500);
                    if (removalSuccess) {
                        neoDevice.device_cancelTransaction();
                    }
                    promptForCard(buildInterfaceControl(properties.isMsrEnabled(), properties.isContactEnabled(), properties.isContactlessEnabled()));
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * The tags are stored first. Termination is then refused without error if the state cannot
     * terminate or termination is not allowed. Otherwise it releases waiters and the selection
     * timer, and cancels the device transaction unless disconnected or already processed online. A
     * flag already set by requestTerminateTransaction marks a merchant stop and adds that error;
     * otherwise the flag is set now. Nothing read means finishing with no record; otherwise the
     * decline path runs with its redirects blocked. The queue is then cleared and the state set to
     * Idle.
     */
    private void terminateTransaction(IDTEMVData emvData) {
        Timber.i("Terminated");
        applyEmvTags(emvData);
        if (!stateManager.getCurrentState().getCanTerminate()) {
            Timber.d("Can't terminate in current state of %s, termination bypassed", stateManager.getCurrentState().name());
            return;
        }
        if (!transactionFlags.terminationAllowed) {
            Timber.d("Merchant unable to terminate, termination bypassed");
            return;
        }
        interruptCallbacks();
        if (cardRemovalWaiter != null) {
            cardRemovalWaiter.cancel();
        }
        if (applicationSelectionTimer != null) {
            applicationSelectionTimer.cancel();
        }
        if (!disconnected && !transactionFlags.onlineProcessed) {
            neoDevice.device_cancelTransaction();
        }
        if (transactionFlags.terminated) {
            transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);
        } else {
            transactionFlags.terminated = true;
        }
        if (transactionFlags.gettingCardDetails) {
            actionQueue.enqueue(new PinPadAction(ActionType.CompleteGetCardDetails));
            return;
        }
        // When fall forward has left iccTags null, the data saved from the contactless attempt and
        // its interface type are restored, so the record describes that attempt.
        if (iccTags == null && (stateManager.getCurrentState() == IdTechStateManager.State.FallForward ||
                stateManager.getLastState() == IdTechStateManager.State.FallForward)) {
            iccTags = fallForwardIccTags;
            interfaceType = fallForwardInterfaceType;
        }
        if (((iccTags == null) || iccTags.isEmpty()) &&
                ((maskedPan == null) || maskedPan.isEmpty() || encryptedTrack2 == null || encryptedTrack2.isEmpty())) {
            onTransactionFinished(null, null, transactionErrors);
        } else {
            completeDeclined(null);
        }
        actionQueue.queue.clear();
        stateManager.setCurrentState(IdTechStateManager.State.Idle);
    }

    /**
     * Acts only during the card prompt; a timeout at any other stage is ignored.
     */
    private void onTransactionTimeout() {
        if (stateManager.getCurrentState() == IdTechStateManager.State.PromptingForCard) {
            Timber.i("Transaction timeout during card prompt");
            onTransactionUpdate(TransactionUpdate.CardEntryTimedOut);
            onTransactionError(TransactionErrorCode.TimeOutError);
            stateManager.setCurrentState(IdTechStateManager.State.Idle);
        }
    }

    /**
     * The capabilities are adjusted before they are copied into terminalProperties, so the model
     * check decides the copied values.
     */
    @Override
    protected void setTerminalProperties() {
        Timber.i("Setting Pin Pad terminal properties");
        adjustDeviceCapabilities();
        terminalProperties.setMake(deviceStatus.getMake());
        terminalProperties.setModel(deviceStatus.getModel());
        terminalProperties.setPrinter(getDeviceCapabilities().printer);
        terminalProperties.setScreen(getDeviceCapabilities().screen);
        terminalProperties.setDigitalSignature(getDeviceCapabilities().digitalSignature);
        terminalProperties.setOnDeviceTipping(getDeviceCapabilities().onDeviceTipping);
    }

    /**
     * A model equal to the constant, ignoring case, has printer, screen, digital signature and
     * on-device tipping turned off. requestPinPadInfo sets that model before calling
     * setTerminalProperties.
     */
    @Override
    protected void adjustDeviceCapabilities() {
        if (deviceStatus.getModel() != null && deviceStatus.getModel().toLowerCase().equalsIgnoreCase(DeviceConstants.DEVICE_MODEL.toLowerCase())) {
            getDeviceCapabilities().printer = false;
            getDeviceCapabilities().screen = false;
            getDeviceCapabilities().digitalSignature = false;
            getDeviceCapabilities().onDeviceTipping = false;
        }
    }

    /**
     * Skipped once terminated, and returns partialApprovalAccepted either way. The amount offered
     * is the authorised amount from authResponse.
     */
    private boolean partialApprovalCallback() {
        Timber.i("Partial approval callback");
        stateManager.setCurrentState(IdTechStateManager.State.Callback);
        synchronized (callbackLock) {
            if (!transactionFlags.terminated) {
                onTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                partialApprovalCallbackActive = true;
                callbackStatus = 0;
                requestPartialApproval(authResponse.getAuthorisedAmount());
                waitForPartialApproval();
                onTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }
        return transactionFlags.partialApprovalAccepted;
    }

    /**
     * A fresh waiter is created before the request, so onApplicationSelected, the timer and
     * sendSelectedApplication all use this selection's waiter. The request is skipped after
     * termination, but the timer starts either way.
     */
    private void selectApplication(final int timeoutSeconds) {
        stateManager.setCurrentState(IdTechStateManager.State.ApplicationSelection);
        Timber.i("Application selection callback: Timeout %s", timeoutSeconds);
        cardRemovalWaiter = new CardRemovalWaiter();
        synchronized (callbackLock) {
            if (!transactionFlags.terminated) {
                onTransactionUpdate(TransactionUpdate.ApplicationSelectionStarted);
                applicationSelectionActive = true;
                requestApplicationSelection(applications);
            }
        }
        startSelectionTimer(timeoutSeconds);
    }

    /**
     * The task fires after timeoutSeconds times 1000 ms on a new Timer thread, so 30 gives 30000
     * ms. If the selection is still active, it cancels the device transaction, records
     * TimeOutError, releases the waiter and queues termination. If the selection has finished, it
     * does nothing.
     */
    private void startSelectionTimer(int timeoutSeconds) {
        applicationSelectionTimer = new TimerTask() {
            @Override
            public void run() {
                if (applicationSelectionActive) {
                    Timber.w("Application selection timed out. Terminating transaction");
                    neoDevice.device_cancelTransaction();
                    transactionErrors.add(TransactionErrorCode.TimeOutError);
                    cardRemovalWaiter.cancel();
                    getActionQueue().enqueue(new PinPadAction(ActionType.TransactionTerminated));
                }
            }
        };
        new Timer("Timer").schedule(applicationSelectionTimer, timeoutSeconds * 1000L);
    }

    /**
     * Ignored when no selection is active. The waiter and timer are stopped first. The name is
     * then matched, ignoring case, against each application in order, and the first match is
     * queued for sendSelectedApplication. If nothing matches, the transaction ends with
     * ApplicationNotSelected.
     */
    @Override
    void onApplicationSelected(boolean isApplicationSelected, String applicationName) throws TransactionException {
        Timber.i("Application selected");
        if (!applicationSelectionActive) {
            return;
        }
        cardRemovalWaiter.cancel();
        if (applicationSelectionTimer.cancel()) {
            Timber.d("Application selection timer cancelled");
        }
        for (int i = 0; i < applications.size(); i++) {
            Application application = applications.get(i);
            if (application.getName().equalsIgnoreCase(applicationName)) {
                stateManager.setCurrentState(stateManager.getLastState() != null ? stateManager.getLastState() :
                        IdTechStateManager.State.NotConnected);
                applicationSelectionActive = false;
                getActionQueue().enqueue(new PinPadAction(ActionType.SendSelectedApplication, application));
                applications = null;
                return;
            }
        }
        applications = null;
        transactionErrors.add(TransactionErrorCode.ApplicationNotSelected);
        getActionQueue().enqueue(new PinPadAction(ActionType.TransactionTerminated));
    }

    @Override
    void updateSoftware(String filePath, int deleteFileAfterUpdate) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    @Override
    void resetDevice() throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    /**
     * Runs under callbackLock, so it cannot interleave with a callback helper's terminated check
     * and request. It throws InvalidState unless the state allows termination, the transaction is
     * not already terminated and termination is allowed. Pending actions are dropped. In the
     * Callback state, only the error is recorded and no action is queued; otherwise
     * TransactionTerminated is queued.
     */
    @Override
    void requestTerminateTransaction() throws PaymentDeviceException {
        Timber.i("Terminate transaction");
        synchronized (callbackLock) {
            if (!stateManager.getCurrentState().getCanTerminate() || transactionFlags.terminated || !transactionFlags.terminationAllowed) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
            }
            transactionFlags.terminated = true;
            interruptCallbacks();
            actionQueue.queue.clear();
            if (stateManager.getCurrentState() == IdTechStateManager.State.Callback) {
                transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                return;
            }
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
        }
    }

    /**
     * Unlike startTransaction, the Idle check here takes no lock, and a refusal is reported
     * through onCardDetails rather than by throwing.
     */
    @Override
    void startGetCardDetails() throws PaymentDeviceException {
        if (stateManager.getCurrentState() != IdTechStateManager.State.Idle) {
            Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();
            errors.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            onCardDetails(null, null, null, false, errors);
            return;
        }
        transactionFlags.gettingCardDetails = true;
        actionQueue.enqueue(new PinPadAction(ActionType.GetCardDetails));
    }

    /**
     * Prompts on every enabled interface. The card-read handlers end at CompleteGetCardDetails
     * because gettingCardDetails is set.
     */
    private void getCardDetails() {
        Timber.i("Get card details");
        IDT_NEO2.emv_allowFallback(true);
        stateManager.setCurrentState(IdTechStateManager.State.StartingGetCardDetails);
        onTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
        promptForCard(buildInterfaceControl(properties.isMsrEnabled(), properties.isContactEnabled(), properties.isContactlessEnabled()));
    }

    /**
     * && binds tighter than ||. Captured details were already reported where they were read, so
     * nothing more is sent. If nothing was captured, a run that was neither terminated nor
     * produced errors reports General. A terminated or failed run reports the collected errors. A
     * contact chip session is then cancelled on the reader and the state returns to Idle.
     */
    private void completeGetCardDetails() {
        if (!transactionFlags.terminated && transactionErrors.isEmpty() || transactionFlags.cardDetailsCaptured) {
            if (!transactionFlags.cardDetailsCaptured) {
                Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();
                errors.add(PaymentDeviceErrorCode.General);
                onCardDetails(null, null, null, false, errors);
            }
        } else {
            onCardDetails(null, null, null, false, transactionErrors);
        }
        onTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
        if (interfaceType == InterfaceType.ContactEMV) {
            neoDevice.device_cancelTransaction();
        }
        endGetCardDetails();
        stateManager.setCurrentState(IdTechStateManager.State.Idle);
    }

    /**
     * Takes the first 5F24 and 5F25 values and stops once both are found. A missing expiry fails
     * with ExpiryDateMissing, while a missing effective date is passed on as null. Any validation
     * error is added to transactionErrors and gives false.
     */
    @Override
    protected boolean isContactCardDateValid() {
        String expiryDate = null;
        String effectiveDate = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24")) {
                expiryDate = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("0x5f25")) {
                effectiveDate = tag.getValue();
            }

            if (effectiveDate != null && expiryDate != null) {
                break;
            }
        }

        if (expiryDate == null) {
            transactionErrors.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        }

        try {
            ChipDnaMobileUtils.validateCardDates(expiryDate, effectiveDate);
        } catch (TransactionException e) {
            transactionErrors.add(e.getErrorCode());
            return false;
        }

        return true;
    }

    /**
     * No dates and no encrypted track 2 count as valid. When an expiry exists, the dates are
     * validated as for contact cards.
     */
    @Override
    protected boolean isContactlessCardDateValid() {
        String expiryDate = null;
        String effectiveDate = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24")) {
                expiryDate = tag.getValue();
            } else if (tag.getID().equalsIgnoreCase("0x5f25")) {
                effectiveDate = tag.getValue();
            }

            if (effectiveDate != null && expiryDate != null) {
                break;
            }
        }

        if (effectiveDate == null && expiryDate == null && encryptedTrack2 == null) {
            return true;
        }

        if (expiryDate != null) {
            try {
                ChipDnaMobileUtils.validateCardDates(expiryDate, effectiveDate);
            } catch (TransactionException e) {
                transactionErrors.add(e.getErrorCode());
                return false;
            }
            return true;
        }

        if (encryptedTrack2 != null) {
            expiryDate = ChipDnaMobileUtils.expiryDateFromTrack2(encryptedTrack2);
            if (expiryDate == null) {
                transactionErrors.add(TransactionErrorCode.ExpiryDateMissing);
                return false;
            }

            try {
                ChipDnaMobileUtils.validateCardDates(expiryDate, null);
            } catch (TransactionException e) {
                transactionErrors.add(e.getErrorCode());
                return false;
            }
        }

        return true;
    }

    /**
     * The keys are lowercase, 0x-prefixed tag IDs.
     */
    @Override
    protected HashMap<String, String> getTagNameMap() {
        if (tagNameMap == null) {
            tagNameMap = new HashMap<>();
            tagNameMap.put("0xdfee12", "dukptksn");
            tagNameMap.put("0x5a", "masked-pan");
            tagNameMap.put("0x57", "icc-masked-track2");
        }
        return tagNameMap;
    }

    @Override
    protected HashMap<String, Boolean> getTagFlags() {
        return new HashMap<>();
    }

    @Override
    protected String getDeviceTypeCode() {
        return "ID01";
    }

    /**
     * Built once and then shared. adjustDeviceCapabilities later turns some fields off in this
     * same object, and isFirmwareUpdateRequired reads firmwareUpdate from it.
     */
    @Override
    protected PinPad.DeviceCapabilities getDeviceCapabilities() {
        Timber.i("Get VP3350 device capabilities");
        if (deviceCapabilities == null) {
            deviceCapabilities = new PinPad.DeviceCapabilities();
            deviceCapabilities.configurable = true;
            deviceCapabilities.firmwareUpdate = true;
            deviceCapabilities.challenge = true;
            deviceCapabilities.supported = true;
            deviceCapabilities.terminalIdSupported = false;
        }
        return deviceCapabilities;
    }

    /**
     * adjustDeviceCapabilities matches DEVICE_MODEL. FIRMWARE_FILE_ID is the key looked up in the
     * software file versions, and it is passed on as the update's file ID.
     */
    private class DeviceConstants {
        final static String MANUFACTURER = "IDTech";
        final static String DEVICE_MODEL = "VP3350";
        final static String FIRMWARE_FILE_ID = "IDTechSoftware_Firmware";
    }

    /**
     * Runs actions one at a time on a single worker thread. The queue exists only after
     * startQueue, so enqueue must not be called before the first confirmed connection.
     */
    class ActionQueue {
        private BlockingQueue<PinPadAction> queue;
        private volatile boolean running = false;

        /**
         * The loop runs while isConnected holds and blocks in take between actions; a
         * PaymentDeviceException from an action is logged and the loop goes on. When the link
         * drops, the Disconnected action queued by onDisconnected wakes take so the loop can end.
         * Exiting in any state other than NotConnected counts as unexpected: a non-Idle
         * transaction is terminated and the connection is closed.
         */
        private void startActionThread() {
            new Thread() {
                @Override
                public void run() {
                    running = true;
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                    Thread.currentThread().setName("IDTech - [ActionThread]");
                    try {
                        while (isConnected()) {
                            PinPadAction item = queue.take();
                            try {
                                performAction(item);
                            } catch (PaymentDeviceException e) {
                                Timber.w(e, e.errorCode.getErrorString());
                            }
                        }
                    } catch (InterruptedException e) {
                        Timber.w(e, "Action queue interrupted");
                    } finally {
                        if (stateManager.getCurrentState() != IdTechStateManager.State.NotConnected) {
                            Timber.i("Unexpected Disconnection");
                            if (stateManager.getCurrentState() != IdTechStateManager.State.Idle) {
                                terminateTransaction(null);
                            }
                            closeConnection();
                        }
                    }
                    Timber.i("Exiting Action Thread");
                    running = false;
                }
            }.start();
        }

        /**
         * Dispatches on the action type and casts each payload to the type its handler expects.
         * SelectApplication must carry an int, ProcessFallback a boolean, and the EMV actions
         * IDTEMVData or null. Disconnected does nothing beyond having woken the blocking take.
         */
        private void performAction(PinPadAction pinPadAction) throws PaymentDeviceException {
            Timber.i("Performing action: %s from Thread: %s", pinPadAction.type.name(), Thread.currentThread().getName());
            switch (pinPadAction.type) {
                case GetPinPadInformation:
                    requestPinPadInfo();
                    break;
                case PinPadConfiguring:
                    updateConfiguration();
                    break;
                case PinPadSoftwareUpdate:
                    runFirmwareUpdate((ArrayList<String>) pinPadAction.payload);
                    break;
                case StartTransaction:
                    beginTransaction();
                    break;
                case TransactionTimeout:
                    onTransactionTimeout();
                    break;
                case SelectApplication:
                    selectApplication((int) pinPadAction.payload);
                    break;
                case SelectTransactionLanguage:
                    selectLanguage();
                    break;
                case SendSelectedApplication:
                    sendSelectedApplication((Application) pinPadAction.payload);
                    break;
                case ProcessEmvCardRead:
                    processEmvCardRead((IDTEMVData) pinPadAction.payload);
                    break;
                case ProcessMagstripeCardRead:
                    processMagstripeCardRead((IDTMSRData) pinPadAction.payload);
                    break;
                case OnlineAuthorisation:
                    processOnlineAuthorisation();
                    break;
                case ResetCardInterface:
                    resetCardInterface((Boolean) pinPadAction.payload);
                    break;
                case ResetContactlessCardInterface:
                    resetContactlessCardInterface((Boolean) pinPadAction.payload);
                    break;
                case CompleteTransactionApproved:
                    completeApproved();
                    break;
                case CompleteTransactionDeclined:
                    completeDeclined((IDTEMVData) pinPadAction.payload);
                    break;
                case ProcessOnlineApproved:
                    processApprovedOnline((IDTEMVData) pinPadAction.payload);
                    break;
                case ProcessMagstripeOffline:
                    processMagstripeOffline();
                    break;
                case ProcessPartialApproval:
                    processPartialApproval((IDTEMVData) pinPadAction.payload);
                    break;
                case TransactionTerminated:
                    terminateTransaction((IDTEMVData) pinPadAction.payload);
                    break;
                case CompleteMSRTransactionDeclined:
                    completeMsrDeclined((IDTMSRData) pinPadAction.payload);
                    break;
                case CheckMastercardContactlessRefundElseReset:
                    checkMastercardRefundOrReset((IDTEMVData) pinPadAction.payload);
                    break;
                case Disconnected:
                    break;
                case ProcessFallback:
                    processMsrFallback((boolean) pinPadAction.payload);
                    break;
                case FallForward:
                    startFallForward();
                    break;
                case ProcessDeferredAuth:
                    processDeferredAuth();
                    break;
                case ProcessForcedAcceptance:
                    processForcedAcceptance();
                    break;
                case ProcessOfflineApproved:
                    processApprovedOffline((IDTEMVData) pinPadAction.payload);
                    break;
                case GetCardDetails:
                    getCardDetails();
                    break;
                case CompleteGetCardDetails:
                    completeGetCardDetails();
                    break;
                default:
                    Timber.w("Action Type %s not recognised", pinPadAction.type.name());
            }
        }

        /**
         * Does nothing while a worker is running. Otherwise it creates a new queue, so actions
         * left over from an earlier connection are dropped, and then starts the worker.
         */
        synchronized void startQueue() {
            Timber.d("Init Action Threads %s", Thread.currentThread().getId());
            if (!running) {
                Timber.d("Init Action Queue created %s", Thread.currentThread().getId());
                queue = new LinkedBlockingQueue<>();
                startActionThread();
            }
        }

        /**
         * The queue is unbounded, so add never blocks the caller.
         */
        void enqueue(PinPadAction pinPadAction) {
            this.queue.add(pinPadAction);
        }
    }


    /**
     * Waits for a contact card to be removed by polling the reader status.
     */
    private class CardRemovalWaiter {
        /**
         * Guards the wait and the status polls; sendSelectedApplication also holds it while
         * replying.
         */
        final Object lock = new Object();
        /**
         * Set by cancel, by onDisconnected and by a detected removal; once it is true, the wait
         * ends at its next check.
         */
        volatile boolean cardRemoved = false;

        /**
         * Ends a wait early; the wait then returns false, just as it does on a timeout.
         */
        void cancel() {
            synchronized (lock) {
                cardRemoved = true;
                lock.notifyAll();
            }
        }

        /**
         * Holds the lock throughout, releasing it only inside each wait. Every delayMs it polls
         * the reader unless cancelled, and returns true on the first poll that finds no seated
         * card. With 30000 and 1000, that is about thirty polls. Cancellation, or the flag set by
         * onDisconnected, ends the wait with false.
         */
        boolean waitForCardRemoval(long timeoutMs, long delayMs) throws InterruptedException {
            synchronized (lock) {
                long startTime = System.currentTimeMillis();
                long elapsed = 0;

                while (!cardRemoved && elapsed < timeoutMs) {
                    lock.wait(delayMs);
                    if (!cardRemoved) {
                        if (isCardRemoved()) {
                            cardRemovalWaiter.cancel();
                            onTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                            return true;
                        }
                    }
                    elapsed = System.currentTimeMillis() - startTime;
                }

                return false;
            }
        }

        /**
         * A failed status read counts as not removed, so the wait continues until its timeout.
         */
        private boolean isCardRemoved() {
            synchronized (lock) {
                ICCReaderStatusStruct contactStatus = new ICCReaderStatusStruct();
                if (!cardRemoved && neoDevice.icc_getICCReaderStatus(contactStatus) == 0) {
                    return !contactStatus.cardSeated;
                }
                return false;
            }
        }
    }

    /**
     * payload stays unset for actions that need none; performAction's casts fix its type for each
     * action.
     */
    static class PinPadAction {
        ActionType type;
        Object payload;

        PinPadAction(ActionType actionType) {
            this.type = actionType;
        }

        PinPadAction(ActionType actionType, Object payload) {
            this.type = actionType;
            this.payload = payload;
        }
    }

    enum ActionType {
        GetPinPadInformation,
        PinPadConfiguring,
        StartTransaction,
        TransactionTimeout,
        SelectApplication,
        SelectTransactionLanguage,
        SendSelectedApplication,
        ProcessEmvCardRead,
        ProcessMagstripeCardRead,
        OnlineAuthorisation,
        ResetCardInterface,
        ResetContactlessCardInterface,
        ProcessOnlineApproved,
        CompleteTransactionApproved,
        CompleteTransactionDeclined,
        ProcessMagstripeOffline,
        ProcessPartialApproval,
        TransactionTerminated,
        Disconnected,
        FallForward,
        ProcessDeferredAuth,
        ProcessForcedAcceptance,
        ProcessOfflineApproved,
        GetCardDetails,
        CompleteGetCardDetails,
        ProcessFallback,
        PinPadSoftwareUpdate,
        CompleteMSRTransactionDeclined,
        CheckMastercardContactlessRefundElseReset,
    }

    @Override
    protected boolean supportsPinEntry() {
        return false;
    }

    @Override
    protected String getTerminalId() {
        return null;
    }

    @Override
    protected String getDeviceKeyId() {
        return null;
    }

    /**
     * Logs only progress values divisible by 20, for example 40 but not 45.
     */
    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int progress) {
        if (progress % 20 == 0) {
            Timber.i("Firmware update progress: %s", progress);
        }
    }

    /**
     * 301 is logged as success and marks the firmware as updated; 303 and every other code report
     * FirmwareFileParsingFailed. Each case first moves the state to NotConnected, so the
     * onDisconnected call is no longer ignored. A BLE device is kept for closing on the next
     * connect, and the connection is then closed.
     */
    @Override
    public void onReceiveMsgUpdateFirmwareResult(int updateResult) {
        Timber.i("Firmware update result: %s", updateResult);
        switch (updateResult) {
            case 301:
                Timber.i("Firmware update successful");
                setFirmwareUpdated(true);
                stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
                break;
            case 303:
                Timber.w("Firmware update was interrupted previously, please try again");
                stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
                onConfigurationResult(false, ConfigurationErrorCode.FirmwareFileParsingFailed);
                break;
            default:
                Timber.w("Failed to update firmware: %s", updateResult);
                stateManager.setCurrentState(IdTechStateManager.State.NotConnected);
                onConfigurationResult(false, ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
        if (connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
            lastBleDevice = neoDevice;
        }
        onDisconnected();
        closeConnection();
    }

    @Override
    public void onReceiveMsgChallengeResult(int error, byte[] data) {
        Timber.i("Challenge result: %s", error);
    }

    /**
     * Marks the device not ready and enters Firmware, so disconnect events during the update are
     * ignored. The SDK receives a FirmwareUpdateTool built with this object as its message
     * receiver, and readers other than BLE listen again. A zero return means only that the update
     * has started; the outcome arrives in onReceiveMsgUpdateFirmwareResult. A missing image or a
     * non-zero start code returns to Idle, closes without the listener call and reports
     * FirmwareFileParsingFailed.
     */
    private void runFirmwareUpdate(ArrayList<String> statsFileIds) {
        try {
            Timber.i("Process Software Update");
            setDeviceReady(false);
            stateManager.setCurrentState(IdTechStateManager.State.Firmware);
            FirmwareUpdateTool fwUpdateTool = new FirmwareUpdateTool(this, context);
            neoDevice.setIDT_Device(fwUpdateTool);
            if (neoDevice.device_getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                neoDevice.registerListen();
            }
            Timber.i("Update IDTech Firmware, firmware file to update \n%s", statsFileIds.toString());
            for (String fileId : statsFileIds) {
                Timber.i("Updating firmware file [identifier=%s]", fileId);
                byte[] image = properties.getFile(fileId, ChipDnaMobileProperties.FileCategory.Software, null);
                if (image == null || image.length == 0)
                    throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedFirmwareVersion);
                int rc = neoDevice.device_updateFirmware(image, ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD);
                if (rc != 0)
                    throw new PaymentDeviceException(PaymentDeviceErrorCode.HardwareError);
                Timber.i("Firmware Update Started Successfully.");
            }
        } catch (PaymentDeviceException e) {
            Timber.w(e, e.errorCode.getErrorString());
            stateManager.setCurrentState(IdTechStateManager.State.Idle);
            closeConnectionSilently();
            onConfigurationResult(false, ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
    }

    /**
     * Requires a non-empty list containing the firmware ID and a capability that allows updates.
     * Each call to getFirmwareFilesToUpdate queries the device's firmware version again.
     */
    private boolean isFirmwareUpdateRequired() {
        return !getFirmwareFilesToUpdate().isEmpty() &&
                getDeviceCapabilities().firmwareUpdate &&
                getFirmwareFilesToUpdate().contains(DeviceConstants.FIRMWARE_FILE_ID);
    }

    /**
     * Returns the firmware ID only when the configured version differs from the device's version,
     * compared exactly and case-sensitively. No configured version gives an empty list. So does
     * any failure, including an empty version on either side, which means errors read as no update
     * needed.
     */
    private ArrayList<String> getFirmwareFilesToUpdate() {
        Timber.i("Getting software files to update");
        ArrayList<String> fileIds = new ArrayList<>();
        try {
            HashMap<String, String> firmwareMap = properties.getFileVersions(ChipDnaMobileProperties.FileCategory.Software);
            if (firmwareMap.get(DeviceConstants.FIRMWARE_FILE_ID) != null &&
                    firmwareMap.get(DeviceConstants.FIRMWARE_FILE_ID).length() > 0) {
                String firmwareOnline = firmwareMap.get(DeviceConstants.FIRMWARE_FILE_ID);
                String firmwareOnDevice = queryFirmwareVersion();
                Timber.d("Firmware version on device: %s", firmwareOnDevice);
                Timber.d("Firmware version online: %s", firmwareOnline);
                if (firmwareOnDevice.equalsIgnoreCase("") || firmwareOnline.equalsIgnoreCase("")) {
                    throw new Exception("Failed to get firmware version");
                }
                if (!firmwareOnline.equals(firmwareOnDevice)) {
                    fileIds.add(DeviceConstants.FIRMWARE_FILE_ID);
                } else {
                    Timber.i("Firmware version on device is up to date");
                }
            }
        } catch (Exception e) {
            Timber.w("Exception caught getting firmware files: %s", e.getMessage());
        }
        return fileIds;
    }

    /**
     * Offers only the contact and magstripe interfaces; with neither enabled, the transaction ends
     * with the fall-forward-not-possible error. The FallForward state lets terminateTransaction
     * restore the saved contactless data.
     */
    private void startFallForward() {
        Timber.i("Fall forward process started");
        stateManager.setCurrentState(IdTechStateManager.State.FallForward);
        if (properties.isContactEnabled() || properties.isMsrEnabled()) {
            showFallForwardPrompt();
            promptForCard(buildInterfaceControl(properties.isMsrEnabled(), properties.isContactEnabled(), false));
        } else {
            transactionErrors.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
            actionQueue.enqueue(new PinPadAction(ActionType.TransactionTerminated));
        }
    }

    /**
     * Chooses the notification that matches the enabled interfaces. startFallForward calls it only
     * when at least one of them is enabled.
     */
    private void showFallForwardPrompt() {
        if (properties.isContactEnabled() && properties.isMsrEnabled()) {
            onUserNotification(UserNotification.ICCMSRFallforward);
        } else if (properties.isContactEnabled()) {
            onUserNotification(UserNotification.ICCFallforward);
        } else if (properties.isMsrEnabled()) {
            onUserNotification(UserNotification.MSRFallforward);
        }
    }

}

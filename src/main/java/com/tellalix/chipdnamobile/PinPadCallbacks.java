/*
 * Receives callbacks from the IDTech reader SDK and turns them into actions queued on the owning
 * IdTechPinPad, user notifications and transaction updates, rather than doing the work inside the
 * callback. Card results arrive through swipeMSRData and emvTransactionData, on-screen prompts
 * through lcdDisplay, and link changes through deviceConnected and deviceDisconnected, which
 * forward to a ConnectionListener. The pad's transactionCounter, transactionFlags,
 * transactionErrors and transactionResult are read and written from several of these callbacks. A
 * TERMINATED prompt starts a thread that waits on callbackLock; fallback and contactless
 * refund-check results set a flag and notify that lock so the thread drops its termination report.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.idtechproducts.device.IDTEMVData;
import com.idtechproducts.device.IDTMSRData;
import com.idtechproducts.device.OnReceiverListener;
import com.idtechproducts.device.OnReceiverListenerPIN;
import com.idtechproducts.device.StructConfigParameters;

import java.util.ArrayList;

import timber.log.Timber;

class PinPadCallbacks implements OnReceiverListener, OnReceiverListenerPIN {
    IdTechPinPad pinPad;
    ConnectionListener callbacks;
    /**
     * Monitor the TERMINATED thread waits on; results 12292, 20485 and the contactless branch of
     * 60938 notify it to end that wait early.
     */
    final Object callbackLock = new Object();
    /**
     * Together with refundCheckRequested, cleared by the TERMINATED thread when its wait starts
     * and read when the wait ends; either being true stops that thread from queueing
     * TransactionTerminated.
     */
    boolean fallbackRequested = false;
    boolean refundCheckRequested = false;
    /**
     * Set on the first accepted deviceConnected so repeated callbacks are dropped; nothing in this
     * class clears it again.
     */
    volatile boolean connectedNotified = false;
    /**
     * Set by a DECLINED prompt; cleared on a successful tap (result 9) and on results 16 and 17.
     * While true it stops the TERMINATED thread from reporting, and it makes a 60938 tap result
     * terminate at once instead of resetting.
     */
    boolean declined = false;
    /**
     * Held by deviceConnected and deviceDisconnected so the connected check, receiver registration
     * and listener calls of one never interleave with the other.
     */
    private final Object connectionLock = new Object();

    public PinPadCallbacks(IdTechPinPad pinPad, ConnectionListener callbacks) {
        this.pinPad = pinPad;
        this.callbacks = callbacks;
    }

    /**
     * Result 0 hands the swipe to the queue for magstripe processing. Result 10 first looks at the
     * first byte of tag DFEE02: a returned-error or unsupported-card status asks the user to retry
     * and then still resets the interface below, while an AAC marks the transaction declined and
     * queues the declined completion. Any other result is only logged.
     */
    @Override
    public void swipeMSRData(IDTMSRData data) {
        Timber.i("Swipe MSR Data Callback, result: %s", data.result);
        switch (data.result) {
            case 0:
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                    IdTechPinPad.ActionType.ProcessMagstripeCardRead, data));
                break;
            case 10:
                if (data.unencryptedTags.containsKey("DFEE02")) {
                    byte dfee02 = data.unencryptedTags.get("DFEE02")[0];
                    if (  dfee02 == IdTechContactlessErrorCode.CARD_RETURNED_ERROR_STATUS.getValue()
                            || dfee02 == IdTechContactlessErrorCode.UNSUPPORTED_CARD.getValue()
                    ) {
                        pinPad.notifyUser(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                    } else if (dfee02 == IdTechContactlessErrorCode.CARD_GENERATED_AAC.getValue()) {
                        pinPad.transactionResult = TransactionResultEnum.Declined;
                        pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                            IdTechPinPad.ActionType.CompleteMSRTransactionDeclined, data));
                        // Leaves the whole switch, so a card that generated an AAC gets no
                        // interface reset.
                        break;
                    }
                }
                // Reached when DFEE02 is missing, has some other value, or was a retry status; the
                // contactless interface is reset for a tap and the contact interface otherwise.
                if (data.isCTLS) {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ResetContactlessCardInterface, true));
                } else {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ResetCardInterface, true));
                }
                break;
            default:
                Timber.w("Not yet processed");
                break;
        }
    }

    /**
     * Registered only for Bluetooth Low Energy links in deviceConnected and unregistered in
     * deviceDisconnected. It reports the adapter turning off straight to the listener, bypassing
     * the lastBleDevice check deviceDisconnected applies.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Defaults to ERROR so an intent without the state extra never matches STATE_OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    callbacks.onDisconnected();
                }
            }
        }
    };

    @Override
    public void lcdDisplay(int mode, String[] lines, int selection, byte[] bytes, byte b) {

        // Workaround for IdTech returning empty lines in the lines array
        int validLineCount = lines.length;
        // Non-empty lines are moved to the front and the rest of the array stays null, with index
        // counting the kept lines: for example ["VISA", "", "MC"] becomes ["VISA", "MC", null]
        // with index 2. Later code therefore skips nulls or stops at index, and the
        // literal.equals(lines[0]) tests return false rather than throwing when every line was
        // empty.
        String[] cleanedLines = new String[validLineCount];
        int index = 0;
        for (String item : lines) {
            if (! item.isEmpty()) {
                cleanedLines[index] = item;
                index++;
            }
        }
        lines = cleanedLines;

        Timber.i("LCD Display received, mode: %s", mode);
        for (int i=0; i<lines.length; i++) {
            if (lines[i] != null) {
                Timber.i("LCD Display: %s", lines[i]);
            }
        }
        // Mode 1 is application selection. Kept lines become Application entries numbered from 1
        // in display order, for example two names give numbers 1 and 2; SmartcardInserted is sent
        // at most once per transaction via cardInsertedNotified, and the SDK's selection value is
        // passed on with the SelectApplication action.
        if (mode == 1) {
            // Application selection
            ArrayList<Application> applications = new ArrayList<>();
            for (int i = 0; i < index; i++) {
                String name = lines[i];
                applications.add(new Application(name, i + 1));
            }
            pinPad.applications = applications;
            if (!pinPad.transactionFlags.cardInsertedNotified) {
                pinPad.transactionFlags.cardInsertedNotified = true;
                pinPad.notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
            }
            pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                IdTechPinPad.ActionType.SelectApplication, selection));
        } else if (mode == 8) {
            pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                IdTechPinPad.ActionType.SelectTransactionLanguage));
        } else if (mode == 3 && "USE MAGSTRIPE".equals(lines[0])) {
            pinPad.transactionCounter += 1;

            if (pinPad.transactionCounter == 3) {
                pinPad.notifyUser(UserNotification.MSRFallback);
                pinPad.transactionFlags.msrFallbackRequested = true;
            } else {
                pinPad.notifyUser(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                    IdTechPinPad.ActionType.ResetCardInterface, true));
            }
        } else if (mode == 3 && "INSERT CARD AGAIN".equals(lines[0])) {
            pinPad.transactionCounter += 1;

            if (pinPad.transactionCounter == 3) {
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ProcessFallback, true));
            }
            else {
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ResetCardInterface, true));
            }
        } else if (mode == 3 && "SEE MOBILE PHONE".equals(lines[0])) {
            pinPad.notifyUser(UserNotification.ReferToDevice);
        } else if (mode == 3 && "NOT ACCEPTED".equals(lines[0])) {
            if (pinPad.applications != null && ! pinPad.applications.isEmpty()) {
                Timber.w("Selected card not accepted, prompting for application selection again");
            } else {
                pinPad.transactionFlags.msrFallbackRequested = true;
            }
        } else if (mode == 3 && "DECLINED".equals(lines[0])) {
            declined = true;
        } else if (
            mode == 3 &&
            "TERMINATED".equals(lines[0])
        ) {
            // Wait on a separate thread for a fallback or refund check before reporting the termination
            new Thread(() -> {
                synchronized (callbackLock) {
                    try {
                        fallbackRequested = false;
                        refundCheckRequested = false;
                        if (pinPad.transactionType == TransactionTypeEnum.REFUND) {
                            callbackLock.wait(5000);
                        } else {
                            callbackLock.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        Timber.d("Termination wait interrupted by fallback");
                    }
                    if (!declined &&
                        ! pinPad.transactionFlags.terminationHandled &&
                        ! fallbackRequested &&
                        ! refundCheckRequested
                    ) {
                        if (pinPad.transactionErrors.isEmpty()) {
                            pinPad.transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
                        }
                        pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
                    }
                }
            }).start();

        } else if (mode == 3 && "USE CHIP READER".equals(lines[0])) {
            pinPad.notifyUser(UserNotification.ICCFallforward);
        } else if (mode == 3 && "TRY AGAIN".equals(lines[0])) {
            pinPad.notifyUser(UserNotification.TryCardAgain);
        }
    }

    /**
     * The shorter overload is ignored; only the five-argument form above drives behaviour.
     */
    @Override
    public void lcdDisplay(int mode, String[] lines, int selection) { }

    @Override
    public void ctlsEvent(byte eventType, byte eventCode, byte eventData) {
        Timber.i("Ctls Event Callback");
    }

    /**
     * Dispatches on the SDK result code. Each handled code either queues an action on the pad,
     * records an error and terminates, or updates flags; any code not listed ends the transaction
     * as an unexpected request.
     */
    @Override
    public void emvTransactionData(IDTEMVData emvData) {
        Timber.i("EMV Transaction Data Callback, result: %s", emvData.result);
        switch (emvData.result) {
            // Marks that a decision was reached; the pad's offlineApproved flag then selects
            // offline-approved processing over ordinary card-read processing.
            case 0:
                pinPad.transactionFlags.decisionMade = true;
                if (pinPad.transactionFlags.offlineApproved) {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ProcessOfflineApproved, emvData));
                } else {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                }
                break;
            // Code 1 sets decisionMade and falls through, so codes 1 and 3 both complete as
            // declined, but only code 1 marks a decision.
            case 1:
                pinPad.transactionFlags.decisionMade = true;
                // Fall through to complete the transaction as declined
            case 3:
                pinPad.transactionResult = TransactionResultEnum.Declined;
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                    IdTechPinPad.ActionType.CompleteTransactionDeclined, emvData));
                break;
            // Partial approval is chosen only when an online handler exists and its last result
            // was PartialApproval; a null handler or any other result takes the online-approved
            // path.
            case 2: {
                if (pinPad.onlineHandler != null && pinPad.onlineHandler.getOnlineResult() == OnlineResult.PartialApproval) {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                            IdTechPinPad.ActionType.ProcessPartialApproval, emvData));
                } else {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                            IdTechPinPad.ActionType.ProcessOnlineApproved, emvData));
                }
            }
            break;
            // Processed like a card read, but without setting decisionMade.
            case 4:
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                    IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                break;
            // Only a magstripe result of 60928 is processed; any other value is silently ignored,
            // with no error recorded and no action queued.
            case 7:
                if (emvData.msr_cardData.result == 60928) {
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                        IdTechPinPad.ActionType.ProcessMagstripeCardRead, emvData.msr_cardData));
                }
                break;

            // Timeout
            case 8:
            case 12307:
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTimeout));
                break;

            // Contactless read
            case 9:
                if (emvData.msr_cardData.result == 60963 || emvData.msr_cardData.result == 0) {
                    declined = false;
                    pinPad.notifyTransactionUpdate(TransactionUpdate.CardTapped);
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.ProcessEmvCardRead, emvData));
                } else if (emvData.msr_cardData.result == 60938) {
                    if (declined) {
                        pinPad.transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
                        pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated, emvData));
                    } else if (emvData.msr_cardData.isCTLS) {
                        // The flag is set before notify so the woken TERMINATED thread sees it and
                        // skips its own termination report while the refund check runs.
                        refundCheckRequested = true;
                        synchronized (callbackLock) {
                            callbackLock.notify();
                        }
                        pinPad.getActionQueue().enqueue(
                            new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.CheckMastercardContactlessRefundElseReset, emvData));
                    } else {
                        pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                            IdTechPinPad.ActionType.ResetCardInterface, true));
                    }
                } else {
                    Timber.w("Error encountered during contactless read: %s", emvData.msr_cardData.result);
                    pinPad.transactionErrors.add(TransactionErrorCode.ChipReadFailure);
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated, emvData));
                }
                break;
            // Reported as a configuration error and the transaction is terminated.
            case 4097:
                pinPad.transactionErrors.add(TransactionErrorCode.ConfigurationError);
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
                break;

            // Fallback Cases
            case 12292:
                Timber.d("Fallback situation");
                fallbackRequested = true;
                synchronized (callbackLock) {
                    callbackLock.notify();
                }
                pinPad.transactionCounter += 1;
                if (pinPad.transactionCounter == 3) {
                    pinPad.transactionErrors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
                } else {
                    pinPad.notifyUser(
                        UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                    if (emvData.msr_cardData.isCTLS) {
                        pinPad.getActionQueue().enqueue(
                            new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.ResetContactlessCardInterface, false));
                    } else {
                        pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.ResetCardInterface, true));
                    }
                }
                break;
            // Goes straight to fallback without counting attempts, passing false where the INSERT
            // CARD AGAIN prompt passes true.
            case 20485:
                fallbackRequested = true;
                synchronized (callbackLock) {
                    callbackLock.notify();
                }
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(
                    IdTechPinPad.ActionType.ProcessFallback, false));
                break;

            // Error Cases
            case 20517:
            case 24580:
                pinPad.transactionErrors.add(TransactionErrorCode.NoSmartcardInSlotError);
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
                break;
            // Only records the error, with no action queued; because the error list is then not
            // empty, a later TERMINATED report won't replace it with the generic error.
            case 20534:
                pinPad.transactionErrors.add(TransactionErrorCode.ChipCardBlocked);
                break;
            case 12306:
                pinPad.transactionErrors.add(TransactionErrorCode.SwipeReadFailure);
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
                break;

            // Notification Cases
            case 16: {
                declined = false; // Reset our decline, if we are trying again
                if (!pinPad.transactionFlags.cardInsertedNotified) {
                    pinPad.transactionFlags.cardInsertedNotified = true;
                    pinPad.notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                }
            }
            break;
            // Clears any earlier decline and processes the attached magstripe data.
            case 17:
                declined = false; // Reset our decline, if we are trying again
                pinPad.getActionQueue().enqueue(
                    new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.ProcessMagstripeCardRead,
                        emvData.msr_cardData));
                break;
            case 18:
                //Do nothing
                break;
            // Any code not handled above is treated as an unexpected request and ends the
            // transaction.
            default: {
                Timber.w("Not yet processed: %s", emvData.result);
                pinPad.transactionErrors.add(TransactionErrorCode.UnexpectedRequestFromPinpad);
                pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
                break;
            }
        }
    }

    /**
     * When the pad still holds lastBleDevice, every call is reported as unexpected with no
     * duplicate check. Otherwise only the first call goes through: it registers the Bluetooth
     * state receiver for Low Energy links and then reports the connection.
     */
    @Override
    public void deviceConnected() {
        synchronized (connectionLock) {
            Timber.i("Device connected callback");
            if (pinPad.lastBleDevice != null) {
                Timber.d("Unexpected deviceConnected callback");
                callbacks.onUnexpectedConnect();
            } else {
                if (connectedNotified) {
                    Timber.d("Duplicate called to deviceConnected()");
                    return;
                }
                connectedNotified = true;
                if (pinPad.connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    pinPad.context.registerReceiver(bluetoothStateReceiver, filter);
                }
                callbacks.onConnected();
            }
        }
    }

    /**
     * Ignored while lastBleDevice is set. Otherwise the listener is told first, then the receiver
     * is unregistered for Low Energy links; Android throws IllegalArgumentException when the
     * receiver was never registered, for example when deviceConnected returned early, and that is
     * logged rather than passed on.
     */
    @Override
    public void deviceDisconnected() {
        synchronized (connectionLock) {
            Timber.i("Device disconnected callback");
            if (pinPad.lastBleDevice != null) {
                Timber.d("Ignoring deviceDisconnected callback, still have reference to last BLE device");
            } else {
                callbacks.onDisconnected();
                if (pinPad.connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
                    try {
                        pinPad.context.unregisterReceiver(bluetoothStateReceiver);
                    } catch (IllegalArgumentException e) {
                        Timber.w(e, "Failed to unregister bluetooth state receiver");
                    }
                }
            }
        }
    }

    /**
     * The SDK error code is not inspected; every timeout records TimeOutError and ends the
     * transaction.
     */
    @Override
    public void timeout(int errorCode) {
        pinPad.transactionErrors.add(TransactionErrorCode.TimeOutError);
        pinPad.getActionQueue().enqueue(new IdTechPinPad.PinPadAction(IdTechPinPad.ActionType.TransactionTerminated));
    }

    /**
     * This and the remaining SDK callbacks below only log; their arguments are not used.
     */
    @Override
    public void autoConfigCompleted(StructConfigParameters parameters) {
        Timber.i("Auto Config Completed Callback");
    }

    @Override
    public void autoConfigProgress(int progress) {
        Timber.i("Auto Config Progress Callback");
    }

    @Override
    public void msgRKICompleted(String message) {
        Timber.i("RKI Completed Callback");
    }

    @Override
    public void ICCNotifyInfo(byte[] data, String message) {
        Timber.i("ICC Notify Info Callback");
    }

    @Override
    public void msgBatteryLow() {
        Timber.i("Battery Low Callback");
    }

    @Override
    public void LoadXMLConfigFailureInfo(int index, String message) {
        Timber.i("Load XML Config Failure Callback");
    }

    @Override
    public void msgToConnectDevice() {
        Timber.i("Message to Connected Device Callback");
    }

    @Override
    public void msgAudioVolumeAjustFailed() {
        Timber.i("Message Audio Volume Adjust Failed Callback");
    }

    @Override
    public void dataInOutMonitor(byte[] data, boolean incoming) {
        Timber.d("Data In Out Monitor Callback");
    }

    @Override
    public void pinpadData(byte[] data) {
        Timber.i("PinPad Data Callback");
    }

    /**
     * onDisconnected can come both from deviceDisconnected and from the Bluetooth-off receiver, so
     * an implementation may see it more than once for one loss of link.
     */
    interface ConnectionListener {
        void onConnected();
        void onDisconnected();
        void onUnexpectedConnect();
    }
}

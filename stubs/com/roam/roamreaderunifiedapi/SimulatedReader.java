// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi;

import android.content.Context;

import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.LedPairingCallback;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.roam.roamreaderunifiedapi.constants.Command;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.roam.roamreaderunifiedapi.constants.ErrorCode;
import com.roam.roamreaderunifiedapi.constants.LanguageCode;
import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.constants.ProgressMessage;
import com.roam.roamreaderunifiedapi.constants.ResponseCode;
import com.roam.roamreaderunifiedapi.constants.ResponseType;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;
import com.roam.roamreaderunifiedapi.data.PublicKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simulated card reader behind the ROAM API: it keeps the configuration it is sent (applications,
 * keys, data object lists), waits for a SimulatedCard, and answers each command through the given
 * handler with the values the request and the card make up. A command that waits for the cardholder
 * (card, key, PIN, removal) is answered when the test or launcher acts, on cancel, or at its timeout.
 */
public class SimulatedReader implements DeviceManager, TransactionManager, ConfigurationManager,
        DisplayControl, KeyPadControl {

    private final DeviceType type;
    private final SecureRandom random = new SecureRandom();
    private final Timer timer = new Timer("simulated-reader", true);
    private CommunicationType attachedOver = CommunicationType.Usb;
    private CommunicationType connectedOver;
    private long cardWaitMillis = 30000;

    private final Set<ApplicationIdentifier> contactAids = new HashSet<>();
    private final Set<ApplicationIdentifier> contactlessAids = new HashSet<>();
    private final List<PublicKey> publicKeys = new ArrayList<>();
    private final Map<ResponseType, List<Parameter>> dols = new EnumMap<>(ResponseType.class);
    private boolean contactlessEnabled;
    private int transactionCounter;
    private int ksnCounter;
    private String displayText = "";

    private SimulatedCard card;
    private boolean cardInserted;
    private Map<Parameter, Object> transaction;
    private DeviceResponseHandler waitingForCard;
    private TimerTask cardTimeout;
    private DeviceResponseHandler waitingForRemoval;
    private DeviceResponseHandler waitingForKey;
    private DeviceResponseHandler waitingForPin;

    public SimulatedReader(DeviceType type) {
        this.type = type;
    }

    // ---- the cardholder's side ----

    /** Plugs the reader in over the given link (null unplugs it). */
    public synchronized void attach(CommunicationType link) {
        attachedOver = link;
    }

    public synchronized void setCardWaitMillis(long millis) {
        cardWaitMillis = millis;
    }

    /** Swipes, inserts or taps a card; a transaction waiting for a card goes on with it. */
    public synchronized void presentCard(SimulatedCard presented) {
        card = presented;
        cardInserted = presented.cardInterface == SimulatedCard.Interface.CONTACT;
        if (waitingForCard != null && accepts(presented)) {
            DeviceResponseHandler handler = waitingForCard;
            stopWaitingForCard();
            readCard(handler);
        }
    }

    public synchronized void removeCard() {
        card = null;
        if (cardInserted) {
            cardInserted = false;
            DeviceResponseHandler handler = waitingForRemoval;
            waitingForRemoval = null;
            if (handler != null) {
                handler.onProgress(ProgressMessage.CardRemoved, null);
                handler.onResponse(success(Command.WaitForCardRemoval));
            }
        }
    }

    /** Presses a key while the reader captures one, e.g. "Enter Key" or "Cancel Key". */
    public synchronized void pressKey(String key) {
        DeviceResponseHandler handler = waitingForKey;
        waitingForKey = null;
        if (handler != null) {
            Map<Parameter, Object> response = success(Command.CaptureKeyPress);
            response.put(Parameter.CaptureKeyPress, key);
            handler.onResponse(response);
        }
    }

    /** Enters a PIN while the reader prompts for one; the answer is an ISO format 0 PIN block. */
    public synchronized void enterPin(String pin) {
        DeviceResponseHandler handler = waitingForPin;
        waitingForPin = null;
        if (handler != null) {
            Map<Parameter, Object> response = success(Command.KeyPadControl);
            // The format 0 block goes out in the clear under the encrypted-PIN parameter, whereas
            // a real PIN pad returns it enciphered under a key tied to the KSN it reports.
            response.put(Parameter.EncryptedIsoPinBlock, isoPinBlock(pin));
            response.put(Parameter.KSN, nextKsn());
            handler.onResponse(response);
        }
    }

    public synchronized String getDisplayText() {
        return displayText;
    }

    // ---- DeviceManager ----

    @Override
    public DeviceType getType() {
        return type;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public void searchDevices(Context context, boolean includeBonded, long timeoutMillis, short minimumRssi,
                              short maximumRssi, List<CommunicationType> communicationTypes, SearchListener listener) {
        CommunicationType link;
        synchronized (this) {
            link = attachedOver;
        }
        if (link != null && communicationTypes.contains(link)) {
            listener.onDeviceDiscovered(device(link));
        }
        listener.onDiscoveryComplete();
    }

    @Override
    public void cancelSearch() {
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        CommunicationType link;
        synchronized (this) {
            connectedOver = attachedOver;
            link = connectedOver;
        }
        if (link == null) {
            handler.onError("No reader attached");
            return false;
        }
        handler.onConnected();
        return true;
    }

    @Override
    public boolean initialize(Context context, boolean autoReconnect, DeviceStatusHandler handler) {
        return initialize(context, handler);
    }

    @Override
    public boolean initialize(Context context, boolean autoReconnect, DeviceStatusHandler handler,
                              LedPairingCallback pairingCallback) {
        if (attachedOver == null) {
            pairingCallback.fail();
        } else {
            pairingCallback.success();
        }
        return initialize(context, handler);
    }

    @Override
    public void stopInitialization() {
    }

    @Override
    public synchronized boolean release() {
        connectedOver = null;
        return true;
    }

    @Override
    public synchronized CommunicationType getActiveCommunicationType() {
        return connectedOver;
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        if (attachedOver == null) {
            listener.onPairFailed();
        } else {
            listener.onPairSucceeded(device(CommunicationType.Bluetooth));
        }
    }

    @Override
    public void confirmPairing(boolean confirmed) {
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler handler) {
        Map<Parameter, Object> response = success(Command.BatteryInfoWithChargingStatus);
        // The charge is always a fixed full level, whatever the link; a real reader reports the
        // level it measures.
        response.put(Parameter.BatteryLevel, 100);
        response.put(Parameter.IsDeviceCharging, attachedOver == CommunicationType.Usb);
        handler.onResponse(response);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler handler) {
        handler.onResponse(success(Command.GetDeviceStatistics));
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
        handler.onResponse(success(Command.EnableFirmwareUpdateMode));
    }

    @Override
    public void updateFirmware(String path, DeviceResponseHandler handler) {
        File file = new File(path);
        if (!file.canRead()) {
            handler.onResponse(error(Command.UpdateFirmware, ErrorCode.InvalidParameter));
            return;
        }
        long total = file.length();
        // No bytes reach the reader. The loop only reports progress in 4096-byte steps, where a
        // real update transfers the file. For a 10000-byte file it reports 0, 4096 and 8192, and
        // the next line then reports 10000/10000.
        for (long written = 0; written < total; written = Math.min(total, written + 4096)) {
            handler.onProgress(ProgressMessage.UpdatingFirmware, written + "/" + total);
        }
        handler.onProgress(ProgressMessage.UpdatingFirmware, total + "/" + total);
        handler.onResponse(success(Command.UpdateFirmware));
    }

    @Override
    public void cancelFirmwareUpdate() {
    }

    // ---- ConfigurationManager ----

    @Override
    public KeyPadControl getKeypadControl() {
        return type == DeviceType.MOBY8500 ? this : null;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return type == DeviceType.MOBY8500 ? this : null;
    }

    @Override
    public boolean activateDevice(Device device) {
        return device.getDeviceType() == type;
    }

    @Override
    public void readVersion(DeviceResponseHandler handler) {
        Map<Parameter, Object> response = success(Command.ReadVersion);
        response.put(Parameter.ReaderVersionInfo, "{\"hardware_type\":\"" + type + " simulated\","
                + "\"product_serial_number\":\"" + serialNumber() + "\","
                + "\"user_file_version\":{\"version\":\"0001\",\"verflag\":\"0\"}}");
        handler.onResponse(response);
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler handler) {
        Map<Parameter, Object> response = success(Command.ReadKSN);
        response.put(Parameter.KSN, nextKsn());
        handler.onResponse(response);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler handler) {
        // terminal capabilities (8 bytes), display format (2), 3 bytes, LEDs (1), 1 byte,
        // the serial number in ASCII (15), and a 00 separator
        String displayFormat = type == DeviceType.MOBY8500 ? "0110" : "0000";
        Map<Parameter, Object> response = success(Command.ReadCapabilities);
        response.put(Parameter.TerminalCapabilities, "E0F8C80000000000" + displayFormat + "000000" + "04" + "00"
                + hex(serialNumber().getBytes(StandardCharsets.US_ASCII)) + "00");
        handler.onResponse(response);
    }

    @Override
    public synchronized void resetDevice(DeviceResponseHandler handler) {
        contactAids.clear();
        contactlessAids.clear();
        publicKeys.clear();
        dols.clear();
        contactlessEnabled = false;
        transaction = null;
        stopWaitingForCard();
        handler.onResponse(success(Command.ResetDevice));
    }

    @Override
    public synchronized void clearAIDSList(DeviceResponseHandler handler) {
        contactAids.clear();
        contactlessAids.clear();
        handler.onResponse(success(Command.ClearAIDsList));
    }

    @Override
    public synchronized void clearPublicKeys(DeviceResponseHandler handler) {
        publicKeys.clear();
        handler.onResponse(success(Command.ClearPublicKeys));
    }

    @Override
    public synchronized void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        contactAids.addAll(aids);
        handler.onResponse(success(Command.SubmitAIDsList));
    }

    @Override
    public synchronized void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        contactlessAids.addAll(aids);
        handler.onResponse(success(Command.SubmitContactlessAIDsList));
    }

    @Override
    public synchronized void submitPublicKey(PublicKey key, DeviceResponseHandler handler) {
        if (key.getRid() == null || key.getModulusOfPublicKey() == null) {
            handler.onResponse(error(Command.SubmitPublicKey, ErrorCode.InvalidParameter));
            return;
        }
        publicKeys.add(key);
        handler.onResponse(success(Command.SubmitPublicKey));
    }

    @Override
    public void setAmountDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        setDol(ResponseType.CONTACT_AMOUNT_DOL, dol, Command.ConfigureAmountDOLData, handler);
    }

    @Override
    public void setOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        setDol(ResponseType.CONTACT_ONLINE_DOL, dol, Command.ConfigureOnlineDOLData, handler);
    }

    @Override
    public void setResponseDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        setDol(ResponseType.CONTACT_RESPONSE_DOL, dol, Command.ConfigureResponseDOLData, handler);
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        setDol(ResponseType.CONTACTLESS_ONLINE_DOL, dol, Command.ConfigureContactlessOnlineDOLData, handler);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        setDol(ResponseType.CONTACTLESS_RESPONSE_DOL, dol, Command.ConfigureContactlessResponseDOLData, handler);
    }

    // The expected lists tell the API how to read the reader's answers; the simulated reader answers
    // with the lists it was sent, so these only have to match them.
    @Override
    public void setExpectedAmountDOL(List<Parameter> dol) {
    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> dol) {
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> dol) {
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> dol) {
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> dol) {
    }

    @Override
    public void configureContactlessTransactionOptions(boolean cvmSupported, boolean amexSupported,
            boolean cryptogram17, boolean onlineCryptogram, boolean online, boolean magStripe, boolean magChip,
            boolean qvsdc, boolean msd, boolean dpasEmv, boolean dpasMsr, int outcomeDisplayTime,
            boolean disableDiscoverIssuerScript, DeviceResponseHandler handler) {
        // Every option is ignored and the answer is always success, unlike a real reader, which
        // applies the options to its contactless transactions.
        handler.onResponse(success(Command.ConfigureContactlessTransactionOptions));
    }

    @Override
    public synchronized void enableContactless(DeviceResponseHandler handler) {
        contactlessEnabled = true;
        handler.onResponse(success(Command.EnableContactless));
    }

    @Override
    public void setUserInterfaceOptions(int timeoutSeconds, LanguageCode language, int option1, int option2,
                                        DeviceResponseHandler handler) {
        // The timeout, language and option values are ignored here and nothing is stored; a real
        // reader keeps them for its prompts.
        handler.onResponse(success(Command.ConfigureUserInterfaceOptions));
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler) {
        handler.onResponse(success(Command.ConfigureApplicationSelection));
    }

    // ---- DisplayControl and KeyPadControl ----

    @Override
    public synchronized void writeText(int row, int column, DisplayTextCharset charset, String text,
                                       DeviceResponseHandler handler) {
        displayText = text;
        handler.onResponse(success(Command.DisplayText));
    }

    @Override
    public synchronized void captureKeyPress(int timeoutMillis, DeviceResponseHandler handler) {
        // timeoutMillis is ignored, so the handler waits until pressKey is called. A real keypad
        // gives up when the timeout runs out.
        waitingForKey = handler;
    }

    @Override
    public synchronized void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode language, String pinBlockFormat,
            String keyLocator, String pan, boolean encryptedPan, int timeoutMillis, PinByPassOption pinByPass,
            DeviceResponseHandler handler) {
        handler.onProgress(ProgressMessage.FirstPinEntryPrompt, null);
        // As with key capture, the timeout and bypass option are ignored here, and only enterPin
        // answers the handler.
        waitingForPin = handler;
    }

    // ---- TransactionManager ----

    @Override
    public synchronized void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler handler) {
        Command command = (Command) input.get(Parameter.Command);
        handler.onProgress(ProgressMessage.CommandSent, "Command " + command);
        if (command == null) {
            handler.onResponse(error(null, ErrorCode.InvalidParameter));
            return;
        }
        switch (command) {
            case EMVStartTransaction:
                transaction = new EnumMap<>(input);
                if (card != null && accepts(card)) {
                    readCard(handler);
                } else {
                    waitForCard(handler);
                }
                break;
            case EMVFinalApplicationSelection:
                if (transaction == null || card == null) {
                    handler.onResponse(error(command, ErrorCode.CardNotPresentOrNotFullyInserted));
                } else {
                    transaction.put(Parameter.ApplicationIdentifier, input.get(Parameter.ApplicationIdentifier));
                    handler.onResponse(emvData(command, ResponseType.CONTACT_AMOUNT_DOL, "80"));
                }
                break;
            case EMVTransactionData:
                if (transaction == null || card == null) {
                    handler.onResponse(error(command, ErrorCode.CardNotPresentOrNotFullyInserted));
                } else {
                    transaction.putAll(input);
                    handler.onResponse(emvData(command, ResponseType.CONTACT_ONLINE_DOL, "80"));
                }
                break;
            case EMVCompleteTransaction:
                completeTransaction(input, handler);
                break;
            case EMVTransactionStop:
                stopWaitingForCard();
                transaction = null;
                if (card != null && !cardInserted) {
                    card = null;
                }
                handler.onResponse(success(command));
                break;
            default:
                handler.onResponse(error(command, ErrorCode.InvalidParameter));
        }
    }

    @Override
    public synchronized void cancelLastCommand() {
        DeviceResponseHandler handler = waitingForCard;
        stopWaitingForCard();
        if (handler != null) {
            transaction = null;
            handler.onResponse(error(Command.EMVStartTransaction,
                    ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand));
        }
    }

    @Override
    public synchronized void waitForCardRemoval(int timeoutSeconds, DeviceResponseHandler handler) {
        if (cardInserted) {
            handler.onProgress(ProgressMessage.RemoveCard, null);
            waitingForRemoval = handler;
        } else {
            handler.onResponse(success(Command.WaitForCardRemoval));
        }
    }

    // ---- the reader's work ----

    private void setDol(ResponseType type, List<Parameter> dol, Command command, DeviceResponseHandler handler) {
        synchronized (this) {
            dols.put(type, new ArrayList<>(dol));
        }
        handler.onResponse(success(command));
    }

    /** Which cards the started transaction takes: P2Field 01 contactless, 02 contact, 03 swipe only. */
    private boolean accepts(SimulatedCard presented) {
        if (transaction == null || presented.cardInterface == SimulatedCard.Interface.SWIPE) {
            return transaction != null;
        }
        Object p2 = transaction.get(Parameter.P2Field);
        if (presented.cardInterface == SimulatedCard.Interface.CONTACTLESS) {
            return contactlessEnabled && (p2 == null || "01".equals(p2));
        }
        return p2 == null || "02".equals(p2);
    }

    private void waitForCard(final DeviceResponseHandler handler) {
        waitingForCard = handler;
        handler.onProgress(ProgressMessage.WaitChipSwipeAndTap, null);
        cardTimeout = new TimerTask() {
            @Override
            public void run() {
                synchronized (SimulatedReader.this) {
                    if (waitingForCard != handler) {
                        return;
                    }
                    stopWaitingForCard();
                    transaction = null;
                }
                handler.onResponse(error(Command.EMVStartTransaction, ErrorCode.TimeoutExpired));
            }
        };
        timer.schedule(cardTimeout, cardWaitMillis);
    }

    private void stopWaitingForCard() {
        waitingForCard = null;
        if (cardTimeout != null) {
            cardTimeout.cancel();
            cardTimeout = null;
        }
    }

    private void readCard(DeviceResponseHandler handler) {
        String date = (String) transaction.get(Parameter.TransactionDate);
        if (date != null && card.expiry.compareTo(date.substring(0, 4)) < 0) {
            handler.onResponse(error(Command.EMVStartTransaction, ErrorCode.CardExpired));
            return;
        }
        switch (card.cardInterface) {
            case SWIPE:
                handler.onProgress(ProgressMessage.SwipeDetected, null);
                Map<Parameter, Object> response = success(Command.EMVStartTransaction);
                response.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                response.put(Parameter.CardType, "MagneticStripe");
                response.put(Parameter.Track1Data, card.track1());
                response.put(Parameter.Track2Data, card.track2());
                response.put(Parameter.KSN, nextKsn());
                response.put(Parameter.CardHolderName, card.cardholderName);
                response.put(Parameter.ServiceCode, card.serviceCode);
                card = null;
                handler.onResponse(response);
                break;
            case CONTACT:
                handler.onProgress(ProgressMessage.CardInserted, null);
                if (card.aids.size() > 1) {
                    List<ApplicationIdentifier> offered = new ArrayList<>();
                    for (String aid : card.aids) {
                        offered.add(new ApplicationIdentifier(aid, "APP " + aid.substring(aid.length() - 4)));
                    }
                    Map<Parameter, Object> list = success(Command.EMVStartTransaction);
                    list.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
                    list.put(Parameter.ListOfApplicationIdentifiers, offered);
                    handler.onResponse(list);
                } else {
                    transaction.put(Parameter.ApplicationIdentifier, card.aids.get(0));
                    handler.onResponse(emvData(Command.EMVStartTransaction, ResponseType.CONTACT_AMOUNT_DOL, "80"));
                }
                break;
            case CONTACTLESS:
                handler.onProgress(ProgressMessage.TapDetected, null);
                transaction.put(Parameter.ApplicationIdentifier, card.aids.get(0));
                handler.onResponse(emvData(Command.EMVStartTransaction, ResponseType.CONTACTLESS_ONLINE_DOL, "80"));
                break;
        }
    }

    /** Second GENERATE AC: the card approves (TC) only what the issuer approved online (8A "00"). */
    private void completeTransaction(Map<Parameter, Object> input, DeviceResponseHandler handler) {
        if (transaction == null || card == null) {
            handler.onResponse(error(Command.EMVCompleteTransaction, ErrorCode.CardNotPresentOrNotFullyInserted));
            return;
        }
        boolean approved = "3030".equals(input.get(Parameter.AuthorizationResponseCode))
                && "01".equals(input.get(Parameter.ResultofOnlineProcess));
        Object arc = input.get(Parameter.AuthorizationResponseCode);
        if (arc != null) {
            transaction.put(Parameter.AuthorizationResponseCode, arc);
        }
        ResponseType type = card.cardInterface == SimulatedCard.Interface.CONTACTLESS
                ? ResponseType.CONTACTLESS_RESPONSE_DOL : ResponseType.CONTACT_RESPONSE_DOL;
        Map<Parameter, Object> response = emvData(Command.EMVCompleteTransaction, type, approved ? "40" : "00");
        response.put(Parameter.TerminalDecisionafterGenerateAC, approved ? "01" : "00");
        handler.onResponse(response);
    }

    /** An EMV answer holding the values of the data object list set for this response type. */
    private Map<Parameter, Object> emvData(Command command, ResponseType responseType, String cid) {
        Map<Parameter, String> values = emvValues(cid);
        Map<Parameter, Object> response = success(command);
        response.put(Parameter.ResponseType, responseType);
        response.put(Parameter.CardType, card.cardInterface == SimulatedCard.Interface.CONTACTLESS
                ? "ContactlessEMV" : "ContactEMV");
        StringBuilder tlv = new StringBuilder();
        List<Parameter> dol = dols.get(responseType);
        if (dol != null) {
            for (Parameter parameter : dol) {
                String value = values.get(parameter);
                if (value == null) {
                    continue;
                }
                response.put(parameter, value);
                if (parameter.getTag() != 0) {
                    tlv.append(Integer.toHexString(parameter.getTag()).toUpperCase())
                            .append(String.format("%02X", value.length() / 2)).append(value);
                }
            }
        }
        response.put(Parameter.EMVTLVData, tlv.toString());
        return response;
    }

    private Map<Parameter, String> emvValues(String cid) {
        Map<Parameter, String> v = new EnumMap<>(Parameter.class);
        for (Map.Entry<Parameter, Object> entry : transaction.entrySet()) {
            if (entry.getValue() instanceof String && entry.getKey().getTag() != 0) {
                v.put(entry.getKey(), (String) entry.getValue());
            }
        }
        String aid = (String) transaction.get(Parameter.ApplicationIdentifier);
        boolean contactless = card.cardInterface == SimulatedCard.Interface.CONTACTLESS;
        transactionCounter++;
        v.put(Parameter.PAN, card.pan.length() % 2 == 0 ? card.pan : card.pan + "F");
        v.put(Parameter.PANSequenceNumber, "01");
        v.put(Parameter.ApplicationExpirationDate, card.expiry + "31");
        v.put(Parameter.ApplicationEffectiveDate, "200101");
        v.put(Parameter.Track2EquivalentData, card.track2Equivalent());
        v.put(Parameter.ServiceCode, "0" + card.serviceCode);
        v.put(Parameter.CardHolderName, hex(card.cardholderName.getBytes(StandardCharsets.US_ASCII)));
        v.put(Parameter.ApplicationIdentifier, aid);
        v.put(Parameter.TerminalApplicationIdentifier, aid);
        v.put(Parameter.DedicatedFileName, aid);
        v.put(Parameter.ApplicationLabel, hex(("APP " + aid.substring(aid.length() - 4)).getBytes(StandardCharsets.US_ASCII)));
        v.put(Parameter.ApplicationInterchangeProfile, "1980");
        v.put(Parameter.ApplicationUsageControl, "FF00");
        v.put(Parameter.ApplicationTransactionCounter, String.format("%04X", transactionCounter));
        v.put(Parameter.TransactionSequenceCounter, String.format("%08d", transactionCounter));
        // The cryptogram is eight random bytes. A real card computes it over the transaction data
        // with its own key, so it cannot be checked the way an issuer checks a real one.
        v.put(Parameter.ApplicationCryptogram, hex(randomBytes(8)));
        v.put(Parameter.UnpredictableNumber, hex(randomBytes(4)));
        v.put(Parameter.CryptogramInformationData, cid);
        v.put(Parameter.IssuerApplicationData, "06010A03A00000");
        v.put(Parameter.IssuerCountryCode, "0840");
        v.put(Parameter.TerminalVerificationResults, "0000008000");
        v.put(Parameter.TransactionStatusInformation, "E800");
        v.put(Parameter.CardholderVerificationMethodResult, "1F0302");
        v.put(Parameter.InterfaceDeviceSerialNumber, hex(serialNumber().substring(7).getBytes(StandardCharsets.US_ASCII)));
        v.put(Parameter.POSEntryMode, contactless ? "07" : "05");
        v.put(Parameter.OnGuardKSN, hex(nextKsn().getBytes(StandardCharsets.US_ASCII)));
        v.put(Parameter.CVMOUTresult, "00");
        if (contactless) {
            v.put(Parameter.ContactlessInformationOut, "00");
            v.put(Parameter.FormFactorIndicator, "00000000");
        }
        return v;
    }

    private Map<Parameter, Object> success(Command command) {
        Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, ResponseCode.Success);
        return response;
    }

    private Map<Parameter, Object> error(Command command, ErrorCode errorCode) {
        Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
        if (command != null) {
            response.put(Parameter.Command, command);
        }
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, errorCode);
        response.put(Parameter.ErrorDetails, errorCode.name());
        return response;
    }

    private Device device(CommunicationType link) {
        return new Device(type, link, type + "-" + serialNumber().substring(11), serialNumber());
    }

    private String serialNumber() {
        return String.format("%-15.15s", "SIM" + type.name() + "000000000000");
    }

    private String nextKsn() {
        return String.format("FFFF9876543210E%05d", ++ksnCounter);
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 rightmost PAN digits before the check digit. */
    private String isoPinBlock(String pin) {
        String pinField = String.format("0%X%s", pin.length(), pin);
        pinField = (pinField + "FFFFFFFFFFFFFFFF").substring(0, 16);
        String pan = card == null ? "" : card.pan;
        String digits = pan.length() > 1 ? pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1) : "";
        String panField = ("0000000000000000" + digits).substring(digits.length());
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            int x = Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16);
            block.append(Character.toUpperCase(Character.forDigit(x, 16)));
        }
        return block.toString();
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}

/*
 * Turns each POS call into a PosRequestMessage on a DeviceStateMachine, which runs on a daemon
 * thread started by the constructor and also takes the device messages the channel forwards. A
 * UppContext built from the channel and device is shared by the states and holds the logger, the
 * callbacks, the heartbeat timer and the optional local storage. Events go out through a
 * BufferedEventListener, whose listener can be attached or removed at any time. Communication
 * errors, including an unacknowledged heartbeat, are logged and turned into DEVICE_REMOVED
 * requests. getState reads the machine's current state directly instead of queuing a request.
 */
package com.valrefen.upp;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.ConfigReadRequest;
import com.valrefen.poilib.ConfigWriteRequest;
import com.valrefen.poilib.DisplayRequest;
import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.LineDisplayRequest;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceDisplayCallbacks;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceInternalDisplayData;
import com.valrefen.poilib.PoiDeviceProgressListener;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.SigCapRequest;
import com.valrefen.poilib.aidselection.AidSelectionCallback;
import com.valrefen.poilib.aidselection.AidSelectionDriver;
import com.valrefen.poilib.barcode.BarcodeEventCallback;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.BufferedEventListener;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.DeviceStateMachine;
import com.valrefen.poilib.flow.PoiEventListener;
import com.valrefen.poilib.ip.IpDeviceProperties;
import com.valrefen.poilib.sigcap.SigCapDriver;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.upp.flow.OfflineDeviceState;
import com.valrefen.upp.flow.OnlineDeviceState;

/**
 * The UPP device driver. POS requests are queued on the state machine and handled on its own
 * thread, so these methods return before the work is done; device messages from the channel go
 * to the same machine, except barcode events, which the barcode manager takes.
 */
public class UppDeviceDriver implements PoiDeviceDriver, PoiDeviceDisplayCallbacks, SigCapDriver,
        AidSelectionDriver, UppMessageReceivedCallbacks {
    /**
     * Heartbeat period for devices whose properties are not IpDeviceProperties; IP devices give
     * their own period.
     */
    private static final long HEARTBEAT_DELAY_MILLIS_DEFAULT = 5000;
    /**
     * The idle and message form names used by generateDisplayRequest.
     */
    static final String IDLE_FORM = "AD1.K3Z";
    static final String MESSAGE_FORM = "MSGTHICK.K3Z";

    private final UppChannel channel;
    private final AbstractUppDevice device;
    private final UppContext context;
    private final UppBarcodeManager barcodeManager;
    /**
     * Handed to the state machine at construction, so listeners can be swapped later without
     * rebuilding the machine.
     */
    private final BufferedEventListener bufferedListener = new BufferedEventListener();
    private final DeviceStateMachine<UppMessage> stateMachine;

    public UppDeviceDriver(final UppChannel channel, final AbstractUppDevice device) {
        this.channel = channel;
        this.device = device;
        // Built before the barcode manager and the state machine, because both take it.
        this.context = new UppContext(channel, device);
        this.barcodeManager = new UppBarcodeManager(context);
        this.stateMachine = new DeviceStateMachine<>(context, bufferedListener);

        // For example, a device whose properties are not IP properties gets a 5000 ms heartbeat.
        final long heartbeatDelay = device.getProperties() instanceof IpDeviceProperties
                ? ((IpDeviceProperties) device.getProperties()).getHeartbeatDelayMillis()
                : HEARTBEAT_DELAY_MILLIS_DEFAULT;
        // While a request runs, a heartbeat keeps the device awake and shows that it is still there.
        context.attachTimer(new UppMessageSentTimer(() -> {
            // A false return counts as no ACK. The error goes through deviceCommError, so a missed
            // heartbeat ends in a DEVICE_REMOVED request.
            if (!channel.writeMessage(UppMessageId.HEARTBEAT, UppMessageConstants.EMPTY_PAYLOAD)) {
                deviceCommError("Heartbeat was not acknowledged!",
                        new PoiLibFailureException("Device did not acknowledge the heartbeat", 8004));
            }
        }, heartbeatDelay));

        // Callbacks are attached and the offline start state is set before the machine thread
        // starts, so the first message meets a closed lane.
        channel.setMessageReceivedCallbacks(this);
        stateMachine.setState(new OfflineDeviceState(context));
        // Daemon thread, so it does not keep the process alive on its own.
        final Thread thread = new Thread(stateMachine::run, "UppDeviceDriver");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Local storage is optional: when it is null, the context gets no storage helper.
     */
    public UppDeviceDriver(final LocalStorage localStorage, final UppChannel channel,
                           final AbstractUppDevice device, final String tmsUrlPath) {
        this(channel, device);
        if (localStorage != null) {
            context.setLocalStorageHelper(new LocalStorageHelper(localStorage));
        }
    }

    /**
     * Both post overloads only enqueue. Nothing is sent to the device from the caller's thread,
     * and requests reach the machine in the order they were posted.
     */
    private void post(final PosRequestMessageType type) {
        stateMachine.addPosMessage(new PosRequestMessage(type));
    }

    private void post(final PosRequestMessageType type, final Object data) {
        stateMachine.addPosMessage(new PosRequestMessage(type, data));
    }

    @Override
    public void cancel() {
        // Cancel is only queued here, like every other request.
        post(PosRequestMessageType.CANCEL);
    }

    @Override
    public void attachEventListener(final PoiEventListener listener, final boolean clearPending) {
        bufferedListener.setEventListener(listener, clearPending);
    }

    @Override
    public void attachProgressListener(final PoiDeviceProgressListener listener) {
        context.setProgressListener(listener);
    }

    @Override
    public void removeEventListener() {
        bufferedListener.removeEventListener();
    }

    @Override
    public void openLane() {
        post(PosRequestMessageType.OPEN_LANE);
    }

    @Override
    public void closeLane() {
        post(PosRequestMessageType.CLOSE_LANE);
    }

    @Override
    public void rebootDevice() {
        post(PosRequestMessageType.REBOOT);
    }

    @Override
    public void pollDevice() {
        post(PosRequestMessageType.POLL_DEVICE);
    }

    /**
     * Any state other than online or offline is reported as BUSY.
     */
    @Override
    public PoiDeviceState getState() {
        // Because instanceof is used, subclasses of the online and offline states also report OPEN
        // or CLOSED.
        final DeviceState<UppMessage> state = stateMachine.getState();
        if (state instanceof OnlineDeviceState) {
            return PoiDeviceState.OPEN;
        } else if (state instanceof OfflineDeviceState) {
            return PoiDeviceState.CLOSED;
        }
        return PoiDeviceState.BUSY;
    }

    @Override
    public void setDeviceCallbacks(final PoiDeviceCallbacks callbacks) {
        context.setDeviceCallbacks(callbacks);
    }

    @Override
    public void deviceRemoved() {
        post(PosRequestMessageType.DEVICE_REMOVED);
    }

    @Override
    public void cardRead(final CardReadOptions options) {
        post(PosRequestMessageType.CARD_READ, options);
    }

    @Override
    public void beginPayment(final PaymentOptions options) {
        post(PosRequestMessageType.PAYMENT, options);
    }

    @Override
    public void continuePayment(final ModifiedPaymentData data) {
        post(PosRequestMessageType.CONTINUE_PAYMENT, data);
    }

    @Override
    public void authorize(final HostResponseData data) {
        post(PosRequestMessageType.AUTHORIZATION, data);
    }

    @Override
    public void readConfig(final ConfigReadRequest request) {
        post(PosRequestMessageType.READ_CONFIG, request);
    }

    @Override
    public void config(final ConfigWriteRequest request) {
        post(PosRequestMessageType.CONFIG, request);
    }

    @Override
    public void writeFile(final FileWriteRequest request) {
        post(PosRequestMessageType.FILE_WRITE, request);
    }

    @Override
    public void promptForTip(final PromptForTipRequest tipRequest) {
        post(PosRequestMessageType.PROMPT_TIP, tipRequest);
    }

    @Override
    public void promptDcc(final DccRatesData dccRates) {
        post(PosRequestMessageType.PROMPT_DCC, dccRates);
    }

    @Override
    public void getPoiDeviceFiles(final PoiDeviceFilesRequest request) {
        post(PosRequestMessageType.DEVICE_FILES_INFO, request);
    }

    @Override
    public <T> void sendRawMessage(final T message) throws PoiLibFailureException {
        // The type is checked on the caller's thread, so a wrong type throws at once and never
        // reaches the queue.
        if (!(message instanceof UppMessage)) {
            throw new PoiLibFailureException("Must send UppMessage to UPP device!");
        }
        post(PosRequestMessageType.SEND_MESSAGE, message);
    }

    @Override
    public PoiDevice getUnderlyingDevice() {
        return device;
    }

    /**
     * A null logger is replaced by LogShim(null), so the channel and state machine always share
     * one non-null logger.
     */
    @Override
    public void setLogger(final Logger logger) {
        final Logger nonNullLogger = logger == null ? new LogShim(null) : logger;
        channel.setLogger(nonNullLogger);
        stateMachine.setLogger(nonNullLogger);
    }

    /**
     * The host's answer to a key exchange the device asked for; null when the exchange failed.
     */
    @Override
    public void loadKeys(final HostResponseData keyData) {
        // Uses the same AUTHORIZATION request type as authorize. A null keyData is queued as it
        // is.
        post(PosRequestMessageType.AUTHORIZATION, keyData);
    }

    @Override
    public void readDeviceInfo() {
        post(PosRequestMessageType.DEVICE_INFO);
    }

    @Override
    public void displayForm(final DisplayRequest<?> request) {
        post(PosRequestMessageType.SHOW_DISPLAY, request);
    }

    @Override
    public void lineDisplayRequest(final LineDisplayRequest request) {
        post(PosRequestMessageType.LINE_ITEM, request);
    }

    /**
     * The idle screen is the ad form; a message is shown on the message form.
     */
    @Override
    public DisplayRequest<?> generateDisplayRequest(final PoiDeviceInternalDisplayData data) {
        // Null data, or any type other than MESSAGE, gives the idle form. For example, MESSAGE
        // data whose "MESSAGE" value is "Please wait" gives MESSAGE_FORM with that text.
        if (data != null && data.getDisplayType() == PoiDeviceInternalDisplayData.DisplayType.MESSAGE) {
            return new DisplayRequest<>(MESSAGE_FORM, data.get("MESSAGE"), null);
        }
        return new DisplayRequest<>(IDLE_FORM, null, null);
    }

    @Override
    public void setLocalFilesDirectory(final String filesDirectoryPath) {
        // UPP devices keep their files on the device.
    }

    @Override
    public void setEmvConfigs(final String emvContact, final String emvCless) {
        // The contact config is at index 0 and the contactless config at index 1.
        post(PosRequestMessageType.EMV_CONFIG, new String[]{emvContact, emvCless});
    }

    @Override
    public void registerAidSelectionCallback(final AidSelectionCallback callback) {
        context.setAidSelectionCallback(callback);
    }

    @Override
    public void sigCap(final SigCapRequest request) {
        post(PosRequestMessageType.SIG_CAP, request);
    }

    public void setBarcodeEventCallback(final BarcodeEventCallback callback) {
        barcodeManager.setCallback(callback);
    }

    @Override
    public void messageReceived(final UppMessage message) {
        // Runs on the channel's thread. A barcode event that the manager consumes never reaches
        // the state machine.
        if (!barcodeManager.consumesBarcodeEvent(message)) {
            stateMachine.addDeviceMessage(message);
        }
    }

    /**
     * A communication error is logged and then handled as a device removal through the POS queue.
     */
    @Override
    public void deviceCommError(final String message, final Exception e) {
        // Called by the channel and by the heartbeat set up in the constructor.
        context.getLogger().e(message, e);
        post(PosRequestMessageType.DEVICE_REMOVED);
    }
}

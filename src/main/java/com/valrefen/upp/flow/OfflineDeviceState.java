/*
 * Drives a payment device from the offline state through a chain of request/reply steps, either to
 * collect device information or to open the lane and hand control to OnlineDeviceState. Each step
 * writes one UPP message through the context and records in status which reply it expects;
 * handleDeviceMessage dispatches the next reply on that status, stores what it learned in the
 * context and sends the following request. The chain runs: offline connect, application name, P2PE
 * enable for RBA, bulk config read, QuickChip, key status, date and time sync, PIN key index and
 * line-item form check. For non-RBA it then reads the UPP JSON file, the UTF-8 setting, the ESSP
 * profile id and writes the contactless suspend config, before the health check and unit data. An
 * open-lane run then reads EMV AIDs and handles VAS, barcode and RBA on-demand mode before moving
 * online, while a device-info run stops after unit data.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.SemanticVersion;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.AbstractUppDeviceProperties;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.HealthCheckResponse;
import com.valrefen.upp.UnitDataResponse;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.barcode.UppBarcodeDeviceType;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigId;
import com.valrefen.upp.config.ConfigReadResponseMessage;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.ConfigWriteResponseMessage;
import com.valrefen.upp.config.EmvAidConfig;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.config.UppJsonConfig;
import com.valrefen.upp.file.FileContentsHelper;
import com.valrefen.upp.file.FileRequestHelper;
import com.valrefen.upp.forms.UppForms;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableMessageStatus;
import com.valrefen.upp.variable.VariableRequestHelper;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Overrides the POS-request and device-message hooks of AbstractUppDeviceState and leaves the
 * offline state only through setNextState.
 */
public class OfflineDeviceState extends AbstractUppDeviceState {
    /**
     * Current step of the sequence; each request method sets it only after writeMessage returns,
     * so a write that throws leaves the previous step in place. handleDeviceMessage reads it to
     * decide how the next reply is parsed, and INACTIVE means no sequence is running.
     */
    Status status = Status.INACTIVE;

    /**
     * One value per reply the sequence can be waiting on; handleDeviceMessage switches on it.
     */
    enum Status {
        INACTIVE,
        WAITING_FOR_OFFLINE,
        DETERMINING_APPLICATION,
        VALIDATE_CONFIG,
        READ_EXTERNAL_AID_SELECTION,
        CHECK_QUICKCHIP_SUPPORT,
        READ_INJECTED_KEYS,
        WAITING_FOR_UNIT_REQUEST,
        WAITING_FOR_P2PE_ENABLE,
        READ_AID_CONFIG,
        WAITING_FOR_NULLTIME_CONFIG_SET,
        WAITING_FOR_DATE_CONFIG_SET,
        WAITING_FOR_TIME_CONFIG_SET,
        CHECK_LINE_ITEM_SUPPORT,
        WAITING_FOR_QUICKCHIP_SUSPEND_CONFIG_SET,
        WAITING_FOR_CLESS_SUSPEND_CONFIG_WRITE,
        WAITING_FOR_DISABLE_VAS,
        WAITING_FOR_BARCODE_ON,
        CHECK_RBA_AOD,
        ENABLE_RBA_AOD,
        CHECK_SIG_CAP_SUPPORT,
        WAITING_FOR_DATE_CONFIG_GET,
        WAITING_FOR_PIN_ENCRYPTION_GET,
        CHECK_UTF8ENCODING_SUPPORT,
        WAITING_FOR_ESSP_PROFILE_ID,
        READ_UPP_JSON_CONFIG
    }

    /**
     * Config and variable flags are compared against this string, and a match turns the feature
     * on.
     */
    private static final String NUMERAL_ONE = "1";
    /**
     * Compared case-insensitively with the terminal id from unit data when deciding barcode
     * support on RBA.
     */
    private static final String ISMP4 = "iSMP4";
    /**
     * True when the sequence was started by OPEN_LANE, false for DEVICE_INFO; set only in
     * initializeDevice and read by validateConfigs and the unit-data handler to decide whether
     * missing encryption is fatal and whether to continue toward the online state.
     */
    private boolean goToOnlineState;

    public OfflineDeviceState(UppContext context) {
        super(context);
    }

    /**
     * Recovery builds a fresh offline state with status INACTIVE and goToOnlineState false, so any
     * half-finished sequence is dropped.
     */
    @Override
    protected DeviceState<UppMessage> getErrorState() {
        return new OfflineDeviceState(context);
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            // Both requests run the same sequence; only OPEN_LANE sets goToOnlineState and so
            // continues past unit data into the online state.
            case OPEN_LANE:
            case DEVICE_INFO:
                // While the UPP JSON config is being read, continue with the UTF-8 encoding check instead of initializing the device
                if(status == Status.READ_UPP_JSON_CONFIG){
                    // readUppConfigJson hands GetDeviceFileState an OPEN_LANE request and this
                    // state; when such a request arrives with status READ_UPP_JSON_CONFIG, the
                    // sequence resumes here instead of restarting.
                    checkUTF8EncodingConfig();
                }else {
                    // Outside that step, initializeDevice refuses to start if any other step is in
                    // progress.
                    this.initializeDevice(message.getType() == PosRequestMessageType.OPEN_LANE);
                }
                break;
            case DEVICE_REMOVED:
                this.handleDeviceRemovedEvent();
                break;
            case POLL_DEVICE:
                // Answered from context.pollDevice directly, without touching status, so polling
                // works during any step.
                if (context.pollDevice()) {
                    setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"));
                } else {
                    setEvent(new ErrorPoiEvent("Device is unavailable", 3120));
                }
                break;
            case REBOOT:
                // Rebooting mid-sequence is only reported with an informational event, and the
                // running sequence carries on.
                if (status != Status.INACTIVE) {
                    setEvent(new InformationalPoiEvent("Pos request ignored because in middle of op: " + status.name()));
                } else {
                    // For IP connections the heartbeat timer is started before the reboot is
                    // written.
                    if (context.getDevice().getProperties().getConnectionType() == PoiDeviceConnectionType.IP) {
                        context.startHeartbeatTimer();
                    }
                    this.rebootDevice();
                }
                break;
            case READ_CONFIG:
                if (status != Status.INACTIVE) {
                    setEvent(new ErrorPoiEvent("Cannot do file write while lane is busy", 3141));
                } else {
                    // The request is forwarded to the new state, which does the read; this state
                    // sends nothing itself.
                    this.setNextState(new ConfigReadState(context, true));
                    this.passPosRequestMessageToNextState(message);
                }
                break;
            case FILE_WRITE:
                if (status != Status.INACTIVE) {
                    setEvent(new ErrorPoiEvent("Cannot do file write while lane is busy", 3141));
                } else {
                    this.setNextState(new FileWriteState(context, false));
                    this.passPosRequestMessageToNextState(message);
                    // Of the three handoffs in this switch, only the file write starts the
                    // heartbeat timer.
                    context.startHeartbeatTimer(true);
                }
                break;
            case DEVICE_FILES_INFO:
                if (status != Status.INACTIVE) {
                    setEvent(new ErrorPoiEvent("Cannot do file write while lane is busy", 3141));
                } else {
                    this.setNextState(new GetFileContentsState(context, false));
                    this.passPosRequestMessageToNextState(message);
                }
                break;
            // Cancel has nothing to stop here and is dropped without raising an event.
            case CANCEL:
                break;
            default:
                handleUnknownMessageEvent(message);
                break;
        }
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // Each reply is interpreted according to status; a message arriving while INACTIVE only
        // raises an informational event.
        switch (status) {
            case INACTIVE:
                setEvent(new InformationalPoiEvent("Ignoring non-requested device message!"));
                break;
            case WAITING_FOR_OFFLINE:
                handleWaitingForOffline(message);
                break;
            case DETERMINING_APPLICATION:
                handleDeterminingApplication(message);
                break;
            case WAITING_FOR_P2PE_ENABLE:
                // Ignoring the P2PE Enable response and just moving forward to gather normal data
                sendConfigMessage();
                break;
            case VALIDATE_CONFIG:
                handleValidateConfigState(message);
                break;
            case READ_EXTERNAL_AID_SELECTION:
                final ConfigReadResponseMessage extAidResponse = new ConfigReadResponseMessage(message);
                // If the read fails, the context's external AID flag keeps its earlier value and
                // the sequence still moves on to the QuickChip read.
                if (extAidResponse.isSuccess()) {
                    context.setExternalAidSelection(extAidResponse.getValue(KnownConfigId.ENABLE_EXTERNAL_AID_SELECTION).equals(NUMERAL_ONE));
                }
                checkQuickChip();
                break;
            case CHECK_QUICKCHIP_SUPPORT:
                // Confirms the reply is a config read before QuickChip is read from it; afterwards
                // the SMID status variable is requested.
                validateMessageHeader(message, UppMessageId.CONFIG_READ);
                validateQuickChip(message);
                checkSmidStatus();
                break;
            case READ_INJECTED_KEYS:
                validateMessageHeader(message, UppMessageId.VARIABLE_READ);
                // Injected-key data goes to the context, then the device time is cleared to 000000
                // before the date is read.
                context.readInjectedKeys(new VariableResponseMessage(message));
                setNullTime();
                break;
            case WAITING_FOR_NULLTIME_CONFIG_SET:
            // Both the initial time clear and each date write end by re-reading the date, so date
            // steps repeat until updateDateInIncrements finds the device and system dates equal.
            case WAITING_FOR_DATE_CONFIG_SET:
                validateVariableWrite(message);
                getDeviceDate();
                break;
            case WAITING_FOR_DATE_CONFIG_GET:
                validateMessageHeader(message, UppMessageId.VARIABLE_READ);
                // Moves the device date forward by at most 6 months per step, up to the system date
                updateDateInIncrements(new VariableResponseMessage(message).getDataAsString());
                break;
            case WAITING_FOR_TIME_CONFIG_SET:
                // Once the time is written the sequence leaves date handling and reads the PIN
                // encryption key index.
                validateVariableWrite(message);
                getPinEncryptionKey();
                break;
            case WAITING_FOR_PIN_ENCRYPTION_GET:
                // The PIN key index is only logged; its value does not affect later steps.
                ConfigReadResponseMessage configReadResponseMessage = new ConfigReadResponseMessage(message);
                context.getLogger().d("PIN_ENCRYPTION_KEY Read Response: " + configReadResponseMessage.getValue(KnownConfigId.PIN_ENCRYPTION_KEY_INDEX));
                checkLineItemSupport();
                break;
            case CHECK_LINE_ITEM_SUPPORT:
                handleCheckLineItemSupport(message);
                break;
            case READ_UPP_JSON_CONFIG:
                // A device message during this step also resumes at the UTF-8 check, whatever its
                // content.
                checkUTF8EncodingConfig();
                break;
            case CHECK_UTF8ENCODING_SUPPORT:
                handleCheckUtf8EncodingSupport(message);
                break;
            case WAITING_FOR_ESSP_PROFILE_ID:
                validateMessageHeader(message, UppMessageId.VARIABLE_READ);
                // The ESSP profile id string is stored on the device properties before the
                // contactless suspend config is written.
                VariableResponseMessage variableResponseMessage = new VariableResponseMessage(message);
                ((AbstractUppDeviceProperties) context.getDevice().getProperties()).setEsspProfileId(variableResponseMessage.getDataAsString());
                setClessSuspendConfig();
                break;
            case WAITING_FOR_CLESS_SUSPEND_CONFIG_WRITE:
                validateMessageHeader(message, UppMessageId.CONFIG_WRITE);
                // A failed suspend-config write is logged by validateClessSuspendConfig but does
                // not stop the sequence.
                validateClessSuspendConfig(message);
                checkSigCapSupport();
                break;
            case CHECK_SIG_CAP_SUPPORT:
                // Health check data is stored in the context, then unit data is requested.
                validateSigCap(message);
                sendUnitRequestDataMessage();
                break;
            case WAITING_FOR_UNIT_REQUEST:
                handleWaitingForUnitRequestState(message);
                break;
            case READ_AID_CONFIG:
                handleReadAidConfigState(message);
                break;
            case WAITING_FOR_DISABLE_VAS:
                // The VAS reply is not inspected; barcode handling follows either way.
                enableBarcodeIfNeeded();
                break;
            case WAITING_FOR_BARCODE_ON:
                // The barcode-on reply is not inspected before the on-demand check.
                checkRbaOnDemand();
                break;
            case CHECK_RBA_AOD:
                handleCheckRbaAOD(message);
                break;
            case ENABLE_RBA_AOD:
                // Whatever answers the on-demand write, the state moves online.
                goToOnlineState();
                break;
        }
    }

    /**
     * RBA skips the JSON file, UTF-8 check, ESSP profile id and suspend config and goes straight
     * to the health check.
     */
    private void handleCheckLineItemSupport(UppMessage message) throws PoiLibFailureException {
        validateLineItemSupport(message);

        if (context.getAppType() == ApplicationType.RBA) {
            checkSigCapSupport();
        } else {
            readUppConfigJson();
        }
    }

    private void readUppConfigJson() {
        FileContentsHelper helper = new FileContentsHelper("FPUPPCONFIG.JSN", context.getAppType() == ApplicationType.RBA, false, context.getLogger());
        PosRequestMessage posRequestMessage = new PosRequestMessage(PosRequestMessageType.OPEN_LANE);
        // The callback parses the file contents through UppJsonConfig into the context and returns
        // null as the callback's result.
        GetDeviceFileState nextState = new GetDeviceFileState(context, helper, value -> {
            UppJsonConfig.Companion.parseUppJsonConfig(context, value);
            return null;
        }, posRequestMessage, this);
        // Status is set after the child state is installed; both the OPEN_LANE branch of
        // handlePosMessage and the READ_UPP_JSON_CONFIG device case test it to resume.
        setNextState(nextState);
        status = Status.READ_UPP_JSON_CONFIG;
    }

    private void handleCheckUtf8EncodingSupport(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.CONFIG_READ);
        validateUTF8EncodingSupport(message);

        // RBA goes directly to the suspend config write; other apps read the ESSP profile id
        // first.
        if (context.getAppType() == ApplicationType.RBA) {
            setClessSuspendConfig();
        } else {
            getEsspProfileId();
        }
    }

    /**
     * Unit data is attached to the device properties before the firmware version is parsed,
     * because the version is read back from those properties.
     */
    private void handleWaitingForUnitRequestState(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.UNIT_DATA_REQUEST);

        UnitDataResponse response = UnitDataResponse.parse(message.getData(), context.getAppType());

        AbstractUppDeviceProperties props = (AbstractUppDeviceProperties) context.getDevice().getProperties();
        props.attachDeviceData(response, context.getAppType());

        // A firmware string that is not a semantic version leaves the context version unchanged
        // and does not stop the sequence; for RBA the failure is logged only at debug level.
        try {
            context.setVersion(SemanticVersion.parse(context.getDevice().getProperties().getFirmwareVersion()));
        } catch (Exception e) {
            if (context.getAppType() == ApplicationType.RBA) {
                context.getLogger().d("RBA firmware version failed to parse.");
            } else {
                context.getLogger().e(e.getMessage(), e);
            }
        }
        context.getLogger().i(response.toString());

        // DEVICE_INFO runs end here with DEVICE_INFO_COMPLETE and status INACTIVE; OPEN_LANE runs
        // continue with the EMV AID read.
        if(this.goToOnlineState) {
            checkAidConfigs();
        } else {
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null));
            status = Status.INACTIVE;
        }
    }

    /**
     * AIDs are stored first, then VAS is disabled only when the device features report VAS reads.
     */
    private void handleReadAidConfigState(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.CONFIG_READ);
        validateAidConfigs(message);

        if(context.getDevice().getFeatures().supportsVasReads()) {
            disableVas();
        } else {
            enableBarcodeIfNeeded();
        }
    }

    /**
     * The original app name from the device sets the application type that many later branches
     * test; only RBA sends P2PE enable before the config read.
     */
    private void handleDeterminingApplication(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.VARIABLE_READ);
        VariableResponseMessage response = new VariableResponseMessage(message);
        context.setApplicationType(response.getDataAsString());
        if (context.getAppType() == ApplicationType.RBA) {
            this.enableP2Pe();
        } else {
            sendConfigMessage();
        }
    }

    /**
     * When encryption is off during open-lane, validateConfigs has already raised the error and
     * set INACTIVE, so nothing more is sent. Interac setups skip the external AID read and go to
     * QuickChip.
     */
    private void handleValidateConfigState(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.CONFIG_READ);
        final boolean success = validateConfigs(message);
        if (success) {
            if (context.isInteracEnabled()) {
                checkQuickChip();
            } else {
                checkExternalAidSelection();
            }
        }
    }

    /**
     * Anything other than exactly "1", including a missing value, marks UTF-8 as unsupported.
     */
    private void validateUTF8EncodingSupport(UppMessage message) {
        ConfigReadResponseMessage configMessage = new ConfigReadResponseMessage(message);
        boolean supported = NUMERAL_ONE.equals(configMessage.getValue(KnownConfigId.UTF8_ENCODING_ENABLED));
        context.setSupportsUTF8Encoding(supported);
    }

    private void checkUTF8EncodingConfig() throws PoiLibFailureException {
        final UppMessage msg = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.UTF8_ENCODING_ENABLED);
        context.writeMessage(msg);
        status = Status.CHECK_UTF8ENCODING_SUPPORT;
    }

    /**
     * Example: a device 14 months behind the system date gets +6 months, is read again, gets +6,
     * then, being 2 months behind, gets the system date, and the next read matches so the time is
     * written. A device ahead of the system date is set back in one step, and an unparseable date
     * counts as already matching.
     */
    private void updateDateInIncrements(String dateString) throws PoiLibFailureException {
        Date deviceDate = parseDeviceDate(dateString);
        // The system date is today at local midnight, the same time of day that parsing an MMddyy
        // string yields, so equal calendar days compare equal in milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Date systemDate = cal.getTime();

        if (deviceDate == null) {
            deviceDate = systemDate;
        }

        cal = Calendar.getInstance();
        cal.setTime(deviceDate);
        cal.add(Calendar.MONTH, 6);
        Date date = cal.getTime();

        Date nextDate = null;
        // Equal dates end the date loop; otherwise the next write is six months on or the system
        // date, whichever is earlier.
        if (deviceDate.getTime() == systemDate.getTime()) {
            nextDate = null;
        } else if (date.getTime() < systemDate.getTime()) {
            nextDate = date;
        } else {
            nextDate = systemDate;
        }

        // When the dates match, the current time of day is written, replacing the 000000 set
        // earlier; otherwise the next date step is written.
        if (nextDate == null) {
            // set time
            setDeviceTime(new Date());
        } else {
            setDeviceDate(nextDate);
        }
    }

    /**
     * Returns null for a string that does not parse, which the caller treats as already in sync;
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than fail.
     */
    private Date parseDeviceDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy", Locale.US);
        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            context.getLogger().e("Unable to parse date from device: " + dateString + "\n" + e.getMessage());
        }
        return null;
    }

    /**
     * Replies other than OFFLINE are logged and ignored with status unchanged, so the state keeps
     * waiting for the OFFLINE reply.
     */
    private void handleWaitingForOffline(UppMessage message) throws PoiLibFailureException {
        if (message.getId() == UppMessageId.OFFLINE) {
            final UppMessage msg = VariableRequestHelper.createVariableReadMessage(KnownVariableId.ORIGINAL_APP_NAME);
            context.writeMessage(msg);
            status = Status.DETERMINING_APPLICATION;
        } else {
            context.getLogger().w(String.format("Got message %s when waiting for OFFLINE response", message.getId().name()));
        }
    }

    /**
     * The value is looked up only when the read succeeded, so a failed read turns QuickChip off
     * without touching the value.
     */
    private void validateQuickChip(UppMessage message) {
        ConfigReadResponseMessage configMessage = new ConfigReadResponseMessage(message);
        context.setQuickChipEnabled(configMessage.isSuccess() && configMessage.getValue(KnownConfigId.OPTIMIZED_QUICK_CHIP).equals(NUMERAL_ONE));
        if (!configMessage.isSuccess()) {
            context.getLogger().d("QuickChip is not supported on this device.");
        }
    }

    /**
     * Asks the device to find the line-item display form file; its presence decides line-item
     * support.
     */
    private void checkLineItemSupport() throws PoiLibFailureException {
        final UppMessage message = FileRequestHelper.createFindFileMessage(UppForms.LNDISP.getFullPath());
        context.writeMessage(message);
        status = Status.CHECK_LINE_ITEM_SUPPORT;
    }

    private void validateLineItemSupport(UppMessage message) {
        // A reply whose first byte is the character '0' counts as the file found; any other first
        // byte disables line items.
        boolean supported = message.getFirstByte() == '0';
        context.setSupportsLineItems(supported);
    }

    /**
     * Sends a health check with a one-byte '0' payload; the reply is parsed in validateSigCap.
     */
    private void checkSigCapSupport() throws PoiLibFailureException {
        final UppMessage message = new UppMessage(UppMessageId.HEALTH_CHECK, new byte[]{'0'});
        context.writeMessage(message);
        status = Status.CHECK_SIG_CAP_SUPPORT;
    }

    private void validateSigCap(UppMessage message) {
        // The whole parsed response is stored in the context as health check data.
        HealthCheckResponse response = HealthCheckResponse.parse(message.getData(), context.getAppType() == ApplicationType.RBA);
        context.setHealthCheckData(response);
    }

    /**
     * Formats the time of day as HHmmss in US locale and writes it to the time variable.
     */
    private void setDeviceTime(Date date) throws PoiLibFailureException {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.US);
        String dateString = sdf.format(date);
        final UppMessage message = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.TIME_HHMMSS, dateString);
        context.writeMessage(message);
        status = Status.WAITING_FOR_TIME_CONFIG_SET;
    }

    /**
     * Writes the date in the same MMddyy form that parseDeviceDate reads, so a written date reads
     * back equal.
     */
    private void setDeviceDate(Date date) throws PoiLibFailureException {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy", Locale.US);
        String dateString = sdf.format(date);
        final UppMessage message = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.DATE_MMDDYY, dateString);
        context.writeMessage(message);
        status = Status.WAITING_FOR_DATE_CONFIG_SET;
    }

    private void getDeviceDate() throws PoiLibFailureException {
        final UppMessage message = VariableRequestHelper.createVariableReadMessage(KnownVariableId.DATE_MMDDYY);
        context.writeMessage(message);
        status = Status.WAITING_FOR_DATE_CONFIG_GET;
    }

    private void getPinEncryptionKey() throws PoiLibFailureException {
        final UppMessage message = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.PIN_ENCRYPTION_KEY_INDEX);
        context.writeMessage(message);
        status = Status.WAITING_FOR_PIN_ENCRYPTION_GET;
    }

    /**
     * Clears the time to 000000; its write reply shares the handler with date writes and leads to
     * the first date read.
     */
    private void setNullTime() throws PoiLibFailureException {
        final UppMessage message = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.TIME_HHMMSS,"000000");
        context.writeMessage(message);
        status = Status.WAITING_FOR_NULLTIME_CONFIG_SET;
    }

    /**
     * Reads the SMID status variable; the reply is handled in the READ_INJECTED_KEYS step.
     */
    private void checkSmidStatus() throws PoiLibFailureException {
        final UppMessage message = VariableRequestHelper.createVariableReadMessage(KnownVariableId.SMID_STATUS);
        context.writeMessage(message);
        status = Status.READ_INJECTED_KEYS;
    }

    private void checkQuickChip() throws PoiLibFailureException {
        final UppMessage message = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.OPTIMIZED_QUICK_CHIP);
        context.writeMessage(message);
        status = Status.CHECK_QUICKCHIP_SUPPORT;
    }

    /**
     * Builds one EmvAidConfig per slot from the EMV_AID config ids in order, pulling each value
     * from the single read reply.
     */
    private void validateAidConfigs(UppMessage message) {
        ConfigReadResponseMessage configMessage = new ConfigReadResponseMessage(message);
        List<EmvAidConfig> aidList = new ArrayList<>();

        // 16 slots for RBA and 32 otherwise, matching the 16-id sublist that checkAidConfigs
        // requests for RBA.
        int maxAidCount = context.getAppType() == ApplicationType.RBA ? 16 : 32;

        List<KnownConfigId> ids = ConfigRequestHelper.configMap.get(KnownConfigId.BlockId.EMV_AID);
        for (int i = 0; i < maxAidCount; i++) {
            aidList.add(new EmvAidConfig(configMessage.getValue(ids.get(i))));
        }

        context.setAidConfigs(aidList);
    }

    /**
     * Only an encryption method of "2" lets the card, language and barcode settings from the bulk
     * read reach the context. Without it, an open-lane run raises an error event, sets INACTIVE
     * and returns false, while a device-info run logs, leaves those settings as they were and
     * returns true.
     */
    private boolean validateConfigs(UppMessage message) {
        ConfigReadResponseMessage configMessage = new ConfigReadResponseMessage(message);
        boolean onguardEnabled = verifyOnGuardEnabled(configMessage);

        if (onguardEnabled) {
            context.setEnabledReaders(determineEnabledReaders(configMessage));
            context.setDebitConfig(configMessage.getValue(KnownConfigId.CARD_1));
            context.setCreditConfig(configMessage.getValue(KnownConfigId.CARD_2));
            context.setEbtCashConfig(configMessage.getValue(KnownConfigId.CARD_3));
            context.setEbtFoodConfig(configMessage.getValue(KnownConfigId.CARD_4));
            context.setTerminalCountry(configMessage.getValue(KnownConfigId.TERMINAL_COUNTRY));
            context.setInteracEnabled(determineInteracEnabled(configMessage));
            context.setBadReadLimits(configMessage.getValue(KnownConfigId.VAR01_MAX_BAD_CARD_READS));
            context.setDisplayEnterCardValue(configMessage.getValue(KnownConfigId.VAR02_DISPLAY_ENTER_CARD_MODE));
            context.setDebitAids(configMessage.getValue(KnownConfigId.VAR06_EMV_DEBIT_AID_LIST));
            context.setAmexInfo(configMessage.getValue(KnownConfigId.VAR03_AMEX_PIN_KEY_MAPPING));
            context.setBinServiceCodeMasks(configMessage.getValue(KnownConfigId.VAR04_BIN_SERVICE_CODE_MASKS));
            context.setPriorityAids(configMessage.getValue(KnownConfigId.VAR09_AID_AUTO_SELECTION_LIST));
            context.setHostSupportClass(configMessage.getValue(KnownConfigId.VAR08_INTERAC_HOST_SUPPORT_CLASS));
            context.setMultiSensoryChimeConfigs(configMessage.getValue(KnownConfigId.VAR13_MULTI_SENSORY_CHIME_CONFIGS));
            context.setDefaultLanguageIndex(configMessage.getValue(KnownConfigId.DEFAULT_LANGUAGE));
            context.setLanguageCount(configMessage.getValue(KnownConfigId.LANGUAGE_COUNT));
            context.setOfflineAdvertisingEnabled(determineOfflineAdvertisingEnabled(configMessage));
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric barcode
            // type. Scanning is then marked supported for an RBA laser scanner or any ARC app, a
            // flag that enableBarcodeIfNeeded overwrites on open-lane runs.
            context.setBarcodeDeviceType(UppBarcodeDeviceType.get(Integer.parseInt(configMessage.getValue(KnownConfigId.BARCODE_DEVICE_TYPE))));
            ((AbstractUppDevice) context.getDevice()).updateSupportsBarcodeScanning(
                    (context.getAppType() == ApplicationType.RBA
                        && context.getBarcodeDeviceType() == UppBarcodeDeviceType.RBA_LASER_SCANNER)
                        || context.getAppType() == ApplicationType.ARC);

            return true;
        }

        if (goToOnlineState) {
            context.getLogger().e("OnGuard encryption is not enabled on the device. Cannot continue opening the lane.");
            this.setEvent(new ErrorPoiEvent("Encryption Not Enabled", 3121, new IllegalStateException("Encryption Not Enabled!")));
            status = Status.INACTIVE;
            return false;
        } else {
            context.getLogger().e("OnGuard encryption is not enabled on the device.");
            return true;
        }
    }

    private void validateVariableWrite(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.VARIABLE_WRITE);
        VariableResponseMessage readData = new VariableResponseMessage(message);

        // Any non-SUCCESS write status throws, ending the sequence with status still on the
        // waiting step; a failed date write also logs a hint to set the date by hand.
        if (readData.getStatus() != VariableMessageStatus.SUCCESS) {
            PoiLibFailureException e = new PoiLibFailureException("Failed to write variable");
            if (status == Status.WAITING_FOR_DATE_CONFIG_SET) {
                context.getLogger().e("The date on your device cannot be set, manually configure this before trying again.", e);
            }
            throw e;
        }
    }

    private void checkAidConfigs() throws PoiLibFailureException {
        List<KnownConfigId> ids = ConfigRequestHelper.configMap.get(KnownConfigId.BlockId.EMV_AID);
        // RBA requests only the first 16 EMV AID ids; other apps request the whole list.
        ConfigId[] configArray = (context.getAppType() == ApplicationType.RBA ? ids.subList(0, 16) : ids).toArray(new ConfigId[0]);
        final UppMessage message = ConfigRequestHelper.createConfigReadMessage(configArray);
        context.writeMessage(message);
        status = Status.READ_AID_CONFIG;
    }

    /**
     * Writes three suspend-step settings in one config write; the reply is checked in
     * validateClessSuspendConfig.
     */
    private void setClessSuspendConfig() throws PoiLibFailureException {
        final UppMessage msg = ConfigRequestHelper.createConfigWriteMessage(
                new ConfigElementRequest(KnownConfigId.OPTIMIZED_QUICK_CHIP_SUSPEND_STEPS, "HV"),
                new ConfigElementRequest(KnownConfigId.OPTIMIZED_QUICK_CHIP_STATUS_UPDATE_STEPS, "BCNO"),
                new ConfigElementRequest(KnownConfigId.CLESS_DEF_SUSPEND_STEP_LIST, "u")
        );
        context.writeMessage(msg);
        status = Status.WAITING_FOR_CLESS_SUSPEND_CONFIG_WRITE;
    }

    private void validateClessSuspendConfig(UppMessage message) {
        final ConfigWriteResponseMessage configMsg = new ConfigWriteResponseMessage(message);
        if(!configMsg.isSuccess()) {
            // The status byte is logged as its int value.
            context.getLogger().e("Unable to write CLess suspend data, error: " + (int) configMsg.getStatus());
        }
    }

    private void getEsspProfileId() throws PoiLibFailureException {
        final UppMessage message = VariableRequestHelper.createVariableReadMessage(KnownVariableId.ESSP_PROFILE_ID);
        context.writeMessage(message);
        status = Status.WAITING_FOR_ESSP_PROFILE_ID;
    }

    private void sendUnitRequestDataMessage() throws PoiLibFailureException {
        // The unit data request carries an empty payload; its reply decides whether the run ends
        // or continues to the AID read.
        context.writeMessage(UppMessageId.UNIT_DATA_REQUEST, UppMessageConstants.EMPTY_PAYLOAD);
        this.status = Status.WAITING_FOR_UNIT_REQUEST;
    }

    /**
     * One read fetches every setting that validateConfigs and determineEnabledReaders use, so they
     * all come from the same reply.
     */
    private void sendConfigMessage() throws PoiLibFailureException {

        final UppMessage message = ConfigRequestHelper.createConfigReadMessage(
                KnownConfigId.ENCRYPTION_METHOD,
                KnownConfigId.CONTACTLESS_MODE,
                KnownConfigId.EMV_ENABLED,
                KnownConfigId.CARD_1,
                KnownConfigId.CARD_2,
                KnownConfigId.CARD_3,
                KnownConfigId.CARD_4,
                KnownConfigId.TERMINAL_COUNTRY,
                KnownConfigId.INTERAC_ENABLED_FLAG,
                KnownConfigId.VAR01_MAX_BAD_CARD_READS,
                KnownConfigId.VAR02_DISPLAY_ENTER_CARD_MODE,
                KnownConfigId.VAR03_AMEX_PIN_KEY_MAPPING,
                KnownConfigId.VAR04_BIN_SERVICE_CODE_MASKS,
                KnownConfigId.VAR06_EMV_DEBIT_AID_LIST,
                KnownConfigId.VAR08_INTERAC_HOST_SUPPORT_CLASS,
                KnownConfigId.VAR09_AID_AUTO_SELECTION_LIST,
                KnownConfigId.VAR13_MULTI_SENSORY_CHIME_CONFIGS,
                KnownConfigId.DEFAULT_LANGUAGE,
                KnownConfigId.LANGUAGE_COUNT,
                KnownConfigId.OFFLINE_ADVERTISING,
                KnownConfigId.BARCODE_DEVICE_TYPE
        );
        context.writeMessage(message);
        status = Status.VALIDATE_CONFIG;
    }

    private void goToOnlineState() throws PoiLibFailureException {
        this.status = Status.INACTIVE;
        // Status is reset before the handoff so this object is idle; Interac setup runs only when
        // the config read enabled it.
        if (context.isInteracEnabled()) {
            context.setUpInterac();
        }

        this.setNextState(new OnlineDeviceState(context, true, true));
    }

    private void enableP2Pe() throws PoiLibFailureException {
        // The P2PE reply is not inspected; the WAITING_FOR_P2PE_ENABLE case goes straight to the
        // config read.
        context.writeMessage(UppMessageId.P2PE_ENABLE, UppMessageConstants.P2PE_ENABLE_PAYLOAD);
        status = Status.WAITING_FOR_P2PE_ENABLE;
    }

    /**
     * Exact string match: a missing value or anything other than "2" means OnGuard is off.
     */
    private boolean verifyOnGuardEnabled(ConfigReadResponseMessage message) {
        return "2".equals(message.getValue(KnownConfigId.ENCRYPTION_METHOD));
    }

    private boolean determineInteracEnabled(ConfigReadResponseMessage message) {
        return "1".equals(message.getValue(KnownConfigId.INTERAC_ENABLED_FLAG));
    }

    private EnumSet<UppCardReaders> determineEnabledReaders(ConfigReadResponseMessage message) {
        final String contactlessMode = message.getValue(KnownConfigId.CONTACTLESS_MODE);
        final String emvEnabled = message.getValue(KnownConfigId.EMV_ENABLED);
        EnumSet<UppCardReaders> enabledReaders = EnumSet.of(UppCardReaders.MSR);

        // Magnetic stripe is always on; contactless needs mode "9", or "8" on RBA; EMV needs "1"
        // or "true". Example: mode "8" with EMV "1" on a non-RBA app yields MSR and EMV only.
        if ("9".equals(contactlessMode) || ("8".equals(contactlessMode) && context.getAppType() == ApplicationType.RBA)) {
            enabledReaders.add(UppCardReaders.CLESS);
        }

        if ("1".equals(emvEnabled) || "true".equals(emvEnabled)) {
            enabledReaders.add(UppCardReaders.EMV);
        }

        return enabledReaders;
    }

    private void initializeDevice(boolean goToOnlineState) throws PoiLibFailureException {
        // Only INACTIVE may start a sequence; otherwise an error event is raised, even for a
        // DEVICE_INFO request.
        if (status == Status.INACTIVE) {
            this.goToOnlineState = goToOnlineState;
            // The OFFLINE message starts the chain; its reply is handled by
            // handleWaitingForOffline.
            this.context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
            status = Status.WAITING_FOR_OFFLINE;
        } else {
            this.setEvent(new ErrorPoiEvent("Lane already opened!", 8007));
        }
    }

    private void rebootDevice() throws PoiLibFailureException {
        context.writeMessage(new UppMessage(UppMessageId.REBOOT, UppMessageConstants.EMPTY_PAYLOAD));
        // Reboot is written without changing status; IP or Bluetooth devices also get a heartbeat
        // message right after it.
        if (context.isIpOrBluetoothDevice()) {
            context.writeMessage(UppMessageId.HEARTBEAT, UppMessageConstants.EMPTY_PAYLOAD);
        }
    }

    private boolean determineOfflineAdvertisingEnabled(ConfigReadResponseMessage message) {
        // Only an explicit "0" disables offline advertising; a missing value counts as enabled.
        return !"0".equals(message.getValue(KnownConfigId.OFFLINE_ADVERTISING));
    }

    private void disableVas() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.VAS, UppMessageConstants.DISABLE_VAS);
        status = Status.WAITING_FOR_DISABLE_VAS;
    }

    private boolean shouldSupportBarcode() {
        if(context.getAppType() == ApplicationType.RBA) {
            // Extra device data comes from the unit-data step; for RBA a null value, a laser
            // scanner or a terminal id other than iSMP4 means no barcode. ARC always qualifies and
            // any other app never does.
            UnitDataResponse dataResponse = (UnitDataResponse) context.getDevice().getProperties().getExtraDeviceData();
            return (context.getBarcodeDeviceType() != UppBarcodeDeviceType.RBA_LASER_SCANNER)
                    && (dataResponse != null && ISMP4.equalsIgnoreCase(dataResponse.getTerminalId()));
        } else if (context.getAppType() == ApplicationType.ARC) {
            return true;
        }
        return false;
    }

    private void enableBarcodeIfNeeded() throws PoiLibFailureException {
        // Replaces the barcode-support flag chosen in validateConfigs with this decision; when on,
        // the BARCODE_SET reply is awaited before the on-demand check.
        if(shouldSupportBarcode()){
            ((AbstractUppDevice) context.getDevice()).updateSupportsBarcodeScanning(true);
            context.getLogger().i("Turning on barcode module");
            context.writeMessage(UppMessageId.BARCODE_SET, UppMessageConstants.BARCODE_ON);
            status = Status.WAITING_FOR_BARCODE_ON;
        } else {
            ((AbstractUppDevice) context.getDevice()).updateSupportsBarcodeScanning(false);
            checkRbaOnDemand();
        }
    }

    private void checkExternalAidSelection() throws PoiLibFailureException {
        final UppMessage msg = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.ENABLE_EXTERNAL_AID_SELECTION);
        context.writeMessage(msg);
        status = Status.READ_EXTERNAL_AID_SELECTION;
    }

    private void checkRbaOnDemand() throws PoiLibFailureException {
        // Only RBA reads on-demand mode; every other app goes online straight away.
        if (context.getAppType() == ApplicationType.RBA) {
            final UppMessage message = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.ON_DEMAND_MODE);
            this.context.writeMessage(message);
            this.status = Status.CHECK_RBA_AOD;
        } else {
            goToOnlineState();
        }
    }

    private void handleCheckRbaAOD(UppMessage message) throws PoiLibFailureException {
        ConfigReadResponseMessage config = new ConfigReadResponseMessage(message);
        // With on-demand mode "1" the state goes online; otherwise on-demand mode, contactless
        // approval message and post-approval display are written together, and the reply is
        // awaited in ENABLE_RBA_AOD.
        if (NUMERAL_ONE.equals(config.getValue(KnownConfigId.ON_DEMAND_MODE))) {
            goToOnlineState();
        } else {
            context.getLogger().w("AOD is not enabled! Updating package to support AOD!");
            final UppMessage msg = ConfigRequestHelper.createConfigWriteMessage(
                    new ConfigElementRequest(KnownConfigId.ON_DEMAND_MODE, "1"),
                    new ConfigElementRequest(KnownConfigId.CLESS_APPROVAL_DECLINE_MESSAGE, "1"),
                    new ConfigElementRequest(KnownConfigId.AFTER_APPROVAL_DECLINE_DISPLAY, "2")
            );
            context.writeMessage(msg);
            status = Status.ENABLE_RBA_AOD;
        }
    }

}

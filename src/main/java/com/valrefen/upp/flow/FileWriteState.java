/*
 * Drives a file download to a payment device as a small state machine. A POS FILE_WRITE request
 * either sends one ARC install message, for ARC applications, or starts a chunked write whose
 * stream, chunker and segment counter are set up by init. During WRITING_FILE, each device
 * acknowledgement is validated and then triggers the next chunk, or completion once the stream is
 * empty. Fast download also passes a new FILE_WRITE request back to this same state, so further
 * chunks are sent from the POS path as well. The ARC reply, the last acknowledgement or the reply
 * to a cancel each end with a completion or error event and a move to the online or offline state
 * fixed at construction. Progress events and on-screen prompts are throttled by percent and
 * elapsed time.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.FileWriteResponse;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.FileWritePoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ByteChunker;
import com.valrefen.poilib.util.EightBitEncodingStream;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.file.ArcFileWriteOptions;
import com.valrefen.upp.file.FileRequestHelper;
import com.valrefen.upp.file.FileResponseHelper;
import com.valrefen.upp.file.UppFileWriteOptions;
import com.valrefen.upp.forms.FormsRequestHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileWriteState extends AbstractUppDeviceState {

    /**
     * Minimum gap in milliseconds between progress updates; an update also needs the whole-number
     * percent to have changed.
     */
    private static final int SCREEN_UPDATE_MS_DELAY = 300;

    /**
     * Per-message size caps; init subtracts the request's filename length from the chosen cap to
     * get the chunk size, e.g. 4079 - 12 for a 12-character name gives 4067-byte chunks on an RBA
     * device.
     */
    private static final int RBA_MAX_MESSAGE_SIZE = 4079;
    private static final int UPP_MAX_MESSAGE_SIZE = 8080;

    /**
     * INACTIVE is the only status in which a FILE_WRITE request starts a new write; CANCELLED
     * makes later write requests no-ops and turns the next device reply into a cancel error.
     */
    private enum Status {
        INACTIVE,
        WRITING_FILE,
        ARC_INSTALL,
        CANCELLED
    }

    /**
     * Chooses whether every outcome, success or error, returns to OnlineDeviceState or
     * OfflineDeviceState.
     */
    private final boolean deviceOnline;
    private final int maxMessageSize;

    private UppFileWriteOptions options;
    private ArcFileWriteOptions arcFileWriteOptions;

    private EightBitEncodingStream encodingStream;
    private ByteChunker chunker;
    /**
     * Cleared once the first of several chunks is sent, so later chunks are typed intermediate or
     * last.
     */
    private boolean isFirstMessage;
    /**
     * Sequence number passed with each payload, reset to 0 by init and incremented after each use.
     */
    private int segmentNumber;

    private Status status;

    /**
     * Start values of -1 and 0 let the first chunk pass both throttle checks: 0% differs from -1,
     * and the current clock minus 0 exceeds 300 ms.
     */
    private int lastUpdatePercent = -1;
    private long lastUpdateTime = 0;

    /* package */
    FileWriteState(UppContext context, final boolean online) {
        super(context);
        this.deviceOnline = online;
        this.maxMessageSize = context.isRbaDevice() ? RBA_MAX_MESSAGE_SIZE : UPP_MAX_MESSAGE_SIZE;
        this.status = Status.INACTIVE;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message)
            throws PoiLibFailureException {
        // Each chunk acknowledgement is validated first, then handleNextMessage(true) sends the
        // next chunk or finishes; replies arriving while INACTIVE fall through every branch and
        // are ignored.
        if (status == Status.WRITING_FILE) {
            FileResponseHelper.validateResponse(message);
            handleNextMessage(true);
        } else if (status == Status.ARC_INSTALL) {
            context.getLogger().d("Handling arc installation response.");
            handleArcFileWriteResponse(message);
        } else if (status == Status.CANCELLED) {
            // The device's reply to the abort payload ends the operation with a cancel error,
            // whatever the reply contains.
            setEvent(new ErrorPoiEvent("Cancelled by POS", 3137));
            setNextState(handleNextState());
        }
    }

    private void handleArcFileWriteResponse(final UppMessage message) {
        // Reset before reporting, so the state is idle whichever branch runs.
        status = Status.INACTIVE;
        // A first byte of 48 is taken as success and reports completion from the saved ARC
        // options; any other value ends with an error event naming the file.
        if (message.getFirstByte() == 48) {
            context.getLogger().d("Axium file write sucessfull.");
            FileWriteResponse fileWriteResponse = new FileWriteResponse(arcFileWriteOptions.getFileName(),
                    arcFileWriteOptions.isFirmware());
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
                    fileWriteResponse));
        } else {
            context.getLogger().d("Axium file write failed with error code: " + message.getFirstByte());
            setEvent(new ErrorPoiEvent("Failed to write arc installation file: " + arcFileWriteOptions.getFileName(),
                    3121));
        }
        setNextState(handleNextState());
    }

    @Override
    protected DeviceState<UppMessage> getErrorState() {
        // Errors return to the same online or offline state used on success.
        return handleNextState();
    }

    private DeviceState<UppMessage> handleNextState() {
        if (deviceOnline) {
            return new OnlineDeviceState(context);
        } else {
            return new OfflineDeviceState(context);
        }
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message)
            throws PoiLibFailureException {
        switch (message.getType()) {
            case CANCEL:
                handleCancelMessage();
                break;
            case FILE_WRITE:
                // ARC applications install a file by name in one message; other application types
                // stream the file contents in chunks.
                if (context.getAppType() == ApplicationType.ARC) {
                    context.getLogger().d("Handling ARC file installation.");
                    handleArcFileWriteMessage(message);
                } else {
                    context.getLogger().d("Handling normal tetralib file write.");
                    handleFileWriteMessage(message);
                }
                break;
            default:
                super.handlePosMessage(message);
                break;
        }
    }

    /**
     * Takes a filewriterequest and creates an ARC install filemessage
     *
     * @param message
     * @throws PoiLibFailureException
     */
    private void handleArcFileWriteMessage(final PosRequestMessage message) throws PoiLibFailureException {
        if (status != Status.CANCELLED) {
            if (context.getAppType() == ApplicationType.ARC) {
                FileWriteRequest data = (FileWriteRequest) message.getData();
                UppMessage installMessage = FileRequestHelper.createArcInstallFileMessage(data.getFilename());

                // check to see if the is firmware option is set, if not use default value (false)
                final Boolean defaultIsFirmware = false;
                final Boolean isFirmware = data.getExtraInfo().containsKey("isfirmware") ?
                        (Boolean) data.getExtraInfo().get("isfirmware") : defaultIsFirmware;
                // Saved so handleArcFileWriteResponse can name the file and firmware flag in its
                // completion or error event.
                this.arcFileWriteOptions = new ArcFileWriteOptions(isFirmware, data.getFilename());
                context.writeMessage(installMessage);
                // Set after the write so that the next device reply is routed to
                // handleArcFileWriteResponse.
                status = Status.ARC_INSTALL;
            }
        }
    }

    private void handleCancelMessage()
            throws PoiLibFailureException {
        // A cancel with nothing in progress sends nothing; otherwise the abort payload goes to the
        // device, and its reply is then handled in CANCELLED.
        if (status != Status.INACTIVE) {
            context.writeMessage(UppMessageId.FILE_WRITE, FileRequestHelper.ABORT_PAYLOAD);
            status = Status.CANCELLED;
        }
    }

    private void handleFileWriteMessage(final PosRequestMessage message)
            throws PoiLibFailureException {

        // After a cancel, further write requests, including self-queued fast-download ones, are
        // dropped until the abort reply moves to the next state.
        if (status == Status.CANCELLED) {
            return;
        }

        FileWriteRequest req = (FileWriteRequest) message.getData();

        // Status being inactive indicates starting a new data write
        if (status == Status.INACTIVE) {
            HashMap<String, Object> extraInfoMap = req.getExtraInfo();
            Boolean isFirmware = (Boolean) extraInfoMap.get("isfirmware");

            // Zero-size files are rejected before any field changes, so status stays INACTIVE.
            if (req.getSize() == 0) {
                throw new IllegalArgumentException("File [" + req.getFilename() + "] is empty!");
            }

            // rename firmware file to the device's firmware filename
            if (isFirmware != null && isFirmware) {
                // The request is rebuilt with the device's firmware filename but keeps the same
                // stream, size and extra info.
                req = new FileWriteRequest("FIRMWARE.OGZ",
                        req.getInputStream(), req.getSize(), extraInfoMap);
            }

            // Validate incoming filename length
            final int expectedFilenameLength = context.isRbaDevice() ? 13 : 15;
            if (req.getFilename().length() > expectedFilenameLength) {
                throw new IllegalArgumentException("Target filename must be " + expectedFilenameLength +
                        " characters or less!");
            }

            // Status changes only after validation and init succeed, so a thrown exception leaves
            // the state ready for a new request.
            init(req);
            status = Status.WRITING_FILE;
        }

        // Passing false means an exhausted stream does not finish here; completion waits for the
        // device to acknowledge the last chunk.
        handleNextMessage(false);

        // If fast downloading specified and more data remains, request the next chunk
        if (options.isFastDownload() && encodingStream.hasMore()) {
            // setNextState(this) below keeps this state active so it receives the queued request
            // and sends another chunk.
            PosRequestMessage posRequestMessage = new PosRequestMessage(PosRequestMessageType.FILE_WRITE);
            passPosRequestMessageToNextState(posRequestMessage, false);
            setNextState(this);
        }

    }

    private void handleNextMessage(boolean handleResponse)
            throws PoiLibFailureException {
        // While data remains, another chunk is sent; once the stream is empty, completion happens
        // only on a device reply.
        if (encodingStream.hasMore()) {
            sendMessage();
        } else if (handleResponse) {
            status = Status.INACTIVE;

            // We want to make sure we don't power off during a firmware update
            if (options.isFirmware()) {
                context.keepHeartbeatTimerRunning();
            }

            final DeviceState<UppMessage> nextState = handleNextState();
            setNextState(nextState);
            FileWriteResponse resp = new FileWriteResponse(options.getFileName(),
                    options.isFirmware());
            setEvent(new RequestCompletePoiEvent(
                    RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE, resp));
        }
    }

    private double getPercentDone() {
        // Fraction of the original input consumed so far, e.g. 2500 of 10000 bytes gives 0.25.
        return (double) encodingStream.bytesReadFromOriginalStream() / encodingStream.originalStreamSize();
    }

    private int getPercentDoneAsInt() {
        // Truncates rather than rounds, so 0.999 yields 99.
        return (int) (getPercentDone() * 100);
    }

    private boolean shouldUpdateUI(final int percentDone, final long curTime) {
        // Both conditions must hold: at 42% with a last value of 41% and 350 ms elapsed an update
        // fires, but not at 42% after 250 ms, nor while still at 41%.
        return (percentDone != lastUpdatePercent && (curTime - lastUpdateTime) > SCREEN_UPDATE_MS_DELAY);
    }

    private void sendMessage()
            throws PoiLibFailureException {
        try {
            // Percent is measured before the next chunk is read, so it reflects data already sent.
            final int percentDone = getPercentDoneAsInt();
            final long curTime = System.currentTimeMillis();

            if (shouldUpdateUI(percentDone, curTime)) {
                setEvent(new FileWritePoiEvent(options.getFileName(), getPercentDone()));
                // Only send new download info to the device at 1% increments
                final String msg = String.format(Locale.US, "%s - %d%%", options.getFileName(), percentDone);

                // Set the message on the pos as "filename - percent done"
                // We're ok if this message fails sending
                context.writeMessageIgnoreAckLogging(UppMessageId.FORM_ENTRY,
                        FormsRequestHelper.getMessagePromptPayload(msg));

                lastUpdatePercent = percentDone;
                lastUpdateTime = curTime;
            }

            // The chunk is read before its type is chosen, so hasMore then tells whether anything
            // follows this chunk.
            ImmutableByteBuffer chunkBuf = chunker.getNextChunk();

            // 0 = single message, 1 = first of many, 2 = intermediate, 3 = last
            int fileMessageType = 0;
            // A chunk that empties the stream while still first is a single message (0). The first
            // of several is 1, then 2 for each middle chunk and 3 for the last. E.g. three chunks
            // give 1, 2, 3; one chunk gives 0.
            if (!encodingStream.hasMore()) {
                if (!isFirstMessage) {
                    fileMessageType = 3;
                }
            } else {
                if (isFirstMessage) {
                    fileMessageType = 1;
                    isFirstMessage = false;
                } else {
                    fileMessageType = 2;
                }
            }

            final byte[] outBuf = FileRequestHelper.createFileWritePayload(fileMessageType,
                    segmentNumber++, chunkBuf, options);

            // Intermediate chunks are written without ack logging
            if (fileMessageType == 2) {
                context.writeMessageIgnoreAckLogging(UppMessageId.FILE_WRITE, outBuf);
            } else {
                context.writeMessage(UppMessageId.FILE_WRITE, outBuf);
            }
        } catch (Exception e) {
            // Any failure, including a runtime one from the chunker or encoder, is wrapped so
            // callers see a single PoiLibFailureException type.
            throw new PoiLibFailureException("Failed to write file message", e);
        }
    }

    /**
     * Determine the default fast download behavior. Fast download is used for non-RBA devices,
     * and for RBA devices that are not connected over IP or Bluetooth.
     *
     * @return true if fast download should be used, false otherwise
     */
    private boolean determineDefaultFastDownload() {
        if (!context.isRbaDevice()) {
            return true;
        } else {
            return !context.isIpOrBluetoothDevice();
        }
    }

    private void init(FileWriteRequest request) {
        // Extra-info keys are matched case-insensitively: "filename" overrides the name used in
        // options and progress text, and "isfirmware" overrides the firmware default of true; the
        // second options argument is the inverse of that flag.
        String filename = request.getFilename();
        boolean fastDownload = determineDefaultFastDownload();
        boolean isFirmware = true; // always assume it is firmware
        final Map<String, Object> map = request.getExtraInfo();
        if (map != null) {
            for (final Map.Entry<String, Object> kv : map.entrySet()) {
                final String key = kv.getKey();
                final Object value = kv.getValue();

                switch (key.toLowerCase()) {
                    case "filename":
                        filename = (String) value;
                        break;
                    case "isfirmware":
                        isFirmware = (Boolean) value;
                        break;
                }
            }
        }
        options = new UppFileWriteOptions(filename, !isFirmware, fastDownload, isFirmware);
        // Chunk size subtracts the request's own filename length, not any "filename" override,
        // from the per-message cap.
        final int chunkSize = maxMessageSize - request.getFilename().length();
        encodingStream = new EightBitEncodingStream(request.getInputStream(),
                request.getSize());
        chunker = new ByteChunker(chunkSize, encodingStream);
        isFirstMessage = true;
        segmentNumber = 0;
    }
}

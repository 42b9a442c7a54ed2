/*
 * Collects information about files on a device for a DEVICE_FILES_INFO request. It first reads the
 * device manifest through manifestHelper, asking for further pages until the helper reports a full
 * response. Each row is parsed into a path and a CRC, and the rows are kept whose path matches any
 * of the request's case-insensitive patterns, or all rows when no patterns are given. If contents
 * are wanted, getFileContents reads the kept files one at a time, advancing currentFileIndex, and
 * each completed or abandoned read moves on to the next. The final event carries a device
 * configuration and a file list, and control returns to the online or offline state.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.file.PoiDeviceFile;
import com.valrefen.poilib.file.PoiDeviceFilesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppDeviceConfiguration;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.file.FileContentsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to orchestrate reading device files, it handles two scenarios:
 * <p/>
 * 1) If the {@link PoiDeviceFilesRequest#includeFileContents()} is set to true for the request, then
 * it uses the {@link #manifestFiles} to read the file from the device, storing the filename,
 * hash, and file contents into {@link #fileWithContents}.
 * <p/>
 * 2) If the {@link PoiDeviceFilesRequest#includeFileContents()} is set to false for the request, then
 * it populates {@link #manifestFiles} and returns that to the request.
 */
class GetFileContentsState
        extends AbstractUppDeviceState {

    /**
     * Routes GET_FILE_CONTENTS replies: manifest pages in READING_MANIFEST, file pages in
     * READING_FILE_CONTENT; INACTIVE is also the only status that accepts a new request.
     */
    private enum Status {
        INACTIVE,
        READING_MANIFEST,
        READING_FILE_CONTENT,
        READ_CONFIGS,
        READ_VARIABLES
    }

    /**
     * Filled from the request's file strings; patterns are compiled case-insensitively and matched
     * with find, so a pattern may match anywhere in a path.
     */
    private final List<Pattern> regex = new ArrayList<>();
    /**
     * Manifest rows kept by the filter, in manifest order; also the list handed to the device
     * configuration.
     */
    private final ArrayList<PoiDeviceFile> manifestFiles = new ArrayList<>();
    /**
     * Result when contents are requested: one entry per kept file, with contents, or with only
     * name and hash if every attempt failed.
     */
    private final ArrayList<PoiDeviceFile> fileWithContents = new ArrayList<>();
    private final boolean deviceOnline;
    private final FileContentsHelper manifestHelper;
    /**
     * Replaced for each file and for each retry, carrying that attempt's host-prefix and Base64
     * settings.
     */
    private FileContentsHelper currentFileHelper;

    /**
     * Index of the next manifest file to read; it is incremented as soon as that read is started.
     */
    private int currentFileIndex = 0;
    private PoiDeviceFile currentFile;
    private PoiDeviceFilesRequest request;

    private Status status;
    private boolean noFileFilter;

    GetFileContentsState(UppContext context, boolean deviceOnline) {
        super(context);
        this.deviceOnline = deviceOnline;
        // The manifest is read without Base64 conversion, with the host-prefix flag following
        // whether the device is RBA, like the first attempt for each file.
        manifestHelper = new FileContentsHelper("manifestcrc.txt",
                context.isRbaDevice(), false, context.getLogger());
        status = Status.INACTIVE;
    }

    @Override
    protected void handlePosMessage(PosRequestMessage posRequestMessage) throws PoiLibFailureException {
        switch (posRequestMessage.getType()) {
            case DEVICE_FILES_INFO:
                // Only one request is handled at a time: a second one arriving mid-operation is
                // reported with an informational event and dropped, and the current operation
                // continues.
                if (status != Status.INACTIVE) {
                    setEvent(new InformationalPoiEvent("Pos request ignored because in middle of op: " + status.name()));
                    return;
                }
                context.getLogger().i(String.format("Getting file contents for: %s.", manifestHelper.getFilename()));
                request = (PoiDeviceFilesRequest) posRequestMessage.getData();
                // A null or empty file list means no filtering, so every manifest row is kept.
                noFileFilter = request.getFiles() == null || request.getFiles().isEmpty();

                if (!noFileFilter) {
                    //Add all regex from request to java regex patterns
                    for (final String s : request.getFiles()) {
                        this.regex.add(Pattern.compile(s, Pattern.CASE_INSENSITIVE));
                    }
                }

                // Requests the first manifest page; later pages are requested from
                // handleReadingManifest.
                context.writeMessage(UppMessageId.GET_FILE_CONTENTS, manifestHelper.getNextRequestMessagePayload());
                status = Status.READING_MANIFEST;
                break;
            case CANCEL:
                // Cancel ends at once with an error event and moves to the next state, sending
                // nothing to the device.
                setEvent(new ErrorPoiEvent("Get file contents cancelled by POS.",
                        3137,
                        new PoiLibFailureException("Get file contents cancelled by POS.",
                                3137)));
                setNextState(handleNextState());
                break;
            default:
                super.handlePosMessage(posRequestMessage);
        }
    }

    private boolean shouldAddFilename(final String filename) {
        // Add all file names if no file filter
        return noFileFilter || hasRegexMatch(filename);
    }

    private boolean hasRegexMatch(final String filename) {
        for (final Pattern p : regex) {
            final Matcher m = p.matcher(filename);
            if (m.find()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // Other message ids are logged and dropped without changing status.
        if (message.getId() != UppMessageId.GET_FILE_CONTENTS) {
            context.getLogger().w(String.format("Got unexpected device message in GetFileContentsState %s",
                    message.getId().name()));
        } else {
            handleGetFileContentsMessage(message);
        }
    }

    private void handleGetFileContentsMessage(final UppMessage message) throws PoiLibFailureException {
        if (status == Status.READING_MANIFEST) {
            handleReadingManifest(message);
        } else if (status == Status.READING_FILE_CONTENT) {
            handleReadingFileContent(message);
        }
    }

    private void handleReadingManifest(UppMessage message) throws PoiLibFailureException {
        // parseResponseMessage returns false while more pages are expected; another request is
        // then sent, and parsing waits for the next reply.
        if (manifestHelper.parseResponseMessage(message)) {
            final byte[] fullResponse = manifestHelper.getFinalResponse();

            final ByteScanner byteScanner = new ByteScanner(ImmutableByteBuffer.create(fullResponse),
                    UppConstants.UPP_CHARSET);


            /*
             * The final response from the UPP host is row separated in payload delimited by file
             * separator bytes in the format:
             * <file-path><file-separator><file-size><file-separator><last-modified><file-separator>
             * <version><file-separator><crc><file-separator>...<file-separator>
             * <file-path>...
             */
            while (!byteScanner.hasReadAll()) {
                // Each row has five fields, of which only the path (first) and CRC (fifth) are
                // kept. The CRC is read up to a separator or the end, so the last row need not end
                // with a separator.
                String path = byteScanner.readUntilByte(UppPayloadBuilder.FS)
                        .parseAsString(UppConstants.UPP_CHARSET);
                byteScanner.readUntilByte(UppPayloadBuilder.FS); //file-size
                byteScanner.readUntilByte(UppPayloadBuilder.FS); //last-modified
                byteScanner.readUntilByte(UppPayloadBuilder.FS); //version
                String crc = byteScanner.readUntilByteOrRest(UppPayloadBuilder.FS)
                        .parseAsString(UppConstants.UPP_CHARSET);

                if (shouldAddFilename(path)) {
                    manifestFiles.add(new PoiDeviceFile(path, crc));
                }
            }
        } else {
            context.writeMessage(UppMessageId.GET_FILE_CONTENTS, manifestHelper.getNextRequestMessagePayload());
            return;
        }

        if (request.includeFileContents()) { //set PoiDeviceFiles to include filename, hash, and contents in the PoiEvent
            getFileContents();
        } else { //set PoiDeviceFiles to include filename and hash in the PoiEvent
            final UppDeviceConfiguration configuration = getDeviceConfig();

            setEvent(new RequestCompletePoiEvent(
                    RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO,
                    new PoiDeviceFilesData(configuration, manifestFiles)));
            setNextState(handleNextState());
        }
    }

    private void handleReadingFileContent(UppMessage message) throws PoiLibFailureException {
        try {
            // A completed read records the file with the manifest hash and the helper's full
            // response, then starts the next file; a partial read asks for the next page.
            if (currentFileHelper.parseResponseMessage(message)) {
                fileWithContents.add(new PoiDeviceFile(currentFileHelper.getFilename(), currentFile.getHash(),
                        currentFileHelper.getFinalResponse()));
                getFileContents();
            } else {
                context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());
            }
        } catch (PoiLibFailureException e) {
            handleFileContentParsingFailure(e);
        }
    }

    private void handleFileContentParsingFailure(final PoiLibFailureException e) throws PoiLibFailureException {
        context.getLogger().e("Error getting file contents: " + currentFile.getFilename(), e);
        // The retry is chosen from the failed attempt's settings. A Base64 conversion failure on a
        // non-Base64 attempt retries with Base64 and the same prefix flag. Otherwise a prefixed
        // attempt retries unprefixed without Base64, and failing that the file is recorded without
        // contents. E.g. on RBA: prefixed, then prefixed Base64, then unprefixed plain, then
        // unprefixed Base64, then recorded bare. Status stays READING_FILE_CONTENT, so replies to
        // retries are routed here.
        if (e instanceof FileContentsHelper.Base64ConversionException && !currentFileHelper.isConvertToBase64()) {
            //The contents failed to convert to base64 and we have not retried with the base64 encoding, try with base64.
            this.currentFileHelper = new FileContentsHelper(currentFile.getFilename(), currentFileHelper.isAddHostPrefix(),
                    true, context.getLogger());
            context.getLogger().i(String.format("Getting file contents as Base64 for: %s.", currentFileHelper.getFilename()));
            context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());

        } else if (currentFileHelper.isAddHostPrefix()) {
            // We failed to get the file with the host prefix, re-attempt with just the filename
            this.currentFileHelper = new FileContentsHelper(currentFile.getFilename(), false,
                    false, context.getLogger());
            context.getLogger().i(String.format("Attempting to get file contents for: %s.", currentFileHelper.getFilename()));
            context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());

        } else {
            //We've tried fetching the file with and without the host prefix, add file info with base file info
            fileWithContents.add(new PoiDeviceFile(currentFileHelper.getFilename(), currentFile.getHash()));
            getFileContents();
        }
    }

    private UppDeviceConfiguration getDeviceConfig() {
        // Built from the manifest list in both result paths, so the configuration sees all kept
        // files even when contents are returned separately.
        return new UppDeviceConfiguration(context, manifestFiles, null, null);
    }

    private void getFileContents() throws PoiLibFailureException {
        //For each file get the contents or include file name and hash in response
        if (this.currentFileIndex <= this.manifestFiles.size() - 1) {
            this.currentFile = this.manifestFiles.get(currentFileIndex);

            //Get the file contents
            currentFileHelper = new FileContentsHelper(currentFile.getFilename(),
                    context.isRbaDevice(), false, context.getLogger());

            context.getLogger().i(String.format("Getting file contents for: %s.", currentFileHelper.getFilename()));
            context.writeMessage(UppMessageId.GET_FILE_CONTENTS, currentFileHelper.getNextRequestMessagePayload());
            // Needed on the first call from manifest handling; on later calls status is already
            // READING_FILE_CONTENT.
            status = Status.READING_FILE_CONTENT;

            this.currentFileIndex++;

        } else {

            context.getLogger().i("File content retrieval complete.");
            final UppDeviceConfiguration configuration = getDeviceConfig();
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO,
                    new PoiDeviceFilesData(configuration, fileWithContents)));
            setNextState(handleNextState());
        }
    }

    @Override
    protected DeviceState<UppMessage> getErrorState() {
        // Errors return to the same online or offline state as completion.
        return handleNextState();
    }

    private DeviceState<UppMessage> handleNextState() {
        if (deviceOnline) {
            return new OnlineDeviceState(context);
        } else {
            return new OfflineDeviceState(context);
        }
    }
}

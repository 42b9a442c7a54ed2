package com.valrefen.poilib;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Simple bundle of the data that a developer might pass to the POS on a pass-through flow to write to a device attached to the POS.
 */
public final class FileWriteRequest {
    public static final String FILENAME = "filename";
    public static final String ISFIRMWARE = "isfirmware";

    private final String targetFileName;
    private final InputStream data;
    private final long size;
    private final HashMap<String, Object> extraInfo;

    /**
     * Construct a new file write request
     *
     * @param targetFileName name of the file on the eft device, including path
     * @param inputStream    A stream of the filedata to write
     * @param size           size of the filedata to send
     * @param extraInfo      any device specific data that belongs with the file
     */
    public FileWriteRequest(final String targetFileName,
                            final InputStream inputStream,
                            final long size,
                            final HashMap<String, Object> extraInfo) {
        // The stream and map are kept as given, not copied. The stream is neither read nor closed
        // here, and size is not checked against it.
        this.targetFileName = targetFileName;
        this.data = inputStream;
        this.size = size;
        this.extraInfo = extraInfo;
    }

    public String getFilename() {
        return targetFileName;
    }

    public InputStream getInputStream() {
        return data;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns the same map the constructor received, so changes made through it are seen by every
     * holder. It may be null.
     */
    public HashMap<String, Object> getExtraInfo() {
        return extraInfo;
    }

}

package com.valrefen.poilib.file;

/**
 * A file on a device: its name, hash and, when asked for, its contents.
 */
public class PoiDeviceFile {
    private final String filename;
    private final String hash;
    private final byte[] contents;

    public PoiDeviceFile(final String filename, final String hash) {
        this(filename, hash, null);
    }

    public PoiDeviceFile(final String filename, final String hash, final byte[] contents) {
        this.filename = filename;
        this.hash = hash;
        this.contents = contents;
    }

    public String getFilename() {
        return filename;
    }

    public String getHash() {
        return hash;
    }

    public byte[] getContents() {
        return contents;
    }
}

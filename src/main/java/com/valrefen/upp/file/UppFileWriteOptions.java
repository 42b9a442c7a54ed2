package com.valrefen.upp.file;

/**
 * How a file is written to the device: the name shown and reported, whether the device unpacks
 * it after the write, whether chunks go out without waiting for each reply, and whether it is
 * firmware.
 */
public class UppFileWriteOptions {
    private final String fileName;
    private final boolean unpack;
    private final boolean fastDownload;
    private final boolean firmware;

    public UppFileWriteOptions(final String fileName, final boolean unpack, final boolean fastDownload,
                               final boolean firmware) {
        this.fileName = fileName;
        this.unpack = unpack;
        this.fastDownload = fastDownload;
        this.firmware = firmware;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isUnpack() {
        return unpack;
    }

    public boolean isFastDownload() {
        return fastDownload;
    }

    public boolean isFirmware() {
        return firmware;
    }
}

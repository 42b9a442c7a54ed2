/*
 * An event of type FILE_PROGRESS that carries a file's name and how far its write has got, as a
 * fraction.
 */
package com.valrefen.poilib.flow;

/**
 * Progress of a file write, percentDone running from 0 to 1.
 */
public class FileWritePoiEvent extends PoiEvent {
    private final String filename;
    private final double percentDone;

    public FileWritePoiEvent(final String filename, final double percentDone) {
        super(PoiEventType.FILE_PROGRESS);
        this.filename = filename;
        // The value is stored as given; nothing here keeps it between 0 and 1.
        this.percentDone = percentDone;
    }

    public String getFilename() {
        return filename;
    }

    public double getPercentDone() {
        return percentDone;
    }
}

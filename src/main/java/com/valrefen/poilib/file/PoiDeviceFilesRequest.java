package com.valrefen.poilib.file;

import java.util.Set;

/**
 * Asks a device for the names and hashes of its files matching the given names (a '*'
 * matches any text), with their contents when includeFileContents is set.
 */
public class PoiDeviceFilesRequest {
    private final Set<String> files;
    private final boolean includeFileContents;

    public PoiDeviceFilesRequest(final Set<String> files) {
        this(files, false);
    }

    public PoiDeviceFilesRequest(final Set<String> files, final boolean includeFileContents) {
        this.files = files;
        this.includeFileContents = includeFileContents;
    }

    public Set<String> getFiles() {
        return files;
    }

    public boolean includeFileContents() {
        return includeFileContents;
    }
}

/*
 * Copies an InputStream either into a UTF-8 string or into a file, 4096 bytes at a time.
 */
package com.valrefen.network.freeway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IoUtil {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads an input stream into a string.
     */
    public static String toString(InputStream inputStream) throws IOException {
        // Bytes are collected first and decoded only at the end, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
        } finally {
            // Closes the caller's stream even when a read throws.
            inputStream.close();
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Writes an input stream to a file.
     */
    public static void toFile(InputStream inputStream, File outputFile) throws IOException {
        // Replaces the contents of an existing file; the input stream is left open for the caller
        // to close.
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            // After flush, sync blocks until the system has pushed the file's data to the storage
            // device, before try-with-resources closes the stream.
            outputStream.getFD().sync();
        }
    }
}

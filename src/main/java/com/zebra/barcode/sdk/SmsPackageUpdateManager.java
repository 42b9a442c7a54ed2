package com.zebra.barcode.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zebra.scannercontrol.CommandPacket;
import com.zebra.scannercontrol.DCSSDKDefs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is responsible for managing SMS package updates, including extraction, directory management, and related file operations.
 *
 */
public class SmsPackageUpdateManager {
    private static SmsPackageUpdateManager instance;
    String readWritePermission = "rw";
    String tempDirectory = "temp";
    String workDirectory = "work";

    private String extractedToPath;

    private SmsPackageUpdateManager(){
    }

    public String getExtractedToPath() {
        return extractedToPath;
    }

    public void setExtractedToPath(String extractedToPath) {
        this.extractedToPath = extractedToPath;
    }

    /**
     * Retrieves the singleton instance of {@link SmsPackageUpdateManager}.
     * If the instance is null, a new instance is created.
     *
     * @return The singleton instance of {@link SmsPackageUpdateManager}.
     */
    public static SmsPackageUpdateManager getInstance() {
        // Created lazily on the first call and reused after that.
        if (instance != null) {
            return instance;
        } else {
            instance = new SmsPackageUpdateManager();

            return instance;
        }
    }

    /**
     * Executes the SMS package based on the provided command packet.
     * This method creates the required directories, determines whether the package has already
     * been extracted, and handles extraction as needed.
     *
     * @param context       The context in which the SMS package execution is performed.
     * @param commandPacket The command packet containing information about the SMS package.
     * @return {@link DCSSDKDefs.DCSSDK_RESULT#DCSSDK_RESULT_SUCCESS} if the SMS package execution is successful.
     *         {@link DCSSDKDefs.DCSSDK_RESULT#DCSSDK_RESULT_FAILURE} if any step in the process fails.
     */
    public DCSSDKDefs.DCSSDK_RESULT executeSmsPackage(Context context, CommandPacket commandPacket) {
        // The package path is parsed as a content URI and opened through the ContentResolver, not
        // as a file path.
        String smsPackageUri=commandPacket.getSmsPackagePath();
        String temporaryDirectory = context.getCacheDir().getAbsolutePath() + File.separator + tempDirectory;

        if (createDirectoryStructure(context)) {
            // The || short-circuits, so extraction, and with it deletion of the source package,
            // runs only when no .ldf file is already in the temp directory.
            if (isAlreadyExtracted(temporaryDirectory) || extractSmsPackage(context, Uri.parse(smsPackageUri))) {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        }

        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    /**
     * Checks whether the temporary directory has already been extracted by scanning for a file with the extension ".ldf".
     * If such a file is found, then the extraction process is already completed.
     * If not, the extraction process has not been completed.
     *
     * @param temporaryDirectory The path to the temporary directory.
     * @return {@code true} if the extraction process is already completed, {@code false} otherwise.
     */
    private boolean isAlreadyExtracted(String temporaryDirectory) {
        // listFiles returns null if the directory is missing; executeSmsPackage creates it before
        // calling this.
        File directory = new File(temporaryDirectory);
        File[] files = directory.listFiles();

        for (File file : files) {
            // The path is lower-cased, so ".LDF" matches too.
            if (file.getPath().toLowerCase().endsWith(".ldf")) {
                // if .ldf file is available, don't proceed with extraction.
                setExtractedToPath(temporaryDirectory);
                return true;
            }
        }

        return false;
    }

    /**
     * Extracts content from a zip file into the temporary directory, deletes the source
     * and copies the temporary directory to the work directory.
     *
     * @param context                The context of the application.
     * @param uriSource              The URI of the source zip file.
     * @return {@code true} if the extraction is successful, {@code false} otherwise.
     */
    private boolean extractSmsPackage(Context context, Uri uriSource) {
        String temporaryDirectory = context.getCacheDir().getAbsolutePath() + File.separator + tempDirectory;
        final int BUFFER = 1024;
        boolean result = false;
        FileInputStream fis = null;
        ZipInputStream zis = null;

        try (ParcelFileDescriptor parcelFileDescriptor = context.getApplicationContext().getContentResolver().openFileDescriptor(uriSource, readWritePermission)) {

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            fis = new FileInputStream(fileDescriptor);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[BUFFER];
            // The trailing separator keeps a sibling such as "temp2" from passing the prefix check
            // below.
            String targetDirectory = new File(temporaryDirectory).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                File fileToCreate = new File(temporaryDirectory + File.separator + fileName);

                // Comparing canonical paths resolves "..", so an entry like "../x" lands in the
                // cache directory, lacks the "temp/" prefix and is skipped.
                if (!fileToCreate.getCanonicalPath().startsWith(targetDirectory)) {
                    // skip entries that would be written outside the temporary directory
                } else if (ze.isDirectory()) {
                    // create directories and sub-directories
                    fileToCreate.mkdirs();
                } else {
                    // Parent directories are created first because zip entries may list files
                    // before, or without, their directory entries.
                    new File(fileToCreate.getParent()).mkdirs();
                    fileToCreate.createNewFile();

                    try (FileOutputStream fos = new FileOutputStream(fileToCreate)) {
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // this loop copies exactly one entry.
                        while ((count = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, count);
                        }
                    }
                }

                // Moves past any unread bytes of this entry before getNextEntry is called.
                zis.closeEntry();
            }
            // Clears the recorded path after a fresh extraction; only isAlreadyExtracted stores
            // the temp directory here.
            setExtractedToPath("");

            File tempDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + "/temp");
            File workDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + "/work");
            copyToDirectory(tempDir, workDir);
            deleteFile(context, uriSource);

            result = true;
        } catch (IOException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            closeSafely(fis);
            closeSafely(zis);
        }

        return result;
    }

    /**
     * Recursively copies files or directories from the source location to the destination location.
     *
     * @param source      The source file or directory to be copied.
     * @param destination The destination location where the source will be copied to.
     */
    private void copyToDirectory(File source, File destination) {

        // Directories are recreated at the destination and walked recursively; anything else is
        // copied byte for byte.
        if (source.isDirectory()) {
            if (!destination.exists()) {
                // mkdir is enough here because the recursion always creates the parent first.
                destination.mkdir();
            }

            String files[] = source.list();

            for (int i = 0; i < source.listFiles().length; i++) {
                File srcFile = new File(source, files[i]);
                File destFile = new File(destination, files[i]);
                copyToDirectory(srcFile, destFile);
            }
        } else {
            // FileOutputStream truncates an existing destination, so repeated copies overwrite
            // earlier contents.
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[1024];
                int len;

                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Deletes the file specified by the given URI in the context.
     *
     * @param context The context in which the file deletion is performed.
     * @param uri     The URI of the file to be deleted.
     */
    public void deleteFile(Context context, Uri uri) {
        DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);

        documentFile.delete();
    }

    /**
     * Safely closes the given {@link Closeable} object, handling any potential {@link IOException}.
     *
     * @param closeable The {@link Closeable} to be closed.
     * @return {@code true} if the close operation was successful, {@code false} otherwise.
     */
    private boolean closeSafely(Closeable closeable) {
        // Returns false both for a null argument and for a failed close.
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Creates the required directory structure for storing temporary and working files.
     *
     * @param context The context in which the directory structure is created.
     * @return {@code true} if the directory structure creation is successful, {@code false} otherwise.
     */
    private boolean createDirectoryStructure(Context context) {
        // The && short-circuits, so work is not created when temp cannot be.
        if (createDirectory(context, tempDirectory) && createDirectory(context, workDirectory)) {
            return true;
        } else {
            Toast.makeText(context, "Error occurred during directory structure creation...", Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    /**
     * Creates a directory with the specified name in the cache directory of the given context.
     *
     * @param context   The context in which the directory is created.
     * @param directory The name of the directory to be created.
     * @return {@code true} if the directory creation is successful, {@code false} otherwise.
     */
    private boolean createDirectory(Context context, String directory) {
        String path = context.getCacheDir().getAbsolutePath() + File.separator + directory;
        File file = new File(path);
        // An existing path counts as success without being recreated.
        if (!file.exists()) {
            return file.mkdir();
        } else {
            return true;
        }
    }
}

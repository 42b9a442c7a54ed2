/*
 * Keeps an offline web repository under the app's private files directory. Versioned zip archives
 * sit in the archive folder, and updateOfflineRepository unpacks one into a temporary folder,
 * swaps it in for the live "/pos" folder and deletes the archive. getLocalFile then resolves
 * request paths against that live folder, falling back to index.html pages. Every path is built
 * from context.getFilesDir() plus one of the two prefix constants, so callers pass bare archive
 * names without the ".zip" suffix.
 */
package vmos.vitamojo.common.utils.offlineManager;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import vmos.vitamojo.common.utils.offlineManager.exceptions.UpdatingRepositoryException;
import vmos.vitamojo.common.utils.offlineManager.exceptions.ZipStreamCreationException;

public class FileManager {
    private final Context context;
    private final String FILE_DIRECTORY_PREFIX = "/pos";
    private final String ARCHIVE_DIRECTORY_PREFIX = "/pos-archive";

    FileManager(Context context) {
        this.context = context;
    }

    /**
     * Makes sure the archive folder exists before returning the target, so a caller can open an
     * output stream on it straight away; the file itself is not created here.
     */
    public File createArchiveFile(String fileName) {
        String archivesPath = getArchivesPath();

        createDirectory(new File(archivesPath));

        return new File(archivesPath, fileName + ".zip");
    }

    public void removeArchiveFile(String fileName) {
        String archivesPath = getArchivesPath();

        File file = new File(archivesPath, fileName + ".zip");

        file.delete();
    }

    public Boolean archiveExists(String fileName) {
        String archivesPath = getArchivesPath();

        File file = new File(archivesPath, fileName + ".zip");

        return file.exists();
    }

    public void updateOfflineRepository(String archiveName) throws Exception {
        // The stream is opened before any directory is touched, so a missing archive fails with
        // ZipStreamCreationException and leaves the live repository unchanged.
        ZipInputStream zipStream = createZipStream(archiveName);

        // The archive is extracted into a temporary directory, which then replaces the current repository
        String filesDirPath = this.context.getFilesDir() + FILE_DIRECTORY_PREFIX;
        String tempFilesDirPath = filesDirPath + "_temp";

        File filesDir = new File(filesDirPath);
        File tempFilesDir = new File(tempFilesDirPath);

        createDirectory(filesDir);
        // Leftovers from an earlier failed extraction are cleared first, so stale files cannot end
        // up in the new repository.
        deleteRecursive(tempFilesDir);
        createDirectory(tempFilesDir);

        try {
            ZipEntry entry;

            while ((entry = zipStream.getNextEntry()) != null) {
                String entryPath = entry.getName();
                if (entry.isDirectory()) {
                    File dir = resolveEntryFile(tempFilesDir, entryPath);
                    createDirectory(dir);
                } else {
                    File file = resolveEntryFile(tempFilesDir, entryPath);
                    createDirectory(file.getParentFile());
                    createFile(zipStream, file);

                }

                zipStream.closeEntry();
            }

            // The live folder is deleted only after every entry has been extracted. If an entry
            // fails, the old repository and the archive stay in place, and the half-filled temp
            // folder is cleared on the next run.
            deleteRecursive(filesDir);

            tempFilesDir.renameTo(filesDir);

            removeArchiveFile(archiveName);
        } catch (IOException e) {
            throw new UpdatingRepositoryException(e.getMessage());
        } finally {
            zipStream.close();
        }
    }

    /**
     * Rejects entries whose canonical path leaves baseDir. For base /files/pos_temp, an entry
     * named "../x" resolves to /files/x, which neither equals the base nor starts with
     * "/files/pos_temp/", so an IOException is thrown. The separator is appended so that a sibling
     * such as /files/pos_temp2 fails the prefix test.
     */
    private File resolveEntryFile(File baseDir, String entryPath) throws IOException {
        File file = new File(baseDir, entryPath);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Archive entry is outside of the target directory: " + entryPath);
        }

        return file;
    }

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory; a path that does not exist is simply a no-op.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public boolean hasOfflineRepository() {
        String filesDirPath = this.context.getFilesDir() + FILE_DIRECTORY_PREFIX;

        File dir = new File(filesDirPath);

        return dir.isDirectory();
    }

    public File getLocalFile(String path) throws FileNotFoundException {
        String filesDirPath = this.context.getFilesDir() + FILE_DIRECTORY_PREFIX;

        File file = new File(filesDirPath, path);

        if (file.isFile()) {
            return file;
        }

        // For example, a missing "/app.js" has the extension "js" and fails here. An extensionless
        // route such as "/menu" goes on to try "/menu/index.html" and then the root index.html.
        String type = MimeTypeMap.getFileExtensionFromUrl(path);

        if (type != null && !type.isEmpty()) {
            throw new FileNotFoundException();
        }

        if (path.charAt(path.length() - 1) != '/') {
            path += '/';
        }

        file = new File(filesDirPath, path + "index.html");

        if (file.isFile()) {
            return file;
        }

        file = new File(filesDirPath, "index.html");

        if (file.isFile()) {
            return file;
        }

        throw new FileNotFoundException();
    }

    private ZipInputStream createZipStream(String archiveName) throws Exception {
        try {
            String archivesPath = getArchivesPath();

            File file = new File(archivesPath, archiveName + ".zip");

            InputStream inputStream = Files.newInputStream(Paths.get(file.getPath()));

            return new ZipInputStream(inputStream);
        } catch (Exception e) {
            throw new ZipStreamCreationException(e.getMessage());
        }
    }

    private String getArchivesPath() {
        return this.context.getFilesDir() + ARCHIVE_DIRECTORY_PREFIX;
    }

    private void createDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Closing the buffered stream flushes it and closes the underlying file stream, but the zip
     * stream is left open so the caller can continue with the next entry.
     */
    private void createFile(ZipInputStream zipStream, File file) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

        try {
            byte[] buffer = new byte[4096];
            int count;

            while ((count = zipStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, count);
            }
        } finally {
            bufferedOutputStream.close();
        }
    }
}

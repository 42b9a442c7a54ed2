/*
 * Each test writes a one-entry zip where FileManager looks for a version's archive, unpacks it
 * with updateOfflineRepository and checks the result through getLocalFile. A route with no file
 * gets index.html, while a missing asset throws FileNotFoundException. A nested entry gets its
 * folders created. Files left in pos_temp are not served. An entry whose name climbs out of the
 * repository fails the update and writes nothing outside.
 */
package vmos.vitamojo.common.utils.offlineManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vmos.vitamojo.common.utils.offlineManager.exceptions.UpdatingRepositoryException;

/** The offline copy: unpacking an archive into the repository, lookups, and the zip-slip guard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The archive goes to createArchiveFile(version), so updateOfflineRepository(version) finds
     * it; every entry holds the same small HTML text, whatever its name.
     */
    private void writeArchive(FileManager fileManager, String version, String entryName) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileManager.createArchiveFile(version)))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write("<html>v</html>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    @Test
    public void unpacksArchiveAndServesIndexForRoutes() throws Exception {
        FileManager fileManager = new FileManager(context);
        writeArchive(fileManager, "7", "index.html");
        fileManager.updateOfflineRepository("7");

        assertTrue(fileManager.hasOfflineRepository());
        // Unpacking removes the archive, so only the unpacked copy stays on disk.
        assertFalse(fileManager.archiveExists("7"));
        // "/store/abc" is not in the archive, yet index.html's text comes back; "/missing.js" is
        // expected to throw instead.
        File served = fileManager.getLocalFile("/store/abc");
        assertEquals("<html>v</html>", new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8));
        assertThrows(java.io.FileNotFoundException.class, () -> fileManager.getLocalFile("/missing.js"));
    }

    @Test
    public void unpacksFilesInFoldersTheArchiveHasNoEntriesFor() throws Exception {
        FileManager fileManager = new FileManager(context);
        // The zip holds only the file entry, with no "assets/" folder entry, so unpacking has to
        // create the folder itself.
        writeArchive(fileManager, "9", "assets/app.js");
        fileManager.updateOfflineRepository("9");

        File served = fileManager.getLocalFile("assets/app.js");
        assertEquals("<html>v</html>", new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void leavesOutFilesAnEarlierUnpackingLeftBehind() throws Exception {
        FileManager fileManager = new FileManager(context);
        // A file is planted in pos_temp before unpacking; after the update it must not be served
        // as "old.js".
        File stale = new File(context.getFilesDir(), "pos_temp/old.js");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        writeArchive(fileManager, "10", "index.html");
        fileManager.updateOfflineRepository("10");

        assertThrows(java.io.FileNotFoundException.class, () -> fileManager.getLocalFile("old.js"));
    }

    @Test
    public void refusesEntriesOutsideTheRepository() throws Exception {
        FileManager fileManager = new FileManager(context);
        // Two ".." steps name a file above the folder being unpacked into.
        writeArchive(fileManager, "8", "../../evil.html");
        assertThrows(UpdatingRepositoryException.class, () -> fileManager.updateOfflineRepository("8"));
        // Beyond the exception, nothing may appear in the parent of the files directory.
        assertFalse(new File(context.getFilesDir().getParentFile(), "evil.html").exists());
    }
}

/*
 * Exercises ValreFen's background jobs, PAL software install, AMA command sync, store-and-forward
 * replay and maintenance, DCC BIN range loads and log zipping, both through valreFenAction page
 * calls and by running the app's WorkManager workers directly. Tests that need the UPP device go
 * through connected, which stubs the activation and event endpoints on Page.LocalServer, links the
 * device over a local socket and waits for init to report success. Process-wide statics are reset
 * by reflection before each test and the device link is cleared after it. Outcomes are read from
 * the scripts sent to the page, the server's recorded requests and the messages the device
 * received.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valrefen.fcc.FccKernel;
import com.valrefen.fcc.LogUtil;
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.uppdevice.UppDeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import vmos.vitamojo.common.payment.valrefen.AmaSyncWorker;
import vmos.vitamojo.common.payment.valrefen.DccBinRangeUpdateWorker;
import vmos.vitamojo.common.payment.valrefen.SafExecutionWorker;
import vmos.vitamojo.common.payment.valrefen.SafMaintenanceWorker;
import vmos.vitamojo.common.payment.valrefen.SingletonFccFactory;
import vmos.vitamojo.common.payment.valrefen.ValreFen;
import vmos.vitamojo.common.utils.Storage;

/**
 * ValreFen's background jobs from the page's calls and as WorkManager workers: PAL update,
 * store-and-forward, device management, DCC BIN ranges and logs, against
 * the UPP device stand-in and the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, SdkPaymentJobsTest.LinkedUsbConnection.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ValreFenBackgroundJobsTest {
    // Path prefix of the asset management API on the local server.
    private static final String AMA = "/ama/assetmanagement/api/v1/";

    /** Each test is a fresh process to the app: ValreFen's process-wide FCC factory and PAL flag start anew. */
    @Before
    public void resetProcess() throws Exception {
        // Clears SingletonFccFactory's static instance so the next getInstance builds a new one.
        Field instance = SingletonFccFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears palUpdateInProgress too, which would otherwise stay set from an earlier test's
        // update.
        Field palUpdateInProgress = ValreFen.class.getDeclaredField("palUpdateInProgress");
        palUpdateInProgress.setAccessible(true);
        palUpdateInProgress.set(null, false);
    }

    @After
    public void unplug() {
        // Drops the socket that connected stores, so no later test finds the previous device's
        // link.
        SdkPaymentJobsTest.uppLink = null;
    }

    /** A PAL package: a manifest that installs one file on the device, and any further files (name, text). */
    private static byte[] palPackage(String... more) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pkg/manifest.dat"));
            out.write("NAME=KioskForms\nVERSION=1.0.0.0\nENDHEADER\nIFILE app.bin\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("pkg/app.bin"));
            out.write("forms".getBytes(StandardCharsets.UTF_8));
            // more holds name and text pairs: palPackage("pkg/verify.dat", text) adds one entry,
            // and an odd count fails on the missing text.
            for (int i = 0; i < more.length; i += 2) {
                out.putNextEntry(new ZipEntry(more[i]));
                out.write(more[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.toByteArray();
    }

    /**
     * ValreFen on the local server with the UPP device plugged in and its lane open. The device
     * management server activates the kiosk with the configured key when the device attaches.
     * palInstalled: the kiosk has installed its PAL software before, so none is fetched at start.
     */
    private static Page connected(Page.LocalServer server, UppDeviceStandIn device, boolean palInstalled) throws Exception {
        // Activation hands back machine key M1, which later tests use in the command path; the two
        // event endpoints answer with empty bodies.
        server.reply("/ama/authorizationserver/auth/activationkeys/", "{\"machineKey\":\"M1\",\"passwordKey\":\"P1\"}");
        server.reply(AMA + "eco/events/", "");
        server.reply(AMA + "run/event/", "");
        // Starts the device's listener and keeps the socket in SdkPaymentJobsTest.uppLink, which
        // unplug clears after each test.
        SdkPaymentJobsTest.uppLink = new Socket("127.0.0.1", device.start());
        Page page = SdkPaymentJobsTest.valreFenPage(server);
        // Saved before init so start-up sees it: with false the tests expect init to fetch /pal,
        // with true no fetch happens.
        new Storage(page.activity()).save("valreFenSoftwareInstalled", palInstalled);
        SdkPaymentJobsTest.attachUppDevice(page.activity());
        page.call("valreFenAction {\"action\":\"init\",\"success\":\"done\",\"error\":\"failed\"}");
        // Init's success, then an event POST within 10 seconds, mark the kiosk ready for a test.
        SdkPaymentJobsTest.awaitSent("done(\"ValreFen successfully connected\")");
        assertTrue(server.await("POST " + AMA + "eco/events/", Duration.ofSeconds(10)));
        return page;
    }

    private static void action(Page page, String action) throws Exception {
        page.call("valreFenAction {\"action\":\"" + action + "\",\"success\":\"done\",\"error\":\"failed\"}");
    }

    /** A worker made by the app's WorkManager configuration, as WorkManager would. */
    private static Worker worker(Page page, Class<? extends Worker> type) {
        Context app = page.activity().getApplicationContext();
        // Uses the app's Configuration.Provider so the worker comes from the same factory
        // WorkManager would use, here with a random id and empty input.
        Configuration configuration = ((Configuration.Provider) app).getWorkManagerConfiguration();
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                1, 0, configuration.getExecutor(), null, configuration.getWorkerFactory(), null, null);
        return (Worker) configuration.getWorkerFactory().createWorkerWithDefaultFallback(app, type.getName(), parameters);
    }

    private static boolean wroteFile(UppDeviceStandIn device, String name) {
        // True when the device received a message that starts with 62. and names the file.
        return device.getReceivedMessages().stream().anyMatch(message -> message.startsWith("62.") && message.contains(name));
    }

    @Test
    public void palPackageFromTheServerIsInstalledOnceTheDeviceIsReady() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            // Served at /pal, which init downloads when the PAL flag is false.
            server.replies.put("/pal", palPackage());
            connected(server, device, false);
            SdkPaymentJobsTest.awaitSent("done(\"PAL Update was successful.\")");
            assertTrue(server.takeRequests().contains("GET /pal"));
            assertTrue(device.getReceivedMessages().toString(), wroteFile(device, "app.bin"));
        }
    }

    @Test
    public void palPackageThatFailsVerificationIsReportedOnceAndNotRecordedAsInstalled() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            server.replies.put("/pal", palPackage("pkg/verify.dat", "NAME=KioskForms\nENDHEADER\nverifyversion 0.0.0.1\n"));
            connected(server, device, false);
            List<String> sent = SdkPaymentJobsTest.awaitSent("failed(\"PAL Update failed.");
            // One more settle and take, so a second PAL Update script sent after the failure would
            // be counted too; exactly one is allowed.
            Page.settle();
            sent.addAll(Page.take());
            assertEquals(sent.toString(), 1, sent.stream().filter(js -> js.contains("PAL Update")).count());
            Map<String, PalManifestVariantAndVersion> versions = ValreFen.singleLaneManager.getManifestsVersions();
            // A failed install records no manifest versions: the map is null or empty.
            assertTrue(String.valueOf(versions), versions == null || versions.isEmpty());
        }
    }

    @Test
    public void palDownloadThatIsNoPackageReportsTheFailureToThePage() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            // No /pal reply is set, so the download holds no package and no file reaches the
            // device.
            connected(server, device, false);
            SdkPaymentJobsTest.awaitSent("failed(\"PAL Update failed. At least one manifest failed to install.\")");
            assertFalse(wroteFile(device, "app.bin"));
        }
    }

    @Test
    public void palPackageChosenFromLocalStorageIsInstalled() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            Page page = connected(server, device, true);
            // The action opens the system document picker; the test answers it as the picker
            // would.
            action(page, "launchSelectLocalStorageForPal");
            Intent picker = shadowOf(page.activity()).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

            File chosen = new File(page.activity().getCacheDir(), "forms.zip");
            Files.write(chosen.toPath(), palPackage());
            // Returns RESULT_OK with the file's Uri, which the app reads as the chosen package.
            shadowOf(page.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
            SdkPaymentJobsTest.awaitSent("done(\"PAL Update was successful.\")");
            assertTrue(wroteFile(device, "app.bin"));
        }
    }

    @Test
    public void syncDownloadsThePalPackageTheServerSendsAndSelectAmaPalInstallsIt() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            String blob = "http://127.0.0.1:" + server.port() + "/blob/forms.zip";
            // The command list for machine M1 holds one command whose location is the blob URL on
            // the same server.
            server.reply(AMA + "cmd/commands/M1", "[{\"commandIdentifier\":\"c1\",\"commandType\":3,\"request\":{\"location\":\"" + blob + "\"}}]");
            server.replies.put("/blob/forms.zip", palPackage());
            Page page = connected(server, device, true);
            // Discards the requests made while connecting so the check below sees only the sync's.
            server.takeRequests();

            action(page, "syncAmaCommands");
            List<String> requests = server.takeRequests();
            // Sync must fetch the commands and then the package the command points at.
            assertTrue(requests.toString(), requests.contains("GET " + AMA + "cmd/commands/M1") && requests.contains("GET /blob/forms.zip"));
            // selectAmaPal installs the package the sync downloaded.
            action(page, "selectAmaPal");
            SdkPaymentJobsTest.awaitSent("done(\"PAL Update was successful.\")");
            assertTrue(wroteFile(device, "app.bin"));

            action(page, "clearCredentials");
            // Clearing credentials must drop the AMA registration id.
            assertNull(ValreFen.singleLaneManager.getKernel().getAmaManager().getRegistrationId());
        }
    }

    @Test
    public void amaSyncWorkerFetchesCommands() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            server.reply(AMA + "cmd/commands/M1", "[]");
            Page page = connected(server, device, true);
            server.takeRequests();

            // The worker's sync fetches M1's commands and must succeed.
            assertEquals(ListenableWorker.Result.success(), worker(page, AmaSyncWorker.class).doWork());
            assertTrue(server.takeRequests().contains("GET " + AMA + "cmd/commands/M1"));
            // Commands are fetched at most every 5 minutes: the page's sync right after asks for none.
            action(page, "syncAmaCommands");
            assertFalse(server.takeRequests().contains("GET " + AMA + "cmd/commands/M1"));
        }
    }

    @Test
    public void valreFenRegistersItsPeriodicJobs() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            // Building the ValreFen page alone registers the jobs; no device or init is needed.
            Page page = SdkPaymentJobsTest.valreFenPage(server);
            WorkManager workManager = WorkManager.getInstance(page.activity());
            for (String name : List.of(ValreFen.SAF_EXEC_JOB_UNIQUE_NAME, ValreFen.SAF_MAINTENANCE_JOB_UNIQUE_NAME,
                    ValreFen.AMA_COMMAND_SYNC_JOB_UNIQUE_NAME, ValreFen.BIN_MAP_CONFIG_UPDATE_NAME, ValreFen.DCC_BIN_RANGE_JOB_UNIQUE_NAME)) {
                List<WorkInfo> work = workManager.getWorkInfosForUniqueWork(name).get();
                // Each unique name must have queued work; get(0) is the first entry for that name.
                assertEquals(name, WorkInfo.State.ENQUEUED, work.get(0).getState());
            }
        }
    }

    @Test
    public void safWorkersAndMaintenanceRun() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = SdkPaymentJobsTest.valreFenPage(server);
            // The same metadata the workers update, reached through the process-wide factory.
            SafMetadata metadata = SingletonFccFactory.getInstance(page.activity(), null).getReplayEngine().getSafMetadata();

            assertEquals(ListenableWorker.Result.success(), worker(page, SafExecutionWorker.class).doWork());
            assertTrue(metadata.getLastSafReplayTimestamp() > 0);
            assertEquals(ListenableWorker.Result.success(), worker(page, SafMaintenanceWorker.class).doWork());
            long maintained = metadata.getLastSafMaintenanceTimestamp();
            assertTrue(maintained > 0);
            // Lets the clock move on so the next maintenance time can be strictly later.
            Thread.sleep(5);
            // The page action runs maintenance again and must stamp a newer time.
            action(page, "performMaintenance");
            assertTrue(metadata.getLastSafMaintenanceTimestamp() > maintained);
        }
    }

    @Test
    public void dccBinRangeWorkerLoadsTheServersRanges() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = SdkPaymentJobsTest.valreFenPage(server);
            // One BIN range line after the header.
            server.reply("/binrange", "FEXCO BIN RANGES\n476173\n");

            assertEquals(ListenableWorker.Result.success(), worker(page, DccBinRangeUpdateWorker.class).doWork());
            FccKernel kernel = SingletonFccFactory.getInstance(page.activity(), null).fccKernel;
            assertTrue(kernel.getDccBinChecker().isBinInclusive("476173"));

            // A file without BIN ranges fails the job and leaves the kernel's ranges as they were.
            server.reply("/binrange", "FEXCO BIN RANGES\n");
            // Header only, so the job finds no ranges.
            assertEquals(ListenableWorker.Result.failure(), worker(page, DccBinRangeUpdateWorker.class).doWork());
            assertTrue(kernel.getDccBinChecker().isBinInclusive("476173"));
        }
    }

    @Test
    public void logsAreZippedOnceTheRollingLogHasWrittenThem() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = SdkPaymentJobsTest.valreFenPage(server);
            // Where zipLogs is expected to write its archive.
            File zip = new File(page.activity().getCacheDir(), "logs.zip");
            // The SDK's rolling log writes what it queued to its files every 5 seconds.
            for (int i = 0; i < 150 && LogUtil.getAllLogs(page.activity().getFilesDir().getPath()).isEmpty(); i++) {
                Thread.sleep(100);
            }
            action(page, "getLogfiles");
            action(page, "zipLogs");
            assertTrue(zip.exists());
            try (ZipFile logs = new ZipFile(zip)) {
                // At least one entry named with the AFCC-LOG- prefix must be in the archive.
                assertTrue(logs.stream().anyMatch(entry -> entry.getName().startsWith("AFCC-LOG-")));
            }
        }
    }
}

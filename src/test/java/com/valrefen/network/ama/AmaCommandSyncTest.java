/*
 * Runs the device-management client against an in-process HTTP server on a free local port.
 * Activation trades a key for machine and password keys, the command endpoint serves a JSON list
 * on GET and records each POSTed event, and a blob endpoint serves a package or a 404. Each sync
 * test activates, builds a manager whose executor reports success for every command, runs one
 * sync, and checks the results, the downloaded files and the events the server saw. One test
 * checks only the credential store and how it takes over a shared copy.
 */
package com.valrefen.network.ama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrefen.logger.LogShim;
import com.valrefen.network.ama.interfaces.AmaApi;
import com.valrefen.network.ama.interfaces.AmaManager;
import com.valrefen.network.ama.models.CommandExecutionData;
import com.valrefen.network.ama.models.CommandExecutionResult;
import com.valrefen.network.ama.models.CommandTerminalStatus;
import com.valrefen.network.ama.models.Credentials;
import com.valrefen.network.ama.models.SyncAmaCommandsResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * One command sync round against a local device-management server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmaCommandSyncTest {
    /**
     * The body served for pal.zip; the download test compares the saved file with these bytes.
     */
    private static final byte[] PACKAGE = "PAL package".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * Each entry is "<command id>:<event type id>" from one POST. It is a synchronized list
     * because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The Authorization header of every request to the command endpoint, GET and POST alike.
     */
    private final List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
    /** The commands the server hands out, built from its base address. */
    private Function<String, String> commands = base ->
            // Two PAL downloads (one whose file is missing) and a foreground config read.
            "[{\"commandIdentifier\":\"c1\",\"commandType\":3,\"request\":{\"location\":\"" + base + "blob/pal.zip\"}},"
            + "{\"commandIdentifier\":\"c2\",\"commandType\":3,\"request\":{\"location\":\"" + base + "blob/missing.zip\"}},"
            + "{\"commandIdentifier\":\"c3\",\"commandType\":5}]";

    /**
     * stop(0) shuts the server down without waiting for exchanges still in progress.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows; a length of 0 would instead start
        // a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private URL startServer() throws IOException {
        // Port 0 lets the system choose a free port, and base then carries that port into the
        // command locations.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/authorizationserver/auth/activationkeys/", exchange -> {
            // The activation body is a JSON string, so stripping the quotes leaves the bare key.
            // For example, "KEY1" gives machineKey M-KEY1 and passwordKey P-KEY1.
            String key = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\"", "");
            reply(exchange, 200, ("{\"machineKey\":\"M-" + key + "\",\"passwordKey\":\"P-" + key + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/assetmanagement/api/v1/cmd/commands/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            // The last path segment is the command id; only the event POSTs use it.
            String id = path.substring(path.lastIndexOf('/') + 1);
            if ("GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, commands.apply(base).getBytes(StandardCharsets.UTF_8));
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The greedy regex reduces the body to its last eventTypeId number. A body without
                // one would be recorded whole.
                events.add(id + ":" + body.replaceAll(".*\"eventTypeId\":(\\d+).*", "$1"));
                reply(exchange, 200, new byte[0]);
            }
        });
        server.createContext("/blob/", exchange -> {
            // Any path ending in pal.zip gets the package; every other blob, such as missing.zip,
            // gets an empty 404.
            if (exchange.getRequestURI().getPath().endsWith("pal.zip")) {
                reply(exchange, 200, PACKAGE);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return new URL(base);
    }

    @Test
    public void syncRunsBackgroundDownloadsAndReturnsForegroundCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The keystore asks Environment about shared storage, which needs an external directory.
        ShadowEnvironment.addExternalDir(new File(context.getCacheDir(), "external").getPath());
        // The executor hands this directory to every command, and the test then counts the files
        // downloaded into it.
        File palDirectory = new File(context.getFilesDir(), "ama-pal");
        assertTrue(palDirectory.mkdirs());
        // The client is built on the server's base address and on the app's files directory, where
        // the keystore keeps its private credential file.
        AmaApi amaApi = AmaApiFactory.create(context, startServer(), context.getFilesDir().getPath(), "Kiosk", null);
        // Activation obtains the M-KEY1 and P-KEY1 keys that every later command request carries,
        // as the last assertion checks.
        assertTrue(amaApi.activate("KEY1", null));

        // The executor returns SUCCESS with the download directory for every command, so any
        // failure comes from the download itself.
        AmaManager manager = AmaManagerFactory.create(context, amaApi,
                (command, parameters) -> new CommandExecutionData(CommandTerminalStatus.SUCCESS, palDirectory.getPath(), null, null, null),
                new LogShim(null));
        SyncAmaCommandsResult result = manager.syncAmaCommandsFromServer();

        // Of the three served commands, only c3 comes back for the foreground. c1 and c2 run
        // during the sync, and their results follow the served order.
        assertEquals(1, result.getForegroundCommands().size());
        assertEquals("c3", result.getForegroundCommands().get(0).getCommandId());
        List<CommandExecutionResult> results = result.getCommandResults();
        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess());
        assertFalse(results.get(1).isSuccess());
        // Only pal.zip exists on the server, so the missing file leaves nothing in the directory.
        File[] downloaded = palDirectory.listFiles();
        assertEquals(1, downloaded.length);
        assertArrayEquals(PACKAGE, Files.readAllBytes(downloaded[0].toPath()));
        // Execution started (4) and succeeded (6) for c1; started and download failed (2) for c2.
        assertTrue(events.toString(), events.containsAll(List.of("c1:4", "c1:6", "c2:4", "c2:2")));
        // The expected value is Basic over "M-KEY1:P-KEY1:", the two keys the server derived from
        // KEY1, each followed by a colon.
        String expectedAuth = "Basic " + Base64.getEncoder().encodeToString("M-KEY1:P-KEY1:".getBytes(StandardCharsets.UTF_8));
        // Every recorded header, from the GET and from each event POST, must equal this value.
        assertTrue(authorizations.stream().allMatch(expectedAuth::equals));
    }

    @Test
    public void credentialsStayInPrivateStorageAndASharedCopyIsTakenOver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir(new File(context.getCacheDir(), "external").getPath());
        // Access to shared storage is granted so the keystore can read the old copy in Documents
        // and then remove it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ValreFen/AMA/AMA_CREDENTIALS.txt");
        assertTrue(shared.getParentFile().mkdirs());
        // Stored there by an earlier version, Base64 over the JSON.
        Files.write(shared.toPath(), Base64.getEncoder().encode("{\"machineKey\":\"M-OLD\",\"passwordKey\":\"P-OLD\"}".getBytes(StandardCharsets.UTF_8)));

        // Nothing is stored privately yet, so the read finds the shared Base64 copy and decodes
        // the keys from it.
        AmaKeystore keystore = new AmaKeystore(context, context.getFilesDir().getPath(), null);
        assertEquals(new Credentials("M-OLD", "P-OLD"), keystore.getCredentials());
        // Storing writes the private file and deletes the shared copy, as the next two assertions
        // show.
        keystore.storeCredentials(new Credentials("M-NEW", "P-NEW"));
        assertFalse(shared.exists());
        assertTrue(new File(context.getFilesDir(), "AMA_CREDENTIALS.txt").exists());
        // A fresh keystore reads the new keys, so they were written to private storage and not
        // only held in memory.
        assertEquals(new Credentials("M-NEW", "P-NEW"), new AmaKeystore(context, context.getFilesDir().getPath(), null).getCredentials());
    }

    @Test
    public void failedFileOrMalformedUploadAddressReportsOnlyTheFailure() throws Exception {
        // A download of two files whose second is missing, and a log upload to a malformed address.
        commands = base -> "[{\"commandIdentifier\":\"c4\",\"commandType\":3,\"request\":{\"files\":[{\"locations\":[\""
                + base + "blob/pal.zip\",\"" + base + "blob/missing.zip\"]}]}},"
                + "{\"commandIdentifier\":\"c5\",\"commandType\":1,\"response\":{\"location\":\"not an address\"}}]";
        // commands was replaced above for this test only. JUnit makes a new instance for each test
        // method, so the other tests keep the default list.
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir(new File(context.getCacheDir(), "external").getPath());
        File palDirectory = new File(context.getFilesDir(), "ama-pal");
        assertTrue(palDirectory.mkdirs());
        File log = new File(context.getFilesDir(), "middleware.log");
        // The log file has content, so c5's upload can fail only because of its address.
        Files.write(log.toPath(), PACKAGE);
        AmaApi amaApi = AmaApiFactory.create(context, startServer(), context.getFilesDir().getPath(), "Kiosk", null);
        assertTrue(amaApi.activate("KEY1", null));

        // Here the executor also hands over the log file for the upload command.
        AmaManager manager = AmaManagerFactory.create(context, amaApi,
                (command, parameters) -> new CommandExecutionData(CommandTerminalStatus.SUCCESS, palDirectory.getPath(), log, null, null),
                new LogShim(null));
        List<CommandExecutionResult> results = manager.syncAmaCommandsFromServer().getCommandResults();

        // Both commands run in the background and both fail. c4 fails because one of its two files
        // is a 404, and c5 fails because its address does not parse.
        assertEquals(2, results.size());
        assertFalse(results.get(0).isSuccess());
        assertFalse(results.get(1).isSuccess());
        // Started (4) and download failed (2) for c4, never succeeded (6); started and failed (5) for c5.
        assertTrue(events.toString(), events.containsAll(List.of("c4:4", "c4:2", "c5:4", "c5:5")));
        // A partly downloaded command must not also report success.
        assertFalse(events.toString(), events.contains("c4:6"));
    }
}

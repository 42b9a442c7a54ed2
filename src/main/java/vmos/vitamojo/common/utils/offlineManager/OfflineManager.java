/*
 * Serves a WebView from a locally unpacked copy of the web app and keeps that copy up to date.
 * While enabled, an UpdateScheduler repeatedly calls fetchNewVersion. That method asks the version
 * endpoint for the latest version, fetches a download link and saves the archive through
 * FileManager, recording it under the "pending-offline-version" storage key. updateLocalRepository
 * later unpacks that pending archive and promotes it to "offline-version". serveFile maps request
 * URLs on the configured domain to files in the live repository.
 */
package vmos.vitamojo.common.utils.offlineManager;

import android.app.Activity;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.chromium.net.CronetEngine;
import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.utils.Storage;
import vmos.vitamojo.common.utils.offlineManager.api.LinkFetcher;
import vmos.vitamojo.common.utils.offlineManager.api.VersionChecker;
import vmos.vitamojo.common.utils.offlineManager.exceptions.DownloadFailedException;

public class OfflineManager {
    /**
     * One background thread, passed to every VersionChecker and LinkFetcher this class creates.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private UpdateScheduler updateScheduler;
    private final FileManager fileManager;
    private final String offlineVersionCheckUrl;
    private final String offlineLinkUrl;
    private final Activity activity;
    private final CronetEngine cronetEngine;
    private static OfflineManager instance;
    private final Storage storage;
    private Boolean isEnabled = false;
    private final String domain;

    public OfflineManager(Activity activity, String offlineVersionCheckUrl, String offlineLinkUrl, String domain, CronetEngine cronetEngine) {
        this.activity = activity;
        this.fileManager = new FileManager(activity);
        // A domain ending in "/" loses that slash, so that once the domain is removed from a
        // request URL, the remaining path still starts with "/".
        this.domain = domain.replaceAll("/$", "");
        this.offlineVersionCheckUrl = offlineVersionCheckUrl;
        this.offlineLinkUrl = offlineLinkUrl;
        this.cronetEngine = cronetEngine;
        storage = new Storage(activity);

        setScheduler();
    }

    public boolean hasOfflineRepository() {
        return this.fileManager.hasOfflineRepository();
    }

    public boolean getIsEnabled() {
        return this.isEnabled;
    }

    /**
     * Returns null when the URL is off the domain, offline mode is off, or no matching file exists
     * (FileNotFoundException is an IOException). Otherwise it streams the file with a null
     * encoding and a content type only for html, css and js.
     */
    public WebResourceResponse serveFile(String requestUrl) {
        try {
            if (!requestUrl.contains(domain) || !this.isEnabled) {
                return null;
            }

            String path = convertUrlToLocalPath(requestUrl);

            File file = fileManager.getLocalFile(path);
            FileInputStream fileInputStream = new FileInputStream(file);

            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String contentType = getMimeType(extension);

            return new WebResourceResponse(contentType, null, fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void updateLocalRepository() {
        // Nothing happens unless fetchNewVersion has completed a download and stored a pending
        // version.
        String updateVersion = this.storage.loadString("pending-offline-version");
        if (updateVersion == null) {
            return;
        }

        try {
            fileManager.updateOfflineRepository(updateVersion);
            // The version keys change only after extraction succeeds. On failure the pending key
            // stays, so the same archive is retried on the next call.
            storage.save("offline-version", updateVersion);

            storage.remove("pending-offline-version");
        } catch (Exception e) {
            System.out.println("Failed to update local repository: " + e.getMessage());
        }
    }

    /**
     * Resolves to true when a new archive is on disk, either already there or just downloaded. It
     * resolves to false when no check URL is set, the stored version is current, or any stage
     * fails, because exceptionally turns every error into false. onProcess receives a status
     * string before each network step.
     */
    public CompletionStage<Boolean> fetchNewVersion(Consumer<String> onProcess) {
        if (offlineVersionCheckUrl == null || offlineVersionCheckUrl.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }

        onProcess.accept("CHECKING_NEW_VERSION");

        // Holds the fetched version so the later stages can reuse it once the first lambda has
        // parsed it.
        AtomicReference<String> version = new AtomicReference<>();

        return new VersionChecker(cronetEngine, executor).getLastVersion(offlineVersionCheckUrl)
                .thenCompose(result -> {
                    String currentOfflineVersion = storage.loadString("offline-version");

                    try {
                        version.set(result.getString("version"));
                    } catch (JSONException e) {
                        return CompletableFuture.failedFuture(e);
                    }

                    if (
                            currentOfflineVersion != null && currentOfflineVersion.equals(version.get())
                    ) {
                        // A null result makes the next stage return false, meaning there is
                        // nothing new.
                        return CompletableFuture.completedFuture(null);
                    }

                    // The archive from an earlier run is still waiting to be unpacked, so the link
                    // request and download are skipped; the marker object makes the next stage
                    // return true.
                    if (this.fileManager.archiveExists(version.get())) {
                        try {
                            JSONObject information = new JSONObject();
                            information.put("alreadyDownloaded", true);

                            return CompletableFuture.completedFuture(information);
                        } catch (JSONException e) {
                            return CompletableFuture.completedFuture(null);
                        }
                    }

                    onProcess.accept("GETTING_NEW_LINK");
                    return new LinkFetcher(cronetEngine, executor, offlineLinkUrl).getLink(version.get());
                }).thenCompose(result -> {
                    if (result == null) {
                        return CompletableFuture.completedFuture(false);
                    }
                    if (result.has("alreadyDownloaded")) {
                        return CompletableFuture.completedFuture(true);
                    }
                    onProcess.accept("DOWNLOADING_NEW_VERSION");

                    try {
                        // The pending key is saved only after the download finishes, so an
                        // interrupted download is never marked for unpacking.
                        downloadNewVersion(result.getString("url"), this.fileManager.createArchiveFile(version.get()));
                        storage.save("pending-offline-version", version.get());
                    } catch (Exception e) {
                        return CompletableFuture.failedFuture(e);
                    }

                    return CompletableFuture.completedFuture(true);
                }).thenApply(result -> result)
                .exceptionally(e -> {
                    System.out.println(e.getMessage());
                    return false;
                });
    }

    public void setIsEnabled(Boolean flag) {
        this.isEnabled = flag;

        // Checking getIsRunning first keeps repeated calls from scheduling the check twice or
        // shutting down an already stopped scheduler.
        if (flag) {
            if (!updateScheduler.getIsRunning()) {
                updateScheduler.startCheckerTask();
            }
        } else {
            if (updateScheduler.getIsRunning()) {
                updateScheduler.stopRepeatingTask();
            }
        }
    }

    public String getOfflineVersion() {
        return storage.loadString("offline-version");
    }

    private void setScheduler() {
        this.updateScheduler = new UpdateScheduler() {
            @Override
            protected void runTask() {
                // The scheduled check only triggers a download; progress and result are ignored,
                // and unpacking is left to updateLocalRepository.
                fetchNewVersion(process -> {
                }).thenAccept(result -> {

                });
            }
        };
    }

    private void downloadNewVersion(String link, File downloadDestination) throws DownloadFailedException {
        try {
            URL url = new URL(link);

            URLConnection connection = url.openConnection();

            // getContentLength gives -1 when the server sends no length, in which case the size
            // comparison below is skipped.
            int fileSize = connection.getContentLength();

            try (InputStream inputStream = connection.getInputStream()) {
                long total = Files.copy(inputStream, downloadDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (fileSize >= 0 && total != fileSize) {
                    throw new IOException("Incomplete download");
                }
            }
        } catch (Exception e) {
            // A partial archive would pass for a finished download on the next check.
            downloadDestination.delete();
            throw new DownloadFailedException(e.getMessage());
        }
    }

    /**
     * Strips the domain and any query string and forces a leading slash; for example, the domain
     * followed by "/menu/item?id=3" becomes "/menu/item".
     */
    private String convertUrlToLocalPath(String url) {
        url = url.replace(domain, "");
        url = url.replaceAll("^2", "");
        url = url.replaceAll("\\?.*", "");

        if (url.charAt(0) != '/') {
            url = "/" + url;
        }

        return url;
    }

    private static String getMimeType(String extension) {
        switch(extension) {
            case("html"):
                return "text/html";
            case("css"):
                return "text/css";
            case("js"):
                return "application/javascript";
            default:
                return null;
        }
    }

    /**
     * Only the first call builds the instance; the arguments of later calls are ignored.
     */
    public static OfflineManager getInstance(Activity activity, String offlineVersionCheckUrl, String offlineLinkUrl, String domain, CronetEngine cronetEngine) {
        if (instance == null) {
            instance = new OfflineManager(activity, offlineVersionCheckUrl, offlineLinkUrl, domain, cronetEngine);
        }

        return instance;
    }
}

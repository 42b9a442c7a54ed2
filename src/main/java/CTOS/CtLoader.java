/*
 * Drives a loader service over the reserved local socket "uldd". Each operation sends a text
 * command framed by a two-byte little-endian length, then polls a status command every 80 ms and
 * passes the parsed fields to registered callbacks. The public start methods return 0 at once and
 * run the work on new threads. Those threads all go through the synchronized socketSync, so
 * operations on one instance run one after another and share one socket, its streams and a
 * 1024-byte frame buffer. Each worker pings the service through waitForConnection, starts the
 * operation, loops on the status reply until its running field is 0 or -1, makes one last status
 * read and disconnects. A binder service found through ServiceManager handles the wake lock, the
 * OTG loader switch and application information queries.
 */
package CTOS;

import android.binder.aidl.ICaLoaderRemote;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import libcore.io.IoUtils;
import libcore.io.Streams;

/**
 * Results of every operation, including connection failures, reach callers only through the
 * callbacks, so a callback should be registered before an operation is started.
 */
public class CtLoader {
    private static final String TAG = "CtLoader API";
    private static final boolean LOCAL_DEBUG = false;
    private static final String _VERSION = "0.0.12";
    /**
     * Receives install, uninstall and download reports on worker threads; while null, those
     * reports are dropped without notice.
     */
    private LoaderCallBack loader_callback;
    /**
     * Receives install-log transfer reports; kept apart from loader_callback, so either can be set
     * without the other.
     */
    private LoaderExCallBack loader_ex_callback;

    /**
     * Passes false to the remote pmWakeLock and clears socket state on construction; the binder
     * lookup done here also caches the remote service for later calls when it is found.
     */
    public CtLoader() {
        Log.d(TAG, "version : " + _VERSION);
        pmWakeLock(false);
        disconnect();
    }

    private LocalSocket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    /**
     * Shared frame buffer: writeCommand puts the two length bytes here and readReply reads the
     * whole reply into it, so both commands and replies are capped at 1024 bytes. It is touched
     * only inside transact, which holds the instance lock.
     */
    private final byte buf[] = new byte[1024];
    /**
     * Number of ping attempts waitForConnection makes before a worker gives up and reports
     * "Connect service unsuccessfully".
     */
    private final int pingRetryTimes = 5;
    /**
     * Set by downloadCancel on the caller's thread and read by the download worker on each poll,
     * hence volatile. downloadThread resets it to false when it starts, so a cancel issued before
     * the worker begins is discarded.
     */
    private volatile boolean downloadCancel = false;
    /**
     * Same rule as downloadCancel, for the install-log transfer worker.
     */
    private volatile boolean sendInstallLogToComCancel = false;
    /**
     * Shared between the uninstall worker, which fills ret and inf and then sets
     * uninstallIsRunning to 0 under this object's monitor, and the poller thread, which reads the
     * running flag under the same monitor.
     */
    CtLoaderUninstallStatus uninstallStatus = new CtLoaderUninstallStatus();
    /**
     * Cached binder proxy set by getCaLoaderRemoteService; stays null until a lookup finds the
     * service.
     */
    private ICaLoaderRemote mICaLoaderRemoteService = null;

    //define LoaderCallBack
    public interface LoaderExCallBack {
        /**
         * Called about every 80 ms while a log transfer runs and once more at the end. A failure
         * arrives as running 0 and ret -1, with empty stage and type, zero sizes and the reason in
         * inf.
         */
        public void onUpdateSendInstallLogToComStatus(int running,
                                                      String stage,
                                                      String type,
                                                      int total_size,
                                                      int trans_size,
                                                      String inf,
                                                      int ret);
    }

    public interface LoaderCallBack {
        /**
         * Called from the install worker on each poll while running and again after the loop. A
         * failure arrives as running 0 and ret -1, with empty stage and type and the reason in
         * inf.
         */
        public void onUpdateInstallStatus(int running,
                                          String stage,
                                          String cap_type,
                                          String inf,
                                          int ret,
                                          CtLoaderSecurityModuleInstallStatus s_status);

        /**
         * isRunning is 1 during polling and 0 in the last call, whose ret and inf carry the
         * uninstall result, or -1 and an error message.
         */
        public void onUpdateUninstallStatus(int isRunning, String inf, int ret);

        /**
         * file_path_group holds every path reported since the download started, not only the new
         * ones. Failure reports pass 0 files and a null array, with the reason in inf.
         */
        public void onUpdateDownloadStatus(int running,
                                           String inf, String speed, String progress, String time,
                                           int file_num/*下载文件的总数*/, String[] file_path_group/*已经下载的全部文件路径*/);
    }

    /**
     * Replaces any earlier callback; passing null turns install, uninstall and download reports
     * off.
     */
    public void setLoaderCallback(LoaderCallBack callBackIn) { //define LoaderCallBack
        loader_callback = callBackIn;
    }

    public void setLoaderExCallback(LoaderExCallBack callBackIn) { //define LoaderCallBack
        loader_ex_callback = callBackIn;
    }

    /**
     * Each of these wrappers catches any exception thrown by the callback and logs it, so a
     * failing listener cannot end the worker's polling loop.
     */
    private void onUpdateInstallStatus(int running,
                                       String stage,
                                       String cap_type,
                                       String inf,
                                       int ret,
                                       CtLoaderSecurityModuleInstallStatus s_status) {
        if (loader_callback != null) {
            try {
                loader_callback.onUpdateInstallStatus(running, stage, cap_type, inf, ret, s_status);
            } catch (Exception e) {
                Slog.e(TAG, "Module CALLBACK onUpdateInstallStatus failed: " + e);
            }
        }
    }

    private void onUpdateUninstallStatus(int isRunning, String inf, int ret) {
        if (loader_callback != null) {
            try {
                loader_callback.onUpdateUninstallStatus(isRunning, inf, ret);
            } catch (Exception e) {
                Slog.e(TAG, "Module CALLBACK onUpdateUninstallStatus failed: " + e);
            }
        }
    }

    private void onUpdateDownloadStatus(int running, String inf, String speed, String progress, String time, int file_num, String file_path_group[]) {
        if (loader_callback != null) {
            try {
                loader_callback.onUpdateDownloadStatus(running, inf, speed, progress, time, file_num, file_path_group);
            } catch (Exception e) {
                Slog.e(TAG, "Module CALLBACK onUpdateDownloadStatus failed: " + e);
            }
        }
    }

    /**
     * Routes to loader_ex_callback, not loader_callback, so only the log-transfer listener sees
     * these reports.
     */
    private void onUpdateSendInstallLogToComStatus(
            int running,
            String stage,
            String type,
            int total_size,
            int trans_size,
            String inf,
            int ret) {
        if (loader_ex_callback != null) {
            try {
                loader_ex_callback.onUpdateSendInstallLogToComStatus(running, stage, type, total_size, trans_size, inf, ret);
            } catch (Exception e) {
                Slog.e(TAG, "Module CALLBACK onUpdateSendInstallLogToComStatus failed: " + e);
            }
        }
    }

    /**
     * Returns 0 before any work happens; the outcome arrives only through onUpdateInstallStatus.
     * The new thread may wait on the instance lock while another operation is still running.
     */
    public int installStart(String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocketSyncInf socketSyncInf = new SocketSyncInf();
                socketSyncInf.funcName = new String("install");
                socketSyncInf.str = filePath;
                socketSync(socketSyncInf);
            }
        }).start();
        return 0;
    }

    public int uninstallStart(String packageName) {
        //call socketSync
        uninstallStatusInit(uninstallStatus);

        // Marked running before either thread starts, so the poller thread cannot read 0 first and
        // stop after a single report. The reset just above clears the result of any earlier
        // uninstall.
        uninstallStatus.uninstallIsRunning = 1;
        //new thread 1
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Thread one sends the uninstall command and waits for its reply under the
                // instance lock.
                SocketSyncInf socketSyncInf = new SocketSyncInf();
                socketSyncInf.funcName = new String("uninstall");
                socketSyncInf.str = packageName;
                socketSync(socketSyncInf);
            }
        }).start();
        //new Thread1 end

        //new thread 2
        new Thread(new Runnable() {
            // Thread two takes only the status monitor, not the instance lock, so it keeps
            // reporting while thread one waits on the socket.
            @Override
            public void run() {
                uninstallThreadTmp2();
            }
        }).start();
        //new Thread2 end

        return 0;
    }

    /**
     * Like installStart, returns 0 at once; results arrive only through onUpdateDownloadStatus.
     */
    public int downloadStart() {
        //call socketSync
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocketSyncInf socketSyncInf = new SocketSyncInf();
                socketSyncInf.funcName = new String("download");
                socketSync(socketSyncInf);
            }
        }).start();
        return 0;
    }

    /**
     * sendMode becomes the argument of the send_install_log command; progress arrives through
     * LoaderExCallBack.
     */
    public int sendInstallLogToComStart(String sendMode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocketSyncInf socketSyncInf = new SocketSyncInf();
                socketSyncInf.funcName = new String("send_install_log");
                socketSyncInf.str = sendMode;
                socketSync(socketSyncInf);
            }
        }).start();
        return 0;
    }

    /**
     * Unlike the other entry points, this runs on the caller's thread. Because socketSync is
     * synchronized, it blocks until any operation already in progress finishes. It returns 0
     * whatever the service replies, and it neither pings first nor disconnects after.
     */
    public int setPppEnableProp(String isEnable) {
        SocketSyncInf socketSyncInf = new SocketSyncInf();
        socketSyncInf.funcName = new String("prop_ppp_enable_handle");
        socketSyncInf.str = isEnable;
        socketSync(socketSyncInf);
        return 0;
    }

    /**
     * Holds the instance lock for a whole operation, polling loop included, so the socket, streams
     * and buf belong to one thread at a time. The name is first mapped to a constant and then
     * dispatched; an unknown name throws IllegalArgumentException on the calling thread.
     */
    private synchronized void socketSync(SocketSyncInf socketSyncInf) {
        int CASE_IN_STR = -1;
        final int install = 0, uninstall = 1, download = 2, send_install_log = 3, prop_ppp_enable_handle = 4;
        switch (socketSyncInf.funcName) {
            case "install":
                CASE_IN_STR = install;
                break;
            case "uninstall":
                CASE_IN_STR = uninstall;
                break;
            case "download":
                CASE_IN_STR = download;
                break;
            case "send_install_log":
                CASE_IN_STR = send_install_log;
                break;
            case "prop_ppp_enable_handle":
                CASE_IN_STR = prop_ppp_enable_handle;
                break;
            default:
                Slog.e(TAG, "Invaild funcName in socketThreadSync:" + socketSyncInf.funcName);
                throw new IllegalArgumentException(("Invaild funcName in socketThreadSync:" + socketSyncInf.funcName));
        }
        switch (CASE_IN_STR) {
            case install:
                installThread(socketSyncInf.str);
                break;
            case uninstall:
                uninstallThreadTmp1(socketSyncInf.str);
                break;
            case download:
                downloadThread();
                break;
            case send_install_log:
                sendInstallLogToComThread(socketSyncInf.str);
                break;
            case prop_ppp_enable_handle:
                setPppEnablePropSocket(socketSyncInf.str);
                break;
            default:
        }

    }

    private void installThread(String filePath) {
        // pmWakeLock(true) here is paired with pmWakeLock(false) on each of the three return paths
        // below.
        pmWakeLock(true);

        // A failed connection ends the install with one failure report and an empty
        // security-module status.
        if (!waitForConnection(pingRetryTimes)) {
            onUpdateInstallStatus(0, "", "", "Connect service unsuccessfully", -1, new CtLoaderSecurityModuleInstallStatus());
            pmWakeLock(false);
            return;
        }

        // execute yields 0 only when the service replies with the number 0; any other number,
        // non-numeric text or a transport error counts as failure.
        if (installStartSocket(filePath) != 0) {
            onUpdateInstallStatus(0, "", "", "installStartSocket failed -1.", -1, new CtLoaderSecurityModuleInstallStatus());
            pmWakeLock(false);
            return;
        }
        CtLoaderInstallStatus installStatus = null;
        CtLoaderSecurityModuleInstallStatus installSmStatus = null;

        while (true) {
            // New status objects each round keep fields from an earlier reply out of a partly
            // parsed one.
            installStatus = new CtLoaderInstallStatus();
            installSmStatus = new CtLoaderSecurityModuleInstallStatus();

            getInstallStatusSocket(installStatus, installSmStatus);
            // On 0 the loop ends without a report here; the read after the loop delivers the end
            // state. -1 means a transport failure or a malformed reply, as set by
            // getInstallStatusSocket.
            if ((installStatus.installIsRunning == 0)) {
                break;
            } else if ((installStatus.installIsRunning == -1)) {
                onUpdateInstallStatus(0, "", "", "getInstallStatusSocket failed -1.", -1, installSmStatus);
                break;
            }
            onUpdateInstallStatus(installStatus.installIsRunning, installStatus.installStage, installStatus.installCAPType, installStatus.installInf, installStatus.installRet, installSmStatus);

            // Poll interval; the instance lock stays held while sleeping.
            SystemClock.sleep(80);
        }
        //last get
        installStatus = new CtLoaderInstallStatus();
        // This extra read turns the end state into a callback, since the loop breaks on 0 without
        // reporting. It also runs after a -1 break.
        installSmStatus = new CtLoaderSecurityModuleInstallStatus();

        getInstallStatusSocket(installStatus, installSmStatus);
        if (installStatus.installIsRunning == -1) {
            onUpdateInstallStatus(0, "", "", "getInstallStatusSocket failed -1.", -1, installSmStatus);
        } else {
            onUpdateInstallStatus(installStatus.installIsRunning, installStatus.installStage, installStatus.installCAPType, installStatus.installInf, installStatus.installRet, installSmStatus);
        }
        // Dropping the connection makes the next operation open a fresh socket.
        disconnect();

        pmWakeLock(false);
        return;
    }

    /**
     * Runs under the instance lock. The result goes into the shared uninstallStatus, not a
     * callback; the poller thread reports it once uninstallIsRunning drops to 0.
     */
    private void uninstallThreadTmp1(String packageName) {
        if (!waitForConnection(pingRetryTimes)) {
            uninstallStatus.uninstallRet = -1;
            uninstallStatus.uninstallInf = "Connect service unsuccessfully";

        } else {
            uninstallAPKSocket(packageName, uninstallStatus);
        }
        // Cleared under the monitor after ret and inf are filled. Releasing the monitor here and
        // taking it in readUninstallIsRunning makes those earlier writes visible to the poller's
        // final report.
        synchronized (uninstallStatus) {
            uninstallStatus.uninstallIsRunning = 0;
        }
        disconnect();
    }

    /**
     * Reports every 80 ms while the flag reads 1, then once more with the end state; it never
     * touches the socket.
     */
    private void uninstallThreadTmp2() {
        while (readUninstallIsRunning() == 1) {
            //callback
            onUpdateUninstallStatus(uninstallStatus.uninstallIsRunning
                    , uninstallStatus.uninstallInf
                    , uninstallStatus.uninstallRet);
            SystemClock.sleep(80);
        }
        onUpdateUninstallStatus(uninstallStatus.uninstallIsRunning, uninstallStatus.uninstallInf, uninstallStatus.uninstallRet);
    }

    private int readUninstallIsRunning() {
        synchronized (uninstallStatus) {
            return uninstallStatus.uninstallIsRunning;
        }
    }

    /**
     * Resets the record to not running, empty info and ret 0.
     */
    private void uninstallStatusInit(CtLoaderUninstallStatus uninstallStatus) {
        uninstallStatus.uninstallIsRunning = 0;
        uninstallStatus.uninstallInf = "";
        uninstallStatus.uninstallRet = 0;
    }


    private void downloadThread() {
        downloadCancel = false;

        if (!waitForConnection(pingRetryTimes)) {
            //判断是否socket连接成功，如果不成功直接返回
            onUpdateDownloadStatus(0, "Connect service unsuccessfully", "", "", "", 0, null); //send back cal to fail ；
            return;
        }

        if (downloadStartSocket() != 0) {
            onUpdateDownloadStatus(0, "downloadStartSocket failed -1.", "", "", "", 0, null); //send back cal to fail ；
            return;
        }
        CtLoaderDownloadStatus downloadStatus = null;
        //Download file handle
        LoaderDownloadFileControl downloadFileControl = new LoaderDownloadFileControl();
        // pre_file_num is the file count from the previous reply, used to spot a file that has
        // just finished. The path collector above lives for the whole loop and the final read,
        // because getDownloadStatusSocket keeps appending to it.
        int pre_file_num = 0;

        //while(downloadIsRunning) CALLBACK
        while (true) {
            // While the flag stays set, a cancel command is sent on every poll until the service
            // reports running 0 or a read fails.
            if (downloadCancel) {
                downloadCancelSocket();
            }
            downloadStatus = new CtLoaderDownloadStatus();
            getDownloadStatusSocket(downloadStatus, downloadFileControl);
            if (downloadStatus.downloadIsRunning == 0) {
                break;
            } else if (downloadStatus.downloadIsRunning == -1) {
                onUpdateDownloadStatus(0, "getDownloadStatusSocket failed -1.", "", "", "", 0, null);
                // On a failed status read the service is also told to cancel, so it does not keep
                // downloading with nobody polling.
                downloadCancelSocket();
                break;
            }
            // A "0%" reply whose file count is exactly one above the previous reply is shown as
            // "100%". Example: pre_file_num 2 with downloadFileNum 3 and "0%" reports "100%"; with
            // downloadFileNum 2 it stays "0%".
            if ((downloadStatus.downloadProgress.compareTo("0%") == 0) && (downloadStatus.downloadFileNum == (pre_file_num + 1))) {
                downloadStatus.downloadProgress = "100%";
            }
            pre_file_num = downloadStatus.downloadFileNum;
            onUpdateDownloadStatus(downloadStatus.downloadIsRunning, downloadStatus.downloadInf, downloadStatus.downloadSpeed, downloadStatus.downloadProgress, downloadStatus.downloadTime, downloadStatus.downloadFileNum, downloadStatus.downloadFilePath);
            SystemClock.sleep(80);
        }
        //last get
        downloadStatus = new CtLoaderDownloadStatus();
        getDownloadStatusSocket(downloadStatus, downloadFileControl);
        if (downloadStatus.downloadIsRunning == -1) {
            onUpdateDownloadStatus(0, "getDownloadStatusSocket failed -1.", "", "", "", 0, null);
            downloadCancelSocket();
            disconnect();
            return;
        }
        if ((downloadStatus.downloadProgress.compareTo("0%") == 0) && (downloadStatus.downloadFileNum == (pre_file_num + 1))) {
            downloadStatus.downloadProgress = "100%";
        }
        int file_num = downloadStatus.downloadFileNum;
        onUpdateDownloadStatus(downloadStatus.downloadIsRunning, downloadStatus.downloadInf, downloadStatus.downloadSpeed, downloadStatus.downloadProgress, downloadStatus.downloadTime, downloadStatus.downloadFileNum, downloadStatus.downloadFilePath);
        disconnect();

        return;
    }

    /**
     * Only sets the flag; the worker sends download_cancel on its next poll and keeps reporting
     * until the service says it stopped.
     */
    public int downloadCancel() {
        downloadCancel = true;
        return 0;
    }

    private void sendInstallLogToComThread(String sendMode) {
        // Same start, poll, cancel and final-read pattern as downloadThread, but with no wake lock
        // and no path collection.
        sendInstallLogToComCancel = false;

        if (!waitForConnection(pingRetryTimes)) {
            //判断是否socket连接成功，如果不成功直接返回
            onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "Connect service unsuccessfully", -1);
            return;
        }

        if (sendInstallLogToComStartSocket(sendMode) != 0) {
            onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "sendInstallLogToComThread failed -1.", -1); //send back cal to fail ；
            return;
        }

        //while(sendInstallLogToComIsRunning) CALLBACK
        CtLoaderSendInstallLogToComStatus sendInstallLogToComStatus = null;
        while (true) {
            // Repeats the cancel command on every poll while the flag is set, as the download loop
            // does.
            if (sendInstallLogToComCancel) {
                sendInstallLogToComCancelSocket();
            }

            sendInstallLogToComStatus = new CtLoaderSendInstallLogToComStatus();
            getSendInstallLogToComStatusSocket(sendInstallLogToComStatus);

            if (sendInstallLogToComStatus.sendLogRunning == 0) {
                break;
            } else if (sendInstallLogToComStatus.sendLogRunning == -1) {
                onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "getSendInstallLogToComStatusSocket failed -1.", -1);//send back cal to fail
                break;
            }
            onUpdateSendInstallLogToComStatus(sendInstallLogToComStatus.sendLogRunning
                    , sendInstallLogToComStatus.sendLogStage
                    , sendInstallLogToComStatus.sendLogType
                    , sendInstallLogToComStatus.logTotalSize
                    , sendInstallLogToComStatus.logTransferredSize
                    , sendInstallLogToComStatus.sendLogInf
                    , sendInstallLogToComStatus.sendLogRet);
            SystemClock.sleep(80);
        }

        //last get
        sendInstallLogToComStatus = new CtLoaderSendInstallLogToComStatus();
        getSendInstallLogToComStatusSocket(sendInstallLogToComStatus);
        if (sendInstallLogToComStatus.sendLogRunning == -1) {
            onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "getSendInstallLogToComStatusSocket failed -1.", -1);//send back cal to fail
            disconnect();
            return;
        }

        onUpdateSendInstallLogToComStatus(sendInstallLogToComStatus.sendLogRunning
                , sendInstallLogToComStatus.sendLogStage
                , sendInstallLogToComStatus.sendLogType
                , sendInstallLogToComStatus.logTotalSize
                , sendInstallLogToComStatus.logTransferredSize
                , sendInstallLogToComStatus.sendLogInf
                , sendInstallLogToComStatus.sendLogRet);
        disconnect();

        return;
    }

    /**
     * Only sets the flag; the transfer worker acts on it at its next poll.
     */
    public int sendInstallLogToComCancel() {
        sendInstallLogToComCancel = true;
        return 0;
    }

    /**
     * The command is the word install, one space, then the path as given.
     */
    private int installStartSocket(String filePath) {
        return execute("install " + filePath);
    }

    /**
     * Expects at least eleven space-separated fields: running, stage, CAP type, info, ret, total
     * size, transferred size, total progress, CAP progress, curMCI and curCAP; extra fields are
     * ignored. Example: "1 s t i 0 100 40 30 20 m c" sets installIsRunning 1 and transferredSize
     * 40. The "-1" that transact returns on a transport error parses as running -1, then fails at
     * index 1 and lands in the catch.
     */
    private int getInstallStatusSocket(CtLoaderInstallStatus inS, CtLoaderSecurityModuleInstallStatus smS) {
        String res = transact("install_status");
        String separator = " ";
        String[] res_spplit = res.split(separator);
        if (res_spplit == null) {
            inS.installIsRunning = -1;
            inS.installInf = "getInstallStatusSocket failed (res == null).";
            Slog.e(TAG, "getInstallStatusSocket failed (res == null).");
            return -1;
        }
        Slog.e(TAG, "All:" + res);
        try {
            inS.installIsRunning = Integer.parseInt(res_spplit[0]);
            inS.installStage = new String(res_spplit[1]);

            inS.installCAPType = new String(res_spplit[2]);
            inS.installInf = new String(res_spplit[3]);
            inS.installRet = Integer.parseInt(res_spplit[4]);

            smS.transferTotalSize = Integer.parseInt(res_spplit[5]);
            smS.transferredSize = Integer.parseInt(res_spplit[6]);

            smS.totalProgress = Integer.parseInt(res_spplit[7]);
            smS.CAPProgress = Integer.parseInt(res_spplit[8]);

            smS.curMCI = new String(res_spplit[9]);
            smS.curCAP = new String(res_spplit[10]);

        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            inS.installIsRunning = -1;
            inS.installInf = "getInstallStatusSocket failed. (reply format error).";
            Slog.e(TAG, "getInstallStatusSocket failed. (reply format error).");
            return -1;
        }
        return 0;
    }

    /**
     * One request whose reply carries the result, so this blocks until the reply arrives. Example:
     * "0 ok" sets ret 0 and inf "ok"; info must therefore be a single token.
     */
    private int uninstallAPKSocket(String AppName, CtLoaderUninstallStatus CtLoaderUninstallStatus) {
        String res = transact("uninstall_apk " + AppName);
        String separator = " ";
        String[] res_spplit = res.split(separator);
        // the reply must be exactly "<ret> <info>"
        if (res_spplit == null || res_spplit.length != 2) {
            CtLoaderUninstallStatus.uninstallRet = -1;
            CtLoaderUninstallStatus.uninstallInf = "uninstallAPKSocket failed (reply format error)1.";
            return -1;
        }
        try {
            CtLoaderUninstallStatus.uninstallRet = Integer.parseInt(res_spplit[0]);

            CtLoaderUninstallStatus.uninstallInf = res_spplit[1];

        } catch (NumberFormatException e) {
            CtLoaderUninstallStatus.uninstallRet = -1;
            CtLoaderUninstallStatus.uninstallInf = "uninstallAPKSocket failed (reply format error)2.";
            Slog.e(TAG, "uninstallAPKSocket failed (reply format error).");
            return -1;
        }
        return 0;
    }

    private int downloadStartSocket() {
        return execute("download");
    }

    /**
     * Fields are running, speed, progress, time, info, total file count, then n and n new paths.
     * Paths are appended to downloadFileControl with a trailing space and the whole text is split
     * again, so downloadFilePath holds every path seen so far. Example: one poll ending "1 /a" and
     * the next ending "1 /b" give {"/a", "/b"} on the second.
     */
    private int getDownloadStatusSocket(CtLoaderDownloadStatus downloadStatus, LoaderDownloadFileControl downloadFileControl) {
        String res = transact("download_status");
        String separator = " ";
        String[] res_spplit = res.split(separator);
        if (res_spplit == null) {
            downloadStatus.downloadIsRunning = -1;
            downloadStatus.downloadInf = "getDownloadStatusSocket failed (res == null).";
            Slog.e(TAG, "getDownloadStatusSocket failed (res == null).");
            return -1;
        }
        Slog.e(TAG, "All:" + res);
        try {
            downloadStatus.downloadIsRunning = Integer.parseInt(res_spplit[0]);
            downloadStatus.downloadSpeed = new String(res_spplit[1]);
            downloadStatus.downloadProgress = new String(res_spplit[2]);
            downloadStatus.downloadTime = new String(res_spplit[3]);
            downloadStatus.downloadInf = new String(res_spplit[4]);
            downloadStatus.downloadFileNum = Integer.parseInt(res_spplit[5]);
            // n counts only paths new in this reply; fewer than 7 + n fields throws and is handled
            // as a format error.
            int file_num = Integer.parseInt(res_spplit[6]);
            if (file_num > 0) {
                downloadFileControl.currentDownloadFileNum += file_num;
                for (int i = 0; i < file_num; i++) {
                    downloadFileControl.currentDownloadFilePath.append(new String(res_spplit[7 + i]));
                    downloadFileControl.currentDownloadFilePath.append(' ');
                }

            }
            downloadStatus.downloadFilePath = (downloadFileControl.currentDownloadFilePath.toString().split(separator));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            downloadStatus.downloadIsRunning = -1;
            downloadStatus.downloadInf = "getDownloadStatusSocket failed. (reply format error).";
            Slog.e(TAG, "getDownloadStatusSocket failed. (reply format error).");
            return -1;
        }
        return 0;
    }

    private int downloadCancelSocket() {
        return execute("download_cancel");
    }


    private int sendInstallLogToComStartSocket(String sendMode) {
        return execute("send_install_log " + sendMode);
    }

    /**
     * Expects seven fields: running, stage, type, total size, transferred size, info and ret; a
     * transport error's "-1" fails at index 1 and reads as running -1.
     */
    private int getSendInstallLogToComStatusSocket(CtLoaderSendInstallLogToComStatus sendInstallLogStatus) {
        String res = transact("send_install_log_status");
        String separator = " ";
        String[] res_spplit = res.split(separator);
        if (res_spplit == null) {
            sendInstallLogStatus.sendLogRunning = -1;
            sendInstallLogStatus.sendLogInf = "getSendInstallLogToComStatusSocket failed (res == null).";
            Slog.e(TAG, "getSendInstallLogToComStatusSocket failed (res == null).");
            return -1;
        }
        Slog.e(TAG, "All:" + res);
        try {
            sendInstallLogStatus.sendLogRunning = Integer.parseInt(res_spplit[0]);
            sendInstallLogStatus.sendLogStage = new String(res_spplit[1]);
            sendInstallLogStatus.sendLogType = new String(res_spplit[2]);
            sendInstallLogStatus.logTotalSize = Integer.parseInt(res_spplit[3]);
            sendInstallLogStatus.logTransferredSize = Integer.parseInt(res_spplit[4]);
            sendInstallLogStatus.sendLogInf = new String(res_spplit[5]);
            sendInstallLogStatus.sendLogRet = Integer.parseInt(res_spplit[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            sendInstallLogStatus.sendLogRunning = -1;
            sendInstallLogStatus.sendLogInf = "getSendInstallLogToComStatusSocket failed. (reply format error).";
            Slog.e(TAG, "getSendInstallLogToComStatusSocket failed. (reply format error).");
            return -1;
        }
        return 0;
    }

    private int sendInstallLogToComCancelSocket() {
        return execute("send_install_log_cancel");
    }

    private int pingSocket() {
        return execute("ping");
    }

    private int setPppEnablePropSocket(String isEnable) {
        return execute("prop_ppp_enable_handle " + isEnable);
    }
    
    /********************** PRIVATE **********************/

    private synchronized String transact(String cmd) {
        // Returns the raw reply text, or "-1" when connecting, writing or reading fails, so a
        // transport error and a reply of -1 look the same to callers. Synchronized so one thread's
        // header and payload are never interleaved with another's and buf is not overwritten
        // mid-reply.
        String res;
        if (!connect()) {
            Slog.e(TAG, "connection failed");
            return "-1";
        }

        // writeCommand disconnects on an I/O error, so the connect below opens a new socket for
        // the single retry; an empty or over-long command fails both tries.
        if (!writeCommand(cmd)) {
            /* write failed? reconnect and try again */
            Slog.e(TAG, "write command failed? reconnect!");
            if (!connect() || !writeCommand(cmd)) {
                return "-1";
            }
        }
        int replyLength = readReply();
        if (replyLength > 0) {
            res = new String(buf, 0, replyLength);
            return res;
        } else {
            return "-1";
        }
    }

    /**
     * "0" gives 0; a transport failure gives -1 through the "-1" text, and non-numeric text also
     * gives -1.
     */
    private int execute(String cmd) {
        String res = transact(cmd);
        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reuses an open socket; otherwise connects to "uldd" in the reserved namespace. On failure
     * all three references are closed and nulled, so the next call starts over.
     */
    private boolean connect() {
        if (mSocket != null) {
            return true;
        }
        Slog.i(TAG, "connecting...");
        try {
            mSocket = new LocalSocket();

            LocalSocketAddress address = new LocalSocketAddress("uldd", LocalSocketAddress.Namespace.RESERVED);

            mSocket.connect(address);

            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
        } catch (IOException ex) {
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Closes quietly and nulls the socket and both streams; when nothing is open it only logs.
     */
    private void disconnect() {
        Slog.i(TAG, "disconnecting...");
        if (mSocket != null) IoUtils.closeQuietly(mSocket);
        if (mIn != null) IoUtils.closeQuietly(mIn);
        if (mOut != null) IoUtils.closeQuietly(mOut);
        mSocket = null;
        mIn = null;
        mOut = null;
    }

    /**
     * Reads exactly len bytes into the start of buffer, blocking until they arrive or the socket
     * timeout expires (200 ms during waitForConnection). Any I/O error, a timeout included,
     * disconnects and returns false.
     */
    private boolean readFully(byte[] buffer, int len) {
        try {
            byte buf[] = new byte[len];
            Streams.readFully(mIn, buf);
            System.arraycopy(buf, 0, buffer, 0, len);
        } catch (IOException ex) {
            Slog.e(TAG, "read exception");
            disconnect();
            return false;
        }

        return true;
    }

    private int readReply() {
        if (!readFully(buf, 2)) {
            return -1;
        }

        // The length prefix is two bytes, low byte first; masking with 0xFF stops bytes above 127
        // from sign-extending. Example: 0x2C, 0x01 give 44 | 1 << 8 = 300.
        int replyLen = (buf[0] & 0x000FF) | (buf[1] & 0x000FF) << 8;

        // A length of 0 or above 1024 cannot fit buf and leaves the stream position unknown, so
        // the connection is dropped.
        if (replyLen < 1 || replyLen > buf.length) {
            Slog.e(TAG, "invalid reply length (" + replyLen + ")");
            disconnect();
            return -1;
        }

        if (!readFully(buf, replyLen)) {
            return -1;
        }

        return replyLen;
    }

    private boolean writeCommand(String cmdString) {
        // getBytes uses the platform default charset, so the 1024 limit counts bytes, not
        // characters.
        byte[] cmd = cmdString.getBytes();
        int len = cmd.length;
        if ((len < 1) || (len > buf.length)) {
            return false;
        }
        // Example: a 300-byte command writes 0x2C then 0x01.
        buf[0] = (byte) (len & 0x00FF);
        buf[1] = (byte) ((len >> 8) & 0x00FF);
        try {
            mOut.write(buf, 0, 2);
            mOut.write(cmd, 0, len);
        } catch (IOException ex) {
            Slog.e(TAG, "write error");
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Pings every 500 ms with no limit on attempts and no read timeout.
     */
    private void waitForConnection() {
        while (execute("ping") < 0) { // < 0 means not success
            SystemClock.sleep(500);
        }
    }

    /**
     * Tries up to retryTimes pings, each with a 200 ms read timeout, and succeeds only on a reply
     * of exactly 0. A connect failure ends the attempts at once; a ping that times out disconnects
     * inside readFully, so the next round reconnects. The timeout is reset to 0, meaning reads
     * wait without limit, and a failed reset returns false even after a good ping.
     */
    private boolean waitForConnection(int retryTimes) {
        boolean res = false;
        for (int i = 0; i < retryTimes; i++) {
            Slog.e(TAG, "ping...");
            try {
                if (!connect()) {
                    Slog.e(TAG, "connect fail.");
                    return false;
                }
                mSocket.setSoTimeout(200);
            } catch (IOException e) {
                Slog.e(TAG, "setSoTimeout fail.");
                return false;
            }

            if (execute("ping") != 0) {
                continue;//not connect
            } else {
                res = true;
                break;
            }
        }
        try {
            if (mSocket != null) {
                mSocket.setSoTimeout(0);
            }

        } catch (IOException e) {
            Slog.e(TAG, "setSoTimeout 0 fail.");
            return false;
        }
        return res;
    }

    /**
     * Does nothing when the remote service cannot be found; a RemoteException is only logged.
     */
    private void pmWakeLock(boolean mStat){
        int ret = getCaLoaderRemoteService();
        if(ret == 0)  {
            try {
                mICaLoaderRemoteService.pmWakeLock(mStat);
            } catch (RemoteException e) {
                Log.d(TAG, e.toString());
            }
        }
    }
    /**
     * Forwards the flag to the remote service and gives no result back; failures are only logged.
     */
    public void setOTGLoader(boolean caload) {
        int ret = getCaLoaderRemoteService();
        if(ret == 0) {
            try {
                mICaLoaderRemoteService.setOTGLoader(caload);
            } catch (RemoteException e) {
                Log.d(TAG, e.toString()); 
            }
        }
    }
    /**
     * Returns 0 with mICaLoaderRemoteService set, or -1. ServiceManager.getService is called by
     * reflection; since it is static, invoke ignores the receiver object passed in. A failed
     * lookup caches nothing, so each later call tries again.
     */
    private int getCaLoaderRemoteService() {
        if (mICaLoaderRemoteService != null) {
            Log.d(TAG, "mICaLoaderRemoteService is exist");
            return 0;    
        } else {
             IBinder binder = null;

            try{
                Class cls2 = Class.forName("android.os.ServiceManager");
                Object serManager = new Object();
                //get service
                Method getService = cls2.getMethod("getService", new Class[]{String.class});
                binder = (IBinder)getService.invoke(serManager, new Object[]{new String("android.binder.caloader")});
            }catch(Exception e){
                Log.d(TAG, e.toString());
            }
        
            if(binder != null){
               mICaLoaderRemoteService = ICaLoaderRemote.Stub.asInterface(binder);
               Log.d(TAG, "Create mICaLoaderRemoteService successfully");
               return 0;   
            }
            Log.d(TAG, "Create mICaLoaderRemoteService unsuccessfully");
            return -1;
        }
    }
    
    /**
     * Returns null when the service cannot be reached or the call throws RemoteException;
     * otherwise whatever the service returns.
     */
    public Bundle getApplicationInformation(String aPackageName) {
        Bundle bundle = null;
        int ret = getCaLoaderRemoteService();
        if(ret == 0) {
            try {
                bundle = mICaLoaderRemoteService.getApplicationInformation(aPackageName);
                return bundle;
            } catch (RemoteException e) {
                Log.d(TAG, e.toString());
            }
        } 
        return bundle;
    }
}

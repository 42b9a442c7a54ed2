/*
 * Downloads the card BIN map into a uniquely named cache file, loads it through the shared file
 * updater and deletes the temporary file afterwards. Success is reported only when the downloaded
 * file was parsed into a new map; a download error, a parse that yields nothing or any other
 * exception is reported as failure.
 */
package vmos.vitamojo.common.payment.valrefen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valrefen.logger.Logger;

import java.io.File;
import java.util.UUID;

/**
 * Worker to update FCC BinMap file
 */

public class BinMapConfigUpdateWorker extends Worker {

    private static final String CONFIG_NAME = "BinMapConfig";

    private final Context appContext;
    private final Logger logger;
    private final FccFileUpdater updater;

    public BinMapConfigUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context.getApplicationContext();
        logger = SingletonFccFactory.getInstance(appContext,null).getLogger();
        updater = SingletonFccFactory.getInstance(appContext, logger).getFccFileUpdater();
    }

    @NonNull
    @Override
    public Result doWork() {
        // The random UUID suffix gives each run its own file, for example BinMapConfig_ followed
        // by the UUID, so repeated runs never share a file.
        File updateFile = new File(appContext.getCacheDir(), CONFIG_NAME + "_" + UUID.randomUUID().toString());
        try {
            updater.downloadBinMapFile(updateFile);
            boolean updated = updater.updateBinMapFromFile(updateFile);
            if (updated) {
                return Result.success();
            } else {
                return Result.failure();
            }
        } catch (Exception e) {
            logger.e("Failed to update binmap!", e);
            return Result.failure();
        } finally {
            // Runs on every exit path, including after the return statements, so no partial
            // download stays in the cache.
            updateFile.delete();
        }
    }

}

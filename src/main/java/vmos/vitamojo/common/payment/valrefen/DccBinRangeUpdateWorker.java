/*
 * Downloads the DCC BIN range file into a uniquely named cache file, installs its parsed contents
 * in the kernel through the shared file updater and removes the temporary file afterwards. The
 * result is success only when the file was parsed into a new checker. A parse that yields nothing
 * is a failure, and any exception during download or parsing is logged and also turned into
 * failure.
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
 * Worker to trigger downloading of the DCC BinRange file.
 */

public class DccBinRangeUpdateWorker extends Worker {

    private static final String configName = "DccBinRangeConfig";

    private final Context appContext;
    private final Logger logger;
    private final FccFileUpdater updater;

    public DccBinRangeUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context.getApplicationContext();
        logger = SingletonFccFactory.getInstance(appContext,null).getLogger();
        updater = SingletonFccFactory.getInstance(appContext, logger).getFccFileUpdater();
    }

    @NonNull
    @Override
    public Result doWork() {
        // The UUID suffix keeps each run's temporary file distinct from earlier or concurrent
        // runs.
        File updateFile = new File(appContext.getCacheDir(), configName + "_" + UUID.randomUUID());
        try {
            updater.downloadDccBinRangeFile(updateFile);
            boolean updated = updater.updateDccBinFromFile(updateFile);
            if (updated) {
                return Result.success();
            } else {
                return Result.failure();
            }
        } catch (Exception e) {
            logger.e("Failed to update binmap!", e);
            return Result.failure();
        } finally {
            // The delete runs on every exit path. A failed delete is only logged at debug level
            // and does not change the result already chosen.
            if (!updateFile.delete()) {
                logger.d("Failed to delete " + updateFile.getName());
            }
        }
    }

}

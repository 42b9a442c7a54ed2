/*
 * Hands the offline configuration to the shared replay engine so that it plays back queued offline
 * requests, as a WorkManager background job. Both dependencies are resolved once, in the
 * constructor. If either is null, the run is logged and reported as failure without replaying.
 * Otherwise it reports success once playOfflineRequests returns.
 */
package vmos.vitamojo.common.payment.valrefen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;

import java.util.Date;

public class SafExecutionWorker extends Worker {

    private final ReplayEngine replayEngine;
    private final OfflineConfig offlineConfig;
    private final Logger logger;

    public SafExecutionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Context appContext = context.getApplicationContext();
        logger = SingletonFccFactory.getInstance(appContext,null).getLogger();
        SingletonFccFactory singletonFccFactory = SingletonFccFactory.getInstance(appContext, logger);
        replayEngine = singletonFccFactory.getReplayEngine();
        // The config is read only here, so a later change to it reaches only workers created after
        // that change; a null value is caught in doWork.
        offlineConfig = (OfflineConfig) singletonFccFactory.getConfigManager().getOfflineConfig().get();
    }

    @NonNull
    @Override
    public Result doWork() {

        if (replayEngine != null && offlineConfig != null) {
            logger.i("SafExecutionWorker starting at "+ new Date());
            replayEngine.playOfflineRequests(offlineConfig);
        } else {
            logger.e("SafExecutionWorker failed to start due to uninitialized components.");
            return Result.failure();
        }
        return Result.success();
    }
}

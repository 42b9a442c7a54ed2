/*
 * Runs AMA maintenance and then pulls pending AMA commands from the server, as a WorkManager
 * background job. The constructor takes a logger and the shared factory from the application
 * context. doWork reads the AMA manager from the factory's kernel on every run, so a manager set
 * after construction is still used. A missing manager, or one that throws as busy or interrupted,
 * ends the run as a failure rather than a retry.
 */
package vmos.vitamojo.common.payment.valrefen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valrefen.logger.Logger;
import com.valrefen.network.ama.exceptions.AmaManagerBusyException;
import com.valrefen.network.ama.exceptions.CommandInterruptedException;
import com.valrefen.network.ama.interfaces.AmaManager;

import java.util.Date;

public class AmaSyncWorker extends Worker {

    private final Context appContext;
    private final Logger logger;
    private final SingletonFccFactory fccFactory;

    public AmaSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context.getApplicationContext();
        // The factory is fetched once without a logger only to obtain its logger, then fetched
        // again with that logger passed in.
        logger = SingletonFccFactory.getInstance(appContext, null).getLogger();
        fccFactory = SingletonFccFactory.getInstance(appContext, logger);
    }

    @NonNull
    @Override
    public Result doWork() {
        System.out.println("start ama sync worker");
        AmaManager manager = fccFactory.fccKernel.getAmaManager();
        logger.i("AmaSyncWorker starting at "+ new Date()+" attempting to run AMA commands");
        if (manager != null) {
            try {
                // Maintenance runs before the sync; if it throws, the sync is skipped for this
                // run.
                manager.performMaintenance();
                manager.syncAmaCommandsFromServer();
            } catch (AmaManagerBusyException | CommandInterruptedException e) {
                logger.e("AmaSyncWorker cannot execute since AmaManager is currently busy.", e);
                return Result.failure();
            }
        } else {
            logger.w("There is no AmaManager set, AmaSyncWorker job cannot be run.");
            return Result.failure();
        }
        return Result.success();
    }
}

/*
 * A WorkManager job that reads the "token" string from its input data, which is null when the key
 * is absent, and passes it with the context to wakeupScreen on one System instance shared by every
 * worker, then reports success.
 */
package com.cybetra.homesdk.systemManager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScreenWakeUpWorker extends Worker {

    private final Context context;
    static final System system = new System();

    public ScreenWakeUpWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String txnID = getInputData().getString("token");
        system.wakeupScreen(context, txnID);
        return Result.success();
    }
}

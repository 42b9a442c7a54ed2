/*
 * Lazily creates one process-wide holder that, in init(), builds the card-payment kernel and the
 * objects around it from configuration read through FccConfigManager. getInstance creates the
 * holder under a static lock, so only the first caller's context and logger are used and later
 * arguments are ignored. init() must run before the getters; until then they only print a warning
 * and return fields that are still null, except the config manager and logger, which the
 * constructor sets. The same FreewayApi instance is shared by the replay engine, the kernel and
 * the file updater.
 */
package vmos.vitamojo.common.payment.valrefen;

import android.content.Context;

import com.valrefen.binmap.BinMap;
import com.valrefen.fcc.FccGeneralConfig;
import com.valrefen.fcc.FccKernel;
import com.valrefen.fcc.config.FccConfigManager;
import com.valrefen.fcc.receipt.ReceiptConfig;
import com.valrefen.fcc.receipt.ReceiptFormat;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.FreewayApiFactory;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;
import com.valrefen.network.saf.safdatabase.ReplayEngineFactory;
import com.valrefen.network.saf.safdatabase.StoreAndForwardFactory;
import com.valrefen.poilib.SimpleLaneManager;
import com.valrefen.poilib.dcc.DccBinChecker;

import java.util.Objects;

public class SingletonFccFactory {
    private static SingletonFccFactory instance;
    private static final Object lock = new Object();
    private final Context appContext;
    private final Logger logger;
    private final FccConfigManager configManager;
    /**
     * Public and null until init() has completed.
     */
    public FccKernel fccKernel;
    private SimpleFccManager simpleFccManager;
    private FccFileUpdater fccFileUpdater;
    private FreewayApi freewayApi;
    private ReplayEngine replayEngine;
    private OfflineConfig offlineConfig;
    private boolean initialized = false;

    private SingletonFccFactory(Context context, Logger logger) {
        // The long-lived singleton keeps the application context, not the caller's context, which
        // may be shorter-lived.
        this.appContext = context.getApplicationContext();
        this.logger = logger;
        this.configManager = new FccConfigManager(appContext, logger, "AFCC");
    }

    public static SingletonFccFactory getInstance(Context context, Logger logger) {
        synchronized (lock) {
            if (instance == null) {
                instance = new SingletonFccFactory(context, logger);
            }
            return instance;
        }
    }

    public synchronized void init() throws IllegalStateException {
        // The flag is set once setup has finished, so a call after a step below threw runs the
        // setup again.
        if (initialized) return;

        // The stored offline config is copied with posFloorLimit forced to 0. If the config
        // manager yields null, requireNonNull throws NullPointerException before any field is
        // assigned.
        offlineConfig = Objects.requireNonNull(this.configManager.getOfflineConfig().get()).toBuilder().posFloorLimit(0).build();
        // Store-and-forward is built from the adjusted offline config, so the API below uses the
        // zero floor limit.
        freewayApi = FreewayApiFactory.create(StoreAndForwardFactory.create(appContext, offlineConfig), 35000, false);
        this.replayEngine = ReplayEngineFactory.create(appContext, freewayApi);
        SimpleLaneManager laneManager = new SimpleLaneManager(1);
        this.fccKernel = new FccKernel(appContext, freewayApi, laneManager);
        ReceiptConfig receiptConfig = this.configManager.getReceiptConfig().get();
        // The receipt format is forced to UK whatever the stored receipt config holds.
        receiptConfig.setReceiptFormat(ReceiptFormat.UK);
        fccKernel.setLogger(logger);
        fccKernel.setReceiptConfig(receiptConfig);
        fccKernel.setGeneralConfig(this.configManager.getFccGeneralConfig().get());
        fccKernel.setBinMap(this.configManager.getBinMapConfig().get());
        fccKernel.setDccBinChecker(this.configManager.getDccBinCheckerConfig().get());
        this.fccFileUpdater = new FccFileUpdater(logger, configManager, fccKernel, freewayApi);
        // Created last, with progress listening on, so its listeners are registered on a kernel
        // that is already configured.
        this.simpleFccManager = new SimpleFccManager(fccKernel, true);
        initialized = true;
        }

    public FccConfigManager getConfigManager() {
        return configManager;
    }

    public SimpleFccManager getSimpleFccManager() {
        checkInitialization();
        return simpleFccManager;
    }

    public FccFileUpdater getFccFileUpdater() {
        checkInitialization();
        return fccFileUpdater;
    }

    public ReplayEngine getReplayEngine() {
        checkInitialization();
        return replayEngine;
    }

    public Logger getLogger() {
        checkInitialization();
        return logger;
    }

    private void checkInitialization() {
        if (!initialized) {
            // Only prints, and the getter still returns its field even when that field is null.
            System.out.println("Must call init() on SingletonFccFactory before accessing properties!");
        }
    }
}

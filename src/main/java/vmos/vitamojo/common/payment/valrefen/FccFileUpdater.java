/*
 * Downloads BIN map and DCC BIN range files from URLs held in the general FCC config and installs
 * their parsed contents in the kernel. Each kind follows two steps. A download method writes to a
 * file the caller supplies and throws IOException when the URL is missing or the transfer fails.
 * An update method then parses that file through the config manager and, on success, hands the
 * result to the kernel. Callers must download before they update from the same file.
 */
package vmos.vitamojo.common.payment.valrefen;

import com.valrefen.binmap.BinMap;
import com.valrefen.fcc.FccGeneralConfig;
import com.valrefen.fcc.FccKernel;
import com.valrefen.fcc.config.FccConfigManager;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.poilib.dcc.DccBinChecker;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Simple abstraction, which simplifies updating files used by FCC
 */
public class FccFileUpdater {
    private final Logger logger;
    private final FccConfigManager configManager;
    private final FccKernel kernel;
    private final FreewayApi api;

    public FccFileUpdater(Logger logger, FccConfigManager configManager, FccKernel kernel, FreewayApi api) {
        this.logger = logger;
        this.configManager = configManager;
        this.kernel = kernel;
        this.api = api;
    }

    /**
     * Reads the general config on each call, so a changed URL takes effect on the next download. A
     * null URL becomes an IOException, and a malformed one surfaces as MalformedURLException,
     * which is itself an IOException.
     */
    private URL getBinMapUrl() throws IOException {
        final String binMapUrlStr = ((FccGeneralConfig) configManager.getFccGeneralConfig().get()).getBinMapUrl();
        if (binMapUrlStr == null) {
            throw new IOException("Cannot download since FccGeneralConfig.binMapUrl is not set!");
        }
        return new URL(binMapUrlStr);
    }

    private URL getDccBinRangeUrl() throws IOException {
        final String dccBinRangeUrlStr = ((FccGeneralConfig) configManager.getFccGeneralConfig().get()).getDccBinRangeUrl();
        if (dccBinRangeUrlStr == null) {
            throw new IOException("Cannot download since FccGeneralConfig.dccBinRangeUrl is not set!");
        }
        return new URL(dccBinRangeUrlStr);
    }

    public void downloadBinMapFile(File destination) throws IOException {
        URL binMapUrl = getBinMapUrl();
        // The API signals failure by returning false rather than throwing, so that result is
        // turned into an IOException naming the URL.
        if (!api.downloadFile(binMapUrl, destination)) {
            throw new IOException("Failed to download BinMap from " + binMapUrl);
        }
    }

    public void downloadDccBinRangeFile(File destination) throws IOException {
        URL binRangeUrl = getDccBinRangeUrl();
        if (!api.downloadFile(binRangeUrl, destination)) {
            throw new IOException("Failed to download DCC Bin Ranges from " + binRangeUrl);
        }
    }

    public boolean updateBinMapFromFile(File sourceFile) {
        // A null result from updateFromFile means the file could not be used. The kernel then
        // keeps its previous map and false is returned.
        BinMap binMap = (BinMap) configManager.getBinMapConfig().updateFromFile(sourceFile);
        if (binMap != null) {
            kernel.setBinMap(binMap);
            return true;
        }
        return false;
    }

    public boolean updateDccBinFromFile(File sourceFile) {
        // Same rule as the BIN map: the kernel's checker is replaced only when parsing produced
        // one.
        DccBinChecker dccBinChecker = (DccBinChecker) configManager.getDccBinCheckerConfig().updateFromFile(sourceFile);
        if (dccBinChecker != null) {
            kernel.setDccBinChecker(dccBinChecker);
            return true;
        }
        return false;
    }
}

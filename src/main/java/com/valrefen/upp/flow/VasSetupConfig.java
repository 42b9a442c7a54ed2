package com.valrefen.upp.flow;

import com.valrefen.poilib.vas.VasMerchant;
import com.valrefen.upp.vas.UppVasMode;

import java.util.List;

/**
 * What VAS setup writes to the device: the mode and the merchants whose passes are read.
 */
public class VasSetupConfig {
    public final UppVasMode vasMode;
    public final List<VasMerchant> vasMerchantList;

    public VasSetupConfig(final UppVasMode vasMode, final List<VasMerchant> vasMerchantList) {
        this.vasMode = vasMode;
        this.vasMerchantList = vasMerchantList;
    }
}

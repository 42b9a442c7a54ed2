/*
 * Stores the POS version string under one fixed Storage key and reads it back, returning "1" when
 * nothing is stored.
 */
package vmos.vitamojo.common.utils.webView;

import android.app.Activity;

import vmos.vitamojo.common.utils.Storage;

public class PosVersionManager {

    private final Storage storage;
    private static final String POS_VERSION_KEY = "vm/posVersion";

    public PosVersionManager(Activity activity) {
        this.storage = new Storage(activity);
    }

    public void setPosVersion(String posVersion) {
        this.storage.save(POS_VERSION_KEY, posVersion);
    }

    public String getPosVersion() {
        String posVersion = this.storage.loadString(POS_VERSION_KEY);
        // When loadString gives null, for example because nothing has been saved, the version
        // defaults to "1".
        if(posVersion == null){
            posVersion = "1";
        }
        return posVersion;
    }
}

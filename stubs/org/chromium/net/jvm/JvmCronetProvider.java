// Stand-in Cronet provider (no Cronet engine runs on a JVM): serves Cronet requests through java.net.HttpURLConnection.
package org.chromium.net.jvm;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

/** Named by the app's string resource CronetProviderClassName, where Cronet looks for providers. */
public class JvmCronetProvider extends CronetProvider {
    public JvmCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new JvmCronetEngine.Builder(mContext));
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_APP_PACKAGED;
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}

package com.cybetra.homesdk.accountManager.auth;

import android.content.Context;
import android.net.Uri;

import com.cybetra.homesdk.R;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The hosted-UI login's client settings from res/raw/auth_config.json: redirect_uri,
 * authorization_scope and https_required. The endpoints and client id come from the SDK
 * properties (AccountManager.getBaseUri/getClientId).
 */
public class Configuration {
    private static Configuration instance;

    private final Uri redirectUri;
    private final String scope;
    private final boolean httpsRequired;

    private Configuration(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.auth_config)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            redirectUri = Uri.parse(json.getString("redirect_uri"));
            scope = json.getString("authorization_scope");
            httpsRequired = json.optBoolean("https_required", true);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable res/raw/auth_config.json", e);
        }
    }

    public static synchronized Configuration getInstance(Context context) {
        if (instance == null) {
            instance = new Configuration(context);
        }
        return instance;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    /**
     * The default builder refuses plain http; a configuration without https_required allows it.
     */
    public ConnectionBuilder getConnectionBuilder() {
        if (httpsRequired) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        return uri -> (HttpURLConnection) new URL(uri.toString()).openConnection();
    }
}

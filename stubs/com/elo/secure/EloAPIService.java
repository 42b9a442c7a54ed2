/*
 * Stand-in for Elo's secure service app (package com.elo.secure, another app on the device) that
 * the cybetra SDK starts with its requests. It plays the offline token check: a token is valid
 * when its middle (payload) part is JSON naming a user (sub) and an org (iss) and its exp, if
 * any, has not passed. The answer goes back as the VERIFY_OFFLINE_TOKEN_RESPONSE broadcast.
 */
package com.elo.secure;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class EloAPIService extends Service {
    static final String ACTION_VERIFY_TOKEN = "com.elo.secure.action.VERIFY_OFFLINE_TOKEN";
    static final String ACTION_VERIFY_TOKEN_RESPONSE = "com.elo.secure.action.VERIFY_OFFLINE_TOKEN_RESPONSE";
    static final String PERMISSION = "elo.permission.ELO_SECURE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_VERIFY_TOKEN.equals(intent.getAction())) {
            Intent response = new Intent(ACTION_VERIFY_TOKEN_RESPONSE);
            response.setPackage(intent.getStringExtra("PACKAGE_NAME"));
            response.putExtra("VALID_TOKEN", isValid(intent.getStringExtra("TOKEN")));
            sendBroadcast(response, PERMISSION);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static boolean isValid(String token) {
        try {
            String[] parts = token.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            boolean expired = payload.has("exp") && payload.getLong("exp") * 1000 < System.currentTimeMillis();
            return payload.has("sub") && payload.has("iss") && !expired;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

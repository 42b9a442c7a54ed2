package com.cybetra.homesdk.accountManager.auth;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Holds the OAuth AuthState of the hosted-UI login, one instance a process, and persists every
 * change so the state outlives the process.
 */
public class AuthStateManager {
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";
    private static AuthStateManager instance;

    private final SharedPreferences prefs;
    private AuthState current;

    private AuthStateManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthStateManager(context);
        }
        return instance;
    }

    /**
     * The stored state, or a new empty one when nothing (or nothing readable) was stored.
     */
    public synchronized AuthState getCurrent() {
        if (current == null) {
            String json = prefs.getString(KEY_STATE, null);
            try {
                current = json != null ? AuthState.jsonDeserialize(json) : new AuthState();
            } catch (JSONException e) {
                current = new AuthState();
            }
        }
        return current;
    }

    public synchronized AuthState replace(AuthState state) {
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        current = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public synchronized AuthState updateAfterRegistration(RegistrationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        // A failed registration leaves the state as it was.
        if (ex != null) {
            return state;
        }
        state.update(response);
        return replace(state);
    }
}

/*
 * Runs an OAuth authorization-code login through AppAuth for the given activity. The constructor
 * queues initialization on a single-thread executor: it rebuilds the AuthorizationService, makes
 * sure the persisted AuthState has endpoints built from the account manager's base URI, and picks
 * a client id (static, previously registered, or newly registered). On the UI thread it then
 * builds the authorization request and prepares a Custom Tabs intent on a background thread.
 * doAuth waits on mAuthIntentLatch for that intent and launches the browser.
 * exchangeAuthorizationCode later trades the returned code for tokens and reports the ID token or
 * a failure to a Handler, while signOut and endSession clear the login but keep endpoints and
 * registration.
 */
package com.cybetra.homesdk.accountManager.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.consts.Consts;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

public class AuthManager extends Consts {

    private static final String TAG = "AuthManager";

    // Authorization service
    public AuthorizationService mAuthService;

    // Authorization request
    public final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<AuthorizationRequest>();

    // Authorization intent
    public final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();

    // Client id, either configured or obtained through registration
    public final AtomicReference<String> mClientId = new AtomicReference<>();

    /**
     * Lets any installed browser host the login tab; createAuthorizationService passes it into the
     * AppAuth configuration.
     */
    private final BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;

    // Latch released once the authorization intent has been created
    public CountDownLatch mAuthIntentLatch = new CountDownLatch(1);

    /**
     * Receives onError when setup or request building fails, and onSuccess with the endpoint and
     * client id text from displayAuthOptions.
     */
    final AuthStatus authStatus;

    final Activity activity;
    private final AuthStateManager mAuthStateManager;
    private final Configuration mConfiguration;

    /**
     * Serializes initializeAppAuth and doAuth on one thread. onStop shuts it down, so onStart and
     * submitAuth swap in a new executor before reuse.
     */
    private ExecutorService mExecutor;

    /**
     * Appended to the base URI, so a base B yields B/oauth2/authorize, B/oauth2/token and
     * B/logout.
     */
    private static final String KEY_AUTHORIZATION = "/oauth2/authorize";
    private static final String KEY_TOKEN = "/oauth2/token";
    private static final String KEY_LOGOUT = "/logout";

    /**
     * Initialization is asynchronous, so mAuthService and mAuthRequest stay unset until the
     * executor runs initializeAppAuth. doAuth relies on the latch rather than on call order.
     */
    public AuthManager(Activity activity, AuthStatus authStatus) {
        this.activity = activity;
        this.authStatus = authStatus;
        mExecutor = Executors.newSingleThreadExecutor();
        mAuthStateManager = AuthStateManager.getInstance(activity);
        mConfiguration = Configuration.getInstance(activity);
        if (mExecutor != null) {
            mExecutor.submit(this::initializeAppAuth);
        }
    }

    public void submitAuth() {
        if (mExecutor != null) {
            // A shut-down executor rejects new tasks, so a fresh one replaces it before
            // submitting.
            if (mExecutor.isShutdown()) {
                mExecutor = Executors.newSingleThreadExecutor();
            }
            mExecutor.submit(this::doAuth);
        }
    }

    public void doAuth() {
        try {
            // Blocks until warmUpBrowser has stored the Custom Tabs intent or found no request,
            // because both the request and the intent are read right after this.
            mAuthIntentLatch.await();
        } catch (InterruptedException ex) {
            // An interrupt, such as shutdownNow from onStop, ends the wait early. The null check
            // below then decides whether to proceed.
            PrintLog.d("AuthManagerAppAuth: doAuth :" + ex.getMessage());
        }
        // Either value is null when request building threw, or when the wait was interrupted
        // before warmUpBrowser finished.
        if (mAuthRequest.get() == null || mAuthIntent.get() == null) {
            authStatus.onError("Failed to build authorization request");
            return;
        }

        // Get the intent
        Intent authorizationRequestIntent = mAuthService.getAuthorizationRequestIntent(mAuthRequest.get(), mAuthIntent.get());
        // The request code lets the activity's result handler tell this login result apart from
        // the logout started in endSession.
        activity.startActivityForResult(authorizationRequestIntent, AccountManager.REQUEST_AUTH_LOGIN);
    }

    /**
     * Initializes the authorization service configuration if necessary, using the
     * endpoints under the account manager's base URI.
     */
    private void initializeAppAuth() {
        // Also clears any request and intent from an earlier run, so doAuth cannot launch stale
        // ones.
        recreateAuthorizationService();
        // A configuration persisted by AuthStateManager from an earlier session is reused as is,
        // without rebuilding it from the base URI.
        if (mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            // configuration is already created, skip to client initialization
            Log.e(TAG, "auth config already established");
            initializeClient();
            return;
        }
        Log.e(TAG, "mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() is NULL");
        Log.i(TAG, "Creating auth config from res/raw/auth_config.json");

        if (AccountManager.getBaseUri() != null) {
            AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                    Uri.parse(AccountManager.getBaseUri()+KEY_AUTHORIZATION) /* auth endpoint */,
                    Uri.parse(AccountManager.getBaseUri()+KEY_TOKEN) /* token endpoint */
            );
            // Replacing the whole state drops any previous tokens and registration response,
            // leaving only the new endpoints.
            mAuthStateManager.replace(new AuthState(config));
            initializeClient();
        } else {
            authStatus.onError("Failed to retrieve base uri");
        }
    }

    /**
     * Initiates a dynamic registration request if a client ID is not provided by the static
     * configuration.
     */
    private void initializeClient() {
        try {
            // Priority order: a statically configured client id, then one from a stored
            // registration, and only then a new dynamic registration.
            if (AccountManager.getClientId() != null) {
                mClientId.set(AccountManager.getClientId());
                // Request building is handed to the UI thread instead of continuing on the
                // executor thread.
                activity.runOnUiThread((Runnable) this::initializeAuthRequest);
                return;

            } else {
                // check for an existing registered client
                RegistrationResponse lastResponse =
                        mAuthStateManager.getCurrent().getLastRegistrationResponse();
                if (lastResponse != null) {
                    mClientId.set(lastResponse.clientId);
                    activity.runOnUiThread((Runnable) this::initializeAuthRequest);
                    return;
                }

                // dynamically register a new client instance
                RegistrationRequest registrationRequest =
                        new RegistrationRequest.Builder(
                                Objects.requireNonNull(mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration()),
                                Collections.singletonList(mConfiguration.getRedirectUri()))
                                .setTokenEndpointAuthenticationMethod("client_secret_basic")
                                .build();

                // Asynchronous; handleRegistrationResponse continues the chain once the server
                // answers.
                mAuthService.performRegistrationRequest(registrationRequest,
                        this::handleRegistrationResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposes any existing authorization service and creates a new one.
     */
    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            PrintLog.d("AuthManagerDiscarding existing AuthService instance");
            // Releases the previous service's resources before the field is overwritten.
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    private AuthorizationService createAuthorizationService() {
        PrintLog.d("AuthManagerCreating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());

        return new AuthorizationService(activity, builder.build());
    }

    // Stores the registration response, updating the application configuration
    private void handleRegistrationResponse(RegistrationResponse response,
                                            AuthorizationException ex) {

        // The state is updated before the null check, so a failed registration is recorded too.
        mAuthStateManager.updateAfterRegistration(response, ex);
        if (response == null) {
            // A null response means registration failed, and the error text comes from the
            // exception.
            authStatus.onError("Failed to register client: " + ex.getMessage());
            return;
        }

        // Recorded before initializeAuthRequest because createAuthRequest reads the client id from
        // mClientId.
        mClientId.set(response.clientId);
        initializeAuthRequest();
    }

    /**
     * Order matters: warmUpBrowser reads the request that createAuthRequest stores, and
     * displayAuthOptions reports the client id set just before.
     */
    private void initializeAuthRequest() {
        createAuthRequest();
        warmUpBrowser();
        displayAuthOptions();
    }

    private void warmUpBrowser() {
        PrintLog.d("AuthManagerAppAuth: warmUpBrowser");
        // A released latch is replaced per request, so doAuth waits for this intent, not a
        // previously built one; an unreleased latch is kept for a doAuth already waiting on it.
        if (mAuthIntentLatch.getCount() == 0) {
            // Example: the first request counts the initial latch down to 0. A second
            // initialization then creates a fresh latch with count 1, so a later doAuth blocks
            // until the new intent exists.
            mAuthIntentLatch = new CountDownLatch(1);
        }
        // The intent is built off the calling thread, so the UI thread does not wait for it.
        new Thread(() -> {
            PrintLog.d("AuthManagerAppAuth: warmUpBrowser run");
            if (mAuthRequest.get() != null) {
                CustomTabsIntent.Builder intentBuilder =
                        mAuthService.createCustomTabsIntentBuilder(new Uri[]{mAuthRequest.get().toUri()});
                mAuthIntent.set(intentBuilder.build());
            }
            // Released after the intent is stored, or when no request was built.
            mAuthIntentLatch.countDown();
        }).start();
    }


    private void createAuthRequest() {
        try {
            AuthorizationRequest.Builder authRequestBuilder =
                    new AuthorizationRequest.Builder(
                            Objects.requireNonNull(mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration()), // the authorization service configuration
                            mClientId.get(), // the client ID
                            "code", // the response_type value: we want a code
                            mConfiguration.getRedirectUri()) // the redirect URI to which the auth response is sent
                            .setScope(mConfiguration.getScope());

            // If building throws, mAuthRequest stays null, and doAuth reports "Failed to build
            // authorization request".
            mAuthRequest.set(authRequestBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the auth endpoint and client ID in use to the status listener.
     */

    private void displayAuthOptions() {
        Log.e(TAG, "displayAuthOptions");
        AuthState state = mAuthStateManager.getCurrent();
        AuthorizationServiceConfiguration config = state.getAuthorizationServiceConfiguration();
        String authEndpointStr;
        String clientIdStr;
        if (config != null) {
            // A configuration created from the base URI has no discovery document, so it reports
            // "Static auth endpoint".
            String configSource = config.discoveryDoc != null ? "Discovered auth endpoint: \n" : "Static auth endpoint: \n";
            authEndpointStr = configSource + config.authorizationEndpoint;
            Log.e(TAG, "authEndpointStr: " + authEndpointStr);
        } else {
            Log.e(TAG, "Config is NULL");
            authEndpointStr = null;
        }
        // A stored registration response means the id came from dynamic registration rather than
        // static configuration.
        if (state.getLastRegistrationResponse() != null) {
            clientIdStr = "Dynamic client ID: \n";
        } else {
            clientIdStr = "Static client ID: \n";
        }
        // Concatenating the AtomicReference uses its toString, which is the string form of the
        // held client id.
        clientIdStr += mClientId;
        Log.e(TAG, "clientIdStr: " + clientIdStr);
        // With no configuration, authEndpointStr is null, so the message starts with the text
        // "null".
        authStatus.onSuccess(authEndpointStr + "clientIdStr " + clientIdStr);
    }

    private String getBaseURL(Uri uri) {
        try {
            URL url = new URL(uri.toString());
            return "https://" + url.getHost();
        } catch (MalformedURLException e) {
            // URL is invalid
        }
        return null;
    }

    public void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse, Handler handler) {
        PrintLog.d("AuthManagerAppAuth: Exchanging authorization code");
        // AppAuth builds the token request from the response's code together with the original
        // request's redirect URI and PKCE verifier.
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                (tokenResponse, authException) -> handleCodeExchangeResponse(tokenResponse, authException, handler));
    }

    private void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            // Client authentication follows the method stored in the auth state. If it is
            // unsupported, no request is sent and the callback, and so the handler, is never
            // invoked.
            clientAuthentication = mAuthStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            PrintLog.d("AuthManagerToken request cannot be made, client authentication for the token endpoint could not be constructed (%s)" + ex.getMessage());
            return;
        }
        mAuthService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    public void onStop() {
        // shutdownNow interrupts a running task, which also ends a doAuth wait on the latch.
        mExecutor.shutdownNow();
    }

    public void onStart() {
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public void onDestroy() {
        // Only disposes when initialization has already created the service.
        if (mAuthService != null)
            mAuthService.dispose();
    }

    private void handleCodeExchangeResponse(TokenResponse response, AuthorizationException authException, Handler handler) {

        // isAuthorized reads the state as just updated by this token response or its error.
        mAuthStateManager.updateAfterTokenResponse(response, authException);
        if (!mAuthStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            // Both the handler message and the toast are issued on the UI thread, with the handler
            // notified first.
            activity.runOnUiThread(() -> {
                sendMessage(handler, AccountManager.ACCESS_TOKEN_INVALID, "User is not authorized to perform this action.");
                displayNotAuthorized(message);
            });
        } else {
            activity.runOnUiThread(() -> fetchUserInfo(handler));
        }
    }

    private void displayNotAuthorized(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }


    private void fetchUserInfo(Handler handler) {
        // AppAuth refreshes the access token first if it has expired. The callback ignores the
        // exception and judges success only by whether an ID token is present.
        mAuthStateManager.getCurrent().performActionWithFreshTokens(mAuthService, (
                accessToken,
                idToken,
                ex) -> {
            // A null or empty ID token counts as invalid, even when an access token was issued.
            if (TextUtils.isEmpty(idToken)) {
                sendMessage(handler, AccountManager.ACCESS_TOKEN_INVALID, "Token is empty");
            } else {
                sendMessage(handler, AccountManager.ACCESS_TOKEN_VALID, idToken);

            }
        });
    }

    public void endSession() {
        AuthState currentState = mAuthStateManager.getCurrent();

        // The fourth endpoint is the end-session endpoint, with the client id and the redirect URI
        // as the logout_uri query parameters.
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse(AccountManager.getBaseUri()+KEY_AUTHORIZATION) /* auth endpoint */,
                Uri.parse(AccountManager.getBaseUri()+KEY_TOKEN) /* token endpoint */,
                Uri.parse(AccountManager.getBaseUri()+KEY_AUTHORIZATION) /* registration endpoint */,
                Uri.parse(AccountManager.getBaseUri()+KEY_LOGOUT+"?client_id=" + AccountManager.getClientId() + "&logout_uri=" + mConfiguration.getRedirectUri())
        );

        if (config.endSessionEndpoint != null) {
            // The current ID token serves as a hint, and the post-logout redirect reuses the login
            // redirect URI.
            Intent endSessionIntent = mAuthService.getEndSessionRequestIntent(
                    new EndSessionRequest.Builder(config)
                            .setIdTokenHint(currentState.getIdToken())
                            .setPostLogoutRedirectUri(mConfiguration.getRedirectUri())
                            .build());

            // Returns through the activity's result handler under the logout request code.
            activity.startActivityForResult(endSessionIntent, AccountManager.REQUEST_AUTH_LOGOUT);
        } else {
            signOut();
        }
    }

    public Boolean isUserLogin(){
        // True only while the persisted state holds valid authorization, as judged by AppAuth's
        // AuthState.
        return mAuthStateManager.getCurrent().isAuthorized();
    }

    public void signOut() {
        // discard the authorization and token state, but retain the configuration and
        // dynamic client registration (if applicable), to save from retrieving them again.
        AuthState currentState = mAuthStateManager.getCurrent();
        AuthorizationServiceConfiguration config = currentState.getAuthorizationServiceConfiguration();
        // A state built from the configuration alone has no tokens, so isUserLogin returns false
        // afterwards.
        AuthState clearedState = new AuthState(config);

        if (currentState.getLastRegistrationResponse() != null) {
            // Copying the registration back lets initializeClient reuse the same client id instead
            // of registering again.
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        mAuthStateManager.replace(clearedState);
    }

    /**
     * Implemented by the caller to learn whether the login setup succeeded. Messages are plain
     * text for display or logging.
     */
    public interface AuthStatus {
        void onSuccess(String message);

        void onError(String message);
    }
}

package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.log.AggregateLogger
import com.zalsavel.android.auth.log.LogcatLogger
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.net.HttpClient
import com.torlatro.android.entities.UserConfig
import java.util.Locale

interface TorlatroAuth {

  /**
   * - Using [initSync] is recommended. If this is not possible use [syncUserConfig] right after login.
   * - Prior to login/verify some functions such as this one may fail, or return old or inaccurate values.
   */
  fun getUserConfig(): Result<UserConfig, Throwable>
  fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit)
  fun getRefreshTokenOrNull(): String?
  fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit)
    /**
     * The scopes param should have array of sources from which you need the token
     * The source for paypal-custom-payments can be obtained from the response of getServiceUrlsAsync()
     * For eg- for paypal-custom-payments it will be "urn:torlatro:oauth:scope:paypal-custom-payments:central"
     * Note that the source should not end with a ':' else error response will be given
     */
  fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean = false): String?
  fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean = false, onComplete: (String?) -> Unit)

  /**
   * A refresh token needs to be set on server if needed.
   * This method returns new tokens but will not update any stored access token.
   */
  fun refreshAccessToken(): Result<OAuthTokens, Throwable>
  fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit)

  /** ClientId is always available. */
  fun getClientInfo(): ClientInfo

  fun getOneTimeToken(): Result<String, Throwable>
  fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit)

  /**
   * This fails if the username and password matches a user that has not added a company before.
   */
  fun getServiceUrls(service: String): Result<ServiceUrls, Throwable>
  fun getServiceUrlsAsync(service: String, onComplete: (Result<ServiceUrls, Throwable>) -> Unit)

  /**
   * Starting process of verifying user authentication via Torlatro-Auth app. Preparation means establishing connection to TorlatroAuth app.
   */
  fun prepare(browserAuthTaskSpec: BrowserAuthTaskSpec)

  /**
   * Starting process of logging in via Torlatro-Auth app
   */
  fun login(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit)

  /**
   * Starting process of verifying user authentication via Torlatro-Auth app or by signing the user in.
   */
  fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit)

  /**
   * Check if user is logged in and if there is a valid refresh token or a signingOut mode in progress.
   */
  fun isLoggedIn(): Boolean
  /**
   * Implementations that do not override this always report false.
   */
  fun isLoggedInAs(): Boolean = false

  /**
   * Fetch the user config data synchronously via an Http request.
   * Only recommended to be called immediately after login if the refresh of the config cannot happen after the login is finalised.
   * This will block the thread until the request is done and result returned.
   */
  fun initSync()
  /**
   * By default the sync is not forced and its result is discarded.
   */
  fun syncUserConfig(force: Boolean = false, onResult: (Result<UserConfig, Throwable>) -> Unit = {})
  /**
   * Register a listener to listen to any user config update.
   */
  fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit)
  fun unregisterUserConfigUpdateListener(listener: (UserConfig) -> Unit)

  /**
   * Listener methods get called with the updated login status.
   */
  fun logout(): Result<Unit, Throwable>

  /**
   * The default callback ignores the result, so failures are only visible through a callback the
   * caller passes in.
   */
  fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit = {})
  fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit)
  fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit)

  /**
   * Register to be able to receive restored Auth Task results.
   *
   * A login or verify may have been killed by the OS and prior to that initiated from by a login or verify
   * initiated from another SDK.  If the Auth API already has access tokens, nonce, client-id or one-time code,
   * they will automatically be restored and delivered to the registered listener. This is an aid
   * for an implementer handling errors when a pending task was killed.
   *
   * One not relevant scenario where this may occur is when there is a crash in the host app.  This will not
   * kill the Auth Task and the response might be delivered to you.
   *
   * @see unregisterRestoredAuthTaskResultListener
   */
  fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)
  fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)

  /**
   * Checks if the SDK is configured with the native login endpoint.
   *
   * @deprecated The endpoint this API uses under the hood will be sunset in the
   * near future.
   */
  @Deprecated("The endpoint this API uses under the hood will be sunset in the near future")
  fun isNativeLogin(): Boolean

  companion object {

    @Volatile
    private var _instance: TorlatroAuth? = null

    fun getInstance(): TorlatroAuth {
      // Calling getInstance before init fails fast with IllegalStateException rather than
      // returning null.
      return _instance ?: throw IllegalStateException("Not initialized yet, call init() before accessing instance")
    }

    @Synchronized
    fun init(configuration: Configuration) {
      if (_instance == null) {
        _instance = TorlatroAuthImpl(
          TorlatroAuthServices(configuration)
        )
      }
    }
  }

  /**
   * Every field here is non-null. Builder.build supplies the defaults and rejects missing required
   * values.
   */
  class Configuration(
    val context: Context,
    val appName: String,
    val clientId: String,
    val redirectUrl: String,
    val autoInitSync: Boolean,
    val appLocale: Locale,
    val httpClient: HttpClient,
    val logger: Logger,
    val backendEnvironment: BackendEnvironment) {

    companion object {
      fun builder() = Builder()
    }

    class Builder {

      /**
       * The public vars and the setters write the same fields, so either style may be used before
       * build.
       */
      var context: Context? = null
      /** This field should hold the application name to be displayed in internal SDK UI. */
      var appName: String? = null
      /** The OAuth client id the app is registered under at the auth server. */
      var clientId: String? = null
      /** Redirect url scheme. Needed to the authentication flow to return to right host app.  `izauth://auth` is fine. */
      var redirectUrl: String? = null
      /**
       * Defaults to true, so the initial sync happens unless it is turned off explicitly.
       */
      var autoInitSync: Boolean = true
      /**
       * Read when the Builder is created, so a later change to the default locale is not picked up
       * unless setAppLocale is called.
       */
      var appLocale: Locale = Locale.getDefault()
      /**
       * Each Builder gets its own default client unless setHttpClient replaces it.
       */
      var httpClient: HttpClient = com.zalsavel.android.net.httpClient { } // Using underlying library's default httpClient
      /**
       * Private, so callers can only append loggers through addLogger. The LogcatLogger added here
       * therefore always stays in the aggregate passed to Configuration.
       */
      private var logger: AggregateLogger = AggregateLogger(LogcatLogger())
      var backendEnvironment: BackendEnvironment? = null

      fun setContext(context: Context): Builder = apply {
        this.context = context
      }
      fun setAppName(appName: String): Builder = apply {
        this.appName = appName
      }
      fun setClientId(clientId: String): Builder = apply {
        this.clientId = clientId
      }
      fun setRedirectUrl(redirectUrl: String): Builder = apply {
        this.redirectUrl = redirectUrl
      }
      fun setAutoInitSync(autoInitSync: Boolean): Builder = apply {
        this.autoInitSync = autoInitSync
      }
      fun setAppLocale(appLocale: Locale): Builder = apply {
        this.appLocale = appLocale
      }
      fun setHttpClient(httpClient: HttpClient): Builder = apply {
        this.httpClient = httpClient
      }
      /**
       * Appends to the aggregate instead of replacing it, so several calls stack loggers.
       */
      fun addLogger(logger: Logger) = apply {
        this.logger.add(logger)
      }
      fun setBackendEnvironment(backendEnvironment: BackendEnvironment): Builder = apply {
        this.backendEnvironment = backendEnvironment
      }

      /**
       * Required values are checked in the order context, backendEnvironment, appName, clientId,
       * redirectUrl. Only the first missing one is reported, as an IllegalArgumentException.
       */
      fun build(): Configuration {
        val ctx = context ?: throw IllegalArgumentException("context must not be null")
        val environment = backendEnvironment ?: throw IllegalArgumentException("environment must not be null")
        return Configuration(
          ctx,
          appName ?: throw IllegalArgumentException("appName must not be null"),
          clientId ?: throw IllegalArgumentException("clientId must not be null"),
          redirectUrl ?: throw IllegalArgumentException("redirectUrl must not be null"),
          autoInitSync,
          appLocale,
          httpClient,
          logger,
          environment
        )
      }
    }
  }
}

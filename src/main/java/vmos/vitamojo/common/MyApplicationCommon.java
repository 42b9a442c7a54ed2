package vmos.vitamojo.common;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.epson.epos2.Log;
import com.torlatro.sdk.AuthConfig;
import com.torlatro.sdk.Configuration;
import com.torlatro.sdk.LogConfig;
import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.TorlatroSDKLifecycle;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature;

public class MyApplicationCommon extends MultiDexApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    // This runs once per process before any activity starts, so Torlatro is configured before any
    // screen can charge or refund.
    initZalsaVelSDK();
    configureEpsonLogging();
  }

  private void initZalsaVelSDK() {
    AuthConfig sdkAuth = new AuthConfig();
    sdkAuth.setClientId("YOUR_TORLATRO_CLIENT_ID");
    sdkAuth.setRedirectUrl("vitamojo://zalsavel-sdk/");

    // Set allowWhileRoaming to false, so that we don't allow using the SDK while
    // roaming.
    LogConfig logConfig = new LogConfig();
    logConfig.setAllowWhileRoaming(false);

    // Build the SDK
    Configuration sdkBuild = Configuration.build(
        getApplicationContext(),
        sdkAuth,
        logConfig
    );

    // We add the card reader feature
    sdkBuild.addFeature(CardReaderFeature.Configuration);

    // Set the SDK build configuration
    TorlatroSDK.configure(sdkBuild);
    // Add the TorlatroSDKLifecycle observer to the AppLifecycle
    ProcessLifecycleOwner.get().getLifecycle().addObserver(new TorlatroSDKLifecycle());
  }

  /**set epson logging**/
  private void configureEpsonLogging(){
    try {
      // Failures are only printed, so Epson logging setup never stops the app from starting.
      Log.setLogSettings(this, 0, 1, null, 0, 100, 0);
    } catch (Exception e) {
      System.out.println("failed to set setLogSettings");
    }
  }
}

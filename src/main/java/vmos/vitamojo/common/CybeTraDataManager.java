package vmos.vitamojo.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.infoManager.Info;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one device info request against the ELO SDK and keeps the last successful result for
 * getDetail. A later failed fetch leaves the earlier result in place.
 */
public class CybeTraDataManager {
  private String accessToken;
  private Context context;
  private JSONObject deviceInfoJson;

  public interface DeviceInfoCallback {
    void onSuccess(JSONObject deviceInfo);
    void onError(String message);
  }

  public CybeTraDataManager(Context context) {
    this.context = context;
  }

  // Load JWT token from properties file
  private String getJwtToken() {
    Properties prop = new Properties();
    try {
      // Any failure here, such as a missing asset, gives null, and so does a file without a jwt
      // key. Callers treat both the same way.
      try (InputStream in = context.getAssets().open("com.vitamojo.pos.live_jwt.prop")) {
        prop.load(in);
      }
      return prop.getProperty("jwt");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // Fetch device information from the ELO SDK
  public void fetchDeviceInfo(DeviceInfoCallback callback) {
    fetchDeviceInfo(callback, null);
  }

  private void fetchDeviceInfo(DeviceInfoCallback callback, Looper looper) {
    // The token is reloaded on every fetch. A null token ends in onError before the SDK is called.
    accessToken = getJwtToken();
    if (accessToken == null) {
      callback.onError("Failed to load JWT token");
      return;
    }

    // Only codes 53 and 401 reach the callback, and 55 only logs. With any other code the callback
    // never fires.
    Handler.Callback deviceInfoCallback = new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        // The payload is stored under the code written as a decimal string, e.g. code 401 is read
        // from key "401".
        String jsonString = data.getString(Integer.toString(msg.what));
        if (msg.what == AccountManager.TOKEN_VERIFY_FAIL) {
          callback.onError("Token verification failed: " + jsonString);
        } else if (msg.what == Info.DEVICE_INFO_CODE) {
          try {
            deviceInfoJson = new JSONObject(jsonString);
            callback.onSuccess(deviceInfoJson);
          } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("Failed to parse device info JSON");
          }
        } else if (msg.what == AccountManager.TOKEN_VERIFY_SUCCESS) {
          Log.d("CybeTraDataManager", "Token verified successfully.");
        }
        // Returning false also runs the Handler's own handleMessage, which does nothing here.
        return false;
      }
    };

    if (Info.instance.isSDKSupported(context)) {
      // Unless a Looper is given, the Handler binds to the calling thread's Looper, so messages
      // arrive on that thread, and that thread must have a Looper.
      Info.instance.getDeviceInfo(context, accessToken, looper == null
          ? new Handler(deviceInfoCallback) : new Handler(looper, deviceInfoCallback));
    } else {
      callback.onError("ELO SDK Not Supported");
    }
  }

  // Get a specific detail from the device info JSON
  public String getDetail(String key) {
    // Returns null before any successful fetch or when the key is absent. Non-string values come
    // back in string form.
    if (deviceInfoJson != null && deviceInfoJson.has(key)) {
      return deviceInfoJson.optString(key);
    }
    return null;
  }
  /**
   * There is no timeout, so the future stays pending if neither 53 nor 401 arrives. Token and
   * SDK-support failures complete it before it is returned.
   */
  public CompletableFuture<JSONObject> fetchDeviceInfoPromise() {
    CompletableFuture<JSONObject> future = new CompletableFuture<>();

    fetchDeviceInfo(new DeviceInfoCallback() {
      @Override
      public void onSuccess(JSONObject deviceInfo) {
        future.complete(deviceInfo);
      }

      @Override
      public void onError(String message) {
        future.completeExceptionally(new Exception(message));
      }
    });

    return future;
  }

  /**
   * timeout is in seconds. The SDK messages are delivered on a dedicated thread, so blocking the
   * calling thread does not keep the callback from running. Failures
   * reported synchronously count the latch down first, so even a timeout of 0 returns them.
   */
  public JSONObject fetchDeviceInfoSync(int timeout) throws InterruptedException {
    final CountDownLatch latch = new CountDownLatch(1);
    final JSONObject[] resultHolder = new JSONObject[1];
    final String[] errorHolder = new String[1];
    HandlerThread thread = new HandlerThread("CybeTraDataManager");
    thread.start();

    fetchDeviceInfo(new DeviceInfoCallback() {
      @Override
      public void onSuccess(JSONObject deviceInfo) {
        resultHolder[0] = deviceInfo;
        latch.countDown();
      }

      @Override
      public void onError(String message) {
        errorHolder[0] = message;
        latch.countDown();
      }
    }, thread.getLooper());
    // Wait up to the given number of seconds for the callback to complete
    boolean done;
    try {
      done = latch.await(timeout, TimeUnit.SECONDS);
    } finally {
      thread.quitSafely();
    }
    if (!done) {
      throw new RuntimeException("Timed out waiting for device info");
    }
    // A null result means onError ran, and its message is put into the exception.
    if (resultHolder[0] == null) {
      throw new RuntimeException("Error fetching device info synchronously: " + errorHolder[0]);
    }
    return resultHolder[0];
  }
}

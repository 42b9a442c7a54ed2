/*
 * Shows the network retry layout and finishes when the retry button is pressed or after 15
 * seconds, whichever comes first. Both paths go through stopActivity, which clears the pending
 * timeout first.
 */
package vmos.vitamojo.common.utils.webView;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import vmos.vitamojo.common.R;

public class RetryModalActivity extends Activity {
    Handler timeout = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.network_retry);
        Button retryButton = findViewById(R.id.retry_button);

        // 15000 ms is 15 seconds before the activity closes itself.
        timeout.postDelayed(this::stopActivity, 15000);

        retryButton.setOnClickListener(unused -> {
            stopActivity();
        });
    }

    void stopActivity(){
        // A null token removes every pending callback on this handler, so the timeout cannot fire
        // after a button press.
        timeout.removeCallbacksAndMessages(null);
        finish();
    }
}

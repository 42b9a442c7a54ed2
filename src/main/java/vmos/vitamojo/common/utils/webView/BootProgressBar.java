/*
 * Shows a horizontal progress dialog that cannot be cancelled, with a custom title view that holds
 * a one-line description. setMessage maps a fixed set of boot-step keys to display text and a
 * progress value out of 100. Callers build it from an Activity, call show, pass step keys as
 * startup proceeds, and finally call dismiss, which also clears the description.
 */
package vmos.vitamojo.common.utils.webView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import vmos.vitamojo.common.R;

public class BootProgressBar {
    private final TextView body;
    private final ProgressDialog progressDialog;

    /**
     * Abstract callback type that receives a single string on progress.
     */
    public abstract static class ListenerRunner {
        public abstract void onProgress(String fun);
    }

    public BootProgressBar(Activity activity) {
        LayoutInflater vi = activity.getLayoutInflater();

        @SuppressLint("InflateParams")
        View titleView = vi.inflate(R.layout.progress_title, null);
        // This TextView is kept so setMessage can change the description without rebuilding the
        // title.
        body = titleView.findViewById(R.id.custom_description);

        progressDialog = new ProgressDialog(activity);
        // The back key and outside touches cannot close the dialog; only dismiss does.
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCustomTitle(titleView);
    }

    public void setMessage(String msg){
        // A key that matches no case leaves text and progress unchanged, and a null msg throws
        // NullPointerException in the switch. Progress values do not rise in step order:
        // RETRYING_CONNECTION sets 90, while LOADING_KIOSK and LOADING_POS set 80.
        switch (msg){
            case "CHECKING_NEW_VERSION":
                body.setText("Checking for new version");
                progressDialog.setProgress(10);
                break;
            case "GETTING_NEW_LINK":
                body.setText("Getting new version url");
                progressDialog.setProgress(20);
                break;
            case "DOWNLOADING_NEW_VERSION":
                body.setText("Downloading new version");
                progressDialog.setProgress(30);
                break;
            case "UPDATING_LOCAL_FILES":
                body.setText("Updating local files");
                progressDialog.setProgress(50);
                break;
            case "RETRYING_CONNECTION":
                body.setText("Unable to connect to the Internet. Please check your cabled/wifi connection. Retrying...");
                progressDialog.setProgress(90);
                break;
            case "LOADING_KIOSK":
                body.setText("Loading Kiosk application");
                progressDialog.setProgress(80);
                break;
            case "LOADING_POS":
                body.setText("Loading POS application");
                progressDialog.setProgress(80);
                break;
        }
    }

    public void show() {
        progressDialog.show();
    }

    public void dismiss() {
        // The text is cleared so that a later show on the same instance does not display the last
        // step's description.
        body.setText("");
        progressDialog.dismiss();
    }
}

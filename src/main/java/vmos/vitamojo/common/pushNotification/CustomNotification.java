/*
 * Shows a one-line text banner as an overlay window pinned to the top of the screen. open attaches
 * it with a title, and the close button or close() detaches it and relaunches the activity with
 * its own intent.
 */
package vmos.vitamojo.common.pushNotification;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import vmos.vitamojo.common.R;

public class CustomNotification {

	private WindowManager.LayoutParams mParams;
    private final WindowManager mWindowManager;
	private final View mView;
	private final Activity activity;

	public CustomNotification(final Activity activity) {
		this.activity = activity;
		// The window wraps its content, uses the overlay type and is not focusable, so key input
		// stays with the windows underneath; the translucent format lets the layout's transparency
		// show.
		mParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.notification, null);
		mView.findViewById(R.id.window_close).setOnClickListener(v -> close());
		mParams.gravity = Gravity.TOP;
		mWindowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
	}

	public void open(String string){
		try {
			// Attaches only while the view is in no window, so a second open while the banner is
			// shown neither adds it twice nor changes its text.
			if (mView.getWindowToken() == null && mView.getParent() == null) {
				((TextView)mView.findViewById(R.id.titleText)).setText(string);
				mWindowManager.addView(mView, mParams);
			}
		} catch (Exception e) {
			Log.d("Error1",e.toString());
		}
	}

	public void close() {
		try {
			WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
			// Throws if the view is not attached, for example when close runs twice; that
			// exception is caught and logged below.
			windowManager.removeView(mView);
			mView.invalidate();
			if(mView.getParent() != null) {
				((ViewGroup)mView.getParent()).removeAllViews();
			}
			activity.startActivity(activity.getIntent());
		} catch (Exception e) {
			Log.d("Error2",e.toString());
		}
	}
			  
}

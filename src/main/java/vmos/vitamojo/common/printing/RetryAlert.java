/*
 * Alert dialog builder for printer connection errors; it cannot be cancelled by back or outside
 * taps, and its Retry and Cancel buttons call the subclass's abstract methods.
 */
package vmos.vitamojo.common.printing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class RetryAlert extends AlertDialog.Builder{
	public RetryAlert(Context ctx, String msg){
		super(ctx);
		this.setTitle("Printer Connection Error");
		this.setMessage("Oops something went wrong, please retry.\n"
						+ "If problem persists, please contact staff: \n\n" + msg)
		.setCancelable(false)
		;
		this.setPositiveButton("Retry", (A,B)->this.onRetry(A, B));
		// Click listeners cannot throw checked exceptions, so anything onCancel throws is rethrown
		// as RuntimeException.
		this.setNegativeButton("Cancel", (a,b)->{
			try {
				this.onCancel(a, b);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
	abstract void onRetry(DialogInterface dialog, int buttonId);
	abstract void onCancel(DialogInterface dialog, int buttonId) throws Exception;
}

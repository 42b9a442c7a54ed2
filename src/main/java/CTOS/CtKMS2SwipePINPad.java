/*
 * Shows a 3x4 PIN keypad (digits plus a red cross and a green check key) in a RelativeLayout laid
 * over the activity's content view. The constructor attaches the empty layout on the UI thread,
 * blocks until that is done, then sizes the keys from the real screen metrics. showPINPad builds
 * the key table on its first call and only moves and re-shows it on later calls; removePINPad
 * hides it, and removeAllView empties it and waits until that is done. Whenever the key size or
 * position changes, the top-left and centre fields are recomputed.
 */
package CTOS;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class CtKMS2SwipePINPad extends CtKMS2PINPad
{
	private static final String TAG = "CtKMS2SwipePINPad";

	//Private resource
	private Activity ctActivity = null;
	private RelativeLayout ctLayout = null;
	private boolean ctPINPadInit = false;
	private Typeface ctTypeface = Typeface.SANS_SERIF;
	private int ctStyle = Typeface.BOLD;
	
	protected int ctShowX = 0;
	protected int ctShowY = 0;
	protected int ctShowY_offset = 0;
	
	//Constructor
	public CtKMS2SwipePINPad() throws CtKMS2Exception {
		super();
		Activity activity = CtKMS2PINPad.getActivity();
		// The layout goes into the window's content root, so it is drawn over the activity's own
		// views.
		final ViewGroup root = (ViewGroup)activity.findViewById(android.R.id.content);
		final RelativeLayout layout = new RelativeLayout(activity);
		
		//Initialization UI layout
		Runnable mRun = new Runnable()
		{
		        public void run()
		        {
		        	synchronized (this) {
		        		root.addView(layout);
		                try { /* after the layout is attached, notify the background thread */
		                	notify();
		                } catch (Exception ex) {
		                	ex.printStackTrace();;
		                }
		            }
		        }
		};
		
		// The caller takes the Runnable's monitor before posting it, and wait() releases it, so
		// the UI thread's synchronized notify() can only run once this thread is waiting and the
		// wakeup cannot be lost.
		synchronized(mRun)
		{
			try {
				activity.runOnUiThread(mRun);
				mRun.wait();
			} catch (Exception e) {
				CtKMS2Log.e(TAG, e.toString());
			}
		}
		
		//set resource
		ctActivity = activity;
		ctLayout = layout;
		ctPINPadInit = false;

		// Runs after ctActivity is set, because initialization reads the window manager through
		// it.
		initialization();
	}

	//PIN PAD default setting
	public static int SWIPE_MODE_STATIC = 1;
	public static int SWIPE_MODE_FLOATING = 2;
	
	private void initialization(){
		DisplayMetrics dm = new DisplayMetrics();  
		// getRealMetrics gives the full display size, including system bars, so the keypad is
		// placed against the physical screen edges.
		ctActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		ctLayoutWidth = dm.widthPixels;
		ctLayoutHeight = dm.heightPixels;
		
		CtKMS2Log.d(TAG, String.format("width = %d height = %d", ctLayoutWidth, ctLayoutHeight));
		// Three keys span the full width, for example 1080 / 3 = 360 pixels per square key.
		ctKeyWidth = ctKeyHeight = (int)(ctLayoutWidth / 3);
		ctKeyGap = 0;
		ctClickWait = 1500;
		ctClickDelay = 250;
		ctDoubleClickTime = 400;
		ctMode = SWIPE_MODE_FLOATING;
		drawLocation();
	}
	
	private void drawLocation(){
		// For a 1080x2160 screen with 360-pixel keys: 540 - 180 - 360 = 0, so the left key starts
		// at the screen edge.
		ctShowX = (ctLayoutWidth / 2) - (ctKeyWidth / 2) + (ctKeyWidth * -1);
		// Four rows are stacked up from the bottom: 2160 - 1080 - 360 + 0 = 720, so the last row
		// ends at the screen's bottom edge unless ctShowY_offset moves it.
		ctShowY = ctLayoutHeight - (ctKeyHeight * 3) + (ctKeyHeight * -1) + ctShowY_offset;
		ctCenterX = ctLayoutWidth / 2;
		// One and a half keys below the top, using the key height: 720 + 360 + 180 = 1260, the
		// middle of the second row.
		ctCenterY = ctShowY + ctKeyHeight + (ctKeyHeight / 2);
	}
	
	private void drawLocation(int stShowX, int stShowY){
		ctShowX = stShowX;
		ctShowY = stShowY;
		// The centre X stays at mid-screen even when the caller chooses a different left edge.
		ctCenterX = ctLayoutWidth / 2;
		ctCenterY = ctShowY + ctKeyHeight + (ctKeyHeight / 2);
	}
	
	public void setMode(int mode) {
		ctMode = mode;
	}
	
	/**
	 * The new key size reaches the key views only if it is set before the first showPINPad,
	 * because later shows reuse the views already built.
	 */
	public void setPINPad(int keyWidth, int keyHeight) {
		ctKeyWidth = keyWidth;
		ctKeyHeight = keyHeight;
		drawLocation();
	}
	
	public void setPINPad(int keyWidth, int keyHeight, int stShowX, int stShowY) {
		ctKeyWidth = keyWidth;
		ctKeyHeight = keyHeight;
		drawLocation(stShowX, stShowY);
	}

	public void setControl(int clickWait, int clickDelay, int doubleClickTime) {
		ctClickWait = clickWait;
		ctClickDelay = clickDelay;
		ctDoubleClickTime = doubleClickTime;
	}

	public void setTypeface(Typeface typeface, int style) {
		ctTypeface = typeface;
		ctStyle = style;
	}
	
	/**
	 * Keeps the current style, which defaults to bold.
	 */
	public void setTypeface(Typeface typeface) {
		ctTypeface = typeface;
	}

	protected void display(Activity activity, RelativeLayout layout) {
		String[] str = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "\u2717", "0", "\u2713" }; 
		
		TableLayout table = new TableLayout(activity);
		TableRow[] row = new TableRow[4];
		// Only the first 12 views are styled and placed in the table.
		TextView[] txt = new TextView[16];
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		for(int i = 0; i < 16; i++){
			txt[i] = new TextView(activity);
			txt[i].setSingleLine(true);
		}
		lp.setMargins(0, 0, 0, 0);

		for(int i = 0; i < 12; i++) {
			GradientDrawable gd = new GradientDrawable();
			// A 0.5 mm border is converted to pixels with the display density, so it keeps the
			// same physical width on any screen.
			gd.setStroke((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 0.5F, activity.getResources().getDisplayMetrics()), Color.WHITE);
			gd.setShape(GradientDrawable.RECTANGLE);
			gd.setCornerRadius(5);
			txt[i].setLayoutParams(lp);
			txt[i].setGravity(android.view.Gravity.CENTER);
			txt[i].setHeight(ctKeyHeight);
			txt[i].setWidth(ctKeyWidth);
			txt[i].setTextColor(Color.WHITE);
			txt[i].setTextSize(TypedValue.COMPLEX_UNIT_PT, 20);
			txt[i].setTypeface(ctTypeface, ctStyle);
			if (str[i].equals("\u2713")) {
				gd.setColor(Color.rgb(56, 87, 26));
				txt[i].setBackground(gd);
			} else if (str[i].equals("\u2717")) {
				gd.setColor(Color.rgb(181, 26, 0));
				txt[i].setBackground(gd);
			} else {
				gd.setColor(Color.BLACK);
				txt[i].setBackground(gd);
			}
			txt[i].setText(str[i]);
		}
		// Clears the layout first, so rebuilding does not stack a second table on top of the
		// first.
		layout.removeAllViews();
		for(int i = 0; i < 4; i++){
			row[i] = new TableRow(activity);
			row[i].setGravity(android.view.Gravity.LEFT|android.view.Gravity.CENTER_VERTICAL);
			// Row i takes labels i*3 to i*3+2; for example, row 3 gets indices 9, 10 and 11, the
			// cross, 0 and the check.
			for(int j = 0; j < 3; j++) row[i].addView(txt[i*3+j]);
			table.addView(row[i]);
		}
		layout.addView(table);
	}
	
	public void showPINPad(final int x, final int y) {
		Runnable mRun = new Runnable()
		{
	        public void run()
	        {
	        	synchronized (this) {
	        		// The table is built only once; later calls just move the layout and undo the
	        		// GONE set by remove.
	        		if (!ctPINPadInit) {
		                ctLayout.setX(x);
		                ctLayout.setY(y);
		                display(ctActivity, ctLayout);
		                ctPINPadInit = true;
	        		} else {
	        			ctLayout.setX(x);
		                ctLayout.setY(y);
		                ctLayout.setVisibility(View.VISIBLE);
	        		}
	                try { /* after the PIN pad is shown, notify the background thread */
	                	notify();
	                } catch (Exception ex) {
	                	ex.printStackTrace();;
	                }
	            }
	        }
		};
		
		synchronized(mRun)
		{
			try {
				ctActivity.runOnUiThread(mRun);
				// Blocks the caller until the keypad is positioned and visible, using the same
				// monitor handshake as the constructor.
				mRun.wait();
			} catch (Exception e) {
				CtKMS2Log.e(TAG, e.toString());
			}
		}
	}

	protected void remove(Activity activity, final RelativeLayout layout) {
		// Posted without waiting, so the pad may still be visible when this returns; the views are
		// kept so a later showPINPad can reuse them.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (layout.getVisibility() == View.VISIBLE) {
					layout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void removePINPad(){
		remove(ctActivity, ctLayout);
	}

	protected void removeAllView() {
		CtKMS2Log.d(TAG, "removeAllView Start");
		
		try {
			ctActivity.runOnUiThread(new Runnable(){
				public void run(){
					try {
						CtKMS2Log.d(TAG, "ctLayout Start");
						if (ctLayout != null) {
							ctLayout.removeAllViews();
							// Setting ctLayout to null is the signal that the polling loop below
							// waits for.
							ctLayout = null;
						}
					} catch (Exception ex) {
						CtKMS2Log.e(TAG, ex.toString());
						ctLayout = null;
					}
				}
			});
		} catch (Exception ex) {
			CtKMS2Log.e(TAG, ex.toString());
			// If posting fails, the field is cleared here so the wait loop cannot spin forever.
			ctLayout = null;
		}
		
		// Checks every 10 ms until the UI thread has emptied the layout.
		while (ctLayout != null)
		{
			CtKMS2Log.d(TAG, "waiting removeAllView...");
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// With ctLayout and ctActivity both null, this instance cannot show or hide the pad again.
		ctActivity = null;
		CtKMS2Log.d(TAG, "removeAllView end");
	}
}

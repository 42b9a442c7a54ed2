/*
 * Holds PIN-pad layout, key size and click-timing settings, each starting at -1, and declares
 * abstract display and remove hooks that subclasses implement to place or take down the pad in an
 * activity's RelativeLayout.
 */
package CTOS;

import android.app.Activity;
import android.widget.RelativeLayout;

abstract class CtKMS2PINPad extends CtKMS2Object {

	protected int ctLayoutWidth = -1;
	protected int ctLayoutHeight = -1;
	protected int ctKeyGap = -1;
	protected int ctKeyWidth = -1;
	protected int ctKeyHeight = -1;
	protected int ctClickWait = -1;
	protected int ctClickDelay = -1;
	protected int ctDoubleClickTime = -1;
	protected int ctMode = -1;
	protected int ctCenterX = -1;
	protected int ctCenterY = -1;

	protected CtKMS2PINPad() {}

	protected abstract void display(Activity activity, RelativeLayout layout);
	protected abstract void remove(Activity activity, RelativeLayout layout);
}

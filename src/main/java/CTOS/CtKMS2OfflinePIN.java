package CTOS;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;

/**
 *         CtKMS2OfflinePIN (<font color="RED">Offline</font>)
 */
public class CtKMS2OfflinePIN extends CtKMS2Object {

	private static final String TAG = CtKMS2OfflinePIN.class.getSimpleName();

	/**
	 * Request type codes; each is written as the first 2 bytes of its request buffer.
	 */
	protected static final int ID_GetPinFromKbdbyOfflineKey = 0xff14;
	protected static final int ID_SwipeGetPINbyOfflineKey = 0xff12;
	protected static final int ID_VirtualGetPINbyOfflineKey = 0xff13;
	/**
	 * PIN clear method<br>
	 * Clear one PIN digit
	 */
	public static final byte PIN_CLEAR_METHOD_ONE_PIN = 0;
	/**
	 * PIN clear method<br>
	 * Clear all PIN digits
	 */
	public static final byte PIN_CLEAR_METHOD_ALL_PIN = 1;
	/**
	 * Tap behavior of screen<br>
	 * Touch
	 */
	public static final byte PIN_TAP_BEHAVIOR_TOUCH = 0;
	/**
	 * Tap behavior of screen<br>
	 * Release
	 */
	public static final byte PIN_TAP_BEHAVIOR_RELEASE = 1;
	/**
	 * Static, so every instance shares this monitor for the layout hand-off in startVirtualPin().
	 */
	private static Object syncToken = new Object();

	/**
	 * All settings start at 0 and keep their last value between calls. A setPinControl overload
	 * that omits clearPIN or nonOperationTimeout leaves that field unchanged. Byte fields are sent
	 * as one byte and int timeouts as 4-byte UINT.
	 */
	private byte pinDigitMaxLength = 0;
	private byte pinDigitMinLength = 0;
	private byte nullPIN = 0;
	private int timeout = 0;
	private byte clearPIN = 0;
	private byte hitPIN = 0;
	private int firstKeyEntryTimeout = 0;
	private int nonOperationTimeout = 0;

	public final void setPinInfo(byte pinDigitMaxLength, byte pinDigitMinLength) {
		this.pinDigitMaxLength = pinDigitMaxLength;
		this.pinDigitMinLength = pinDigitMinLength;
	}

	public final void setPinControl(byte nullPIN, int timeout, int firstKeyEntryTimeout) {
		this.nullPIN = nullPIN;
		this.timeout = timeout;
		this.firstKeyEntryTimeout = firstKeyEntryTimeout;
	}

	public final void setPinControl(byte nullPIN, int timeout, int firstKeyEntryTimeout, int nonOperationTimeout) {
		this.nullPIN = nullPIN;
		this.timeout = timeout;
		this.firstKeyEntryTimeout = firstKeyEntryTimeout;
		this.nonOperationTimeout = nonOperationTimeout;

	}

	public final void setPinControl(byte nullPIN, byte clearPIN, int timeout, int firstKeyEntryTimeout, int nonOperationTimeout) {
		this.nullPIN = nullPIN;
		this.clearPIN = clearPIN;
		this.timeout = timeout;
		this.firstKeyEntryTimeout = firstKeyEntryTimeout;
		this.nonOperationTimeout = nonOperationTimeout;
	}

	public final void setTapbehavior(byte hitPIN) {
		this.hitPIN = hitPIN;
	}

	/**
	 * Set callback used during PIN entry.
	 * 
	 * @param callback
	 *            the callback
	 */
	public final void setCallback(CtKMS2Callback callback) {
		super.setCallbacktoS(callback);
	}

	private byte[] getExtraData_Offline() {
		// Holds a 4-byte nonOperationTimeout, then clearPIN and hitPIN at one byte each. This
		// block is appended after the common block of every request.
		ByteBuffer input = ByteBuffer.allocate(/* 4 + 1 + 1 */6);
		input.put(toByteArray_UINT(nonOperationTimeout));
		input.put(clearPIN);
		input.put(hitPIN);
		return input.array();
	}

	private byte[] generateGetSwipePINBuffer_Offline(int ctMode, int ctCenterX, int ctCenterY, int ctLayoutWidth, int ctLayoutHeight, int ctKeyGap,
			int ctKeyWidth, int ctKeyHeight, int ctClickWait, int ctClickDelay, int ctDoubleClickTime) throws CtKMS2Exception {

		// There are 13 header bytes (2 ID + 1 + 1 + 4 + 4 + 1) plus eleven 2-byte layout values,
		// giving 35. Adding a field means raising this size.
		ByteBuffer input = ByteBuffer.allocate(35);

		input.put(toByteArray_USHORT(ID_SwipeGetPINbyOfflineKey));
		input.put(pinDigitMaxLength);
		input.put(pinDigitMinLength);
		input.put(toByteArray_UINT(timeout));
		input.put(toByteArray_UINT(firstKeyEntryTimeout));
		input.put(nullPIN);
		input.put(toByteArray_USHORT(ctMode));
		input.put(toByteArray_USHORT(ctCenterX));
		input.put(toByteArray_USHORT(ctCenterY));
		input.put(toByteArray_USHORT(ctLayoutWidth));
		input.put(toByteArray_USHORT(ctLayoutHeight));
		input.put(toByteArray_USHORT(ctKeyGap));
		input.put(toByteArray_USHORT(ctKeyWidth));
		input.put(toByteArray_USHORT(ctKeyHeight));
		input.put(toByteArray_USHORT(ctClickWait));
		input.put(toByteArray_USHORT(ctClickDelay));
		input.put(toByteArray_USHORT(ctDoubleClickTime));

		return input.array();
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @param pinpad
	 * @throws CtKMS2Exception
	 *             10672: This device has build-in keyboard, or the SP does not support swipe PIN-PAD.
	 */
	public final void startSwipePin(CtKMS2SwipePINPad pinpad) throws CtKMS2Exception {

		// pinpadLock(false) is called before each early rejection. The lock is taken only after
		// both checks pass.
		if (keyBoard) {
			pinpadLock(false);
			throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use startSwipePin");
		} else if (dispatchVersion != 10) {
			pinpadLock(false);
			throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "SP does not support startSwipePin");
		}

		pinpadLocker();

		pinpadLock(true);

		byte[] inputCommon = generateGetSwipePINBuffer_Offline(pinpad.ctMode, pinpad.ctCenterX, pinpad.ctCenterY, pinpad.ctLayoutWidth,
				pinpad.ctLayoutHeight, pinpad.ctKeyGap, pinpad.ctKeyWidth, pinpad.ctKeyHeight, pinpad.ctClickWait, pinpad.ctClickDelay, pinpad.ctDoubleClickTime);
		byte[] inputExtra = getExtraData_Offline();

		ByteBuffer bf = ByteBuffer.allocate(inputCommon.length + inputExtra.length);
		bf.put(inputCommon);
		bf.put(inputExtra);
		int errorCode = 0;
		String errorMsg = "";
		// A static pad is put on screen before the request is dispatched. removeAllView below
		// takes it off whatever the outcome.
		if (pinpad.ctMode == CtKMS2SwipePINPad.SWIPE_MODE_STATIC) {
			pinpad.showPINPad(pinpad.ctShowX, pinpad.ctShowY);
		}
		// The error is held instead of propagated so that pinpadUnlocker and removeAllView run on
		// failure too. It is rethrown afterwards with the same code and message. An exception
		// carrying code 0 is not rethrown.
		try {
			dispatch(bf.array());
		} catch (CtKMS2Exception e) {
			errorCode = e.getErrorCode();
			errorMsg = e.getMessage();
		}
		pinpadUnlocker();
		pinpad.removeAllView();
		if (errorCode != 0) {
			throw new CtKMS2Exception(errorCode, errorMsg);
		}
	}

	private byte[] generateGetVirtualPINBuffer_Offline(byte[] PINPadBody, int[][] location) throws CtKMS2Exception {

		// location must have at least one row. The loop writes exactly 16 keys, each body byte
		// followed by its 4 coordinates, so PINPadBody needs 16 bytes and location needs 16 rows
		// of 4. With those sizes the buffer is 11 + 16 + 64 * 2 + 2 = 157 bytes, which equals the
		// 13-byte header + 16 + 128 written.
		int locCount = location.length * location[0].length;
		ByteBuffer input = ByteBuffer.allocate(11 + PINPadBody.length + locCount * 2 + 2);
//		[2]PIN type
//		[1]Max length of PIN
//		[1]Min length of PIN
//		[4]PIN input timeout
//		[4]Timeout for first key-press
//		[1]1 for enable PIN bypass/null PIN, 0 for disable PIN bypass/null PIN
//		[x]PIN body
//		[x]PIN-PAD location

		input.put(toByteArray_USHORT(ID_VirtualGetPINbyOfflineKey));
		input.put(pinDigitMaxLength);
		input.put(pinDigitMinLength);
		input.put(toByteArray_UINT(timeout));
		input.put(toByteArray_UINT(firstKeyEntryTimeout));
		input.put(nullPIN);
		for (int i = 0; i < 16; i++) {
			input.put(PINPadBody[i]);
			for (int j = 0; j < 4; j++) {
				input.put(toByteArray_USHORT(location[i][j]));
			}
		}
		return input.array();
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @param pinpad
	 * @throws CtKMS2Exception
	 *             10672: This device has build-in keyboard, virtual PIN-PAD is unavailable.
	 */
	public final void startVirtualPin(CtKMS2VirtualPINPad pinpad) throws CtKMS2Exception {
		// This overload does not take the pinpad lock itself. The overloads below call
		// pinpadLocker and pinpadLock(true) before delegating here.
		if (keyBoard) {
			pinpadLock(false);
			throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use Virtual PINPad");
		} else if (deviceName.equals("1000TR")) {
			byte[] inputCommon2 = generateGetVirtualPINBuffer_Offline(pinpad.getPINPadBody(), pinpad.getPINPadLocation());

			byte[] inputExtra2 = getExtraData_Offline();

			// The 1000TR request inserts four 2-byte values between the common block and the extra
			// block.
			ByteBuffer bf2 = ByteBuffer.allocate(inputCommon2.length + 8/* 2+2+2+2 */ + inputExtra2.length);
			bf2.put(inputCommon2);
			// Sent as 1 unless the setting is exactly "false", so any other string enables the
			// option.
			bf2.put(toByteArray_USHORT(CtKMS2System.getPINPADMoving().equals("false") ? 0 : 1)); // bEnableSlidingPIN
			bf2.put(toByteArray_USHORT(CtKMS2System.getPINScrambling().equals("false") ? 0 : 1)); // bEnablePINScramble
			bf2.put(toByteArray_USHORT(0));
			bf2.put(toByteArray_USHORT(160));
			bf2.put(inputExtra2);
			int errorCode2 = 0;
			String errorMsg2 = "";
			try {
				dispatch(bf2.array());
			} catch (CtKMS2Exception e) {
				errorCode2 = e.getErrorCode();
				errorMsg2 = e.getMessage();
			}
			pinpadUnlocker();
			if (errorCode2 != 0) {
				throw new CtKMS2Exception(errorCode2, errorMsg2);
			}
			return;

		}
		pinpad.lockScreenOrientation();
		if (dispatchVersion != 10) {
			pinpadLock(false);
			throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "SP does not support startSwipePin");
		}

		byte[] inputCommon = generateGetVirtualPINBuffer_Offline(pinpad.getPINPadBody(), pinpad.getPINPadLocation());

		byte[] inputExtra = getExtraData_Offline();
		ByteBuffer bf = ByteBuffer.allocate(inputCommon.length + inputExtra.length);

		bf.put(inputCommon);
		bf.put(inputExtra);
		int errorCode = 0;
		String errorMsg = "";
		try {
			dispatch(bf.array());
		} catch (CtKMS2Exception e) {
			errorCode = e.getErrorCode();
			errorMsg = e.getMessage();
		}
		pinpadUnlocker();
		pinpad.removeAllView();
		if (errorCode != 0) {
			throw new CtKMS2Exception(errorCode, errorMsg);
		}
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @param activity
	 * @param pinpadPosition
	 * @throws CtKMS2Exception
	 *             10672: This device has build-in keyboard, virtual PIN-PAD is unavailable.
	 */
	public final void startVirtualPin(Activity activity, RelativeLayout pinpadPosition) throws CtKMS2Exception {
		// The lock is taken before the pad view is constructed.
		pinpadLocker();

		pinpadLock(true);
		startVirtualPin(new CtKMS2VirtualPINPad(activity, pinpadPosition));
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @param pinpadPosition
	 * @throws CtKMS2Exception
	 *             10672: This device has build-in keyboard, virtual PIN-PAD is unavailable.
	 */
	public final void startVirtualPin(RelativeLayout pinpadPosition) throws CtKMS2Exception {
		pinpadLocker();

		pinpadLock(true);
		startVirtualPin(new CtKMS2VirtualPINPad(getActivity(), pinpadPosition));
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @param activity
	 * @param pinpadPositionId
	 * @throws CtKMS2Exception
	 *             10672: This device has build-in keyboard, virtual PIN-PAD is unavailable.
	 */
	@Deprecated
	public final void startVirtualPin(Activity activity, int pinpadPositionId) throws CtKMS2Exception {
		pinpadLocker();

		pinpadLock(true);
		startVirtualPin(new CtKMS2VirtualPINPad(activity, (RelativeLayout) activity.findViewById(pinpadPositionId)));
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @throws CtKMS2Exception
	 *             10672: This device has build-in keyboard,
	 *             virtual PIN-PAD is unavailable.
	 */
	public final void startVirtualPin() throws CtKMS2Exception {
		// The attached flag lets the wait below return even when the UI thread has already run the
		// runnable, as runOnUiThread does at once on the UI thread.
		Activity activity = getActivity();
		// The new layout is attached to the activity's content root and then passed on as the
		// PIN-pad position.
		final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		final RelativeLayout layout = new RelativeLayout(activity);
		final boolean[] attached = { false };

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				synchronized (syncToken) {
					root.addView(layout);
					attached[0] = true;
					try {
						syncToken.notifyAll();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
		});
		// wait until the layout has been attached on the UI thread
		synchronized (syncToken) {
			try {
				while (!attached[0]) {
					syncToken.wait();
				}
			} catch (Exception e) {
				CTOS.CtKMS2Log.e(TAG, e.toString());
			}
		}

		startVirtualPin(activity, layout);
	}

	private byte[] generateGetPINFromKBDBuffer_Offline() throws CtKMS2Exception {

		// The 13 bytes are 2 ID + 1 max + 1 min + 4 timeout + 4 first-key timeout + 1 null-PIN
		// flag.
		ByteBuffer input = ByteBuffer.allocate(/* 2 + 1 + 1 + 4 + 4 + 1 */13);
//		[2]PIN type
//		[1]Max length of PIN
//		[1]Min length of PIN
//		[4]PIN input timeout
//		[4]Timeout for first key-press
//		[1]1 for enable PIN bypass/null PIN, 0 for disable PIN bypass/null PIN
		input.put(toByteArray_USHORT(ID_GetPinFromKbdbyOfflineKey));
		input.put(pinDigitMaxLength);
		input.put(pinDigitMinLength);
		input.put(toByteArray_UINT(timeout));
		input.put(toByteArray_UINT(firstKeyEntryTimeout));
		input.put(nullPIN);
		return input.array();
	}

	/**
	 * Show PIN-PAD for data acquisition and querying.
	 * 
	 * @throws CtKMS2Exception
	 *             10672: This device is not support PIN-KEYBOARD
	 */
	public final void getPinFromKbd() throws CtKMS2Exception {
		// This is the reverse of the swipe and virtual checks: this path requires a built-in
		// keyboard.
		if (!keyBoard) {
			pinpadLock(false);
			throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use KeyBoard");
		}
		pinpadLocker();

		pinpadLock(true);

		byte[] inputCommon = generateGetPINFromKBDBuffer_Offline();
		byte[] inputExtra = getExtraData_Offline();

		// A 2-byte zero sits between the common and extra blocks, giving 13 + 2 + 6 = 21 bytes.
		ByteBuffer bf = ByteBuffer.allocate(inputCommon.length + 2 + inputExtra.length);
		bf.put(inputCommon);
		bf.put(toByteArray_USHORT(0));
		bf.put(inputExtra);
		int errorCode = 0;
		String errorMsg = "";
		try {
			dispatch(bf.array());
		} catch (CtKMS2Exception e) {
			errorCode = e.getErrorCode();
			errorMsg = e.getMessage();
		}
		// The lock is released before any captured error is rethrown.
		pinpadUnlocker();
		if (errorCode != 0) {
			throw new CtKMS2Exception(errorCode, errorMsg);
		}

	}
}

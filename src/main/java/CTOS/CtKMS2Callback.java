/*
 * Adapts PIN-pad events from the KMS2 service to overridable no-op methods. An application
 * subclasses this, overrides the handlers it needs, and passes the stub from getCallback or
 * getCallback2 to the service. Incoming binder calls go through private final forwarders to the
 * public handlers. getCallback2 adds blind-mode status and decodes generic callback frames into
 * swipe or non-operation events. Digit events can also play a short tone, depending on a system
 * setting.
 */
package CTOS;

import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.IKMS2Callback2;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;


public class CtKMS2Callback {
    public static final byte SHIELD_OK = 1;
    public static final byte SHIELD_MISS = 2;
    public static final byte SWIPE_CENTER_TOO_LEFT = 3;
    public static final byte SWIPE_CENTER_TOO_RIGHT = 4;
    public static final byte SWIPE_CENTER_TOO_HIGH = 5;
    public static final byte SWIPE_CENTER_TOO_LOW = 6;
    public static final byte SWIPE_MULTI_TOUCH = 7;
    public static final byte SWIPE_TOUCH_UP = 8;
    public static final byte SWIPE_KEY_SWITCH = 9;
    public static final byte SWIPE_KEY_CANCEL = 10;
    public static final byte SWIPE_KEY_OK = 11;
    public static final byte SWIPE_PINPAD_LEFT = 12;
    public static final byte SWIPE_PINPAD_RIGHT = 13;
    public static final byte SWIPE_PINPAD_UP = 14;
    public static final byte SWIPE_PINPAD_DOWN = 15;
    private static final int ID_SWIPE_PINPAD = 0xCB00;
    private static final int ID_SWIPE_PINPAD_NONOPERATIONTIMEOUT = 0xCB01;


    /**
     * The default returns 0; the value goes straight back to the service through the stub.
     */
    public int testCancel() {
        return 0;
    }


    public void onGetDigit(byte input) {
    }


    public void onGetFunctionKey(byte input) {
    }


    public void onGetBlindModeStatus(byte input) {
    }


    public void onSwipePINPad(int x, int y) {
    }

    public void onNonOperation(byte eMsg) {
    }

    private final int _testCancel() {
        return testCancel();
    }

    private final void _onGetDigit(byte input) {
        onGetDigit(input);
    }

    private final void _onGetFunctionKey(byte input) {
        onGetFunctionKey(input);
    }

    private final void _onGetBlindModeStatus(byte input) {
        onGetBlindModeStatus(input);
    }

    public IKMS2Callback.Stub getCallback() {
        return new IKMS2Callback.Stub() {
            @Override
            public int testCancel() {
                return _testCancel();
            }

            @Override
            public void onGetDigit(byte input) {
                _onGetDigit(input);
                // The tone plays only when the setting string is exactly "true".
                if (CtKMS2System.getPINSound().equals("true"))
                    playTone();
            }

            @Override
            public void onGetFunctionKey(byte input) {
                _onGetFunctionKey(input);
            }
        };
    }

    public IKMS2Callback2.Stub getCallback2() {
        return new IKMS2Callback2.Stub() {
            @Override
            public int testCancel() {
                return _testCancel();
            }

            @Override
            public void onGetDigit(byte input) {
                _onGetDigit(input);
                if (CtKMS2System.getPINSound().equals("true"))
                    playTone();
            }

            @Override
            public void onGetFunctionKey(byte input) {
                _onGetFunctionKey(input);
            }

            @Override
            public void onGetBlindModeStatus(byte input) {
                _onGetBlindModeStatus(input);
            }

            @Override
            public void onCallBackFunctions(byte[] input) {
                // first two bytes hold the big-endian callback id
                int command = ((input[0] & 0xFF) << 8) | ((input[1] & 0xFF));

                switch (command) {
                    case ID_SWIPE_PINPAD:
                        // x and y come from bytes 4–7 and 8–11; bytes 2–3 are not read.
                        int x = BytetoInt(input, 4);
                        int y = BytetoInt(input, 8);
                        onSwipePINPad(x, y);
                        break;
                    case ID_SWIPE_PINPAD_NONOPERATIONTIMEOUT:
                        byte KeyCodeIndex = input[4];
                        onNonOperation(KeyCodeIndex);
                        break;
                    // Unknown ids are ignored.
                    default:
                        break;
                }
            }

            private int BytetoInt(byte[] input, int offset) {
                // Big-endian decode: bytes 00 00 01 2C at the offset give 300.
                int result = (((input[offset + 3] & 0xFF) << 0) |
                        ((input[offset + 2] & 0xFF) << 8) |
                        ((input[offset + 1] & 0xFF) << 16) |
                        ((input[offset + 0] & 0xFF) << 24));

                return result;
            }
        };
    }

    /**
     * Shared with the delayed release task, which sets it back to null.
     */
    private ToneGenerator toneG = null;

    /**
     * Plays a 100 ms DTMF tone on the notification stream, then posts a release 100 ms later on
     * the main looper. Clearing the field lets the next digit create a fresh generator, and any
     * exception is dropped so a tone failure never reaches the binder call.
     */
    private void playTone() {
        try {
            if (toneG == null)
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneG.startTone(ToneGenerator.TONE_DTMF_D, 100);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toneG != null) {
                        toneG.release();
                        toneG = null;
                    }
                }
            }, 100);
        } catch (Exception e) {
        }
    }
}

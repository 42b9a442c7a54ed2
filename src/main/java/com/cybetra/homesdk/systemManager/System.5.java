package com.cybetra.homesdk.systemManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * In this file and in others that resolve the simple name to this class, System means this class,
 * not java.lang.System. Each public call does its work only inside the verifyToken callback, and
 * service requests are addressed explicitly to com.elo.secure.EloAPIService.
 */
public class System extends AccountManager {

       private static final String ACTION_SILENT_REBOOT = ACTION + "SILENT_REBOOT";

       private static final String ACTION_SILENT_SHUTDOWN = ACTION + "SILENT_SHUTDOWN";

       private static final String ACTION_SCREEN_CAP = ACTION + "SCREEN_CAPTURE";

       private static final String ACTION_CHANGE_ORIENTATION = ACTION + "CHANGE_ORIENTATION";

       private static final String ACTION_FACTORY_RESET = ACTION + "FACTORY_RESET_DEVICE";

       private static final String ACTION_SET_LOCATION = ACTION + "SET_LOCATION";

        /**
         * Resolved once, when the class is initialised.
         */
        private static final String ELO_SCREEN_CAP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/elo/screenshot";

       private static final String ACTION_SET_PASSWORD_STAT = ACTION + "SET_PASSWORD_STAT";

       private static final String ACTION_SET_MICROPHONE_MUTE = ACTION + "SET_MICROPHONE_MUTE";

       private static final String ACTION_SET_TOUCH_SOUND = ACTION + "SET_TOUCH_SOUND";

       private static final String ACTION_GET_DPI = ACTION + "GET_DPI";

       private static final String ACTION_GET_SCREEN_SIZE = ACTION + "GET_SCREEN_SIZE";

       private static final String ACTION_GET_HOSTNAME = ACTION + "GET_HOSTNAME";

       private static final String ACTION_SET_HOSTNAME = ACTION + "SET_HOSTNAME";

       private static final String ACTION_SET_LOCK_TYPE = ACTION + "SET_LOCK_TYPE";

       private static final String ACTION_GET_LOCK_TYPE = ACTION + "GET_LOCK_TYPE";

        public void setPasswordStat(Context mContext, String token, final boolean state, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_PASSWORD_STAT);
                intent.putExtra("state", state);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set Password Stat:" + state);
                startService(mContext, intent, mHandler);
        });

    }

        public void setMicrophoneMute(Context mContext, String token, final boolean state, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_MICROPHONE_MUTE);

        intent.putExtra("state", state);
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        Log.d("SYSTEM API", "Set Microphone Mute:" + state);
        startService(mContext, intent, mHandler);

        });
    }

        public void setLocktype(Context mContext, String token, final String password, final String TYPE, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_LOCK_TYPE);
                intent.putExtra("TYPE", TYPE);
                intent.putExtra("PASS", password);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set Lock Type: " + TYPE);
                startService(mContext, intent, mHandler);
        });
    }

        public void getLocktype(Context mContext, String token, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_LOCK_TYPE);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                startService(mContext, intent, mHandler);
        });
    }

        /**
         * @deprecated Please use Network#getWiFiMac
         */
        @Deprecated
        public void getWifiMac(Context mContext, String token, final Handler mHandler) {

        // Only writes a log line; mHandler gets no message.
        Log.d("SYSTEM API", "getWifiMac - This method is deprecated. Please use Network.getWiFiMac instead");
    }

        public void getHostName(Context mContext, String token, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {
            Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_HOSTNAME);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Get Wifi MAC address Android Q");
            startService(mContext, intent, mHandler);
        });

    }

        public void setHostName(Context mContext, String token, final Handler mHandler, String hostname) {

        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_HOSTNAME);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                intent.putExtra("hostname", hostname);
                Log.d("SYSTEM API", "Set Host Name");
                startService(mContext, intent, mHandler);
        });
    }

        public void setTouchSound(Context mContext, String token, final boolean enable, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_TOUCH_SOUND);
                intent.putExtra("enable", enable);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set touch sound: " + enable);
                startService(mContext, intent, mHandler);
            });
    }

        public void setLocation(Context mContext, String token, final boolean enable, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_LOCATION);
                intent.putExtra("SetLocation", enable);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set Location: " + enable);
                startService(mContext, intent, mHandler);
            });
    }

        public void getDPI(Context mContext, String token, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // Other builds only log an error and mHandler gets no message.
                if (isQPerf() || isQVal()) {
                    Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_DPI);
                    intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Get DPI Android Q");
                    startService(mContext, intent, mHandler);

            }else{
                    PrintLog.e("getDPI - Operation is not supported in this Android version");
                }
        });
    }

        public void getScreenSize(Context mContext, String token, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {

                // As in getDPI, other builds send nothing to mHandler.
                if (isQPerf() || isQVal()) {
                    Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_SCREEN_SIZE);
                    intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Get Screen Size Android Q");
                    startService(mContext, intent, mHandler);
                }else{
                    PrintLog.e("getScreenSize - Operation is not supported in this Android version");
                }
        });
    }

        /**
         * delay is passed on unchanged; there is no range check here.
         */
        public void silentShutDown(final Context mContext, String token, final int delay, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SILENT_SHUTDOWN);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                intent.putExtra("delay", delay);
                Log.d("SYSTEM API", "Shutdown Android Q");
                startService(mContext, intent, mHandler);
        });
    }

        public void getReservedLogSpace(Context mContext, String token, final Handler mHandler) {
        // Sent with code 315. A property of "512" gives "512 MB", and a missing or empty one gives
        // "UNKNOWN".
        verifyToken(mContext, token, mHandler, o -> sendMessage(mHandler, 315, getReservedLogSpace()));
    }

        /**
         * This defaults no_reboot_req to false and takes the backpack path.
         */
        public void setOrientation(Context mContext, String token, String orientation, final Handler mHandler) {
        setOrientation(mContext, token, orientation, false, mHandler);
    }

        public void setOrientation(Context mContext, String token, String orientation, Boolean no_reboot_req, final Handler mHandler, Boolean isNonBackpack) {
        // isNonBackpack is a Boolean that gets unboxed here, so null throws NullPointerException.
        if (isNonBackpack) {
            setOrientationNonBackpack(mContext, token, orientation, no_reboot_req, mHandler);
        } else {
            setOrientation(mContext, token, orientation, no_reboot_req, mHandler);
        }
    }

        public void setOrientation(Context mContext, String token, String orientation, Boolean no_reboot_req, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // The result text shows only whether the value was accepted and broadcast. It is
                // sent with code 302.
                final String orientationValue = setOrientation(mContext, token, orientation, no_reboot_req) ? "Success" : "Failure";
                registerInvalidActionReceiver(mContext, mHandler);
                sendMessage(mHandler, 302, orientationValue);
        });
    }

        private void setOrientationNonBackpack(Context mContext, String token, String orientation, Boolean no_reboot_req, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                PrintLog.d("setOrientationNonBP");
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_CHANGE_ORIENTATION);
                // "-1" is accepted here as well as the four angles, while the backpack path
                // rejects it. An invalid value is only logged and mHandler gets no message.
                if ((orientation.equals("-1")) || (orientation.equals("0")) || (orientation.equals("90")) || (orientation.equals("180")) || (orientation.equals("270"))) {

                    intent.putExtra("orientation", orientation);
                    intent.putExtra("no_reboot_req", no_reboot_req);
                    startService(mContext, intent, mHandler);

                } else {
                    PrintLog.e("Invalid orientation val : " + orientation);
                }
        });
    }

        public void getOrientation(Context mContext, String token, final Handler mHandler) {
        // Sent with code 303.
        verifyToken(mContext, token, mHandler, o -> sendMessage(mHandler, 303, getOrientation()));
    }

        public void factoryReset(Context mContext, String token, boolean isExternal, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // The receiver is registered before the reset request goes out.
                registerInvalidActionReceiver(mContext, mHandler);
                factoryReset(mContext, token, isExternal);
        });
    }

        /**
         * This builds the intent with getEloIntent and calls Context.startService directly instead
         * of the startService helper, so mHandler is not handed on and this method sends it
         * nothing.
         */
        public void silentReboot(Context mContext, String token, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntent(mContext, token, ACTION_SILENT_REBOOT);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                mContext.startService(intent);
        });
    }

        /**
         * Every outcome reaches mHandler with code 301: a path or success text, or an error text.
         */
        private void takeScreenshot(final Context mContext, final String token, final boolean isTypeHd, final Handler mHandler, final String fileName) {

        verifyToken(mContext, token, mHandler, o -> {

                // This is checked before any broadcast goes out. fileName must not be null, since
                // isEmpty is called on it.
                if (fileName.isEmpty()) {
                        sendMessage(mHandler, 301, "Capture Screenshot Failed: FileName cannot be empty");
                        return;
                }

                // Payment devices are refused before any capture request is sent.
                if (isM60Device()) {
                        sendMessage(mHandler, 301, "Capture Screenshot Failed: Screenshots are restricted on payment devices");
                        return;
                }

                captureScreenShot(mContext, token, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                                String resultData = getResultData();
                                PrintLog.d("Capture screenshot resultData : " + resultData);

                                // A null result means no receiver in the chain set one. Then only
                                // a log line is written and mHandler gets no message.
                                if (resultData != null && isValidActionReceiver(resultData, mHandler)) {

                                        try {

                                                // On these builds the file is written by the
                                                // receiving side, so this only turns a "true" result
                                                // into a message with the path. Other builds read
                                                // the fixed ic-screenshot.png and re-encode it here
                                                // as a JPEG named after fileName.
                                                if (isQPerf() || isQVal()) {

                                                        if (resultData.equals("true")) {
                                                                String deviceMode = readSystemProperty("persist.sys.devicemode");
                                                                String extraPath = "";

                                                                // This mirrors the mode test in captureScreenShot.
                                                                // For any other mode extraPath stays empty and the
                                                                // reported path is "/" + fileName + ".png".
                                                                if (deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control")) {
                                                                        extraPath = "/sdcard/elo/screenshot";
                                                                }
                                                                String path = extraPath + "/" + fileName + ".png";
                                                                String successMsg = "Captured screenshot successfully at location " + path;
                                                                sendMessage(mHandler, 301, successMsg);

                                                        } else {
                                                                sendMessage(mHandler, 301, "Captured screenshot failed");
                                                        }
                                                }else{
                                                        String filePath = ELO_SCREEN_CAP_FOLDER + "/ic-screenshot.png";
                                                        String savePath = ELO_SCREEN_CAP_FOLDER + "/" + fileName + ".jpg";
                                                        final String out = compressImage(filePath, savePath, isTypeHd) ? savePath : "Could not capture Screenshot";
                                                        sendMessage(mHandler, 301, out);
                                                }
                                        } catch (Exception e) {
                                                PrintLog.e(e.toString());
                                                e.printStackTrace();
                                                sendMessage(mHandler, 301, "Screenshot Exception:\n\n" + e.getMessage());
                                        }

                                }
                                else {
                                        PrintLog.d("Invalid Request");
                                }
                        }
                }, fileName);
        });
    }

        private void captureScreenShot(final Context mContext, final String token, final BroadcastReceiver broadcastReceiver, final String fileName) {
        Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SCREEN_CAP);
        // Only on these builds does the request carry the file name and folder. Other builds
        // capture to a fixed file, which takeScreenshot then re-encodes.
        if (isQPerf() || isQVal()) {
            intent.putExtra("fromSDK", "true");
            intent.putExtra("fileName", fileName + ".png");
            String deviceMode = readSystemProperty("persist.sys.devicemode");
            // An empty or missing device mode saves to /sdcard/Pictures and the three listed modes
            // use /sdcard/elo/screenshot. Any other non-empty mode sends no filePath extra at all.
            if(!TextUtils.isEmpty(deviceMode)) {
                if (deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control")) {
                    intent.putExtra("filePath", "/sdcard/elo/screenshot");
                }
            } else {
                intent.putExtra("filePath", "/sdcard/Pictures");
            }
        }
            // Only receivers holding elo.permission.ELO_SECURE get this ordered broadcast. The
            // given receiver runs after all the others and reads the result data they set. With a
            // null scheduler it runs on the main thread. The initial code is -1, with no initial
            // data or extras.
            mContext.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", broadcastReceiver, null, -1, null, null);
    }



        private boolean compressImage(final String filePath, final String saveFilePath, Boolean isTypeHd) {
        try {
            Bitmap bmp = BitmapFactory.decodeFile(filePath);
            if (bmp == null) {
                return false;
            }

            // HD: 1280 wide, at most 500 kB; otherwise 800 wide, at most 30 kB.
            // The height keeps the aspect ratio of the source image.
            int _wide;
            int _high;
            int _win_image_size;
            int _init_quality;
            if (isTypeHd) {
                // For a 1920x1080 capture, HD gives 1280x720 and the other mode gives 800x450. The
                // cast to int truncates any fraction of the height.
                _high = (int) (bmp.getHeight() * 1280.0F / bmp.getWidth());
                _wide = 1280;
                _win_image_size=512000;
                _init_quality=100;
            } else {
                _high = (int) (bmp.getHeight() * 800.0F / bmp.getWidth());
                _wide = 800;
                _win_image_size = 30720;
                _init_quality = 50;
            }

            //	creates a new bitmap, scaled from an existing bitmap
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(isDeviceParis()? getRotatedBitmap(bmp, 180):bmp, _wide, _high, false);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();

            // halve the JPEG quality until the image fits the size limit
            int quality = _init_quality;
            // Quality halves by integer division. HD tries 100, 50, 25, 12, 6, 3, 1 and the other
            // mode tries 50, 25, 12, 6, 3, 1. If quality 1 is still over the limit, the loop ends
            // at 0 and the stream still holds the quality-1 attempt, which is what gets written.
            while (quality > 0) {
                ostream.reset();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
                PrintLog.d("compressImage: Size : " + ostream.size() + " quality:" + quality);
                if (ostream.size() <= _win_image_size) break;
                quality/=2;
            }

            //	save the bitmap object to the file in jpeg format.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFilePath));
            ostream.writeTo(bos);
            bos.close();
            return true;

        } catch (Exception e) {
            PrintLog.e("compressImage: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When the angle is a multiple of 360 this returns the same instance, so callers must not
     * assume a new bitmap. Negative angles stay negative after %, which postRotate accepts. Any
     * other angle rotates about the centre with filtering on.
     */
    private Bitmap getRotatedBitmap(Bitmap bmp, int angle) {
        angle %= 360;
        if (angle % 360 == 0) return bmp;

        Matrix matrix = new Matrix();
        matrix.postRotate(angle, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

        private String getReservedLogSpace() {
        String log_space = readSystemProperty("persist.sys.reserved_log_space");
        if (!TextUtils.isEmpty(log_space)) {
            return (log_space + " MB");
        }
        return "UNKNOWN";
    }

        /**
         * Returns true once the broadcast is sent, not when the rotation has taken effect. Only
         * "0", "90", "180" and "270" are accepted; "-1" is rejected.
         */
        private boolean setOrientation(Context mContext, String token, String orientation, Boolean no_reboot_req) {
        Intent intent = getEloIntentWithFlag(mContext, token, ACTION_CHANGE_ORIENTATION);

        if (orientation.equalsIgnoreCase("0")) {
            intent.putExtra("ORIENTATION", "0"); // Landscape Normal

        } else if (orientation.equalsIgnoreCase("90")) {
            intent.putExtra("ORIENTATION", "90"); // Portrait

        } else if (orientation.equalsIgnoreCase("180")) {
            intent.putExtra("ORIENTATION", "180"); // Landscape Reverse

        } else if (orientation.equalsIgnoreCase("270")) {
            intent.putExtra("ORIENTATION", "270"); // Portrait Reverse

        } else {
            PrintLog.e("Invalid orientation val : " + orientation);
            return false;
        }
        intent.putExtra("no_reboot_req", no_reboot_req);
        mContext.sendBroadcast(intent, "elo.permission.ELO_SECURE");
        return true;
    }

        /**
         * Reads persist.sys.orientation. A missing or unrecognised value returns "UNKNOWN".
         */
        private String getOrientation() {
        String screen_orientation = readSystemProperty("persist.sys.orientation");
        String placeholder = "UNKNOWN";

        if (TextUtils.isEmpty(screen_orientation)) {
            return placeholder;
        }
        // Backpack devices may store either a rotation index (0-3) or degrees, so both forms map
        // to the same name. "-1" counts as landscape here.
        if (isBackpack()) {
            if ((screen_orientation.equalsIgnoreCase("0")) || (screen_orientation.equalsIgnoreCase("-1"))) {
                placeholder = "landscape";
            } else if (screen_orientation.equalsIgnoreCase("1") || screen_orientation.equalsIgnoreCase("90")) {
                placeholder = "portrait";
            } else if (screen_orientation.equalsIgnoreCase("2") || screen_orientation.equalsIgnoreCase("180")) {
                placeholder = "landscape-reverse";
            } else if (screen_orientation.equalsIgnoreCase("3") || screen_orientation.equalsIgnoreCase("270")) {
                placeholder = "portrait-reverse";
            }
            return placeholder;

        }

        // On these builds the property holds a rotation index 0-3, and the name it maps to depends
        // on the model. Models whose lowercased name contains "10in", plus M50 and M60 devices,
        // read portrait at 0, and 7Pay reads portrait-reverse at 0. 15in and 22in models differ
        // from the default only at 1 and 3. Degree values are not matched and return "UNKNOWN".
        if (isQPerf()) {
	    String in_10 = "10in";
            String in_15 = "15in";
	    String in_22 = "22in";
            boolean is_10_in = Build.MODEL.toLowerCase().contains(in_10);
            boolean is_15_in = Build.MODEL.toLowerCase().contains(in_15);
            boolean is_22_in = Build.MODEL.toLowerCase().contains(in_22);

        switch (screen_orientation) {
            case "0":
            if (is_10_in || isM50Device() || isM60Device()) {
                placeholder = "portrait";
            } else if(is7PayDevice()) {
                placeholder = "portrait-reverse";
            } else {
                placeholder = "landscape";
            }
            break;
            case "-1":
            placeholder = "auto-rotate";
            break;
            case "1":
            if (is_10_in || isM50Device() || isM60Device() || is7PayDevice()) {
                placeholder = "landscape";
            } else if (is_15_in || is_22_in){
                placeholder = "portrait";
            }
            else {
                placeholder = "portrait-reverse";
            }
            break;
            case "2":
            if (is_10_in || isM50Device() || isM60Device()) {
                placeholder = "portrait-reverse";
            } else if(is7PayDevice()){
                placeholder = "portrait";
            } else {
                placeholder = "reverse-landscape";
            }
            break;
            case "3":
            if (is_10_in || isM50Device() || isM60Device() || is7PayDevice()) {
                placeholder = "landscape-reverse";
            } else if (is_15_in || is_22_in){
                placeholder = "portrait-reverse";
            }
            else {
                placeholder = "portrait";
            }
            break;
        }
        } else {
        // Other builds store degrees, so index values 1-3 are not matched and return "UNKNOWN".
        switch (screen_orientation) {
            case "-1":
            placeholder = "auto-rotate";
            break;
            case "0":
            placeholder = "landscape";
            break;
            case "90":
            placeholder = "portrait";
            break;
            case "180":
            placeholder = "landscape-reverse";
            break;
            case "270":
            placeholder = "portrait-reverse";
            break;
        }
        }
        return placeholder;
    }

        private String getUsbPermissionStatus() {
        String usbStatus = readSystemProperty("persist.sys.elo.disableusbdialog");
        // A missing or empty property reads as "false"; otherwise the raw property value is
        // returned.
        return TextUtils.isEmpty(usbStatus) ? "false" : usbStatus;
    }

        /**
         * Started the same direct way as silentReboot. ERASE_SD_CARD carries isExternal.
         */
        private void factoryReset(Context mContext, String token, boolean isExternal) {
        PrintLog.d("factoryReset:");
        Intent intent = getEloIntent(mContext, token, ACTION_FACTORY_RESET);
        intent.putExtra("ERASE_SD_CARD", isExternal);
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        mContext.startService(intent);
    }

}

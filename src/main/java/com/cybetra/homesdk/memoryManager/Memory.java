/*
 * Reads total and available memory and the low-memory flag from ActivityManager and sends them as
 * a JSON string with MEMORY_INFO_CODE to the caller's handler. The work runs only inside the
 * callback passed to the inherited verifyToken.
 */
package com.cybetra.homesdk.memoryManager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.cybetra.homesdk.accountManager.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Memory extends AccountManager {
    public static final int MEMORY_INFO_CODE = 501;
    public static Memory instance = new Memory();

    public void getMemoryInfo(Context context, String token, final Handler handler) {
        verifyToken(context, token, handler, result -> {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(memoryInfo);
            JSONObject memory = new JSONObject();
            try {
                // Dividing by 1048576 (1024 × 1024) truncates to whole mebibytes; for example
                // 3,221,225,472 bytes gives "3072MB", and anything under 1048576 bytes gives
                // "0MB".
                memory.put("totalMem", memoryInfo.totalMem/1048576L + "MB");
                memory.put("availMem", memoryInfo.availMem/1048576L + "MB");
                memory.put("lowMemory", String.valueOf(memoryInfo.lowMemory));
                sendMessage(handler, MEMORY_INFO_CODE, memory.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // The error text goes out with the same code as success, so receivers can tell the
                // two apart only by the payload.
                sendMessage(handler, MEMORY_INFO_CODE, "Error to send memory");
            }
        });
    }
}

/*
 * Sends key-management commands and stores the PIN-entry settings. Each key operation takes one of
 * two paths: when dispatchVersion is 2 or more, it packs a 2-byte command code and its 2-byte
 * arguments and calls dispatch; otherwise it calls the matching IKMS2API method and turns a
 * non-zero status into an exception. The PIN sound, moving and scrambling flags are kept as
 * "true"/"false" strings in static fields, which mirror a private config.txt JSON file. The
 * putMultipleCMDintoBuff_ methods only stage the same command bytes and an expected output length
 * in inherited fields for batch execution, and parseMultipleCMDOutput keeps the output of a
 * successful batch.
 */
package CTOS;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;

import android.content.Context;

public class CtKMS2System extends CtKMS2Object_MultipleCMD  {
	private static final String TAG = "CtKMS2System";
	
	/**
	 * These defaults are returned until a setter runs or a getter finds the key in config.txt.
	 */
	private static String pinMoving = "false";
	private static String pinScrambling = "true";
	private static String pinSound = "true";

	// System default setting & set PIN sound open and turn off 
	// config.txt{"PINSound":"false"} => pin sound is closed
	// config.txt{"PINSound":"true"}  => pin sound is opened
	// config.txt{}                   => pin sound is opened
	private static final JSONObject getConfig() {
		// Starts as an empty object, so a missing or unparsable file gives {} and each getter
		// keeps its cached value.
		JSONObject obj = new JSONObject();
		try {
			FileInputStream fis = getActivity().openFileInput("config.txt");
			if (fis != null) {
				StringBuilder sb = new StringBuilder();
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(isr);
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				fis.close();
				obj = new JSONObject(sb.toString());
			}
		} catch (Exception e) {
			CtKMS2Log.d(TAG, e.toString());
		}
		return obj;
	}
	
	private static final void setConfig(JSONObject obj) throws CtKMS2Exception {
		try {
			// MODE_PRIVATE replaces the whole file, which is why every setter reads the current
			// JSON, changes one key and writes all of it back.
			FileOutputStream configOut = getActivity().openFileOutput("config.txt", Context.MODE_PRIVATE);
			configOut.write(obj.toString().getBytes());
			configOut.flush();
			configOut.close();	
		} catch(Exception ex) {
			CtKMS2Log.d(TAG, ex.toString());
			// Any write failure is reported as JAR_ERROR, whatever the underlying cause.
			throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR, "setConfig is incorrect");
		}
	}
	
	public final String getKMS2LibVersion() throws CtKMS2Exception {
		byte[] CMD = toByteArray_USHORT(0);
		byte[] result = super.dispatch(CMD, 128);
		// The reply starts with a 2-byte text length, and the text follows it; for a length of 5,
		// bytes 2 to 6 are decoded.
		return new String(result, 2, toShort16(result, 0));
	}
	
	public final void init() throws CtKMS2Exception {
		// Newer services get the packed command code 8 through dispatch; older ones get the direct
		// binder call.
		if (dispatchVersion >= 2) {
			byte[] CMD = toByteArray_USHORT(8);
			super.dispatch(CMD);
		} else {
			int result;
			try { result = super.getIKMS2API().init();
			} catch (Exception ex) { CtKMS2Log.e(TAG, ex.toString()); throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect"); }
			if (result != 0) { throw new CtKMS2Exception(result); }
		}
	}
	
	public final void checkAllKey() throws CtKMS2Exception {
		if (dispatchVersion >= 2) {
			byte[] CMD = toByteArray_USHORT(9);
			super.dispatch(CMD);
		} else {
			int result;
			try { result = super.getIKMS2API().checkAllKey();
			} catch (Exception ex) { CtKMS2Log.e(TAG, ex.toString()); throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect"); }
			if (result != 0) { throw new CtKMS2Exception(result); }
		}
	}
	
	public final byte[] getAllKeyResult() throws CtKMS2Exception {
		// 0x16: CTOSAPI_KMS2_CMD_GET_ALL_KEY_CHECK_RESULT
		byte[] CMD = toByteArray_USHORT(22);
		// Has no older fallback; the reply can be up to 0x6002 bytes, and a 2-byte length comes
		// first.
		byte[] result = super.dispatch(CMD, 0x6002);
		// Drops the length prefix; a length of L gives the L bytes at positions 2 to L+1.
		return Arrays.copyOfRange(result, 2, toShort16(result, 0) + 2);
	}
	
	public final void deleteAllKey() throws CtKMS2Exception {
		if (dispatchVersion >= 2) {
			byte[] CMD = toByteArray_USHORT(11);
			super.dispatch(CMD);
		} else {
			// 0x0B: CTOSAPI_KMS2_CMD_DELETE_ALL_KEY
			int result;
			try { result = super.getIKMS2API().deleteAllKey();
			} catch (Exception ex) { CtKMS2Log.e(TAG, ex.toString()); throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect"); }
			if (result != 0) { throw new CtKMS2Exception(result); }
		}
	}

	public final void checkKey(int keySet, int keyIndex) throws CtKMS2Exception {
		if (dispatchVersion >= 2) {
			// Six bytes: command 10, then the key set and the key index, each as an unsigned
			// short.
			ByteBuffer bb = ByteBuffer.allocate(2+2+2);
			bb.put(toByteArray_USHORT(10));
			bb.put(toByteArray_USHORT(keySet));
			bb.put(toByteArray_USHORT(keyIndex));
			byte[] CMD = bb.array();
			super.dispatch(CMD);
		} else {
			// 0x0A: CTOSAPI_KMS2_CMD_CHECK_KEY
			int result;
			try { result = super.getIKMS2API().checkKey(keySet, keyIndex);
			} catch (Exception ex) { CtKMS2Log.e(TAG, ex.toString()); throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect"); }
			if (result != 0) { throw new CtKMS2Exception(result); }
		}
	}
		
	public final void deleteKey(int keySet, int keyIndex) throws CtKMS2Exception {
		if (dispatchVersion >= 2) {
			ByteBuffer bb = ByteBuffer.allocate(2+2+2);
			bb.put(toByteArray_USHORT(12));
			bb.put(toByteArray_USHORT(keySet));
			bb.put(toByteArray_USHORT(keyIndex));
			byte[] CMD = bb.array();
			super.dispatch(CMD);
		} else {
			// 0x0C: CTOSAPI_KMS2_CMD_DELETE_KEY
			int result;
			try { result = super.getIKMS2API().deleteKey(keySet, keyIndex);
			} catch (Exception ex) { CtKMS2Log.e(TAG, ex.toString()); throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect"); }
			if (result != 0) { throw new CtKMS2Exception(result); }
		}
	}
		
	public final void swapKey(int keyLocationA_KeySet, int keyLocationA_KeyIndex, int keyLocationB_KeySet, int keyLocationB_KeyIndex) throws CtKMS2Exception {
		if (dispatchVersion >= 2) {
			// Ten bytes: command 14, then key set and index for location A, then for location B.
			ByteBuffer bb = ByteBuffer.allocate(2+2+2+2+2);
			bb.put(toByteArray_USHORT(14));
			bb.put(toByteArray_USHORT(keyLocationA_KeySet));
			bb.put(toByteArray_USHORT(keyLocationA_KeyIndex));
			bb.put(toByteArray_USHORT(keyLocationB_KeySet));
			bb.put(toByteArray_USHORT(keyLocationB_KeyIndex));
			byte[] CMD = bb.array();
			super.dispatch(CMD);
		} else { 
			// 0x0E: CTOSAPI_KMS2_CMD_SWAP_KEY
			int result;
			try { result = super.getIKMS2API().swapKey(keyLocationA_KeySet, keyLocationA_KeyIndex, keyLocationB_KeySet, keyLocationB_KeyIndex);
			} catch (Exception ex) { CtKMS2Log.e(TAG, ex.toString()); throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect"); }
			if (result != 0) { throw new CtKMS2Exception(result); }
		}
	}
	
	public final void setPINSound(boolean flag) throws CtKMS2Exception {
		CtKMS2Log.d(TAG, "setPINSound: " + flag);
		String sound = flag ? "true" : "false";
		try {
			// The cached value changes before the file write, so it holds for this process even if
			// saving fails.
			pinSound = sound;
			JSONObject obj = getConfig();
			obj.put("PINSound", pinSound);
			setConfig(obj);
		} catch (Exception e) {
			// Read and write failures, including the CtKMS2Exception from setConfig, are only
			// logged, so callers are not told when the setting failed to persist.
			CtKMS2Log.d(TAG, e.toString());
		}
	}
	
	public static final String getPINSound() {
		try {
			JSONObject obj = getConfig();
			// getString throws when the key is absent, and the catch then leaves the cached value,
			// "true" by default, unchanged.
			pinSound = obj.getString("PINSound");
		} catch (Exception e) {
			CtKMS2Log.d(TAG, e.toString());
		}
		CtKMS2Log.d(TAG, "getPINSound: " + pinSound);
		return pinSound;
	}

	public final void setPINPADMoving(boolean flag) throws CtKMS2Exception {
		CtKMS2Log.d(TAG, "setPINPADMoving: " + flag);
		String moving = flag ? "true" : "false";
		try {
			pinMoving = moving;
			JSONObject obj = getConfig();
			obj.put("PINPADMoving", pinMoving);
			setConfig(obj);
		} catch (Exception e) {
			CtKMS2Log.d(TAG, e.toString());
		}
	}
	
	public static final String getPINPADMoving() {
		try {
			JSONObject obj = getConfig();
			// As with the sound flag, a missing key leaves the cached value, which defaults to
			// "false".
			pinMoving = obj.getString("PINPADMoving");
		} catch (Exception e) {
			CtKMS2Log.d(TAG, e.toString());
		}
		CtKMS2Log.d(TAG, "getPINPADMoving: " + pinMoving);
		return pinMoving;
	}

	public final void setPINScrambling(boolean flag) throws CtKMS2Exception {
		CtKMS2Log.d(TAG, "setPINScrambling: " + flag);
		String scrambling = flag ? "true" : "false";
		try {
			pinScrambling = scrambling;
			JSONObject obj = getConfig();
			obj.put("PINScrambling", pinScrambling);
			setConfig(obj);
		} catch (Exception e) {
			CtKMS2Log.d(TAG, e.toString());
		}
	}
	
	public static final String getPINScrambling() {
		try {
			JSONObject obj = getConfig();
			// A missing key leaves the cached value, which defaults to "true".
			pinScrambling = obj.getString("PINScrambling");
		} catch (Exception e) {
			CtKMS2Log.d(TAG, e.toString());
		}
		CtKMS2Log.d(TAG, "getPINScrambling: " + pinScrambling);
		return pinScrambling;
	}
	
		
	public final void putMultipleCMDintoBuff_getKMS2LibVersion() {
		// Only stages the command; nothing is sent here, and each staging call replaces the
		// previously staged input.
		multipleCMD_Input = toByteArray_USHORT(0);
		multipleCMD_ExpectOutLen = 128;
	}
	
	public final void putMultipleCMDintoBuff_init() {
		multipleCMD_Input = toByteArray_USHORT(8);
		// An expected output length of 0 marks a command that returns no data.
		multipleCMD_ExpectOutLen = 0;
	}
	
	public final void putMultipleCMDintoBuff_checkAllKey() {
		multipleCMD_Input = toByteArray_USHORT(9);
		multipleCMD_ExpectOutLen = 0;
	}
	
	public final void putMultipleCMDintoBuff_checkKey(int keySet, int keyIndex) {
		ByteBuffer bb = ByteBuffer.allocate(2+2+2);
		bb.put(toByteArray_USHORT(10));
		bb.put(toByteArray_USHORT(keySet));
		bb.put(toByteArray_USHORT(keyIndex));
		multipleCMD_Input = bb.array();
		multipleCMD_ExpectOutLen = 0;
	}

	public final void putMultipleCMDintoBuff_deleteAllKey() {
		multipleCMD_Input = toByteArray_USHORT(11);
		multipleCMD_ExpectOutLen = 0;
	}
	
	public final void putMultipleCMDintoBuff_deleteKey(int keySet, int keyIndex) {
		ByteBuffer bb = ByteBuffer.allocate(2+2+2);
		bb.put(toByteArray_USHORT(12));
		bb.put(toByteArray_USHORT(keySet));
		bb.put(toByteArray_USHORT(keyIndex));
		multipleCMD_Input = bb.array();
		multipleCMD_ExpectOutLen = 0;
	}
	
	public final void putMultipleCMDintoBuff_swapKey(int keyLocationA_KeySet, int keyLocationA_KeyIndex, int keyLocationB_KeySet, int keyLocationB_KeyIndex) {
		ByteBuffer bb = ByteBuffer.allocate(2+2+2+2+2);
		bb.put(toByteArray_USHORT(14));
		bb.put(toByteArray_USHORT(keyLocationA_KeySet));
		bb.put(toByteArray_USHORT(keyLocationA_KeyIndex));
		bb.put(toByteArray_USHORT(keyLocationB_KeySet));
		bb.put(toByteArray_USHORT(keyLocationB_KeyIndex));
		multipleCMD_Input = bb.array();
		multipleCMD_ExpectOutLen = 0;
	}
	
	/**
	 * A successful batch keeps its output; any failure is reported as the fixed code 0x291A, not
	 * the original result.
	 */
	protected int parseMultipleCMDOutput(byte[] _multipleCMD_Output, int result) {
		if (result == 0) {
			multipleCMD_Output = _multipleCMD_Output;
			return 0;
		} else {
			return 0x0000291A;
		}
	}
}

/*
 * Bridges a Zebra scanner to a script callback. init registers this object as the SDK delegate
 * and, on a background thread, selects SNAPI mode, subscribes to appearance, session and barcode
 * events, and turns on detection. Appearance and session events store scannerInfo; disappearance
 * and termination clear it. startScanner records the callback name and starts an asynchronous
 * connection whose completion enables scanning. Each barcode becomes a call string passed to
 * onScanSuccess, after which scanning is disabled unless keepScannerEnabled is set.
 */
package vmos.vitamojo.common.scanner;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_MODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.exceptions.ScannerNotConnectedException;
import vmos.vitamojo.common.exceptions.ScannerNotEnabledException;

public abstract class ELOScanner implements IDcsSdkApiDelegate {

	protected abstract void onScanSuccess(String script, String tag);

	/**
	 * When true, scanning stays on after a barcode; startScanner resets it to false.
	 */
	public boolean keepScannerEnabled = false;
	public DCSScannerInfo scannerInfo;
	/**
	 * Name of the script function that receives scanned text; the barcode event calls it as
	 * name("data").
	 */
	public String successHandler;
	private final SDKHandler sdkHandler;
	/**
	 * Set by startScanner and consumed by the next connection task to finish.
	 */
	private boolean enableOnConnect = false;
	
	public ELOScanner(Activity app) {
		sdkHandler = new SDKHandler(app);
	}

    public void init() {
        sdkHandler.dcssdkSetDelegate(this);

        // scannerInfo stays null until a scanner appears after this setup, so connecting before
        // then fails.
        Thread sdkInitTask = new Thread(() -> {
            sdkHandler.dcssdkSetOperationalMode(DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);

            // Only these five event kinds are delivered; the image, video, binary and firmware
            // callbacks below are outside the mask.
            int notification_mask =
                    DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE       .value |
                            DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE    .value |
                            DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT    .value |
                            DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION      .value |
                            DCSSDK_EVENT.DCSSDK_EVENT_BARCODE             .value;

            sdkHandler.dcssdkSubsribeForEvents(notification_mask);
            sdkHandler.dcssdkEnableAvailableScannersDetection(true);
        });
        sdkInitTask.start();
    }

	public void startScanner(JSONObject arguments) throws Exception {
		try {
			// If "success" is missing, the JSONException is printed and both the old handler and
			// keepScannerEnabled keep their previous values.
			this.successHandler = arguments.get("success").toString();
			this.keepScannerEnabled = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set before connecting so the task's onPostExecute sees it.
		enableOnConnect = true;
		connectToScanner();
		// The connection runs asynchronously, so scanning is enabled once the connection task
		// has finished.
	}

	@Override
	public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID) {
    	final String barcodeScannedData = new String(barcodeData, StandardCharsets.UTF_8);
        System.out.println("barcodeScannedData : " + barcodeScannedData);
        Log.d("BARCODE_SCANNER", "dcssdkEventBarcode: "+ barcodeScannedData);

		// Escape the scanned data so it stays inside the script's string literal
		final String escapedData = barcodeScannedData.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		// Backslashes are escaped first so those added for quotes are not doubled again; handler
		// "onScan" with data a"b yields the script onScan("a\"b").
		onScanSuccess(this.successHandler + "(\"" + escapedData + "\")", "BARCODE SCAN SUCCESS");
        // Disable the scanner after a successful scan
		if(this.keepScannerEnabled != true) {
			try {
				// A failure to disable is printed, not rethrown, since the scan was already
				// delivered.
				enableScanning(false);
			} catch (Exception exception) {
				System.out.println(exception.getMessage());
			}
		}
        System.out.println();
    }

	private class ScannerConnectionTask extends AsyncTask<Void, Integer, Boolean>
	{
		private final int scannerId;

		public ScannerConnectionTask(int scannerId)
		{
			this.scannerId = scannerId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// Any result other than success, including a null handler, counts as failure.
			DCSSDK_RESULT result = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
			if(sdkHandler != null)
			{
				result = sdkHandler.dcssdkEstablishCommunicationSession(scannerId);
			}

			if(result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
			{
				return true;
			}
			else if(result == DCSSDK_RESULT.DCSSDK_RESULT_FAILURE)
			{
				return false;
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean bResult)
		{
			super.onPostExecute(bResult);
			// Cleared before enabling, so later connections do not enable scanning on their own.
			if (enableOnConnect) {
				enableOnConnect = false;
				try {
					enableScanning(true);
				} catch (Exception exception) {
					System.out.println(exception.getMessage());
				}
			}
		}

	};

    public void connectToScanner() throws Exception
    {
        try {

            // A null scannerInfo, when no scanner has appeared or it has since gone, throws here
            // and surfaces as ScannerNotConnectedException; the session itself opens later on the
            // task's background thread.
            ScannerConnectionTask connectToScanner = new ScannerConnectionTask(this.scannerInfo.getScannerID());
            connectToScanner.execute();
        } catch (Exception exception) {
			throw new ScannerNotConnectedException();
		}

    }

    public boolean enableScanning(Boolean enable) throws Exception {
		try {
			// Sends the enable or disable opcode for the current scanner with an empty int
			// argument; a non-success result returns false, while a null scannerInfo or an SDK
			// exception becomes ScannerNotEnabledException.
			DCSSDK_COMMAND_OPCODE m_OpCode = enable ? DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_SCAN_ENABLE : DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_SCAN_DISABLE;
			StringBuilder outXML = new StringBuilder();
			String inXML = "<inArgs>" +
					"<scannerID>" + this.scannerInfo.getScannerID() + "</scannerID>" +
					"<cmdArgs>" +
					"<arg-int></arg-int>" +
					"</cmdArgs>" +
					"</inArgs>";

			DCSSDK_RESULT result = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(m_OpCode, inXML, outXML , this.scannerInfo.getScannerID());
			if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
				return true;
			} else {
				return false;
			}
		} catch (Exception exception) {
			throw new ScannerNotEnabledException();
		}
	}

	@Override
	public void dcssdkEventScannerAppeared(DCSScannerInfo dcsScannerInfo) {
		// Only the most recently appeared scanner is kept, and later connect and enable calls
		// target it.
		this.scannerInfo = dcsScannerInfo;
		Log.d("BARCODE_SCANNER", "dcssdkEventScannerAppeared: " + this.scannerInfo.getScannerName() + ", " + this.scannerInfo.getScannerID() + ", " + this.scannerInfo.getConnectionType() + ", " + this.scannerInfo.isActive());

		System.out.println();
	}

	@Override
	public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo dcsScannerInfo) {
		this.scannerInfo = dcsScannerInfo;
		Log.d("BARCODE_SCANNER", "dcssdkEventCommunicationSessionEstablished: " + this.scannerInfo.getScannerName() + ", " + this.scannerInfo.getScannerID() + ", " + this.scannerInfo.getConnectionType() + ", " + this.scannerInfo.isActive());
		System.out.println();

	}

	@Override
	public void dcssdkEventScannerDisappeared(int i) {
		// After this, connect and enable calls fail until a scanner appears again.
		this.scannerInfo = null;
		Log.d("BARCODE_SCANNER", "dcssdkEventScannerDisappeared: " + i);
		System.out.println();
	}

	@Override
	public void dcssdkEventCommunicationSessionTerminated(int i) {
		this.scannerInfo = null;
		Log.d("BARCODE_SCANNER", "dcssdkEventCommunicationSessionTerminated: " + i);
		System.out.println();

	}

	@Override
	public void dcssdkEventImage(byte[] bytes, int i) {
		System.out.println();
	}

	@Override
	public void dcssdkEventVideo(byte[] bytes, int i) {

		System.out.println();
	}

	@Override
	public void dcssdkEventBinaryData(byte[] bytes, int i) {

		System.out.println();
	}

	@Override
	public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {

		System.out.println();
	}

	@Override
	public void dcssdkEventAuxScannerAppeared(DCSScannerInfo dcsScannerInfo, DCSScannerInfo dcsScannerInfo1) {

		System.out.println();
	}
}

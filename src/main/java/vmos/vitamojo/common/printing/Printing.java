/*
 * Drives a receipt printer through the Epson ePOS2 Printer object and reports results back to a
 * web page. print builds a PrintingObject from the page's JSON, connects when needed, buffers the
 * ticket text and sends it. The receive listener later runs the JavaScript success or error
 * handler named in the request. Connection and listener state live on the single Printer instance
 * and the listenerSet flag, so connectPrinter must run before commands are buffered. Targets
 * without "BT:" are disconnected after each job, and analytics events pass through trackEvent,
 * which first resolves and caches store and tenant ids for kiosk apps.
 */
package vmos.vitamojo.common.printing;

import android.app.Activity;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import vmos.vitamojo.common.R;
import vmos.vitamojo.common.exceptions.printing.ConnectPrinterException;
import vmos.vitamojo.common.exceptions.printing.SendDataToPrinterException;
import vmos.vitamojo.common.exceptions.printing.TicketBuildingFailed;
import vmos.vitamojo.common.objects.Configuration;
import vmos.vitamojo.common.objects.WebSettings;
import vmos.vitamojo.common.payment.JavaScriptPrintRunner;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.ThreadManager;
import vmos.vitamojo.common.utils.localStorage.LocalStorage;

public class Printing {
	/**
	 * Timeout in milliseconds passed to printer.sendData for every job, including drawer opening.
	 */
	private static final int PRINTDATA_TIMEOUT = 40000;
	/**
	 * Timeout in milliseconds passed to printer.connect.
	 */
	private static final int PRINTCONNECT_TIMEOUT = 60000;
	/**
	 * Pause in milliseconds between disconnect attempts in disconnectPrinter's retry loop.
	 */
	private static final int DISCONNECT_SLEEP_INTERVAL = 500;
	/**
	 * True while a receive listener is attached; set under the printer's monitor in
	 * createPrinterListener and cleared by disconnectPrinter.
	 */
	private boolean listenerSet = false;
	/**
	 * Cached ids for kiosk analytics; while either is null, trackEvent looks both up again, which
	 * resetUUIDs forces.
	 */
	private String storeUUID = null;
	private String tenantUUID = null;
	private final Printer printer;
	private JavaScriptPrintRunner javaScriptPrintRunner;
	private final Activity context;
	/**
	 * Replaceable through setPrinterData; the target is read again at each connect and result, but
	 * the Printer built in the constructor keeps the model chosen from the first settings.
	 */
	public WebSettings.PrinterSettings printerData;
	private final UsbDeviceChecker usbDeviceChecker;
	private final LocalStorage localStorage;
	private final Configuration configuration;

	public Printing(final Activity context, final WebSettings.PrinterSettings printerData, JavaScriptPrintRunner javaScriptPrintRunner, final LocalStorage localStorage, final Configuration configuration)  throws Exception{

		this.context = context;
		this.javaScriptPrintRunner = javaScriptPrintRunner;
		this.printerData = printerData;
		
	
		// Without a target, printer stays null; openDrawer checks for this and logOutput reports
		// it as NULL.
		if (this.printerData.getTarget() != null) {
			// The name "TM-L100" selects a different first constructor argument than every other
			// model name; both pass 0 as the second.
			if (Objects.equals(this.printerData.getName(), "TM-L100")) {
				this.printer = new Printer(28, 0, context);
			} else {
                this.printer = new Printer(1, 0, context);
			}
			
		} else {
			this.printer = null;
		}
		// The checker receives this instance so that its device events go through
		// trackAnalyticsEvent.
		this.usbDeviceChecker = new UsbDeviceChecker(context, this);
		this.localStorage = localStorage;
		this.configuration = configuration;

	}

	public void onDestroy() {
		disconnectPrinter();
	}

	public void setPrinterData(WebSettings.PrinterSettings printerData) {
		this.printerData = printerData;
	}

	/**
	 * Connects with no PrintingObject, so the listener installed for this job reports neither
	 * success nor failure to the page; only a pulse command is buffered before sending.
	 */
	public void openDrawer() throws Exception {
		
		connectPrinter(null);
		if (printer != null) {
			try {
				printer.clearCommandBuffer();
				printer.addPulse(-2, -2);
			} catch (Exception e) {
				throw new TicketBuildingFailed();
			}
		}
		sendDataToPrinter();
		try {
			// A null target ends here as a RuntimeException; Bluetooth targets stay connected, and
			// the listener also schedules its own disconnect when the result arrives.
			if (!printerData.getTarget().contains("BT:")) {
				disconnectPrinter();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A request missing any required key fails in the PrintingObject constructor and propagates.
	 * Failures while connecting, buffering or sending are caught and passed to printFailure with
	 * the exception's message, and the page's error handler runs. A successful send only means the
	 * job was handed over; the result arrives later through the listener.
	 */
	public void print(JSONObject object) throws Exception {
		PrintingObject printingObject = new PrintingObject(object, printerData);
		var dtxAction = DynatraceWrapper.getInstance().enterAction(DTXActionName.PRINTING.getAction()).reportEvent("print").reportValue(
				"print", printingObject.getJson().toString());
		trackAnalyticsEvent("PRINTING CLASS", printingObject.toMap());
		try {
			printTicket(printingObject);
		} catch (Exception e) {
			dtxAction.reportError("print", e);
			printFailure(printingObject, e.getMessage());
		}
	}

	/**
	 * Only one receive listener exists per printer, so the previous one is detached first and the
	 * new one captures this job's object, so the result is reported against the request that
	 * caused it.
	 */
	private void createPrinterListener(PrintingObject object) {
		// Remove existing listener before setting new one
		synchronized (printer) {
			if (listenerSet) {
				Log.d("Printing", "Removing existing listener before creating new one");
				printer.setReceiveEventListener(null);
				listenerSet = false;
			}
		}

		var dtxAction = DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTING.getAction()).reportEvent(
				"print_create_listener");
		printer.setReceiveEventListener((printerObject, code, status, printJobId) -> {
			// The shown text joins the SDK's result text for the code with the status description
			// on a second line; makeErrorMessage runs once for each part.
			var statusMessage = MessagesUtils.getCodeResult(code, makeErrorMessage(status), context) 
			+ "\n" + makeErrorMessage(status);
			if (!printerData.getTarget().contains("BT:")) {
				// The disconnect is handed to the printing executor instead of running inside the
				// SDK callback; its failures are only reported to the tracing action.
				ThreadManager.getPrintingExecutor().submit(()-> {
						try {
							disconnectPrinter();
						} catch (Exception e) {
							dtxAction.reportError("print_create_listener_disconnect", e);
						}
				});
			}

			// Only codes 0 and 32 count as success; any other code sends the status message to the
			// page's error handler, and a null object, as from openDrawer, reports nothing.
			if (code != 0 && code != 32) {
				if (object!=null) {
					dtxAction.reportValue("print_create_listener", statusMessage);
					printFailure(object, statusMessage);
				}
			} else {
				if (object!=null) {
					dtxAction.reportValue("print_create_listener", "success");
					printSuccess(object);
				}
			}
		});
		
			// The flag is set only after the listener is attached, so a later call knows to detach
			// it.
			synchronized (printer) {
				listenerSet = true;
			}
			dtxAction.leaveAction();

	}

	/**
	 * connectPrinter runs first so the listener for this object is in place before data is sent,
	 * and clearing the buffer drops commands left from an earlier job.
	 */
	private void printTicket(PrintingObject object) throws Exception {
		connectPrinter(object);
		printer.clearCommandBuffer();
		try {
			printer.addTextAlign(1);
			printer.addText(object.getTicket());
			printer.addFeedLine(2);
		} catch (Exception e) {
			// The SDK error is turned into a message, then replaced by TicketBuildingFailed, which
			// carries no cause.
			MessagesUtils.createExceptionMessage(e, "createReceiptData", context);
			throw new TicketBuildingFailed();
		}
		sendDataToPrinter();
	}


	/**
	 * Every failure, SDK error or otherwise, becomes SendDataToPrinterException without the
	 * original exception.
	 */
	private void sendDataToPrinter() throws SendDataToPrinterException {
		try {
			printer.sendData(PRINTDATA_TIMEOUT);
		} catch (Exception e) {
			throw new SendDataToPrinterException();
		}
	}

	/**
	 * Sends a connection error event with the order number ("N/A" without an object), the message
	 * and every printer setting, then queues a status snapshot through logOutput.
	 */
	private void logError(Exception e, PrintingObject printingObject) {
		var msg = MessagesUtils.createExceptionMessage(e, "connect", context);
		trackAnalyticsEvent("PRINT CONNECTION ERROR", new HashMap<>() {
			{
				put("orderNo", printingObject != null ? printingObject.getSerialNumber() : "N/A");
				put("error", msg);
				putAll(printerData.toMap());
			}
		});
		logOutput(printingObject, "PRINT ERROR outputLog");
	}

	/**
	 * Runs on the logging executor, so it reads the printer status after the caller moves on. If
	 * any status read throws, a single entry with the exception message replaces the details. The
	 * event carries one key, selectedPrinter, whose value is Arrays.toString of the entries, such
	 * as "[printer->T, order->N/A, printer->NULL]".
	 */
	private void logOutput(PrintingObject object, String eventName) {
		ThreadManager.getLoggingExecutor().submit(() -> {
			Object[] details;
			try {
				if (printer == null) {
					details = new Object[]{
							"printer->" + printerData.getTarget(),
							"order->" + (object != null ? object.getSerialNumber() : "N/A"),
							"printer->NULL",
					};
				} else {
					details = new Object[]{
							"printer->" + printerData.getTarget(),
							"order->" + (object != null ? object.getSerialNumber() : "N/A"),

							"connection->" + printer.getStatus().getConnection(),
							"online->" + printer.getStatus().getOnline(),
							"coverOpen->" + printer.getStatus().getCoverOpen(),
							"paper->" + printer.getStatus().getPaper(),
							"paperFeed->" + printer.getStatus().getPaperFeed(),
							"panelSwitch->" + printer.getStatus().getPanelSwitch(),
							"waitOnline->" + printer.getStatus().getWaitOnline(),
							"drawer->" + printer.getStatus().getDrawer(),
							"errorStatus->" + printer.getStatus().getErrorStatus(),
							"autoRecoverError->" + printer.getStatus().getAutoRecoverError(),
							"buzzer->" + printer.getStatus().getBuzzer(),
							"adapter->" + printer.getStatus().getAdapter(),
							"batteryLevel->" + printer.getStatus().getBatteryLevel(),
							"removalWaiting->" + printer.getStatus().getRemovalWaiting(),
							"unrecoverError->" + printer.getStatus().getUnrecoverError(),
					};
				}
			} catch (Exception e) {
				details = new Object[]{
						"printer->" + printerData.getTarget() + " fail to get printer details from epson sdk," + "exception:" + e.getMessage()
				};
			}
			var map = new HashMap<String, String>();
			map.put("selectedPrinter", Arrays.toString(details));
			trackAnalyticsEvent(eventName, map);
		});
	}
	
	/**
	 * Reads the cached connection and online fields. If either is 0, it connects first; otherwise
	 * it reuses the open connection, and both paths install a fresh listener. Any target
	 * containing "USB" is replaced by exactly "USB:". Status read failures and Epos2Exception from
	 * connect are logged and rethrown as ConnectPrinterException, while a null target fails in
	 * requireNonNull and propagates unchanged.
	 */
	private void connectPrinter(PrintingObject object) throws ConnectPrinterException {
		var dtxAction = DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTING.getAction()).reportEvent(
				"print_connect");

		int connection;
		int online;
		try {
			connection = printer.getStatus().getConnection();
			online = printer.getStatus().getOnline();
		} catch (Exception e) {
			dtxAction.reportError("print_connect_get", e).leaveAction();
			logError(e, object);
			throw new ConnectPrinterException();
		}

		if (connection == 0 || online == 0) {
			try {
				var target = printerData.getTarget();
				if (Objects.requireNonNull(target).contains("USB")) {
					target = "USB:";
				}
				printer.connect(target, PRINTCONNECT_TIMEOUT);
				printer.clearCommandBuffer();
				createPrinterListener(object);
			} catch (Epos2Exception e) {
				dtxAction.reportError("print_connect", e).leaveAction();
				logError(e, object);
				throw new ConnectPrinterException();
			}
		} else {
			createPrinterListener(object);
		}
		dtxAction.leaveAction();
	}

	/**
	 * Detaches the listener, then disconnects. Only an Epos2Exception with error status 6 repeats
	 * the loop, after a 500 ms sleep, with no limit on attempts. Any other failure is logged on
	 * the logging executor and ends after one try.
	 */
	public void disconnectPrinter() {
		var dtxAction = DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTING.getAction()).reportEvent(
				"print_disconnect");
		do {
	
			try {
				
				printer.setReceiveEventListener(null);
				listenerSet = false;
				printer.disconnect();
			} catch (final Exception e) {
				ThreadManager.getLoggingExecutor().submit(()-> {
						var msg = MessagesUtils.createExceptionMessage(e, "disconnect", context);
						var map = new HashMap<String, String>();
						map.put("error", msg);
						trackAnalyticsEvent("PRINTER DISCONNECT ERROR", map);
						dtxAction.reportError("print_disconnect: ", e);
				});
				// Only this error status is retried after a short pause
				if (e instanceof Epos2Exception && ((Epos2Exception) e).getErrorStatus() == 6) {
					try {
						Thread.sleep(DISCONNECT_SLEEP_INTERVAL);
					} catch (final Exception ignored) {
					}
					continue;
				}
			}
			break;
		} while (true);
		dtxAction.leaveAction();
	}

	/**
	 * Climbs to the root thread group, then enumerates into an array twice its active count,
	 * leaving room for threads started meanwhile. enumerate returns how many slots it filled, and
	 * only names containing "Epos" or "pool-", or starting with "Thread-", are logged.
	 */
	private void logNativeThreads() {
		ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		while (rootGroup.getParent() != null) {
			rootGroup = rootGroup.getParent();
		}

		// Get current threads
		Thread[] threads = new Thread[rootGroup.activeCount() * 2];
		int count = rootGroup.enumerate(threads);

		Log.d("Printing", "=== THREAD DEBUG ===");
		for (int i = 0; i < count; i++) {
			Thread t = threads[i];
			if (t == null)
				continue;

			String name = t.getName();
			if (name.contains("Epos") || name.contains("pool-") || name.startsWith("Thread-")) {
				Log.d("Printing", String.format(
						"Thread: %s, State: %s, Daemon: %s",
						name, t.getState(), t.isDaemon()));
			}
		}
		Log.d("Printing", "=== END THREAD DEBUG ===");
	}

	public void debugThreads() {
		ThreadManager.getLoggingExecutor().submit(this::logNativeThreads);
	}

	/**
	 * Appends localized texts in a fixed order for each matching status field, with no separator.
	 * For example, online 0 with cover open 1 yields the offline text directly followed by the
	 * cover-open text. An empty result means no check matched, and any exception appends
	 * "Unexpected printer error" to the text built so far.
	 */
	private String makeErrorMessage(PrinterStatusInfo status) {
		String msg = "";
		try {
			if (status.getOnline() == 0) {
				msg += context.getString(R.string.handlingmsg_err_offline);
			}
			if (status.getConnection() == 0) {
				msg += context.getString(R.string.handlingmsg_err_no_response);
			}
			if (status.getCoverOpen() == 1) {
				msg += context.getString(R.string.handlingmsg_err_cover_open);
			}
			if (status.getPaper() == 2) {
				msg += context.getString(R.string.handlingmsg_err_receipt_end);
			}
			if (status.getPaperFeed() == 1 || status.getPanelSwitch() == 1) {
				msg += context.getString(R.string.handlingmsg_err_paper_feed);
			}
			if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
				msg += context.getString(R.string.handlingmsg_err_autocutter);
				msg += context.getString(R.string.handlingmsg_err_need_recover);
			}
			if (status.getErrorStatus() == 3) {
				msg += context.getString(R.string.handlingmsg_err_unrecover);
			}
			if (status.getErrorStatus() == 4) {
				if (status.getAutoRecoverError() == 0) {
					msg += context.getString(R.string.handlingmsg_err_overheat);
					msg += context.getString(R.string.handlingmsg_err_head);
				}
				if (status.getAutoRecoverError() == 1) {
					msg += context.getString(R.string.handlingmsg_err_overheat);
					msg += context.getString(R.string.handlingmsg_err_motor);
				}
				if (status.getAutoRecoverError() == 2) {
					msg += context.getString(R.string.handlingmsg_err_overheat);
					msg += context.getString(R.string.handlingmsg_err_battery);
				}
				if (status.getAutoRecoverError() == 3) {
					msg += context.getString(R.string.handlingmsg_err_wrong_paper);
				}
			}
			if (status.getBatteryLevel() == 0) {
				msg += context.getString(R.string.handlingmsg_err_battery_real_end);
			}
			if (status.getRemovalWaiting() == 0) {
				msg += context.getString(R.string.handlingmsg_err_wait_removal);
			}
			if (status.getUnrecoverError() == 0
					|| status.getUnrecoverError() == 1) {
				msg += context.getString(R.string.handlingmsg_err_voltage);
			}
		} catch (Exception e) {
			msg += "Unexpected printer error";
		}
		return msg;
	}

	private void printFailure(PrintingObject object, String statusMessage) {
		var dtxAction = DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTING.getAction()).reportEvent(
				"print_failure");
		
			// Produces handler("PRINT FAILED","[v1, v2]","message"), where the second argument is
			// the collection string of the settings values; newlines become \n so the string
			// literal stays on one line.
			String script =
					object.getPrinterErrorHandler() + "(\"PRINT FAILED\",\""
							+ printerData.toMap().values()
							+ "\",\"" + statusMessage.replace("\n", "\\n") + "\")";

			javaScriptPrintRunner.triggerPostPrintingJS(script, true, "PRINT FAILED");

			// The failure event is built on the logging executor from a fresh map of the object
			// plus the failure message.
			ThreadManager.getLoggingExecutor().submit(() -> {
				var map = object.toMap();
				map.put("Failure Message", statusMessage);
				trackAnalyticsEvent("PRINT FAILED", map);
			});
			dtxAction.reportValue("print_failure", statusMessage).leaveAction();
		
	}

	private void printSuccess(PrintingObject object) {
		var dtxAction = DynatraceWrapper.getInstance().getAction(DTXActionName.PRINTING.getAction()).reportEvent(
				"print_success");
		
			// Same call shape as printFailure but with two arguments; a status snapshot is queued
			// afterwards.
			String script =
					object.getPrinterSuccessHandler() + "(\"PRINT SUCCESS\",\""
							+ printerData.toMap().values() + "\")";

			javaScriptPrintRunner.triggerPostPrintingJS(script, true, "PRINT SUCCESS");

			logOutput(object, "PRINT SUCCESS");
			dtxAction.leaveAction();

	}

	/**
	 * Public so that UsbDeviceChecker can send events through the same kiosk id handling.
	 */
	public void trackAnalyticsEvent(String eventName, Map<String, String> properties) {
		trackEvent(eventName, properties);
	}

	/**
	 * Clears both ids so that the next kiosk event looks them up again.
	 */
	public void resetUUIDs() {
		storeUUID = null;
		tenantUUID = null;
	}

	/**
	 * Kiosk apps add tenantUUID and storeUUID to the caller's map. On first use the lookup runs on
	 * the UI thread and the event is sent from the storage callback, outside this try. A missing
	 * store id is stored as "null", and the quotes of the JSON string the page stores are stripped
	 * from the tenant value.
	 */
	private void trackEvent(String eventName, Map<String, String> properties) {
		try {
			if (configuration.isAppKioskType()) {
				if (storeUUID == null || tenantUUID == null) {
					context.runOnUiThread(() -> {
						storeUUID = javaScriptPrintRunner.extractStoreUUID().orElse("null");

						localStorage.get("vm/tenantUUID", value -> {
							tenantUUID = value.replace("\"", "");
							properties.put("tenantUUID", tenantUUID);
							properties.put("storeUUID", storeUUID);
							doTrackEvent(eventName, properties);
						});
					});
				} else {
					properties.put("tenantUUID", tenantUUID);
					properties.put("storeUUID", storeUUID);
					doTrackEvent(eventName, properties);
				}
			} else {
				doTrackEvent(eventName, properties);
			}
		} catch (Exception e) {
			Log.e("AnalyticsError", "Failed to track event: " + eventName, e);
		}
	}

	/**
	 * Writes the event to the Android log only.
	 */
	private void doTrackEvent(String eventName, Map<String, String> properties) {
	
		Log.d("Analytics", "Tracking event: " + eventName + " with properties: " + properties);
	}

}

/*
 * Wraps two Android system binder services, looked up by name through the hidden ServiceManager,
 * in one client class whose public methods forward APN, Bluetooth, time, display, volume, Wi-Fi,
 * Ethernet, password, reset and mobile network requests. Public calls run initCheck first, which
 * reconnects when either proxy is null, and then call the matching ICtSettings method. Only
 * getAvailableNetworkList uses the INetworkSetting proxy. Most wrappers catch DeadObjectException,
 * reconnect through initialize(1) and repeat the call once. APN reads turn the service's string
 * maps into Apn or Apn2 objects, and the network scan text is parsed into OperationInfo entries.
 */
package CTOS;

import android.binder.ctsettings.ICtSettings;
import android.ctsettings.network.INetworkSetting;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtSettings {
	/**
	 * Used only for the constructor, initCheck and getAPIService logs. The wrappers log their
	 * errors under the literal "CtSettings" tag instead.
	 */
	private String TAG = "CtSetting SDK";
	/**
	 * Name looked up for the general settings proxy, iCtSettings.
	 */
	private static final String SERVICE_NAME = "android.binder.ctsettings";
	/**
	 * Name looked up for the network proxy, iNetworkSettings, which only the operator scan uses.
	 */
	private static final String SERVICE_NETWORK = "android.ctsettings.network";
	/**
	 * Stays null until a lookup of SERVICE_NAME succeeds. A failed lookup never sets it back to
	 * null, so an old proxy is kept until a later successful pass replaces it.
	 */
	private ICtSettings iCtSettings = null;
	private INetworkSetting iNetworkSettings = null;
	/**
	 * Scratch slot. getAPIService writes it and initialize or getAvailableNetworkList read it
	 * straight after, so each lookup must be followed at once by its asInterface call, before the
	 * next lookup overwrites it. No locks guard it or the two proxies.
	 */
	private IBinder binder = null;

	/**
	 * Construction never fails when the services are missing: the proxies stay null and the first
	 * public call retries through initCheck.
	 */
	public CtSettings() {
		// A count of 0 gives exactly one lookup pass, plus one 1 s sleep if either service is
		// absent or dead.
		initialize(0);
		Log.d(TAG, "version : 0.0.29");
	}

	/**
	 * Checks only for null proxies, not whether their binders are alive. A dead binder is noticed
	 * only when a remote call throws DeadObjectException in the caller's catch block.
	 */
	private void initCheck(String function) {
		Log.d(TAG, "Call " + function);
		if(iCtSettings == null || iNetworkSettings == null) {
			// A count of 30 allows up to 31 passes, each failed one followed by a 1 s sleep, so
			// the calling thread can block for about 31 s when a service never appears.
			initialize(30);
		}
	}

	/**
	 * Runs count + 1 lookup passes at most. With count 1: the test sees 1 and lowers it to 0 for
	 * the first pass, sees 0 and lowers it to -1 for the second, then sees -1 and breaks. A
	 * negative count runs no pass.
	 */
	private void initialize(int count) {
		while(true) {
			if(count>=0) {
				count--;
			} else {
				break;
			}
			// Both services are looked up on every pass, even if a proxy already exists, so a
			// reconnect replaces both proxies whenever the lookups succeed.
			if(getAPIService(SERVICE_NAME)==0) {
				// Must come directly after the lookup above, because the next getAPIService call
				// clears and rewrites binder.
				iCtSettings = ICtSettings.Stub.asInterface(binder);
			}
			if(getAPIService(SERVICE_NETWORK)==0) {
				iNetworkSettings = INetworkSetting.Stub.asInterface(binder);
			}
			
			// Stops as soon as both proxies exist and their binders are alive, so a reconnect with
			// both services up costs no sleep.
			if((iCtSettings != null) && (iNetworkSettings != null)
					&& iCtSettings.asBinder().isBinderAlive() && iNetworkSettings.asBinder().isBinderAlive()) {
				break;
			}
	
			// An interrupt ends the loop and is kept on the thread.
			try {
				// The sleep also follows the last allowed pass, so initialize(1) with a service
				// still down costs about 2 s before returning.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}

	}

	/**
	 * Returns 0 with binder set when the named service is registered, and -1 with binder null
	 * otherwise. The binder field carries the result, not the return value.
	 */
	private int getAPIService(String serviceName){
		try {
			// Cleared first so that a failed lookup cannot leave the previous service's binder in
			// place and be mistaken for success.
			binder = null;
			// ServiceManager is a hidden API, so it is reached through reflection
			Object serviceManager = new Object();
			Method s = Class.forName("android.os.ServiceManager").getMethod("getService",String.class);
			// getService is static, so the receiver passed to invoke is ignored. A null result
			// leads to -1 below, like any exception does.
			binder = (IBinder) s.invoke(serviceManager,new String(serviceName));
		} catch (Exception e) {
			// Any reflection failure, such as a missing class or method, denied access or an error
			// inside the call, is only logged and reported as -1.
			Log.d(TAG, e.toString());
		}
		if(binder != null) {
			Log.d(TAG, "Find CtSettings Binder " + serviceName);
			return 0;
		} else {
			Log.d(TAG, "CtSettings Service is null " + serviceName);
			return -1;
		}
	}

	/**
	 * The string form of setApn returns the service's reply text unchanged.
	 */
	public String setApn(String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException {
		try {
			initCheck("setApn");
			// Shared wrapper pattern: call once. On DeadObjectException, reconnect with
			// initialize(1), which runs up to two lookup passes, then repeat the call a single
			// time. Any other RemoteException, or a second DeadObjectException from the retry,
			// reaches the caller.
			return iCtSettings.setApn(name, apn, user, password, server, authtype, type, mcc, mnc);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			// If the service is still down after reconnecting, the old proxy is kept, so the retry
			// below fails again on the dead binder and the exception goes to the caller.
			initialize(1);
			return iCtSettings.setApn(name, apn, user, password, server, authtype, type, mcc, mnc);
		}
	}

	/**
	 * Unlike getApn(int, String), this overload returns the service text as is, with no parsing.
	 */
	public String getApn(String apn, String mvnotype) throws RemoteException {
		try {
			initCheck("getApn");
			return iCtSettings.getApn(apn, mvnotype);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getApn(apn, mvnotype);
		}
	}

	/**
	 * Maps an Apn object to the flat setApn2 argument list. getApn(int, String) performs the
	 * reverse mapping.
	 */
	public int setApn(int simslot, Apn apn) throws RemoteException {
		try {
			initCheck("setApn");
			// authtype goes over as text through String.valueOf, so 1 is sent as "1". getApn turns
			// it back with Integer.parseInt, which keeps the number across a round trip.
			return iCtSettings.setApn2(simslot, apn.getName(), apn.getApn(), apn.getUser(), apn.getPassword(), apn.getServer(), String.valueOf(apn.getAuthtype()), apn.getType(), apn.getMcc(), apn.getMnc());
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setApn2(simslot, apn.getName(), apn.getApn(), apn.getUser(), apn.getPassword(), apn.getServer(), String.valueOf(apn.getAuthtype()), apn.getType(), apn.getMcc(), apn.getMnc());
		}
	}

	/**
	 * A remote failure is rethrown. Any other exception, cast or parse, is swallowed: the caller
	 * then gets a blank Apn, as for a name the service does not know. A missing "authtype" key
	 * makes parseInt throw, so it also yields a blank Apn.
	 */
	public Apn getApn(int simslot, String name) throws RemoteException {
		// Sits outside the try, so only the remote call and the mapping below are covered by the
		// two catch blocks.
		initCheck("getApn");
		try {
			HashMap<String, String> apncontent = (HashMap<String, String>) iCtSettings.getApn2(simslot, name);
			Apn apn = new Apn();
			// A missing string key only leaves that field null, because get returns null for an
			// absent key. Only authtype must be present.
			apn.setName(apncontent.get("name"));
			apn.setApn(apncontent.get("apn"));
			apn.setUser(apncontent.get("user"));
			apn.setPassword(apncontent.get("password"));
			apn.setServer(apncontent.get("server"));
			apn.setType(apncontent.get("type"));
			apn.setMcc(apncontent.get("mcc"));
			apn.setMnc(apncontent.get("mnc"));
			apn.setAuthtype(Integer.parseInt(apncontent.get("authtype")));
			return apn;
		} catch (RemoteException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			throw e;
		} catch (Exception e) {
			Log.e("CtSettings", e.toString());
			// Also reconnects after a cast or parse error. When both services are alive this is
			// one pass with no sleep, but about 2 s when one is down.
			initialize(1);
			return new Apn();
		}
	}

	/**
	 * Like setApn(int, Apn), but bearer is also sent as text, and the extra proxy, MMS, protocol
	 * and MVNO fields go to setApn3.
	 */
	public int setApn3(int simslot, Apn2 apn) throws RemoteException {
		try {
			initCheck("setApn3");
			return iCtSettings.setApn3(simslot, apn.getName(), apn.getApn(), apn.getUser(), apn.getPassword(), apn.getServer(), String.valueOf(apn.getAuthtype()), apn.getType(), apn.getMcc(), apn.getMnc(), apn.getProxy(), apn.getPort(), apn.getMmsc(), apn.getMms_proxy(), apn.getMms_port(), apn.getApn_protocol(), apn.getApn_roaming_protocol(), apn.getApn_switch(), String.valueOf(apn.getBearer()), apn.getMvno_type(), apn.getMvno_value());
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setApn3(simslot, apn.getName(), apn.getApn(), apn.getUser(), apn.getPassword(), apn.getServer(), String.valueOf(apn.getAuthtype()), apn.getType(), apn.getMcc(), apn.getMnc(), apn.getProxy(), apn.getPort(), apn.getMmsc(), apn.getMms_proxy(), apn.getMms_port(), apn.getApn_protocol(), apn.getApn_roaming_protocol(), apn.getApn_switch(), String.valueOf(apn.getBearer()), apn.getMvno_type(), apn.getMvno_value());
		}
	}

	/**
	 * Same error handling as getApn(int, String): a remote failure is rethrown, any other failure
	 * gives a blank Apn2. Both "authtype" and "bearer" must be present and numeric, or the whole
	 * result is blank.
	 */
	public Apn2 getApn3(int simslot, String name) throws RemoteException {
		initCheck("getApn3");
		try {
			// The map must use the keys read below. Several key names differ from the Apn2 setter
			// names, so both sides have to stay in step when either is renamed.
			HashMap<String, String> apncontent = (HashMap<String, String>) iCtSettings.getApn3(simslot, name);
			Apn2 apn = new Apn2();
			apn.setName(apncontent.get("name"));
			apn.setApn(apncontent.get("apn"));
			apn.setUser(apncontent.get("user"));
			apn.setPassword(apncontent.get("password"));
			apn.setServer(apncontent.get("server"));
			apn.setType(apncontent.get("type"));
			apn.setMcc(apncontent.get("mcc"));
			apn.setMnc(apncontent.get("mnc"));
			apn.setAuthtype(Integer.parseInt(apncontent.get("authtype")));
			apn.setProxy(apncontent.get("proxy"));
			apn.setPort(apncontent.get("port"));
			apn.setMmsc(apncontent.get("mmsc"));
			// Key "mmsproxy" fills mms_proxy, and "mmsport" on the next line fills mms_port.
			apn.setMms_proxy(apncontent.get("mmsproxy"));
			apn.setMms_port(apncontent.get("mmsport"));
			apn.setApn_protocol(apncontent.get("protocol"));
			apn.setApn_roaming_protocol(apncontent.get("roaming_protocol"));
			// The "carrier_enabled" entry is stored as apn_switch, the same field setApn3 sends
			// through getApn_switch.
			apn.setApn_switch(apncontent.get("carrier_enabled"));
			apn.setBearer(Integer.parseInt(apncontent.get("bearer")));
			apn.setMvno_type(apncontent.get("mvno_type"));
			// The "mvno_match_data" entry becomes mvno_value.
			apn.setMvno_value(apncontent.get("mvno_match_data"));
			return apn;
		} catch (RemoteException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			throw e;
		} catch (Exception e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return new Apn2();
		}
	}

	/**
	 * Deletes by name alone. Unlike selectApn and the int-based APN reads, no SIM slot is passed.
	 */
	public int deleteApn(String name) throws RemoteException {
		try {
			initCheck("deleteApn");
			return iCtSettings.deleteApn(name);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.deleteApn(name);
		}
	}

	/**
	 * Same error handling as getApn(int, String). A remote failure is rethrown; a blank Apn is
	 * returned when the authtype parse fails.
	 */
	public Apn getCurrentApn(int simslot) throws RemoteException {
		initCheck("getCurrentApn");
		try {
			// Reads the same key set as getApn(int, String), so a key change in the service has to
			// be made in both mappings.
			HashMap<String, String> apncontent = (HashMap<String, String>) iCtSettings.getCurrentApnContent(simslot);
			Apn apn = new Apn();
			apn.setName(apncontent.get("name"));
			apn.setApn(apncontent.get("apn"));
			apn.setUser(apncontent.get("user"));
			apn.setPassword(apncontent.get("password"));
			apn.setServer(apncontent.get("server"));
			apn.setType(apncontent.get("type"));
			apn.setMcc(apncontent.get("mcc"));
			apn.setMnc(apncontent.get("mnc"));
			apn.setAuthtype(Integer.parseInt(apncontent.get("authtype")));
			return apn;
		} catch (RemoteException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			throw e;
		} catch (Exception e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return new Apn();
		}
	}

	/**
	 * One remote call fetches the names, then one more remote call per name. A name whose lookup
	 * fails remotely makes the whole call throw; one that fails to parse adds a blank Apn.
	 */
	public List<Apn> getApnList(int simslot) throws RemoteException {
		List<String> name;
		try {
			initCheck("getApnList");
			// A single remote call returns the APN names for the slot. The entries are fetched one
			// by one below.
			name = iCtSettings.getApnList(simslot);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			// The name list is fetched again after reconnecting, not reused from the failed call.
			name = iCtSettings.getApnList(simslot);
		}
		// One Apn per name, in the order the service lists them. A name listed twice is fetched
		// and added twice, and an empty name list gives an empty result.
		List<Apn> apn = new ArrayList<Apn>();
		for(String ele:name) {
			// getApn swallows all but remote errors, so one bad entry never aborts the loop.
			apn.add(getApn(simslot, ele));
		}
		return apn;
	}

	public boolean selectApn(int simslot, String name) throws RemoteException {
		try {
			initCheck("selectApn");
			return iCtSettings.selectApn(simslot, name);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.selectApn(simslot, name);
		}
	}

	/**
	 * The remote call is made for its effect only; this wrapper returns nothing to the caller.
	 */
	public void getBluetoothState() throws RemoteException {
		try {
			initCheck("getBluetoothState");
			iCtSettings.getBluetoothState();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.getBluetoothState();
		}
	}

	public void openBluetooth() throws RemoteException {
		try {
			initCheck("openBluetooth");
			iCtSettings.openBluetooth();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.openBluetooth();
		}
	}

	public void closeBluetooth() throws RemoteException {
		try {
			initCheck("closeBluetooth");
			iCtSettings.closeBluetooth();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.closeBluetooth();
		}
	}

	/**
	 * The device address is passed through unchecked, and the service's reply text is returned as
	 * is.
	 */
	public String bondBtDevice(String address) throws RemoteException {
		try {
			initCheck("bondBtDevice");
			return iCtSettings.bondBtDevice(address);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.bondBtDevice(address);
		}
	}

	public String connectBtDevice(String address, String profile)
			throws RemoteException {
		try {
			initCheck("connectBtDevice");
			return iCtSettings.connectBtDevice(address, profile);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.connectBtDevice(address, profile);
		}
	}

	/**
	 * Takes no address, so the service chooses which connection to drop.
	 */
	public String disConnectBtDevice() throws RemoteException {
		try {
			initCheck("disConnectBtDevice");
			return iCtSettings.disConnectBtDevice();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.disConnectBtDevice();
		}
	}

	public void setBluetoothBle(boolean enable) throws RemoteException {
		try {
			initCheck("setBluetoothBle");
			iCtSettings.setBluetoothBle(enable);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setBluetoothBle(enable);
		}
	}
	
	public void setBluetoothJustwork(boolean enable) throws RemoteException {
		try {
			initCheck("setBluetoothJustwork");
			iCtSettings.setBluetoothJustwork(enable);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setBluetoothJustwork(enable);
		}
	}

	/**
	 * The time text comes straight from the service, with no parsing here.
	 */
	public String getSystemTime() throws RemoteException {
		try {
			initCheck("getSystemTime");
			return iCtSettings.getSystemTime();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getSystemTime();
		}
	}

	/**
	 * No range check is made here: every field, including whichever month base the service
	 * expects, is passed on unchanged.
	 */
	public String setSystemTime(int year, int month, int day, int hour,
                                int minute, int second) throws RemoteException {
		try {
			initCheck("setSystemTime");
			return iCtSettings.setSystemTime(year, month, day, hour, minute,
					second);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings
					.setSystemTime(year, month, day, hour, minute, second);
		}
	}

	public String getSystemZone() throws RemoteException {
		try {
			initCheck("getSystemZone");
			return iCtSettings.getSystemZone();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getSystemZone();
		}
	}

	/**
	 * The zone string is forwarded as given. Its format is checked, if at all, by the service.
	 */
	public String setSystemZone(String zone) throws RemoteException {
		try {
			initCheck("setSystemZone");
			return iCtSettings.setSystemZone(zone);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setSystemZone(zone);
		}
	}

	public String set24HourFormat(boolean format) throws RemoteException {
		try {
			initCheck("set24HourFormat");
			return iCtSettings.set24HourFormat(format);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.set24HourFormat(format);
		}
	}

	/**
	 * Hour and minute are forwarded unchecked, so values such as 25 or 61 reach the service.
	 */
	public String setAutoRebootTime(int hour, int minute)
			throws RemoteException {
		try {
			initCheck("setAutoRebootTime");
			return iCtSettings.setAutoRebootTime(hour, minute);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setAutoRebootTime(hour, minute);
		}
	}
	
	public int getBrightness() throws RemoteException {
		try {
			initCheck("getBrightness");
			return iCtSettings.getBrightness();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getBrightness();
		}
	}

	/**
	 * No clamping of the brightness value happens here.
	 */
	public String setBrightness(int brightness) throws RemoteException {
		try {
			initCheck("setBrightness");
			return iCtSettings.setBrightness(brightness);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setBrightness(brightness);
		}
	}

	public int getScreenTimeout() throws RemoteException {
		try {
			initCheck("getScreenTimeout");
			return iCtSettings.getScreenTimeout();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getScreenTimeout();
		}
	}

	/**
	 * The timeout is forwarded as a bare int. Its unit is defined by the service.
	 */
	public String setScreenTimeOut(int timeout) throws RemoteException {
		try {
			initCheck("setScreenTimeOut");
			return iCtSettings.setScreenTimeOut(timeout);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setScreenTimeOut(timeout);
		}
	}

	/**
	 * The three flags always travel together, so changing one means also passing the current state
	 * of the other two.
	 */
	public String setNavigation(boolean bar, boolean home, boolean back)
			throws RemoteException {
		try {
			initCheck("setNavigation");
			return iCtSettings.setNavigation(bar, home, back);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setNavigation(bar, home, back);
		}
	}

	public int getMediaVolume() throws RemoteException {
		try {
			initCheck("getMediaVolume");
			return iCtSettings.getMediaVolume();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getMediaVolume();
		}
	}

	/**
	 * Volume setters return nothing, so success can only be confirmed by reading the volume back
	 * with the matching getter.
	 */
	public void setMediaVolume(int volume) throws RemoteException {
		try {
			initCheck("setMediaVolume");
			iCtSettings.setMediaVolume(volume);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setMediaVolume(volume);
		}
	}

	public int getRingVolume() throws RemoteException {
		try {
			initCheck("getRingVolume");
			return iCtSettings.getRingVolume();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getRingVolume();
		}
	}

	/**
	 * Same void pattern as setMediaVolume, for the ring stream.
	 */
	public void setRingVolume(int volume) throws RemoteException {
		try {
			initCheck("setRingVolume");
			iCtSettings.setRingVolume(volume);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setRingVolume(volume);
		}
	}

	public int getAlarmVolume() throws RemoteException {
		try {
			initCheck("getAlarmVolume");
			return iCtSettings.getAlarmVolume();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getAlarmVolume();
		}
	}

	/**
	 * Same void pattern, for the alarm stream.
	 */
	public void setAlarmVolume(int volume) throws RemoteException {
		try {
			initCheck("setAlarmVolume");
			iCtSettings.setAlarmVolume(volume);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setAlarmVolume(volume);
		}
	}

	public int getNotificationVolume() throws RemoteException {
		try {
			initCheck("getNotificationVolume");
			return iCtSettings.getNotificationVolume();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getNotificationVolume();
		}
	}

	/**
	 * Same void pattern, for the notification stream.
	 */
	public void setNotificationVolume(int volume) throws RemoteException {

		try {
			initCheck("setNotificationVolume");
			iCtSettings.setNotificationVolume(volume);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setNotificationVolume(volume);
		}
	}

	public void openWifi() throws RemoteException {
		try {
			initCheck("openWifi");
			iCtSettings.openWifi();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.openWifi();
		}
	}

	public void closeWifi() throws RemoteException {
		try {
			initCheck("closeWifi");
			iCtSettings.closeWifi();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.closeWifi();
		}
	}

	/**
	 * isHidden is an int flag, not a boolean, and is passed through as given.
	 */
	public String setDhcpWifi(String ssid, String password, int isHidden)
			throws RemoteException {
		try {
			initCheck("setDhcpWifi");
			return iCtSettings.setDhcpWifi(ssid, password, isHidden);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setDhcpWifi(ssid, password, isHidden);
		}
	}

	/**
	 * The overload that adds a name routes to setDhcpWifi2, and the three-argument form routes to
	 * setDhcpWifi.
	 */
	public String setDhcpWifi(String ssid, String password, String name, int isHidden)
			throws RemoteException {
		try {
			initCheck("setDhcpWifi");
			return iCtSettings.setDhcpWifi2(ssid, password, name, isHidden);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setDhcpWifi2(ssid, password, name, isHidden);
		}
	}

	/**
	 * Addresses, prefix and DNS servers are plain strings with no format check on this side.
	 */
	public String setStaticWifi(String ssid, String password, int isHidden,
                                String ipAddress, String prefix, String gateway, String dns1,
                                String dns2) throws RemoteException {
		try {
			initCheck("setStaticWifi");
			return iCtSettings.setStaticWifi(ssid, password, isHidden, ipAddress,prefix, gateway, dns1, dns2);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setStaticWifi(ssid, password, isHidden, ipAddress,prefix, gateway, dns1, dns2);
		}
	}

	/**
	 * The version with a name goes to setStaticWifi2. The rest of its arguments match the overload
	 * above.
	 */
	public String setStaticWifi(String ssid, String password, String name, int isHidden,
			String ipAddress, String prefix, String gateway, String dns1,
			String dns2) throws RemoteException {
		try {
			initCheck("setStaticWifi");
			return iCtSettings.setStaticWifi2(ssid, password, name, isHidden, ipAddress,prefix, gateway, dns1, dns2);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setStaticWifi2(ssid, password, name, isHidden, ipAddress,prefix, gateway, dns1, dns2);
		}
	}

	/**
	 * Returns the service's raw Map unchanged, with key and value types left unchecked.
	 */
	public Map getWifiConfig() throws RemoteException {
		try {
			initCheck("getWifiConfig");
			return iCtSettings.getWifiConfig();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getWifiConfig();
		}
	}

	public void setHostname(String name) throws RemoteException {
		try {
			initCheck("setHostname");
			iCtSettings.setHostname(name);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.setHostname(name);
		}
	}

	public String getHostname() throws RemoteException {
		try {
			initCheck("getHostname");
			return iCtSettings.getHostname();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getHostname();
		}
	}

    /**
     * Same retry pattern as the other wrappers. The state is an int whose meaning is set by the
     * service.
     */
    public String setEth(int state) throws RemoteException {
        try {
            initCheck("setEth");
            return iCtSettings.setEth(state);
        } catch (DeadObjectException e) {
            Log.e("CtSettings", e.toString());
            initialize(1);
            return iCtSettings.setEth(state);
        }

    }



	public int setDHCPEth(String ethName) throws RemoteException {
		try {
			initCheck("setDHCPEth");
			return iCtSettings.setDHCPEth(ethName);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setDHCPEth(ethName);
		}
	}

	/**
	 * Static Ethernet settings go over as strings for the named interface, the same way as the
	 * static Wi-Fi calls.
	 */
	public int setStaticEth(String ethName, String ipAddress, String prefix, String gateway, String dns1,
			String dns2) throws RemoteException {
		try {
			initCheck("setStaticEth");
			return iCtSettings.setStaticEth(ethName, ipAddress, prefix, gateway, dns1, dns2);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setStaticEth(ethName, ipAddress, prefix, gateway, dns1, dns2);
		}
	}

	/**
	 * Raw Map from the service, as with getWifiConfig.
	 */
	public Map getEthConfig() throws RemoteException {
		try {
			initCheck("getEthConfig");
			return iCtSettings.getEthConfig();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getEthConfig();
		}
	}

	public boolean getDebugModeState() throws RemoteException {
		try {
			initCheck("getDebugModeState");
			return iCtSettings.getDebugModeState();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getDebugModeState();
		}
	}

	public String setDebugModeState(boolean enable) throws RemoteException {
		try {
			initCheck("setDebugModeState");
			return iCtSettings.setDebugModeState(enable);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setDebugModeState(enable);
		}
	}

	public int getBatteryThreshold() throws RemoteException {
		try {
			initCheck("getBatteryThreshold");
			return iCtSettings.getBatteryThreshold();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getBatteryThreshold();
		}
	}

	public String setBatteryThreshold(int threshold) throws RemoteException {
		try {
			initCheck("setBatteryThreshold");
			return iCtSettings.setBatteryThreshold(threshold);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setBatteryThreshold(threshold);
		}
	}

	/**
	 * Both passwords and the type and limits strings are forwarded as plain strings. The boolean
	 * reply is the only success signal.
	 */
	public boolean setLoginPassword(String current, String newpassword,
			String type, String limits) throws RemoteException {
		try {
			initCheck("setLoginPassword");
			return iCtSettings.setLoginPassword(current, newpassword, type,
					limits);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setLoginPassword(current, newpassword, type,
					limits);
		}
	}

	public boolean setUserPassword(String current, String newpassword) throws RemoteException {
		try {
			initCheck("setUserPassword");
			return iCtSettings.setUserPassword(current, newpassword);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setUserPassword(current, newpassword);
		}
	}

	public boolean setFactoryPassword(String current, String newpassword) throws RemoteException {
		try {
			initCheck("setFactoryPassword");
			return iCtSettings.setFactoryPassword(current, newpassword);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setFactoryPassword(current, newpassword);
		}
	}

	public String setDefaultApp(String packagename) throws RemoteException {
		try {
			initCheck("setDefaultApp");
			return iCtSettings.setDefaultApp(packagename);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setDefaultApp(packagename);
		}
	}
	
	public String getDefaultApp() throws RemoteException {
		try {
			initCheck("getDefaultApp");
			return iCtSettings.getDefaultApp();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getDefaultApp();
		}
	}

	/**
	 * The no-argument form calls the remote factoryReset, while the int overload below calls
	 * factoryReset2.
	 */
	public String factoryReset() throws RemoteException {
		try {
			initCheck("factoryReset");
			return iCtSettings.factoryReset();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.factoryReset();
		}
	}

	public String factoryReset(int type) throws RemoteException {
		// Only types 0 and 1 reach the service. For example, a type of 2 returns "Error parameter"
		// at once, with no initCheck and no remote call.
		if((type==0)||(type==1)) {
			try {
				initCheck("factoryReset");
				return iCtSettings.factoryReset2(type);
			} catch (DeadObjectException e) {
				Log.e("CtSettings", e.toString());
				initialize(1);
				return iCtSettings.factoryReset2(type);
			}
		} else {
			return "Error parameter";
		}
	}

	/**
	 * The mode is forwarded as an int with no check on this side.
	 */
	public String virtualKeyboard(int mode) throws RemoteException {
		try {
			initCheck("virtualKeyboard");
			return iCtSettings.virtualKeyboard(mode);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.virtualKeyboard(mode);
		}
	}

	public boolean setLanguage(String language, String country)
			throws RemoteException {
		try {
			initCheck("setLanguage");
			return iCtSettings.setLanguage(language, country);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setLanguage(language, country);
		}
	}

	/**
	 * Sets host, backup host, auto-time and interval in one call. setNTPServer, setNTPIntervalTime
	 * and setNTPAutoUpdateTime below each send one of these parts.
	 */
	public int setNTPSetting(String host, String backupHost, boolean autotime, int time)
			throws RemoteException {
		try {
			initCheck("setNTPSetting");
			return iCtSettings.setNTPSetting(host, backupHost, autotime, time);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setNTPSetting(host, backupHost, autotime, time);
		}
	}

	public String screenLock(boolean lock) throws RemoteException {
		try {
			initCheck("screenLock");
			return iCtSettings.screenLock(lock);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.screenLock(lock);
		}
	}

	public String openBatteryPercentage(boolean open) throws RemoteException {
		try {
			initCheck("openBatteryPercentage");
			return iCtSettings.openBatteryPercentage(open);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.openBatteryPercentage(open);
		}
	}
	
	public boolean getUserPasswordState() throws RemoteException {
		try {
			initCheck("getUserPasswordState");
			return iCtSettings.getUserPasswordState();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getUserPasswordState();
		}
	}

	public String setUserPasswordState(boolean open) throws RemoteException {
		try {
			initCheck("setUserPasswordState");
			return iCtSettings.setUserPasswordState(open);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setUserPasswordState(open);
		}
	}
	
	public int setNTPServer(String host, String backupHost) 
			throws RemoteException {
		try {
			initCheck("setNTPServer");
			return iCtSettings.setNTPServer(host, backupHost);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setNTPServer(host, backupHost);
		}
	}

	public int setNTPIntervalTime(int minutes) 
			throws RemoteException {
		try {
			initCheck("setNTPIntervalTime");
			return iCtSettings.setNTPIntervalTime(minutes);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setNTPIntervalTime(minutes);
		}
	}
	
	public int setNTPAutoUpdateTime(boolean auto) 
			throws RemoteException {
		try {
			initCheck("setNTPAutoUpdateTime");
			return iCtSettings.setNTPAutoUpdateTime(auto);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setNTPAutoUpdateTime(auto);
		}
	}

	public boolean setStatusBar(boolean status) throws RemoteException {
		try {
			initCheck("setStatusBar");
			return iCtSettings.setStatusBar(status);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setStatusBar(status);
		}
	}

	/**
	 * Unlike the other wrappers, this one turns a false reply into an Exception with the text
	 * "Operator Numeric fail", which is why it declares the broad Exception type.
	 */
	public void setNetworkSelectionMode(int sim, boolean automatic, String numeric) throws Exception {
		try {
			initCheck("setNetworkSelectionMode");
			if(!iCtSettings.setNetworkSelectionMode(sim, automatic, numeric)) {
				throw new Exception("Operator Numeric fail");
			}
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			if(!iCtSettings.setNetworkSelectionMode(sim, automatic, numeric)) {
				throw new Exception("Operator Numeric fail");
			}
		}
	}

	public boolean setAirplaneMode(boolean open) throws RemoteException {
		try {
			initCheck("setAirplaneMode");
			return iCtSettings.setAirplaneMode(open);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setAirplaneMode(open);
		}
	}

  public String setLockPattern(int type, String name) throws RemoteException {
  		try {
			initCheck("setLockPattern");
			return iCtSettings.setLockPattern(type, name);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setLockPattern(type, name);
		}
  }

  /**
   * The public name differs from the remote one: this wrapper calls getLockPattern.
   */
  public int getCurrentLockPattern() throws RemoteException {
  		try {
			initCheck("getCurrentLockPattern");
			return iCtSettings.getLockPattern();
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.getLockPattern();
		}
  }

	public boolean setLocation(boolean open) throws RemoteException {
		try {
			initCheck("setLocation");
			return iCtSettings.setLocation(open);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setLocation(open);
		}
	}

	public boolean setDataRoaming(boolean enable) throws RemoteException {
		try {
			initCheck("setDataRoaming");
			return iCtSettings.setDataRoaming(enable);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setDataRoaming(enable);
		}
	}

	public boolean setMobileDataEnabled(boolean enable) throws RemoteException {
		try {
			initCheck("setMobileDataEnabled");
			return iCtSettings.setMobileDataEnabled(enable);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setMobileDataEnabled(enable);
		}
	}

	/**
	 * Starts an operator scan on the network proxy, then polls its result text. The text is parsed
	 * when it arrives, or the call throws on timeout. On DeadObjectException it reconnects and
	 * returns an empty list without retrying.
	 */
	public List<OperationInfo> getAvailableNetworkList(int sim) throws Exception {
		try {
			initCheck("getAvailableNetworkList");
			// If the network proxy is still null after initCheck, one more lookup is tried and an
			// empty list is returned, so the caller must call again to scan.
			if(iNetworkSettings!=null) {
				iNetworkSettings.scanOperatorNetwork(sim);
				String mListResult = iNetworkSettings.getAvailableNetworkList();
				// poll once a second until the scan returns something, up to 60 tries
				int count = 60;
				// The text "[]" counts as no result. The first fetch happens before the loop. Each
				// loop turn does a fetch and then a 1 s sleep, so the wait lasts about 60 s at
				// most.
				while(count > 0 && mListResult.equals("[]")) {
					count--;
					mListResult = iNetworkSettings.getAvailableNetworkList();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt is only printed and polling goes on. The thread's interrupt
						// flag stays cleared, since sleep clears it when it throws.
						e.printStackTrace();
					}
				}
				if(!mListResult.equals("[]")) {
					return operationInfoList(operationListTransform(mListResult));
				} else {
					// Reached only when all polls still returned "[]".
					throw new Exception ("Scan Operation Network Timeout");
				}
			} else {
				if(getAPIService(SERVICE_NETWORK)==0) {
					iNetworkSettings = INetworkSetting.Stub.asInterface(binder);
				}
			}
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			// Reconnects but does not rescan, so the empty list after the catch is returned.
			initialize(1);
		}
		return new ArrayList<OperationInfo>();
	}

	// Strips list brackets and commas, then splits the text into one entry per OperatorInfo
	private List<String> operationListTransform(String mListResult) {
		// Removes every comma and square bracket, including any that appear inside operator names.
		String mList = mListResult.replaceAll("\\,|\\]|\\[", "");
		List<String> optionList = new ArrayList<String>();
		// For example, "[OperatorInfo a/b/1/s, OperatorInfo c/d/2/t]" loses its brackets and
		// commas and splits into "", " a/b/1/s " and " c/d/2/t".
		String parts[] = mList.split("OperatorInfo");

		for(int i = 0; i<parts.length; i++) {
			// Drops the empty piece that comes before the first "OperatorInfo" marker, as well as
			// any empty piece between markers.
			if(!((parts[i]==null)||(parts[i].isEmpty()))) {
				optionList.add(parts[i]);
			}
		}

		return optionList;
	}

	/**
	 * Builds one OperationInfo per entry, in the scan's order.
	 */
	private List<OperationInfo> operationInfoList(List<String> optionList) {
		List<OperationInfo> operationlist = new ArrayList<OperationInfo>();
		for(String info:optionList) {
			OperationInfo mOperator = new OperationInfo();
			// Each entry needs at least four "/"-separated fields, in the order long name, short
			// name, numeric code and state. Fewer fields throw ArrayIndexOutOfBoundsException out
			// of getAvailableNetworkList, and extra fields are ignored. Spaces around the fields
			// are kept, so " a/b/1/s " yields " a" and "s ".
			String fields[] = info.split("/");
			mOperator.setOperatorAlphaLong(fields[0]);
			mOperator.setOperatorAlphaShort(fields[1]);
			mOperator.setOperatorNumeric(fields[2]);
			mOperator.setState(fields[3]);
			operationlist.add(mOperator);
		}
		return operationlist;
	}

	/**
	 * The SIM index goes straight to the service, with the usual retry.
	 */
	public boolean isEnhancedLteEnabled(int sim) throws RemoteException {
		try {
			initCheck("isEnhancedLteEnabled");
			return iCtSettings.isEnhancedLteEnabled(sim);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.isEnhancedLteEnabled(sim);
		}
	}

	/**
	 * A void remote call, so the effect can only be checked with isEnhancedLteEnabled.
	 */
	public void enableEnhancedLteMode(int sim, boolean enable) throws RemoteException {
		try {
			initCheck("enableEnhancedLteMode");
			iCtSettings.enableEnhancedLteMode(sim, enable);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			iCtSettings.enableEnhancedLteMode(sim, enable);
		}
	}

	/**
	 * The talkback string is forwarded as is, and the boolean reply is returned.
	 */
	public boolean setTalkBack(String talkback) throws RemoteException {
		try {
			initCheck("setTalkBack");
			return iCtSettings.setTalkBack(talkback);
		} catch (DeadObjectException e) {
			Log.e("CtSettings", e.toString());
			initialize(1);
			return iCtSettings.setTalkBack(talkback);
		}
	}
}

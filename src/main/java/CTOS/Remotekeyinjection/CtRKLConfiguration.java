/*
 * Reads and writes remote key loading configuration items on the same Binder service, using
 * 0x77-prefixed frames and treating reply offset 4 as the status byte. The getters for versions,
 * server addresses and ports all go through get_info_by_id, which returns null on a Binder failure
 * or a nonzero status. GetTerminalPKC uses its own command and a larger reply buffer. The three
 * SetConfigure overloads encode one item as a two-byte id, a two-byte value length and the value,
 * and SetConfigureFile sends a file name. Setters return 0, d_RKL_ERROR_INVALID_PARA for a null
 * string, or a code based on 22016. The constructor has to find the service before any of these
 * calls.
 */
package CTOS.Remotekeyinjection;

import android.binder.aidl.IremotekeyinjectionAPI;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

public class CtRKLConfiguration {
	
	/**
	 * Item ids, sent as one byte by get_info_by_id and as two bytes by SetConfigure. The getters
	 * below pass 0 through 5 directly.
	 */
	public static final int CONFIG_ID_APP_VERSION = 0;
	public static final int CONFIG_ID_CONFIG_FILE_VERSION = 1;
	public static final int CONFIG_ID_RKL_SERVER_IP = 2;
	public static final int CONFIG_ID_RKL_SERVER_PORT = 3;
	public static final int CONFIG_ID_CERT_SIGN_SERVER_IP = 4;
	public static final int CONFIG_ID_CERT_SIGN_SERVER_PORT = 5;
	public static final int CONFIG_ID_RKL_STLS_ENABLE = 6;
	public static final int CONFIG_ID_RKL_STLS_SETPROFILE = 7;
	/**
	 * 0x64 is 100, so it fits both the one-byte id of get_info_by_id and the two-byte id of
	 * SetConfigure.
	 */
	protected static final int CONFIG_ID_VC_DEVICE_GROUP = 0x64;
				
	/**
	 * Returned without contacting the service when a string argument is null.
	 */
	protected static final int d_RKL_ERROR_INVALID_PARA = 7941;
	protected static final int d_CMD_GET_DEFAULT_INFO = 30464;
	protected static final int d_CMD_RKIA_7018_START  = 30465;
	protected static final int d_CMD_RKIA_CURRENT_STATUS  = 30466;
	protected static final int d_CMD_SET_DEFAULT_INFO = 30467;
	protected static final int d_CMD_RKIA_7019_START = 30468;
    protected static final int d_CMD_GET_LOADING_RESULT = 30469;
	protected static final int d_CMD_GET_TERMINAL_PKC = 30470;
	/**
	 * 30471 is 0x7707, which matches the command byte 0x07 that SetConfigureFile sends.
	 */
	protected static final int d_CMD_SET_RKL_LIB_CFG = 30471;
	
	private static final String    TAG = "CtRKLConfiguration Class";
    static final String      SERVICE_NAME = "android.binder.remotekeyinjection" ;
    private  IremotekeyinjectionAPI mService;
    
    //------------------------------------------------------------------------
    // Parameters of Default Information
    
    // 	Function for Remote Key Loading Configuration
    //
    private byte bKeyNameLen;
    private byte[] baKeyName;	// [60]
    private int KeySet;
    private int KeyIndex;

    //	Function for Inject Key Configuration
    //
    private byte Version;
    private byte[] AppVersion = new byte[20];
    private byte[] ConfigFileVersion = new byte[20];
    private byte bRKLServerIPLen;
    private byte[] baRKLServer = new byte[64];
    private byte bRKLPortLen;
    private byte[] baRKLPort = new byte[6];
    private byte bSIGNINGServerIPLen;
    private byte[] baSIGNINGServer = new byte[64];
    private byte bSIGNINGPortLen;
    private byte[] baSIGNINGPort = new byte[6];
    
    private byte InjectKeyVersion;
    private byte InjectKeyMode;
    private byte InjectKeyTotalKeys;
    private byte InjectKeyDeviceGroupLen;
    private byte[] InjectKeyDeviceGroup = new byte[256];
    /**
     * 256 by 256 bytes, so each instance allocates 64 KiB here.
     */
    private byte[][] InjectKeyStKeyItem = new byte[256][256];
    private int InjectKeyPrivateKeySet;
    private int InjectKeyPrivateKeyIndex;
 
    private byte[] CountryName = new byte[32];
    private byte[] StateName = new byte[32];
    private byte[] LocalityName = new byte[32];
    private byte[] OrganizationName = new byte[32];
    private byte[] OrganizationUnitName = new byte[32];
    
    /**
     * Finds the service first, then resets every cached field to zero or a new zeroed array.
     * Get_default_info then returns 0 without contacting the service.
     */
    public CtRKLConfiguration()
    {
    	getAPIService();
    	
    	this.bKeyNameLen = 0;
    	this.baKeyName = new byte[60];
    	this.KeySet = 0;
    	this.KeyIndex = 0;
    	this.Version = 0;
    	this.AppVersion = new byte[20];
        this.ConfigFileVersion = new byte[20];
        this.bRKLServerIPLen = 0;
        this.baRKLServer = new byte[64];
        this.bRKLPortLen = 0;
        this.baRKLPort = new byte[6];
        this.bSIGNINGServerIPLen = 0;
        this.baSIGNINGServer = new byte[64];
        this.bSIGNINGPortLen = 0;
        this.baSIGNINGPort = new byte[6];
     
        this.InjectKeyVersion = 0;
        this.InjectKeyMode = 0;
        this.InjectKeyTotalKeys = 0;
        this.InjectKeyDeviceGroupLen = 0;
        this.InjectKeyDeviceGroup = new byte[256];
        this.InjectKeyStKeyItem = new byte[256][256];
        this.InjectKeyPrivateKeySet = 0;
        this.InjectKeyPrivateKeyIndex = 0;
     
        this.CountryName = new byte[32];
        this.StateName = new byte[32];
        this.LocalityName = new byte[32];
        this.OrganizationName = new byte[32];
        this.OrganizationUnitName = new byte[32];

    	this.Get_default_info((byte)0);
    }
    
    /**
     * Each getter passes a fixed id from 0 to 5, so a failed read shows up as a null return.
     */
    public String GetAppVersion()
    {
    	return get_info_by_id(0);
    }
    public String GetConfigFileVersion()
    {
    	return get_info_by_id(1);
    }
    public String GetRKLServerIP()
    {
    	return get_info_by_id(2);
    }
    public String GetRKLServerPort()
    {
    	return get_info_by_id(3);
    }
    public String GetCertSignServerIP()
    {
    	return get_info_by_id(4);
    }
    public String GetCertSignServerPort()
    {
    	return get_info_by_id(5);
    }
    
    /**
     * Sends command 0x06 with an empty body and returns null on a Binder failure or a nonzero
     * status. The reply length at offsets 5 and 6 is big-endian, so 0x01 0x00 means 256 bytes
     * starting at offset 7. The 8192-byte buffer leaves room for a longer reply than
     * get_info_by_id allows.
     */
    public String GetTerminalPKC()
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[8192];
		int[] DataOutLength = new int[1];
		String szText = null;

		int OutputLength;

		InputData[0] = 0x77;
		InputData[1] = 0x06;
		InputData[2] = 0x00;					// Length
		InputData[3] = 0x00;

		try{
 			mService.rkiad_command_dispatch(InputData, 4, OutputData, DataOutLength);
		}catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return szText;
		}
		if (OutputData[4] != 0)
			return szText;
		
		OutputLength = (OutputData[5] & 0x000000FF)*256 + (OutputData[6] & 0x000000FF);
		byte[] baDestBuf = Arrays.copyOfRange(OutputData, 7, 7+OutputLength);
 		szText = new String(baDestBuf, 0, OutputLength);
		
		return szText;
    }
    
    /**
     * Five bytes go out: 0x77, command 0x00, length bytes kept at 0, and the id as one byte. An id
     * above 255 keeps only its low byte, so 256 is sent as 0.
     */
    private String get_info_by_id(int ConfigID)
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[2048];
		int[] DataOutLength = new int[1];
		String szText = null;
		
		int OutputLength;

		InputData[0] = 0x77;
		InputData[1] = 0x00;
		InputData[2] = 0x00;					// Length
		InputData[3] = 0x00;
		InputData[4] = (byte)ConfigID;

		try {
			mService.rkiad_command_dispatch(InputData, 5, OutputData, DataOutLength);
		} catch  (RemoteException e) {
			Log.e(TAG, e.toString());
			return szText;
		}

		if (OutputData[4] != 0)
			return szText;
		
		// Offsets 5 and 6 hold a big-endian text length, and the text starts at offset 7. It is
		// decoded with the platform default charset.
		OutputLength = (OutputData[5] & 0x000000FF)*256 + (OutputData[6] & 0x000000FF);
		byte[] baDestBuf = Arrays.copyOfRange(OutputData, 7, 7+OutputLength);
 		szText = new String(baDestBuf, 0, OutputLength);
		
		return szText;
    }
    /**
     * Same reflective lookup as in CtRKL; if it fails, mService stays null.
     */
    private void  getAPIService() 
    {
        Log.i(TAG, "getRemotekeyinjectionService");
        IBinder  b = null;
        
		try {
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method  m = c.getMethod("getService",new Class[] {String.class});
			Object obj = new Object();
			b =( IBinder) m.invoke(obj, new String(SERVICE_NAME));			
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
        
        if (b != null) {
        	mService = IremotekeyinjectionAPI.Stub.asInterface(b);
    		Log.i(TAG,"Find IremotekeyinjectionAPI binder");
        } else {
    		Log.e(TAG,"Service is null.");
        }
    }

    public final int SetConfigure(int item_id, String value)
    {
    	if (value == null)
    		return d_RKL_ERROR_INVALID_PARA;

		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[2048];
		int[] DataOutLength = new int[1];
		int index;
		int offset = 0;
		byte[] ValueBuf = null;
   
		InputData[offset++] = 0x77;
		InputData[offset++] = 0x03;		// CMD
		InputData[offset++] = 0x00;		// Length (TLV)
		InputData[offset++] = 0x00;
		InputData[offset++] = (byte)(item_id / 256);
		InputData[offset++] = (byte)(item_id % 256);
		ValueBuf = value.getBytes();
		InputData[offset++] = (byte)(ValueBuf.length/256);
		InputData[offset++] = (byte)(ValueBuf.length%256);
		for (index = 0; index<ValueBuf.length; index++) {
			InputData[offset++] = ValueBuf[index];
		}
		// Total length
		InputData[2] = (byte)(offset/256);
		InputData[3] = (byte)(offset%256);

		try {
			mService.rkiad_command_dispatch(InputData, offset, OutputData, DataOutLength);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return 22016;
		}
		// Status 0 gives 0, and any other status gives 22016 plus that byte, the same mapping
		// Start uses.
		if (OutputData[4] != 0)
			return (22016+(OutputData[4] & 0xFF));
		else
			return 0;
    }
 
    /**
     * The value is a one-byte item, 1 for true and 0 for false, which makes a nine-byte frame.
     */
    public final int SetConfigure(int item_id, boolean bValue)
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[2048];
		int[] DataOutLength = new int[1];
		int offset = 0;
      
		InputData[offset++] = 0x77;
		InputData[offset++] = 0x03;		// CMD
		InputData[offset++] = 0x00;		// Length (TLV)
		InputData[offset++] = 0x00;
		InputData[offset++] = (byte)(item_id / 256);
		InputData[offset++] = (byte)(item_id % 256);
		InputData[offset++] = 0;
		InputData[offset++] = 1;
		if (bValue) 
			InputData[offset++] = 1;
		else
			InputData[offset++] = 0;
		// Total length
		InputData[2] = (byte)(offset/256);
		InputData[3] = (byte)(offset%256);

		try {
			mService.rkiad_command_dispatch(InputData, offset, OutputData, DataOutLength);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return 22016;
		}
		if (OutputData[4] != 0)
			return (22016+(OutputData[4] & 0xFF));
		else
			return 0;
    }
 
    /**
     * Only the low 16 bits of value are sent, big-endian, in a ten-byte frame. 70000 (0x11170)
     * goes out as 0x1170.
     */
    public final int SetConfigure(int item_id, int value)
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[2048];
		int[] DataOutLength = new int[1];
		int offset = 0;
      
		InputData[offset++] = 0x77;
		InputData[offset++] = 0x03;		// CMD
		InputData[offset++] = 0x00;		// Length (TLV)
		InputData[offset++] = 0x00;
		InputData[offset++] = (byte)(item_id / 256);
		InputData[offset++] = (byte)(item_id % 256);
		InputData[offset++] = 0;
		InputData[offset++] = 2;
		InputData[offset++] = (byte)((value >> 8) & 0xFF);
		InputData[offset++] = (byte)(value & 0xFF);
		// Total length
		InputData[2] = (byte)(offset/256);
		InputData[3] = (byte)(offset%256);

		try {
			mService.rkiad_command_dispatch(InputData, offset, OutputData, DataOutLength);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return 22016;
		}
		if (OutputData[4] != 0)
			return (22016+(OutputData[4] & 0xFF));
		else
			return 0;
    }
        
    /**
     * Reading goes through get_info_by_id, which sends only the low byte of item_id, so an id set
     * above 255 reads back a different item.
     */
    public String GetConfigure(int item_id)
    {
		return get_info_by_id(item_id);
    }
        
    /**
     * Sends command 0x07 with the file name as a two-byte length followed by its bytes. The
     * frame's own length bytes stay 0 here, whereas SetConfigure fills them in.
     */
    public final int SetConfigureFile(String ConfigFileName)
    {
    	if (ConfigFileName == null)
    		return d_RKL_ERROR_INVALID_PARA;
    	
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[2048];
		int[] DataOutLength = new int[1];
		byte[] FileNameBuf = null;
		int index;
		int offset = 0;

		FileNameBuf = ConfigFileName.getBytes();
		InputData[offset++] = 0x77;
		InputData[offset++] = 0x07;		// CMD
		InputData[offset++] = 0x00;		// Length (TLV)
		InputData[offset++] = 0x00;
		InputData[offset++] = (byte)(FileNameBuf.length/256);
		InputData[offset++] = (byte)(FileNameBuf.length%256);
		for (index = 0; index<FileNameBuf.length; index++){
			InputData[offset++] = FileNameBuf[index];
		}
		
		try {
			mService.rkiad_command_dispatch(InputData, offset, OutputData, DataOutLength);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return 22016;
		}
		if (OutputData[4] != 0)
			return (22016+(OutputData[4] & 0xFF));
		else
			return 0;
    }
    
	/**
	 * Returns 0 for any ConfigID and sends nothing to the service.
	 */
	private final int Get_default_info(byte ConfigID)
    {
		return 0;
	}
}

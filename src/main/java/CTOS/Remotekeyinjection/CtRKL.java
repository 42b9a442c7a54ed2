/*
 * Talks to the remote key injection system service over Binder by sending byte frames through
 * rkiad_command_dispatch and reading fields at fixed offsets in the reply. Every request starts
 * with 0x77, then a command byte, then a two-byte big-endian length. The constructor looks the
 * service up once and fills a 40-slot table of result records. GetLoadingCount refreshes that
 * table and the loaded count, and GetLoadingData calls it before copying from the table. Start
 * sends an optional connection string, while GetStatus and GetStatusDescription send one shared
 * status request and decode its four-byte status and the text after it.
 */
package CTOS.Remotekeyinjection;

import android.binder.aidl.IremotekeyinjectionAPI;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

public class CtRKL {
	
	/**
	 * 30464 is 0x7700, so each code reads as 0x77 followed by a command byte: 30465 is 0x7701, the
	 * byte Start sends, 30466 is 0x7702 for status and 30469 is 0x7705 for loading results.
	 */
	protected static final int d_CMD_GET_DEFAULT_INFO = 30464;
	protected static final int d_CMD_RKIA_7018_START  = 30465;
	protected static final int d_CMD_RKIA_CURRENT_STATUS  = 30466;
	protected static final int d_CMD_SET_DEFAULT_INFO = 30467;
	protected static final int d_CMD_RKIA_7019_START = 30468;
	protected static final int d_CMD_GET_LOADING_RESULT = 30469;
	protected static final int d_CMD_GET_TERMINAL_PKC = 30470;
	
	private static final String    TAG = "CtRKL Class";
    static final String      SERVICE_NAME = "android.binder.remotekeyinjection" ;
    private  IremotekeyinjectionAPI mService;
    
    /**
     * GetLoadingCount overwrites these records in place and GetLoadingData reads them, so slots
     * past the current count keep values from an earlier, longer reply.
     */
    private RKLResultData[] LoadingResult = new RKLResultData[40];
    private  int    uiCurrentStatus;
	private String baStatusDescription;
	/**
	 * Updated only when a reply has status 0; if the dispatch call throws, GetLoadingCount returns
	 * this earlier value.
	 */
	private int LoadedCount;
    
    public CtRKL()
    {
    	// Every method dispatches through mService, so the lookup has to run before anything else.
    	getAPIService();
    	uiCurrentStatus = 0;
    	baStatusDescription = null;
    	
    	// Each slot gets its own record so GetLoadingCount can assign fields directly.
    	for (int i = 0; i < 40; i++)
    		LoadingResult[i] = new RKLResultData();
    }
    
    /**
     * Returns the number of entries and fills LoadingResult, or returns 0 without touching either
     * when the reply reports an error.
     */
    public final int GetLoadingCount()
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[4096];
		int[] DataOutLength = new int[1];
 		
		// Six bytes go out: header 0x77 0x05, length 0x0002, then a two-byte body of 0x00 and
		// 0x7F.
		InputData[0] = 0x77;
		InputData[1] = 0x05;
		InputData[2] = 0x00;					// Length
		InputData[3] = 0x02;
		InputData[4] = 0x00;					// Select group
		InputData[5] = 0x7F;					//	ALL GROUP

		int startPos;
		int OutputLength;

		try{
 			mService.rkiad_command_dispatch(InputData, 6, OutputData, DataOutLength);

			// Offset 4 of each reply holds the status byte, and any nonzero value stops processing
			// here.
			if (OutputData[4] != 0)
				return 0;

			// Offsets 5 and 6 give a big-endian entry count, so bytes 0x00 0x03 give 3.
			OutputLength = (0xFF & OutputData[5])*256 + (0xFF & OutputData[6]);
 			LoadedCount = OutputLength;

			// Each entry: key name (64), key set (2), key index (2), owner name (64)
			startPos = 7;
			// Each entry takes 132 bytes, so entry n starts at 7 + 132n and the second entry
			// starts at 139. Names are decoded with the platform default charset, and any zero
			// padding stays in the string as characters.
			for (int count=0; count<LoadedCount; count++){
				byte[] baDestBuf = Arrays.copyOfRange(OutputData, startPos, startPos+64);
				startPos += 64;
				LoadingResult[count].KeyName = new String(baDestBuf);				//Key name
				// Key set and key index are each big-endian two-byte values: 0x01 0x02 gives 258.
				LoadingResult[count].KeySet = (0xFF & OutputData[startPos])*256 + (0xFF & OutputData[startPos+1]);
				startPos += 2;
				LoadingResult[count].KeyIndex = (0xFF & OutputData[startPos])*256 + (0xFF & OutputData[startPos+1]);
				startPos += 2;
				baDestBuf = Arrays.copyOfRange(OutputData, startPos, startPos+64);
				startPos += 64;
	 			LoadingResult[count].OwnerName = new String(baDestBuf);			// Owner Name
			}
		}catch (RemoteException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace(System.out);
		}
		
		return LoadedCount;
    }
    
    /**
     * The caller's array must already hold records for at least count entries. Only the four
     * fields are copied, and the method returns 0 even when nothing was copied.
     */
    public final int GetLoadingData(RKLResultData[] ResultData)
    {
    	int count;
    	count = GetLoadingCount();
    	
    	for (int i = 0; i < count; i++) {
    		ResultData[i].KeySet = LoadingResult[i].KeySet;
    		ResultData[i].KeyIndex = LoadingResult[i].KeyIndex;
    		ResultData[i].KeyName= LoadingResult[i].KeyName;
    		ResultData[i].OwnerName = LoadingResult[i].OwnerName;
    	}
    	
    	return 0;
    }
    
    /**
     * Returns 0 on success, 22016 when the Binder call throws, and otherwise 22016 plus the status
     * byte, so status 3 gives 22019.
     */
    public final int Start(String connection)
    {
    	byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[2048];;
		int[] DataOutLength = new int[1];
		int  index;
		int  offset = 0;
 		
		InputData[offset++] = 0x77;
		InputData[offset++] = 0x01;
		// A null connection sends just the four header bytes, with length 0.
		if (connection == null){
			InputData[offset++] = 0x00;					// Length
			InputData[offset++] = 0x00;
		}
		else{
			byte[] ConnBuf = null;
			ConnBuf = connection.getBytes();
			// The length covers the body: one prefix byte holding the string length, plus the
			// string bytes. For "abc" the length is 0x0004 and the prefix byte is 3.
			InputData[offset++] = (byte)((ConnBuf.length+1)/256);			// Length
			InputData[offset++] = (byte)((ConnBuf.length+1)%256);
			InputData[offset++] = (byte)ConnBuf.length;
				
			for (index=0; index<ConnBuf.length; index++){
				InputData[offset++] = ConnBuf[index];
			}
		}
		
		try{
 			mService.rkiad_command_dispatch(InputData, offset, OutputData, DataOutLength);
		}catch (RemoteException e) {
			Log.e(TAG, e.toString());
			return 22016;
		}
		if (OutputData[4] != 0)
			return (22016+(OutputData[4] & 0xFF));
		else
			return (0xFF&OutputData[4]);
    }
    
    /**
     * Sends command 0x02 with an empty body, stores the status in uiCurrentStatus and returns it.
     * The reply is decoded even when the call throws.
     */
    public final int GetStatus()
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[4096];
		int[] DataOutLength = new int[1];
		
 		InputData[0] = 0x77;
		InputData[1] = 0x02;
		InputData[2] = 0x00;					// Length
		InputData[3] = 0x00;
		
		try{
 			mService.rkiad_command_dispatch(InputData, 4, OutputData, DataOutLength);
		}catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}
		
		// Bytes 5 to 8 form the status big-endian, so 0x01 0x02 0x03 0x04 gives 0x01020304.
		uiCurrentStatus = 0x000000FF&OutputData[5];			// Main Status
		uiCurrentStatus = uiCurrentStatus*256*256*256 + (0x000000FF&OutputData[6])*256*256;
		uiCurrentStatus = uiCurrentStatus + (0x000000FF&OutputData[7])*256;
		uiCurrentStatus = uiCurrentStatus +(0x000000FF&OutputData[8]);
		
		// Offset 9 holds the length of the text that starts at offset 10; GetStatusDescription
		// decodes the same bytes as a string.
		int OutputLength = 0x000000FF&OutputData[9];
		byte[] baDestBuf = Arrays.copyOfRange(OutputData, 10, 10+OutputLength);
 		
		return uiCurrentStatus;
    }
    
    
    /**
     * Repeats the status request, updates uiCurrentStatus as a side effect, and returns the text,
     * which can be at most 255 bytes because its length is a single byte.
     */
    public final String GetStatusDescription()
    {
		byte[] InputData = new byte[1024];
		byte[] OutputData = new byte[4096];
		int[] DataOutLength = new int[1];
		
 		InputData[0] = 0x77;
		InputData[1] = 0x02;
		InputData[2] = 0x00;					// Length
		InputData[3] = 0x00;
		
		try{
 			mService.rkiad_command_dispatch(InputData, 4, OutputData, DataOutLength);
		}catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}

		uiCurrentStatus = 0x000000FF&OutputData[5];			// Main Status
		uiCurrentStatus = uiCurrentStatus*256*256*256 + (0x000000FF&OutputData[6])*256*256;
		uiCurrentStatus = uiCurrentStatus + (0x000000FF&OutputData[7])*256;
		uiCurrentStatus = uiCurrentStatus +(0x000000FF&OutputData[8]);

		int OutputLength = 0x000000FF&OutputData[9];
		byte[] baDestBuf = Arrays.copyOfRange(OutputData, 10, 10+OutputLength);
 		baStatusDescription = new String(baDestBuf, 0, OutputLength);

		return baStatusDescription;
    }
    
    /**
     * ServiceManager.getService is hidden from the public SDK, so it is reached through
     * reflection. Because getService is static, invoke ignores the receiver object. Any failure is
     * logged and leaves mService null.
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

}

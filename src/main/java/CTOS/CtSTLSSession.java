/*
 * Wraps one session handle held by a remote STLS service. The constructor asks the service,
 * reached through the inherited getStlsAPIService, to create a session on a given context and
 * stores the returned handle, and every other method passes that handle back with its arguments.
 * Each call turns any exception from the service call into a CtSTLSException with code 12287, and
 * a nonzero return code into a CtSTLSException carrying that code. connect, read, write and
 * disconnect also fetch the service's error text for the session. close frees the handle and marks
 * it -1, after which the handle sent with further calls is -1.
 */
package CTOS;

import java.nio.ByteBuffer;

public class CtSTLSSession extends CtSTLSObject implements AutoCloseable  {
	
	private static final String TAG = "CtSTLSSession";
	
	/**
	 * One-element array so the service can write the new session handle into it; -1 means no
	 * session has been created or it was freed by close.
	 */
	protected int StlsSessionID[]={-1};
	
	/**
	 * Values meant for setProtocolVersion, which passes its argument to the service without
	 * checking it.
	 */
	public static final int SES_STLS_VERSION_TLSV1 = 1;
	public static final int SES_STLS_VERSION_TLSV1_1 = 2;
	public static final int SES_STLS_VERSION_TLSV1_2 = 3;
	
	public CtSTLSSession(CtSTLSContext stlsContext) throws CtSTLSException {
		int rtn = -1;
		try {
			// Reads the context's handle from its own one-element array, so the context must
			// already exist; on success the service fills StlsSessionID[0].
			rtn = super.getStlsAPIService().new_SSL(stlsContext.StlsContextID[0], StlsSessionID);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}

	public final void setCipherList(String cipherList) throws CtSTLSException {
		int rtn = -1;
		try {
			// getBytes uses the platform default charset; a null cipherList throws inside the try
			// and so surfaces as code 12287, not as a NullPointerException.
			rtn = super.getStlsAPIService().setCipherList_SSL(StlsSessionID[0], cipherList.getBytes());
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	public final void setTimeout(int timeout) throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().setTimeout_SSL(StlsSessionID[0], timeout);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	public final void setVerificationMode(int mode) throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().setVerificationMode_SSL(StlsSessionID[0], mode);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	public final void setProtocolVersion(int ver) throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().setProtocolVersion_SSL(StlsSessionID[0], ver);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	public final void enableDomainNameCheck(byte[] domainName) throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().enableDomainNameCheck_SSL(StlsSessionID[0], domainName);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	public final void connect() throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().connect(StlsSessionID[0]);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			// The error text is fetched after the failure; if that fetch itself fails, its own
			// exception is thrown and the connect return code is lost.
			throw new CtSTLSException(rtn, getErrorMessage());
		}
	}
	
	public final int pending() throws CtSTLSException {
		int len[] = { -1 };
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().pending(StlsSessionID[0], len);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
		
		// len is prefilled with -1, so this is -1 if the service returns 0 without writing a
		// length.
		return len[0];
	}
	
	public final byte[] read() throws CtSTLSException {
		// Fixed 8192-byte output buffer handed to the service; it is passed through
		// CtSTLSProfile.parseOutputData before being returned.
		byte[] outputData = new byte[8192];
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().read(StlsSessionID[0], outputData);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn, getErrorMessage());
		}
		
		return CtSTLSProfile.parseOutputData(outputData);	
	}
	
	public final void write(byte[] inputData) throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().write(StlsSessionID[0], inputData);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			throw new CtSTLSException(rtn, getErrorMessage());
		}
	}
	
	public final void disconnect() throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().disconnect(StlsSessionID[0]);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}

		if(rtn != 0) {
			throw new CtSTLSException(rtn, getErrorMessage());
		}
	}
	
	private final String getErrorMessage() throws CtSTLSException {
		int rtn = -1;
		// 1024-byte buffer for the message text, later turned into a String with the platform
		// default charset.
		byte[] str = new byte[1024];
		
		try {
			rtn = super.getStlsAPIService().getErrorMessage(StlsSessionID[0], str);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
		
		return new String(CtSTLSProfile.parseOutputData(str));
	}
	
	public final void getSession() throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().getSession_SSL(StlsSessionID[0]);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	public final void useSecureRenegotiation() throws CtSTLSException {
		int rtn = -1;
		try {
			rtn = super.getStlsAPIService().useSecureRenegotiation(StlsSessionID[0]);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	/**
	 * Set customize socket.</br>
	 * 
	 * @param privateType [IN] : Private type.
	 * @param socketType [IN] : Socket type.
	 * @param socketInfo [IN] : Socket info.
	 * @param socketID [IN] : Socket ID.
	 * 
	 * @exception If any, throws {@link CtSTLSException}.
	 * 
	 * @return None.
	 ********************************************************/	
	public final void setSocket(int privateType, int socketType, byte[] socketInfo, int socketID) throws CtSTLSException{
		int rtn = -1;
		
		byte bytePrivateType = toBYTE(privateType);
		byte byteSocketType = toBYTE(socketType);
		// socketInfo is read before the try, so a null socketInfo throws NullPointerException
		// directly instead of a CtSTLSException.
		byte[] byteSocketInfo = toByteArray_USHORT(socketInfo.length);
		byte[] byteSocketID = toByteArray_UINT(socketID);
		
		// The 8 bytes beyond socketInfo hold the two one-byte type fields, the encoded length and
		// the encoded socket ID, written in that order below; a 10-byte socketInfo gives an
		// 18-byte buffer.
		ByteBuffer buffer = ByteBuffer.allocate(8 + socketInfo.length);
		buffer.put(bytePrivateType);
		buffer.put(byteSocketType);
		buffer.put(byteSocketInfo);
		buffer.put(socketInfo);
		buffer.put(byteSocketID);
		
		try {
			// array() hands over the whole backing buffer, so its size must match what the puts
			// above wrote.
			rtn = super.getStlsAPIService().setSocket(StlsSessionID[0], buffer.array());
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}
	}
	
	@Override
	public final void close() throws CtSTLSException {
		int rtn = -1;
		
		try {
			rtn = super.getStlsAPIService().free_SSL(StlsSessionID[0]);
		} catch (Exception e) {
			throw new CtSTLSException(12287, "Binder is incorrect or tamper");
		}
		
		if(rtn != 0) {
			throw new CtSTLSException(rtn);
		}else {
			// The handle is cleared only on success; on failure it stays set, so close can be
			// called again.
			StlsSessionID[0]= -1;
		}
	}

}

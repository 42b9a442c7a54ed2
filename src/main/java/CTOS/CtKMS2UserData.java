/*
 * Reads and writes the user-data area through dispatch, with optional encryption. Each call builds
 * one request: command code, encrypt/decrypt flag, a 4-byte offset and a 2-byte length, followed
 * by the data when writing.
 */
package CTOS;

import java.nio.ByteBuffer;

public class CtKMS2UserData extends CtKMS2Object {
	private static final String TAG = "CtKMS2UserData";
	
	private byte[] generateUserDataWriteBuffer(boolean encryptOrNot, int offset, byte[] input) {
		// Nine header bytes plus the data, so writing 16 bytes sends 25.
		ByteBuffer bb = ByteBuffer.allocate(2+1+4+2+input.length);
		// 0x0F: CTOSAPI_KMS2_CMD_USER_DATA_WRITE
		bb.put(toByteArray_USHORT(15));
		bb.put(encryptOrNot ? (byte)1 : (byte)0);
		bb.put(toByteArray_UINT(offset));
		bb.put(toByteArray_USHORT(input.length));
		bb.put(input);
		return bb.array();
	}
	
	private byte[] generateUserDataReadBuffer(boolean decryptOrNot, int offset, int length) {
		// A fixed 9-byte request, because reading carries no data payload.
		ByteBuffer bb = ByteBuffer.allocate(2+1+4+2);
		// 0x10: CTOSAPI_KMS2_CMD_USER_DATA_READ
		bb.put(toByteArray_USHORT(16));
		bb.put(decryptOrNot ? (byte)1 : (byte)0);
		bb.put(toByteArray_UINT(offset));
		bb.put(toByteArray_USHORT(length));
		return bb.array();
	}
	
	public final void write(boolean encryptOrNot, int offset, byte[] input) throws CtKMS2Exception {
		super.dispatch(generateUserDataWriteBuffer(encryptOrNot, offset, input));
	}
	
	public final byte[] read(boolean decryptOrNot, int offset, int length) throws CtKMS2Exception {
		// Only a negative length is rejected here; offset and any upper length limit are left to
		// the receiving side.
		if (length < 0) { throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA); }
		// The requested length is also passed as the expected reply size.
		return super.dispatch(generateUserDataReadBuffer(decryptOrNot, offset, length), length);
	}
	
}

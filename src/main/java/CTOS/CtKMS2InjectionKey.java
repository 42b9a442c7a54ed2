/*
 * Writes a wrapped key block into the key store under the selected key set and index, using a
 * key-loading key given by setKeyLocation. Subclasses choose the block format through classID,
 * which writeKey maps to a dispatch command, or on older dispatch versions to a binder call fed by
 * generateBinderBuffer_deprecated. A caller sets the key location and the key block before calling
 * writeKey.
 */
package CTOS;

import java.nio.ByteBuffer;

abstract class CtKMS2InjectionKey extends CtKMS2Key{
	
	private static final String TAG = "CtKMS2InjectionKey";
	protected int classID = 0;
	/**
	 * The key-loading key location stays at -1 until setKeyLocation is called.
	 */
	protected int keyLocation_KeySet = -1;
	protected int keyLocation_KeyIndex = -1;
	protected byte[] keyBlock = new byte[0];
	
	protected static final int ID_TR31 = 1;
	protected static final int ID_CKBB = 2;
	
	private final byte[] generateWriteKeyBuffer(){
		// Eleven header bytes: one reserved byte and five two-byte fields, with the key block
		// appended after them.
		ByteBuffer write_Key_buffer_out = ByteBuffer.allocate(11 + keyBlock.length);
		write_Key_buffer_out.put((byte)0); // Reserved
		write_Key_buffer_out.put(toByteArray_USHORT(keySet)); //KeySet
		write_Key_buffer_out.put(toByteArray_USHORT(keyIndex)); //KeyIndex
		write_Key_buffer_out.put(toByteArray_USHORT(keyLocation_KeySet)); // KeyLoadKeySet
		write_Key_buffer_out.put(toByteArray_USHORT(keyLocation_KeyIndex)); // KeyLoadKeyIndex
		write_Key_buffer_out.put(toByteArray_USHORT(keyBlock.length)); // TR31LEN
		write_Key_buffer_out.put(keyBlock); // TR31Data[]
		return write_Key_buffer_out.array();
	}
	
	abstract byte[] generateBinderBuffer_deprecated();

	public final void setKeyLocation(int KeyLoadKeySet, int KeyLoadKeyIndex){
		this.keyLocation_KeySet = KeyLoadKeySet;
		this.keyLocation_KeyIndex = KeyLoadKeyIndex;
	}
	
	public final void setKeyBlock(byte[] keyBlock){
		// Stores the caller's array itself, so later changes to it show up in the next write.
		this.keyBlock = keyBlock;
	}
	
	public final void writeKey() throws CtKMS2Exception{
		// Version 2 and later send one dispatch command; older versions call the binder API
		// directly.
		if(CtKMS2Object.dispatchVersion >= 2){
			int ITEI = 0;
			switch(classID){
				case ID_TR31:
					ITEI = 17;
					break;
				case ID_CKBB:
					ITEI = 18;
					break;
				default:
					// A classID other than TR31 or CKBB has no command code, so the write is
					// refused.
					throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
			}
			byte[] Key_buffer = generateWriteKeyBuffer();
			ByteBuffer Write_Key_cmd_out = ByteBuffer.allocate(2 + Key_buffer.length);
			Write_Key_cmd_out.put(toByteArray_USHORT(ITEI));
			Write_Key_cmd_out.put(Key_buffer);
			super.dispatch(Write_Key_cmd_out.array());
		}else{
			int result;
			switch(classID){
				case ID_TR31:
					try{
						result = super.getIKMS2API().writeKeyByTR31(generateBinderBuffer_deprecated());
					}catch(Exception e){
						CtKMS2Log.e(TAG, e.toString());
						throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
					}
					break;
				case ID_CKBB:
					try{
						result = super.getIKMS2API().writeKeyByCKBB(generateBinderBuffer_deprecated());
					}catch(Exception e){
						CtKMS2Log.e(TAG, e.toString());
						throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
					}
					break;
				default:
					throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
			}
			// A nonzero binder result becomes the exception's error code.
			if(result != 0){
				throw new CtKMS2Exception(result);
			}
		}
	}
	
}

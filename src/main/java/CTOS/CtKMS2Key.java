/*
 * Keeps a selected key slot (key set and index) and reads its metadata from the key store, either
 * with a dispatch command or, on dispatch version 0, through the binder API. The getters load
 * metadata on first use and cache it until selectKey picks a different slot. inputData and
 * outputData are shared with subclasses, which build their crypto commands from them. The same
 * key-info request can also be queued as one part of a multiple-command batch, with its reply
 * parsed by parseMultipleCMDOutput.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2Key extends CtKMS2Object_MultipleCMD 
{
	private static final String TAG = "CtKMS2Key";
	
	/**
	 * -1 marks a slot that has not been selected; getKeyInfo refuses to run while either value is
	 * -1.
	 */
	protected int keySet = -1;
	protected int keyIndex = -1;
	private int keyType = 0;
	private int keyVersion = 0;
	private int keyAttribute = 0;
	private int keyLength = 0;
	private byte[] cv = new byte[0];
	private int keyExponentLength = 0;

	protected byte[] inputData = new byte[0];
	protected byte[] outputData = new byte[0];
	
	/**
	 * Cached-metadata flag: set after a successful read, cleared when the selected slot changes.
	 */
	private boolean isGetKeyInfo = false;
	
	@Deprecated
	public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0x00;
	@Deprecated
	public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 0x01;

	@Deprecated
	public static final byte DATA_ENCRYPT_METHOD_ECB = 0x00;
	@Deprecated
	public static final byte DATA_ENCRYPT_METHOD_CBC = 0x01;
	
	@Deprecated
	public static final byte PIN_CIPHER_METHOD_ECB = 0x00;
	@Deprecated
	public static final byte PIN_CIPHER_METHOD_CBC = 0x01;
	
	@Deprecated
	public static final byte MAC_METHOD_CBC = 0x00;
	@Deprecated
	public static final byte MAC_METHOD_X9_19 = 0x01;
	@Deprecated
	public static final byte MAC_METHOD_X9_19_START = 0x02;
	@Deprecated
	public static final byte MAC_METHOD_X9_19_UPDATE = 0x03;
	@Deprecated
	public static final byte MAC_METHOD_X9_19_FINAL = 0x04;

	public CtKMS2Key(){
		super();
	}

	public CtKMS2Key(int KeySet, int KeyIndex) throws CtKMS2Exception{
		this.selectKey(KeySet, KeyIndex); 
	}

	public void selectKey(int KeySet, int KeyIndex) throws CtKMS2Exception{
		if(KeySet < 0 || KeyIndex < 0)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		// Choosing the same slot again keeps the cached metadata.
		if(this.keySet != KeySet || this.keyIndex != KeyIndex)
			isGetKeyInfo = false;
		this.keySet = KeySet;
		this.keyIndex = KeyIndex;
	}

	public final void setInputData(byte[] buffer, int offset, int Length){
		// Copies Length bytes starting at offset, so later changes to the caller's buffer do not
		// affect the command.
		this.inputData = Arrays.copyOfRange(buffer, offset, offset + Length);
	}
	
	public final void setInputData(byte[] buffer){
		// Keeps a reference to the caller's array, not a copy.
		this.inputData = buffer;
	}
	
	public final byte[] getOutpuData(){
		return this.outputData;
	}
	
	public final void getKeyInfo() throws CtKMS2Exception
	{
		if(this.keySet == -1 || this.keyIndex == -1)
			throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID ,"KeySet and keyIndex are not selected");
		byte[] Get_Info_buffer_out;
		int result;
		if(CtKMS2Object.dispatchVersion >= 1){
			ByteBuffer Get_Info_obj = ByteBuffer.allocate(6);
			Get_Info_obj.put(toByteArray_USHORT(4)); // ITEI
			Get_Info_obj.put(toByteArray_USHORT(keySet)); // KeySet
			Get_Info_obj.put(toByteArray_USHORT(keyIndex)); // KeyIndex
			// Sends command 4 with the slot and reads up to 128 reply bytes: type at 0, version at
			// 1, a four-byte attribute at 2 and a two-byte length at 6.
			Get_Info_buffer_out = super.dispatch(Get_Info_obj.array(), 128);
			isGetKeyInfo = true;
			keyType = (int)Get_Info_buffer_out[0];
			keyVersion = (int)Get_Info_buffer_out[1];
			keyAttribute = toInt(Get_Info_buffer_out, 2);
			keyLength = (int)toShort16(Get_Info_buffer_out, 6);
			switch(keyType){
				case 1:
				case 2:
				case 3:
				case 7:
					// When the four bytes at offset 11 match the CV tag, the CV length is read at
					// 15 and the CV starts at 17; otherwise the CV is the three bytes at offset 8.
					if(toInt(Get_Info_buffer_out, 11) == 0xF2F2F2F2) // Tag for CV
						cv = Arrays.copyOfRange(Get_Info_buffer_out, 17, 17+(int)toShort16(Get_Info_buffer_out, 15));
					else
						cv = Arrays.copyOfRange(Get_Info_buffer_out, 8, 8+3);
					break;
				case 4:
					// Type 4 keys carry a two-byte exponent length at 8 and 32 bytes of CV from
					// offset 10; type 5 takes 32 bytes from offset 8.
					keyExponentLength = (int)toShort16(Get_Info_buffer_out, 8);
					cv = Arrays.copyOfRange(Get_Info_buffer_out, 10, 32+10);
					break;
				case 5:
					cv = Arrays.copyOfRange(Get_Info_buffer_out, 8, 32+8);
					break;
				default:
					break;
			}
		}else{
			// The binder reply is 11 bytes, enough for the header and a three-byte CV.
			Get_Info_buffer_out = new byte[11];
			try{
				result = super.getIKMS2API().getKeyinfo(keySet, keyIndex, Get_Info_buffer_out);
			}catch(Exception e){
				CtKMS2Log.e(TAG, e.toString());
				throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
			}
			if(result != 0){
				throw new CtKMS2Exception(result);
			}
			isGetKeyInfo = true;
			keyType = (int)Get_Info_buffer_out[0];
			keyVersion = (int)Get_Info_buffer_out[1];
			keyAttribute = toInt(Get_Info_buffer_out, 2);
			keyLength = (int)toShort16(Get_Info_buffer_out, 6);
			cv = Arrays.copyOfRange(Get_Info_buffer_out, 8, 8+3);
		}
	}
	
	public int getKeySet() throws CtKMS2Exception{
		// Even though the slot is stored locally, the first call queries the key store and throws
		// if no slot is selected.
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		return this.keySet;
	}

	public int getKeyIndex() throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		return this.keyIndex;
	}
	
	public byte getKeyVersion() throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		// Only the low eight bits of the stored value are returned.
		return new Integer(this.keyVersion).byteValue();
	}
	
	public byte getKeyType() throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		return new Integer(this.keyType).byteValue();
	}
	
	public int getKeyAttribute() throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		return this.keyAttribute;
	}
	
	public int getKeyLength() throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		return this.keyLength;
	}
	
	public int getKeyExponentLength() throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		return this.keyExponentLength;
	}
	
	public byte[] getCV(int Length) throws CtKMS2Exception{
		if(isGetKeyInfo == false)
			this.getKeyInfo();
		// The requested length is clamped to 0 through cv.length, so with a 3-byte CV a request
		// for 8 gives 3 bytes and -1 gives an empty array.
		if(Length <= 0)
			Length = 0;
		return Arrays.copyOfRange(this.cv, 0, (Length > this.cv.length)? this.cv.length : Length);
	}

	//multiple cmd
	
	//ITEI = 0x04 (get keyinfo)
	public final void putMultipleCMDintoBuff_getInfo(){
		ByteBuffer Get_Info_obj = ByteBuffer.allocate(6);
		Get_Info_obj.put(toByteArray_USHORT(4)); // ITEI
		Get_Info_obj.put(toByteArray_USHORT(keySet)); // KeySet
		Get_Info_obj.put(toByteArray_USHORT(keyIndex)); // KeyIndex
		// Queued as one part of a batch; the reply is handled by parseMultipleCMDOutput.
		this.multipleCMD_Input = Get_Info_obj.array();
		this.multipleCMD_ExpectOutLen = 0;
	}
	
	@Override
	protected int parseMultipleCMDOutput(byte[] outputBuff, int realOutLen) 
	{
		// Only a reply of length 4 is parsed; any other length leaves the cache untouched and
		// returns 10522.
		if(realOutLen == 4){
			isGetKeyInfo = true;
			keyType = (int)outputBuff[0];
			keyVersion = (int)outputBuff[1];
			keyAttribute = toInt(outputBuff, 2);
			keyLength = (int)toShort16(outputBuff, 6);
			if(keyType != 4){
				cv = Arrays.copyOfRange(outputBuff, 8, 8+3);
			}
			else{
				keyExponentLength = (int)toShort16(outputBuff, 8);
				cv = Arrays.copyOfRange(outputBuff, 10, 32+10);
			}
			return 0;
		}
		return 10522;
	}

}

package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Manages TR34 profile sets. The list is cached by getAllProfileInfo, and its getters throw until
 * that call succeeds.
 */
public class CtTR34Profile extends CtTR34Object {

	
	private static final String TAG = "CtTR34Profile Class";
	
	private  byte[] profileList = new byte[0] ;
	private  int profileAmount = 0 ;
	private boolean isGetProfileList = false ;
	
	public CtTR34Profile ()
	{
		super();
	}
	
	
	/**
	 * Create a new profile set.</br>
	 *
	 * @param profileSet [IN] : The new profile set.
	 * @exception If any, throw {@link CtTR34Exception}.
	 */	
	public void create (int profileSet) throws CtTR34Exception{
		// 4 bytes: the 2-byte command ID and the 2-byte profile set, which is kept to its low 16
		// bits.
		ByteBuffer cmdData   = ByteBuffer.allocate(2 + 2);
		cmdData.put(toByteArray_USHORT(ProfileCreate_ID));
		cmdData.put(toByteArray_USHORT( profileSet ));
				
		super.dispatch(cmdData.array(), 128);
	}
	
	/**
	 * Delete profile set.</br>
	 *
	 * @param profileSet [IN] : profile set.
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void delete (int profileSet) throws CtTR34Exception{
		ByteBuffer cmdData   = ByteBuffer.allocate(2 + 2);
		cmdData.put(toByteArray_USHORT(ProfileDelete_ID));
		cmdData.put(toByteArray_USHORT( profileSet ));
				
		super.dispatch(cmdData.array(), 128);
	}
	
	/**
	 * Delete all of the profile sets.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void deleteAll () throws CtTR34Exception{
		ByteBuffer cmdData   = ByteBuffer.allocate(2);
		cmdData.put(toByteArray_USHORT(ProfileDeleteAll_ID));
				
		// The reply is not read, so no output buffer is requested.
		super.dispatch(cmdData.array());
	}
	
	/**
	 * Get profile set information.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void getAllProfileInfo () throws CtTR34Exception{
		
		ByteBuffer cmdData   = ByteBuffer.allocate( 2);
		cmdData.put(toByteArray_USHORT(ProfileList_ID));
		
		byte[] outData = super.dispatch(cmdData.array(), 24 * 1024 + 2);
										
		isGetProfileList = true ;
		// The reply is a 2-byte length followed by 4-byte entries. A length of 8 gives 2 profiles.
		profileAmount = toShort16(outData, 0) / 4; 
		// Holds the raw entries without the length prefix. The getter returns this array itself.
		profileList = Arrays.copyOfRange ( outData , 2 , toShort16(outData , 0) + 2);
	}
	
	/**
	 * Get total amount of profile set information.</br>
	 *
	 * @return Return total amount of profile set information.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public int getProfileAmount ( ) throws CtTR34Exception{
		
		if ( !isGetProfileList ) {
			throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID , "execute getAllProfileInfo first");
		}
		
		return profileAmount;
	}
	
	/**
	 * Get profile set information details.</br>
	 *
	 * @return Return profile set information details.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public byte[] getProfileList ( ) throws CtTR34Exception{
		
		if ( !isGetProfileList ) {
			throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID , "execute getAllProfileInfo first");
		}
		
		return profileList ;
	}
}

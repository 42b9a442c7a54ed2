/*
 * Handles injection of a TR-31 key block: both constructors set classID to 1, and the second also
 * selects the target key slot. The deprecated path packs the block with its key locations into the
 * older binder request format.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2TR31 extends CtKMS2InjectionKey {
	private static final String TAG = "CtKMS2TR31";
	
	public CtKMS2TR31() {
		super();
		classID = 1;
	}
	
	public CtKMS2TR31(int keySetNo, int keyIndexNo) throws CtKMS2Exception {
		super();
		classID = 1;
		super.selectKey(keySetNo, keyIndexNo);
	}
	
	@Deprecated
	public void setTR31KeyBlock(byte[] keyBlock) {
		super.setKeyBlock(keyBlock);
	}

	@Deprecated
	public void setTR31KeyBlock(byte[] keyBlock, int offset, int length) {
		// Arrays.copyOfRange throws when offset is past the array's end and pads with zero bytes
		// when offset + length runs past it.
		super.setKeyBlock(Arrays.copyOfRange(keyBlock, offset, offset + length));
	}

	@Override
	protected byte[] generateBinderBuffer_deprecated() {
		// An 11-byte header plus the block, so an 80-byte block makes a 91-byte buffer;
		// setKeyBlock must have been called first.
		ByteBuffer bb = ByteBuffer.allocate(1+2+2+2+2+2+keyBlock.length);
		bb.put((byte)0x00);
		bb.put(toByteArray_USHORT(keyLocation_KeySet));
		bb.put(toByteArray_USHORT(keyLocation_KeyIndex));
		bb.put(toByteArray_USHORT(keySet));
		bb.put(toByteArray_USHORT(keyIndex));

		// key block
		bb.put(toByteArray_USHORT(keyBlock.length));
		bb.put(keyBlock);
		
		return bb.array();
	}
}

/*
 * CKBB key-injection variant with class id 2. It takes a key block, whole or as a slice, and
 * formats the injection request consumed by the CtKMS2InjectionKey base.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;


public class CtKMS2CKBB extends CtKMS2InjectionKey {
    private static final String TAG = "KMS2CKBB";

    public CtKMS2CKBB() {
        classID = 2;
    }

    public CtKMS2CKBB(int KeySet, int KeyIndex) throws CtKMS2Exception {
        classID = 2;
        super.selectKey(KeySet, KeyIndex);
    }

    @Deprecated
    public void setCKBBKeyBlock(byte[] input) {
        super.setKeyBlock(input);
    }

    @Deprecated
    public void setCKBBKeyBlock(byte[] input, int offset, int length) {
        // Copies input[offset, offset + length); an offset past the array end throws, and a range
        // running past the end is padded with zero bytes.
        super.setKeyBlock(Arrays.copyOfRange(input, offset, offset + length));
    }

    @Override
    protected byte[] generateBinderBuffer_deprecated() {
        // An 11-byte header (a zero byte plus five two-byte fields) precedes the key block, so a
        // 16-byte block gives 27 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate((2 + 2 + 2 + 2 + 2 + 1) + keyBlock.length);

        byteBuffer.put((byte) 0);
        byteBuffer.put(toByteArray_USHORT(keyLocation_KeySet));
        byteBuffer.put(toByteArray_USHORT(keyLocation_KeyIndex));
        // The target location goes first, followed by the currently selected keySet/keyIndex.
        byteBuffer.put(toByteArray_USHORT(keySet));
        byteBuffer.put(toByteArray_USHORT(keyIndex));
        byteBuffer.put(toByteArray_USHORT(keyBlock.length));
        byteBuffer.put(keyBlock);

        return byteBuffer.array();
    }
}

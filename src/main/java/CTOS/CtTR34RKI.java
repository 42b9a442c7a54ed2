/*
 * Sends remote key injection commands through the inherited dispatch as length-prefixed byte
 * frames. generateTokenRTKRT sends kdh and returns the token from a reply led by a two-byte
 * length. remotekeyinject writes the encrypted key and cv into the KMS location that
 * setKeyLocation must set first.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtTR34RKI extends CtTR34Object{
    /********************************************/
    /*******  Private Variable Declartion *******/
    private static final String TAG="CtTR34RKI Class";
    /**
     * -1 marks no location set; setKeyLocation stores its values without checks, and
     * remotekeyinject rejects any negative one.
     */
    protected int kmsKeySet=-1;
    protected int kmsKeyIndex=-1;

    static final String SERVICE_NAME = "android.binder.tr34";

    public void setKeyLocation(int kmsKeySet, int kmsKeyIndex)throws CtTR34Exception{
        this.kmsKeySet=kmsKeySet;
        this.kmsKeyIndex=kmsKeyIndex;
    }


    public byte [] generateTokenRTKRT(byte [] kdh) throws CtTR34Exception{
        byte [] param;
        byte [] result;
        ByteBuffer buf=ByteBuffer.allocate(5 + kdh.length);
        buf.put(toByteArray_USHORT(19));
        buf.put((byte) 0x00);
        buf.put(toByteArray_USHORT(kdh.length));
        buf.put(kdh);
        param=buf.array();
        result=super.dispatch(param,4096);
        // Returns bytes 2 up to 2 plus the length held at offset 0.
        return Arrays.copyOfRange(result,2,toShort16(result,0)+2);
    }

    public void remotekeyinject(int algo, byte [] encKey, byte [] cv) throws CtTR34Exception{
        if(this.kmsKeySet < 0 || this.kmsKeyIndex < 0)throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID,"KmsKey is not selected");
        byte [] param;
        // 13 fixed bytes: six USHORT fields and the zero byte; a 16-byte key and a 3-byte cv make
        // a 32-byte frame.
        ByteBuffer buf=ByteBuffer.allocate(13 + encKey.length + cv.length);
        buf.put(toByteArray_USHORT(20));
        buf.put((byte) 0x00);
        buf.put(toByteArray_USHORT(algo));
        buf.put(toByteArray_USHORT(this.kmsKeySet));
        buf.put(toByteArray_USHORT(this.kmsKeyIndex));
        buf.put(toByteArray_USHORT(encKey.length));
        buf.put(encKey);
        buf.put(toByteArray_USHORT(cv.length));
        buf.put(cv);
        param=buf.array();
        super.dispatch(param,128);
    }

}

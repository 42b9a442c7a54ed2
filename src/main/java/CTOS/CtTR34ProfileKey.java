/*
 * Holds one key profile's settings and sends profile commands through the inherited dispatch. Each
 * command is a byte frame built in a ByteBuffer whose size counts two bytes per USHORT field.
 * selectProfile comes first, because every frame carries profileSet, and getKeyInfo refuses the
 * initial -1. getKeyInfo parses the reply into fields that the getters read; it is fetched on
 * first use and reused after that. generateKeyPair sends the keyType, keyVersion, bits and
 * exponent that the setters fill, and keeps the returned modulus for getModulus, while getCSR
 * reads a length-prefixed reply the same way.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtTR34ProfileKey extends CtTR34Object{
    /********************************************/
    /*******  Private Variable Declartion *******/
    private static final String TAG="CtTR34ProfileKey Class";

    /**
     * -1 means no profile is chosen; selectProfile accepts only zero or more, so only the initial
     * value is negative.
     */
    private int profileSet=-1;
    private int keyType=TR34_KEYTYPE_RSA;
    private byte keyVersion=0;
    private int keyAttribute=0;
    private int keyLength=0;
    private byte[] cv=new byte[0];
    private int keyExponentLength=0;
    private int bits=0;
    /**
     * The default is three bytes; setExponent always replaces it with four, which changes the
     * frame length in generateKeyPair.
     */
    private byte[] exponent={0x01,0x00,0x01};
    private byte[] modulus=new byte[0];
    private byte[] csr=new byte[0];
    /**
     * isGetKeyInfo is set once getKeyInfo's dispatch returns, so getters skip further requests;
     * isGenKeyPair gates getModulus.
     */
    private boolean isGetKeyInfo=false;
    private boolean isGenKeyPair=false;


    public final static int TR34_KEYTYPE_RSA=0x04;


    public void selectProfile(int profileSet) throws CtTR34Exception{
        if(profileSet < 0)throw new CtTR34Exception(CtTR34Exception.INVALID_PARA);
        this.profileSet=profileSet;
    }

    public void binding(int kmsset, int kmsslot)throws CtTR34Exception{
        byte [] param;
        // Four USHORT fields: command 6, the profile, the KMS set and the slot.
        ByteBuffer buf=ByteBuffer.allocate(8);
        buf.put(toByteArray_USHORT(6));
        buf.put(toByteArray_USHORT(this.profileSet));
        buf.put(toByteArray_USHORT(kmsset));
        buf.put(toByteArray_USHORT(kmsslot));
        param=buf.array();
        super.dispatch(param,128);
    }

    public void delete()throws CtTR34Exception{
        byte [] param;
        ByteBuffer buf=ByteBuffer.allocate(4);
        buf.put(toByteArray_USHORT(8));
        buf.put(toByteArray_USHORT(this.profileSet));
        param=buf.array();
        super.dispatch(param,128);
    }


    public void getKeyInfo()throws CtTR34Exception{
        if(this.profileSet < 0)throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID,"ProfileSet is not selected");
        byte [] param;
        byte [] result;
        // Five bytes: command 9, a zero byte, then the profile.
        ByteBuffer buf=ByteBuffer.allocate(5);
        buf.put(toByteArray_USHORT(9));
        buf.put((byte)0);
        buf.put(toByteArray_USHORT(this.profileSet));
        param=buf.array();
        result=super.dispatch(param,128);
        // Set only after dispatch returns; if dispatch throws, the next getter asks again.
        this.isGetKeyInfo=true;
        // Reply layout by offset: 0 key type, 1 version, 2 attribute read by toInt, 6 key length
        // and 40 exponent length read by toShort16, and 8 to 39 the 32-byte cv. Arrays.copyOfRange
        // pads with zero bytes if the reply is shorter than 40.
        this.keyType=(int)result[0];
        this.keyVersion=result[1];
        this.keyAttribute=toInt(result,2);
        this.keyLength=(int)toShort16(result,6);
        this.cv=Arrays.copyOfRange(result,8,8+32);
        this.keyExponentLength=(int)toShort16(result,40);
    }



    /******************************************/
    /***** Public Get / Set Function List *****/
    public byte getKeyVersion()throws CtTR34Exception{
        if(!this.isGetKeyInfo)this.getKeyInfo();
        // byteValue keeps only the low eight bits.
        return new Integer(this.keyVersion).byteValue();
    }

    public byte getKeyType()throws CtTR34Exception{
        if(!this.isGetKeyInfo)this.getKeyInfo();
        return new Integer(this.keyType).byteValue();
    }

    public int getKeyAttribute()throws CtTR34Exception{
        if(!this.isGetKeyInfo)this.getKeyInfo();
        return this.keyAttribute;
    }

    public int getKeyLength()throws CtTR34Exception{
        if(!this.isGetKeyInfo)this.getKeyInfo();
        return this.keyLength;
    }

    public int getKeyExponentLength()throws CtTR34Exception{
        if(!this.isGetKeyInfo)this.getKeyInfo();
        return this.keyExponentLength;
    }

    public byte[] getCV(int cvlength)throws CtTR34Exception{
        if(!this.isGetKeyInfo)this.getKeyInfo();
        // Clamps the request into 0..32: for example, 3 gives the first three cv bytes and 50
        // gives all 32.
        if(cvlength<=0)return new byte[0];
        else if(cvlength >= 32)return Arrays.copyOfRange(this.cv,0,32);
        else return Arrays.copyOfRange(this.cv,0,cvlength);
    }

    public final byte[] getModulus()throws CtTR34Exception{
        // Fails until generateKeyPair(true) has returned, then gives the array that call stored.
        if(!this.isGenKeyPair)throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID,"execute generateKeyPair first");
        return this.modulus;
    }

    public final byte[] getCSR()throws CtTR34Exception{
        byte [] param;
        byte [] result;
        ByteBuffer buf=ByteBuffer.allocate(5);
        buf.put(toByteArray_USHORT(10));
        buf.put((byte) 0x00);
        buf.put(toByteArray_USHORT(this.profileSet));
        param=buf.array();
        // The reply starts with a two-byte length len, and bytes 2 to 1+len are the CSR; a length
        // of 300 is read as bytes 2..301.
        result=super.dispatch(param,4096);
        int len=toShort16(result,0);
        this.csr=Arrays.copyOfRange(result,2,2+len);
        return this.csr;
    }

    public final void setExponent(int exp){
        // Big-endian, high byte first: 65537 becomes 00 01 00 01.
        this.exponent=new byte[]{
                (byte)(exp >> 24),
                (byte)(exp >> 16),
                (byte)(exp >> 8),
                (byte)(exp)
        };
    }

    public final void setBits(int bits){
        this.bits=bits;
    }


    public final void setKeyType(int type){
        this.keyType=type;
    }

    public final void setkeyVersion(byte version){
        this.keyVersion=version;
    }

    public byte[] generateKeyPair(boolean flag)throws CtTR34Exception{
        // With false, nothing is sent and the last stored modulus comes back, which is empty
        // before any generation.
        if(!flag)return this.modulus;
        byte [] param;
        byte [] result;
        // 15 fixed bytes: six USHORT fields plus the zero byte, the key type byte and the version
        // byte. With the default three-byte exponent the frame is 18 bytes; after setExponent it
        // is 19.
        ByteBuffer buf=ByteBuffer.allocate(15 + this.exponent.length);
        buf.put(toByteArray_USHORT(0xAAAA));
        buf.put(toByteArray_USHORT(0x0078));
        buf.put(toByteArray_USHORT(0x0007));
        buf.put((byte)0x00);
        buf.put(toByteArray_USHORT(this.profileSet));
        buf.put(toBYTE(this.keyType));
        buf.put(this.keyVersion);
        buf.put(toByteArray_USHORT(this.bits));
        buf.put(toByteArray_USHORT(this.exponent.length));
        buf.put(this.exponent);
        param=buf.array();
        result=super.dispatch(param,4096);
        // Set before parsing, so getModulus stops throwing once dispatch has returned.
        this.isGenKeyPair=true;
        // Same length-prefixed reply as getCSR.
        int len=toShort16(result,0);
        this.modulus=Arrays.copyOfRange(result,2,2+len);
        return this.modulus;
    }
}

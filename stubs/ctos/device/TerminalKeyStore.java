/*
 * Stand-in for the Castles terminal's key management service ("android.binder.kms2"), the device
 * side of CTOS.CtKMS2Key and the other KMS2 classes. It holds the keys a test loads (key set,
 * index, type) and answers the library version and key-info queries for them; it keeps no key
 * values and runs no cryptography.
 */
package ctos.device;

import CTOS.CtKMS2Exception;
import android.binder.aidl.IKMS2API;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TerminalKeyStore extends IKMS2API.Stub {
    public static final String SERVICE_NAME = "android.binder.kms2";
    /** Answers with the key-info call of the library of this date (not the dispatch commands). */
    private static final String LIB_VERSION = "KMS2-20180428";

    private final Map<Long, Integer> keyTypes = new HashMap<>();

    public synchronized TerminalKeyStore load(int keySet, int keyIndex, int keyType) {
        keyTypes.put(((long) keySet << 16) | keyIndex, keyType);
        return this;
    }

    @Override
    public int dispatch(byte[] inData, byte[] outData, int[] outLen) {
        int command = ((inData[0] & 0xFF) << 8) | (inData[1] & 0xFF);
        if (command != 0) {
            return CtKMS2Exception.NOT_SUPPORTED;
        }
        byte[] version = LIB_VERSION.getBytes(StandardCharsets.US_ASCII);
        outData[0] = (byte) (version.length >> 8);
        outData[1] = (byte) version.length;
        System.arraycopy(version, 0, outData, 2, version.length);
        outLen[0] = version.length + 2;
        return CtKMS2Exception.OK;
    }

    @Override
    public synchronized int getKeyinfo(int sectorNum, int offset, byte[] keyInfo) {
        Integer type = keyTypes.get(((long) sectorNum << 16) | offset);
        if (type == null) {
            return CtKMS2Exception.KEY_NOT_EXIST;
        }
        keyInfo[0] = (byte) (int) type;
        keyInfo[1] = 1;
        keyInfo[7] = 16;
        return CtKMS2Exception.OK;
    }

    // The key loading, PIN entry and user data calls need the terminal's secure processor.
    @Override
    public int init() { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int checkKey(int aOffset, int aSectorNum) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int checkAllKey() { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int deleteKey(int sectorNum, int offset) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int deleteAllKey() { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int swapKey(int sectorNum, int sectorOffset, int sectorNumDes, int sectorOffSetDes) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int userDataRead(int keyIndex, int dataLength, byte[] data, int outdataLength) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int userDataWrite(int keyIndex, int dataLength, byte[] data, int outdataLength) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int writeKeyByTR31(byte[] keyBlock) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int writeKeyByCKBB(byte[] jsonInfo) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int mac(byte[] aData, byte[] aMacData, int[] aMacLen) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int dataEncrypt(byte[] aIndata, byte[] aOutData, int[] aOutLen) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int dataDecrypt(byte[] aIndata, byte[] aOutData, int[] aOutLen) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int getPin(byte[] aInData, byte[] aOutData, int[] aOutDataLen) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int rtn() { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int getVirtualPin(byte[] aInData, byte[] aOutData, int[] aOutDataLen) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int dukptGetKSN(int aOffset, int aSectorNum, byte[] aOutKSNData, int[] aOutKSNDataLength) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int getKMS2LibVersion(byte[] versionNum, int[] versionNumLength) { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public int TestCancel() { return CtKMS2Exception.NOT_SUPPORTED; }
    @Override
    public void OnGetPINDigit(byte index) { }
    @Override
    public void OnGetPINCancel() { }
    @Override
    public void OnGetPINBackspace(byte index) { }
    @Override
    public void OnGetPINOtherKeys(byte index) { }
}

/*
 * Performs random-number generation and DES or AES in ECB or CBC mode through a remote crypto
 * service located by CtCryptoBinder. The constructor makes one lookup attempt. Each operation then
 * calls initCheck, which, if that lookup did not succeed, tries again with up to 20 one-second
 * retries. The cipher methods pack mode, lengths, key, IV and input into a single byte packet and
 * pass an output array the size of the input for the service to fill. A return code of 0 from the
 * service means success, and any other code is thrown as a CtCryptoException. A
 * DeadObjectException triggers a re-bind and a repeat of the same call.
 */
package CTOS;

import android.binder.aidl.ICRYPTOAPI;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;

public class CtCrypto {
    /*Java Wrapper code*/

    public static final byte ENCRYPT_MODE = (byte) 0x00;
    /**
     * This byte is written first in every cipher packet. No method checks it, so any byte value is
     * passed to the service.
     */
    public static final byte DECRYPT_MODE = (byte) 0x01;

    private static final String SERVICE_NAME = "android.binder.crypto";
    private static final String _VERSION = "0.0.4";
    private static final String TAG = "Crypto Class";
    /**
     * Owns the raw binder lookup. initService wraps its binder in the ICRYPTOAPI interface.
     */
    private CtCryptoBinder ctBinder = new CtCryptoBinder();
    /**
     * Set true only after a lookup yields a non-null interface, and set false when the lookup
     * itself fails. initCheck skips re-binding while it is true.
     */
    private boolean init_flag = false;
    private ICRYPTOAPI mService;

    /**
     * Binds to the crypto service.
     * */
    public CtCrypto()
    {
        Log.d(TAG, "version : "+_VERSION);
        initService(0);
    }

    /**
     * retry is the number of extra one-second-spaced attempts made by CtCryptoBinder. With 0 there
     * is a single lookup. Returns 0 on success and -1 otherwise.
     */
    private int initService(int retry) {
        if (ctBinder.getAPIService(SERVICE_NAME, retry) == 0) {
            mService = ICRYPTOAPI.Stub.asInterface(ctBinder.getBinder());
            if (mService != null) {
                init_flag = true;
                return 0;
            }
        } else {
            init_flag = false;
            Log.d(TAG, "init timeout");
        }
        return -1;
    }

    /**
     * When the service is not yet bound, it re-binds with 20 retries. A call made while the
     * service is absent can therefore block for about 20 seconds before failing.
     */
    private int initCheck(String name) {
        Log.d(TAG, "Call " + name);

        if (init_flag == true) {
            return 0;
        } else {
            Log.d(TAG, "Check service");
            return initService(20);
        }
    }

    /**
     * <p> Generate random number
     *
     * @param outLen random number length
     * @return byte[]  r
     *
     * @throws CtCryptoException in the case that function execution fails
     */
    public byte[] rng(int outLen) throws CtCryptoException{
        // The result array is allocated before any service check. A negative outLen throws
        // NegativeArraySizeException instead of CtCryptoException.
        byte[] r = new byte[outLen];
        int u16Ret = 0;

        try {
            if ((u16Ret = initCheck("rng")) != 0)
                throw new CtCryptoException(u16Ret);

            // The service fills r in place and returns a status code, where 0 means success.
            u16Ret = mService.rng(outLen, r);
        } catch (DeadObjectException e) {
            // service is dead maybe, so re-init service
            initService(0);
            // Re-binds with a single lookup and then repeats the whole call with the same
            // arguments.
            return rng(outLen);
        } catch (RemoteException re) {
            Log.e(TAG, re.toString());
            // Any other remote failure is mapped to -1 and surfaces below as a CtCryptoException.
            u16Ret = -1;
        }

        if(u16Ret != 0)
            throw new CtCryptoException(u16Ret);
        else
            return r;
    }


    /**
     * <p> des_crypto support DES-ECB encryption/decryption
     *
     * @param mode 0- Encrypt/1-Decrypt
     * @param key
     * @param input
     * @return byte[]  out
     *
     * @throws CtCryptoException in the case that function execution fails
     */
    public byte[] des_ecb(byte mode, byte[] key, byte[] input) throws CtCryptoException {
        // Null or empty key or input is rejected with Crypto_INVALID_PARA before any packet is
        // built or the service is contacted.
        if (key == null || input == null)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        if (key.length == 0 || input.length == 0)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);

        // ECB packet layout: a 4-byte header (mode, key length, input length high byte, input
        // length low byte), then the key, then the input. For example, encrypting 24 bytes with a
        // 16-byte key gives 44 bytes starting 00 10 00 18.
        ByteBuffer bb = ByteBuffer.allocate(4 + key.length + input.length);
        byte[] outPacket;
        // The output has the same length as the input, so no room is added for padding.
        byte[] out = new byte[input.length];
        int u16Ret = 0;

        bb.put(mode);
        // Only the low 8 bits of the key length are kept. A 256-byte key would be recorded as 0.
        bb.put(new Integer(key.length).byteValue());
        // The input length is written as two big-endian bytes, so lengths above 65535 lose their
        // upper bits.
        bb.put((byte) ((input.length >> 8) & 0xFF));
        bb.put((byte) (input.length & 0xFF));
        bb.put(key);
        bb.put(input);
        outPacket = bb.array();

        try {
            if ((u16Ret = initCheck("des_ecb")) != 0)
                throw new CtCryptoException(u16Ret);

            // The service writes the result into out and returns a status code. Only 0 is treated
            // as success.
            u16Ret = mService.des_ecb(outPacket, out);
        } catch (DeadObjectException e) {
            // service is dead maybe, so re-init service
            initService(0);
            return des_ecb(mode, key, input);
        } catch (RemoteException re) {
            Log.e(TAG, re.toString());
            u16Ret = -1;
        }

        if(u16Ret != 0)
            throw new CtCryptoException(u16Ret);
        else
            return out;
    }

    /**
     * <p> des_crypto support DES-CBC encryption/decryption
     *
     * @param mode 0- Encrypt/1-Decrypt
     * @param key
     * @param iv
     * @param input
     * @return byte[]  out
     *
     * @throws CtCryptoException in the case that function execution fails
     */
    public byte[] des_cbc(byte mode, byte[] key, byte[] input, byte[] iv) throws CtCryptoException{
        // All three arrays must be non-null and non-empty, and iv is checked just like key and
        // input.
        if (key == null || input == null || iv == null)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        if (key.length == 0 || input.length == 0 || iv.length == 0)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);

        // The CBC header is 5 bytes: the ECB header plus an IV length byte. The IV goes between
        // key and input, whatever the parameter order. With a 16-byte key, 16-byte IV and 32-byte
        // input the packet is 69 bytes.
        ByteBuffer bb = ByteBuffer.allocate(5 + key.length + input.length + iv.length);
        byte[] outPacket;
        byte[] out = new byte[input.length];
        int u16Ret = 0;

        bb.put(mode);
        bb.put(new Integer(key.length).byteValue());
        bb.put((byte) ((input.length >> 8) & 0xFF));
        bb.put((byte) (input.length & 0xFF));
        bb.put(new Integer(iv.length).byteValue());
        bb.put(key);
        bb.put(iv);
        bb.put(input);
        outPacket = bb.array();

        try {
            if ((u16Ret = initCheck("des_cbc")) != 0)
                throw new CtCryptoException(u16Ret);

            u16Ret = mService.des_cbc(outPacket, out);
        } catch (DeadObjectException e) {
            // service is dead maybe, so re-init service
            initService(0);
            // After a dead service, re-binds once and repeats the DES-CBC call with the original
            // arguments.
            return des_cbc(mode, key, input, iv);
        } catch (RemoteException re) {
            Log.e(TAG, re.toString());
            u16Ret = -1;
        }

        if(u16Ret != 0)
            throw new CtCryptoException(u16Ret);
        else
            return out;
    }

    /**
     * <p> AES_crypto support AES-ECB encryption/decryption
     *
     * @param mode 0- Encrypt/1-Decrypt
     * @param key
     * @param input
     * @return byte[]  out
     *
     * @throws CtCryptoException in the case that function execution fails
     */
    public byte[] aes_ecb(byte mode, byte[] key, byte[] input)throws CtCryptoException {
        if (key == null || input == null)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        if (key.length == 0 || input.length == 0)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);

        // Same 4-byte header and key-then-input order as des_ecb. Only the remote method called
        // differs.
        ByteBuffer bb = ByteBuffer.allocate(4 + key.length + input.length);
        byte[] outPacket;
        byte[] out = new byte[input.length];
        int u16Ret = 0;

        bb.put(mode);
        bb.put(new Integer(key.length).byteValue());
        bb.put((byte) ((input.length >> 8) & 0xFF));
        bb.put((byte) (input.length & 0xFF));
        bb.put(key);
        bb.put(input);
        outPacket = bb.array();

        try {
            if ((u16Ret = initCheck("aes_ecb")) != 0)
                throw new CtCryptoException(u16Ret);

            // A non-zero status from the service is thrown unchanged as the CtCryptoException
            // code.
            u16Ret = mService.aes_ecb(outPacket, out);
        } catch (DeadObjectException e) {
            // service is dead maybe, so re-init service
            initService(0);
            return aes_ecb(mode, key, input);
        } catch (RemoteException re) {
            Log.e(TAG, re.toString());
            u16Ret = -1;
        }

        if(u16Ret != 0)
            throw new CtCryptoException(u16Ret);
        else
            return out;
    }

    /**
     * <p> AES_crypto support AES-CBC encryption/decryption
     *
     * @param mode 0- Encrypt/1-Decrypt
     * @param key
     * @param iv
     * @param input
     * @return byte[]  out
     *
     * @throws CtCryptoException in the case that function execution fails
     */

    public byte[] aes_cbc(byte mode, byte[] key, byte[] input, byte[] iv)throws CtCryptoException{
        if (key == null || input == null || iv == null)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        if (key.length == 0 || input.length == 0 || iv.length == 0)
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);

        // Same 5-byte header and key, IV, input order as des_cbc, sent to the AES-CBC remote
        // method.
        ByteBuffer bb = ByteBuffer.allocate(5 + key.length + input.length + iv.length);
        byte[] outPacket;
        byte[] out = new byte[input.length];
        int u16Ret = 0;

        bb.put(mode);
        bb.put(new Integer(key.length).byteValue());
        bb.put((byte) ((input.length >> 8) & 0xFF));
        bb.put((byte) (input.length & 0xFF));
        bb.put(new Integer(iv.length).byteValue());
        bb.put(key);
        bb.put(iv);
        bb.put(input);
        outPacket = bb.array();

        try {
            if ((u16Ret = initCheck("aes_cbc")) != 0)
                throw new CtCryptoException(u16Ret);

            u16Ret = mService.aes_cbc(outPacket, out);
        } catch (DeadObjectException e) {
            // service is dead maybe, so re-init service
            initService(0);
            // After a dead service, re-binds once and retries the AES-CBC call with the same
            // arguments.
            return aes_cbc(mode, key, input, iv);
        } catch (RemoteException re) {
            Log.e(TAG, re.toString());
            u16Ret = -1;
        }

        if(u16Ret != 0)
            throw new CtCryptoException(u16Ret);
        else
            return out;
    }
}

/*
 * Stand-in for the Castles terminal's TR-34 key loading service ("android.binder.tr34"), the device
 * side that CTOS.CtTR34Profile and the other TR-34 classes dispatch their commands to. It keeps the
 * profile sets created on it (create, delete, delete all, list); the key, credential and token
 * commands need the terminal's secure processor and answer UNSUPPORTED.
 */
package ctos.device;

import CTOS.CtTR34Exception;
import android.binder.aidl.ITR34API;

import java.util.TreeSet;

public class TerminalTr34Service extends ITR34API.Stub {
    public static final String SERVICE_NAME = "android.binder.tr34";

    private final TreeSet<Integer> profileSets = new TreeSet<>();


    @Override
    public synchronized int dispatch(byte[] inData, byte[] outData, int[] outLen) {
        int command = readUShort(inData, 0);
        switch (command) {
            case 2: // create
                return profileSets.add(readUShort(inData, 2)) ? CtTR34Exception.OK : CtTR34Exception.FAILED;
            case 3: // delete
                return profileSets.remove(readUShort(inData, 2)) ? CtTR34Exception.OK : CtTR34Exception.PROFILE_NOT_EXIST;
            case 4: // delete all
                profileSets.clear();
                return CtTR34Exception.OK;
            case 5: { // list: 2-byte length, then one 4-byte entry a profile set
                int length = profileSets.size() * 4;
                if (outData.length < 2 + length) return CtTR34Exception.ERROR_PARA;
                outData[0] = (byte) (length >> 8);
                outData[1] = (byte) length;
                int offset = 2;
                for (int set : profileSets) {
                    for (int shift = 24; shift >= 0; shift -= 8) outData[offset++] = (byte) (set >> shift);
                }
                outLen[0] = offset;
                return CtTR34Exception.OK;
            }
            default:
                return CtTR34Exception.UNSUPPORTED;
        }
    }

    private static int readUShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}

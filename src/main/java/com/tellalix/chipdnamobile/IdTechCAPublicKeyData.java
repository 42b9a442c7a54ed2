package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A CA public key in the reader's layout: RID, index, hash and key algorithm, checksum,
 * exponent, modulus length and modulus. Two keys are equal when RID and index are.
 */
public class IdTechCAPublicKeyData {
    private final byte[] rid;
    private final byte index;
    private final int hashAlgorithm;
    private final int keyAlgorithm;
    private final byte[] checksum;
    private final byte[] exponent;
    private final byte[] modulusLength;
    private final byte[] modulus;

    IdTechCAPublicKeyData(byte[] rid, byte index, int hashAlgorithm, int keyAlgorithm, byte[] checksum, byte[] exponent, byte[] modulusLength, byte[] modulus) {
        this.rid = rid;
        this.index = index;
        this.hashAlgorithm = hashAlgorithm;
        this.keyAlgorithm = keyAlgorithm;
        this.checksum = checksum;
        this.exponent = exponent;
        this.modulusLength = modulusLength;
        this.modulus = modulus;
    }

    byte[] getRid() { return rid; }

    byte getIndex() { return index; }

    /** RID and index: how the reader names a key. */
    byte[] ridIndexArray() {
        byte[] ridIndex = Arrays.copyOf(rid, rid.length + 1);
        ridIndex[rid.length] = index;
        return ridIndex;
    }

    byte[] asByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rid, 0, rid.length);
        out.write(index);
        out.write(hashAlgorithm);
        out.write(keyAlgorithm);
        out.write(checksum, 0, checksum.length);
        out.write(exponent, 0, exponent.length);
        out.write(modulusLength, 0, modulusLength.length);
        out.write(modulus, 0, modulus.length);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IdTechCAPublicKeyData && Arrays.equals(ridIndexArray(), ((IdTechCAPublicKeyData) other).ridIndexArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ridIndexArray());
    }
}

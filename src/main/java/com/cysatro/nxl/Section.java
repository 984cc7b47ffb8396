package com.cysatro.nxl;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * A named block of a .nxl file; its data is kept encrypted with the file's token and iv.
 */
public class Section {

    private final byte[] data;

    Section(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }

    /**
     * A new cipher is built on every call, and the result is a new array, so the stored data stays
     * encrypted. The token and iv must be those of the file this section came from.
     */
    public byte[] getDecodedData(byte[] token, byte[] iv) throws GeneralSecurityException {
        return NxlFile.newCipher(Cipher.DECRYPT_MODE, token, iv).doFinal(data);
    }
}

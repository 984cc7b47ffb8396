package com.jalmenia.common.security;

import com.jalmenia.common.codec.Hex;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods for encryption and decryption.
 * 
 */
public final class CryptoUtils
    {

    private CryptoUtils()
	{
	}

    /**
     * text is the hex output of encrypt. The same password and charset name must be used on both
     * sides.
     */
    public static String decrypt(String text, char[] password, String enc) throws GeneralSecurityException,
	    UnsupportedEncodingException
	{
	final byte[] buf = Hex.toByteArray(text);
	final byte[] decrypted = crypt(buf, password, Cipher.DECRYPT_MODE);
	return new String(decrypted, enc);
	}

    public static String encrypt(String text, char[] password, String enc) throws GeneralSecurityException,
	    UnsupportedEncodingException
	{
	final byte[] buf = text.getBytes(enc);
	final byte[] encrypted = crypt(buf, password, Cipher.ENCRYPT_MODE);
	return Hex.toHexString(encrypted);
	}

    public static byte[] crypt(byte[] buf, char[] password, int mode) throws GeneralSecurityException
	{
	return newCipher(password, mode).doFinal(buf);
	}

    public static byte[] crypt(byte[] buf, byte[] password, int mode) throws GeneralSecurityException
	{
	return newCipher(password, mode).doFinal(buf);
	}

    /**
     * Creates a new {@link Cipher}
     * 
     * @param password Password to use for encryption
     * @param mode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
     * @return {@code Cipher} instance.
     * @throws GeneralSecurityException If something goes wrong
     */
    public static Cipher newCipher(char[] password, int mode) throws GeneralSecurityException
	{
	final Charset charset = Charset.forName("UTF-8");
	// The password is encoded as UTF-8, so the char[] and byte[] overloads agree when the bytes
	// given are the UTF-8 form of the chars.
	final ByteBuffer buf = charset.encode(CharBuffer.wrap(password));
	// Copies only the encoded bytes, because the buffer's backing array may be longer than them.
	final byte[] data = new byte[buf.remaining()];
	buf.get(data);
	return newCipher(data, mode);
	}

    /**
     * Creates a new {@link Cipher}
     * 
     * @param password Password to use for encryption
     * @param mode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
     * @return {@code Cipher} instance.
     * @throws GeneralSecurityException If something goes wrong
     */
    public static Cipher newCipher(byte[] password, int mode) throws GeneralSecurityException
	{
	// The key is MD5(password) and the IV is MD5(key), both 16 bytes. The same password therefore
	// always yields the same key and IV, and the same text gives the same hex.
	final MessageDigest digest = MessageDigest.getInstance("MD5");
	// Generate AES 128 key
	byte[] iv = digest.digest(password = digest.digest(password));
	IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	// Reassigning the parameter to hold the key leaves the caller's array unchanged.
	cipher.init(mode, new SecretKeySpec(password, "AES"), ivParameterSpec);
	return cipher;
	}
    }

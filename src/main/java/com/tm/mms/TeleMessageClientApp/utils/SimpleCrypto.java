package com.tm.mms.TeleMessageClientApp.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts with a key made from a seed text. The same seed and text always
 * give the same result, so an encrypted text can be compared with a stored one.
 */
public class SimpleCrypto {

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * @return the encrypted text as upper-case hex digits
	 */
	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] result = encrypt(getRawKey(seed), cleartext.getBytes("UTF-8"));
		return toHex(result);
	}

	/**
	 * A 128-bit AES key: the first 16 bytes of the seed's SHA-256 digest.
	 */
	private static byte[] getRawKey(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		byte[] key = new byte[16];
		System.arraycopy(digest, 0, key, 0, key.length);
		return key;
	}

	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (byte b : buf) {
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return result.toString();
	}
}

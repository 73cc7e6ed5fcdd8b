/*
 * Encodes the input three bytes at a time into four characters of a 64-character table. A final
 * one or two bytes are then written with '=' padding.
 */
package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Base64 (RFC 4648) encoding of binary data for the server's JSON requests.
 */
public class Base64 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * The standard alphabet with '=' padding and no line breaks. null gives null.
	 */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		// Exact capacity, since each started group of three bytes yields four characters. For
		// example, 5 bytes give ((5+2)/3)*4 = 8.
		StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
		int i = 0;
		while (i + 2 < data.length) {
			// & 0xFF undoes sign extension, so a byte of -1 adds 255 rather than a negative int.
			int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
			sb.append(ALPHABET[(n >> 18) & 0x3F]);
			sb.append(ALPHABET[(n >> 12) & 0x3F]);
			sb.append(ALPHABET[(n >> 6) & 0x3F]);
			sb.append(ALPHABET[n & 0x3F]);
			i += 3;
		}
		int rest = data.length - i;
		if (rest == 1) {
			int n = (data[i] & 0xFF) << 16;
			sb.append(ALPHABET[(n >> 18) & 0x3F]);
			sb.append(ALPHABET[(n >> 12) & 0x3F]);
			sb.append("==");
		} else if (rest == 2) {
			int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
			sb.append(ALPHABET[(n >> 18) & 0x3F]);
			sb.append(ALPHABET[(n >> 12) & 0x3F]);
			sb.append(ALPHABET[(n >> 6) & 0x3F]);
			sb.append('=');
		}
		return sb.toString();
	}
}

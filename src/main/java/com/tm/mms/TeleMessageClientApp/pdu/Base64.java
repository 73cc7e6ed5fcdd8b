package com.tm.mms.TeleMessageClientApp.pdu;

import java.io.ByteArrayOutputStream;

/**
 * Base64 decoding of attachment data (vCard photos). Bytes outside the Base64 alphabet, such as
 * the line breaks of folded vCard lines, are skipped.
 */
public class Base64 {

	private static final byte PAD = (byte) '=';

	private static final byte[] VALUES = new byte[256];

	static {
		for (int i = 0; i < VALUES.length; i++) {
			VALUES[i] = -1;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			VALUES[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			VALUES[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '0'; i <= '9'; i++) {
			VALUES[i] = (byte) (i - '0' + 52);
		}
		VALUES['+'] = 62;
		VALUES['/'] = 63;
	}

	/**
	 * Decodes Base64 data. Decoding stops at the first pad character; an incomplete last group of
	 * 1 character is dropped. A null input gives null.
	 */
	public static byte[] decodeBase64(byte[] base64Data) {
		if (base64Data == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(base64Data.length * 3 / 4);
		int buffer = 0;
		int count = 0;
		for (byte b : base64Data) {
			if (b == PAD) {
				break;
			}
			int value = VALUES[b & 0xFF];
			if (value < 0) {
				continue;
			}
			buffer = (buffer << 6) | value;
			count++;
			if (count == 4) {
				out.write((buffer >> 16) & 0xFF);
				out.write((buffer >> 8) & 0xFF);
				out.write(buffer & 0xFF);
				buffer = 0;
				count = 0;
			}
		}
		// 2 characters carry one byte, 3 characters carry two.
		if (count == 2) {
			out.write((buffer >> 4) & 0xFF);
		} else if (count == 3) {
			out.write((buffer >> 10) & 0xFF);
			out.write((buffer >> 2) & 0xFF);
		}
		return out.toByteArray();
	}
}

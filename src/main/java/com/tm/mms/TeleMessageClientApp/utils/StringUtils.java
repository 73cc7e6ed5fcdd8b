package com.tm.mms.TeleMessageClientApp.utils;

import com.android.internal.util.BitwiseInputStream;

/**
 * Text decoding helpers for SMS user data.
 */
public class StringUtils {

	/**
	 * Decodes 7-bit ASCII characters packed one after the other (CDMA user data with encoding 2
	 * or 3). The characters start offset bytes into data, after a user data header. numFields is
	 * the number of characters; decoding stops early when data holds fewer. Control characters
	 * other than line feed and carriage return become spaces.
	 *
	 * @return the text, or null when data can't be read
	 */
	public static String decode7bitAscii(byte[] data, int offset, int numFields) {
		try {
			StringBuilder sb = new StringBuilder(Math.max(numFields, 0));
			BitwiseInputStream inStream = new BitwiseInputStream(data);
			int skipBits = offset * 8;
			if (skipBits > inStream.available()) {
				return "";
			}
			inStream.skip(skipBits);
			for (int i = 0; i < numFields && inStream.available() >= 7; i++) {
				int charCode = inStream.read(7);
				if (charCode >= 0x20 && charCode <= 0x7E) {
					sb.append((char) charCode);
				} else if (charCode == 0x0A) {
					sb.append('\n');
				} else if (charCode == 0x0D) {
					sb.append('\r');
				} else {
					sb.append(' ');
				}
			}
			return sb.toString();
		} catch (BitwiseInputStream.AccessException e) {
			return null;
		}
	}
}

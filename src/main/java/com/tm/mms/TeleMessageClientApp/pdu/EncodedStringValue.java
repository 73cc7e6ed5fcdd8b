package com.tm.mms.TeleMessageClientApp.pdu;

import java.io.UnsupportedEncodingException;

/**
 * An MMS header text value: the text bytes and the MIBenum number of their character set.
 * Strings given to the constructor are stored as UTF-8.
 */
public class EncodedStringValue {

	/**
	 * MIBenum of UTF-8.
	 */
	public static final int CHARSET_UTF8 = 106;

	private int mCharacterSet;
	private byte[] mData;

	public EncodedStringValue(int charset, byte[] data) {
		mCharacterSet = charset;
		mData = data == null ? new byte[0] : data.clone();
	}

	public EncodedStringValue(String data) {
		mCharacterSet = CHARSET_UTF8;
		try {
			mData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			mData = data.getBytes();
		}
	}

	public int getCharacterSet() {
		return mCharacterSet;
	}

	public byte[] getTextString() {
		return mData.clone();
	}

	/**
	 * The text decoded with its character set; UTF-8 when the set is unknown.
	 */
	public String getString() {
		try {
			switch (mCharacterSet) {
				case 3:
					return new String(mData, "US-ASCII");
				case 4:
					return new String(mData, "ISO-8859-1");
				case 1015:
					return new String(mData, "UTF-16");
				default:
					return new String(mData, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			return new String(mData);
		}
	}

	/**
	 * One value per string. A null or empty array gives null, so callers can leave the header out.
	 */
	public static EncodedStringValue[] encodeStrings(String[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		EncodedStringValue[] encoded = new EncodedStringValue[array.length];
		for (int i = 0; i < array.length; i++) {
			encoded[i] = new EncodedStringValue(array[i]);
		}
		return encoded;
	}

	@Override
	public String toString() {
		return getString();
	}
}

package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.io.Serializable;

/**
 * One row of a contact shown from a vCard: its label (key), value and type, e.g. "Phone",
 * "555 1234", "CELL".
 */
public class VCardContact implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mKey;
	private String mValue;
	private String mType;
	private boolean mImage;
	private boolean mFullName;

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	/**
	 * True for the photo row, whose value is the Base64 text of the picture.
	 */
	public boolean isImage() {
		return mImage;
	}

	public void setImage(boolean image) {
		mImage = image;
	}

	/**
	 * True for the full name (FN) row.
	 */
	public boolean isFullName() {
		return mFullName;
	}

	public void setFullName(boolean fullName) {
		mFullName = fullName;
	}
}

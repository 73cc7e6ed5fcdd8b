package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The text of a slide.
 */
public class TextModel extends RegionMediaModel {
	/**
	 * MIBenum of UTF-8, the charset the text is sent in.
	 */
	public static final int CHARSET_UTF8 = 106;

	private String mText = "";

	public TextModel(Context context, String contentType, String src, RegionModel region) {
		super(context, "text", contentType, src, region);
	}

	/**
	 * The text of a stored message part, in the charset given by its MIBenum (0 or unknown reads
	 * UTF-8).
	 */
	public TextModel(Context context, String contentType, String src, int charset, byte[] data,
			RegionModel region) {
		this(context, contentType, src, region);
		if (data != null) {
			mText = new String(data, charsetOf(charset));
		}
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		notifyModelChanged(true);
	}

	/**
	 * The text as UTF-8 bytes.
	 */
	public byte[] getTextBytes() {
		try {
			return mText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return mText.getBytes();
		}
	}

	@Override
	public int getMediaSize() {
		return getTextBytes().length;
	}

	@Override
	public void handleEvent(Event evt) {
		String evtType = evt.getType();
		if (evtType.equals("SmilMediaStart")) {
			mVisible = true;
		} else if (evtType.equals("SmilMediaEnd") && mFill != 1) {
			mVisible = false;
		}
		notifyModelChanged(false);
	}

	private static Charset charsetOf(int mibEnum) {
		switch (mibEnum) {
		case 3:
			return Charset.forName("US-ASCII");
		case 4:
			return Charset.forName("ISO-8859-1");
		case 1015:
			return Charset.forName("UTF-16");
		default:
			return Charset.forName("UTF-8");
		}
	}
}

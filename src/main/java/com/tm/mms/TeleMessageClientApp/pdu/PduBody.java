package com.tm.mms.TeleMessageClientApp.pdu;

import android.net.Uri;

import java.util.ArrayList;

/**
 * The parts of a multipart MMS body, in order.
 */
public class PduBody {

	/**
	 * One body part. Its content is either held in data or read from dataUri.
	 */
	public static class Part {
		public String contentType;
		public String name;
		public String contentId;
		public String contentLocation;
		/**
		 * MIBenum of the text charset, 0 when none.
		 */
		public int charset;
		public byte[] data;
		public Uri dataUri;

		/**
		 * Where the part can be found: its name, else its content location, else its content id.
		 */
		public String generateLocation() {
			if (name != null) {
				return name;
			}
			if (contentLocation != null) {
				return contentLocation;
			}
			return "cid:" + contentId;
		}
	}

	private final ArrayList<Part> mParts = new ArrayList<Part>();

	public PduBody() {
	}

	public void addPart(Part part) {
		mParts.add(part);
	}

	public Part getPart(int index) {
		return mParts.get(index);
	}

	public int getPartsNum() {
		return mParts.size();
	}
}

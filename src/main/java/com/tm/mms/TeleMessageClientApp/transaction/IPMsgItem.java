package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;

/**
 * The attachment details of one IP multimedia message, read from its parts. Callers cache it per
 * message id in CommonUtils.
 */
public class IPMsgItem {

	/**
	 * The text part, or null.
	 */
	public String body;

	/**
	 * The attachment part and its type; attachmentType is WorkingMessage.getAttachmentType of
	 * contentType.
	 */
	public Uri attachmentUri;
	public String contentType;
	public int attachmentType;

	/**
	 * The preview part of a video or image, or null.
	 */
	public Uri previewUri;

	/**
	 * Attachment size in bytes, as text.
	 */
	public String size;
	public String fileName;

	/**
	 * The content location of a vCard part.
	 */
	public String contactName;

	/**
	 * The content location of an audio part.
	 */
	public String src;

	public IPMsgItem() {
	}

	/**
	 * Fills the fields from the parts of the message at uri.
	 */
	public void load(Context context, Uri uri) {
		IPMultimedia.loadMsgItem(context, uri, this);
	}

	@Override
	public String toString() {
		return "IPMsgItem{attachmentUri=" + attachmentUri + ", contentType=" + contentType
				+ ", attachmentType=" + attachmentType + ", previewUri=" + previewUri + ", size=" + size + "}";
	}
}

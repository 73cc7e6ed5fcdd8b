package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.MediaModel;
import com.tm.mms.TeleMessageClientApp.model.SlideModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class IPMultimedia {

	private static String TAG = "IPMultimedia";

	/**
	 * Written as m_type of the new row in createDraftMultimedia.
	 */
	public static final int MESSAGE_TYPE_DRAFT = 112;
	public static final int MESSAGE_TYPE_SENDING = 128;
	public static final int MESSAGE_TYPE_RECIVING = 132;

	public static final int MESSAGE_INCOMING_NOT_DOWNLOAD = 10;
	public static final int MESSAGE_INCOMING_DOWNLOADING = 11;
	public static final int MESSAGE_INCOMING_ALREADY_DOWNLOAD = 12;
	public static final int MESSAGE_SENDING_FAILED = 13;
	public static final int MESSAGE_CANCEL_DOWNLOADING = 14;

	/**
	 * mBody is stored as, and loaded from, the "<text_0>" part; mSubject goes to the "sub" column
	 * only when it is not null.
	 */
	private String mBody,mSubject;
	/**
	 * Set by setDate or from the "date" column in loadFromUri.
	 */
	private long mDate;
	/**
	 * Holds the one attachment of this message; removeMultimedia, updateMedia, loadFromUri and
	 * loadUri swap in a new instance, so anything set on the old one is lost.
	 */
	private MultimediaData _multimediaData;
	private Context mContext;

	/**
	 * Starts with an empty MultimediaData so the getters can run before any media is set.
	 */
	public IPMultimedia(Context context) {
		Log.e(TAG, "IPMultimedia");
		mContext = context;
		_multimediaData = new MultimediaData(mContext);
	}

	public void setMultimedia(int type, Uri src) {
		Log.e(TAG, "setMultimedia");
	}

	/**
	 * This function set time that the message was desending
	 *
	 * @param date
	 *            time from epoch
	 */
	public void setDate(long date) {
		mDate = date;
	}

	public void setType(int type) {
		_multimediaData.setType(type);
	}

	public String getContactName() {
		return _multimediaData.getContactName();
	}

	public String getContentType() {
		return _multimediaData.contentType();
	}

	/**
	 * This function set the text of the text placeholder
	 *
	 * @param body
	 *            the text message
	 */
	public void setBody(String body) {
		mBody = body;
	}

	/**
	 * This function return the text message
	 *
	 */

	public String getBody() {
		return mBody;
	}

	public void setFileName(String filePlaceHolder) {
		_multimediaData.setFileName(filePlaceHolder);
	}

	public String getFileName() {
		return _multimediaData.getFileName();
	}

	/**
	 * @return IPMultimedia source
	 *
	 */
	public String src() {
		return _multimediaData.src();
	}

	/**
	 * @return IPMultimedia extra properties
	 *
	 */
	public HashMap<String, String> extras() {
		return _multimediaData.extras();
	}

	/**
	 * This function get multimedia type and uri and update the messages object
	 * info by handle update multimedia
	 *
	 * @param type
	 *            multimedia type
	 * @param uri
	 *            multimedia uri
	 */
	private void handleUpdateMedia(int type, Uri uri) {
		Log.e(TAG, "handleUpdateMedia");
		_multimediaData.loadFromMedia(type, uri);
	}

	/**
	 *
	 * This function will update multimedia message. If a multimedia file is
	 * already set it is removed first and the new one is loaded, otherwise the
	 * new one is just loaded.
	 *
	 * @param type
	 *            the type of multimedia
	 * @param uri
	 *            multimedia uri
	 *
	 */

	public void updateMedia(int type, Uri uri) {
		Log.e(TAG, "updateMedia");
		// With an attachment already loaded, its stored part rows are deleted and a fresh data
		// object is used; a null uri then leaves the attachment empty, while with nothing loaded
		// loadFromMedia is called even for a null uri.
		if (_multimediaData.isInit()) {
			removeMultimedia();
			_multimediaData = new MultimediaData(mContext);
			if (uri != null) {
				handleUpdateMedia(type, uri);
			}
		} else {
			handleUpdateMedia(type, uri);
		}

		// For any type other than 100 the uri becomes the source uri, which
		// updateDraftMultiMediaMessage checks before rewriting the attachment part; type 100
		// leaves it unset.
		if (type != 100) {
			_multimediaData.setSourceUri(uri);
		}

	}

	/**
	 * This function remove the current multimedia from the message
	 *
	 */
	public void removeMultimedia() {
		Log.e(TAG, "removeMultimedia");
		if (_multimediaData.uri() != null) {
			long mMessageId = ContentUris.parseId(_multimediaData.uri());

			Uri uri = Uri.parse("content://mms/" + mMessageId + "/part");
			// Deletes every part except the body, preview parts included; a zero count is only
			// logged and the state is reset anyway.
			if (SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils
					.appendIPParameter(uri), "cid!='<text_0>'", null) == 0) {
				Log.e(TAG, "falied remove attachment");
			}

		}

		_multimediaData = new MultimediaData(mContext);
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getSubject() {
		return mSubject;
	}

	/**
	 * Return the type of the multimedia file
	 *
	 */
	public int getType() {
		return _multimediaData.type();
	}

	public int getContentSize() {
		return _multimediaData.getSize();
	}

	public Bitmap getThumbnail() {
		Log.e(TAG, "getThumbnail");
		return _multimediaData.thumbnail();
	}

	@SuppressWarnings("deprecation")
	public void updateDraftMultiMediaMessage(Uri src, Conversation conv, Integer msgTypeOfSentMsg) {
		Log.e(TAG, "updateDraftMultiMediaMessage");
		ContentValues values = new ContentValues();

		values.put("thread_id", CommonUtils.revertOffsetID(conv.ensureLocalThreadId()));
		String[] dests = conv.getRecipients().getNumbers();
		// For a group conversation ct_t is emptied, otherwise it takes the first recipient number;
		// with no recipients it is left as stored.
		if (dests.length > 0) {
			if (conv.getGroupId() > 0) {
				values.put("ct_t", "");
			} else {
				values.put("ct_t", dests[0]);
			}
		}
		// Server time is in milliseconds and the column in seconds, so 5,250 ms is stored as 5.
		values.put("date", ServerTimeManager.get(mContext).getAsyncServerTime() / 1000);

		values.put("msg_box", 3);
		values.put("tm_msg_type_of_sent_msg", msgTypeOfSentMsg);

		// A size of 0 leaves the stored m_size unchanged.
		if (_multimediaData.getSize() > 0)
			values.put("m_size", _multimediaData.getSize());
        if (mSubject != null) {
            values.put("sub", mSubject);
        }

		if (SqliteWrapper.update(mContext, mContext.getContentResolver(), CommonUtils
				.appendIPParameter(src), values, null, null) == 0) {
			Log.e(TAG, "falied update pdu table");
		}

		long mMessageId = ContentUris.parseId(src);

		Uri uri = Uri.parse("content://mms/" + mMessageId + "/part");

		// The body part is always deleted before a non-empty body is inserted again, so an emptied
		// body removes the old text and a non-empty body ends with exactly one "<text_0>" row.
		SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils
				.appendIPParameter(uri), "cid='<text_0>'", null);

		if (!StringUtils.isEmpty(mBody)) {
			ContentValues textValues = new ContentValues();
			textValues.put("cl", "text_0.txt");
			textValues.put("cid", "<" + "text" + "_" + 0 + ">");
			textValues.put("ct", "text/plain");
			textValues.put("text", mBody);

			SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
					.appendIPParameter(uri), textValues);
		}

		// Without a source uri the stored attachment rows are kept as they are.
		if ((_multimediaData.sourceUri() != null)) {

			/** Delete attachment part **/
			if (SqliteWrapper.delete(mContext, mContext.getContentResolver(), CommonUtils
					.appendIPParameter(uri), "cid!='<text_0>'", null) == 0) {
				Log.e(TAG, "falied remove attachment");
			}

			// Type 3 names the part after src and type 5 after the contact name; any other type
			// uses "original file", giving the cid "<original file>".
			String fileName = "original file";
			switch (_multimediaData.type()) {
			case 3:
				fileName = _multimediaData.src();
				break;
			case 5:
				fileName = _multimediaData.getContactName();
				break;
			}

			values = new ContentValues();
			values.put("cl", fileName);
			values.put("cid", "<" + fileName + ">");
			// This also changes _multimediaData, so later reads of contentType return text/html.
			if (_multimediaData.contentType().equals("text/plain"))
				_multimediaData.setContentType("text/html");
			values.put("ct", _multimediaData.contentType());
			if (!TextUtils.isEmpty(_multimediaData.getFileName())) {
				values.put("name", _multimediaData.getFileName());
			}
			// ctt_s holds the size that loadUri and loadMsgItem read back.
			values.put("ctt_s", _multimediaData.getSize());
			Uri dataUri = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
					.appendIPParameter(uri), values);
			InputStream input = null;
			OutputStream cos = null;
			try {
				// When the source uri equals the saved_uri preference, ignoring case, the bytes
				// come from the local file path rather than from the provider.
				if (PrefManager.getStringPref(mContext, R.string.saved_uri).equalsIgnoreCase(
						_multimediaData.sourceUri().toString())) {
					input = new FileInputStream(_multimediaData.getmPath());

				} else {
					input = mContext.getContentResolver().openInputStream(
							getMultimediaUri(_multimediaData.sourceUri()));
				}

				// getMultimediaUri rewrites an mms part uri through UriChooser before the output
				// is opened.
				cos = mContext.getContentResolver().openOutputStream(getMultimediaUri(dataUri));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				CommonUtils.closeQuietly(input);
				return;
			} catch (SecurityException e2) {
				e2.printStackTrace();
				CommonUtils.closeQuietly(input);
				return;
			}

			// Images with a nonzero orientation are decoded, rotated and re-encoded;
			// rotateAndStorePart closes the output itself, so only the input is closed here.
			if ((_multimediaData.type() == 1)
					&& (_multimediaData.orientationValue() != 0)) {
				Log.d("rot", "updateDraft");
				rotateAndStorePart(input, cos);
				CommonUtils.closeQuietly(input);
			} else {
				try {
					// Copies in 100 KiB chunks; both streams are closed on success and closed
					// quietly on any failure.
					int BUF_SIZE = 100 * 1024;
					byte[] buffer = new byte[BUF_SIZE];
					int len;
					while ((len = input.read(buffer)) != -1) {
						cos.write(buffer, 0, len);
					}

					cos.close();
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.closeQuietly(cos);
					CommonUtils.closeQuietly(input);
					return;
				}
			}
		}
	}

	/**
	 * Adds a "<video_preview>" part under the given part uri and writes a JPEG of quality 50 into
	 * it. With no stored thumbnail, a frame is taken from getAttachmentUri, falling back to the
	 * missing-thumbnail drawable, and scaled to 151 by 115 dp; an existing thumbnail is compressed
	 * without scaling.
	 */
	public void createPreviewPart(Uri uri) {
		ContentValues values = new ContentValues();
		values = new ContentValues();
		values.put("cl", "original file");
		values.put("cid", "<video_preview>");
		values.put("ct", 8);
		Uri dataUri = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
				.appendIPParameter(uri), values);

		// bitmap/thumbnail
		Bitmap bitmap = null;
		Bitmap mbitmap;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int width;
		int height;
		if (_multimediaData.thumbnail() == null) {

			mbitmap = null;

			Uri videouri = getAttachmentUri();

			if (videouri != null) {

				mbitmap = VideoAttachmentView.createVideoThumbnail(mContext, videouri);

			}
			if (mbitmap == null) {

				mbitmap = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_missing_thumbnail_video);

			}
			// applyDimension converts dp to pixels with the screen density, so at a density of 2.0
			// the preview is 302 by 230 pixels.
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, mContext
					.getResources().getDisplayMetrics());
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, mContext
					.getResources().getDisplayMetrics());

			bitmap = Bitmap.createScaledBitmap(mbitmap, width, height, false);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

		} else {

			bitmap = _multimediaData.thumbnail();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		}

		// The compressed bytes are copied into the part; on failure the output is closed quietly
		// and the part keeps no data.
		byte[] bitmapdata = bos.toByteArray();
		InputStream input = new ByteArrayInputStream(bitmapdata);
		OutputStream cos = null;
		try {

			cos = mContext.getContentResolver().openOutputStream(getMultimediaUri(dataUri));

			int BUF_SIZE = 100 * 1024;
			byte[] buffer = new byte[BUF_SIZE];
			int len;
			while ((len = input.read(buffer)) != -1) {
				cos.write(buffer, 0, len);
			}

			cos.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.closeQuietly(cos);
			return;
		}

	}

	/**
	 * Adds an "<image_preview>" part and writes a JPEG of quality 50 of the attachment, fitted by
	 * CommonUtils into a 200 dp square; getAttachmentUri must return a uri for this to run.
	 */
	public void createImagePreviewPart(Uri uri) {
		ContentValues values = new ContentValues();
		values = new ContentValues();
		values.put("cl", "original file");
		values.put("cid", "<image_preview>");
		values.put("ct", 8);
		Uri dataUri = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
				.appendIPParameter(uri), values);

		// bitmap/thumbnail
		Bitmap bitmap;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		Uri inputUri = getAttachmentUri();

		float width = CommonUtils.convertDpToPixel(200.0F, mContext);
		bitmap = CommonUtils
				.convertAndCompressUriToBitmap(inputUri.toString(), width, width);

		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

		byte[] bitmapdata = bos.toByteArray();
		InputStream input = new ByteArrayInputStream(bitmapdata);
		OutputStream cos = null;
		try {

			cos = mContext.getContentResolver().openOutputStream(getMultimediaUri(dataUri));

			int BUF_SIZE = 100 * 1024;
			byte[] buffer = new byte[BUF_SIZE];
			int len;
			while ((len = input.read(buffer)) != -1) {
				cos.write(buffer, 0, len);
			}

			cos.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.closeQuietly(cos);
		}

		// The bitmap is not needed after compressing, so its pixel memory is released.
		bitmap.recycle();
	}

	/**
	 * Reads the stream to its end in 1 KiB chunks without closing it; an empty stream gives a
	 * zero-length array.
	 */
	private byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		return byteBuffer.toByteArray();
	}

	/**
	 * Creates a draft message with its text and attachment parts.
	 *
	 * @param conv
	 *            the conversation of the draft, may be null
	 * @param msgTypeOfMsgSent
	 *            type of the sent message
	 * @return uri of the new draft
	 */
	public Uri createDraftMultimedia(Conversation conv, Integer msgTypeOfMsgSent) {

		Log.e(TAG, "createDraftMultimedia");

		Uri preUri = Telephony.Mms.Draft.CONTENT_URI;

		ContentValues values = new ContentValues();

		// With no conversation the row gets no thread_id.
		if (conv != null)
			values.put("thread_id", CommonUtils.revertOffsetID(conv.ensureLocalThreadId()));
		values.put("msg_box", 3);
		values.put("m_type", MESSAGE_TYPE_DRAFT);
		values.put("date", ServerTimeManager.get(mContext).getAsyncServerTime() / 1000);
		// Unlike the update path, m_size is written here even when it is 0.
		values.put("m_size", _multimediaData.getSize());

		// tm_msg_type is 2 when there is no conversation, when it has neither broadcast nor group
		// id, or when it has global groups; otherwise it is 75.
		if (conv == null || (conv.getBroadcastId() == 0 && conv.getGroupId() == 0)
				|| conv.convHasGlobalGroups()) {
			values.put("tm_msg_type", 2);
		} else {
			values.put("tm_msg_type", 75);
		}

		values.put("tm_msg_type_of_sent_msg", msgTypeOfMsgSent);

		if (conv != null) {
			String[] dests = conv.getRecipients().getNumbers();
			if (dests.length > 0) {
				if (conv.getGroupId() > 0) {
					values.put("ct_t", "");
				} else {
					values.put("ct_t", dests[0]);
				}
			}
		}
        if (mSubject != null) {
            values.put("sub", mSubject);
        }

		Uri res = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
				.appendIPParameter(preUri), values);

		long mMessageId = ContentUris.parseId(res);

		Uri uri = Uri.parse("content://mms/" + mMessageId + "/part");

		if (!StringUtils.isEmpty(mBody)) {
			ContentValues textValues = new ContentValues();

			textValues.put("cl", "text_0.txt");
			textValues.put("cid", "<" + "text" + "_" + 0 + ">");
			textValues.put("ct", "text/plain");
			textValues.put("text", mBody);

			SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
					.appendIPParameter(uri), textValues);
		}

		/** this is Multimedia media placeholder **/
		if (!(_multimediaData.type() == WorkingMessage.TEXT_EMAIL || _multimediaData.type() == WorkingMessage.TEXT)) {

			values = new ContentValues();
			values.put("cl", "original file");
			if (_multimediaData.contentType().equals("text/plain"))
				_multimediaData.setContentType("text/html");
			values.put("ct", _multimediaData.contentType());
			if (!TextUtils.isEmpty(_multimediaData.getFileName())) {
				values.put("name", _multimediaData.getFileName());
			}
			// The loaders treat any cid other than the body and preview cids as the attachment, so
			// this fixed cid is enough for them to find it.
			values.put("cid", "<filename without text>");
			values.put("ctt_s", _multimediaData.getSize());

			Uri dataUri = SqliteWrapper.insert(mContext, mContext.getContentResolver(), CommonUtils
					.appendIPParameter(uri), values);

			try {

				InputStream input = null;
				OutputStream cos = null;
				Uri inputUri = _multimediaData.sourceUri();
				if (inputUri != null) {

					// A native provider uri, as set by createNewDraftFromMsgItem, is opened as is;
					// other source uris pass through getMultimediaUri.
					if (!_multimediaData.isNativeProvider()) {
						inputUri = getMultimediaUri(inputUri);
					}
				}

				// Three sources in order: a source uri not matching the saved_uri preference is
				// read from the provider, otherwise a missing local path reads the stored
				// attachment part, otherwise the local file; the && keeps sourceUri().toString()
				// from running when there is no source uri.
				if ((inputUri != null)
						&& !(PrefManager.getStringPref(mContext, R.string.saved_uri)
								.equalsIgnoreCase(_multimediaData.sourceUri().toString()))) {

					input = mContext.getContentResolver().openInputStream(inputUri);
				} else if (_multimediaData.getmPath() == null) {
					input = mContext.getContentResolver().openInputStream(
							UriChooser.getUri(CommonUtils.appendIPParameter(_multimediaData
									.getAttachmentPart())));
				} else {
					input = new FileInputStream(_multimediaData.getmPath());
				}

				// If the output cannot be opened the input is closed before the exception is
				// rethrown to the outer handler.
				try {
					cos = mContext.getContentResolver().openOutputStream(getMultimediaUri(dataUri));
				} catch (FileNotFoundException | SecurityException e) {
					CommonUtils.closeQuietly(input);
					throw e;
				}

				if ((_multimediaData.type() == 1)
						&& (_multimediaData.orientationValue() != 0)) {
					Log.d("rot", "createDraft");
					rotateAndStorePart(input, cos);
				} else {
					// A failed copy is only printed, so the streams are still closed below.
					try {
						int BUF_SIZE = 100 * 1024;
						byte[] buffer = new byte[BUF_SIZE];
						int len;
						while ((len = input.read(buffer)) != -1) {
							cos.write(buffer, 0, len);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				if (cos != null) {
					cos.close();
				}
				if (input != null) {
					input.close();
				}

			} catch (FileNotFoundException e) {

			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The draft uri is returned even when the attachment bytes could not be copied.
		return res;

	}

	/**
	 * True for any of the six document-like attachment types.
	 */
	private boolean isDocumentFile(int type) {
		return ((type == WorkingMessage.APPLICATION)
				|| (type == WorkingMessage.TEXT_FILE)
				|| (type == WorkingMessage.EXCEL_FILE)
				|| (type == WorkingMessage.PDF_FILE)
				|| (type == WorkingMessage.DOC_FILE) || (type == WorkingMessage.PPT_FILE));
	}


	/**
	 * Writes the byte array to dataUri in 100 KiB chunks without the getMultimediaUri rewrite; an
	 * output that cannot be opened is ignored, and copy errors are printed before the streams are
	 * closed.
	 */
	public void updateUriData(byte[] mUriData, Uri dataUri) {
		InputStream input;
		try {
			input = new ByteArrayInputStream(mUriData);
			OutputStream cos = mContext.getContentResolver().openOutputStream(dataUri);
			try {
				int BUF_SIZE = 100 * 1024;
				byte[] buffer = new byte[BUF_SIZE];
				int len;
				while ((len = input.read(buffer)) != -1) {
					cos.write(buffer, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cos != null) {
				cos.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes at inSampleSize 2, so a 4000 by 3000 image becomes 2000 by 1500, rotates it by the
	 * stored orientation and writes a JPEG of quality 85. An OutOfMemoryError is printed and the
	 * output is still flushed and closed; the input is left open for the caller. Synchronized so
	 * two calls on one instance never decode at the same time.
	 */
	private synchronized void rotateAndStorePart(InputStream input, OutputStream outPut) {

		try {
			Bitmap bmp;
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			options.inJustDecodeBounds = false;

			bmp = BitmapFactory.decodeStream(input, null, options);
			bmp = CommonUtils.rotateBitmap(bmp, _multimediaData.orientationValue());

			bmp.compress(Bitmap.CompressFormat.JPEG, 85, outPut);

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}

		try {
			outPut.flush();
			outPut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new instance filled by loadFromUri from the stored message.
	 */
	public static IPMultimedia createFromMessageUri(Context context, Uri uri) {
		Log.e(TAG, "createFromMessageUri");
		IPMultimedia ipMultimedia = new IPMultimedia(context);
		ipMultimedia.loadFromUri(uri);
		return ipMultimedia;
	}

	/**
	 * Reads subject, date and m_size from the message row, then walks its parts: previews are
	 * skipped, "<text_0>" fills the body, and the first other part, while the data is not yet
	 * initialised, is loaded through handleUpdateMedia with its part uri and mime type. Later
	 * attachment parts are only logged. The uri is set first so removeMultimedia and
	 * getAttachmentUri can find the parts; with no message row the state stays empty.
	 */
	private void loadFromUri(Uri uri) {

		Log.e(TAG, "loadFromUri");
		_multimediaData = new MultimediaData(mContext);
		_multimediaData.setUri(uri);
		Cursor cursorPdu = SqliteWrapper.query(mContext, mContext.getContentResolver(),
				CommonUtils.appendIPParameter(uri), new String[] { "_id",
						"sub", "date",
						"m_size" }, null, null, null);
		if (cursorPdu.moveToNext()) {
			String sub = cursorPdu.getString(cursorPdu.getColumnIndex("sub"));
			if (!StringUtils.isEmpty(sub)) {
				mSubject = sub;
			}
			long mMessageId = cursorPdu.getLong(cursorPdu.getColumnIndex("_id"));
			mDate = cursorPdu.getLong(cursorPdu.getColumnIndex("date"));
			_multimediaData.setSize(cursorPdu.getInt(cursorPdu
					.getColumnIndex("m_size")));
			Uri partUri = Uri.parse("content://mms/" + mMessageId + "/part");

			Cursor cursorPart = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					CommonUtils.appendIPParameter(partUri), new String[] { "_data",
							"ct", "_id",
							"text", "cid" }, null, null,
					null);
			while (cursorPart.moveToNext()) {

				String contentId = cursorPart.getString(cursorPart
						.getColumnIndex("cid"));

				if (contentId.equals("<video_preview>") || contentId.equals("<image_preview>")) {
					// preview parts are skipped

				} else if (contentId.equals("<text_0>")) {
					mBody = cursorPart.getString(cursorPart.getColumnIndex("text"));
				} else {
					if (_multimediaData.isInit()) {
						Log.e(TAG, "another part "
								+ cursorPart.getString(cursorPart
										.getColumnIndex("_data")));
					} else {
						String fileFullPath = cursorPart.getString(cursorPart
								.getColumnIndex("_data"));
						Log.e(TAG, "another part " + fileFullPath);

						long mPartId = cursorPart.getLong(cursorPart
								.getColumnIndex("_id"));
						Uri partIdUri = Uri.parse("content://mms/part/" + mPartId);
						String mimeType = cursorPart.getString(cursorPart
								.getColumnIndex("ct"));

						_multimediaData.setContentType(mimeType);

						// getAttachmentType maps the part's mime type to the type code used by
						// handleUpdateMedia.
						int type = WorkingMessage.getAttachmentType(mimeType);
						handleUpdateMedia(type, partIdUri);
					}

				}
			}
			cursorPart.close();
		}
		cursorPdu.close();
	}

	/**
	 * Returns the uri of the attachment part of the stored message, or the
	 * source uri when the message is not stored yet.
	 *
	 * @return Uri uri for multimedia file
	 *
	 */
	public Uri getAttachmentUri() {

		Uri retval = null;

		if (_multimediaData.uri() != null) {
			// Getting Part of the MMS item
			long mId = ContentUris.parseId(_multimediaData.uri());
			Uri partUri = Uri.parse("content://mms/" + mId + "/part");

			// Getting multimedia part info
			Cursor cursorPart = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					CommonUtils.appendIPParameter(partUri), new String[] { "_id" },
					"cid!='<text_0>' AND "
							+ "cid!='<video_preview>' AND "
							+ "cid!='<image_preview>'", null, null);
			while (cursorPart.moveToNext()) {

				if (_multimediaData.isInit()) {

					long mPartId = cursorPart.getLong(cursorPart
							.getColumnIndex("_id"));
					Uri partIdUri = Uri.parse("content://mms/part/" + mPartId);
					retval = getMultimediaUri(partIdUri);
				}
			}
			cursorPart.close();
		} else {
			retval = _multimediaData.sourceUri();
		}

		return retval;
	}

	/**
	 * Moves a message of this instance's context; see the static move.
	 */
	public Uri move(Uri from, Uri to, ContentValues values) throws MmsException {
		return move(mContext, from, to, values);
	}

	public static Uri move(Context context, Uri from, Uri to, ContentValues values)
			throws MmsException {
		// Check whether the 'msgId' has been assigned a valid value.
		long msgId = ContentUris.parseId(from);
		if (msgId == -1L) {
			throw new MmsException("Error! ID of the message: -1.");
		}

		// Get corresponding int value of destination box.
		Integer msgBox = PduPersister.getMessageBox(to);
		if (msgBox == null) {
			throw new MmsException(
					"Bad destination, must be one of content://mms/inbox, content://mms/sent, "
							+ "content://mms/drafts, content://mms/outbox, content://mms/temp.");
		}
		values.put("msg_box", msgBox);
		SqliteWrapper.update(context, context.getContentResolver(), CommonUtils
				.appendIPParameter(from), values, null, null);
		return ContentUris.withAppendedId(to, msgId);
	}

	public Uri loadUri(Uri uri) {

		Uri retval = null;
		_multimediaData = new MultimediaData(mContext);
		Cursor cursorPdu = SqliteWrapper.query(mContext, mContext.getContentResolver(),
				CommonUtils.appendIPParameter(uri), new String[] { "_id",
						"sub" }, null, null, null);
		if (cursorPdu.moveToNext()) {
			String sub = cursorPdu.getString(cursorPdu.getColumnIndex("sub"));
			if (!StringUtils.isEmpty(sub)) {
				mSubject = sub;
			}
			long mMessageId = cursorPdu.getLong(cursorPdu.getColumnIndex("_id"));

			Uri partUri = Uri.parse("content://mms/" + mMessageId + "/part");
			Cursor cursorPart = SqliteWrapper.query(mContext, mContext.getContentResolver(),
					CommonUtils.appendIPParameter(partUri), new String[] { "_data",
							"ct", "_id",
							"text", "cid",
							"name", "ctt_s" },
					null, null, null);
			while (cursorPart.moveToNext()) {
				String contentId = cursorPart.getString(cursorPart
						.getColumnIndex("cid"));

				if (contentId.equals("<video_preview>") || contentId.equals("<image_preview>")) {
					// preview parts are skipped

				} else if (contentId.equals("<text_0>")) {
					mBody = cursorPart.getString(cursorPart.getColumnIndex("text"));

				} else {
					if (_multimediaData.isInit()) {
						Log.e(TAG, "another part "
								+ cursorPart.getString(cursorPart
										.getColumnIndex("_data")));
					} else {
						String fileFullPath = cursorPart.getString(cursorPart
								.getColumnIndex("_data"));
						Log.e(TAG, "another part " + fileFullPath);

						long mPartId = cursorPart.getLong(cursorPart
								.getColumnIndex("_id"));
						String mimeType = cursorPart.getString(cursorPart
								.getColumnIndex("ct"));
						_multimediaData.setContentType(mimeType);
						_multimediaData.setFileName(cursorPart.getString(cursorPart
								.getColumnIndex("name")));
						_multimediaData.setSize(cursorPart.getInt(cursorPart
								.getColumnIndex("ctt_s")));

						retval = Uri.parse("content://mms/part/" + mPartId);

					}

				}
			}
			cursorPart.close();
		}
		cursorPdu.close();
		return retval;
	}

	/**
	 * Only mms uris are rewritten through UriChooser with the added parameter; any other uri is
	 * returned unchanged.
	 */
	public static Uri getMultimediaUri(Uri uri) {
		Uri retval = uri;
		if (ImageModel.isMmsUri(uri)) {
			retval = CommonUtils.appendIPParameter(UriChooser.getUri(uri));
		}
		return retval;
	}

	/**
	 * Fills ipMsgItem from the message's parts: a preview sets previewUri, "<text_0>" sets body,
	 * and any other part sets the attachment fields, each later part overwriting the earlier ones.
	 * The "cl" column becomes contactName for type 5 and src for type 3, and size is kept as a
	 * string.
	 */
	public static void loadMsgItem(Context context, Uri uri, IPMsgItem ipMsgItem) {

		long mMessageId = ContentUris.parseId(uri);
		Uri partUri = Uri.parse("content://mms" + "/" + mMessageId + "/part");

		Cursor cursorPart = SqliteWrapper.query(context, context.getContentResolver(),
				CommonUtils.appendIPParameter(partUri), new String[] { "ct",
						"_id", "text", "cid", "cl",
						"ctt_s", "name" }, null, null, null);
		while (cursorPart.moveToNext()) {

			String contentId = cursorPart.getString(cursorPart.getColumnIndex("cid"));

			if (contentId.equals("<video_preview>") || contentId.equals("<image_preview>")) {
				long mPartId = cursorPart.getLong(cursorPart.getColumnIndex("_id"));
				Uri partIdUri = Uri.parse("content://mms/part" + "/" + mPartId);
				ipMsgItem.previewUri = partIdUri;

			} else if (contentId.equals("<text_0>")) {
				ipMsgItem.body = cursorPart.getString(cursorPart.getColumnIndex("text"));

			} else {
				long mPartId = cursorPart.getLong(cursorPart.getColumnIndex("_id"));
				String mimeType = cursorPart.getString(cursorPart
						.getColumnIndex("ct"));
				ipMsgItem.contentType = mimeType;

				Uri partIdUri = Uri.parse("content://mms/part" + "/" + mPartId);

				ipMsgItem.attachmentUri = partIdUri;
				ipMsgItem.attachmentType = WorkingMessage.getAttachmentType(ipMsgItem.contentType);
				ipMsgItem.size = cursorPart.getString(cursorPart
						.getColumnIndex("ctt_s"));
				String fn = cursorPart.getString(cursorPart.getColumnIndex("name"));
				ipMsgItem.fileName = fn;
				switch (ipMsgItem.attachmentType) {

				case 5:
					ipMsgItem.contactName = cursorPart.getString(cursorPart
							.getColumnIndex("cl"));
					break;
				case 3:
					ipMsgItem.src = cursorPart.getString(cursorPart
							.getColumnIndex("cl"));
					break;
				}
			}

		}
		cursorPart.close();

	}

	/**
	 * Copies an existing message into a new draft. An IP message is copied from its IPMsgItem; any
	 * other message is copied from its first slide, picking image, video, audio, vcard or text in
	 * that order as types 1, 2, 3, 5 and 14. The conversation is looked up only for a positive
	 * thread id, and the draft is created with a sent-message type of 0.
	 */
	public static Uri createNewDraftFromMsgItem(Context context, MessageItem msgItem, String dest,
			String subject) {

		IPMultimedia ipMultimedia = new IPMultimedia(context);
		if (msgItem.isIPMessage()) {

			IPMsgItem ipMsgItem = CommonUtils.getInstance(context).getIPMsgItem(msgItem.mMsgId);
			ipMultimedia.setBody(ipMsgItem.body);
			ipMultimedia.setDate(System.currentTimeMillis() / 1000);
			ipMultimedia.updateMedia(ipMsgItem.attachmentType, ipMsgItem.attachmentUri);
			// Set after updateMedia, which can replace the data object and would drop a file name
			// set before it.
			ipMultimedia.setFileName(ipMsgItem.fileName);

		} else {

			SlideshowModel sm = msgItem.getmSlideshow();
			int type = 0;
			ipMultimedia.setBody(msgItem.getmBody());
			ipMultimedia.setDate(System.currentTimeMillis() / 1000);
			SlideModel sl = sm.get(0);
			MediaModel m = null;
			if (sl.hasImage()) {
				m = sl.getImage();
				type = 1;
			} else if (sl.hasVideo()) {
				m = sl.getVideo();
				type = 2;
			} else if (sl.hasAudio()) {
				m = sl.getAudio();
				type = 3;
			} else if (sl.hasVcard()) {
				m = sl.getVcard();
				type = 5;
			} else if (sl.hasText()) {
				m = sl.getText();
				type = 14;
			}
			// Marks the slide's uri as a native provider uri, so createDraftMultimedia opens it
			// without the getMultimediaUri rewrite.
			ipMultimedia._multimediaData.setIsNativeProvider(true);
			ipMultimedia.updateMedia(type, m.getUri());

		}
		Conversation conv = null;
		if (msgItem.getThreadId() > 0) {
			conv = Conversation.get(context, msgItem.getThreadId(), true);
		}

		return ipMultimedia.createDraftMultimedia(conv, 0);
	}

	/**
	 * Returns the same value as getFileName.
	 */
	public String getMultimediaFileName() {
		return _multimediaData.getFileName();

	}

}

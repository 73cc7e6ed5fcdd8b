package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TableMsgStatus;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one IP message, SMS or multimedia, to its destinations. The message comes as the send map
 * that TMSendIPMessageManager prepares (keys: 1 destinations, 5 priority, 6 SMS row Uris, 7 date,
 * 8 Conversation, 9 subject, 10 text, 14 multimedia text, 15 multimedia Uri, 18 replied server
 * id, 21 unique id).
 * On success the stored rows become sent rows that carry the server's message id, and every
 * recipient gets a message status row under that id, which the read and delivery updates fill in
 * later. On failure the listener gets the send map back, to retry the message or to fall back to
 * the native path.
 */
public class TMGetSendMessageRequest extends TMRequest {

	private static final String TAG = "TMGetSendMessageRequest";

	/**
	 * The send map. _messageData itself is replaced by the server's answer while running.
	 */
	protected HashMap<Integer, Object> _data;

	public TMGetSendMessageRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	/**
	 * Runs on the caller's thread before the request is queued. An SMS whose map has no stored rows
	 * yet (key 6) gets its outbox rows here, so the message shows at once and can be retried.
	 */
	public void preExecuteActionIfneed() {
		_data = CommonUtils.uncheckedCast(_messageData);
		if (_data.get(15) == null && _data.get(6) == null) {
			_data.put(6, createOutboxRows());
		}
	}

	/**
	 * One outbox row per destination, indexed like the destinations, as SendHandler stores them.
	 */
	protected Uri[] createOutboxRows() {
		String[] destinations = getDestinations();
		Uri[] uris = new Uri[destinations.length];
		for (int i = 0; i < destinations.length; i++) {
			uris[i] = addOutboxRow(destinations[i], 2);
		}
		return uris;
	}

	/**
	 * Stores the message text in the IP SMS outbox of the conversation's thread. The subject, when
	 * there is one, leads the stored text: "subject, text".
	 */
	protected Uri addOutboxRow(String address, int msgType) {
		Conversation conv = (Conversation) _data.get(8);
		String subject = (String) _data.get(9);
		String text = (String) _data.get(10);
		Long date = (Long) _data.get(7);
		long replyToServerMsgId = 0;
		if (_data.get(18) != null) {
			replyToServerMsgId = ((Long) _data.get(18)).longValue();
		}
		Integer typeOfSentMsg = (Integer) _data.get(20);

		String textAndSubj = TextUtils.isEmpty(subject) ? text : subject + ", " + text;
		Uri.Builder uriBuilder = Uri.parse("content://sms/outbox").buildUpon();
		CommonUtils.appendIPParameter(uriBuilder);
		long threadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());

		return Telephony.Sms.addIPMessageToUri(_context, _context.getContentResolver(), uriBuilder.build(), address,
				textAndSubj, null, date != null ? date.longValue() : 0, true, false, threadId, msgType,
				typeOfSentMsg != null ? typeOfSentMsg.intValue() : 0, replyToServerMsgId, (String) _data.get(21));
	}

	@Override
	protected void preExecute() throws Exception {
		_data = CommonUtils.uncheckedCast(_messageData);
	}

	/**
	 * Builds [device login, message] on the request thread, since a multimedia file is read and
	 * encoded here.
	 */
	@Override
	protected void preRun() throws Exception {
		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		requestBuilder.put(buildMessage());
		_postString = requestBuilder.getRequest().toString();
	}

	protected JSONObject buildMessage() throws Exception {
		Conversation conv = (Conversation) _data.get(8);
		boolean isMultimedia = _data.get(15) != null;

		JSONObject message = new JSONObject();
		JSONArray to = new JSONArray();
		for (String destination : getDestinations()) {
			to.put(destination);
		}
		message.put("to", to);
		message.put("dialogGroupId", conv.getGroupId() > 0 ? conv.getGroupId() : 0);
		message.put("subject", _data.get(9) != null ? _data.get(9) : "");
		// SMS maps hold the text without the subject under 10, multimedia maps under 14.
		Object text = isMultimedia ? _data.get(14) : _data.get(10);
		message.put("text", text != null ? text : "");
		message.put("priority", _data.get(5) != null ? _data.get(5) : -1);
		message.put("date", _data.get(7) != null ? _data.get(7) : System.currentTimeMillis());
		message.put("replyToMessageId", _data.get(18) != null ? _data.get(18) : -1);
		message.put("uniqueId", _data.get(21) != null ? _data.get(21) : "");
		if (isMultimedia) {
			JSONArray fileMessages = new JSONArray();
			JSONObject fileMessage = buildFileMessage((Uri) _data.get(15));
			if (fileMessage != null) {
				fileMessages.put(fileMessage);
			}
			message.put("fileMessages", fileMessages);
		}
		return message;
	}

	/**
	 * The attachment of the stored multimedia message, its content in Base64. Null when the message
	 * has no attachment part.
	 */
	private JSONObject buildFileMessage(Uri mmsUri) throws Exception {
		IPMultimedia multimedia = new IPMultimedia(_context);
		Uri partUri = multimedia.loadUri(mmsUri);
		if (partUri == null) {
			Log.e(TAG, "no attachment in " + mmsUri);
			return null;
		}

		InputStream input = _context.getContentResolver().openInputStream(IPMultimedia.getMultimediaUri(partUri));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[100 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			input.close();
		}

		String fileName = multimedia.getMultimediaFileName();
		if (TextUtils.isEmpty(fileName)) {
			fileName = partUri.getLastPathSegment();
		}
		JSONObject fileMessage = new JSONObject();
		fileMessage.put("type", 0);
		fileMessage.put("value", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
		fileMessage.put("fileName", fileName);
		fileMessage.put("mimeType", multimedia.getContentType());
		return fileMessage;
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = getJasonObject();
		if (json != null) {
			long serverMsgId = json.getLong("messageId");
			markAsSent(serverMsgId);

			ArrayList<String> recipients = new ArrayList<String>();
			for (String number : getDestinations()) {
				if (!CommonUtils.isEqualToMyNum(number)) {
					recipients.add(number);
				}
			}
			TableMsgStatus.insertStatusValuesToTable(_context, serverMsgId, recipients);
		}
	}

	/**
	 * Moves the message's rows to the sent box as sent (status 1), with the server's id.
	 */
	private void markAsSent(long serverMsgId) {
		ContentValues values = new ContentValues(4);
		values.put("server_msg_id", serverMsgId);
		values.put("tm_ip_msg_status", 1);
		values.put("tm_pending_status", 0);

		Uri mmsUri = (Uri) _data.get(15);
		if (mmsUri != null) {
			try {
				IPMultimedia.move(_context, mmsUri, Telephony.Mms.Sent.CONTENT_URI, values);
			} catch (MmsException e) {
				Log.e(TAG, "markAsSent " + mmsUri, e);
			}
		} else {
			values.put("type", 2);
			Uri[] uris = (Uri[]) _data.get(6);
			if (uris != null) {
				for (Uri uri : uris) {
					if (uri != null) {
						SqliteWrapper.update(_context, _context.getContentResolver(), uri, values, null, null);
					}
				}
			}
		}
	}

	/**
	 * The map's destinations, or the conversation's recipients when the map has none (group
	 * messages to global groups).
	 */
	protected String[] getDestinations() {
		String[] destinations = (String[]) _data.get(1);
		if (destinations == null) {
			destinations = ((Conversation) _data.get(8)).getRecipients().getNumbers();
		}
		return destinations;
	}

	@Override
	protected Object setResult() {
		return _data;
	}

	@Override
	protected Object setError() {
		return _data;
	}
}

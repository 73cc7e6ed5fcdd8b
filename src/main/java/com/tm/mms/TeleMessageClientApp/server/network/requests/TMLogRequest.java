/*
 * Builds one JSON message in preRun and wraps it with JsonIPRequestBuilder into _postString. The
 * map keys become the attachment names and MIME types, and each file's bytes go in Base64 as the
 * value. postRun keeps nothing from the answer beyond what getJasonObject itself does.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Base64;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the log files of an issue report. It goes to the message send endpoint as a message to
 * no one, with each file attached as a file message under its name.
 */
public class TMLogRequest extends TMRequest {

	public TMLogRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preRun() throws Exception {
		// _messageData holds the files by name.
		Map<String, File> fileMap = (Map<String, File>) _messageData;

		JSONArray fileMessages = new JSONArray();
		// A null map still sends the message, with an empty fileMessages array.
		if (fileMap != null) {
			for (Map.Entry<String, File> entry : fileMap.entrySet()) {
				File file = entry.getValue();
				// A null or missing file is skipped instead of failing the whole upload.
				if (file == null || !file.exists()) {
					continue;
				}
				// The type is guessed from the map key, not the file's path. A name whose
				// extension the platform does not know gives null, and the octet-stream default is
				// used.
				String mimeType = URLConnection.guessContentTypeFromName(entry.getKey());
				JSONObject fileMessage = new JSONObject();
				fileMessage.put("type", 0);
				fileMessage.put("value", Base64.encodeToString(readFile(file), Base64.NO_WRAP));
				fileMessage.put("fileName", entry.getKey());
				fileMessage.put("mimeType", mimeType != null ? mimeType : "application/octet-stream");
				fileMessages.put(fileMessage);
			}
		}

		JSONObject message = new JSONObject();
		message.put("to", new JSONArray());
		message.put("subject", _context.getString(R.string.issue_report_list_title));
		message.put("text", "");
		message.put("fileMessages", fileMessages);

		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		requestBuilder.put(message);
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		getJasonObject();
	}

	private static byte[] readFile(File file) throws Exception {
		// The buffer is sized from file.length() before reading. read may return fewer bytes than
		// asked, so the loop keeps filling from offset until the buffer is full or the stream
		// ends.
		byte[] data = new byte[(int) file.length()];
		FileInputStream input = new FileInputStream(file);
		try {
			int offset = 0;
			int read;
			while (offset < data.length && (read = input.read(data, offset, data.length - offset)) != -1) {
				offset += read;
			}
		} finally {
			input.close();
		}
		return data;
	}
}

/*
 * Downloads the media part of one incoming MMS message, tracks its progress and records download
 * status in the message row. The constructor registers a TMProgress under the message id.
 * initialize must be called before the request runs: it builds the post body, derives the URL from
 * the first non-text part's content location, sets downloadUri and the local path, and marks the
 * message as downloading. postRun treats a non-null _messageData as a server error reply.
 * Otherwise it records the file size, stores a scaled JPEG preview part for video or image
 * content, marks the message downloaded and may auto-forward it. The cancel, error and result
 * paths each unregister the progress.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TMForwardManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

/**
 * Downloads the media part of an MMS message, stores a preview for video and
 * image content and updates the message status.
 */

public class TMDownloadMultimediaRequest extends TMRequest {

    Uri mMsgUri;
    TMProgress progress;
    /**
     * Bound to the main looper, so progress values are applied on the UI thread.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Local file of the media part; postRun reads its length as the stored message size.
     */
    String mPath;
    /**
     * MIME type of the media part; postRun uses it to choose a video or an image preview.
     */
    String _contentType;

    public TMDownloadMultimediaRequest(Context cxt, ITMRequest tmRequest, ITMNetorkManager netorkManager, Uri msgUri) {
        super(cxt, tmRequest, netorkManager);
        mMsgUri = msgUri;
        handler = new Handler(_context.getMainLooper());
        disableTimeOut = true;
        long msgId = ContentUris.parseId(mMsgUri);
        progress = new TMProgress(this);
        CommonUtils.getInstance(_context).putProgress(msgId, progress);
        // Starting maximum in use until the first progress report sets the real total.
        progress.setMaximum(2048000);
    }

    @Override
    public void cancelRequest() {
        // The status is set to cancelled before the progress is removed and the base class
        // cancels.
        updateMessageStatus(IPMultimedia.MESSAGE_CANCEL_DOWNLOADING);
        removeProgress();
        super.cancelRequest();
    }

    @Override
    protected void preExecute() throws Exception {
    }

    @Override
    public void updateDownloadProgress(final int downloadSize, final int totalSize) {
        super.updateDownloadProgress(downloadSize, totalSize);

        if (progress != null) {
            // The posted runnable checks progress again because removeProgress may set it to null
            // before the runnable runs.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.setCurrent(downloadSize);
                        progress.setMaximum(totalSize);
                    }
                }
            };

            handler.post(runnable);
        }
    }

    @Override
    public boolean workSerial() {
        return true;
    }

    public void initialize() {
        // Get message id
        // Get message part
        // set post data
        // set url
        _postString = new JsonIPRequestBuilder(_context).getRequest().toString();

        long msgId = ContentUris.parseId(mMsgUri);
        Uri partUri = Uri.parse("content://" + "mms" + "/" + msgId + "/" + "part");

        // Skips the part whose cid is <text_0> and uses only the first remaining row. If no row
        // matches, the URL, downloadUri and mPath stay unset, yet the status still becomes
        // downloading.
        String where = "cid!='" + "<text_0>" + "'";
        Cursor partCursor = SqliteWrapper.query(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), new String[] { "cl", "_id", "_data", "ct" }, where, null, null);
        if (partCursor.moveToNext()) {
            _contentType = partCursor.getString(partCursor.getColumnIndex("ct"));
            String cl = partCursor.getString(partCursor.getColumnIndex("cl"));
            // For "dir/a b.jpg", pos becomes 4 and the URL path is "dir/a%20b.jpg". With no slash,
            // pos is 0 and the whole name is encoded.
            int pos = cl.lastIndexOf('/');
            // slash is unsafe character and must be placed as is.
            pos++;
            try {
                // URLEncoder turns spaces into "+", which is replaced with %20. If encoding
                // throws, cl stays unencoded.
                cl = cl.substring(0, pos) + URLEncoder.encode(cl.substring(pos), "utf-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            setUrl(Definitions.getBase() + "/" + cl);
            long partId = partCursor.getLong(partCursor.getColumnIndex("_id"));
            // The download target is the media URI of the part row, built from the part id read
            // above.
            downloadUri = IPMultimedia.getMultimediaUri(Uri.parse("content://" + "mms" + "/part/" + partId));
            mPath = partCursor.getString(partCursor.getColumnIndex("_data"));
        }

        partCursor.close();

        updateMessageStatus(IPMultimedia.MESSAGE_INCOMING_DOWNLOADING);
    }

    @Override
    protected void postRun() throws Exception {
        // A non-null _messageData here is parsed as a reply and means the download did not
        // complete, so the status returns to not downloaded.
        if (_messageData != null) {
            getJasonObject();

            updateMessageStatus(IPMultimedia.MESSAGE_INCOMING_NOT_DOWNLOAD);
        } else {
            long length = 0;
            // The size is 0 when no path was found, and updateMessageStatus then leaves m_size
            // unchanged.
            if (!StringUtils.isEmpty(mPath)) {
                File file = new File(mPath);
                length = file.length();
            }
            if (MultimediaSupportedTypes.isVideoType(_contentType)) {
                long msgId = ContentUris.parseId(mMsgUri);
                Uri partUri = Uri.parse("content://" + "mms" + "/" + msgId + "/" + "part");
                createPreviewPart(partUri);
                CommonUtils.getInstance(_context).removeIPMsgItem(msgId);
            }
            else if (MultimediaSupportedTypes.isImageType(_contentType)) {
                long msgId = ContentUris.parseId(mMsgUri);
                Uri partUri = Uri.parse("content://" + "mms" + "/" + msgId + "/" + "part");
                createImagePreview(partUri);
                CommonUtils.getInstance(_context).removeIPMsgItem(msgId);
            }
            updateMessageStatus(IPMultimedia.MESSAGE_INCOMING_ALREADY_DOWNLOAD, length);
            // Forwarding runs only after a completed download, once the status and preview are
            // stored.
            handleForwardMessage();
        }
    }

    /**
     * Acts only when auto-forward is enabled and a forward number is set. The sender name is
     * resolved from the message row, the message is loaded into an IPMsgItem cached under its id,
     * and a new draft is built and sent to the forward number. The body has the form
     * "Sender:<name>\nFWD: <original body>".
     */
    public void handleForwardMessage() {
        // forward the message.
        if (PrefManager.getBooleanPref(_context, R.string.pref_key_enable_auto_forward, false)) {
            String forwardNumber = PrefManager.getStringPref(_context, R.string.pref_key_set_auto_forward_number, "");

            if (!TextUtils.isEmpty(forwardNumber)) {
                TMForwardManager manager = new TMForwardManager(_context);
                long msgId = ContentUris.parseId(mMsgUri);
                Cursor c = SqliteWrapper.query(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(mMsgUri), null, null, null, null);
                String from = "";
                // If the message row is missing, from stays empty and the contact lookup below
                // gets an empty number.
                if (c != null && c.moveToFirst()) {
                    from = c.getString(c.getColumnIndex("ct_t"));
                }
                if (c != null) {
                    c.close();
                }
                from = Contact.get(from, true).getName();
                MessageItem msgItem = new MessageItem(_context, null, msgId, 0, from, null, 0);
                msgItem.setTmMsgType(2);
                Contact c1 = Contact.get(forwardNumber, true);
                ContactList list = new ContactList();
                list.add(c1);
                Conversation conv = Conversation.get(_context, list, true, true);
                Uri uri = ContentUris.withAppendedId(UriDeclarationsMsg.TMMms.CONTENT_URI, msgId);
                IPMsgItem ipMsgItem = new IPMsgItem();
                ipMsgItem.load(_context, uri);
                CommonUtils.getInstance(_context).putIPMsgItem(msgId, ipMsgItem);
                long threadId = conv.getLocalThreadId();

                // Falls back to the conversation's thread id when no positive local thread id
                // exists.
                if (threadId <= 0) {
                    threadId = conv.getThreadId();
                }

                msgItem.setThreadId((int) threadId);
                String msgBody = "Sender:" + from + "\nFWD: ";
                if (ipMsgItem.body != null) {
                    msgBody += ipMsgItem.body;
                }

                // A signature is appended except for attachment types 3 and 15.
                if (ipMsgItem.attachmentType != 3 && ipMsgItem.attachmentType != 15) {
                    msgBody = SignatureUtils.addSignature(_context, msgBody, conv.getUri(), threadId);
                }

                Uri newUri = IPMultimedia.createNewDraftFromMsgItem(_context, msgItem, forwardNumber, "");
                manager.sendMediaMessage(forwardNumber, newUri, msgBody);
                CommonUtils.sendObserverEvent(_context);
            }
        }
    }

    /**
     * Inserts a new part row with cid <video_preview> under the given message part URI, then
     * writes a JPEG thumbnail into that part's media URI. The thumbnail comes from the downloaded
     * video, or from the missing-thumbnail drawable when none can be made.
     */
    public void createPreviewPart(Uri uri) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("cl", "original file");
        values.put("cid", "<video_preview>");
        values.put("ct", 8);

        Uri partUri = SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri), values);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap btmp = VideoAttachmentView.createVideoThumbnail(_context, downloadUri);

        if (btmp == null) {
            btmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_missing_thumbnail_video);
        }

        float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, _context.getResources().getDisplayMetrics());
        float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, _context.getResources().getDisplayMetrics());

        // Scaled to 151x115 dp without filtering; at a density of 2.0 that is 302x230 px. It is
        // then compressed as JPEG at quality 50.
        btmp = Bitmap.createScaledBitmap(btmp, (int) pxWidth, (int) pxHeight, false);
        btmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapdata = bos.toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(bitmapdata);

        try {
            OutputStream cos = _context.getContentResolver().openOutputStream(IPMultimedia.getMultimediaUri(partUri));
            // The in-memory JPEG is copied to the part stream in 100 KB chunks. Any failure is
            // only printed, leaving the part row without data.
            int bufferSize = 1024 * 100;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                cos.write(buffer, 0, len);
            }
            cos.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like createPreviewPart but uses cid <image_preview>. The source image is decoded from
     * downloadUri within a 200 dp square bound before the JPEG is written.
     */
    public void createImagePreview(Uri uri) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("cl", "original file");
        values.put("cid", "<image_preview>");
        values.put("ct", 8);

        Uri partUri = SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(uri), values);

        float px = CommonUtils.convertDpToPixel(200, _context);
        Bitmap btmp = CommonUtils.convertAndCompressUriToBitmap(downloadUri.toString(), px, px);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        btmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapdata = bos.toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(bitmapdata);

        try {
            OutputStream cos = _context.getContentResolver().openOutputStream(IPMultimedia.getMultimediaUri(partUri));
            int bufferSize = 1024 * 100;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                cos.write(buffer, 0, len);
            }

            cos.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void postExecute() throws Exception {
    }

    @Override
    protected void deleteFile() {
    }

    private void updateMessageStatus(int newStatus) {
        updateMessageStatus(newStatus, 0);
    }

    /**
     * Sets "st" and, only for a positive size, "m_size". A zero row count is logged, and observers
     * are notified in every case.
     */
    private void updateMessageStatus(int newStatus, long fileSize) {

        // update db
        ContentValues contentValues = new ContentValues();
        contentValues.put("st", newStatus);

        if (fileSize > 0)
            contentValues.put("m_size", fileSize);

        int numOfRaws = SqliteWrapper.update(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(mMsgUri), contentValues, null, null);

        if (numOfRaws == 0) {
            Log.e("TMDownloadMultimediaRequest", "failed to update state");
        }

        CommonUtils.sendObserverEvent(_context);

    }

    @Override
    protected Object setError() {
        // A failed request returns the message to not downloaded so it can be downloaded again.
        updateMessageStatus(IPMultimedia.MESSAGE_INCOMING_NOT_DOWNLOAD);
        removeProgress();
        return super.setError();
    }

    @Override
    protected Object setResult() {
        removeProgress();
        CommonUtils.sendObserverEvent(_context);
        return super.setResult();
    }

    /**
     * Safe to call more than once because progress is nulled after the first call. It detaches the
     * observer before removing the entry keyed by the message id.
     */
    private void removeProgress() {
        if (progress != null) {
            long msgId = ContentUris.parseId(mMsgUri);
            progress.registerObserver(null);
            CommonUtils.getInstance(_context).removeProgress(msgId);
            progress = null;
        }
    }
}

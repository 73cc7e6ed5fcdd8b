/*
 * Loads one message attachment from a Uri into a mutable holder of content type, byte size, source
 * name, local path, thumbnail, EXIF rotation, duration and extras. loadFromMedia is the entry
 * point: it dispatches on an integer type code to one init routine, prints and drops any Exception
 * that routine throws, then checks the resulting content type against MultimediaSupportedTypes and
 * the size against MAX_MESSAGE_SIZE. Most init routines query the resolver through SqliteWrapper
 * on a Uri from getUri, and read MMS part rows ("_data", "ct", "fn") differently from MediaStore
 * rows. The static thumbnail helpers need no instance state; the instance wrapper feeds them mPath
 * and isNativeProvider.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ExceedMessageSizeException;
import com.LogTag;
import com.UnsupportContentTypeException;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.VideoModel;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

public class MultimediaData {
	private static String TAG = "MultimediaData";
	private String fileName;
	/**
	 * When false, getUri appends the IP parameter to MMS Uris, and the instance thumbnail path
	 * rewrites Uris through IPMultimedia.getMultimediaUri.
	 */
	private boolean isNativeProvider;
	/**
	 * Byte count from File.length cast to int, so a missing file gives 0 and a file over
	 * Integer.MAX_VALUE bytes wraps; loadFromMedia compares it with MAX_MESSAGE_SIZE.
	 */
	private int mSize;
	/**
	 * The Uri last given to loadFromMedia, stored before loading, so it is set even when loading
	 * fails.
	 */
	private Uri mAttachmentPart;
	public static String REC_FILE_NAME = "rec.amr";
	/**
	 * Set true at the start of loadFromMedia, whatever the outcome of the load.
	 */
	private boolean isInit;
	/**
	 * Byte cap checked against mSize at the end of loadFromMedia for every type code except 2.
	 */
	private static final long MAX_MESSAGE_SIZE = 10240000;
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the mPath
	 */
	public String getmPath() {
		return mPath;
	}

	/**
	 * MIME type set by each init routine; type() and the supported-type checks in loadFromMedia
	 * read it, and it can stay null when no MIME type is found.
	 */
	private String mContentType;
	/**
	 * Local file path read by handleLoadImage for EXIF and passed as filePath to the thumbnail
	 * helpers; set by the image and generic-file routines.
	 */
	private String mPath;
	private String mContactName;
	// Attachment type; resolved from the content type when still 0.
	private int mType = 0;
	private Uri mUri;
	private Uri mSourceUri;
	private Bitmap mThumbnail;
	/**
	 * Usually the last path segment of the media file; initVcardFromUri replaces it with the full
	 * path of the copy it writes.
	 */
	private String mSrc;
	/**
	 * Filled with album and artist only for non-MMS audio; initAudioFromUri and initApplication
	 * each start a fresh map.
	 */
	private HashMap<String, String> mExtras;
	private Context mContext;

	/**
	 * Rotation in degrees from the image's EXIF orientation tag; left unchanged if EXIF cannot be
	 * read.
	 */
	private int mOrientationValue;
	/**
	 * Taken from the MediaStore DURATION column when present, then overwritten by
	 * initMediaDuration if the retriever succeeds.
	 */
	private int mDuration;

	public MultimediaData(Context context) {
		mContext = context;

	}

	public String src() {
		return mSrc;
	}

	public HashMap<String, String> extras() {
		return mExtras;
	}

	public Uri uri() {
		return mUri;
	}

	public int orientationValue() {
		return mOrientationValue;
	}

	public Uri sourceUri() {
		return mSourceUri;
	}

	public Bitmap thumbnail() {
		return mThumbnail;
	}

	public boolean isNativeProvider() {
		return isNativeProvider;
	}

	public String contentType() {
		return mContentType;
	}

	/**
	 * Lazily derives the type from mContentType; 0 means unset, so if getAttachmentType returns 0
	 * it is recomputed on every call.
	 */
	public int type() {
		if (mType == 0) {
			mType = WorkingMessage.getAttachmentType(mContentType);
		}
		return mType;
	}

	public int getSize() {
		return mSize;
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public void setSize(int size) {
		mSize = size;
	}

	public void setSourceUri(Uri uri) {
		// A null argument is ignored, keeping any earlier source Uri.
		if(uri == null)
			return;
		mSourceUri = uri;
	}

	public void setThumbnail(Bitmap bitmap) {
		mThumbnail = bitmap;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setIsNativeProvider(boolean isNativeProvider) {
		this.isNativeProvider = isNativeProvider;
	}

	/**
	 * Only a non-native provider with an MMS Uri gets the IP parameter appended; every other Uri
	 * passes through unchanged.
	 */
	private Uri getUri(Uri uri) {
		return !isNativeProvider && ImageModel.isMmsUri(uri) ? CommonUtils
				.appendIPParameter(uri) : uri;
	}

	/**
	 * Tries a resolver query first; if the query returns no cursor, falls back to treating the Uri
	 * path as a file on disk.
	 */
	private void initAudioFromUri(Uri uri) throws MmsException {
		Cursor c = null;
		ContentResolver cr = mContext.getContentResolver();
		c = SqliteWrapper.query(mContext, cr, getUri(uri), null, null, null,
				null);
		mExtras = new HashMap<String, String>();

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// Get the path,mime type and size
					String path = null;
					// MMS part rows store path and type in "_data" and "ct"; MediaStore rows use
					// the audio columns and may add album and artist to mExtras.
					boolean isFromMms = ImageModel.isMmsUri(uri);
					if (isFromMms) {
						path = c.getString(c
								.getColumnIndexOrThrow("_data"));
						mContentType = c.getString(c
								.getColumnIndexOrThrow("ct"));
					} else {
						path = c.getString(c
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						mContentType = c.getString(c
								.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
						String album = c.getString(c
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
						if (!TextUtils.isEmpty(album)) {
							mExtras.put(MediaStore.Audio.Media.ALBUM, album);
						}
						String artist = c.getString(c
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
						if (!TextUtils.isEmpty(artist)) {
							mExtras.put(MediaStore.Audio.Media.ARTIST, artist);
						}
					}
					
					// Get the file size
					File file = new File(path);
					// Size comes from the file on disk, not from the row, so a missing file yields
					// 0.
					mSize = (int) file.length();

					// Set the source for this attachment
					mSrc = path.substring(path.lastIndexOf('/') + 1);

					// Check if the media type is known
					if (TextUtils.isEmpty(mContentType)) {
						throw new MmsException("Type of media is unknown.");
					}

					Log.v(TAG, "New AudioModel created: mSrc=" + mSrc
							+ " mContentType=" + mContentType + " mUri=" + uri
							+ " mExtras=" + mExtras);
				} else {
					throw new MmsException("Nothing found: " + uri);
				}
			} finally {
				c.close();
			}
		} else {
			if(uri == null)
				throw new MmsException("Bad URI: " + uri);
			
			String path = uri.getPath();
			// Fails on a malformed URI string
			URI.create(uri.toString());
		
			File tempFile = new File(path);
			if(tempFile != null && tempFile.exists()){
				// The fallback file is always typed as audio/3gpp, whatever its extension.
				mContentType = "audio/3gpp";
				mSize = (int) tempFile.length();
				mSrc = path.substring(path.lastIndexOf('/') + 1);
			}else{
				throw new MmsException("Bad URI: " + uri);
			}
		}
	}
	
	/**
	 * Accepts only MMS part Uris; any other Uri with a matching row throws, and mSrc is not set on
	 * this path.
	 */
	private void initApplication(Uri uri) throws MmsException {
		Cursor c = null;
		ContentResolver cr = mContext.getContentResolver();
		c = SqliteWrapper.query(mContext, cr, getUri(uri), null, null, null,
				null);
		mExtras = new HashMap<String, String>();

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// Get the path,mime type and size
					String path = null;
					boolean isFromMms = ImageModel.isMmsUri(uri);
					if (isFromMms) {
						path = c.getString(c
								.getColumnIndexOrThrow("_data"));
						mContentType = c.getString(c
								.getColumnIndexOrThrow("ct"));
						
						// Get the file size
						File file = new File(path);
						mSize = (int) file.length();
					} else {
						throw new MmsException("Type of media is unknown.");
					}

					// Check if the media type is known
					if (TextUtils.isEmpty(mContentType)) {
						throw new MmsException("Type of media is unknown.");
					}

					Log.v(TAG, "New AudioModel created: mSrc=" + mSrc
							+ " mContentType=" + mContentType + " mUri=" + uri
							+ " mExtras=" + mExtras);
				} else {
					throw new MmsException("Nothing found: " + uri);
				}
			} finally {
				c.close();
			}
		} else {
			throw new MmsException("Bad URI: " + uri);
		}
	}
	
	

	/**
	 * Takes the MIME type from the resolver for content Uris and from the file extension
	 * otherwise, copies the data to a temp file, and points size and source Uri at that copy. Only
	 * types 1, 2 and 3 fill more fields: type 1 sets mPath and loads EXIF and thumbnail, types 2
	 * and 3 set mSrc.
	 */
	private void initFileFromUri(Uri uri) throws MmsException {
		if (uri.getScheme().equals("content")) {
			mContentType = mContext.getContentResolver().getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
					.toString());
			mContentType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(fileExtension.toLowerCase());
		}

		setFileName(getFileNameFromUri(uri));
		String filePath = CommonUtils.createTempfileForGoogleApp(mContext, uri);
		File file = new File(filePath);
		mSize = (int) file.length();
		// Type is recomputed here from the MIME type, so the switch below follows the content, not
		// the caller's code 100.
		mType = WorkingMessage.getAttachmentType(mContentType);
		setSourceUri(Uri.fromFile(new File(filePath)));
		switch (mType) {
		case 1:
			mPath = filePath;
			handleLoadImage(mSourceUri);
			break;
		case 2:
		case 3:
			mSrc = filePath.substring(filePath.lastIndexOf('/') + 1);
			break;
		}
	}

	public String getFileNameFromUri(Uri uri) {
	    String result = null;
	    if (uri.getScheme().equals("content")) {
	        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
	        try {
	            if (cursor != null && cursor.moveToFirst()) {
	                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	    if (result == null) {
	        result = uri.getPath();
	        int cut = result.lastIndexOf('/');
	        if (cut != -1) {
	            result = result.substring(cut + 1);
	        }
	    }
	    return result;
	}

	
	/**
	 * EXIF is read from mPath, not from the Uri argument, so mPath must already be set; an
	 * IOException is printed and rotation stays as it was. The thumbnail is then always built with
	 * a 480-pixel bound from the Uri.
	 */
	private void handleLoadImage(Uri uri) {
		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(this.mPath);

			// get Orientation of Image.
			int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
			int exifRotation = 0;
			exifOrientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			exifRotation = CommonUtils.parseOrientationToDegrees(exifOrientation);
			mOrientationValue = exifRotation;
		} catch (IOException e) {
			e.printStackTrace();
		}
		mThumbnail = createThumbnailBitmap(480, uri);
	}

	/**
	 * The messaging state may swap the queried cursor via processCursor before use, and the result
	 * must hold exactly one row. MMS rows prefer the "fn" column and read size only when falling
	 * back to "_data"; other Uris are copied to a temp file for path and size, with image/jpeg
	 * assumed when the MIME column is absent.
	 */
	public void initFromContentUri(Uri uri) throws Exception{
		Cursor c = null;

		ContentResolver cr = mContext.getContentResolver();
		c = SqliteWrapper.query(mContext, cr, getUri(uri), null, null, null, null);
		c = DefaultMessagingManager.getInstance(mContext).getMessagingState().processCursor(c, uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContext);

		if (c == null) {
			throw new IllegalArgumentException("Query on " + uri
					+ " returns null result.");
		} 
		try {
			if ((c.getCount() != 1) || !c.moveToFirst()) {
				throw new IllegalArgumentException("Query on " + uri
						+ " returns 0 or multiple rows.");
			}
			String filePath = null;
			String contentType = null;
			Log.d(TAG, "uri " + uri.toString());
			if (ImageModel.isMmsUri(uri)) {
				filePath = c.getString(c
						.getColumnIndexOrThrow("fn"));
				if (TextUtils.isEmpty(filePath)) {
					filePath = c.getString(c
							.getColumnIndexOrThrow("_data"));
					File file = new File(filePath);
					mSize = (int) file.length();
				}
				contentType = c.getString(c
						.getColumnIndexOrThrow("ct"));		
				
			} else {
				filePath = CommonUtils.createTempfileForGoogleApp(mContext, uri);
				File file = new File(filePath);
				mSize = (int) file.length();
				
				int columIndex = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				if(columIndex > -1){
					contentType = c.getString(columIndex);
				}else{
					contentType = "image/jpeg";
				}
			
			}
			
			mContentType = contentType;
			
			int slashIndex = contentType.lastIndexOf('/');
			contentType.substring(slashIndex + 1);
			// mPath is the "fn" or "_data" value for MMS parts and the temp copy otherwise, which
			// handleLoadImage later opens for EXIF.
			mPath = filePath;
	 	} finally {
			c.close();
		}
	}
	
	/**
	 * Note the MMS test is made on the rewritten Uri from getUri. For MediaStore rows a failure to
	 * read the MIME column only prints, leaving the type null so the emptiness check below throws.
	 */
	private void initVideoModelFromUri(Uri uri) throws MmsException {
		Cursor c = null;

		ContentResolver cr = mContext.getContentResolver();
		c = SqliteWrapper.query(mContext, cr, getUri(uri), null,
				null, null, null);

		if (c == null) {
			throw new MmsException("Bad URI: " + uri);
		}
		try {
			if (c.moveToFirst()) {
				String filePath = null;
				String contentType = null;
				if (VideoModel.isMmsUri(getUri(uri))) {
					filePath = c.getString(c
							.getColumnIndexOrThrow("fn"));
					if (TextUtils.isEmpty(filePath)) {
						filePath = c.getString(c
								.getColumnIndexOrThrow("_data"));
						File file = new File(filePath);
						mSize = (int) file.length();
					}
					contentType = c.getString(c
							.getColumnIndexOrThrow("ct"));			
					
				} else {
					filePath = c.getString(c
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
					File file = new File(filePath);
					mSize = (int) file.length();
					try {
						contentType = c.getString(c
								.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// getColumnIndex returns -1 when the column is missing, so mDuration keeps its
					// previous value in that case.
					int columIndex = c.getColumnIndex(MediaStore.Video.Media.DURATION);
					if(columIndex != -1){
						mDuration = c.getInt(columIndex);
					}
						
					// Uses mUri set through setUri, not this method's argument; with mUri null it
					// returns at once and keeps the column duration.
					initMediaDuration();
				}
				
				mContentType = contentType;				
				
				int slashIndex = filePath.lastIndexOf('/');
				mSrc = filePath.substring(slashIndex + 1);

				// Check if the media type is known
				if (TextUtils.isEmpty(mContentType)) {
					throw new MmsException("Type of media is unknown.");
				}

				if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
					Log.v(TAG, "New VideoModel created: mSrc=" + mSrc
							+ " mContentType=" + mContentType + " mUri=" + uri);
				}
			} else {
				throw new MmsException("Nothing found: " + uri);
			}
		} finally {
			c.close();
		}
	}
	/**
	 * Exceptions inside are logged or dropped, so callers never see one from here. A successful
	 * retriever whose duration metadata is null sets mDuration to 0.
	 */
	protected void initMediaDuration() throws MmsException {
		try {
			if (mUri == null) {
				throw new IllegalArgumentException("Uri may not be null.");
			}
			int duration = 0;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(mContext, mUri);
				String dur = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (dur != null) {
					duration = Integer.parseInt(dur);
				}

				mDuration = duration;
			} catch (Exception ex) {
				Log.e(TAG, "MediaMetadataRetriever failed to get duration for "
						+ mUri.getPath(), ex);
			} finally {
				retriever.release();
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Measures the image with a bounds-only decode, then doubles the sample size until both sides
	 * fit the limit, e.g. 2000x1500 with limit 480 goes 1, 2, 4, 8 and stops at 250x187. If the
	 * bounds decode fails the sides stay 0 or -1 and the scale stays 1.
	 */
	static public Bitmap createThumbnailBitmap(Context mContext,
			int thumbnailBoundsLimit, Uri uri, String filePath,
			boolean isNativeProvider) {
		if (!isNativeProvider) {
			uri = IPMultimedia.getMultimediaUri(uri);
		}
		int mWidth = 0;
		int mHeight = 0;
		try {
			final InputStream input = mContext.getContentResolver()
					.openInputStream(uri);
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opt);
			mWidth = opt.outWidth;
			mHeight = opt.outHeight;
			input.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		int outWidth = mWidth;
		int outHeight = mHeight;
		int s = 1;
		while (outWidth / s > thumbnailBoundsLimit
				|| outHeight / s > thumbnailBoundsLimit) {
			s *= 2;
		}
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			Log.v(TAG, "createThumbnailBitmap: scale=" + s + ", w="
					+ (outWidth / s) + ", h=" + (outHeight / s));
		}

		InputStream is = null;
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Try to get a smaller bm to reduce memory consumption
		try {
			is = mContext.getContentResolver().openInputStream(uri);

			// If free heap is under 1.5 times the file length, the scale may rise to length/free +
			// 2, e.g. a 6 MB file with 3 MB free gives 4, which only replaces s when larger. The
			// file is read from the Uri path, so a path with no file gives length 0 and skips this
			// step.
			float freeMem = Runtime.getRuntime().freeMemory();
			File imageFile = new File(uri.getPath());
			long srcSize = imageFile.length();

			if (freeMem < srcSize * 1.5f) {
				float rate = srcSize / freeMem + 2.0f;
				if (rate > s) {
					s = (int) rate;
				}
			}

			options.inSampleSize = s;
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			if (bm == null) {
				return null;
			}
			if (filePath != null) {
				int orientation = CommonUtils.getImageOrientation(filePath);
				if (orientation != 0)
					CommonUtils.rotateBitmap(bm, orientation);
			}

			// The returned bitmap comes from CommonUtils.convertAndCompressUriToBitmap on the Uri
			// string; the sampled decode above only decides whether null is returned early.
			bm = CommonUtils.convertAndCompressUriToBitmap(uri.toString());
			return bm;
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (OutOfMemoryError ex) {
			MessageUtils.writeHprofDataToFile();
			throw ex;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Same sizing and decode steps as createThumbnailBitmap, but the Uri is always rewritten
	 * through IPMultimedia, and the result gets 10-pixel rounded corners, is copied at the
	 * bitmap's own size, and the intermediate bitmap is recycled.
	 */
	static public Bitmap createThumbnailPreview(Context mContext,
			int thumbnailBoundsLimit, Uri uri, String filePath) {
		uri = IPMultimedia.getMultimediaUri(uri);
		int mWidth = 0;
		int mHeight = 0;
		try {
			final InputStream input = mContext.getContentResolver()
					.openInputStream(uri);
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opt);
			mWidth = opt.outWidth;
			mHeight = opt.outHeight;
			input.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		int outWidth = mWidth;
		int outHeight = mHeight;
		int s = 1;
		while (outWidth / s > thumbnailBoundsLimit
				|| outHeight / s > thumbnailBoundsLimit) {
			s *= 2;
		}
		if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
			Log.v(TAG, "createThumbnailBitmap: scale=" + s + ", w="
					+ (outWidth / s) + ", h=" + (outHeight / s));
		}

		InputStream is = null;
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Try to get a smaller bm to reduce memory consumption
		try {
			is = mContext.getContentResolver().openInputStream(uri);

			float freeMem = Runtime.getRuntime().freeMemory();
			File imageFile = new File(uri.getPath());
			long srcSize = imageFile.length();

			if (freeMem < srcSize * 1.5f) {
				float rate = srcSize / freeMem + 2.0f;
				if (rate > s) {
					s = (int) rate;
				}
			}

			options.inSampleSize = s;
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			if (bm == null) {
				return null;
			}
			if (filePath != null) {
				int orientation = CommonUtils.getImageOrientation(filePath);
				if (orientation != 0)
					CommonUtils.rotateBitmap(bm, orientation);
			}

			bm = CommonUtils.convertAndCompressUriToBitmap(uri.toString());
			
			final Bitmap output = UIUtils.getRoundedCornerBitmap(bm, 10);
			final Bitmap scaledOutput = Bitmap.createScaledBitmap(output, bm.getWidth(), bm.getHeight(), false);
			bm.recycle();
			return scaledOutput;
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (OutOfMemoryError ex) {
			MessageUtils.writeHprofDataToFile();
			throw ex;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Decodes the whole file at the path CommonUtils resolves from the rewritten Uri, with no
	 * sampling or bound; null when decoding fails.
	 */
	static public Bitmap createThumbnailBitmap(Context mContext, Uri uri, String filePath) {
		uri = IPMultimedia.getMultimediaUri(uri);
		Bitmap bm = null;
		
		String srcPath = CommonUtils.getRealPathFromURI(uri.toString());
		bm = BitmapFactory.decodeFile(srcPath);
				
		return bm;
	}
	

	/**
	 * Fills the static helper with this object's mPath and isNativeProvider.
	 */
	public Bitmap createThumbnailBitmap(int thumbnailBoundsLimit, Uri uri) {
		return createThumbnailBitmap(mContext, thumbnailBoundsLimit, uri,
				mPath, isNativeProvider);
	}

	/**
	 * Works only from the Uri path: MIME type from its extension, size from the file, and
	 * mContentType is null for an unknown extension.
	 */
	private void initFromFile(Uri uri) {
		mPath = uri.getPath();
		
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String extension = MimeTypeMap.getFileExtensionFromUrl(mPath);
		if (TextUtils.isEmpty(extension)) {
			// getMimeTypeFromExtension() doesn't handle spaces in filenames
			// nor can it handle
			// urlEncoded strings. Let's try one last time at finding the
			// extension.
			int dotPos = mPath.lastIndexOf('.');
			if (dotPos >= 0) {
				extension = mPath.substring(dotPos + 1);
			}
		}
		mContentType = mimeTypeMap.getMimeTypeFromExtension(extension);
		
		File file = new File(mPath);
		mSize = (int) file.length();
	}

	/**
	 * Get Bitmap From URL.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (IOException e) {
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return bitmap;
	}

	public String getContactName() {
		return mContactName;
	}

	/**
	 * Reads the whole vcard into memory, writes it into the app files directory under the
	 * provider's display name or "contact.vcard", replacing any file of that name, and sets mSrc
	 * to that path. An IOException is printed and leaves mSrc as the Uri path.
	 */
	private void initVcardFromUri(Uri uri) {

		mSrc = uri.getPath();
		OutputStreamWriter writer = null;
		FileOutputStream os = null;
		Cursor cursor = null;
		InputStream is = null;
		try {
			cursor = SqliteWrapper.query(mContext,
					mContext.getContentResolver(), getUri(uri), null, null,
					null, null);

			is = mContext.getContentResolver().openInputStream(
					IPMultimedia.getMultimediaUri(uri));

			byte[] buffer = new byte[1000];
			ByteArrayOutputStream vcard = new ByteArrayOutputStream();

			int count = -1;
			while ((count = is.read(buffer)) >= 0) {
				vcard.write(buffer, 0, count);
			}

			File localDir = mContext.getFilesDir();

			String contactName = "contact.vcard";
			String rootPath = localDir.getAbsolutePath();
			if (!rootPath.endsWith("/")) {
				rootPath = rootPath + "/";
			}

			// On a fresh cursor moveToNext lands on the first row, so only that row's DISPLAY_NAME
			// is used.
			if (cursor != null && cursor.moveToNext()) {
				try {
					int nameIdx = cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					contactName = cursor.getString(nameIdx);
					if (TextUtils.isEmpty(contactName))
						contactName = "contact.vcard";
				} catch (Exception e) {
				}
			}

			this.mContactName = contactName;

			String name = rootPath + contactName;

			File file = new File(name);
			String canonicalRoot = localDir.getCanonicalPath();
			// The canonical path must stay inside the files directory, so a display name such as
			// "../x" is rejected with an IOException.
			if (!file.getCanonicalPath().startsWith(canonicalRoot + File.separator)) {
				throw new IOException("Invalid contact file name: " + contactName);
			}
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			os = new FileOutputStream(name);
			writer = new OutputStreamWriter(os, "UTF-8");
			// The bytes are decoded with the platform default charset before being written out as
			// UTF-8.
			writer.write(vcard.toString());
			writer.flush();

			mSrc = name;
			try {
				String extension = MimeTypeMap.getFileExtensionFromUrl(name);
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				mContentType = mimeTypeMap.getMimeTypeFromExtension(extension);
			} catch (Exception e) {
			}

			// Type falls back to text/x-vcard when the extension maps to no MIME type.
			if (TextUtils.isEmpty(mContentType)) {
				mContentType = "text/x-vcard";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public boolean isInit() {
		return isInit;
	}

	/**
	 * Dispatches by type code to an init routine, then validates; since init failures are caught
	 * and printed, validation runs on whatever fields they left. Code 1 handles content and file
	 * Uris and always runs handleLoadImage, even for other schemes.
	 */
	public void loadFromMedia(int type, Uri uri)
			throws UnsupportContentTypeException {
		isInit = true;
		mAttachmentPart = uri;
		try {
			switch (type) {
			case 1:
				if (uri.getScheme().equals("content")) {
					initFromContentUri(uri);
				}else if (uri.getScheme().equals("file")) {
				        initFromFile(uri);
				}
				handleLoadImage(uri);
				break;
			case 5:
				initVcardFromUri(uri);
				break;
			case 3:
				initAudioFromUri(uri);
				break;
			case 2:
				initVideoModelFromUri(uri);
				break;
			case 100:
				initFileFromUri(uri);
				break;
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				initApplication(uri);
				break;
			case 15:
				initFromFile(uri);
				break;
			default:
				throw new UnsupportContentTypeException();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only codes 1, 2, 3, 7 and 9 have content-type checks; every other code goes straight to
		// the size check.
		switch (type) {
		case 1:
			if (!MultimediaSupportedTypes.isSupportedImageType(mContentType)) {
				throw new UnsupportContentTypeException();
			}
			break;
		case 2:
			if (!MultimediaSupportedTypes.isSupportedVideoType(mContentType)) {
				throw new UnsupportContentTypeException();
			}
			break;
		case 3:
			if (!MultimediaSupportedTypes.isSupportedAudioType(mContentType)) {
				throw new UnsupportContentTypeException();
			}
			break;
		case 7:
			if (!MultimediaSupportedTypes.isApplicationType(mContentType)) {
				throw new UnsupportContentTypeException();
			}
			break;
		case 9:
			if (!MultimediaSupportedTypes.isTextType(mContentType)) {
				throw new UnsupportContentTypeException();
			}
			break;
		}
		
		// Video (code 2) is exempt; any other code with mSize above 10240000 bytes, e.g. 10240001,
		// throws ExceedMessageSizeException.
		if(mSize > MAX_MESSAGE_SIZE && type != 2)
		{
			throw new ExceedMessageSizeException();
		}
	}

	public Uri getAttachmentPart() {
		return mAttachmentPart;
	}
}

package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.drm.DrmException;
import com.tm.mms.TeleMessageClientApp.pdu.PduBody;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The slides of a multimedia message, and the way between them and the parts of its body.
 */
public class SlideshowModel {
	private static final String TAG = "Mms/slideshow";

	private final Context mContext;
	private final LayoutModel mLayout;
	private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();

	private SlideshowModel(Context context) {
		mContext = context;
		mLayout = new LayoutModel();
	}

	public static SlideshowModel createNew(Context context) {
		return new SlideshowModel(context);
	}

	/**
	 * The slideshow of a stored message, built from its parts.
	 */
	public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
		PduBody pb = PduPersister.getPduPersister(context).load(uri).getBody();
		return createFromPduBody(context, pb);
	}

	/**
	 * Each part becomes a media. A media goes into the last slide unless that slide already has
	 * one of its kind; then it starts a new slide. Parts of a kind the slides do not show are
	 * left out.
	 */
	private static SlideshowModel createFromPduBody(Context context, PduBody pb) throws MmsException {
		SlideshowModel slideshow = new SlideshowModel(context);
		SlideModel slide = null;
		for (int i = 0; i < pb.getPartsNum(); i++) {
			PduBody.Part part = pb.getPart(i);
			MediaModel media = slideshow.createMedia(part, i);
			if (media == null) {
				continue;
			}
			if (slide == null || !slide.hasRoomFor(media)) {
				slide = new SlideModel(slideshow);
				slideshow.add(slide);
			}
			slide.add(media);
		}
		return slideshow;
	}

	private MediaModel createMedia(PduBody.Part part, int index) throws MmsException {
		if (part.contentType == null) {
			return null;
		}
		String contentType = part.contentType.toLowerCase(Locale.US);
		String src = part.contentLocation;
		if (TextUtils.isEmpty(src)) {
			src = part.name;
		}
		if (TextUtils.isEmpty(src)) {
			src = "part_" + index;
		}
		String subType = contentType.substring(contentType.indexOf('/') + 1);

		if (contentType.equals("text/plain")) {
			byte[] data = part.data != null ? part.data : readAll(mContext, part.dataUri);
			return new TextModel(mContext, contentType, src, part.charset, data, mLayout.getTextRegion());
		}
		if (part.dataUri == null) {
			Log.w(TAG, "Part " + src + " has no content, left out");
			return null;
		}
		if (contentType.startsWith("image/")) {
			return new ImageModel(mContext, contentType, src, part.dataUri, mLayout.getImageRegion());
		} else if (contentType.startsWith("video/")) {
			return new VideoModel(mContext, contentType, src, part.dataUri, mLayout.getImageRegion());
		} else if (contentType.startsWith("audio/")) {
			return new AudioModel(mContext, contentType, src, part.dataUri);
		} else if (contentType.startsWith("text/") && subType.contains("vcard")) {
			return new VCardModel(mContext, contentType, src, part.dataUri);
		} else if (contentType.startsWith("text/") && (subType.equals("x-vcalendar")
				|| subType.equals("calendar") || subType.equals("vcal"))) {
			return new VCalModel(mContext, contentType, src, readAll(mContext, part.dataUri));
		}
		Log.d(TAG, "Part " + src + " of type " + contentType + " is not shown, left out");
		return null;
	}

	public void add(SlideModel slide) {
		mSlides.add(slide);
	}

	public SlideModel get(int location) {
		return mSlides.get(location);
	}

	public int size() {
		return mSlides.size();
	}

	public LayoutModel getLayout() {
		return mLayout;
	}

	/**
	 * The size of all the media of the slides, in bytes.
	 */
	public int getCurrentMessageSize() {
		int size = 0;
		for (SlideModel slide : mSlides) {
			for (MediaModel media : slide.getMedia()) {
				size += media.getMediaSize();
			}
		}
		return size;
	}

	/**
	 * The body to send: one part per media, in slide order. A text part carries its text as
	 * UTF-8; other parts point at the media's Uri, or carry the media's bytes.
	 */
	public PduBody toPduBody() throws MmsException {
		return makeBody(null);
	}

	/**
	 * Like toPduBody, but every part carries its content, so the copy stands alone once the
	 * message it came from is gone.
	 */
	public PduBody makeCopy(Context context) throws MmsException {
		return makeBody(context);
	}

	/**
	 * Takes the Uris of the parts of pb: each media whose content location matches a part with a
	 * Uri reads its content from there from now on.
	 */
	public void sync(PduBody pb) {
		ArrayList<String> locations = locationsOfMedia();
		for (int i = 0; i < pb.getPartsNum(); i++) {
			PduBody.Part part = pb.getPart(i);
			if (part.dataUri == null || part.contentLocation == null) {
				continue;
			}
			int index = 0;
			for (SlideModel slide : mSlides) {
				for (MediaModel media : slide.getMedia()) {
					if (!(media instanceof TextModel)
							&& part.contentLocation.equals(locations.get(index))) {
						media.setUri(part.dataUri);
					}
					index++;
				}
			}
		}
	}

	private ArrayList<String> locationsOfMedia() {
		ArrayList<String> result = new ArrayList<String>();
		HashSet<String> locations = new HashSet<String>();
		int index = 0;
		for (SlideModel slide : mSlides) {
			for (MediaModel media : slide.getMedia()) {
				String location = contentLocationOf(media);
				if (location == null || !locations.add(location)) {
					location = media.getTag() + "_" + index + extensionOf(location);
					locations.add(location);
				}
				index++;
				result.add(location);
			}
		}
		return result;
	}

	private PduBody makeBody(Context copyWith) throws MmsException {
		PduBody pb = new PduBody();
		ArrayList<String> locations = locationsOfMedia();
		HashSet<String> contentIds = new HashSet<String>();
		int index = 0;
		for (SlideModel slide : mSlides) {
			for (MediaModel media : slide.getMedia()) {
				String location = locations.get(index);
				index++;

				PduBody.Part part = new PduBody.Part();
				part.contentType = media.getContentType();
				part.contentLocation = location;
				part.name = location;
				String contentId = stripExtension(location);
				if (!contentIds.add(contentId)) {
					contentId = location;
					contentIds.add(contentId);
				}
				part.contentId = "<" + contentId + ">";
				if (media instanceof TextModel) {
					part.charset = TextModel.CHARSET_UTF8;
					part.data = ((TextModel) media).getTextBytes();
				} else {
					byte[] data;
					try {
						data = media.getData();
					} catch (DrmException e) {
						throw new MmsException(e.getMessage());
					}
					if (data == null && copyWith != null) {
						data = readAll(copyWith, media.getUri());
					}
					if (data != null) {
						part.data = data;
					} else {
						part.dataUri = media.getUri();
					}
				}
				pb.addPart(part);
			}
		}
		return pb;
	}

	/**
	 * The file name the media is sent under, e.g. "a.jpg" for a source "/sdcard/DCIM/a.jpg".
	 */
	private static String contentLocationOf(MediaModel media) {
		String src = media.getSrc();
		if (TextUtils.isEmpty(src)) {
			return null;
		}
		return src.substring(src.lastIndexOf('/') + 1);
	}

	private static String stripExtension(String location) {
		int dot = location.lastIndexOf('.');
		return dot > 0 ? location.substring(0, dot) : location;
	}

	private static String extensionOf(String location) {
		if (location == null) {
			return "";
		}
		int dot = location.lastIndexOf('.');
		return dot > 0 ? location.substring(dot) : "";
	}

	public static byte[] readAll(Context context, Uri uri) throws MmsException {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				throw new MmsException("Can't read " + uri);
			}
			InputStream dis = UriChooser.getDecipheredInStream(in, uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = dis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "Can't read " + uri, e);
			throw new MmsException("Can't read " + uri + ": " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Can't close " + uri, e);
				}
			}
		}
	}
}

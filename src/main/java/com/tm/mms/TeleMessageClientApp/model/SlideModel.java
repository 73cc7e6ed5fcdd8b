package com.tm.mms.TeleMessageClientApp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One slide of a slideshow: at most one media of each kind, and an image and a video never
 * together, as both are drawn into the image region.
 */
public class SlideModel {
	/**
	 * The slideshow the slide belongs to.
	 */
	private final SlideshowModel mSlideshow;
	private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();

	public SlideModel(SlideshowModel slideshow) {
		mSlideshow = slideshow;
	}

	/**
	 * Adds the media, in place of the media of its kind (and of an image for a video, or a video
	 * for an image) that the slide already has.
	 */
	public void add(MediaModel media) {
		if (media == null) {
			throw new IllegalArgumentException("The media to add to the slide is null.");
		}
		for (int i = mMedia.size() - 1; i >= 0; i--) {
			if (isSameRegionKind(mMedia.get(i).getTag(), media.getTag())) {
				mMedia.remove(i).close();
			}
		}
		mMedia.add(media);
	}

	public boolean hasText() {
		return find("text") != null;
	}

	public boolean hasImage() {
		return find("image") != null;
	}

	public boolean hasVideo() {
		return find("video") != null;
	}

	public boolean hasAudio() {
		return find("audio") != null;
	}

	public boolean hasVcard() {
		return find("vcard") != null;
	}

	public TextModel getText() {
		return (TextModel) find("text");
	}

	public ImageModel getImage() {
		return (ImageModel) find("image");
	}

	public VideoModel getVideo() {
		return (VideoModel) find("video");
	}

	public AudioModel getAudio() {
		return (AudioModel) find("audio");
	}

	public VCardModel getVcard() {
		return (VCardModel) find("vcard");
	}

	/**
	 * Whether media can be added without taking the place of a media of the slide.
	 */
	boolean hasRoomFor(MediaModel media) {
		for (MediaModel m : mMedia) {
			if (isSameRegionKind(m.getTag(), media.getTag())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The media of the slide, in the order they were added.
	 */
	List<MediaModel> getMedia() {
		return mMedia;
	}

	private MediaModel find(String tag) {
		for (MediaModel m : mMedia) {
			if (tag.equals(m.getTag())) {
				return m;
			}
		}
		return null;
	}

	private static boolean isSameRegionKind(String tag1, String tag2) {
		if (tag1.equals(tag2)) {
			return true;
		}
		boolean visual1 = "image".equals(tag1) || "video".equals(tag1);
		boolean visual2 = "image".equals(tag2) || "video".equals(tag2);
		return visual1 && visual2;
	}
}

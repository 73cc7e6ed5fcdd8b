/*
 * Holds the MIME type strings the app accepts for multimedia content, and answers whether a given
 * type string is one of them. A static block fills a master list with every constant declared
 * here, plus one list per category, when the class is first used. Each is*Type method checks only
 * the prefix before the slash. Each isSupported*Type method also requires an exact match in the
 * master list.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import java.util.ArrayList;

/**
 * a container for the supported multimedia types
 */
public class MultimediaSupportedTypes {
	
	/**
	 * The constructor is private, so the class cannot be instantiated and is used only through its
	 * static constants and methods.
	 */
	private MultimediaSupportedTypes(){}

	// IMAGE
	public final static String IMAGE_JPEG = "image/jpeg";
	public final static String IMAGE_PJPEG = "image/pjpeg";
	public final static String IMAGE_PNG = "image/png";
	public final static String IMAGE_GIF = "image/gif";
	public final static String IMAGE_JPG = "image/jpg";
	public final static String IMAGE_BMP =  "image/bmp";

	// AUDIO
	public final static String AUDIO_MPEG3 = "audio/mpeg3";
	public final static String AUDIO_XMPEG3 = "audio/x-mpeg-3";
	public final static String AUDIO_M4A = "audio/m4a";
	public final static String AUDIO_XM4A = "audio/x-m4a";
	public final static String AUDIO_WAV = "audio/wav";
	public final static String AUDIO_XWAV = "audio/x-wav";
	public final static String AUDIO_AMR = "audio/amr";
	public final static String AUDIO_AMR_WB = "audio/amr-wb";
	public final static String AUDIO_AMR_WB_P = "audio/amr-wb+";
	public final static String AUDIO_3GPP = "audio/3gpp";
	public final static String AUDIO_3GPP2 = "audio/3gpp2";
	public final static String AUDIO_MIDI = "audio/midi";
	public final static String AUDIO_MP4 = "audio/mp4";
	public final static String AUDIO_MPEG = "audio/mpeg";
	public final static String AUDIO_AC3 = "audio/ac3";

	// VIDEO
	public final static String VIDEO_MP4 = "video/mp4";
	public final static String VIDEIO_MPEG4 = "video/mpeg4";
	public final static String VIDEO_XM4V = "video/x-m4v";
	public final static String VIDEO_3GPP = "video/3gpp";
	public final static String VIDEO_3GP = "video/3gp";
	public final static String VIDEO_MP4V_ES = "video/mp4v-es";

	// APPLICATION
	public final static String APPLICATION_MSWORD = "application/msword";
	public final static String APPLICATION_EXCEL = "application/excel";
	public final static String APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";
	public final static String APPLICATION_X_EXCEL = "application/x-excel";
	public final static String APPLICATION_X_MS_EXCEL = "application/x-msexcel";	
	public final static String APPLICATION_MSPOWERPOINT = "application/mspowerpoint";
	public final static String APPLICATION_POWERPOINT = "application/powerpoint";
	public final static String APPLICATION_VND_MS_POWERPOINT ="application/vnd.ms-powerpoint";
	public final static String APPLICATION_X_MS_POWERPOINT = "application/x-mspowerpoint";
	public final static String APPLICATION_PDF = "application/pdf";
	
	//officexml
	public final static String APPLICATION_DOC = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public final static String APPLICATION_SHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public final static String APPLICATION_PRESENTATION = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	
	//OTHER
	public final static String APPLICATION_OCTET = "application/octet-stream";
	public static final String TEXT_PLAIN = "text/plain";
	public static final String TEXT_VCARD = "text/x-vcard";
	public static final String TEXT_HTML = "text/html";

	// LIST OF ALL SUPPORTED MULTIMEDIA TYPES
	private static final ArrayList<String> supportedMultimediaTypes = new ArrayList<String>();
	/**
	 * These per-category lists are filled in the static block with the subset of constants for
	 * each category. No method shown here exposes them.
	 */
	private static final ArrayList<String> supportedImageTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedAudioTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedVideoTypes = new ArrayList<String>();
	private static final ArrayList<String> supportedApplicationTypes = new ArrayList<String>();

	/**
	 * A null type gives false instead of an exception. ArrayList.contains compares with equals, so
	 * the match is exact and case-sensitive. For example, "image/jpeg" passes, but "IMAGE/JPEG"
	 * and "image/jpeg; name=a.jpg" both fail.
	 */
	public static boolean isSupportedType(String msgType) {
		return msgType != null && supportedMultimediaTypes.contains(msgType);
	}

	/**
	 * Both checks must pass. The prefix test rejects any non-image type even if it is supported,
	 * and the list test rejects unknown image subtypes. For example, "image/png" is true, while
	 * "image/tiff" has the right prefix but is not in the list, so it is false.
	 */
	public static boolean isSupportedImageType(String msgType) {
		return isImageType(msgType) && isSupportedType(msgType);
	}

	/**
	 * Same two-step test with the "audio/" prefix. For example, "audio/amr-wb+" is true because it
	 * is in the list, while "audio/ogg" is false.
	 */
	public static boolean isSupportedAudioType(String msgType) {
		return isAudioType(msgType) && isSupportedType(msgType);
	}

	/**
	 * Same two-step test with the "video/" prefix, checked against the master list rather than
	 * supportedVideoTypes. So "video/3gpp" is true here.
	 */
	public static boolean isSupportedVideoType(String msgType) {
		return isVideoType(msgType) && isSupportedType(msgType);
	}

	/**
	 * Only the three text constants pass. For example, "text/x-vcard" is true, while "text/csv"
	 * starts with "text/" but is not listed, so it is false.
	 */
	public static boolean isSupportedTextType(String msgType) {
		return isTextType(msgType) && isSupportedType(msgType);
	}

	/**
	 * Checks only the major type, case-sensitively, without consulting any list. So
	 * "image/anything" is true, and null or "Image/png" is false.
	 */
	public static boolean isImageType(String msgType) {
		return (msgType != null && msgType.startsWith("image/"));
	}

	public static boolean isAudioType(String msgType) {
		return (msgType != null && msgType.startsWith("audio/"));
	}

	public static boolean isVideoType(String msgType) {
		return (msgType != null && msgType.startsWith("video/"));
	}
	
	/**
	 * Prefix-only like the others. "application/octet-stream" is true here and is also in the
	 * master list, so isSupportedType accepts generic binary attachments.
	 */
	public static boolean isApplicationType(String msgType) {
		return (msgType != null && msgType.startsWith("application/"));
	}
	
	/**
	 * A null type returns false. Any subtype under "text/" passes this check, supported or not.
	 */
	public static boolean isTextType(String msgType) {
		return (msgType != null && msgType.startsWith("text/"));
	}


	static {
		// The static initializer runs once, when the class is initialized and before any of its
		// static methods returns. The lists are therefore complete before the first lookup, and
		// later calls only read them.
		supportedMultimediaTypes.add(IMAGE_JPEG);
		supportedMultimediaTypes.add(IMAGE_PJPEG);
		supportedMultimediaTypes.add(IMAGE_PNG);
		supportedMultimediaTypes.add(IMAGE_GIF);
		supportedMultimediaTypes.add(IMAGE_JPG);
		supportedMultimediaTypes.add(IMAGE_BMP);

		supportedMultimediaTypes.add(AUDIO_MPEG3);
		supportedMultimediaTypes.add(AUDIO_XMPEG3);
		supportedMultimediaTypes.add(AUDIO_M4A);
		supportedMultimediaTypes.add(AUDIO_XM4A);
		supportedMultimediaTypes.add(AUDIO_WAV);
		supportedMultimediaTypes.add(AUDIO_XWAV);
		supportedMultimediaTypes.add(AUDIO_AMR);
		supportedMultimediaTypes.add(AUDIO_AMR_WB);
		supportedMultimediaTypes.add(AUDIO_AMR_WB_P);
		supportedMultimediaTypes.add(AUDIO_3GPP);
		supportedMultimediaTypes.add(AUDIO_3GPP2);
		supportedMultimediaTypes.add(AUDIO_MIDI);
		supportedMultimediaTypes.add(AUDIO_MP4);
		supportedMultimediaTypes.add(AUDIO_MPEG);
		supportedMultimediaTypes.add(AUDIO_AC3);
		
		supportedMultimediaTypes.add(VIDEO_MP4);
		supportedMultimediaTypes.add(VIDEIO_MPEG4);
		supportedMultimediaTypes.add(VIDEO_XM4V);
		supportedMultimediaTypes.add(VIDEO_3GPP);
		supportedMultimediaTypes.add(VIDEO_3GP);
		supportedMultimediaTypes.add(VIDEO_MP4V_ES);
		
		supportedMultimediaTypes.add(APPLICATION_MSWORD);
		supportedMultimediaTypes.add(APPLICATION_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_VND_MS_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_X_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_X_MS_EXCEL);
		supportedMultimediaTypes.add(APPLICATION_MSPOWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_POWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_VND_MS_POWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_X_MS_POWERPOINT);
		supportedMultimediaTypes.add(APPLICATION_PDF);
		

		supportedMultimediaTypes.add(APPLICATION_DOC);
		supportedMultimediaTypes.add(APPLICATION_SHEET);
		supportedMultimediaTypes.add(APPLICATION_PRESENTATION);
		supportedMultimediaTypes.add(APPLICATION_OCTET);
		
		supportedMultimediaTypes.add(TEXT_PLAIN);
		supportedMultimediaTypes.add(TEXT_VCARD);
		supportedMultimediaTypes.add(TEXT_HTML);

		// From here on, only the category lists are filled. The master list above already holds
		// every type, so changes here do not alter what isSupportedType accepts.
		supportedImageTypes.add(IMAGE_JPEG);
		supportedImageTypes.add(IMAGE_PJPEG);
		supportedImageTypes.add(IMAGE_PNG);
		supportedImageTypes.add(IMAGE_GIF);
		supportedImageTypes.add(IMAGE_JPG);
		supportedImageTypes.add(IMAGE_BMP);

		supportedAudioTypes.add(AUDIO_MPEG3);
		supportedAudioTypes.add(AUDIO_XMPEG3);
		supportedAudioTypes.add(AUDIO_M4A);
		supportedAudioTypes.add(AUDIO_XM4A);
		supportedAudioTypes.add(AUDIO_WAV);
		supportedAudioTypes.add(AUDIO_XWAV);
		supportedAudioTypes.add(AUDIO_AMR);
		supportedAudioTypes.add(AUDIO_AMR_WB);
		supportedAudioTypes.add(AUDIO_AMR_WB_P);
		supportedAudioTypes.add(AUDIO_3GPP);
		supportedAudioTypes.add(AUDIO_3GPP2);
		supportedAudioTypes.add(AUDIO_MIDI);
		supportedAudioTypes.add(AUDIO_MP4);
		supportedAudioTypes.add(AUDIO_MPEG);
		supportedAudioTypes.add(AUDIO_AC3);

		supportedVideoTypes.add(VIDEO_MP4);
		supportedVideoTypes.add(VIDEIO_MPEG4);
		supportedVideoTypes.add(VIDEO_XM4V);
		supportedVideoTypes.add(VIDEO_3GP);
		supportedVideoTypes.add(VIDEO_MP4V_ES);
		
		supportedApplicationTypes.add(APPLICATION_MSWORD);
		supportedApplicationTypes.add(APPLICATION_EXCEL);
		supportedApplicationTypes.add(APPLICATION_VND_MS_EXCEL);
		supportedApplicationTypes.add(APPLICATION_X_EXCEL);
		supportedApplicationTypes.add(APPLICATION_X_MS_EXCEL);
		supportedApplicationTypes.add(APPLICATION_MSPOWERPOINT);
		supportedApplicationTypes.add(APPLICATION_POWERPOINT);
		supportedApplicationTypes.add(APPLICATION_VND_MS_POWERPOINT);
		supportedApplicationTypes.add(APPLICATION_X_MS_POWERPOINT);
		supportedApplicationTypes.add(APPLICATION_PDF);
		
		supportedApplicationTypes.add(APPLICATION_DOC);
		supportedApplicationTypes.add(APPLICATION_SHEET);
		supportedApplicationTypes.add(APPLICATION_PRESENTATION);
		supportedApplicationTypes.add(APPLICATION_OCTET);
		
		// "text/html" is also placed in the application list, in addition to its entry in the
		// master list.
		supportedApplicationTypes.add(TEXT_HTML);
	}
}

package com.tm.mms.TeleMessageClientApp.gcm;

import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Server addresses and fixed request values. Every request URL is one of the prefixes below plus an
 * endpoint name, and all of them are built from one base: the flavour's base URL until setBaseUrl
 * replaces it (the base_url preference).
 */
public class Definitions {

	/**
	 * USER_TYPE and APP values of the IP sign-up, the same values SignUpRequest sends for these
	 * fields.
	 */
	public static final String IP_USER_TYPE = "274";
	public static final String JSON_ANDROID_PHONE_APP = "65536";

	private static String base;

	/** Account, device, settings, commands and address book requests. */
	public static String userBase;
	/** Inbox requests. */
	public static String inboxBase;
	/** Message send and message operation requests. */
	public static String messageBase;
	/** Group requests. */
	public static String groupBase;
	/** Voice and video user requests. */
	public static String callBase;

	static {
		setBaseUrl(FlavorConfig.instance().baseUrl());
	}

	/**
	 * Sets the base and rebuilds every prefix from it. A trailing '/' is dropped, so
	 * "http://127.0.0.1:8080/" and "http://127.0.0.1:8080" give the same URLs.
	 */
	public static void setBaseUrl(String baseUrl) {
		String url = baseUrl.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		base = url;
		userBase = base + "/user/";
		inboxBase = base + "/inbox/";
		messageBase = base + "/message/";
		groupBase = base + "/group/";
		callBase = base + "/call/";
	}

	/**
	 * The base without a trailing '/'. Server file paths are appended to it after a '/'.
	 */
	public static String getBase() {
		return base;
	}
}

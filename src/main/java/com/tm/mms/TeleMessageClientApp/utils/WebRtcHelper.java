package com.tm.mms.TeleMessageClientApp.utils;

/**
 * The flavour's call helper. This flavour has no calls of its own, so everything comes from the
 * base.
 */
public class WebRtcHelper extends WebRtcHelperBase {
}

package com.tm.mms.TeleMessageClientApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tm.mms.TeleMessageClientApp.elal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elal";
  public static final int VERSION_CODE = 31106;
  public static final String VERSION_NAME = "3.11.06";
}

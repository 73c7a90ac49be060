package com.valsator.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.valsator.app";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "1.8.3";
  public static final boolean IS_DEMO = true;
  public static final boolean PRE_UNLOCKED = false;
  public static final boolean SELF_UPDATE = false;
  public static final boolean HDMI_ENABLED = true;
  public static final String SELF_UPDATE_URL = "";
  public static final String LICENSE_SECRET = "YOUR_LICENSE_SECRET";
}

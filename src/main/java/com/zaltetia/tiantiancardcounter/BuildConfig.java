package com.zaltetia.tiantiancardcounter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final boolean GOOGLE_PLAY = false;
  public static final String APPLICATION_ID = "com.zaltetia.tiantiancardcounter";
  public static final String UMENG_CHANNEL = "bytequay";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "1.0.125";
}

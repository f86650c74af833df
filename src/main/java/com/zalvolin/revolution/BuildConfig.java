package com.zalvolin.revolution;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvolin.revolution";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.093";
  public static final int VERSION_CODE = 1093;
}

package com.renbezo.cvplayer_ijk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renbezo.cvplayer_ijk";
  public static final String BUILD_TYPE = "release";
}

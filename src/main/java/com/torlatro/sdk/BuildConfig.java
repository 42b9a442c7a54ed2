package com.torlatro.sdk;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.torlatro.sdk";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_SNAPSHOT = false;
  public static final int VERSION_CODE = 22902;
  public static final String VERSION_NAME = "2.29.2";
  public static final boolean IS_PUBLIC_BUILD = true;
  public static final boolean TEST_WHITE_LIST_INTEGRATOR = false;
}

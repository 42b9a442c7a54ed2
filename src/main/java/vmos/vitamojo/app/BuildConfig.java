package vmos.vitamojo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vitamojo.pos.live";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kioskLive";
  public static final int VERSION_CODE = 262;
  public static final String VERSION_NAME = "5.75.0";
  public static final String DOMAIN = "";
}

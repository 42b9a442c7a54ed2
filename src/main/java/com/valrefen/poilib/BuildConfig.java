package com.valrefen.poilib;

public final class BuildConfig {
  public static final String VERSION_NAME = "1.46.0";

}

package com.valrefen.network.utils;

public final class BuildConfig {
  public static final String VERSION_NAME = "1.1.0";

}

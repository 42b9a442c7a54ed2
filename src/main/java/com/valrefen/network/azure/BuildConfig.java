package com.valrefen.network.azure;

public final class BuildConfig {
  public static final String VERSION_NAME = "1.2.0";
}

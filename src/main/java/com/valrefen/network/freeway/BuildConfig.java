package com.valrefen.network.freeway;

public final class BuildConfig {
  public static final String VERSION_NAME = "2.42.0";
}

package com.talrevex.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talrevex.main";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.130.0.7";
  // Field from default config.
  public static final int VERSION_CODE = 11513007;
}

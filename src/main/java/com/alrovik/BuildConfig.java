package com.alrovik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alrovik.mygrill";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "my_grill";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "7.0";
}

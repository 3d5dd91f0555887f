package com.velleno.vstream;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velleno.vstream";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "VStream";
  public static final int VERSION_CODE = 250228;
  public static final String VERSION_NAME = "2.0.8";
  public static final String AG_NAME = "V-Stream";
  public static final int g_current_oem = 1;
}

package kr.co.mimetor.jangbojacom;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.mimetor.jangbojacom";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String VERSION_NAME = "4.1.7";
  // Field from default config.
  public static final int VERSION_CODE = 2727;
}

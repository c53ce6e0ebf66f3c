package io.cloudx.adapter.inmobi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  // high-level adapter versions are exported to String format
  public static final String ADAPTER_VERSION_NAME = "11.4.0.0";

  // sdk versions are exported to String format
  public static final String INMOBI_SDK_VERSION_NAME = "11.4.0";

  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.inmobi";

  // minimum sdk versions are exported to Integer format
  public static final int MINIMUM_SDK_VERSION_CODE = 4002000;

  // minimum sdk versions are exported to String format
  public static final String MINIMUM_SDK_VERSION_NAME = "4.2.0";
}

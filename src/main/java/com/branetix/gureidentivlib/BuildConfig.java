package com.branetix.gureidentivlib;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.branetix.gureidentivlib";
  public static final String BUILD_TYPE = "debug";
}

package com.maven.mavenflip;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.csergipe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "csergipe";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "6";
  // Fields from build type: release
  public static final Date buildTime = new Date(1548763241109L);
}

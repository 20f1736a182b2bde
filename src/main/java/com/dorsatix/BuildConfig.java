package com.dorsatix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorsatix";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 594;
  public static final String VERSION_NAME = "0.5.94";
  public static final String CHANNEL = "official";
  public static final String VERSION_FILE = "version.json";
}

package ru.velsania.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.velsania.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.6";
  public static final int VERSION_CODE = 76;
}

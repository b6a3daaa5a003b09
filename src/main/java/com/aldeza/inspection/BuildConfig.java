package com.aldeza.inspection;

/**
 * Constantes de compilación.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.aldeza.inspection";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.2";
  public static final int VERSION_CODE = 5;
  public static final boolean DEBUG = false;
  public static final String DEFAULT_SERVER_URL = "https://app.inspection-server.example";
}

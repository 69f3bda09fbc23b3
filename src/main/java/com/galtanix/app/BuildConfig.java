package com.galtanix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galtanix.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "3.0";
  // The backend's base URL: the system property galtanix.api_base, else the address Api names.
  public static final String API_BASE = System.getProperty("galtanix.api_base", "https://api.app.example");
}

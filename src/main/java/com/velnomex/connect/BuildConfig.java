package com.velnomex.connect;

/**
 * Build-time configuration constants for the Android app.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velnomex.connect.alpha";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "alpha";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "0.1.0-beta131-alpha";
  public static final boolean ADVANCED_FEATURES = true;
  /** URL of the cloud storage host. */
  public static final String OHD_CLOUD_STORAGE_URL = "https://storage.cloud-records.example";
  /** OIDC issuer URL; empty when not configured. */
  public static final String OHD_OIDC_STORAGE_URL = "";
  /** OIDC public-client id. */
  public static final String OHD_OIDC_CLIENT_ID = "YOUR_OIDC_CLIENT_ID";
  /** OAuth2 redirect URI for the OIDC flow. */
  public static final String OHD_OIDC_REDIRECT = "com.velnomex.connect:/oidc-callback";
}

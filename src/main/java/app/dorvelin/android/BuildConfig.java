package app.dorvelin.android;

/** Build-time constants. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "app.dorvelin.android";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";

  // Remote web origin; the system property dorvelin.api points it elsewhere (the stand-in in stubs/).
  public static final String API_BASE = System.getProperty("dorvelin.api", "https://app-host.example");
}

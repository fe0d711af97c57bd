package dk.melnetix.eReolen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.melnetix.eReolen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ereolen";
  public static final int VERSION_CODE = 456;
  public static final String VERSION_NAME = "3.6.18";
  // Fields from product flavor: ereolen
  public static final String APP_NAME = "eReolen";
}

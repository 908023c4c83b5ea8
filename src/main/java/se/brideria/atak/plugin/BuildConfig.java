package se.brideria.atak.plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "se.brideria.atak.plugin";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 1789397822;
  public static final String VERSION_NAME = "0.1 (9477ba44) - [5.7.0]";
  // Fields from product flavor: civ
  public static final String ATAK_PACKAGE_NAME = "com.atakmap.app.civ";
}

package koeln.becker.nomla.mumble;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "koeln.becker.nomla.mumble";

  public static final String BUILD_TYPE = "debug";
}

package koeln.becker.nomla;

public final class BuildConfig {
  public static final String APPLICATION_ID = "koeln.becker.nomla.beta";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 29913001;
  public static final String VERSION_NAME = "0.1.0-158-g99553665-debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final long TIMESTAMP = 1794780074984L;
  public static final String VERSIONTAG = "0.1.0";
}

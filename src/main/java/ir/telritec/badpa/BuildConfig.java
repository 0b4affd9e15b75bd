package ir.telritec.badpa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pickappnow.pickapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gobaba";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.4.1";
}

package app.translate.com;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.translate.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.0.5";

  public static final String UTSVersion = "46343931353533";

    public static final String OAK = "00a9411c2b10315baf89d03cd73ad3bfa";
}

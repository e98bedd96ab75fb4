package kdp.assistant.kdpchampnew;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kdp.assistant.kdpchampnew";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 122;
  public static final String VERSION_NAME = "6.0.1";
  // The web service's address while LOCAL; the Java system property kdp.local_ip sets it and turns LOCAL on.
  public static final String LOCAL_IP = System.getProperty("kdp.local_ip", "http://192.168.0.7:8000");
  public static final boolean LOCAL = System.getProperty("kdp.local_ip") != null;
}

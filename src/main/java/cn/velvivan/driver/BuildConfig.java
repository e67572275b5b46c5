package cn.velvivan.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.velvivan.driver.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final boolean DEMO_CONTROLS_ENABLED = false;
  public static final String API_BASE_URL = "https://api.ride.example/";
  public static final String WECHAT_APP_ID = "";
  public static final boolean JPUSH_CONFIGURED = false;
  public static final boolean DEVICE_DEMO_LOGIN_ENABLED = true;
}

package cn.velvivan.driver;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher = 2130968582;

    private drawable() {
    }
  }

  public static final class raw {
    public static int hall_offer_chime = 2131230720;

    private raw() {
    }
  }

  public static final class style {
    public static int VelvivanAppTheme = 2131361792;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131492864;
    public static int network_security_debug = 2131492865;

    private xml() {
    }
  }
}

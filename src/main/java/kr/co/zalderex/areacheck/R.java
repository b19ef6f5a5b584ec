package kr.co.zalderex.areacheck;

/** Auto-generated resources. */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_fg = 0x7f040015;
    public static int splash_logo = 0x7f040023;
    public static int splash_device = 0x7f040022;
  }
  public static final class color {
    private color() {}
    public static int ic_bg = 0x7f02000b;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f090000;
    public static int maps_key = 0x7f090014;
    public static int vworld_key = 0x7f090017;
    public static int vworld_domain = 0x7f090016;
    public static int kakao_rest_key = 0x7f090013;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0a0000;
    public static int SplashTheme = 0x7f0a0001;
  }
}

package app.dorvelin.android;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f090001;
    private string() {}
  }

  public static final class drawable {
    public static int ic_launcher_fg = 0x7f040006;
    public static int logo_mark = 0x7f040007;
    public static int ic_pr_arrow = 0x7f040008;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class color {
    public static int night_bg = 0x7f020005;
    public static int icon_bg = 0x7f020004;
    private color() {}
  }

  public static final class style {
    public static int Theme_DorveLin = 0x7f0a000a;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0c0000;
    private xml() {}
  }
}

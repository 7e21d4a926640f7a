package com.taldarel.cbt;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int white = 0x7f0502e6;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f07008b;

    public static int ic_launcher_foreground = 0x7f07008c;

    public static int logo_cbt = 0x7f070095;

    private drawable() {}
  }

  public static final class id {
    public static int btn_lanjut = 0x7f080062;

    public static int btn_logout = 0x7f080063;

    public static int layout_petunjuk = 0x7f0800e8;

    public static int webview_cbt = 0x7f0801e8;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_CBTSMKN1Mundu = 0x7f100059;

    public static int Theme_CBTSMKN1Mundu = 0x7f100222;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}

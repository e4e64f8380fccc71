package com.torlato.app;

public final class R {
  private R() {}

  public static final class color {
    public static int base_bg=0x7f020002;
    public static int card_bg=0x7f020005;
    public static int connected_green=0x7f020006;
    public static int danger_red=0x7f020007;
    public static int deep_bg=0x7f020008;
    public static int elevated_bg=0x7f020009;
    public static int neon=0x7f02000a;
    public static int text_primary=0x7f02000d;
    public static int text_secondary=0x7f02000e;
    public static int text_tertiary=0x7f02000f;
    public static int warning_amber=0x7f020012;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground=0x7f040006;
    public static int ic_vpn_connected=0x7f040007;
    public static int ic_vpn_disconnected=0x7f040008;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;
    public static int confirm_password=0x7f09000b;
    public static int error_login=0x7f09000f;
    public static int error_network=0x7f090010;
    public static int error_register=0x7f090011;
    public static int login=0x7f090014;
    public static int logout=0x7f090015;
    public static int no_nodes=0x7f09004f;
    public static int password=0x7f090053;
    public static int register=0x7f090056;
    public static int select_node=0x7f090057;
    public static int tap_to_connect=0x7f09005c;
    public static int username=0x7f090060;
    public static int vpn_connected=0x7f090061;
    public static int vpn_connecting=0x7f090062;
    public static int vpn_disconnected=0x7f090063;
    public static int vpn_notification_channel=0x7f090064;
    private string() {}
  }

  public static final class style {
    public static int Theme_TorlaTo=0x7f0a0008;
    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0c0000;
    public static int network_security_config=0x7f0c0001;
    private xml() {}
  }
}

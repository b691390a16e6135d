package ir.belrenex.app;

public final class R {
  public static final class layout {
    public static final int splash        = 0x7f040000;
    public static final int widget_balance = 0x7f040001;
    public static final int widget_market = 0x7f040002;
  }
  public static final class xml {
    public static final int balance_widget_info = 0x7f080000;
    public static final int market_widget_info  = 0x7f080001;
  }
  public static final class mipmap {
    public static final int ic_launcher            = 0x7f050000;
    public static final int ic_launcher_foreground = 0x7f050001;
  }
  public static final class drawable {
    public static final int ic_launcher_bg     = 0x7f020000;
    public static final int splash_logo        = 0x7f020001;
    public static final int widget_bg          = 0x7f020002;
    public static final int widget_btn_add     = 0x7f020003;
    public static final int widget_btn_glass   = 0x7f020004;
  }
  public static final class id {
    public static final int tag_caps_line = 0x7f030000;
    public static final int tag_diag_box  = 0x7f030001;
    public static final int tag_err_box   = 0x7f030002;
    public static final int w_bal_add    = 0x7f030003;
    public static final int w_bal_amount = 0x7f030004;
    public static final int w_bal_label  = 0x7f030005;
    public static final int w_bal_refresh = 0x7f030006;
    public static final int w_bal_root   = 0x7f030007;
    public static final int w_mkt_change1 = 0x7f030008;
    public static final int w_mkt_change2 = 0x7f030009;
    public static final int w_mkt_name1  = 0x7f03000a;
    public static final int w_mkt_name2  = 0x7f03000b;
    public static final int w_mkt_price1 = 0x7f03000c;
    public static final int w_mkt_price2 = 0x7f03000d;
    public static final int w_mkt_root   = 0x7f03000e;
    public static final int w_spend_txt  = 0x7f03000f;
    public static final int w_mkt_name3   = 0x7f030010;
    public static final int w_mkt_change3 = 0x7f030011;
    public static final int w_mkt_price3  = 0x7f030012;
    public static final int w_mkt_name4   = 0x7f030013;
    public static final int w_mkt_change4 = 0x7f030014;
    public static final int w_mkt_price4  = 0x7f030015;
    public static final int w_mkt_refresh = 0x7f030016;
    public static final int w_mkt_name5   = 0x7f030017;
    public static final int w_mkt_name6   = 0x7f030018;
    public static final int w_mkt_name7   = 0x7f030019;
    public static final int w_mkt_name8   = 0x7f03001a;
    public static final int w_mkt_price5  = 0x7f03001b;
    public static final int w_mkt_price6  = 0x7f03001c;
    public static final int w_mkt_price7  = 0x7f03001d;
    public static final int w_mkt_price8  = 0x7f03001e;
    public static final int w_mkt_change5 = 0x7f03001f;
    public static final int w_mkt_change6 = 0x7f030020;
    public static final int w_mkt_change7 = 0x7f030021;
    public static final int w_mkt_change8 = 0x7f030022;
  }
  public static final class string {
    public static final int app_name       = 0x7f060000;
    public static final int widget_add      = 0x7f060001;
    public static final int widget_balance_label = 0x7f060002;
    public static final int widget_market_title  = 0x7f060003;
  }
  public static final class style {
    public static final int TarazTheme = 0x7f070000;
  }
  public static final class color {
    public static final int taraz_dark  = 0x7f010000;
    public static final int taraz_dark2 = 0x7f010001;
    public static final int taraz_green = 0x7f010002;
    public static final int taraz_red   = 0x7f010003;
    public static final int widget_card = 0x7f010004;
  }
}

package com.dorlenia.flomofloat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_app = 2130968576;
    public static int ic_notification = 2130968583;

    private drawable() {}
  }

  public static final class id {
    public static int api_input = 2131034150;
    public static int default_tags = 2131034154;
    public static int drag_handle = 2131034156;
    public static int floating_transparency = 2131034158;
    public static int mode_ball = 2131034167;
    public static int mode_edge = 2131034168;
    public static int note_input = 2131034170;
    public static int note_tags = 2131034171;
    public static int preset_one = 2131034175;
    public static int preset_three = 2131034176;
    public static int preset_two = 2131034177;
    public static int update_feed = 2131034197;

    private id() {}
  }

  public static final class style {
    public static int AppTheme = 2131296256;
    public static int BaseAppTheme = 2131296257;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;
    public static int update_paths = 2131427329;

    private xml() {}
  }
}

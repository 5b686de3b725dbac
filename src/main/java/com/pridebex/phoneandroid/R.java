package com.pridebex.phoneandroid;

public class R {

  public class string {
    public static final int gcm_defaultSenderId = 0x7f09003a;
    public static final int app_name = 0x7f090025;
  };

  public class drawable {
    public static final int splash = 0x7f040029;
    public static final int background_selector = 0x7f040000;
    public static final int icon = 0x7f04001b;
    public static final int mypbx_logo = 0x7f04001c;
  };

  public class id {
    public static final int image_view_fish=0x7f050028;
    public static final int image_view_logo=0x7f050029;
  };

  public class layout {
    public static final int launcher=0x7f070002;
  }
}

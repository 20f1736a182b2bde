package com.dorsatix;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class id {
    private id() {}
    public static int tabs = 0x7f08009e;
    public static int btnQuest = 0x7f080045;
    public static int btnCollection = 0x7f080044;
    public static int status = 0x7f08009a;
    public static int chestCard = 0x7f08004a;
    public static int collection = 0x7f08004d;
    public static int collectionList = 0x7f08004e;
    public static int adBanner = 0x7f08003a;
    public static int adImage = 0x7f08003b;
    public static int adText = 0x7f08003c;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_tab_quest = 0x7f070067;
    public static int ic_home = 0x7f070060;
    public static int ic_tab_collection = 0x7f070066;
    public static int ic_reward_chest = 0x7f070065;
    public static int ic_flame = 0x7f07005f;
    public static int ic_refresh = 0x7f070064;
    public static int ic_lock = 0x7f070062;
    public static int ic_open = 0x7f070063;
    public static int coin_doge = 0x7f070058;
    public static int card_bg = 0x7f070057;
    public static int ic_launcher = 0x7f070061;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0c001c;
  }
}

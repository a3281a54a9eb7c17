/*
 * Stand-in for the Duoku SDK (sign-in and pay center), which can't be had here: the settings that
 * DuokuPlatform hands to DkPlatform.init.
 */
package com.duoku.platform;

public class DkPlatformSettings {
    public enum GameCategory {
        ONLINE_Game
    }

    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;

    public GameCategory mGameCategory;

    public String mAppid;

    public String mAppkey;

    public int mOrient;

    public void setGameCategory(GameCategory gameCategory) {
        mGameCategory = gameCategory;
    }

    public void setAppid(String appid) {
        mAppid = appid;
    }

    public void setAppkey(String appkey) {
        mAppkey = appkey;
    }

    public void setOrient(int orient) {
        mOrient = orient;
    }
}

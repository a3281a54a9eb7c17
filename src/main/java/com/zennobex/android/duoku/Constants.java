package com.zennobex.android.duoku;

/**
 * The game's registration with the Duoku SDK and its order server.
 */
public class Constants {
    /** 百度多酷应用appid, placeholder until the game's own is set */
    public static final String AppId = "0";

    /** 百度多酷应用appkey, placeholder until the game's own is set */
    public static final String AppKey = "0";

    /** 订单服务器地址, set by the host to its order server */
    public static String mRequestURL = "http://localhost/duoku/order";
}

/*
 * Stand-in for the Duoku SDK (sign-in and pay center), which can't be had here: no screens are
 * drawn. The login screen signs in mAccount, the account the player would type (none: login
 * fails). The pay center answers unpaid; only a test's own call may set mPayAnswersPaid.
 */
package com.duoku.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DkPlatform {
    /** the account the player signs in with, null for none */
    public static String mAccount = null;

    /** set by tests only: the pay center answers paid */
    public static boolean mPayAnswersPaid = false;

    public static DkPlatformSettings mSettings = null;

    /** the floating window's callback; a test fires {"state_code":2005} through it */
    public static IDKSDKCallBack mSuspendWindowCallBack = null;

    public static String mSessionId = null;

    public static void init(Activity activity, DkPlatformSettings settings) {
        mSettings = settings;
    }

    public static void setDKSuspendWindowCallBack(IDKSDKCallBack callBack) {
        mSuspendWindowCallBack = callBack;
    }

    public static void invokeActivity(Activity activity, Intent intent, IDKSDKCallBack callBack) {
        activity.startActivity(intent);
        JSONObject answer = new JSONObject();
        try {
            if (1001 == intent.getIntExtra("function_code", 0)) {
                if (null == mAccount) {
                    answer.put("state_code", 1106);
                    answer.put("message", "login failed");
                } else {
                    mSessionId = UUID.randomUUID().toString();
                    answer.put("state_code", 1021);
                    answer.put("message", "login ok");
                    answer.put("user_name", mAccount);
                    answer.put("user_id", Integer.toString(mAccount.hashCode() & 0x7fffffff));
                    answer.put("user_sessionid", mSessionId);
                }
            } else {
                answer.put("state_code", mPayAnswersPaid ? 0 : -1);
                answer.put("message", mPayAnswersPaid ? "paid" : "not paid");
                answer.put("cp_order_id", intent.getStringExtra("cp_order_id"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        callBack.onResponse(answer.toString());
    }

    public static void doDKUserLogout() {
        mSessionId = null;
    }

    public static void destroy(Context context) {
        mSettings = null;
        mSuspendWindowCallBack = null;
    }
}

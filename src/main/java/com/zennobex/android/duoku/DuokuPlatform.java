/*
 * Connects native game code to the Duoku login and payment SDK, and tracks the game-server orders
 * behind each purchase. Login and logout run through SDK activities. A purchase first fetches an
 * order id from the game server, then opens the SDK pay center, then polls the server for that
 * order's status. SDK and network callbacks only set login flags or queue PayInfo records;
 * update() passes them to native code through nativeOnLoginDone and nativeOnPayDone when the
 * caller polls it. Open orders sit in mOrderList, keyed by order id, and are saved to a file in
 * the app's files directory, so they survive a restart. Login, order-id requests and status polls
 * are posted through mHandler, and a Timer schedules each follow-up poll.
 */
package com.zennobex.android.duoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.IDKSDKCallBack;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuokuPlatform {
    
    static {
        // Loads the native library that implements nativeOnLoginDone, setJavaObject and
        // nativeOnPayDone, before any instance can call them.
        System.loadLibrary("jgxduoku");
    }
    
    private String TAG = "DUOKU";

    /**
     * One purchase: the values passed to payPurchase, the order id from the server, and local and
     * server status. The same instance can sit in mOrderList, mRequestStatusList and mNotifyList
     * at once, so a status change made through one collection shows in the others.
     */
    private class PayInfo {
        /**
         * Result reported to native code: -1 not decided yet, otherwise STATUS_SUCCESSFUL or
         * STATUS_FAILED. startPurchase queues for notification every order whose value is not -1.
         */
        public int mStatus = -1;

        /**
         * Server state: -1 never queried, 0 waiting for a query, 1 paid, 2 failed.
         * requestOrderInfo only queries orders whose value is 0, so an order set to 1 or 2 is
         * never polled again.
         */
        public int mServerStatus = -1;

        public String mOrderID = "";

        public String mProductId = "";

        public String mPrice = "";

        public String mUID = "";

        public String mCBURL = "";

        public String mChannelID = "";

        public String mUserData = "";
        
        public String mName = "";

        public String mDesc = "";

        /**
         * Polls left for this order. -1 is never decremented, so the order stays eligible on every
         * pass; a positive value drops by one per pass, and 0 stops polling. startPurchase
         * overwrites it with its count.
         */
        public int mRequestCount = -1;
        
        /** 支付成功 */
        public static final int STATUS_SUCCESSFUL = 1;
        /** 支付失败 */
        public static final int STATUS_FAILED     = 0;

        @Override
        public String toString() {
            return "PayInfo [mStatus=" + mStatus + ", mServerStatus=" + mServerStatus + ", mOrderID=" + mOrderID + ", mProductId=" + mProductId + ", mPrice=" + mPrice + ", mUID=" + mUID + ", mCBURL=" + mCBURL
                + ", mChannelID=" + mChannelID + ", mUserData=" + mUserData + ", mName=" + mName + ", mDesc=" + mDesc + ", mRequestCount=" + mRequestCount + "]";
        }
    }
    
    /**
     * 交易历史文件名
     */
    private final String mHistoryFileName = "duokuhistory.dat";

    /**
     * 设备唯一编号
     */
    private String mIMEI = "";

    /**
     * 应用包名
     */
    private String mPackageName = "";

    /**
     * 客户应用版本
     */
    private String mGVersion = "";

    /**
     * Activity
     */
    private Activity mActivity = null;
    
    // 用户id
    private String UserId = null;
    // 用户名
    private String UserName = null;
    // sessionid，登陆返回参数
    private String SessionId = null;
    // Token
    private String Token = null;
    // 是否需要登陆通知
    private boolean mNeedNotifyLoginStatus = false;
    // 是否已登陆
    private boolean isLogined = false;
    // 是否切换用户，供登陆使用 
    private boolean isChange = false;
    // 登陆状态
    private int loginStatus = -1;

    /**
     * ProgressDialog
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * 充值请求
     */
    private JSONHttpRequestStub mRequestOrder = null;

    /**
     * 订单查询定时器
     */
    private Timer mRequestScheduleTimer = null;

    /**
     * 请求创建类
     */
    private JSONHttpRequest mJSONHttpRequest = null;

    /**
     * 订单查询间隔
     */
    private int mRequestInterval = 20000;

    /**
     * 最大查询次数
     */
    private int mTryRequestCount = 10;

    /**
     * 是否开始request
     */
    private boolean mStarted = false;

    /**
     * 待发送信息
     */
    private Vector<PayInfo> mNotifyList         = new Vector<PayInfo>();

    /**
     * 等待request结果的订单
     */
    private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();

    /**
     * SDK方法请求的订单
     */
    private Hashtable<String, PayInfo> mOrderList         = new Hashtable<String, PayInfo>();

    /**
     * 当前要充值的订单。
     */
    private PayInfo mCurPayInfo = null;
    

    /**
     * 消息Login
     */
    private final int LOGIN        = 1;
    /**
     * 消息CreateRole
     */
    private final int CREATEROLE   = 2;
    /**
     * 消息进入游戏
     */
    private final int ENTERGAME    = 3;
    /**
     * 消息LOGOUT
     */
    private final int LOGOUT       = 4;
    /**
     * 消息切换账号
     */
    private final int ACCOUNTCHANGE  = 5;
    /**
     * 消息打开个人中心
     */
    private final int ACCOUNTCENTER  = 6;
    /**
     * 消息请求订单状态
     */
    private final int REQUESTORDERINFO    = 7;
    /**
     * 消息请求订单号
     */
    private final int REQUESTORDERID    = 8;

    /**
     * msg handler
     */
    private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that built this object, because the Handler is created
        // without an explicit Looper. Codes without a case here fall to default and are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOGIN:
                Log.v(TAG, "doLogin");
                doLogin();
                break;
            case LOGOUT:
                doLogout();
                break;
            case REQUESTORDERINFO:
                requestOrderInfo();
                break;
            case REQUESTORDERID:
                doRequestOrderId();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Setup order matters. The SDK is initialised first, device and package data is read next, and
     * the HTTP helper is created before load() restores saved orders. setJavaObject is called last
     * so native code meets a fully built object.
     */
    public DuokuPlatform(Activity activity) {
        mActivity = activity;        
        //初始化SDK
        initSDK();
        //初始化DUOKU需要的信息
        initMessage();
        mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);
        // Loads saved orders only; polling starts later, when startPurchase or a pay callback
        // calls requestOrderInfo.
        load();
        setJavaObject();
    }
    
    /**
     * Fills mIMEI, mPackageName and mGVersion, which doRequestOrderId sends with every order-id
     * request.
     */
    private void initMessage() {
        TelephonyManager tel = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tel)
            mIMEI = tel.getDeviceId();

        // If the telephony service or device id is missing, the Wi-Fi MAC address is used instead,
        // so devices without telephony still send some identifier.
        if (TextUtils.isEmpty(mIMEI)) {
            WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            if (null != wm)
                mIMEI = wm.getConnectionInfo().getMacAddress();
        }

        mPackageName = mActivity.getPackageName();

        // If the package lookup fails, the version is sent as "0" rather than left empty.
        try {
            mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (Exception e) {
            mGVersion = "0";
        }
    }
    
    /**
     * Sets up the SDK as an online, landscape game with the app's id and key, then registers the
     * floating-window callback. The account-switch handling in that callback depends on this
     * registration.
     */
    private void initSDK() {
        DkPlatformSettings appInfo = new DkPlatformSettings();
        appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);//设置游戏类型
        appInfo.setAppid(Constants.AppId);//设置百度多酷应用商appid
        appInfo.setAppkey(Constants.AppKey);//设置百度多酷应用商appkey
        appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);//设置界面方向为横屏
        //初始化SDK
        DkPlatform.init(mActivity, appInfo);
        setDkSuspendWindowCallBack();
    }
    
    /**
     * 设置Suspend Window 信息获取回调
     */
    private void setDkSuspendWindowCallBack() {
        // 注册Suspend Window信息获取回调
        DkPlatform.setDKSuspendWindowCallBack(new IDKSDKCallBack() {
            // The SDK calls this with a JSON string. If parsing fails, _stateCode stays 0 and
            // nothing changes.
            @Override
            public void onResponse(String paramString) {
                int _stateCode = 0;
                Log.v(TAG, "paramString: " + paramString);
                try {
                    JSONObject _jsonObj = new JSONObject(paramString);
                    _stateCode = _jsonObj.getInt("state_code");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //切换用户
                if (_stateCode == 2005) {
                    // State code 2005 means the user switched account from the floating window.
                    // isLogined becomes false, so the next login() shows the SDK login again;
                    // isChange makes that login wait one second. loginStatus 2 reaches native code
                    // on the next update().
                    Log.v(TAG, "切换账号！");
                    isLogined = false;
                    isChange = true;
                    mNeedNotifyLoginStatus = true;
                    loginStatus = 2;
                }
            }
        });
    }
    
    /**
     * 消息提示
     * 
     * @param msg
     *            : 显示内容
     */
    public void ShowToast(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Poll point for native code. A pending login result is delivered once, then its flag is
     * cleared. Purchase results are delivered only between startPurchase and stopPurchase; until
     * then they stay queued in mNotifyList.
     */
    public void update() {
        // 登陆通知
        if (mNeedNotifyLoginStatus) {
            mNeedNotifyLoginStatus = false;
            nativeOnLoginDone(loginStatus);
        }
        
        //增值通知
        if (mStarted) {
            // Lock held while draining, so pay callbacks on other threads cannot add entries
            // between the loop and clear() and have them lost.
            synchronized (mNotifyList) {
                for (int i = 0; i < mNotifyList.size(); ++i) {
                    PayInfo payinfo = mNotifyList.elementAt(i);
                    Log.v(TAG, "update方法内: " + payinfo.mOrderID);
                    nativeOnPayDone(payinfo.mStatus, payinfo.mProductId, payinfo.mOrderID, payinfo.mUserData);
                    Log.v(TAG, "nativeOnPayDone end");
                }
                mNotifyList.clear();
            }
        }
    }
    
    /**
     * Implemented in the native library. loginStatus is 1 for success, 0 for failure, and 2 for an
     * expired session or a switched account.
     */
    public native void nativeOnLoginDone(int loginStatus);
    public native void setJavaObject();
    
    /**
     * If the user is already logged in, no SDK screen opens; status 1 is reported again on the
     * next update(). After an account switch, the login screen is posted with a one-second delay
     * instead of at once.
     */
    public void login() {
        if (!isLogined) {
            if (isChange) {
                mHandler.sendEmptyMessageDelayed(LOGIN, 1000);
            } else
                mHandler.sendEmptyMessage(LOGIN);
        } else {
         // already login notify to game
            mNeedNotifyLoginStatus = true;
            loginStatus = 1;
        }
    }
    
    public void logout() {
        mHandler.sendEmptyMessage(LOGOUT);
    }
    
    public boolean isLogined() {
        return isLogined;
    }
    
    /**
     * These getters return "" rather than null before login or after logout, so callers can pass
     * the result on unchecked.
     */
    public String getUserId() {
        return UserId == null ? "" : UserId;
    }

    public String getUserName() {
        return UserName == null ? "" : UserName;
    }

    public String getSessionId() {
        return SessionId == null ? "" : SessionId;
    }

    public String getToken() {
        return Token == null ? "" : Token;
    }

    public String getAppId() {
        return Constants.AppId;
    }
    
    /**
     * Interval is in seconds and count is the poll budget per order. For example, (20, 10) polls
     * every 20000 ms, and each order is queried at most 10 more times.
     */
    public void startPurchase(int interval, int count) {
        Log.v(TAG, "startPurchase-----------------------");
        mStarted = true;
        mRequestInterval = interval * 1000;
        mTryRequestCount = count;
        // The queue is rebuilt from mOrderList below. Any order that already has a result is
        // reported again, so results not yet confirmed by finishPurchase are delivered once more.
        mNotifyList.clear();

        synchronized (mOrderList) {
            Enumeration<PayInfo> enumeration = mOrderList.elements();
            if (null != enumeration) {
                while (enumeration.hasMoreElements()) {
                    PayInfo payinfo = enumeration.nextElement();
                    payinfo.mRequestCount = mTryRequestCount;

                    // Only orders with a decided result are queued; orders still at -1 wait for
                    // the server.
                    if (-1 != payinfo.mStatus) {
                        synchronized (mNotifyList) {
                            mNotifyList.add(payinfo);
                        }
                    }
                }
            }
        }

        // Starts a poll pass at once instead of waiting a full interval.
        requestOrderInfo();
    }
    
    /**
     * The game confirms a result here. Removing the order ends both its polling and its
     * re-delivery by startPurchase, and the saved file is rewritten without it. Unknown ids are
     * ignored.
     */
    public void finishPurchase(String orderid) {
        Log.v(TAG, "finishPay " + mOrderList.size());
        // 可能是充值失败的订单。
        PayInfo payinfo = mOrderList.get(orderid);
        if (null != payinfo) {
            synchronized (mOrderList) {
                mOrderList.remove(orderid);
                save();
            }

        }
        Log.v(TAG, "finishPay " + mOrderList.size());
    }
    
    public void stopPurchase() {
        Log.v(TAG, "stopPurchase ");
        // Only stops update() from delivering purchase results. Polls already scheduled keep
        // running, and their results keep collecting in mNotifyList.
        mStarted = false;
    }

    /**
     * 支付
     * 
     * @param productid
     *            : 商品id
     * @param name
     *            : 商品名字
     * @param price
     *            : 商品价格
     * @param cburl
     *            : 支付回调URL
     * @param uid
     *            : 用户id
     * @param desc
     *            : 描述
     * @param channel
     *            : 渠道id
     * @param userdata
     *            : 用户数据
     */
    public void payPurchase(String productid, String name, String price, String cburl, String uid, String desc, String channel, String userdata) {
        // Stores the purchase as mCurPayInfo, replacing any earlier one. The order-id request is
        // posted only when logged in; otherwise the stored purchase waits until the next
        // payPurchase call.
        Log.v(TAG, "payPurchase");
        mCurPayInfo = new PayInfo();
        mCurPayInfo.mProductId = productid;
        mCurPayInfo.mName = name;
        mCurPayInfo.mPrice = price;
        mCurPayInfo.mCBURL = cburl;
        mCurPayInfo.mDesc = desc;
        mCurPayInfo.mUID = uid;
        mCurPayInfo.mChannelID = channel;
        mCurPayInfo.mUserData = userdata;
        Log.v(TAG, mCurPayInfo.toString());
        // begin to pay
        if (isLogined) {
            mHandler.sendEmptyMessage(REQUESTORDERID);
        }
    }
    
    /**
     * A new order-id request replaces any request still in flight, so only the latest purchase
     * reaches the pay center. model 1 marks an order-creation request to Constants.mRequestURL.
     */
    private void doRequestOrderId() {
        if (null != mRequestOrder) {
            mJSONHttpRequest.cancel(mRequestOrder);
        }
                
        Log.v(TAG, "requestOrderid");
        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
        paramPairs.add(new BasicNameValuePair("model", "1"));
        paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
        paramPairs.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
        paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
        paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
        paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
        paramPairs.add(new BasicNameValuePair("appid", Constants.AppId));
        paramPairs.add(new BasicNameValuePair("pkgid", mActivity.getPackageName()));
        paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
        paramPairs.add(new BasicNameValuePair("imei", mIMEI));
        paramPairs.add(new BasicNameValuePair("gversion", mGVersion));

        paramPairs.add(new BasicNameValuePair("device_id", Build.MODEL));
        paramPairs.add(new BasicNameValuePair("osversion", Build.VERSION.SDK));

        // mCurPayInfo is passed as user data, and the returned stub is kept so the listener can
        // spot stale replies.
        mRequestOrder = mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mRequestOrderListener, mCurPayInfo);
        showProgressDialog();
    }
    
    /**
     * Handles the order-id reply. On success the order is saved before the pay center opens, so it
     * can still be polled if the app stops during payment.
     */
    private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub requestStub) {
            // Replies for a request that was cancelled or replaced no longer match mRequestOrder
            // and are dropped.
            if (mRequestOrder == requestStub) {
                mRequestOrder = null;

                JSONObject jsObject = requestStub.mJSONObject;
                // A reply that has no payId, or no JSON body at all, is treated as a network
                // error. The user sees a toast and the dialog closes.
                if (null == jsObject || !jsObject.has("payId")) {
                    onError();
                    return;
                }

                try {
                    mCurPayInfo.mOrderID = jsObject.getString("payId");
                } catch (Exception e) {
                    onError();
                    return;
                }

                synchronized (mOrderList) {
                    mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
                    save();
                }

                // doPay starts the SDK pay activity; the spinner is hidden only after that call
                // has been made.
                doPay();
                hideProgressDialog();
            }
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub requestStub, int errCode) {
            mRequestOrder = null;
            onError();
        }

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub requestStub) {
            mRequestOrder = null;
            hideProgressDialog();
        }
    };
    
    /**
     * Applies a batch status reply. Every outcome, success, error or cancel, frees the batch's ids
     * in mRequestStatusList and schedules the next poll, so one failed request does not stop
     * polling.
     */
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void OnJSONRequestDone(JSONHttpRequestStub requestStub) {
            try {
                JSONArray jsarray = requestStub.mJSONArray;
                if (null != jsarray) {
                    synchronized (mOrderList) {
                        // Each element is expected to hold payId and status. Elements without
                        // them, and ids no longer in mOrderList, are skipped.
                        for (int i = 0; i < jsarray.length(); ++i) {
                            JSONObject jsobject = jsarray.getJSONObject(i);
                            if (jsobject.has("payId") && jsobject.has("status")) {
                                String orderid = jsobject.getString("payId");
                                PayInfo payinfo = mOrderList.get(orderid);
                                if (null != payinfo) {
                                    payinfo.mServerStatus = jsobject.getInt("status");// 服务器返回状态，1成功，2充值失败，3未找到此订单，4删除此订单
                                    switch (payinfo.mServerStatus) {
                                    // Status 4 drops the order outright, with no report to native
                                    // code.
                                    case 4:
                                        mOrderList.remove(orderid);
                                        break;
                                    case 2:
                                        payinfo.mStatus = PayInfo.STATUS_FAILED;
                                        synchronized (mNotifyList) {
                                            mNotifyList.add(payinfo);
                                        }
                                        break;
                                    case 1:
                                        payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
                                        synchronized (mNotifyList) {
                                            mNotifyList.add(payinfo);
                                        }
                                        break;
                                    case 0:
                                        break;
                                    // "Not found" and unknown codes are reset to 0, so the order
                                    // is queried again while it has polls left.
                                    case 3:
                                        payinfo.mServerStatus = 0;
                                        break;
                                    default:
                                        payinfo.mServerStatus = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Frees the ids sent in this batch, so the next pass may query any that are still at
            // status 0.
            Vector<PayInfo> requestlist = (Vector<PayInfo>) requestStub.mUserData;
            if (null != requestlist) {
                int n = requestlist.size();
                synchronized (mRequestStatusList) {
                    for (int i = 0; i < n; ++i) {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
                    }
                }
            }

            // Runs even after a parse error, because the catch above returns nothing and control
            // reaches this line.
            scheduleNextRequest(mRequestInterval);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void OnJSONRequestError(JSONHttpRequestStub requestStub, int errCode) {
            // A failed request has no status to apply; it only frees the ids and retries after the
            // normal interval.
            Vector<PayInfo> requestlist = (Vector<PayInfo>) requestStub.mUserData;
            if (null != requestlist) {
                int n = requestlist.size();
                synchronized (mRequestStatusList) {
                    for (int i = 0; i < n; ++i) {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
                    }
                }
            }

            scheduleNextRequest(mRequestInterval);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void OnJSONRequestCancel(JSONHttpRequestStub requestStub) {
            Vector<PayInfo> requestlist = (Vector<PayInfo>) requestStub.mUserData;
            if (null != requestlist) {
                int n = requestlist.size();
                synchronized (mRequestStatusList) {
                    for (int i = 0; i < n; ++i) {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
                    }
                }
            }

            scheduleNextRequest(mRequestInterval);
        }
    };
    
    /**
     * Shows at most one spinner; a second call while one is showing does nothing.
     */
    private void showProgressDialog() {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("连接中...");
            // Cancelling the dialog is the user's way to abandon the order-id request.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cleared before cancel() so that a later showProgressDialog builds a fresh
                    // dialog.
                    mProgressDialog = null;
                    cancel();
                }
            });
            mProgressDialog.show();
        }
    }
    
    /**
     * 隐藏窗口
     */
    private void hideProgressDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Used on user cancel and on errors. If an order id was already received, the current purchase
     * is put back into mOrderList and saved, so it can still be polled; then any pending order-id
     * request is cancelled.
     */
    private void cancel() {
        // With an empty order id the purchase never reached the server, so there is nothing to
        // track.
        if (null != mCurPayInfo && !mCurPayInfo.mOrderID.equals("")) {
            synchronized (mOrderList) {
                mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
                save();
            }
        }

        if (null != mRequestOrder) {
            mJSONHttpRequest.cancel(mRequestOrder);
            mRequestOrder = null;
        }
    }
    
    /**
     * Order of steps: close the spinner, tell the user, then drop the request.
     */
    private void onError() {
        hideProgressDialog();
        ShowToast("网络错误，请重试.");
        cancel();
    }

    /**
     * 加载支付状态
     */
    private void load() {
        // The file layout must match save(): a record count, then per record two ints (mStatus,
        // mServerStatus) and five UTF strings (product id, order id, callback URL, channel, user
        // data). A missing file leaves mOrderList empty; a truncated file keeps the records read
        // before the error.
        try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
            // Price, uid, name, description and poll count are not stored, so restored orders keep
            // PayInfo defaults for them, including an unlimited poll count of -1.
            int n = dis.readInt();

            for (int i = 0; i < n; ++i) {
                PayInfo payinfo = new PayInfo();
                payinfo.mStatus = dis.readInt();
                payinfo.mServerStatus = dis.readInt();
                // 未查询过的订单按待查询处理
                if (-1 == payinfo.mServerStatus)
                    payinfo.mServerStatus = 0;
                payinfo.mProductId = dis.readUTF();
                payinfo.mOrderID = dis.readUTF();
                payinfo.mCBURL = dis.readUTF();
                payinfo.mChannelID = dis.readUTF();
                payinfo.mUserData = dis.readUTF();

                // Keyed by order id, so a duplicate id in the file keeps only its last record.
                mOrderList.put(payinfo.mOrderID, payinfo);
            }

        } catch (Exception e) {
        }
    }
    
    /**
     * 保存支付状态
     */
    private void save() {
        // Rewrites the whole file from mOrderList each time. Callers hold the mOrderList lock
        // so the enumeration sees a stable map. The new file replaces the old one only once it
        // is complete, so a failed save keeps the last good history.
        File tmp = new File(mActivity.getFilesDir(), mHistoryFileName + ".tmp");
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(tmp))) {

            // The record count comes first so load() knows how many records follow; the field
            // order below must stay in step with load().
            dos.writeInt(mOrderList.size());
            Enumeration<PayInfo> enumeration = mOrderList.elements();
            if (null != enumeration) {
                while (enumeration.hasMoreElements()) {
                    PayInfo payinfo = enumeration.nextElement();

                    dos.writeInt(payinfo.mStatus);
                    dos.writeInt(payinfo.mServerStatus);

                    dos.writeUTF(payinfo.mProductId);
                    dos.writeUTF(payinfo.mOrderID);
                    dos.writeUTF(payinfo.mCBURL);
                    dos.writeUTF(payinfo.mChannelID);
                    dos.writeUTF(payinfo.mUserData);
                }
            }
            dos.flush();
            dos.close();
            // The temporary file is closed first so that all its bytes are on disk when it takes
            // the history file's name.
            tmp.renameTo(new File(mActivity.getFilesDir(), mHistoryFileName));

        } catch (Exception e) {
        }
    }
    
    /**
     * 请求订单信息并更新到本地
     */
    private void requestOrderInfo() {
        // Cancels any scheduled poll so a direct call does not also leave a timer pass running.
        if (mRequestScheduleTimer != null) {
            mRequestScheduleTimer.cancel();
        }
        mRequestScheduleTimer = null;

        Vector<PayInfo> requestlist = new Vector<PayInfo>();
        synchronized (mOrderList) {
            Enumeration<PayInfo> enu = mOrderList.elements();
            if (null != enu) {
                PayInfo payinfo;
                while (enu.hasMoreElements()) {
                    payinfo = enu.nextElement();
                    // Each pass spends one poll from orders with a positive budget, whether or not
                    // they end up in this batch. For example, budget 1 becomes 0 here, and that
                    // order is skipped on later passes.
                    if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0) {
                        if (-1 != payinfo.mRequestCount) {
                            --payinfo.mRequestCount;
                        }

                        // Orders with a final result (1 or 2) or never queried (-1) are not sent.
                        if (0 == payinfo.mServerStatus) {
                            synchronized (mRequestStatusList) {
                                // Skips ids whose earlier query has not come back yet, so no id is
                                // in two requests at once.
                                if (null == mRequestStatusList.get(payinfo.mOrderID)) {
                                    mRequestStatusList.put(payinfo.mOrderID, payinfo);
                                    requestlist.add(payinfo);
                                }
                            }
                        }
                    }
                }
            }
        }

        // If nothing needs a query, no request is sent, so no reply arrives to schedule the next
        // pass; polling then waits until startPurchase or a pay callback calls this method again.
        if (!requestlist.isEmpty()) {
            // The ids are joined with commas and no trailing comma: orders "A1", "B2", "C3" become
            // "A1,B2,C3".
            String orders = "";
            for (int i = 0; i < requestlist.size(); ++i) {
                String orderid = requestlist.elementAt(i).mOrderID;
                orders += orderid;
                if (i != requestlist.size() - 1) {
                    orders += ",";
                }
            }

            List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
            paramPairs.add(new BasicNameValuePair("model", "2"));
            paramPairs.add(new BasicNameValuePair("payIds", orders));
            // The batch goes in as user data so the listener can free exactly these ids in
            // mRequestStatusList.
            mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mGetOrdersStatusListener, requestlist);
        }
    }
    /**
     * 轮询查询订单状态
     * 
     * @param delayMS
     *            : 时间
     */
    private void scheduleNextRequest(int delayMS) {
        // Keeps at most one pending poll; a newer schedule replaces an older one.
        if (mRequestScheduleTimer != null) {
            mRequestScheduleTimer.cancel();
        }

        mRequestScheduleTimer = new Timer();
        mRequestScheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread does no order work itself. It posts to mHandler, so
                // requestOrderInfo runs on the handler's looper thread.
                mHandler.sendEmptyMessage(REQUESTORDERINFO);
            }
        }, delayMS);
    }
    
    // 登陆开始
    public void doLogin() {
        // Opens the SDK login screen; the result arrives later in the callback below, not when
        // this method returns.
        Log.v(TAG, "1");
        // 调用登陆界面，传参activity、登陆请求intent、登录回调listener
        DkPlatform.invokeActivity(mActivity, getLoginIntent(), new IDKSDKCallBack() {

            @Override
            public void onResponse(String paramString) {
                // An unparseable reply leaves this at 0, which matches none of the cases, so no
                // status is reported.
                int _loginState = 0;
                try {
                    JSONObject _jsonObj = new JSONObject(paramString);
                    // The state code is read first. If a later user field is missing, the
                    // exception skips the remaining fields but keeps the code already read.
                    _loginState = _jsonObj.getInt("state_code");
                    
                        UserName = _jsonObj.getString("user_name");

                        UserId = _jsonObj.getString("user_id");

                        SessionId = _jsonObj.getString("user_sessionid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.v(TAG, paramString);
                    
                // 1021 is login success. The token is a JSON object of type, uid, appid and
                // sessionid, built from the values just parsed and returned by getToken().
                if (1021 == _loginState) {
                    // 登陆成功 _loginState = 1021;
                    Token = getJsonStr("cnduokoo", UserId, Constants.AppId, SessionId);
                    Log.v(TAG, "登陆成功");
                    mNeedNotifyLoginStatus = true;
                    loginStatus = 1;
                    isLogined = true;
                } else if (1106 == _loginState) {
                    // 登陆失败 _loginState = 1106;
                    Log.v(TAG, "登陆失败");
                    mNeedNotifyLoginStatus = true;
                    loginStatus = 0;
                    isLogined = false;
                } else if (1004 == _loginState) {
                    // 登陆失败 _loginState = 1004;
                    Log.v(TAG, "登陆失效，重新登陆");
                    mNeedNotifyLoginStatus = true;
                    loginStatus = 2;
                    isLogined = false;
                }
                // Cleared whatever the result was, so the one-second delay in login() applies only
                // to the first attempt after a switch.
                isChange = false;

            }

        });
        Log.v(TAG, "2");
    }
    
    /**
     * 构建JSON格式字串
     * 
     * @param type
     * @return String
     * 
     */
    private String getJsonStr(String type, String uid, String appid, String sessionid) {
        // A put failure is only logged; the object built so far is still returned as a string.
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("uid", uid);
            jo.put("appid", appid);
            jo.put("sessionid", sessionid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
    
    /**
     * 获取登陆需传递参数
     * 
     * @return Intent
     */
    public Intent getLoginIntent() {
        Bundle bundle = new Bundle();

        // 1001 is the function code this class sends to open the SDK login screen.
        bundle.putInt("function_code", 1001);

        Intent intent = new Intent(mActivity, DKContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
    
    /**
     * 充值
     * 
     */
    public void doPay() {
        // Requires mCurPayInfo to hold an order id from the server; only the order-id listener
        // calls this.
        Log.v(TAG, "doPay()");
        // The price must be a plain integer string such as "6". A value like "6.00" makes
        // Integer.valueOf throw, and the pay center never opens.
        int amount = Integer.valueOf(mCurPayInfo.mPrice);
        DkPlatform.invokeActivity(mActivity,
            getRechargeIntent(amount, 1, mCurPayInfo.mName, mCurPayInfo.mOrderID, "none"),
            new IDKSDKCallBack() {
                @Override
                public void onResponse(String paramString) {
                    Log.i(getClass().getName(), paramString);
                    try {
                        JSONObject jsonObject = new JSONObject(paramString);
                        int stateCode = jsonObject.getInt("state_code");
                        // The reply must contain message, or the exception skips the status
                        // handling below. cp_order_id is read only when present.
                        jsonObject.getString("message");
                        if (!jsonObject.isNull("cp_order_id")) {
                            jsonObject.getString("cp_order_id");
                        }

                        // Code 0 does not mean the payment succeeded. It sets the order to waiting
                        // and polls the server at once, because only the server's status sets the
                        // result reported to native code.
                        if (stateCode == 0) {
                            mCurPayInfo.mServerStatus = 0;
                            requestOrderInfo();
                            mCurPayInfo = null;
                            Log.v(TAG, "购买成功！");
                        } else if (stateCode == -1) {
                            // Code -1 is a local failure. The order is marked failed and queued
                            // for native code, and its status 2 stops it from being polled.
                            mCurPayInfo.mServerStatus = 2;
                            mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
                            Log.v(TAG, "购买失败！");
                            synchronized (mNotifyList) {
                                mNotifyList.add(mCurPayInfo);
                            }
                            Log.v(TAG, "购买失败-1");
                            mCurPayInfo = null;
                            Log.v(TAG, "购买失败-2");
                        } 
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        
        Log.v(TAG, "doPay END");
    }
    
    /**
     * 获取充值需传递参数
     * 
     * @param amount
     * @param exchangeRatio
     * @param strGamebiName
     * @param strOrderId
     * @param strPayDesc
     * @return Intent
     */
    private Intent getRechargeIntent(int amount, int exchangeRatio,
            String strGamebiName, String strOrderId, String strPayDesc) {
        Bundle bundle = new Bundle();

        // 2001 is the function code for the pay center. The SDK receives the amount and exchange
        // ratio as strings, and the server order id lets it refer to the game's order.
        bundle.putInt("function_code", 2001);
        bundle.putString("cp_amount", amount + "");// 现金需要支付数目
        bundle.putString("cp_exchange_ratio", exchangeRatio + "");// 兑换比率
        bundle.putString("cp_order_id", strOrderId);// 商户订单号
        bundle.putString("cp_pay_desc", strPayDesc);// 该支付订单描述信息
        bundle.putString("cp_gamebi_name", strGamebiName);

        Intent intent = new Intent(mActivity, DKPaycenterActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
    
    /**
     * Unlike logout(), this runs directly on the calling thread, and it reports nothing to native
     * code.
     */
    public void doLogout() {
        DkPlatform.doDKUserLogout();
        isLogined = false;
        UserId = null;
        UserName = null;
        SessionId = null;
    }
    
    /**
     * Releases the SDK for this activity; the caller calls this when the activity is destroyed.
     */
    public void onDestroy() {
        DkPlatform.destroy(mActivity);
    }
    
    /**
     * Implemented in the native library and called only from update(). paystatus is
     * STATUS_SUCCESSFUL or STATUS_FAILED, and udata is the user data given to payPurchase.
     */
    private native void nativeOnPayDone(int paystatus, String productid, String orderID, String udata);
}

/*
 * Process-wide static state for the app: server constants, the logged-in driver's session values,
 * location objects, chat data and the avatar drawable. saveLogin fills most of it, writing login
 * fields into DBUtil's "local" config and into static fields, then calling loadHead. loadHead
 * reads the stored head, mobile and token back and loads the avatar on a background thread.
 * getParameters and getParametersString later read the same stored mobile and token to build
 * request parameters, so they reflect whatever saveLogin last stored.
 */
package com.talnero.data;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.talnero.util.DBUtil;
import com.talnero.util.Helper;
import com.talnero.util.WGS2GCJ02;
import com.talnero.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 货运宝系统全局配置信息类，包括系统常量、全局变量、静态方法等合集
 */
public class Config {
    public static Object webObject = null;
    public static final String WEB_HOST = "https://freight.example";
    public static final String WEB_HOST2 = "http://freight.example";
    public static final String ADMIN_ID = "hykc";

    public static final String WEB_URL = "https://freight.example/";
    /**
     * Resolved once when the class loads, from the external storage root path.
     */
    public static final String LOCAL_DIR = Environment.getExternalStorageDirectory().getPath() + "/hykc_zz";

    /**
     * Set by the thread started in loadHead; stays null until that load finishes, or when no head
     * is stored.
     */
    public static Drawable headDrawable = null;

    // 聊天数据
    public static ArrayList<String> chatRows = new ArrayList<String>();

    // 联系人数据
    public static JSONObject contacts = null;

    // 坐标转换器
    public static WGS2GCJ02 wgs2gcj = new WGS2GCJ02();
    // 坐标点信息
    public static LatLonPoint myLocationPoint;
    // 位置信息
    public static RegeocodeAddress myLocation;

    /**
     * 返回手机IMEI码或类似唯一标识符（暂时写死为huoyunbao-client）
     */
    public static String getDeviceId() {
        return "talnero-client";
    }

    // 本车所有运输线路数据对象（从服务器返回的集合对象，以JSON格式形式表达）
    public static JSONObject linesCounts = null;
    // 本车所有运输线路(北京-上海,深圳-上海,无锡-三亚)
    public static String mylines = "";
    // 本车是否已就绪（服务器返回ready为1）
    public static boolean isReady = false;
    // app 应用标识
    public static final String AppId = "driver";
    // 是否得到服务器身份认证
    public static boolean sfrz = false;
    // 当前司机ID（手机号-应用标识）
    public static String myid;

    public static JSONObject tempObject = null;

    /**
     * Both callbacks only log the connection change; no state is kept.
     */
    public static ServiceConnection connection = new ServiceConnection() { // 受理推送服务连接状态回调

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) { // 连接上推送服务时
            Log.e("CONFIG", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { // 断开推送服务时
            Log.e("CONFIG", "onServiceDisconnected");
        }
    };

    public static void processLoginEvent(String clientId, String type, String content) {

    }

    /**
     * 保存登录鉴权相关数据
     */
    public static void saveLogin(JSONObject json) {
        // Each getString or getDouble throws when its key is missing or not convertible, and the
        // catch below then skips every later step. A response lacking "port", for example, still
        // leaves mobile, name, token and server stored but never sets myid or calls loadHead.
        try {
            XLog.info("RETURN: login data received");
            DBUtil.putConfigVariable("local", "mobile", json.getString("mobile"));
            DBUtil.putConfigVariable("local", "name", json.getString("username"));
            DBUtil.putConfigVariable("local", "token", json.getString("token"));

            DBUtil.putConfigVariable("local", "server", json.getString("server"));
            DBUtil.putConfigVariable("local", "port", json.getString("port"));
            DBUtil.putConfigVariable("local", "user", json.getString("user"));
            DBUtil.putConfigVariable("local", "password", json.getString("password"));
            DBUtil.putConfigVariable("local", "head", json.getString("head"));

            // For mobile "123" this gives "123-driver".
            Config.myid = json.getString("mobile") + "-" + AppId;

            Config.CHARGE_PERCENT = json.getDouble("charge_percent");

            // "ready" is required; only the exact string "1" marks the vehicle ready.
            isReady = json.getString("ready").equals("1");
            mylines = json.getString("lines");

            // "rz" is optional: if it is absent or holds any value other than "ok", sfrz is false.
            sfrz = json.has("rz") && json.getString("rz").equals("ok");

            // "line_counts" is optional; when it is absent, the previous linesCounts value is
            // kept.
            if (json.has("line_counts")) {
                linesCounts = json.getJSONObject("line_counts");
            }

            // Called last so it reads the head, mobile and token just written above.
            loadHead();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static double CHARGE_PERCENT = 0;

    /**
     * Returns a new map on each call with the stored mobile and token plus the fixed app id.
     */
    public static HashMap<String, String> getParameters() {
        String mobile = DBUtil.getConfigVariable("local", "mobile");
        String token = DBUtil.getConfigVariable("local", "token");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("mobile", mobile);
        map.put("token", token);
        map.put("app", AppId);

        return map;
    }

    /**
     * Builds a query that starts with "?" and joins pairs with "&", e.g.
     * "?mobile=123&token=abc&app=driver". The pair order follows HashMap iteration, which is not
     * fixed.
     */
    public static StringBuffer getParametersString() {
        StringBuffer sb = new StringBuffer();

        HashMap<String, String> m = getParameters();
        for (String k : m.keySet()) {
            if (sb.length() == 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(k).append("=").append(m.get(k));
        }
        return sb;
    }

    private static void loadHead() {
        final String head = DBUtil.getConfigVariable("local", "head");
        String mobile = DBUtil.getConfigVariable("local", "mobile");
        String token = DBUtil.getConfigVariable("local", "token");

        final String params = "?mobile=" + mobile + "&token=" + token;
        // A null or blank head skips the download and leaves headDrawable unchanged.
        if (head != null && head.trim().length() > 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The image address is WEB_URL, then the stored head path, then the mobile
                        // and token query.
                        headDrawable = Helper.LoadImageFromWebOperations(WEB_URL + head + params);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
    }


}

package com.dalnezo.gp.SdkTool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnezo.gp.DalnezoPay;
import com.dalnezo.gp.listenerCallback.OnInitListener;
import com.dalnezo.gp.listenerCallback.OnUpGradeListener;
import com.dalnezo.gp.model.TapCommentData;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration, read from the host app's manifest meta-data, and the helpers that
 * several parts share: language, auto-login reset, the comment reward listeners and the monitor
 * that times how long the player stays away after the comment share button.
 */
public class DalnezoUtil {

    /** Told when a comment reward of claim type sdk_callback is the host's to grant. */
    public interface OnShareSuccessListener {
        void onShareSuccess(TapCommentData data);
    }

    /** Told when the player leaves the app after the share button and when they come back. */
    public interface OnTapCommentLifecycleListener {
        void onTapCommentAppLeft(TapCommentData data);

        void onTapCommentAppReturned(TapCommentData data, int elapsedSeconds);
    }

    private static DalnezoUtil instance;
    /** The application context once uInitialize has run. */
    public static Context mycontext;

    public String GAME_ID = "";
    /** The X-Client-Key sent with every SDK-API request. */
    public String CLIENT_SECRET = "";
    /** The SDK-API root, always ending in '/'; empty when not configured. */
    public String UGAMURL = "";
    public String AndroidID = "";
    public String LOGINURL = "";
    public String SDK_FEATURE_CONFIG = "";
    public String STARTUP_ANNOUNCEMENT = "";
    public String TAP_ACTIVITY = "";
    public String USER_ROLE_CREATE = "";
    public String USER_ROLE_UPGRADE = "";
    public String USER_SEND_CODE = "";
    public String USER_BIND_PHONE = "";
    public String COMMENT_WEBSOCKET_TICKET = "";
    public String COMMENT_REWARD_CLAIM = "";
    /** The a= action of the gift page webonline.php. */
    public String GIFTLIST = "gift";

    private OnShareSuccessListener shareSuccessListener;
    private OnTapCommentLifecycleListener tapCommentLifecycleListener;
    private Application monitoredApplication;
    private Application.ActivityLifecycleCallbacks prizeMonitor;

    public static synchronized DalnezoUtil getInstance() {
        if (instance == null) {
            instance = new DalnezoUtil();
        }
        return instance;
    }

    /** Reads the SDK configuration from the host's manifest meta-data. */
    public static void uInitialize(Context context) {
        getInstance().onResetUgameUtil(context);
    }

    /**
     * Reads the configuration again. Each SDK-API address is UGAME_URL joined with its path, so an
     * empty UGAME_URL leaves them all empty.
     */
    public void onResetUgameUtil(Context context) {
        mycontext = context.getApplicationContext();
        GAME_ID = getDatainfo(context, "UGAME_ID");
        CLIENT_SECRET = getDatainfo(context, "CLIENT_SECRET");
        String root = getDatainfo(context, "UGAME_URL").trim();
        UGAMURL = root.isEmpty() || root.endsWith("/") ? root : root + "/";
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AndroidID = androidId == null ? "" : androidId;
        LOGINURL = apiUrl(UGAMURL, "sdk-api/v1/auth/tap-login");
        SDK_FEATURE_CONFIG = apiUrl(UGAMURL, "sdk-api/v1/sdk/features");
        STARTUP_ANNOUNCEMENT = apiUrl(UGAMURL, "sdk-api/v1/sdk/startup-announcement");
        TAP_ACTIVITY = apiUrl(UGAMURL, "sdk-api/v1/sdk/tap-activity");
        USER_ROLE_CREATE = apiUrl(UGAMURL, "sdk-api/v1/roles/created");
        USER_ROLE_UPGRADE = apiUrl(UGAMURL, "sdk-api/v1/roles/level-up");
        USER_SEND_CODE = apiUrl(UGAMURL, "sdk-api/v1/user/mobile/send-code");
        USER_BIND_PHONE = apiUrl(UGAMURL, "sdk-api/v1/user/mobile/bind");
        COMMENT_WEBSOCKET_TICKET = apiUrl(UGAMURL, "sdk-api/v1/comment/ws-ticket");
        COMMENT_REWARD_CLAIM = apiUrl(UGAMURL, "sdk-api/v1/comment/reward/claim");
        LogTools.d("SDK 配置已读取：游戏ID=" + GAME_ID + "，接口地址=" + UGAMURL);
    }

    private static String apiUrl(String root, String path) {
        return TextUtils.isEmpty(root) ? "" : root + path;
    }

    /** The meta-data value as text: "" when absent, numbers as their text. */
    public static String getDatainfo(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LogTools.e("读取 meta-data 失败：" + name);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSessionValidationApiUrl(Context context) {
        return apiUrl(rootOf(context), "sdk-api/v1/auth/session");
    }

    public static String getPaymentStatusApiUrl(Context context) {
        return apiUrl(rootOf(context), "sdk-api/v1/payments/status");
    }

    private static String rootOf(Context context) {
        String root = getDatainfo(context, "UGAME_URL").trim();
        return root.isEmpty() || root.endsWith("/") ? root : root + "/";
    }

    /**
     * Applies the language of the string resource "lang" (TW, EN, CN, TH) to the context's
     * resources; any other value falls back to simplified Chinese, as GiftwebDialog does.
     */
    public void changeLang(Context context) {
        Resources resources = context.getResources();
        String lang = resources.getString(MResource.getIdByName(context, "string", "lang"));
        Locale locale;
        if ("TW".equals(lang)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if ("EN".equals(lang)) {
            locale = Locale.ENGLISH;
        } else if ("TH".equals(lang)) {
            locale = new Locale("th");
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        LogTools.k("SDK 语言已切换：" + locale);
    }

    /** Logs the app's signing-certificate hash, which the back office registers. */
    public void getKeyhash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                LogTools.d("应用签名哈希：" + Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            LogTools.w("读取应用签名哈希失败：" + e.getMessage());
        }
    }

    public void init(Context context, OnInitListener listener) {
        listener.initGooglePay(new DalnezoPay(context));
    }

    /** Asks the SDK-API for this game's newest version; faile() when it cannot answer. */
    public void getUpGradeGame(Context context, OnUpGradeListener listener) {
        String root = rootOf(context);
        if (root.isEmpty() || CLIENT_SECRET.isEmpty()) {
            LogTools.e("版本检查未执行：UGAME_URL 或客户端密钥未配置");
            listener.faile();
            return;
        }
        String currentVersion = getVersionName(context);
        Map<String, String> params = new HashMap<>();
        params.put("game_id", GAME_ID);
        params.put("version", currentVersion);
        try {
            YmgamehttpUtil.getJson(root + "sdk-api/v1/sdk/game-version", params,
                    YmgamehttpUtil.createClientHeaders(CLIENT_SECRET), new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            try {
                                JSONObject body = response.getJsonBody();
                                JSONObject data = body.optJSONObject("data");
                                if (!response.isSuccessful() || body.optInt("code", -1) != 0 || data == null) {
                                    LogTools.e("版本检查失败：HTTP 状态码=" + response.getStatusCode());
                                    listener.faile();
                                    return;
                                }
                                String latest = data.optString("latest_version", "");
                                LogTools.i("版本检查完成：当前版本=" + currentVersion + "，最新版本=" + latest
                                        + (latest.isEmpty() || latest.equals(currentVersion) ? "，无需更新" : "，有新版本"));
                                listener.success();
                            } catch (JSONException e) {
                                LogTools.e("版本检查响应解析失败：" + e.getMessage());
                                listener.faile();
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            LogTools.e("版本检查请求失败：" + (exception == null ? "" : exception.getMessage()));
                            listener.faile();
                        }
                    });
        } catch (IllegalArgumentException e) {
            LogTools.e("版本检查未执行：" + e.getMessage());
            listener.faile();
        }
    }

    /** Forgets auto-login the way SdkSessionManager.clearSavedCredentials does. */
    public void clearAutoLogin(Activity activity) {
        activity.getSharedPreferences("isAutoLogin", Context.MODE_PRIVATE).edit()
                .remove("method")
                .putString("isAutoLoginStatus", "0")
                .apply();
    }

    public void setOnShareSuccessListener(OnShareSuccessListener listener) {
        shareSuccessListener = listener;
    }

    /** Returns true when a host listener was told about the sdk_callback reward. */
    public boolean notifyShareSuccess(TapCommentData data) {
        OnShareSuccessListener listener = shareSuccessListener;
        if (listener == null) {
            LogTools.w("宿主未设置评论奖励回调，sdk_callback 奖励无法发放");
            return false;
        }
        listener.onShareSuccess(data);
        return true;
    }

    public void setOnTapCommentLifecycleListener(OnTapCommentLifecycleListener listener) {
        tapCommentLifecycleListener = listener;
    }

    public void startPrizeMonitor(Activity activity, TapCommentData data) {
        startPrizeMonitor(activity.getApplication(), data);
    }

    public void startPrizeMonitor(TapCommentData data) {
        if (mycontext instanceof Application) {
            startPrizeMonitor((Application) mycontext, data);
        } else {
            LogTools.w("评论奖励监听未启动：SDK 尚未初始化");
        }
    }

    /**
     * Counts the app's started activities from the share click, when the game is in front. When
     * the count drops to zero the player has left; when one starts again they have returned, and
     * the listener hears the whole seconds they were away.
     */
    private void startPrizeMonitor(Application application, TapCommentData data) {
        stopPrizeMonitor();
        prizeMonitor = new Application.ActivityLifecycleCallbacks() {
            private int started = 1;
            private long leftAt = -1;

            @Override
            public void onActivityStarted(Activity activity) {
                if (started++ == 0 && leftAt >= 0) {
                    int seconds = (int) ((SystemClock.elapsedRealtime() - leftAt) / 1000);
                    leftAt = -1;
                    LogTools.i("玩家已返回游戏，离开时长=" + seconds + " 秒");
                    if (tapCommentLifecycleListener != null) {
                        tapCommentLifecycleListener.onTapCommentAppReturned(data, seconds);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (started > 0 && --started == 0) {
                    leftAt = SystemClock.elapsedRealtime();
                    LogTools.i("玩家已离开游戏，开始计时");
                    if (tapCommentLifecycleListener != null) {
                        tapCommentLifecycleListener.onTapCommentAppLeft(data);
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        monitoredApplication = application;
        application.registerActivityLifecycleCallbacks(prizeMonitor);
    }

    public void stopPrizeMonitor() {
        if (monitoredApplication != null && prizeMonitor != null) {
            monitoredApplication.unregisterActivityLifecycleCallbacks(prizeMonitor);
        }
        monitoredApplication = null;
        prizeMonitor = null;
    }

    /** Stops the prize monitor and drops the comment lifecycle listener. */
    public void release() {
        stopPrizeMonitor();
        tapCommentLifecycleListener = null;
    }

    /**
     * Drops the configuration, so the next sdkInitialize reads it afresh. The host's share
     * listener is its own registration and carries over.
     */
    public void clean() {
        stopPrizeMonitor();
        instance = null;
        mycontext = null;
        getInstance().shareSuccessListener = shareSuccessListener;
    }
}

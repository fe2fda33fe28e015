/*
 * Central Android SDK object that ties the host game to login, payment, role reporting, a floating
 * widget and a comment popup. Creation goes through sdkInitialize, which stores the host Activity
 * and then builds the single instance. The constructor starts and binds two services, initializes
 * TapTap and helper singletons, and reports the result to the init listener. After a verified
 * login, a server feature query decides whether the floating widget shows. Role create and upgrade
 * reports post signed JSON and then start the comment and playtime WebSocket. Session state
 * (token, expiry, uid, role, widget status) lives in the "LoginCount" SharedPreferences and is
 * revalidated on each resume.
 */
package com.dalnezo.gp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.rep.TapTapRep;
import com.taptap.sdk.rep.internal.TapRepResultCallback;
import com.dalnezo.gp.SdkTool.AttributionReporter;
import com.dalnezo.gp.SdkTool.LauncherMonitor;
import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.PaymentStatusMonitor;
import com.dalnezo.gp.SdkTool.SdkSessionManager;
import com.dalnezo.gp.SdkTool.TapCommentWebSocketManager;
import com.dalnezo.gp.SdkTool.ToastTools;
import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;
import com.dalnezo.gp.UILogin.MLoginUserDialog;
import com.dalnezo.gp.UILogin.PayDialog;
import com.dalnezo.gp.UILogin.StartupAnnouncementManager;
import com.dalnezo.gp.listenerCallback.OnCheckAccountListener;
import com.dalnezo.gp.listenerCallback.OnFloatLintener;
import com.dalnezo.gp.listenerCallback.OnInitListener;
import com.dalnezo.gp.listenerCallback.OnInitSDKListener;
import com.dalnezo.gp.listenerCallback.OnLoginCallbackListener;
import com.dalnezo.gp.listenerCallback.OnMotivateCallback;
import com.dalnezo.gp.listenerCallback.OnUpGradeListener;
import com.dalnezo.gp.listenerCallback.OnVideoCallback;
import com.dalnezo.gp.listenerCallback.OnWebPayCallbackListener;
import com.dalnezo.gp.service.FloatViewService;
import com.dalnezo.gp.service.TapCommentViewService;
import com.dalnezo.gp.widget.FloatView;
import com.dalnezo.gp.widget.TapCommentView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalnezoSDK {

    /**
     * Manifest meta-data key for the channel code; read through getDatainfo and sent as
     * channel_code in role events.
     */
    private static final String META_DATA_CHANNEL_CODE = "UGAME_CHANNEL_CODE";
    /**
     * SharedPreferences key of the bearer token; every authenticated request and every
     * stale-response check compares against the value stored here.
     */
    private static final String PREF_ACCESS_TOKEN = "sdk_api_access_token";
    /**
     * Expiry stored in epoch seconds: every check compares it with System.currentTimeMillis() /
     * 1000 and treats equal as expired.
     */
    private static final String PREF_ACCESS_TOKEN_EXPIRES_AT = "sdk_api_access_token_expires_at";
    /**
     * feature_code value searched in the features array of the feature configuration response.
     */
    private static final String FEATURE_FLOATING_WIDGET = "floating_widget";

    /**
     * Set only by sdkInitialize and cleared in onDestroy, so a later getInstance rebuilds the SDK
     * from the last stored statics.
     */
    private static DalnezoSDK instance;
    public OnMotivateCallback callback;
    private DalnezoPay googlePay;
    public String isHasOpenLuanch;// 打开过启动页

    public TextView privacy_share;
    public Button btn_agree;
    public Button btn_no_agreee;
    public TextView privacy;

    /**
     * Receives exactly one success or fail call, made at the end of the constructor.
     */
    private static OnInitSDKListener onSDKInit;
    /**
     * Also serves as the context for the widget views, for runOnUiThread in reportPlaytime, and
     * for stopping and unbinding the services.
     */
    private static Activity mActivity;// 初始化 SDK 时传入的宿主 Activity。
    private static Application mApp;
    public OnVideoCallback videoCallback;
    /**
     * Evaluated when the instance is built, so mActivity must already be set; sdkInitialize
     * assigns it before calling the constructor. It holds the token, expiry, paysdkUid,
     * payisVerify, payserverId, payroleId, floatStatus and tapCommentStatus values read in this
     * class.
     */
    private SharedPreferences sp = mActivity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
    /**
     * Non-null while a cashier is open; pay rejects new payments until it is cleared by the
     * result, by a failed open, by session invalidation or by onDestroy.
     */
    private OnWebPayCallbackListener webPayCallback;
    private FloatViewService mFloatViewService;
    /**
     * Server decision for the floating widget; it has effect only together with isChoolse.
     */
    private boolean floatingWidgetEnabled;
    private TapCommentViewService mTapCommentViewService;
    private final StartupAnnouncementManager startupAnnouncementManager = new StartupAnnouncementManager();
    private final TapCommentWebSocketManager tapCommentWebSocketManager = new TapCommentWebSocketManager();
    private MLoginUserDialog loginDialog;
    private TapCommentView tapCommentView;
    public OnFloatLintener onFloatLintener;
    /**
     * Becomes true once any widget decision, even a negative one, has been applied; login resets
     * it so an old decision cannot show the widget for a new account.
     */
    public boolean isChoolse = false;
    /**
     * Flipped by onResume and onStop; session validation results that arrive while this is false
     * are dropped.
     */
    private boolean appInForeground = true;
    /**
     * Request flags that survive until the comment service connects, so a request made earlier
     * still starts the WebSocket later.
     */
    private boolean tapCommentRequested;
    private boolean playtimeTrackingRequested;
    /**
     * Server id and role id joined by a NUL character, recording which role the running WebSocket
     * was started for.
     */
    private String tapCommentRoleKey;

    public DalnezoSDK(Context context) {
        // The first callback tears down session work when the session manager invalidates the
        // session. The second resumes only while the app is in the foreground, so a background
        // revalidation shows no views.
        SdkSessionManager.getInstance().initialize(
                context,
                this::stopInvalidatedSessionWork,
                () -> {
                    if (appInForeground) {
                        resumeValidatedSession();
                    }
                });
        try {
            //启动悬浮窗服务
            Intent intent = new Intent(context, FloatViewService.class);
            // Both services are started and then bound: starting keeps them alive apart from the
            // binding, and binding delivers their binders later through the two connections
            // declared below.
            Intent intent1 = new Intent(context, TapCommentViewService.class);
            context.startService(intent);
            context.startService(intent1);
            LogTools.k("mServiceConnection-startService====" + mServiceConnection);
            // Binding is asynchronous, so mFloatViewService and mTapCommentViewService stay null
            // for now; every user of them null-checks and defers work.
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            context.bindService(intent1, mTapCommentServiceConnection, Context.BIND_AUTO_CREATE);
            LogTools.k("mServiceConnection-bindService====" + mServiceConnection);
            // Runs synchronously; an exception here or in the attribution setup skips success and
            // reports fail instead.
            initSDK(context);
            AttributionReporter.getInstance().initialize(context);
            LogTools.i("SDK初始化完成回调结果======");
            onSDKInit.success();
        } catch (Exception e) {
            LogTools.i("SDK初始化失败回调结果======");
            onSDKInit.fail();
        }

    }

    public static DalnezoSDK sdkInitialize(Activity activity, Application application, OnInitSDKListener onInitSDKListener) {
        // Each call overwrites the stored activity, listener and application even when the
        // instance already exists, but only the first call runs the constructor and notifies a
        // listener.
        LogTools.i("开始初始化 SDK：宿主包名=" + activity.getPackageName());
        mActivity = activity;
        onSDKInit = onInitSDKListener;
        mApp = application;
        YmgamehttpUtil.initializeRequestLogMode(activity);
        // Double-checked creation under the class lock, so concurrent first calls build one
        // instance.
        if (instance == null) {
            synchronized (DalnezoSDK.class) {
                if (instance == null) {
                    instance = new DalnezoSDK(activity);
                }
            }
        }
        return instance;
    }

    public static DalnezoSDK getInstance() {
        // When no instance exists, for example after onDestroy, this rebuilds it from the last
        // stored activity, application and listener. The nested lock on the same class is
        // reentrant.
        if (instance == null) {
            synchronized (DalnezoSDK.class) {
                if (instance == null) {
                    sdkInitialize(mActivity, mApp, onSDKInit);
                }
            }
        }
        return instance;
    }

    public void initSDK(Context context) {
        // Order matters: DalnezoUtil must be initialized first because the session validation URL
        // and client secret are read from it right after.
        LogTools.w("---init facebook 之前");
        LogTools.w("___init iiuData之前");
        LogTools.w("----init---");
        DalnezoUtil.uInitialize(context);
        SdkSessionManager.getInstance().configureValidation(
                DalnezoUtil.getSessionValidationApiUrl(context),
                DalnezoUtil.getInstance().CLIENT_SECRET);
        // An empty LOGINURL means the helper's configuration was not loaded, so it is reset from
        // the context before anything uses its URLs.
        if (TextUtils.isEmpty(DalnezoUtil.getInstance().LOGINURL)) {
            DalnezoUtil.getInstance().onResetUgameUtil(context);
            LogTools.k("没有实例化,强制实例化");
        }
        // The cast requires the context to be an Activity; sdkInitialize always passes one.
        LauncherMonitor.recordLaunch((Activity) context);
        initUData(context);
        PaymentStatusMonitor.getInstance().initialize(context);
        LogTools.k("___init iiuData 之后");
    }


    public void initUData(Context context) {

        // A null context returns before any third-party or helper initialization.
        if (context == null) {
            return;
        }
        LogTools.d("initUData");

        // TapTap
        initTapTap(context);
        DalnezoUtil.getInstance().changeLang(context);
        DalnezoUtil.getInstance().getKeyhash(context);
        // The payment object arrives through this callback, so getUgamePay returns null until the
        // helper calls it.
        DalnezoUtil.getInstance().init(context, new OnInitListener() {
            @Override
            public void initGooglePay(DalnezoPay ugamePay) {
                googlePay = ugamePay;
                LogTools.d("googlePay" + googlePay);
            }
        });

        // The upgrade check result is only logged; neither branch changes SDK state.
        DalnezoUtil.getInstance().getUpGradeGame(context, new OnUpGradeListener() {
            @Override
            public void success() {
                LogTools.k("UgameSDK-initEd更新");

            }

            @Override
            public void faile() {
                LogTools.k("UgameSDK-initEd失败");
            }
        });
    }

    public void initTapTap(Context context) {
        LogTools.w("initTapTap 开始==" + context);
        // Client id, token and URL come from manifest meta-data; the URL is only logged, and the
        // id and token are masked in logs.
        String taptap_id = DalnezoUtil.getDatainfo(context, "TAPTAP_ID");// TAPTAP_ID
        String taptap_token = DalnezoUtil.getDatainfo(context, "TAPTAP_TOKEN");// TAPTAP_TOKEN
        String taptap_url = DalnezoUtil.getDatainfo(context, "TAPTAP_URL");// TAPTAP_URL
        LogTools.d("taptap_id==" + LogTools.maskSensitiveValue(taptap_id));
        LogTools.d("taptap_token==" + LogTools.maskSensitiveValue(taptap_token));
        LogTools.d("taptap_url==" + taptap_url);
        TapTapSdkOptions options = new TapTapSdkOptions(taptap_id,
                taptap_token, 0, "", true);

        TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(
                true, true
        );
        // Empty attribution properties, with an empty channel, automatic purchase events off and
        // built-in parameters not overridden.
        JSONObject clientAttributionParams = new JSONObject();
        TapTapEventOptions eventOptions = TapTapEventOptions.builder()
                .channel("")
                .autoIAPEventEnabled(false)
                .overrideBuiltInParameters(false)
                .properties(clientAttributionParams)
                .build();

        LogTools.i("开始初始化 TapTap：Client ID=" + LogTools.maskSensitiveValue(taptap_id)
                + "，Client Token=" + LogTools.maskSensitiveValue(taptap_token)
                + "，区域=CN，客户端归因额外参数：channel=空字符串，autoIAPEventEnabled=false，"
                + "overrideBuiltInParameters=false，properties=" + clientAttributionParams);
        // The call only starts TapTap initialization; success of later attribution events is not
        // observed here.
        TapTapSdk.init(context,
                options, complianceOptions, eventOptions);
        LogTools.i("TapTap 初始化调用完成（不代表服务端已收到归因事件）");

    }

    public void login(Activity activity, OnLoginCallbackListener onLoginListener) {
        // Without a listener the login UI is never shown, because results would have nowhere to
        // go.
        if (onLoginListener == null) {
            LogTools.e("SDK 登录未执行：登录结果监听器不能为空");
            return;
        }
        // Every piece of session-scoped state is reset before the dialog opens, so nothing from
        // the previous account, such as the widget, the WebSocket or the role key, carries over.
        clearAutoLogin(activity);
        floatingWidgetEnabled = false;
        isChoolse = false;
        tapCommentRequested = false;
        playtimeTrackingRequested = false;
        tapCommentRoleKey = null;
        tapCommentWebSocketManager.stop();
        // "1" in floatStatus means hidden; applyFloatingWidgetConfiguration writes "0" only when
        // the widget is enabled.
        sp.edit().putString("floatStatus", "1").apply();
        hideFloatingView();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog left from an earlier login is discarded before a new one replaces it.
                if (loginDialog != null) {
                    loginDialog.discardSessionUi();
                }
                loginDialog = new MLoginUserDialog(activity, new OnLoginCallbackListener() {
                    @Override
                    public void onLoginSuccessful(String sdkUid, String age, String isVerify, String tipText) {
                        // Only a verified account ("1") triggers the server feature query; any
                        // other value applies a hidden widget at once. The query is asynchronous,
                        // so the host listener below may run before the widget decision lands.
                        if ("1".equals(isVerify)) {
                            querySdkFeatureConfiguration(activity);
                        } else {
                            // 未实名状态使用统一默认配置，返回信息不参与悬浮窗展示逻辑。
                            applyFloatingWidgetConfiguration(false,
                                    "当前登录账号尚未实名认证");
                        }
                        // The payment monitor is told the session is ready for every successful
                        // login, whether or not the account is verified.
                        PaymentStatusMonitor.getInstance().onSessionReady();
                        onLoginListener.onLoginSuccessful(sdkUid, age, isVerify, tipText);
                    }

                    @Override
                    public void onLoginFailed(String errorMessage) {
                        // A failed login still applies a decision, which sets isChoolse and keeps
                        // the widget hidden.
                        applyFloatingWidgetConfiguration(false, "SDK 登录失败");
                        onLoginListener.onLoginFailed(errorMessage);
                    }
                }, onFloatLintener);
                // The announcement check runs right after the dialog is created, on the UI thread.
                startupAnnouncementManager.checkAfterLoginClicked(activity);
            }
        });
    }

    private void querySdkFeatureConfiguration(Activity activity) {
        DalnezoUtil yUtil = DalnezoUtil.getInstance();
        String url = yUtil.SDK_FEATURE_CONFIG;
        String clientVersion = DalnezoUtil.getVersionName(activity);
        String deviceId = yUtil.AndroidID;
        // The token is captured here and compared again in the callbacks, so a response for an
        // older session can be recognised and dropped.
        String accessToken = sp.getString(PREF_ACCESS_TOKEN, "");
        long tokenExpiresAt = sp.getLong(PREF_ACCESS_TOKEN_EXPIRES_AT, 0);
        // All inputs must be present and the token unexpired. For example, an expiry of 1000
        // checked at 1000500 ms gives 1000 <= 1000 and counts as expired. Every early exit still
        // applies a hidden widget.
        if (TextUtils.isEmpty(url)
                || TextUtils.isEmpty(clientVersion)
                || TextUtils.isEmpty(deviceId)
                || TextUtils.isEmpty(accessToken)
                || tokenExpiresAt <= System.currentTimeMillis() / 1000) {
            LogTools.e("SDK 功能配置未查询：接口地址、客户端版本、设备标识或登录会话无效");
            applyFloatingWidgetConfiguration(false, "SDK 功能配置请求参数无效");
            return;
        }
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("client_version", clientVersion);
            params.put("device_id", deviceId);
            LogTools.d("开始查询 SDK-API 6.3 SDK 功能配置");
            // Header creation can throw IllegalArgumentException for a bad client secret; the
            // outer catch turns that into a hidden widget.
            Map<String, String> headers = YmgamehttpUtil.createAuthenticatedHeaders(
                    yUtil.CLIENT_SECRET, accessToken);
            YmgamehttpUtil.getJson(url, params, headers, new YmgamehttpUtil.HttpCallback() {
                @Override
                public void onResponse(YmgamehttpUtil.HttpResponse response) {
                    // A logout, re-login or expiry during the request makes this false, and the
                    // response then leaves the new session's widget state alone.
                    if (!isCurrentVerifiedSession(accessToken)) {
                        LogTools.w("忽略已失效登录会话的 SDK 功能配置响应");
                        return;
                    }
                    if (response == null || TextUtils.isEmpty(response.getBody())) {
                        LogTools.e("SDK 功能配置查询失败：服务端响应为空");
                        applyFloatingWidgetConfiguration(false, "SDK 功能配置响应为空");
                        return;
                    }
                    try {
                        JSONObject body = new JSONObject(response.getBody());
                        int businessCode = body.optInt("code", -1);
                        String requestId = body.optString("request_id", "无");
                        // Both the HTTP status and a business code of 0 are required; a missing
                        // code counts as -1 and fails.
                        if (!response.isSuccessful() || businessCode != 0) {
                            LogTools.e("SDK 功能配置查询失败：HTTP 状态码="
                                    + response.getStatusCode()
                                    + "，业务状态码=" + businessCode
                                    + "，请求标识=" + requestId);
                            applyFloatingWidgetConfiguration(false, "服务端未返回有效功能配置");
                            return;
                        }
                        JSONObject data = body.optJSONObject("data");
                        JSONArray features = data == null ? null : data.optJSONArray("features");
                        if (features == null) {
                            throw new JSONException("data 缺少 features 字段");
                        }
                        // The first entry whose feature_code matches decides the result; entries
                        // that are not objects are skipped.
                        for (int index = 0; index < features.length(); index++) {
                            JSONObject feature = features.optJSONObject(index);
                            if (feature != null
                                    && FEATURE_FLOATING_WIDGET.equals(
                                            feature.optString("feature_code"))) {
                                // A missing enabled field is treated as a format error rather than
                                // as false, and is caught below. getBoolean also throws for values
                                // that are not boolean.
                                if (!feature.has("enabled")) {
                                    throw new JSONException(
                                            "floating_widget 缺少 enabled 字段");
                                }
                                boolean enabled = feature.getBoolean("enabled");
                                applyFloatingWidgetConfiguration(enabled,
                                        "SDK-API 6.3 服务端最终判定");
                                LogTools.d(
                                        "SDK 功能配置查询完成：悬浮窗="
                                                + (enabled ? "开启" : "关闭")
                                                + "，请求标识=" + requestId);
                                return;
                            }
                        }
                        // A response without a floating_widget entry keeps the widget hidden.
                        LogTools.w("SDK 功能配置未返回 floating_widget，悬浮窗保持关闭");
                        applyFloatingWidgetConfiguration(false, "服务端未返回悬浮窗配置");
                    } catch (JSONException e) {
                        LogTools.e("SDK 功能配置响应解析失败："
                                + e.getMessage());
                        applyFloatingWidgetConfiguration(false, "SDK 功能配置响应格式错误");
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    if (!isCurrentVerifiedSession(accessToken)) {
                        LogTools.w("忽略已失效登录会话的 SDK 功能配置请求失败回调");
                        return;
                    }
                    // A null exception or empty message is logged as an unknown network error.
                    String errorMessage = exception == null
                            || TextUtils.isEmpty(exception.getMessage())
                            ? "未知网络错误" : exception.getMessage();
                    LogTools.e("SDK 功能配置请求失败：" + errorMessage);
                    applyFloatingWidgetConfiguration(false, "SDK 功能配置网络请求失败");
                }
            });
        } catch (IllegalArgumentException exception) {
            LogTools.e("SDK 功能配置未查询：请求头配置无效");
            applyFloatingWidgetConfiguration(false, "SDK 客户端密钥无效");
        }
    }

    private boolean isCurrentVerifiedSession(String expectedAccessToken) {
        // True only when the captured token is non-empty, still equals the stored token, the
        // stored account is verified and the stored expiry is still in the future.
        return !TextUtils.isEmpty(expectedAccessToken)
                && expectedAccessToken.equals(sp.getString(PREF_ACCESS_TOKEN, ""))
                && "1".equals(sp.getString("payisVerify", "0"))
                && sp.getLong(PREF_ACCESS_TOKEN_EXPIRES_AT, 0)
                > System.currentTimeMillis() / 1000;
    }

    private void applyFloatingWidgetConfiguration(boolean enabled, String source) {
        // Always sets isChoolse, so even a negative or error result counts as a decision for this
        // session.
        floatingWidgetEnabled = enabled;
        isChoolse = true;
        // Stored inverted: enabled writes "0" and disabled writes "1"; resumeValidatedSession
        // shows the widget only for "0".
        sp.edit().putString("floatStatus", enabled ? "0" : "1").apply();
        if (enabled) {
            // Before the float service connects, showing is deferred: onServiceConnected checks
            // isChoolse and floatingWidgetEnabled and shows it then.
            if (mFloatViewService != null && floatView != null) {
                mFloatViewService.showFloat(floatView);
            } else {
                LogTools.d("悬浮窗配置已开启，等待 FloatViewService 连接后显示");
            }
        } else {
            hideFloatingView();
        }
        LogTools.d("悬浮窗状态已更新："
                + (enabled ? "显示" : "隐藏") + "，原因=" + source);
    }
    public void pay(Activity activity, String serverId, String roleId, String cpOrderNo,
                    String productSkuId, String productName, OnWebPayCallbackListener onWebPayListener) {
        // A null listener means no cashier is opened and no pending state is recorded.
        if (onWebPayListener == null) {
            LogTools.e("普通 SKU 收银台未打开：支付回调不能为空");
            return;
        }
        // Only one payment can be pending; a second call fails at once, and its listener is never
        // stored.
        if (webPayCallback != null) {
            onWebPayListener.onWebPayFailed("已有收银台正在处理，请勿重复发起支付");
            return;
        }
        // The wrapper forwards a result only while it is still the registered callback, and it
        // clears the field first, so each payment reports at most once and late results from a
        // replaced cashier are ignored.
        OnWebPayCallbackListener callback = new OnWebPayCallbackListener() {
            @Override
            public void onWebPaySuccessful(Boolean isSuccess) {
                if (webPayCallback != this) {
                    return;
                }
                webPayCallback = null;
                onWebPayListener.onWebPaySuccessful(isSuccess);
            }

            @Override
            public void onWebPayFailed(String errorMessage) {
                if (webPayCallback != this) {
                    return;
                }
                webPayCallback = null;
                onWebPayListener.onWebPayFailed(errorMessage);
            }
        };
        webPayCallback = callback;
        boolean opened = PayDialog.open(activity, serverId, roleId,
                cpOrderNo, productSkuId, productName, callback);
        // If the dialog did not open and no result has already cleared the field, the slot is
        // freed so the next pay call is allowed.
        if (!opened && webPayCallback == callback) {
            webPayCallback = null;
        }
    }

    public void updateRole(String serverId, String roleId, String sdkUid, int roleLevel) {
        // Null ids become empty strings and are trimmed. Both must be 1 to 64 characters and the
        // level must not be negative; for example, " 7 " is sent as "7".
        String normalizedServerId = serverId == null ? "" : serverId.trim();
        String normalizedRoleId = roleId == null ? "" : roleId.trim();
        if (TextUtils.isEmpty(normalizedServerId) || normalizedServerId.length() > 64
                || TextUtils.isEmpty(normalizedRoleId) || normalizedRoleId.length() > 64
                || roleLevel < 0) {
            LogTools.e("角色升级事件未上报：区服 ID、角色 ID 或角色等级不符合 SDK-API 要求");
            return;
        }
        String initUserId = sp.getString("paysdkUid", "");
        String accessToken = sp.getString(PREF_ACCESS_TOKEN, "");
        long tokenExpiresAt = sp.getLong(PREF_ACCESS_TOKEN_EXPIRES_AT, 0);
        // The host's uid must match the stored paysdkUid, and the stored token must be present and
        // unexpired, so the report is tied to the current SDK session.
        if (TextUtils.isEmpty(sdkUid) || !sdkUid.equals(initUserId)
                || TextUtils.isEmpty(accessToken)
                || tokenExpiresAt <= System.currentTimeMillis() / 1000) {
            LogTools.e("角色升级事件未上报：宿主用户与当前 SDK 登录会话不一致或会话已过期");
            return;
        }
        // mApp is only set by sdkInitialize and is needed here to read the channel meta-data.
        if (mApp == null) {
            LogTools.e("角色升级事件未上报：SDK 尚未完成初始化");
            return;
        }

        DalnezoUtil yUtil = DalnezoUtil.getInstance();
        String channelCode = DalnezoUtil.getDatainfo(mApp, META_DATA_CHANNEL_CODE);
        long gameId;
        try {
            // GAME_ID is trimmed and parsed as a long: " 123 " gives 123, "abc" throws and
            // returns, and "0" or a negative value is rejected below.
            gameId = Long.parseLong(yUtil.GAME_ID == null ? "" : yUtil.GAME_ID.trim());
        } catch (NumberFormatException exception) {
            LogTools.e("角色升级事件未上报：UGAME_ID 必须为正整数 AppID");
            return;
        }
        if (gameId <= 0 || TextUtils.isEmpty(channelCode)
                || TextUtils.isEmpty(yUtil.USER_ROLE_UPGRADE)) {
            LogTools.e("角色升级事件未上报：游戏 ID、渠道编码或 SDK-API 地址配置无效");
            return;
        }

        try {
            // A new formatter is created for each call, giving a UTC ISO-8601 timestamp with a
            // literal Z suffix.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject requestBody = new JSONObject();
            requestBody.put("game_id", gameId);
            requestBody.put("channel_code", channelCode.trim());
            requestBody.put("server_id", normalizedServerId);
            requestBody.put("role_id", normalizedRoleId);
            requestBody.put("role_level", roleLevel);
            requestBody.put("occurred_at", formatter.format(new Date()));

            LogTools.d("开始请求 SDK-API 8.2 上报角色升级，用户及角色标识不写入业务日志");
            Map<String, String> headers = YmgamehttpUtil.createAuthenticatedHeaders(
                    yUtil.CLIENT_SECRET, accessToken);
            YmgamehttpUtil.postJson(yUtil.USER_ROLE_UPGRADE, requestBody.toString(), headers,
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            // Results are only logged; the host gets no callback for this report,
                            // on success or failure.
                            if (response == null || TextUtils.isEmpty(response.getBody())) {
                                LogTools.e("角色升级事件上报失败：服务端响应为空");
                                return;
                            }
                            try {
                                JSONObject body = new JSONObject(response.getBody());
                                int businessCode = body.optInt("code", -1);
                                String requestId = body.optString("request_id", "无");
                                if (!response.isSuccessful() || businessCode != 0) {
                                    String message = body.optString(
                                            "message", "角色升级上报失败");
                                    LogTools.e("角色升级事件上报失败：HTTP 状态码="
                                            + response.getStatusCode()
                                            + "，业务状态码=" + businessCode
                                            + "，服务端提示=" + message
                                            + "，请求标识=" + requestId);
                                    return;
                                }
                                JSONObject data = body.optJSONObject("data");
                                // A successful reply must carry data.event_id; without it the
                                // stored role is not updated.
                                if (data == null || !data.has("event_id")) {
                                    throw new JSONException("data 缺少 event_id 字段");
                                }
                                boolean updated = data.optBoolean("updated", false);
                                // The reported server and role are stored for the session before
                                // tracking starts, because startPlaytimeTrackingIfReady builds its
                                // role key from these two values.
                                sp.edit()
                                        .putString("payserverId", normalizedServerId)
                                        .putString("payroleId", normalizedRoleId)
                                        .apply();
                                startPlaytimeTrackingIfReady();
                                LogTools.d("角色升级事件上报成功："
                                        + "服务端角色等级=" + (updated ? "已更新" : "保持不变")
                                        + "，请求标识=" + requestId);
                            } catch (JSONException exception) {
                                LogTools.e("角色升级事件响应解析失败："
                                        + exception.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            String errorMessage = exception == null
                                    || TextUtils.isEmpty(exception.getMessage())
                                    ? "未知网络错误" : exception.getMessage();
                            LogTools.e("角色升级事件请求失败：" + errorMessage);
                        }
                    });
        } catch (JSONException | IllegalArgumentException exception) {
            LogTools.e("角色升级事件未上报：请求参数或请求头构造失败，"
                    + exception.getMessage());
        }
    }

    public void checkFailBill(Activity activity, String serverId, String roleId,
                              String roleName, String sdkUid
    ) {

        // Reports role creation to USER_ROLE_CREATE; unlike updateRole, each failure here is also
        // shown to the player as a toast.
        if (activity == null || activity.isFinishing()) {
            LogTools.e("创角事件未上报：当前 Activity 不可用");
            return;
        }

        String normalizedServerId = serverId == null ? "" : serverId.trim();
        String normalizedRoleId = roleId == null ? "" : roleId.trim();
        String normalizedRoleName = roleName == null ? "" : roleName.trim();
        // Same trimming and 64-character limits as updateRole, plus a required role name of at
        // most 128 characters.
        if (TextUtils.isEmpty(normalizedServerId) || normalizedServerId.length() > 64
                || TextUtils.isEmpty(normalizedRoleId) || normalizedRoleId.length() > 64
                || TextUtils.isEmpty(normalizedRoleName) || normalizedRoleName.length() > 128) {
            LogTools.e("创角事件未上报：区服 ID、角色 ID 或角色名称不符合 SDK-API 要求");
            new ToastTools().toast(activity, "请提供有效的区服和角色信息");
            return;
        }

        String initUserId = sp.getString("paysdkUid", "");
        String accessToken = sp.getString(PREF_ACCESS_TOKEN, "");
        long tokenExpiresAt = sp.getLong(PREF_ACCESS_TOKEN_EXPIRES_AT, 0);
        if (TextUtils.isEmpty(sdkUid) || !sdkUid.equals(initUserId)
                || TextUtils.isEmpty(accessToken)
                || tokenExpiresAt <= System.currentTimeMillis() / 1000) {
            LogTools.e("创角事件未上报：宿主用户与当前 SDK 登录会话不一致或会话已过期");
            new ToastTools().toast(activity, "SDK 登录状态已失效，请重新登录");
            return;
        }

        DalnezoUtil yUtil = DalnezoUtil.getInstance();
        // The channel code is read from the passed Activity rather than from mApp.
        String channelCode = DalnezoUtil.getDatainfo(activity, META_DATA_CHANNEL_CODE);
        long gameId;
        try {
            gameId = Long.parseLong(yUtil.GAME_ID == null ? "" : yUtil.GAME_ID.trim());
        } catch (NumberFormatException exception) {
            LogTools.e("创角事件未上报：UGAME_ID 必须为正整数 AppID");
            new ToastTools().toast(activity, "SDK 游戏 ID 配置错误");
            return;
        }
        if (gameId <= 0 || TextUtils.isEmpty(channelCode)
                || TextUtils.isEmpty(yUtil.USER_ROLE_CREATE)) {
            LogTools.e("创角事件未上报：游戏 ID、渠道编码或 SDK-API 地址配置无效");
            new ToastTools().toast(activity, "SDK 创角接口配置错误");
            return;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject requestBody = new JSONObject();
            requestBody.put("game_id", gameId);
            requestBody.put("channel_code", channelCode.trim());
            requestBody.put("server_id", normalizedServerId);
            // The server id is sent as server_name as well, and every created role is reported at
            // level 1.
            requestBody.put("server_name", normalizedServerId);
            requestBody.put("role_id", normalizedRoleId);
            requestBody.put("role_name", normalizedRoleName);
            requestBody.put("role_level", 1);
            requestBody.put("occurred_at", formatter.format(new Date()));

            LogTools.d("开始请求 SDK-API 8.1 上报创角，用户及角色标识不写入业务日志");
            Map<String, String> headers = YmgamehttpUtil.createAuthenticatedHeaders(
                    yUtil.CLIENT_SECRET, accessToken);
            YmgamehttpUtil.postJson(yUtil.USER_ROLE_CREATE, requestBody.toString(), headers,
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            if (response == null || TextUtils.isEmpty(response.getBody())) {
                                LogTools.e("创角事件上报失败：服务端响应为空");
                                new ToastTools().toast(activity, "创角上报失败，请稍后重试");
                                return;
                            }
                            try {
                                JSONObject body = new JSONObject(response.getBody());
                                // Unlike updateRole, a body without code counts as 0 when the HTTP
                                // status is successful. A 200 reply with no code therefore passes,
                                // while a failed status falls back to -1.
                                int businessCode = body.optInt(
                                        "code", response.isSuccessful() ? 0 : -1);
                                String requestId = body.optString("request_id", "无");
                                if (!response.isSuccessful() || businessCode != 0) {
                                    String message = body.optString(
                                            "message", "创角上报失败");
                                    LogTools.e("创角事件上报失败：HTTP 状态码="
                                            + response.getStatusCode()
                                            + "，业务状态码=" + businessCode
                                            + "，请求标识=" + requestId);
                                    // The toast shows the server's message, or a default text when
                                    // the message is missing.
                                    new ToastTools().toast(activity, message);
                                    return;
                                }
                                JSONObject data = body.optJSONObject("data");
                                if (data == null || !data.has("event_id")) {
                                    throw new JSONException("data 缺少 event_id 字段");
                                }
                                // On success the role is stored and playtime tracking starts, the
                                // same as after an upgrade report.
                                sp.edit()
                                        .putString("payserverId", normalizedServerId)
                                        .putString("payroleId", normalizedRoleId)
                                        .apply();
                                LogTools.d("创角事件上报成功，请求标识="
                                        + requestId);
                                startPlaytimeTrackingIfReady();
                            } catch (JSONException exception) {
                                LogTools.e("创角事件响应解析失败："
                                        + exception.getMessage());
                                new ToastTools().toast(activity, "创角响应格式错误");
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            String errorMessage = exception == null
                                    || TextUtils.isEmpty(exception.getMessage())
                                    ? "未知网络错误" : exception.getMessage();
                            LogTools.e("创角事件请求失败：" + errorMessage);
                            new ToastTools().toast(activity, "创角请求失败，请检查网络");
                        }
                    });
        } catch (JSONException | IllegalArgumentException exception) {
            LogTools.e("创角事件未上报：请求参数或请求头构造失败，"
                    + exception.getMessage());
            new ToastTools().toast(activity, "创角请求参数错误");
        }
    }

    /**
     * 查询评论入口状态
     * */
    public void getTapCommentStatus() {
        // The flag persists, so if the comment service is not connected yet, its connection
        // callback starts the WebSocket later.
        tapCommentRequested = true;
        startTapCommentWebSocketIfReady();

    }

    /**
     * 上报当前 SDK 会话内的游戏时长增量。
     *
     * @param durationSeconds 必须为 1 至 300 秒的整数。
     */
    public void reportPlaytime(int durationSeconds) {
        // Durations of 0 or 301 are rejected without touching the WebSocket state.
        if (durationSeconds < 1 || durationSeconds > 300) {
            LogTools.e("游戏时长未上报：单次增量只允许 1 至 300 秒");
            return;
        }
        // Marks tracking as wanted only when the socket is not running; the duration is passed to
        // the manager before any Activity check.
        if (!tapCommentWebSocketManager.isStarted()) {
            playtimeTrackingRequested = true;
        }
        tapCommentWebSocketManager.reportPlaytime(durationSeconds);
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            LogTools.w("游戏时长已暂存：当前 Activity 尚不可用于建立 WebSocket");
            return;
        }
        // Starting happens on the UI thread, and isStarted is checked again there because the
        // socket may have started in between.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!tapCommentWebSocketManager.isStarted()) {
                    startTapCommentWebSocketIfReady();
                }
            }
        });
    }

    private void startPlaytimeTrackingIfReady() {
        // The NUL separator keeps keys distinct, so server "ab" with role "c" does not match
        // server "a" with role "bc".
        String roleKey = sp.getString("payserverId", "").trim()
                + '\0' + sp.getString("payroleId", "").trim();
        // A null current key (the first call after login) also counts as changed, but the socket
        // is stopped only if it is running.
        boolean roleChanged = !TextUtils.equals(roleKey, tapCommentRoleKey);
        tapCommentRequested = true;
        playtimeTrackingRequested = true;
        // Stopping on a role change makes the start below open a fresh connection for the new
        // role.
        if (roleChanged && tapCommentWebSocketManager.isStarted()) {
            tapCommentWebSocketManager.stop();
        }
        tapCommentRoleKey = roleKey;
        startTapCommentWebSocketIfReady();
    }

    private void startTapCommentWebSocketIfReady() {
        // Nothing is started unless the comment query or playtime tracking has been requested.
        if (!tapCommentRequested && !playtimeTrackingRequested) {
            return;
        }
        // The service and view exist only after mTapCommentServiceConnection connects, and that
        // callback calls this method again.
        if (mTapCommentViewService == null || tapCommentView == null) {
            LogTools.d("评论 WebSocket 等待评论弹窗服务连接完成");
            return;
        }
        // An already running socket just gets the requested features switched on, with no restart.
        if (tapCommentWebSocketManager.isStarted()) {
            if (tapCommentRequested) {
                tapCommentWebSocketManager.enableCommentQuery();
            }
            if (playtimeTrackingRequested) {
                tapCommentWebSocketManager.enablePlaytimeTracking();
            }
            return;
        }
        // After a fresh start only playtime tracking is enabled here; the comment query flag is
        // not applied on this path.
        tapCommentWebSocketManager.start(mActivity,
                mTapCommentViewService, tapCommentView);
        if (playtimeTrackingRequested) {
            tapCommentWebSocketManager.enablePlaytimeTracking();
        }
    }


    // 服务连接
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // 可以知道服务已经连接
            LogTools.k("init,成功连接服务");
            // The binder is cast both to the service's binder class and to OnFloatLintener, so it
            // must implement both.
            FloatViewService.FloatViewServiceBinder binder = (FloatViewService.FloatViewServiceBinder) iBinder;
            mFloatViewService = binder.getService();
            onFloatLintener = (OnFloatLintener) iBinder;
            LogTools.k("init,成功连接服务" + onFloatLintener);
            LogTools.k("UgameSDK mFloatViewService==" + mFloatViewService);
            // A new FloatView is built on each connection. The widget shows only if a positive
            // decision already exists, which covers a login that finished before the service
            // connected.
            floatView = new FloatView(mActivity);
            if (isChoolse && floatingWidgetEnabled) {
                mFloatViewService.showFloat(floatView);
            } else {
                mFloatViewService.hideFloat(floatView);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears only the service reference; floatView keeps its last value.
            LogTools.k("init,连接服务失败");
            mFloatViewService = null;
        }
    };
    private final ServiceConnection mTapCommentServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogTools.k("TapCommentViewService init,成功连接弹窗服务");
            TapCommentViewService.TapCommentViewServiceBinder binder =
                    (TapCommentViewService.TapCommentViewServiceBinder) iBinder;
            mTapCommentViewService = binder.getService();
            // Overwrites the listener set by the float service connection, so whichever service
            // connects last provides onFloatLintener.
            onFloatLintener = (OnFloatLintener) iBinder;
            LogTools.k("TapCommentViewService init,成功连接弹窗服务"
                    + onFloatLintener);
            LogTools.k("UgameSDK mTapCommentViewService==" + mTapCommentViewService);
            // The view is created first so the WebSocket start below finds both the service and
            // the view.
            tapCommentView = new TapCommentView(mActivity, mTapCommentViewService);
            startTapCommentWebSocketIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogTools.k("TapCommentViewService init,连接弹窗服务失败");
            // The socket is stopped before the references are cleared, because it was started with
            // this service and view.
            tapCommentWebSocketManager.stop();
            mTapCommentViewService = null;
            tapCommentView = null;
        }
    };
    public static void setOnShareSuccessListener(DalnezoUtil.OnShareSuccessListener listener){
        // Only forwards the listener to the DalnezoUtil singleton.
        DalnezoUtil.getInstance().setOnShareSuccessListener(listener);
    }
    public void openErp() {
        // Checks the stored host Activity rather than any caller-supplied one.
        if (mActivity == null || mActivity.isFinishing()) {
            LogTools.e("Tap 置换活动未打开：SDK 尚未完成初始化或当前 Activity 已不可用");
            return;
        }
        DalnezoUtil yUtil = DalnezoUtil.getInstance();
        String url = yUtil.TAP_ACTIVITY;
        if (TextUtils.isEmpty(url)) {
            LogTools.e("Tap 置换配置未查询：UGAME_URL 配置无效");
            return;
        }
        try {
            LogTools.d("开始查询 SDK-API 6.4 Tap 置换配置");
            // Uses client-key headers only, with no login token, so this query does not depend on
            // a session.
            Map<String, String> headers = YmgamehttpUtil.createClientHeaders(yUtil.CLIENT_SECRET);
            YmgamehttpUtil.getJson(url, headers, new YmgamehttpUtil.HttpCallback() {
                @Override
                public void onResponse(YmgamehttpUtil.HttpResponse response) {
                    if (response == null) {
                        LogTools.e("Tap 置换配置查询失败：服务端响应为空");
                        return;
                    }
                    String requestId = response.getRequestId();
                    if (TextUtils.isEmpty(requestId)) {
                        requestId = "无";
                    }
                    // HTTP success is checked before the body is parsed; a failed status is logged
                    // with the request id.
                    if (!response.isSuccessful()) {
                        LogTools.e("Tap 置换配置查询失败：HTTP 状态码="
                                + response.getStatusCode() + "，请求标识=" + requestId);
                        return;
                    }
                    try {
                        JSONObject body = response.getJsonBody();
                        int code = body.optInt("code", -1);
                        if (code != 0) {
                            LogTools.e("Tap 置换配置查询失败：业务状态码=" + code
                                    + "，服务端提示=" + body.optString("message", "未知错误")
                                    + "，请求标识=" + requestId);
                            return;
                        }
                        JSONObject data = body.optJSONObject("data");
                        // enabled must be present; a false value just means no active campaign and
                        // is logged at info level.
                        if (data == null || !data.has("enabled")) {
                            LogTools.e("Tap 置换配置解析失败：data 缺少 enabled，请求标识=" + requestId);
                            return;
                        }
                        if (!data.optBoolean("enabled", false)) {
                            LogTools.i("当前渠道没有生效的 Tap 置换活动，请求标识=" + requestId);
                            return;
                        }
                        JSONObject config = data.optJSONObject("config");
                        if (config == null) {
                            LogTools.e("Tap 置换配置解析失败：启用状态下缺少 config，请求标识=" + requestId);
                            return;
                        }
                        String activityUrl = config.optString("activity_url", "").trim();
                        // OkHttp's parser returns null for malformed URLs, and the scheme test
                        // lets only http or https addresses reach TapTapRep.open.
                        HttpUrl activityUri = HttpUrl.parse(activityUrl);
                        if (activityUri == null || (!"http".equalsIgnoreCase(activityUri.scheme())
                                && !"https".equalsIgnoreCase(activityUri.scheme()))) {
                            LogTools.e("Tap 置换配置解析失败：activity_url 不是有效的 HTTP/HTTPS 地址，请求标识="
                                    + requestId);
                            return;
                        }
                        String activityName = config.optString("activity_name", "").trim();
                        LogTools.i("Tap 置换配置查询成功：活动名称="
                                + (TextUtils.isEmpty(activityName) ? "未命名活动" : activityName)
                                + "，请求标识=" + requestId);
                        // The open result is only logged; no outcome is reported to the host.
                        TapTapRep.open(activityUrl, new TapRepResultCallback() {
                            @Override
                            public void onRepSuccess() {
                                LogTools.i("Tap 置换活动打开成功");
                            }

                            @Override
                            public void onRepFail(int error, String errorMsg) {
                                LogTools.e("Tap 置换活动打开失败：TapTap 错误码="
                                        + error + "，原因=" + errorMsg);
                            }
                        });
                    } catch (JSONException exception) {
                        LogTools.e("Tap 置换配置响应解析失败："
                                + exception.getMessage() + "，请求标识=" + requestId);
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    String errorMessage = exception == null
                            || TextUtils.isEmpty(exception.getMessage())
                            ? "未知网络错误"
                            : exception.getMessage();
                    LogTools.e("Tap 置换配置请求失败：" + errorMessage);
                }
            });
        } catch (IllegalArgumentException exception) {
            LogTools.e("Tap 置换配置未查询：X-Client-Key 配置无效");
        }
    }


    /**
     * 退出登录
     * */
    public void logout(Activity activity) {
        // Comment and playtime state is cleared and the socket stopped before the session manager
        // logs out, so no socket work runs for the ended session.
        LogTools.k("退出登录");
        tapCommentRequested = false;
        playtimeTrackingRequested = false;
        tapCommentRoleKey = null;
        tapCommentWebSocketManager.stop();

        SdkSessionManager.getInstance().logout();

        clearAutoLogin(activity);
        // Leaves the widget hidden and floatStatus at "1" after logout.
        applyFloatingWidgetConfiguration(false, "SDK 用户已退出登录");
    }

    public static void checkAccount(String sdkUid, OnCheckAccountListener onCheckAccountListener) {

        // Static pass-through to the session manager; it needs no SDK instance.
        SdkSessionManager.getInstance().checkAccount(sdkUid, onCheckAccountListener);
    }

    private void stopInvalidatedSessionWork() {
        // Runs when the session manager invalidates the session: pauses payment monitoring and
        // drops any pending payment callback without notifying it.
        PaymentStatusMonitor.getInstance().pause();
        webPayCallback = null;
        tapCommentRequested = false;
        playtimeTrackingRequested = false;
        tapCommentRoleKey = null;
        isChoolse = false;
        tapCommentWebSocketManager.stop();
        DalnezoUtil.getInstance().stopPrizeMonitor();
        // Session UI from the old account is discarded and the dialog reference released.
        if (loginDialog != null) {
            loginDialog.discardSessionUi();
            loginDialog = null;
        }
        // Leaves the widget disabled with floatStatus "1", and the comment view is hidden as well.
        applyFloatingWidgetConfiguration(false, "SDK 会话结束，关闭旧账号入口");
        hideTapCommentView();
    }

    private void resumeValidatedSession() {
        // The socket is paused while validation runs, and resumes only if validation passes.
        tapCommentWebSocketManager.pauseForSessionValidation();
        // The snapshot lets the callback detect a login or logout that happened during validation.
        SdkSessionManager.Snapshot requestSnapshot =
                SdkSessionManager.getInstance().snapshot();
        SdkSessionManager.getInstance().validate(valid -> {
            // The result is dropped if the session is invalid, the app went to the background or
            // the session changed meanwhile.
            if (!valid || !appInForeground || !SdkSessionManager.getInstance()
                    .isCurrent(requestSnapshot)) {
                return;
            }
            tapCommentWebSocketManager.onAppResume();
            String float_status = sp.getString("floatStatus", "");// 弹窗状态值
            // The widget reappears only when a decision was applied, it was enabled and the stored
            // status is "0".
            if (isChoolse && floatingWidgetEnabled && "0".equals(float_status)) {
                showFloatingView();
            }
            // tapCommentStatus is read from preferences; only "1" shows the comment view.
            if ("1".equals(sp.getString("tapCommentStatus", ""))) {
                showTapCommentView();
            }
        });
    }

    public void clearAutoLogin(Activity activity) {
        // Delegates to the helper singleton's auto-login clearing.
        DalnezoUtil.getInstance().clearAutoLogin(activity);
    }
    /*** OnActivityResult 回调*/
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the PayDialog request code are handled; other codes are ignored.
        if (requestCode != PayDialog.REQUEST_CODE_PAY) {
            return;
        }
        OnWebPayCallbackListener callback = webPayCallback;
        if (callback == null) {
            return;
        }
        // An error string takes priority over the result code. Only a confirmed result reports
        // success; any other outcome clears the pending slot without calling the host listener.
        String errorMessage = DalnezoFloatActivity.getPaymentError(data);
        if (!TextUtils.isEmpty(errorMessage)) {
            callback.onWebPayFailed(errorMessage);
        } else if (DalnezoFloatActivity.isConfirmedPaymentResult(resultCode, data)) {
            callback.onWebPaySuccessful(true);
        } else {
            webPayCallback = null;
        }
    }

    /**
     * App onResume     Activity 的 onResume 回调
     */
    public void onResume() {
        // Both views are hidden first and shown again only after session validation succeeds.
        appInForeground = true;
        hideFloatingView();
        hideTapCommentView();
        resumeValidatedSession();
    }

    /**
     * App onStop—Activity 的 onStop 回调
     */
    public void onStop() {
        // Going to the background pauses the socket and hides both views, and any validation still
        // running will find appInForeground false.
        appInForeground = false;
        LogTools.k("onStop() onFloatLintener==" + onFloatLintener);
        tapCommentWebSocketManager.onAppPause();
        hideFloatingView();
        hideTapCommentView();
    }

    /**
     * App onDestroy——Activity 的 onDestroy 回调
     */
    public void onDestroy() {
        // Teardown order: release monitors and announcements, stop the socket, drop the dialog and
        // pending payment, release the session manager, then run onStop to hide views.
        PaymentStatusMonitor.getInstance().release();
        LogTools.k("iiu===onStop");
        startupAnnouncementManager.release();
        tapCommentRequested = false;
        playtimeTrackingRequested = false;
        tapCommentRoleKey = null;
        tapCommentWebSocketManager.stop();
        if (loginDialog != null) {
            loginDialog.discardSessionUi();
            loginDialog = null;
        }
        webPayCallback = null;
        SdkSessionManager.getInstance().release();
        onStop();
        LogTools.k("iiu====onDestroy");
        if (googlePay != null) {
            googlePay.onDestroy();
        }
        // Clearing the instance makes a later getInstance rebuild the SDK from the stored statics.
        instance = null;
        DalnezoUtil.getInstance().clean();
        // Services are stopped and unbound last, after the helper singleton is cleaned.
        destroy();
    }

    public void destroy() {
        // Each service is stopped only if it connected, but both connections are always unbound.
        // Any exception, such as unbinding a connection that is no longer registered, is logged
        // and not rethrown.
        try {
            tapCommentWebSocketManager.stop();
            if (mFloatViewService != null) {
                Intent intent = new Intent(mActivity, FloatViewService.class);
                mActivity.stopService(intent);
            }
            if (mTapCommentViewService != null) {
                DalnezoUtil.getInstance().release();
                Intent intent = new Intent(mActivity, TapCommentViewService.class);
                mActivity.stopService(intent);
            }
            mActivity.unbindService(mServiceConnection);
            mActivity.unbindService(mTapCommentServiceConnection);
        } catch (Exception e) {
            LogTools.w("释放 SDK 悬浮服务失败：" + e.getMessage());

        }

    }

    /************************************ Actions ***********************************/
    public void hideFloatingView() {
        // Does nothing before the float service connects.
        LogTools.k("mFloatViewService hide====" + mFloatViewService);
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
    }

    public void showFloatingView() {
        LogTools.k("showFloatingView mFloatViewService====" + mFloatViewService);
        if (mFloatViewService != null) {
            // The no-argument showFloat call relies on the service's own view state rather than on
            // floatView.
            mFloatViewService.showFloat();
        }
    }

    public void hideTapCommentView() {
        LogTools.k("mTapCommentViewService hide====" + mTapCommentViewService);
        if (mTapCommentViewService != null) {
            // Does nothing before the comment service connects.
            mTapCommentViewService.hideFloat();
        }
    }

    public void showTapCommentView() {
        LogTools.k("mTapCommentViewService====" + mTapCommentViewService);
        if (mTapCommentViewService != null) {
            mTapCommentViewService.showFloat();
        }
    }

    /************************************* Public API ************************************/
    /**
     * 获取Google Pay SDK
     */
    public DalnezoPay getUgamePay() {
        // Null until the helper's init callback delivers the payment object.
        return googlePay;
    }

    /**
     * Created in the float service connection and shown by applyFloatingWidgetConfiguration; null
     * until that service connects.
     */
    private FloatView floatView;


}

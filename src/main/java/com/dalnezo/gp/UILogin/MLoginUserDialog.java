/*
 * Runs login as a chain of callbacks: a click starts TapTap authorisation, the account feeds a
 * JSON post to the configured login URL, and a valid reply is committed through
 * SdkSessionManager.activate, whose completion either finishes at once or first opens the
 * bind-phone dialog. Two flags shared by every step keep the chain in order: requestInProgress
 * lets one try run at a time, and discarded, once set, makes each later callback return without
 * touching the listener or the UI. Every failure goes through fail, which toasts, logs the detail
 * and tells the listener.
 */
package com.dalnezo.gp.UILogin;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Window;

import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.MResource;
import com.dalnezo.gp.SdkTool.SdkSessionManager;
import com.dalnezo.gp.SdkTool.ToastTools;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;
import com.dalnezo.gp.listenerCallback.OnFloatLintener;
import com.dalnezo.gp.listenerCallback.OnLoginCallbackListener;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's login window. Building it shows it at once. Its TapTap button signs in with TapTap,
 * exchanges that account for an SDK-API session and commits the session through
 * SdkSessionManager; the listener hears the outcome. A failed try leaves the window open.
 */
public class MLoginUserDialog {

    private final Activity activity;
    private final OnLoginCallbackListener listener;
    private final OnFloatLintener onFloatLintener;
    private final Dialog dialog;
    private TapTapBindPhoneDialog bindPhoneDialog;
    /**
     * Handle of the running SDK-API post, kept so discardSessionUi can cancel it; both HTTP
     * callbacks clear it.
     */
    private YmgamehttpUtil.RequestHandle loginRequest;
    /**
     * True from a click until fail or the commit's completion; while set, further clicks on the
     * TapTap button are ignored.
     */
    private boolean requestInProgress;
    /**
     * Set by finishLogin or discardSessionUi and never cleared, so the window cannot be reused
     * after either.
     */
    private boolean discarded;

    public MLoginUserDialog(Activity activity, OnLoginCallbackListener listener,
                            OnFloatLintener onFloatLintener) {
        this.activity = activity;
        this.listener = listener;
        this.onFloatLintener = onFloatLintener;
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_taptap_login"));
        // Back does not close the window; only the close button or a finished login does.
        dialog.setCancelable(false);
        dialog.findViewById(MResource.getIdByName(activity, "id", "login_taptap"))
                .setOnClickListener(v -> signInWithTapTap());
        dialog.findViewById(MResource.getIdByName(activity, "id", "login_close"))
                .setOnClickListener(v -> discardSessionUi());
        // The overlay stays hidden while the login window covers the game.
        if (onFloatLintener != null) {
            onFloatLintener.hideFt();
        }
        dialog.show();
        LogTools.d("SDK 登录窗口已显示");
    }

    private void signInWithTapTap() {
        // A click during a running try or after the window closed does nothing, so at most one
        // TapTap authorisation runs at a time.
        if (discarded || requestInProgress) {
            return;
        }
        requestInProgress = true;
        LogTools.d("开始 TapTap 登录授权");
        TapTapLogin.loginWithScopes(activity, new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        if (!discarded) {
                            requestSdkSession(account);
                        }
                    }

                    @Override
                    public void onCancel() {
                        fail("已取消 TapTap 登录", "玩家取消 TapTap 授权");
                    }

                    @Override
                    public void onFail(TapTapException exception) {
                        fail("TapTap 登录失败，请重试", exception.getMessage());
                    }
                });
    }

    /**
     * Posts the TapTap identity to the SDK-API login. The attempt is taken first, so an answer
     * that arrives after a logout or a newer login cannot commit.
     */
    private void requestSdkSession(TapTapAccount account) {
        DalnezoUtil config = DalnezoUtil.getInstance();
        long attempt = SdkSessionManager.getInstance().beginLoginAttempt();
        try {
            JSONObject body = new JSONObject();
            body.put("open_id", account.getOpenId());
            body.put("union_id", account.getUnionId());
            body.put("nickname", account.getName());
            body.put("device_id", config.AndroidID);
            // GAME_ID is trimmed and parsed, e.g. " 12 " sends 12; a non-numeric value throws
            // NumberFormatException, an IllegalArgumentException, and ends in the
            // configuration-error branch below.
            body.put("game_id", Long.parseLong(config.GAME_ID.trim()));
            body.put("channel_code", DalnezoUtil.getDatainfo(activity, "UGAME_CHANNEL_CODE"));
            LogTools.d("开始请求 SDK-API 登录，TapTap 用户=" + LogTools.maskSensitiveValue(account.getOpenId()));
            loginRequest = YmgamehttpUtil.postJson(config.LOGINURL, body.toString(),
                    YmgamehttpUtil.createClientHeaders(config.CLIENT_SECRET),
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            // Cleared first, so a later discardSessionUi does not cancel a request
                            // that has already answered.
                            loginRequest = null;
                            if (!discarded) {
                                commitSession(response, attempt);
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            loginRequest = null;
                            // fail runs even after discarding; it then only clears
                            // requestInProgress and returns.
                            fail("网络异常，登录失败", exception == null ? null : exception.getMessage());
                        }
                    });
        } catch (JSONException | IllegalArgumentException exception) {
            fail("SDK 登录配置错误", exception.getMessage());
        }
    }

    private void commitSession(YmgamehttpUtil.HttpResponse response, long attempt) {
        final JSONObject data;
        try {
            JSONObject body = response.getJsonBody();
            // Success needs a successful HTTP status and a business code of 0; a body without
            // "code" reads as -1 and fails, and the server's "message" becomes the toast, falling
            // back to "登录失败".
            if (!response.isSuccessful() || body.optInt("code", -1) != 0) {
                fail(body.optString("message", "登录失败"), "HTTP 状态码=" + response.getStatusCode()
                        + "，业务状态码=" + body.optString("code"));
                return;
            }
            data = body.getJSONObject("data");
            // A reply lacking a non-empty sdk_uid or access_token, or with expires_in zero,
            // negative or missing, is thrown as a JSONException so it takes the malformed-response
            // path.
            if (TextUtils.isEmpty(data.optString("sdk_uid"))
                    || TextUtils.isEmpty(data.optString("access_token"))
                    || data.optLong("expires_in", 0) <= 0) {
                throw new JSONException("data 缺少 sdk_uid、access_token 或 expires_in");
            }
        } catch (JSONException exception) {
            fail("登录响应格式错误", exception.getMessage());
            return;
        }
        String sdkUid = data.optString("sdk_uid");
        String age = data.optString("age");
        String isVerify = data.optString("is_verify", "0");
        String tipText = data.optString("tip_text");
        // The relative lifetime becomes an absolute time in epoch seconds: a clock of 1,000,000 ms
        // and expires_in 7200 give 1,000 + 7,200 = 8,200.
        long expiresAt = System.currentTimeMillis() / 1000L + data.optLong("expires_in");
        // activate drops a stale attempt itself, so onComplete only runs for the current login.
        SdkSessionManager.getInstance().activate(data, sdkUid, age, isVerify, expiresAt, attempt, () -> {
            // Cleared before the discarded check, so the flag resets even when the window was
            // closed meanwhile.
            requestInProgress = false;
            if (discarded) {
                return;
            }
            LogTools.i("SDK 登录成功，用户=" + LogTools.maskSensitiveValue(sdkUid));
            // has_mobile true skips binding; false or absent opens the bind-phone dialog first.
            if (data.optBoolean("has_mobile", false)) {
                finishLogin(sdkUid, age, isVerify, tipText);
                return;
            }
            // The bind calls are authenticated, so they wait until the session is current.
            bindPhoneDialog = new TapTapBindPhoneDialog(activity, sdkUid,
                    data.optString("access_token"), bound -> {
                        // Forgotten before finishLogin so a later discardSessionUi does not close
                        // a finished bind dialog; bound or not, the login completes.
                        bindPhoneDialog = null;
                        LogTools.d("绑定手机号流程结束：" + (bound ? "已绑定" : "未绑定"));
                        finishLogin(sdkUid, age, isVerify, tipText);
                    });
            bindPhoneDialog.show();
        });
    }

    private void finishLogin(String sdkUid, String age, String isVerify, String tipText) {
        if (discarded) {
            return;
        }
        // Marked before dismissing and calling the listener, so success is reported once and any
        // callback still pending is dropped.
        discarded = true;
        dismiss();
        listener.onLoginSuccessful(sdkUid, age, isVerify, tipText);
    }

    private void fail(String message, String detail) {
        // Cleared first so the TapTap button works again; the window stays open for another try.
        requestInProgress = false;
        if (discarded) {
            return;
        }
        LogTools.e("SDK 登录失败：" + message + "，原因=" + (TextUtils.isEmpty(detail) ? "未知" : detail));
        new ToastTools().toast(activity, message);
        listener.onLoginFailed(message);
    }

    /** Closes this window and any bind-phone window it opened, without calling the listener. */
    public void discardSessionUi() {
        // Marked first so callbacks already on their way find the window closed and return.
        discarded = true;
        if (loginRequest != null) {
            loginRequest.cancel();
            loginRequest = null;
        }
        if (bindPhoneDialog != null) {
            bindPhoneDialog.discardSessionUi();
            bindPhoneDialog = null;
        }
        dismiss();
    }

    private void dismiss() {
        // The isShowing check makes a second call, e.g. discardSessionUi after finishLogin, do
        // nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

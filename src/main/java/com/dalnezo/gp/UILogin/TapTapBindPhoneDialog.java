/*
 * Runs a full-screen dialog that binds a mainland China mobile number to a signed-in SDK user in
 * two server round trips. The user first requests an SMS code, and the returned request number and
 * mobile are remembered. Confirming then posts the mobile, code and that request number with
 * authenticated headers. A single requestInProgress flag serializes both requests, and a countdown
 * timer locks resending. The finished flag makes teardown one-way so late network callbacks change
 * nothing, and finish cancels pending work, dismisses the dialog and reports the outcome once.
 */
package com.dalnezo.gp.UILogin;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.MResource;
import com.dalnezo.gp.SdkTool.ToastTools;
import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;
import com.dalnezo.usdklib.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTap 手机号绑定窗口。
 */
public final class TapTapBindPhoneDialog {

    /**
     * Receives true only after the server confirms the binding; skip, back and every rejected
     * precondition in show report false, and discardSessionUi never calls it.
     */
    public interface Callback {
        void onFinished(boolean bound);
    }

    /**
     * Accepts an optional "+86" or "86" prefix followed by 11 digits starting with 1 and then 3–9;
     * "+8613812345678" passes, while "12812345678" fails on its second digit.
     */
    private static final String MOBILE_PATTERN = "^(?:\\+?86)?1[3-9]\\d{9}$";
    private static final String SMS_CODE_PATTERN = "^\\d{6}$";
    /**
     * Request numbers from the send-code response must be exactly 32 lowercase hex characters, so
     * uppercase hex is rejected.
     */
    private static final String SMS_REQUEST_NO_PATTERN = "^[0-9a-f]{32}$";
    private static final String SMS_PURPOSE_BIND = "bind_mobile";

    private final Activity activity;
    private final Callback callback;
    private final Dialog dialog;
    private final String sdkUid;
    private final String accessToken;

    private final EditText phoneInput;
    private final EditText codeInput;
    private final Button sendCodeButton;
    private final Button skipButton;
    private final Button confirmButton;
    private final ImageView backButton;

    /**
     * Only one timer lives at a time, because startCountDown cancels any previous one before
     * replacing it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Handles are held only while a request is in flight so finish can cancel them, and each
     * callback clears its own handle first.
     */
    private YmgamehttpUtil.RequestHandle smsRequestHandle;
    private YmgamehttpUtil.RequestHandle bindRequestHandle;
    /**
     * This pair is set together only after a valid send-code response and cleared at the start of
     * every new send, so a code can be confirmed only for the exact number it was sent to.
     */
    private String smsRequestNo;
    private String smsMobile;
    /**
     * A one-way flag set by finish; every click handler and network callback checks it and returns
     * without touching the UI.
     */
    private boolean finished;
    /**
     * Both requests share this flag, so the user cannot confirm while a code request is pending or
     * resend while binding is pending.
     */
    private boolean requestInProgress;

    public TapTapBindPhoneDialog(Activity activity, String sdkUid, String accessToken, Callback callback) {
        this.activity = activity;
        // Null ids and tokens become empty strings, so later matches and isEmpty checks never see
        // null, and isConfigurationValid then rejects the empty values.
        this.sdkUid = sdkUid == null ? "" : sdkUid.trim();
        this.accessToken = accessToken == null ? "" : accessToken.trim();
        this.callback = callback;
        this.dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        // Style and soft-input settings are applied only when a window exists, and show refuses to
        // display the dialog otherwise.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // requestWindowFeature must come before setContentView, and Android throws if the order is
        // reversed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_taptap_bind_phone"));
        // The back key and outside touches cannot close the dialog, so leaving always runs through
        // a button that calls finish and the callback.
        dialog.setCancelable(false);

        phoneInput = dialog.findViewById(R.id.bind_phone_mobile);
        codeInput = dialog.findViewById(R.id.bind_phone_code);
        sendCodeButton = dialog.findViewById(R.id.bind_phone_send_code);
        skipButton = dialog.findViewById(R.id.bind_phone_skip);
        confirmButton = dialog.findViewById(R.id.bind_phone_confirm);
        backButton = dialog.findViewById(R.id.bind_phone_back);

        sendCodeButton.setOnClickListener(v -> sendSmsCode());
        skipButton.setOnClickListener(v -> finish(false));
        confirmButton.setOnClickListener(v -> bindMobile());
        backButton.setOnClickListener(v -> finish(false));
    }

    /**
     * Each rejected precondition still calls finish(false), so the caller's callback runs instead
     * of waiting on a dialog that never appeared.
     */
    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            LogTools.w("TapTap 绑定手机号窗口未显示：Activity 已结束");
            finish(false);
            return;
        }

        if (dialog.getWindow() == null) {
            LogTools.e("TapTap 绑定手机号窗口初始化失败：Window 为空");
            finish(false);
            return;
        }

        if (!isConfigurationValid()) {
            new ToastTools().toast(activity, "绑定手机号所需的 SDK 配置无效");
            finish(false);
            return;
        }

        dialog.show();
    }

    /**
     * sdkUid must be a positive decimal without leading zeros ("0" and "007" fail), since
     * bindMobile sends it as a number; the device id must be non-empty and at most 128 characters.
     */
    private boolean isConfigurationValid() {
        return sdkUid.matches("^[1-9]\\d*$")
                && !TextUtils.isEmpty(accessToken)
                && !TextUtils.isEmpty(DalnezoUtil.getInstance().CLIENT_SECRET)
                && !TextUtils.isEmpty(DalnezoUtil.getInstance().AndroidID)
                && DalnezoUtil.getInstance().AndroidID.length() <= 128;
    }

    private void sendSmsCode() {
        if (finished) {
            return;
        }
        // The disabled-button check also blocks taps during the resend countdown, not just during
        // an in-flight request.
        if (requestInProgress || !sendCodeButton.isEnabled()) {
            new ToastTools().toast(activity, "请等待验证码请求完成或倒计时结束");
            return;
        }

        String mobile = phoneInput.getText().toString().trim();
        if (!mobile.matches(MOBILE_PATTERN)) {
            new ToastTools().toast(activity, "请输入正确的中国大陆手机号码");
            return;
        }
        // Forgetting the previous request number before sending means a failed resend leaves
        // nothing to confirm, rather than letting the old code match a new attempt.
        smsRequestNo = null;
        smsMobile = null;

        // The flag and button are set before any request work, and every failure path below resets
        // both.
        requestInProgress = true;
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText("发送中...");

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("mobile", mobile);
            requestObject.put("purpose", SMS_PURPOSE_BIND);
            requestObject.put("device_id", DalnezoUtil.getInstance().AndroidID);
        } catch (JSONException e) {
            requestInProgress = false;
            restoreSendButton();
            LogTools.e("绑定手机号验证码请求参数构造失败：" + e.getMessage());
            new ToastTools().toast(activity, "验证码请求参数错误");
            return;
        }

        try {
            Map<String, String> headers = YmgamehttpUtil.createClientHeaders(DalnezoUtil.getInstance().CLIENT_SECRET);
            LogTools.d("开始请求 SDK-API 发送绑定手机号验证码");
            smsRequestHandle = YmgamehttpUtil.postJson(
                    DalnezoUtil.getInstance().USER_SEND_CODE,
                    requestObject.toString(),
                    headers,
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            // Clearing the handle first keeps finish from cancelling a request
                            // that has already completed.
                            smsRequestHandle = null;
                            // After finish the dialog may already be dismissed, so returning early
                            // avoids toasts and button changes on a closed dialog.
                            if (finished) {
                                return;
                            }
                            requestInProgress = false;
                            if (response == null || TextUtils.isEmpty(response.getBody())) {
                                restoreSendButton();
                                showError("验证码发送失败，请稍后重试", "服务端响应为空");
                                return;
                            }

                            try {
                                JSONObject bodyObject = new JSONObject(response.getBody());
                                int code = bodyObject.getInt("code");
                                // A nonzero business code shows the server's message, or a generic
                                // one when the server sends none.
                                if (code != 0) {
                                    restoreSendButton();
                                    showError(bodyObject.optString("message", "验证码发送失败"),
                                            "业务状态码=" + code);
                                    return;
                                }

                                JSONObject data = bodyObject.optJSONObject("data");
                                // All three fields must be present, and a missing one is thrown as
                                // JSONException so it shares the catch below that restores the
                                // button.
                                if (data == null
                                        || !data.has("request_no")
                                        || !data.has("expires_in")
                                        || !data.has("resend_after")) {
                                    throw new JSONException("短信响应缺少必要字段");
                                }

                                String requestNo = data.getString("request_no");
                                long expiresIn = data.getLong("expires_in");
                                long resendAfter = data.getLong("resend_after");
                                // expires_in must be positive but is only logged; a resend_after
                                // of 0 is allowed and makes startCountDown re-enable the button at
                                // once.
                                if (!requestNo.matches(SMS_REQUEST_NO_PATTERN)
                                        || expiresIn <= 0
                                        || resendAfter < 0) {
                                    throw new JSONException("短信响应字段格式无效");
                                }

                                // Storing the mobile from this request, not the current input,
                                // lets bindMobile detect a number edited after the code was sent.
                                smsRequestNo = requestNo;
                                smsMobile = mobile;
                                startCountDown(resendAfter);
                                LogTools.d("绑定手机号验证码已发送：有效期=" + expiresIn + " 秒");
                                new ToastTools().toast(activity, "验证码已发送");
                            } catch (JSONException e) {
                                restoreSendButton();
                                showError("验证码响应格式错误", e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            smsRequestHandle = null;
                            if (finished) {
                                return;
                            }
                            requestInProgress = false;
                            restoreSendButton();
                            showError("验证码发送失败，请检查网络", safeMessage(exception));
                        }
                    });
        } catch (IllegalArgumentException e) {
            // Reached when building headers or posting throws IllegalArgumentException
            // synchronously; it gets the same reset as a network failure.
            requestInProgress = false;
            restoreSendButton();
            showError("SDK 客户端密钥配置错误", e.getMessage());
        }
    }

    private void bindMobile() {
        if (finished) {
            return;
        }
        if (requestInProgress) {
            new ToastTools().toast(activity, "请求处理中，请稍候");
            return;
        }

        // Both inputs are re-read and re-validated because the user may have edited them since the
        // code was sent.
        String mobile = phoneInput.getText().toString().trim();
        String smsCode = codeInput.getText().toString().trim();
        if (!mobile.matches(MOBILE_PATTERN)) {
            new ToastTools().toast(activity, "请输入正确的中国大陆手机号码");
            return;
        }
        if (!smsCode.matches(SMS_CODE_PATTERN)) {
            new ToastTools().toast(activity, "请输入 6 位数字验证码");
            return;
        }
        // For example, a code sent to 13812345678, followed by changing the input to 13912345678,
        // fails the equals check and asks the user for a new code.
        if (TextUtils.isEmpty(smsRequestNo)
                || !smsRequestNo.matches(SMS_REQUEST_NO_PATTERN)
                || !mobile.equals(smsMobile)) {
            new ToastTools().toast(activity, "请先为当前手机号获取绑定验证码");
            return;
        }

        JSONObject requestObject = new JSONObject();
        try {
            // Long.parseLong can still throw for a uid that matches the digits rule but exceeds
            // long range, such as twenty digits; the catch below handles it before any flag is
            // set, so nothing needs resetting.
            requestObject.put("sdk_uid", Long.parseLong(sdkUid));
            requestObject.put("mobile", mobile);
            requestObject.put("sms_request_no", smsRequestNo);
            requestObject.put("sms_code", smsCode);
            requestObject.put("device_id", DalnezoUtil.getInstance().AndroidID);
        } catch (JSONException | NumberFormatException e) {
            LogTools.e("绑定手机号请求参数构造失败：" + e.getMessage());
            new ToastTools().toast(activity, "绑定请求参数错误");
            return;
        }

        // The flag and button change only after the body is built, so the early returns above
        // leave the UI untouched.
        requestInProgress = true;
        confirmButton.setEnabled(false);

        try {
            // Unlike the code request, binding sends the access token as well as the client
            // secret.
            Map<String, String> headers = YmgamehttpUtil.createAuthenticatedHeaders(
                    DalnezoUtil.getInstance().CLIENT_SECRET,
                    accessToken
            );
            LogTools.d("开始请求 SDK-API 绑定手机号");
            bindRequestHandle = YmgamehttpUtil.postJson(
                    DalnezoUtil.getInstance().USER_BIND_PHONE,
                    requestObject.toString(),
                    headers,
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            bindRequestHandle = null;
                            if (finished) {
                                return;
                            }
                            requestInProgress = false;
                            // The button is re-enabled before parsing so every error path below
                            // leaves the user able to retry; on success, finish dismisses the
                            // dialog anyway.
                            confirmButton.setEnabled(true);
                            if (response == null || TextUtils.isEmpty(response.getBody())) {
                                showError("手机号绑定失败，请稍后重试", "服务端响应为空");
                                return;
                            }

                            try {
                                JSONObject bodyObject = new JSONObject(response.getBody());
                                int code = bodyObject.getInt("code");
                                if (code != 0) {
                                    showError(bodyObject.optString("message", "手机号绑定失败"),
                                            "业务状态码=" + code);
                                    return;
                                }

                                JSONObject data = bodyObject.optJSONObject("data");
                                // optLong defaults to -1, which never equals the positive uid, so
                                // a missing sdk_uid fails just like a mismatched one; is_bind must
                                // be explicitly true.
                                if (data == null
                                        || data.optLong("sdk_uid", -1) != Long.parseLong(sdkUid)
                                        || !data.optBoolean("is_bind", false)) {
                                    throw new JSONException("绑定响应缺少有效的绑定状态");
                                }

                                LogTools.d("TapTap 用户手机号绑定成功");
                                new ToastTools().toast(activity, "手机号绑定成功");
                                finish(true);
                            } catch (JSONException | NumberFormatException e) {
                                // A NumberFormatException from re-parsing sdkUid ends up here
                                // alongside malformed JSON.
                                showError("绑定响应格式错误", e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            bindRequestHandle = null;
                            if (finished) {
                                return;
                            }
                            requestInProgress = false;
                            confirmButton.setEnabled(true);
                            showError("手机号绑定失败，请检查网络", safeMessage(exception));
                        }
                    });
        } catch (IllegalArgumentException e) {
            requestInProgress = false;
            confirmButton.setEnabled(true);
            showError("SDK 鉴权参数配置错误", e.getMessage());
        }
    }

    private void startCountDown(long seconds) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Zero or negative seconds skip the timer and restore the button immediately.
        if (seconds <= 0) {
            restoreSendButton();
            return;
        }

        sendCodeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label rounds up so it never shows less time than remains; with 59,400 ms
                // left, (59400 + 999) / 1000 = 60, displayed as "60 秒".
                sendCodeButton.setText(((millisUntilFinished + 999L) / 1000L) + " 秒");
            }

            @Override
            public void onFinish() {
                restoreSendButton();
            }
        };
        countDownTimer.start();
    }

    /**
     * Called on every send failure and when the timer ends; it leaves requestInProgress alone,
     * since callers reset that themselves.
     */
    private void restoreSendButton() {
        sendCodeButton.setText("获取验证码");
        sendCodeButton.setEnabled(true);
    }

    /**
     * Tears down like finish but skips the callback, for a caller abandoning the session that
     * wants no result.
     */
    public void discardSessionUi() {
        finish(false, false);
    }

    private void finish(boolean bound) {
        finish(bound, true);
    }

    /**
     * A second call returns at once, so the callback fires at most once. The timer and both
     * requests are cancelled and the dialog dismissed before the callback runs, so any UI the
     * callback opens appears after this dialog is gone.
     */
    private void finish(boolean bound, boolean notify) {
        if (finished) {
            return;
        }
        finished = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (smsRequestHandle != null) {
            smsRequestHandle.cancel();
            smsRequestHandle = null;
        }
        if (bindRequestHandle != null) {
            bindRequestHandle.cancel();
            bindRequestHandle = null;
        }
        requestInProgress = false;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (notify && callback != null) {
            callback.onFinished(bound);
        }
    }

    /**
     * The detail goes only to the log, with a placeholder when empty; the user sees only the short
     * message.
     */
    private void showError(String message, String detail) {
        LogTools.e("TapTap 绑定手机号失败：" + (TextUtils.isEmpty(detail) ? "未知原因" : detail));
        new ToastTools().toast(activity, message);
    }

    /**
     * Returns a placeholder when the exception or its message is null or empty, so the logged
     * detail is always readable text.
     */
    private String safeMessage(Exception exception) {
        return exception == null || TextUtils.isEmpty(exception.getMessage())
                ? "未知网络错误" : exception.getMessage();
    }
}

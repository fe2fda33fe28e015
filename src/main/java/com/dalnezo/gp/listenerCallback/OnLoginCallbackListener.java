/*
 * Login outcome: success delivers account, SDK token, channel and token; failure, a message.
 */
package com.dalnezo.gp.listenerCallback;

/**
 * 登录结果监听
 */
public interface OnLoginCallbackListener {
    void onLoginSuccessful(String accountId, String sdkToken, String loginChannel,String token);
    void onLoginFailed(String msg);
}

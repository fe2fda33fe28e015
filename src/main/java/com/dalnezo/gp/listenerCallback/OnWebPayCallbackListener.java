package com.dalnezo.gp.listenerCallback;

/**
 * Result of the web cashier: onWebPaySuccessful when the payment went through, onWebPayFailed
 * with the reason otherwise.
 */
public interface OnWebPayCallbackListener {
    void onWebPaySuccessful(Boolean isSuccess);

    void onWebPayFailed(String errorMessage);
}

package com.dalnezo.gp.listenerCallback;

/**
 * Tells the host whether SDK set-up finished (success) or threw (fail).
 */
public interface OnInitSDKListener {
    void success();

    void fail();
}

/*
 * Callback pair reporting a boolean success flag or error flag.
 */
package com.dalnezo.gp.listenerCallback;

public interface DataCallback {
    void onSuccess(boolean isSuccess);
    void onError(boolean isError);
}

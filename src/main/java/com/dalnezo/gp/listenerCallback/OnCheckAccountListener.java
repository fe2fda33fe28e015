/*
 * Account check outcome: success without data, or failure and error messages.
 */
package com.dalnezo.gp.listenerCallback;

public interface OnCheckAccountListener {
    void success();
    void fail(String msg);
    void error(String msg);
}

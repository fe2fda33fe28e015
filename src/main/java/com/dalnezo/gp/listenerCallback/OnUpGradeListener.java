package com.dalnezo.gp.listenerCallback;

/**
 * Outcome of the game version check: success when it answered, faile when it could not be made
 * or answered with an error.
 */
public interface OnUpGradeListener {
    void success();

    void faile();
}

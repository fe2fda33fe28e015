package com.dalnezo.gp.listenerCallback;

/**
 * Shows or hides whichever overlay a bound service currently holds, without passing the view.
 */
public interface OnFloatLintener {
    void showFt();

    void hideFt();
}

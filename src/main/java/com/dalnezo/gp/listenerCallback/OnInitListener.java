package com.dalnezo.gp.listenerCallback;

import com.dalnezo.gp.DalnezoPay;

/**
 * Hands the SDK the payment object made during initialisation.
 */
public interface OnInitListener {
    void initGooglePay(DalnezoPay ugamePay);
}

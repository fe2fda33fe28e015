package com.dalnezo.gp;

import android.content.Context;

/**
 * The payment object DalnezoUtil.init hands the SDK and DalnezoSDK.getUgamePay() returns to the
 * host. It holds the context it was made with until onDestroy lets go of it, so a destroyed
 * activity is not kept alive through it.
 */
public class DalnezoPay {
    private Context context;

    public DalnezoPay(Context context) {
        this.context = context;
    }

    public void onDestroy() {
        context = null;
    }
}

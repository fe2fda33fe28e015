package com.dalnezo.gp.SdkTool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts for the SDK's dialogs and network callbacks. A toast must be made on the main
 * thread, so a call from any other thread is posted there.
 */
public class ToastTools {
    public void toast(Context context, String message) {
        if (context == null) {
            LogTools.w("提示未显示：Context 为空，内容=" + message);
            return;
        }
        Runnable show = () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}

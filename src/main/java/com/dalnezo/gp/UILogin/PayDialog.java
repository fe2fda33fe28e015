package com.dalnezo.gp.UILogin;

import android.app.Activity;
import android.text.TextUtils;

import com.dalnezo.gp.DalnezoFloatActivity;
import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.PaymentStatusMonitor;
import com.dalnezo.gp.SdkTool.SdkSessionManager;
import com.dalnezo.gp.listenerCallback.OnWebPayCallbackListener;

/**
 * Opens the cashier for one SKU order. The CP order number is registered with the payment
 * monitor first, so the order is still polled and reported when the cashier is closed.
 */
public final class PayDialog {

    public static final int REQUEST_CODE_PAY = 16841;

    private PayDialog() {
    }

    /** Returns true when the cashier started; a rejected call tells the listener why. */
    public static boolean open(Activity activity, String serverId, String roleId, String cpOrderNo,
                               String productSkuId, String productName, OnWebPayCallbackListener listener) {
        String error = null;
        SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            error = "收银台未打开：当前 Activity 不可用";
        } else if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)
                || TextUtils.isEmpty(cpOrderNo) || TextUtils.isEmpty(productSkuId)) {
            error = "收银台未打开：区服、角色、CP 订单号和商品 SKU 不能为空";
        } else if (session == null || !SdkSessionManager.getInstance().isUsable(session)) {
            error = "收银台未打开：请先登录";
        }
        if (error == null) {
            PaymentStatusMonitor.getInstance().track(session, serverId, roleId, cpOrderNo, productSkuId);
            try {
                activity.startActivityForResult(DalnezoFloatActivity.cashierIntent(activity, serverId,
                        roleId, cpOrderNo, productSkuId, productName), REQUEST_CODE_PAY);
                LogTools.i("收银台已打开，CP订单号=" + cpOrderNo);
                return true;
            } catch (RuntimeException e) {
                error = "收银台打开失败：" + e.getMessage();
            }
        }
        LogTools.e(error);
        listener.onWebPayFailed(error);
        return false;
    }
}

package com.dalnezo.gp.listenerCallback;

/**
 * Desc:自定义-谷歌合规化监听器
 */
public interface MyGameComplianceListener {
    /**
     * 谷歌golbal合规化检查结果回调
     */
    void onComplianceResult(int msgCode,String msg);
}

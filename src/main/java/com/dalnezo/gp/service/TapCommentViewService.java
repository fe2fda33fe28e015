/*
 * Bound service that holds one TapCommentView and shows, hides or destroys it for a host. A client
 * binds, receives the binder, and either calls the service through getService or uses the binder's
 * showFt and hideFt. Those two act on the last view passed to showFloat or hideFloat. Destroying
 * the service releases that view.
 */
package com.dalnezo.gp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.listenerCallback.OnFloatLintener;
import com.dalnezo.gp.widget.TapCommentView;

public class TapCommentViewService extends Service {
    private TapCommentView mFloatView;
    @Override
    public IBinder onBind(Intent intent) {
        LogTools.i("评论弹窗服务：宿主绑定服务");
        return new TapCommentViewServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogTools.i("评论弹窗服务：已创建");
    }

    public void showFloat(){
        if (mFloatView != null) {
            mFloatView.show();
        }
    }

    /**
     * A non-null argument replaces the held view before it is shown; a null argument is ignored
     * and the previous view is kept.
     */
    public void showFloat(TapCommentView mFloatView) {
       if (mFloatView == null) {
           return;
       }
       this.mFloatView = mFloatView;
       this.mFloatView.show();
    }

    public void hideFloat(TapCommentView mFloatView) {
        if (mFloatView == null) {
            return;
        }
        this.mFloatView = mFloatView;
        this.mFloatView.hide();
    }
    public void hideFloat(){
        if (mFloatView != null) {
            mFloatView.hide();
        }
    }
    public void destroyFloat(){
        if (mFloatView != null) {
            mFloatView.destroy();
        }
        // Cleared even when already null, so the no-argument show and hide do nothing until a new
        // view is passed.
        mFloatView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogTools.i("评论弹窗服务：已销毁");
        destroyFloat();
    }

    public class TapCommentViewServiceBinder extends Binder implements OnFloatLintener {
        public TapCommentViewService getService() {
            LogTools.k("拿到服务");
            return TapCommentViewService.this;
        }

        @Override
        public void showFt() {
            showFloat();
        }

        @Override
        public void hideFt() {
            hideFloat();
        }
    }
}

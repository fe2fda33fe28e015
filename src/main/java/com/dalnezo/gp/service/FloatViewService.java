/*
 * Holds the one float view a bound host is working with. Through the binder, getService hands out
 * the service for calls that pass a view, while showFt and hideFt act on the view passed last;
 * destroyFloat and onDestroy release it.
 */
package com.dalnezo.gp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.listenerCallback.OnFloatLintener;
import com.dalnezo.gp.widget.FloatView;

/**
 * Bound service that holds at most one user-centre float view. Passing a view to showFloat or
 * hideFloat replaces the held one.
 */
public class FloatViewService extends Service {
    private FloatView mFloatView;

    @Override
    public IBinder onBind(Intent intent) {
        LogTools.i("悬浮窗服务：宿主绑定服务");
        return new FloatViewServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogTools.i("悬浮窗服务：已创建");
    }

    public void showFloat() {
        if (mFloatView != null) {
            mFloatView.show();
        }
    }

    public void showFloat(FloatView mFloatView) {
        if (mFloatView == null) {
            return;
        }
        // Kept before showing, so later showFt, hideFt and destroyFloat act on this view.
        this.mFloatView = mFloatView;
        this.mFloatView.show();
    }

    public void hideFloat(FloatView mFloatView) {
        if (mFloatView == null) {
            return;
        }
        // Hiding also adopts the passed view, so a later showFt shows this one.
        this.mFloatView = mFloatView;
        this.mFloatView.hide();
    }

    public void hideFloat() {
        if (mFloatView != null) {
            mFloatView.hide();
        }
    }

    public void destroyFloat() {
        if (mFloatView != null) {
            mFloatView.destroy();
        }
        // Cleared, so later showFt and hideFt do nothing until a view is passed again.
        mFloatView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogTools.i("悬浮窗服务：已销毁");
        destroyFloat();
    }

    /**
     * Until a view has been passed, showFt and hideFt do nothing.
     */
    public class FloatViewServiceBinder extends Binder implements OnFloatLintener {
        public FloatViewService getService() {
            LogTools.k("拿到悬浮窗服务");
            return FloatViewService.this;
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

/*
 * Floating icon in its own window over an activity; the constructor adds the window hidden, and
 * show() makes it visible. Dragging moves it within the screen, and on release it snaps to the
 * nearer side edge. A tap opens the float activity, with a 700 ms debounce. Eight seconds after it
 * is shown or released, it dims to 70% alpha with a side-specific image, and any touch restores
 * full opacity. destroy() removes the window and the listeners and turns later calls into no-ops.
 */
package com.dalnezo.gp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.DalnezoFloatActivity;
import com.dalnezo.usdklib.R;

public class FloatView extends FrameLayout implements View.OnTouchListener {
    private final Activity activity;
    private final WindowManager windowManager;
    /**
     * One params object is changed in place and pushed by updateWindow; because of the top-left
     * gravity set below, x and y are offsets from the top-left corner.
     */
    private final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    private final ImageView icon;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks destroyed and visibility because it runs after a delay, and the view may have been
     * hidden or destroyed since it was posted.
     */
    private final Runnable dimIcon;
    private final int touchSlop;
    private boolean destroyed;
    private boolean dragging;
    private boolean dockedRight;
    private long lastOpenAt;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private int screenWidth;
    private int screenHeight;

    public FloatView(Activity activity) {
        super(activity);
        this.activity = activity;
        this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        LayoutInflater.from(activity).inflate(R.layout.u_widget_float_view, this, true);
        this.icon = findViewById(R.id.u_float_view_icon_imageView);
        this.dimIcon = () -> {
            if (destroyed || getVisibility() != VISIBLE) return;
            icon.setImageResource(dockedRight ? R.drawable.iiu_float_right : R.drawable.iiu_float_left);
            windowParams.alpha = 0.7f;
            updateWindow();
        };
        icon.setOnTouchListener(this);
        icon.setOnClickListener(v -> {
            long now = SystemClock.elapsedRealtime();
            // Ignores taps on a finishing or destroyed activity and taps within 700 ms of the last
            // successful open; with an open at 1000 ms, a tap at 1500 ms is dropped. The timestamp
            // advances, and the icon hides, only when open returns true.
            if (activity.isFinishing() || activity.isDestroyed() || now - lastOpenAt < 700) return;
            if (DalnezoFloatActivity.open(activity)) {
                lastOpenAt = now;
                hide();
            }
        });
        findViewById(R.id.iv_float_close).setOnClickListener(v -> hide());
        windowParams.format = PixelFormat.RGBA_8888;
        // Neither focusable nor touch-modal, so key input and touches outside the icon still reach
        // the activity.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // Ties this window to the activity's window through the decor view's token.
        windowParams.token = activity.getWindow().getDecorView().getWindowToken();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // x stays 0, so the icon starts at the left edge, halfway down the screen.
        windowParams.y = screenHeight / 2;
        setVisibility(GONE);
        windowManager.addView(this, windowParams);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels a pending dim so the icon stays opaque while it is touched.
                handler.removeCallbacks(dimIcon);
                downX = event.getRawX();
                downY = event.getRawY();
                // Stores the start position; moves are applied as offsets from it.
                startX = windowParams.x;
                startY = windowParams.y;
                dragging = false;
                icon.setImageResource(R.drawable.iiu_float_logo);
                windowParams.alpha = 1f;
                updateWindow();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once movement passes the touch slop, the gesture stays a drag until it ends.
                // With a slop of 8, a move of (5, 5) gives 50 <= 64 and is not a drag, while (6,
                // 6) gives 72 > 64 and is.
                dragging |= dx * dx + dy * dy > touchSlop * touchSlop;
                if (dragging) {
                    // Clamped so the window stays on screen; if the view is wider than the screen,
                    // the upper bound turns negative and max pins x at 0.
                    windowParams.x = Math.max(0, Math.min(screenWidth - getWidth(), startX + (int) dx));
                    windowParams.y = Math.max(0, Math.min(screenHeight - getHeight(), startY + (int) dy));
                    updateWindow();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the side holding the icon's centre. With a screen width of 1080, a view
                // width of 120 and x=500, 560 >= 540, so it docks right at x=960.
                dockedRight = windowParams.x + getWidth() / 2 >= screenWidth / 2;
                windowParams.x = dockedRight ? Math.max(0, screenWidth - getWidth()) : 0;
                updateWindow();
                // A release without a drag counts as a tap and fires the click listener; a cancel
                // never does.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging) {
                    view.performClick();
                }
                // The dim timer restarts only while visible, since the click above may have hidden
                // the icon.
                if (getVisibility() == VISIBLE) handler.postDelayed(dimIcon, 8000);
                return true;
        }
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // After a configuration change, re-docks to the remembered side using the new width and
        // clamps y into the new height.
        windowParams.x = dockedRight ? Math.max(0, screenWidth - getWidth()) : 0;
        windowParams.y = Math.max(0, Math.min(screenHeight - getHeight(), windowParams.y));
        updateWindow();
    }

    private void updateWindow() {
        // Skips the update after destroy or before attachment, since the window manager rejects
        // updates for a view that is not attached.
        if (!destroyed && isAttachedToWindow()) {
            windowManager.updateViewLayout(this, windowParams);
        }
    }

    /**
     * Hides the icon but keeps its window, so show() can reuse it.
     */
    public void hide() {
        handler.removeCallbacks(dimIcon);
        setVisibility(GONE);
    }

    public void show() {
        if (destroyed) return;
        icon.setImageResource(R.drawable.iiu_float_logo);
        windowParams.alpha = 1f;
        setVisibility(VISIBLE);
        updateWindow();
        handler.removeCallbacks(dimIcon);
        handler.postDelayed(dimIcon, 8000);
    }

    public void destroy() {
        if (destroyed) return;
        hide();
        // Set after hide() and before removal, so a later dim run or updateWindow call does
        // nothing.
        destroyed = true;
        if (isAttachedToWindow()) windowManager.removeView(this);
        icon.setOnTouchListener(null);
        icon.setOnClickListener(null);
        LogTools.d("用户中心悬浮入口已释放");
    }
}

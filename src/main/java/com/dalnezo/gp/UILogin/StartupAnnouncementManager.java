/*
 * Queries the startup announcement endpoint after a login click, shows any enabled blocking
 * announcement in a dialog, and keeps re-querying it until the server turns it off, it expires, or
 * the host releases it. The public entry points run their work on the main thread by posting it to
 * mainHandler when called from another thread. Each query cycle is tagged with flowId, and
 * releaseOnMainThread increments it, so HTTP callbacks and delayed tasks from an earlier cycle see
 * a mismatch and do nothing. A usable response shows or updates the dialog and schedules a refresh
 * and an expiry close. A failure keeps an already showing dialog and retries, and otherwise ends
 * the cycle.
 */
package com.dalnezo.gp.UILogin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK-API 6.1 开服公告管理器。
 *
 * 该类封装开服公告接口调用、公告解析、弹窗展示、定时刷新和公告失效关闭逻辑。
 * 公告展示依赖 Android Activity。
 */
public final class StartupAnnouncementManager {

    // 默认刷新间隔使用秒为单位。
    private static final int DEFAULT_REFRESH_INTERVAL_SECONDS = 30;
    /**
     * Bounds used by normalizeRefreshInterval to clamp the server's refresh interval, in seconds.
     */
    private static final int MINIMUM_REFRESH_INTERVAL_SECONDS = 5;
    private static final int MAXIMUM_REFRESH_INTERVAL_SECONDS = 300;
    /**
     * Sentinels returned by parseExpirationTime: zero means no expiry was given, and minus one
     * means expire_at could not be parsed.
     */
    private static final long NO_EXPIRATION_TIME = 0L;
    private static final long INVALID_EXPIRATION_TIME = -1L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private StartupAnnouncementDialog dialog;

    /**
     * Generation counter for query cycles; a request, callback or task acts only while the id it
     * captured still equals this field.
     */
    private int flowId;
    private int refreshIntervalSeconds = DEFAULT_REFRESH_INTERVAL_SECONDS;

    private YmgamehttpUtil.RequestHandle requestHandle;
    private Runnable refreshTask;
    private Runnable expirationTask;

    /**
     * 在用户点击登录按钮后查询开服公告。
     */
    public void checkAfterLoginClicked(Activity targetActivity) {
        if (targetActivity == null) {
            LogTools.e("开服公告未查询：Activity 不能为空");
            return;
        }

        // Releasing first discards any earlier cycle's request, timers and dialog before the new
        // cycle begins.
        Runnable action = () -> {
            releaseOnMainThread();
            if (!isActivityAvailable(targetActivity)) {
                LogTools.w("开服公告未查询：当前 Activity 已结束");
                return;
            }

            activity = targetActivity;
            // The release above has already incremented flowId, so the new cycle gets a fresh id.
            // For example, 3 becomes 4 on release and then 5 here.
            int currentFlowId = ++flowId;
            requestAnnouncement(currentFlowId);
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /** 释放当前公告查询流程、定时器和弹窗。非主线程调用时会投递到主线程执行。 */
    public void release() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseOnMainThread();
        } else {
            mainHandler.post(this::releaseOnMainThread);
        }
    }

    private void requestAnnouncement(int currentFlowId) {
        // A refresh task from a superseded cycle stops here without sending a request.
        if (currentFlowId != flowId) {
            return;
        }
        if (!isActivityAvailable(activity)) {
            releaseOnMainThread();
            return;
        }

        DalnezoUtil config = DalnezoUtil.getInstance();
        // The request needs both the endpoint and the client secret; if either is missing, the
        // whole cycle ends.
        if (TextUtils.isEmpty(config.STARTUP_ANNOUNCEMENT) || TextUtils.isEmpty(config.CLIENT_SECRET)) {
            LogTools.e("开服公告未查询：接口地址或客户端密钥未配置");
            releaseOnMainThread();
            return;
        }

        LogTools.d("开始查询 SDK-API 6.1 开服公告");
        // The handle is kept so that releaseOnMainThread can cancel a request that is still in
        // flight.
        requestHandle = YmgamehttpUtil.getJson(
                config.STARTUP_ANNOUNCEMENT,
                YmgamehttpUtil.createClientHeaders(config.CLIENT_SECRET),
                new YmgamehttpUtil.HttpCallback() {
                    @Override
                    public void onResponse(YmgamehttpUtil.HttpResponse response) {
                        // Callbacks from a superseded cycle return before touching requestHandle,
                        // which may already belong to a newer request.
                        if (currentFlowId != flowId) {
                            return;
                        }
                        requestHandle = null;
                        handleResponse(response, currentFlowId);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (currentFlowId != flowId) {
                            return;
                        }
                        requestHandle = null;
                        String message = e == null || TextUtils.isEmpty(e.getMessage())
                                ? "未知网络错误"
                                : e.getMessage();
                        LogTools.e("开服公告查询失败：" + message);
                        keepExistingAnnouncementAndRetry(currentFlowId);
                    }
                }
        );
    }

    private void handleResponse(YmgamehttpUtil.HttpResponse response, int currentFlowId) {
        if (response == null || TextUtils.isEmpty(response.getBody())) {
            LogTools.e("开服公告查询失败：服务端响应为空");
            keepExistingAnnouncementAndRetry(currentFlowId);
            return;
        }

        try {
            JSONObject root = response.getJsonBody();
            // A body with no code field defaults to -1, so it is treated as a business failure.
            int businessStatus = root.optInt("code", -1);
            String requestId = root.optString("request_id", "无");
            if (!response.isSuccessful() || businessStatus != 0) {
                LogTools.e("开服公告查询失败：HTTP 状态码="
                        + response.getStatusCode() + "，业务状态码=" + businessStatus
                        + "，请求标识=" + requestId);
                keepExistingAnnouncementAndRetry(currentFlowId);
                return;
            }

            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                throw new JSONException("data 字段缺失");
            }

            // The interval is clamped, so 2 becomes 5, 600 becomes 300, and a missing value gives
            // 30.
            refreshIntervalSeconds = normalizeRefreshInterval(data.optInt(
                    "refresh_interval_seconds",
                    DEFAULT_REFRESH_INTERVAL_SECONDS
            ));

            JSONObject announcement = data.optJSONObject("announcement");
            boolean enabled = data.optBoolean("enabled", false);
            boolean blocking = data.optBoolean("blocking", false);
            // All three conditions are required to show the announcement. Otherwise any showing
            // dialog is closed and no further refresh is scheduled.
            if (!enabled || !blocking || announcement == null) {
                LogTools.d("SDK-API 6.1 当前没有需要阻塞展示的开服公告");
                releaseOnMainThread();
                return;
            }

            String title = announcement.optString("title", "").trim();
            String content = announcement.optString("content", "").trim();
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                // Throwing here sends the case to the catch block, which retries if a dialog is
                // showing and otherwise releases.
                throw new JSONException("公告标题或公告内容为空");
            }

            String expireAt = announcement.optString("expire_at", "").trim();
            long expirationTime = parseExpirationTime(announcement);
            if (expirationTime == INVALID_EXPIRATION_TIME) {
                LogTools.e("开服公告未展示：服务端 expire_at 时间格式无效");
                keepExistingAnnouncementAndRetry(currentFlowId);
                return;
            }

            // A time that has already passed closes the announcement instead of showing it.
            if (expirationTime != NO_EXPIRATION_TIME && expirationTime <= System.currentTimeMillis()) {
                LogTools.d("开服公告已到失效时间，不再展示");
                releaseOnMainThread();
                return;
            }

            // showOrUpdateDialog may release the cycle when it fails, and the flowId check also
            // stops scheduling for a cycle that was released in the meantime.
            if (!showOrUpdateDialog(title, content) || currentFlowId != flowId) {
                return;
            }

            // 只有公告已实际展示后才启动失效任务和刷新任务。
            scheduleExpiration(expirationTime, currentFlowId);
            scheduleRefresh(currentFlowId);

            if (expirationTime == NO_EXPIRATION_TIME) {
                LogTools.w("开服公告未设置失效时间，将等待服务端关闭公告");
            } else {
                // Adding 999 before dividing rounds up, so 1500 ms remaining is logged as 2
                // seconds.
                long remainingSeconds = Math.max(0L, (expirationTime - System.currentTimeMillis() + 999L) / 1000L);
                LogTools.d("开服公告失效任务已设置：服务端失效时间=" + expireAt
                        + "，按设备时区=" + TimeZone.getDefault().getID() + " 解析，剩余秒数=" + remainingSeconds);
            }
            LogTools.d("开服公告已全屏阻塞展示，请求标识=" + requestId);
        } catch (JSONException exception) {
            LogTools.e("开服公告响应解析失败：" + exception.getMessage());
            keepExistingAnnouncementAndRetry(currentFlowId);
        }
    }

    /**
     * An existing dialog is reused, so each refresh updates the same window instead of opening
     * another one.
     */
    private boolean showOrUpdateDialog(String title, String content) {
        if (!isActivityAvailable(activity)) {
            releaseOnMainThread();
            return false;
        }

        try {
            if (dialog == null) {
                dialog = new StartupAnnouncementDialog(activity);
            }
            dialog.updateContent(title, content);
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return true;
        } catch (RuntimeException exception) {
            LogTools.e("开服公告弹窗显示失败：" + exception.getMessage());
            releaseOnMainThread();
            return false;
        }
    }

    /**
     * Used by every failure path in the query, response and parsing steps.
     */
    private void keepExistingAnnouncementAndRetry(int currentFlowId) {
        // 刷新失败时已展示的公告保持现状并等待下一次刷新，未展示时释放当前流程。
        if (dialog != null && dialog.isShowing()) {
            scheduleRefresh(currentFlowId);
        } else {
            releaseOnMainThread();
        }
    }

    /**
     * Only one refresh is pending at a time, because any earlier one is removed before the new one
     * is posted.
     */
    private void scheduleRefresh(int currentFlowId) {
        if (refreshTask != null) {
            mainHandler.removeCallbacks(refreshTask);
        }
        refreshTask = () -> {
            // The reference is cleared before the request runs, so a later release does not try to
            // remove a task that has already run.
            refreshTask = null;
            requestAnnouncement(currentFlowId);
        };
        // The multiplication uses a long, so 30 seconds gives 30000 ms.
        mainHandler.postDelayed(refreshTask, refreshIntervalSeconds * 1000L);
    }

    /**
     * The previous expiry timer is always dropped, so a changed or removed expire_at from a
     * refresh replaces the old deadline.
     */
    private void scheduleExpiration(long expirationTime, int currentFlowId) {
        if (expirationTask != null) {
            mainHandler.removeCallbacks(expirationTask);
            expirationTask = null;
        }
        if (expirationTime == NO_EXPIRATION_TIME) {
            return;
        }

        expirationTask = () -> {
            expirationTask = null;
            // An expiry task from a superseded cycle must not close a newer cycle's dialog.
            if (currentFlowId != flowId) {
                return;
            }
            LogTools.d("开服公告已到失效时间，自动关闭全屏弹窗");
            releaseOnMainThread();
        };
        // A deadline that has already passed gives a delay of zero, so the close runs on the next
        // loop pass.
        long delayMillis = Math.max(0L, expirationTime - System.currentTimeMillis());
        mainHandler.postDelayed(expirationTask, delayMillis);
    }

    /**
     * Returns epoch milliseconds. A missing, null or blank value counts as no expiry, and text
     * that does not match the pattern returns the invalid sentinel.
     */
    private long parseExpirationTime(JSONObject announcement) {
        if (announcement.isNull("expire_at")) {
            return NO_EXPIRATION_TIME;
        }

        String expireAt = announcement.optString("expire_at", "").trim();
        if (TextUtils.isEmpty(expireAt)) {
            return NO_EXPIRATION_TIME;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        formatter.setLenient(false);
        // 时间字符串不包含时区信息，按设备当前时区解析。
        formatter.setTimeZone(TimeZone.getDefault());
        try {
            return formatter.parse(expireAt).getTime();
        } catch (ParseException ignored) {
            return INVALID_EXPIRATION_TIME;
        }
    }

    private int normalizeRefreshInterval(int intervalSeconds) {
        return Math.max(MINIMUM_REFRESH_INTERVAL_SECONDS, Math.min(MAXIMUM_REFRESH_INTERVAL_SECONDS, intervalSeconds));
    }

    /**
     * A finishing or destroyed Activity cannot host the dialog.
     */
    private boolean isActivityAvailable(Activity targetActivity) {
        return targetActivity != null && !targetActivity.isFinishing() && !targetActivity.isDestroyed();
    }

    private void releaseOnMainThread() {
        // Incrementing flowId first invalidates every outstanding callback and task before the
        // state they rely on is cleared.
        flowId++;

        if (requestHandle != null) {
            requestHandle.cancel();
            requestHandle = null;
        }
        if (refreshTask != null) {
            mainHandler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        if (expirationTask != null) {
            mainHandler.removeCallbacks(expirationTask);
            expirationTask = null;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        activity = null;
        // The interval is reset so that the next cycle starts from the default until a response
        // supplies a new value.
        refreshIntervalSeconds = DEFAULT_REFRESH_INTERVAL_SECONDS;
    }
}

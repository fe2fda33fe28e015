/*
 * Keeps pending payment orders as JSON records in SharedPreferences and, while the app is in the
 * foreground, polls a payment-status endpoint for them one order at a time on the main looper. A
 * paid result is handed to a TapPurchaseReporter queue, which is flushed with its own retry
 * budget. track stores a record, poll picks the first due record, and query sends the request. The
 * response callback writes the next allowed time into nextQueries and calls resume again, so there
 * is at most one request in flight. A generation counter that pause increments makes responses
 * from cancelled requests be ignored, and activity lifecycle callbacks switch polling on and off.
 */
package com.dalnezo.gp.SdkTool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Polls order status and queues server-confirmed paid orders for TapTap purchase reporting. */
public final class PaymentStatusMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Delay used after a 403 or 422 reply, or after an order reaches a final state.
     */
    private static final long POLL_MS = 3000L;
    /**
     * Base for failureRetryDelay, which doubles it per consecutive failure up to 60 s.
     */
    private static final long FIRST_RETRY_MS = 15_000L;
    /**
     * A fourth consecutive failure blocks that query, or stops report flushing, until the failure
     * budget is reset.
     */
    private static final int MAX_FAILURE_RETRIES = 3;
    private static final PaymentStatusMonitor INSTANCE = new PaymentStatusMonitor();

    /**
     * The handler runs on the main looper, so pollTask and backgroundTask always run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a record key to the elapsedRealtime at which it may be queried again; a key that is
     * absent counts as due now.
     */
    private final Map<String, Long> nextQueries = new HashMap<>();
    /**
     * Keys that poll skips until onSessionReady, a return to the foreground or release clears this
     * set.
     */
    private final Set<String> blocked = new HashSet<>();
    private final Set<Activity> resumedActivities = new HashSet<>();
    private final Runnable pollTask = this::poll;
    /**
     * Posted 700 ms after any activity pauses; if no activity has resumed by then, polling stops
     * as a move to the background.
     */
    private final Runnable backgroundTask = () -> { if (resumedActivities.isEmpty()) { foreground = false; pause(); } };
    private Application application;
    private SharedPreferences preferences;
    private TapPurchaseReporter reporter;
    /**
     * Non-null while a status request is outstanding; both poll and resume return early while it
     * is set.
     */
    private YmgamehttpUtil.RequestHandle request;
    /**
     * Game id and channel code; used as the key prefix and matched against each stored record, so
     * records from another configuration are ignored.
     */
    private String scope;
    private String statusUrl;
    private boolean foreground;
    /**
     * Incremented by pause; each request captures the value and its callback is dropped if the
     * value has changed since.
     */
    private long generation;
    /**
     * Counts consecutive flush calls that returned true; nextReportAt is the elapsedRealtime
     * before which no flush is tried.
     */
    private int reportFailures;
    private long nextReportAt;

    private PaymentStatusMonitor() {}
    public static PaymentStatusMonitor getInstance() { return INSTANCE; }

    /**
     * Only the first call has an effect. A Context that is an Activity is counted as resumed, so
     * polling can start before any lifecycle callback arrives.
     */
    public void initialize(Context context) {
        if (application != null) return;
        application = (Application) context.getApplicationContext();
        preferences = application.getSharedPreferences("sdk_payment_queries", Context.MODE_PRIVATE);
        reporter = new TapPurchaseReporter(application);
        scope = DalnezoUtil.getDatainfo(context, "UGAME_ID") + ":" + DalnezoUtil.getDatainfo(context, "UGAME_CHANNEL_CODE");
        statusUrl = DalnezoUtil.getPaymentStatusApiUrl(context);
        foreground = context instanceof Activity;
        if (foreground) resumedActivities.add((Activity) context);
        application.registerActivityLifecycleCallbacks(this);
        onSessionReady();
    }

    /**
     * Requires a usable session. It cancels any request, drops blocks and schedules, restores the
     * failure budgets, binds the reporter to the uid and starts polling again.
     */
    public void onSessionReady() {
        if (application == null) return;
        SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
        if (session == null || !SdkSessionManager.getInstance().isUsable(session)) return;
        pause();
        blocked.clear();
        nextQueries.clear();
        resetFailureBudget();
        reporter.setAccount(session.uid);
        resume();
    }

    /**
     * The key is scope:uid:cpOrderNo. A new order is stored as a fresh record. An order that is
     * already stored is accepted only if its server, role and sku are unchanged; its suspension
     * and failure counters are then cleared so it is queried at once.
     */
    public void track(SdkSessionManager.Snapshot session, String serverId, String roleId,
                      String cpOrderNo, String sku) {
        if (application == null || !SdkSessionManager.getInstance().isCurrent(session)
                || !SdkSessionManager.getInstance().isUsable(session)) return;
        String key = scope + ":" + session.uid + ":" + cpOrderNo;
        // Older not_created records of the same user are suspended before this order is written;
        // activeKey keeps this order itself from being suspended.
        suspendUncreatedAttempts(key, session.uid);
        if (!preferences.contains(key)) {
            try {
                JSONObject record = new JSONObject()
                        .put("scope", scope).put("uid", session.uid)
                        .put("server_id", serverId).put("role_id", roleId)
                        .put("cp_order_no", cpOrderNo).put("sku", sku)
                        .put("tracked_at", System.currentTimeMillis());
                // commit is synchronous; if the write fails, nothing is tracked and polling is not
                // restarted.
                if (!preferences.edit().putString(key, record.toString()).commit()) {
                    LogTools.e("支付查询登记失败：本地记录未保存");
                    return;
                }
                LogTools.i("已登记 CP 订单独立查询，关闭收银台不会停止查询");
            } catch (JSONException exception) {
                LogTools.e("支付查询登记失败：参数格式错误");
                return;
            }
        } else {
            try {
                JSONObject current = new JSONObject(preferences.getString(key, ""));
                if (!serverId.equals(current.getString("server_id"))
                        || !roleId.equals(current.getString("role_id"))
                        || !sku.equals(current.getString("sku"))) {
                    LogTools.e("支付查询登记被拒绝：相同 CP 单号不能更换角色或商品，CP订单号=" + cpOrderNo);
                    return;
                }
                // Clearing these fields gives a record that was suspended or blocked for failures
                // a fresh start.
                current.remove("query_suspended");
                current.remove("query_attempts");
                current.remove("consecutive_failures");
                preferences.edit().putString(key, current.toString()).commit();
                blocked.remove(key);
                nextQueries.remove(key);
            } catch (JSONException exception) {
                LogTools.e("支付查询登记失败：已有订单记录损坏");
                return;
            }
        }
        resume();
    }

    /**
     * Marks each other record of this scope and uid whose last status is not_created as
     * query_suspended, and drops its schedule. poll skips such records until track is called again
     * for the same order. Corrupt records are logged and left as they are, and the edits are saved
     * in one commit.
     */
    private void suspendUncreatedAttempts(String activeKey, String uid) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (activeKey.equals(key)) continue;
            try {
                JSONObject record = new JSONObject(preferences.getString(key, ""));
                if (scope.equals(record.optString("scope")) && uid.equals(record.optString("uid"))
                        && "not_created".equals(record.optString("last_status"))
                        && !record.optBoolean("query_suspended")) {
                    record.put("query_suspended", true);
                    editor.putString(key, record.toString());
                    nextQueries.remove(key);
                    LogTools.i("新支付已登记，暂停旧的未创建订单查询：CP订单号=" + record.optString("cp_order_no"));
                }
            } catch (JSONException exception) { LogTools.w("检查旧支付尝试时发现损坏记录，跳过该记录"); }
        }
        editor.commit();
    }

    /**
     * Incrementing generation first makes any callback from the cancelled request fail isCurrent.
     */
    public void pause() {
        generation++;
        handler.removeCallbacks(pollTask);
        YmgamehttpUtil.RequestHandle current = request;
        if (current != null) current.cancel();
        request = null;
    }

    /**
     * Posts poll instead of calling it; removing the pending pollTask first keeps at most one
     * queued.
     */
    public void resume() {
        if (application == null || !foreground || request != null) return;
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    /**
     * Stored records remain in preferences, and because application becomes null, initialize can
     * run again.
     */
    public void release() {
        pause();
        handler.removeCallbacks(backgroundTask);
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        application = null; reporter = null; resumedActivities.clear();
        nextQueries.clear(); blocked.clear(); foreground = false;
    }

    /**
     * Each call may first flush the report queue, then starts at most one query, the first
     * eligible record in preferences order. If no record is due, it reschedules itself for the
     * earliest pending query time or report retry; if there is neither, it stops until something
     * calls resume.
     */
    private void poll() {
        if (application == null || !foreground || request != null) return;
        SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
        if (session == null || !SdkSessionManager.getInstance().isUsable(session)) return;
        long now = SystemClock.elapsedRealtime();
        long nextAt = Long.MAX_VALUE;
        // Worked example: when flush returns true at time t, reportFailures becomes 1 and the next
        // try is at t+15 s, then 30 s, then 60 s. The fourth true result makes it 4, which
        // disables flushing until resetFailureBudget.
        if (reportFailures <= MAX_FAILURE_RETRIES && nextReportAt <= now) {
            if (reporter.flush(scope)) {
                reportFailures++;
                if (reportFailures <= MAX_FAILURE_RETRIES) nextReportAt = now + failureRetryDelay(reportFailures);
                else LogTools.w("TapTap 充值提交已重试 3 次，保留队列等待恢复前台或重新登录");
            }
            else { reportFailures = 0; nextReportAt = Long.MAX_VALUE; }
        }
        // A report retry is a wake-up reason only while retries remain.
        if (reportFailures > 0 && reportFailures <= MAX_FAILURE_RETRIES) nextAt = Math.min(nextAt, nextReportAt);
        for (String key : preferences.getAll().keySet()) {
            if (blocked.contains(key)) continue;
            try {
                JSONObject record = new JSONObject(preferences.getString(key, ""));
                if (record.optBoolean("query_suspended") || !scope.equals(record.optString("scope", ""))
                        || !session.uid.equals(record.optString("uid", ""))) continue;
                // A record that already used up its retries, possibly in an earlier run, is
                // blocked without a request.
                if (record.optInt("consecutive_failures", 0) > MAX_FAILURE_RETRIES) {
                    blocked.add(key);
                    LogTools.w("支付状态连续失败且已重试 3 次，保留订单等待恢复：CP订单号="
                            + record.optString("cp_order_no"));
                    continue;
                }
                long readyAt = nextQueries.containsKey(key) ? nextQueries.get(key) : 0L;
                if (readyAt > now) {
                    nextAt = Math.min(nextAt, readyAt);
                    continue;
                }
                // If building the request throws, only this key is blocked and poll is posted
                // again so the other records still get a turn.
                try {
                    query(key, record, session);
                } catch (RuntimeException exception) {
                    blocked.add(key);
                    LogTools.e("支付查询配置无效，暂停该单：" + exception.getClass().getSimpleName());
                    resume();
                }
                // Only one query per pass; the next pass comes from the callback's resume.
                return;
            } catch (JSONException exception) { blocked.add(key); LogTools.e("支付查询记录损坏，已暂停该记录"); }
        }
        // The delay is kept at least 1 ms.
        if (nextAt != Long.MAX_VALUE) handler.postDelayed(pollTask, Math.max(1L, nextAt - now));
    }

    /**
     * Drops the query_attempts field and saves the record before sending; if the save fails, the
     * order is blocked and poll moves on.
     */
    private void query(String key, JSONObject record, SdkSessionManager.Snapshot session) {
        record.remove("query_attempts");
        if (!preferences.edit().putString(key, record.toString()).commit()) {
            blocked.add(key); LogTools.e("支付状态查询记录保存失败，已暂停该订单"); resume(); return;
        }
        final long expectedGeneration = generation;
        LogTools.i("支付状态轮询开始：CP订单号=" + record.optString("cp_order_no")
                + "，连续失败次数=" + record.optInt("consecutive_failures", 0));
        request = YmgamehttpUtil.getJson(statusUrl,
                Collections.singletonMap("cp_order_no", record.optString("cp_order_no")),
                YmgamehttpUtil.createAuthenticatedHeaders(DalnezoUtil.getInstance().CLIENT_SECRET, session.accessToken),
                new YmgamehttpUtil.HttpCallback() {
                    @Override public void onResponse(YmgamehttpUtil.HttpResponse response) {
                        // A response that is stale, or belongs to a session that is no longer
                        // current, is ignored.
                        if (!isCurrent(expectedGeneration, session)) return;
                        request = null; long delay;
                        try {
                            int status = response.getStatusCode();
                            // 401 stops all polling with no retry scheduled; it starts again only
                            // through a later resume, onSessionReady or return to the foreground.
                            if (status == 401) { pause(); return; }
                            // 404 means the order is not created yet. The newest tracked record of
                            // the same user is found, and every other not_created record is
                            // suspended, including this one if a newer order exists.
                            if (status == 404) {
                                record.remove("consecutive_failures");
                                record.put("last_status", "not_created");
                                preferences.edit().putString(key, record.toString()).commit();
                                String authoritative = key; long authoritativeAt = record.optLong("tracked_at");
                                for (String candidate : preferences.getAll().keySet()) {
                                    JSONObject candidateRecord = new JSONObject(preferences.getString(candidate, ""));
                                    if (!scope.equals(candidateRecord.optString("scope")) || !session.uid.equals(candidateRecord.optString("uid"))) continue;
                                    if (candidateRecord.optLong("tracked_at") > authoritativeAt) {
                                        authoritative = candidate; authoritativeAt = candidateRecord.optLong("tracked_at");
                                    }
                                }
                                suspendUncreatedAttempts(authoritative, session.uid);
                                delay = retryDelay(record);
                            }
                            else if (status == 403 || status == 422) {
                                // Rejected orders stay blocked until the budget is reset; poll
                                // skips them despite the delay.
                                blocked.add(key); LogTools.e("支付状态查询被拒绝，已暂停该单：HTTP=" + status); delay = POLL_MS;
                            }
                            else if (!response.isSuccessful()) delay = recordQueryFailure(key, record, "HTTP=" + status);
                            else {
                                JSONObject body = response.getJsonBody();
                                // A body code other than 0 goes to the catch below and counts as a
                                // query failure.
                                if (body.optInt("code", -1) != 0) throw new JSONException("支付查询业务失败");
                                JSONObject data = body.getJSONObject("data");
                                // The reply must echo the registered order, server, role and sku,
                                // or it is treated as a failure.
                                validateContext(record, data);
                                String paymentStatus = data.getString("payment_status");
                                if (!"success".equals(paymentStatus) && !"failed".equals(paymentStatus)
                                        && !"closed".equals(paymentStatus) && !"pending".equals(paymentStatus)
                                        && !"processing".equals(paymentStatus)) throw new JSONException("未知支付状态");
                                // An invalid paid payload throws here, before anything is saved,
                                // and counts as a failure.
                                if ("success".equals(paymentStatus)) TapPurchaseReporter.validatePaidOrder(data);
                                // For success the failure count is kept, because a failed enqueue
                                // below adds to it.
                                if (!"success".equals(paymentStatus)) record.remove("consecutive_failures");
                                record.put("last_status", paymentStatus);
                                LogTools.i("支付状态轮询结果：CP订单号=" + record.optString("cp_order_no")
                                        + "，支付状态=" + paymentStatus);
                                preferences.edit().putString(key, record.toString()).commit();
                                if ("success".equals(paymentStatus)) {
                                    // If enqueue fails, the record stays with last_status success
                                    // and is queried again after backoff.
                                    if (!reporter.enqueue(scope, session.uid, data)) {
                                        delay = recordQueryFailure(key, record, "充值队列保存失败");
                                    } else {
                                        preferences.edit().remove(key).commit(); nextQueries.remove(key);
                                        // Makes the next poll flush at once unless a report
                                        // backoff is in progress.
                                        if (reportFailures == 0) nextReportAt = 0L;
                                        LogTools.i("服务端确认订单已支付，已保存 TapTap 充值队列，结束该单查询"); delay = POLL_MS;
                                    }
                                }
                                else if ("failed".equals(paymentStatus) || "closed".equals(paymentStatus)) {
                                    preferences.edit().remove(key).commit(); nextQueries.remove(key);
                                    LogTools.i("服务端确认订单支付失败或关闭，结束该单查询"); delay = POLL_MS;
                                }
                                else {
                                    if (!"pending".equals(paymentStatus) && !"processing".equals(paymentStatus)) throw new JSONException("未知支付状态");
                                    // The server hint is clamped to 15–300 s: 5 gives 15 s, 120
                                    // gives 120 s and 900 gives 300 s; a missing hint gives 15 s.
                                    delay = Math.max(15, Math.min(300, data.optLong("next_poll_after_seconds", 15L))) * 1000L;
                                    LogTools.d("订单尚未支付完成，继续独立查询");
                                }
                            }
                        } catch (JSONException | RuntimeException exception) {
                            delay = recordQueryFailure(key, record, exception.getClass().getSimpleName());
                        }
                        nextQueries.put(key, SystemClock.elapsedRealtime() + delay);
                        resume();
                    }

                    // A transport error consumes one retry, like a non-2xx reply.
                    @Override public void onFailure(Exception exception) {
                        if (!isCurrent(expectedGeneration, session)) return;
                        request = null; long delay = recordQueryFailure(key, record, "网络异常");
                        nextQueries.put(key, SystemClock.elapsedRealtime() + delay); resume();
                    }
                });
    }

    /**
     * failureCount 1→15 s, 2→30 s, 3→60 s; 4 or more stays at 60 s, and 0 or less gives 15 s.
     */
    static long failureRetryDelay(int failureCount) {
        return FIRST_RETRY_MS << Math.max(0, Math.min(MAX_FAILURE_RETRIES - 1, failureCount - 1));
    }

    /**
     * Increments and saves consecutive_failures. A count above the limit blocks the key and
     * returns 0; the key is then skipped until the budget is reset. If the save fails, the key is
     * blocked but the delay is still returned.
     */
    private long recordQueryFailure(String key, JSONObject record, String reason) {
        int count = record.optInt("consecutive_failures", 0) + 1;
        try {
            record.put("consecutive_failures", count);
            if (!preferences.edit().putString(key, record.toString()).commit()) {
                blocked.add(key); LogTools.e("支付重试状态保存失败，暂停该单");
            }
        } catch (JSONException exception) { blocked.add(key); }
        if (count > MAX_FAILURE_RETRIES) {
            blocked.add(key);
            LogTools.w("支付查询已重试 3 次仍失败，保留订单等待恢复：CP订单号="
                    + record.optString("cp_order_no") + "，原因=" + reason);
            return 0L;
        }
        long delay = failureRetryDelay(count);
        LogTools.w("支付查询失败，将在 " + (delay / 1000L) + " 秒后执行第 "
                + count + " 次重试：CP订单号=" + record.optString("cp_order_no") + "，原因=" + reason);
        return delay;
    }

    /**
     * Clears the failure counters of all records for the current user and re-enables report
     * flushing at once. Without a session, nothing changes.
     */
    private void resetFailureBudget() {
        SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
        if (session == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            try {
                JSONObject record = new JSONObject(preferences.getString(key, ""));
                if (scope.equals(record.optString("scope")) && session.uid.equals(record.optString("uid"))) {
                    record.remove("consecutive_failures");
                    record.remove("query_attempts");
                    editor.putString(key, record.toString());
                }
            } catch (JSONException exception) { LogTools.w("恢复支付查询时跳过损坏记录"); }
        }
        editor.commit(); reportFailures = 0; nextReportAt = 0L;
    }

    /**
     * True only if the monitor is still initialized, no pause happened since the request, and the
     * session is both current and usable.
     */
    private boolean isCurrent(long expectedGeneration, SdkSessionManager.Snapshot session) {
        return application != null && generation == expectedGeneration
                && SdkSessionManager.getInstance().isCurrent(session)
                && SdkSessionManager.getInstance().isUsable(session);
    }

    /**
     * Each of the four fields must be present in both objects and equal as strings; otherwise
     * JSONException.
     */
    static void validateContext(JSONObject requested, JSONObject data) throws JSONException {
        for (String name : new String[]{"cp_order_no", "server_id", "role_id", "sku"})
            if (!requested.getString(name).equals(data.getString(name)))
                throw new JSONException("订单查询响应与登记的 " + name + " 不一致");
    }

    /**
     * Backoff grows with order age: under 2 min gives 15 s, for example 5 min gives 60 s, and 2 h
     * or more gives 5 min. A missing tracked_at counts as age since the epoch, so it gives 5 min.
     */
    static long retryDelay(JSONObject record) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - record.optLong("tracked_at"));
        if (elapsed >= 7_200_000L) return 300_000L;
        if (elapsed >= 120_000L) return 60_000L;
        return 15_000L;
    }

    /**
     * Coming back from the background clears blocks, schedules and failure budgets, so every order
     * is tried again.
     */
    @Override public void onActivityResumed(Activity activity) {
        resumedActivities.add(activity);
        handler.removeCallbacks(backgroundTask);
        if (!foreground && application != null) { blocked.clear(); nextQueries.clear(); resetFailureBudget(); }
        foreground = true;
        resume();
    }
    /**
     * The 700 ms grace lets the next activity resume during a switch between activities without
     * stopping polling.
     */
    @Override public void onActivityPaused(Activity activity) {
        resumedActivities.remove(activity); handler.removeCallbacks(backgroundTask);
        handler.postDelayed(backgroundTask, 700L);
    }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    /**
     * Removal here also keeps a destroyed activity from leaving the set non-empty.
     */
    @Override public void onActivityDestroyed(Activity activity) { resumedActivities.remove(activity); }
}

/*
 * Holds the one current login as an immutable Snapshot with a fresh local version, and ties every
 * request, cancellable task, page credential and validation to the snapshot it was made under, so
 * that work from an older login is refused or cancelled once the current login moves on. A login
 * first takes an attempt number, then activate clears the old session's tasks and WebView state
 * before it publishes and saves the new snapshot. invalidate, logout and release tear the session
 * down through stopResources, finishValidation and SessionWebViewState, and cleanupPending blocks
 * requests and new logins until page clearing finishes. Server 401 bodies and pushed messages are
 * turned into revocation reasons, and they reach invalidate only when their identity fields match
 * the snapshot. Three counters (version, loginAttempt and lifecycleVersion) let late callbacks
 * detect that they are stale.
 */
package com.dalnezo.gp.SdkTool;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.dalnezo.gp.listenerCallback.OnCheckAccountListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 当前登录凭证唯一所有者。
 *
 * <p>任何接口、消息、WebView 或业务任务，都必须通过当前版本快照访问会话；
 * 旧版本快照不能再访问会话。</p>
 */
public final class SdkSessionManager {
    /**
     * Reason codes. invalidate keeps the last four as given and maps any other reason, including
     * an empty one, to SESSION_REVOKED.
     */
    public static final String SESSION_REVOKED = "SESSION_REVOKED";
    public static final String PASSWORD_CHANGED = "PASSWORD_CHANGED";
    public static final String ADMIN_PASSWORD_RESET = "ADMIN_PASSWORD_RESET";
    public static final String TOKEN_EXPIRED = "TOKEN_EXPIRED";
    public static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";

    /** 没有当前登录会话时返回的账号校验结果。 */
    public static final String NOT_LOGGED_IN = "NOT_LOGGED_IN";

    /**
     * 会话核验结果回调。
     */
    public interface ValidationCallback {
        /**
         * Receives true only when the HTTP check answered with code 0 and the snapshot was still
         * current. Every other path, including no session, expiry, missing configuration, network
         * failure or a login switch, reports false.
         */
        void onValidated(boolean valid);
    }

    /**
     * 不可变登录版本。一次成功登录只产生一个版本，任何迟到对象都不能复用它。
     */
    public static final class Snapshot {
        /**
         * isCurrent compares this number, not the object or the token, so a snapshot from an
         * earlier login never passes even when it has the same uid.
         */
        public final long localVersion;
        public final String uid;
        public final String accessToken;
        public final String sessionId;
        public final String serverLoginVersion;
        /**
         * Seconds since the epoch, compared with currentTimeMillis / 1000. A restored session with
         * no stored expiry gets 0 and counts as expired at its first check.
         */
        public final long expiresAt;

        private Snapshot(long localVersion, String uid, String accessToken,
                String sessionId, String serverLoginVersion, long expiresAt) {
            this.localVersion = localVersion;
            this.uid = uid;
            this.accessToken = accessToken;
            this.sessionId = sessionId;
            this.serverLoginVersion = serverLoginVersion;
            this.expiresAt = expiresAt;
        }

        /**
         * 只排除明确指向其他会话的事件：缺失的身份字段不参与比较，
         * 只要有一个身份字段与当前会话冲突，就不属于本版本。
         */
        public boolean matches(JSONObject body) {
            // A missing body carries no conflicting identity, so it matches. invalidate calls with
            // a null body rely on this.
            if (body == null) {
                return true;
            }
            String sessionId = text(body, "session_id");
            String loginVersion = text(body, "login_version");
            String sdkUid = text(body, "sdk_uid");
            String userId = text(body, "user_id");
            // Example: a body with session_id "abc" does not match when this.sessionId is empty,
            // because a stated id cannot equal an unknown one. A body holding only user_id "42"
            // matches a snapshot whose uid is "42".
            return (sessionId.isEmpty()
                    || (!this.sessionId.isEmpty() && sessionId.equals(this.sessionId)))
                    && (loginVersion.isEmpty()
                    || (!serverLoginVersion.isEmpty()
                    && loginVersion.equals(serverLoginVersion)))
                    && (sdkUid.isEmpty() || sdkUid.equals(uid))
                    && (userId.isEmpty() || userId.equals(uid));
        }
    }

    private static final String PREF_NAME = "LoginCount";
    /**
     * The local version counter is saved so that versions keep growing across process restarts.
     */
    private static final String PREF_VERSION = "sdk_api_local_login_version";

    private static final SdkSessionManager INSTANCE = new SdkSessionManager();

    public static SdkSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Used to move public entry points onto the main thread and to defer the publication of an
     * invalidation.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the cancel Runnable itself. stopResources runs and removes every entry whose
     * snapshot is the same object as the one being stopped.
     */
    private final Map<Runnable, Snapshot> resources = new HashMap<>();
    /**
     * Maps a ticket or page_session value to the snapshot that received it. rememberCredentials
     * fills it, bindRequest reads it and stopResources purges it.
     */
    private final Map<String, Snapshot> pageCredentials = new HashMap<>();
    /**
     * Callers waiting on the single in-flight validation. finishValidation drains all of them at
     * once.
     */
    private final List<ValidationCallback> validationCallbacks = new ArrayList<>();

    private Context context;
    private Runnable stopSessionWork;
    private Runnable networkRecovered;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private String validationUrl;
    private String clientKey;

    private Snapshot current;
    /**
     * Monotonic source of Snapshot.localVersion, never decremented.
     */
    private long version;
    /**
     * Bumped by initialize and release so that deferred invalidation work queued under an earlier
     * host lifecycle skips the stop callback and notifications.
     */
    private long lifecycleVersion;
    /**
     * Bumped by each new attempt, invalidate, logout and release. activate publishes only if its
     * attempt is still the latest.
     */
    private long loginAttempt;
    private boolean initialized;
    /**
     * Together with validationSession, marks which snapshot the shared HTTP validation belongs to.
     */
    private boolean validationInFlight;
    private Snapshot validationSession;
    /**
     * True from teardown or login switch until WebView clearing completes. While true, requests
     * are refused, login attempts are not current and restore is skipped.
     */
    private boolean cleanupPending;

    private SdkSessionManager() {
    }

    public synchronized void initialize(Context context, Runnable singleStopWork,
            Runnable networkRecoveredVerification) {
        // The application context is kept so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        SessionWebViewState.initialize(this.context);
        this.stopSessionWork = singleStopWork;
        this.networkRecovered = networkRecoveredVerification;
        this.initialized = true;
        // 新的自动登录流程会显式请求账号校验；dispose 不能跨生命周期保留旧监听。
        this.accountCheck = null;
        // Deferred invalidation runnables captured the previous value, so after re-initialisation
        // they neither stop host work nor notify anyone.
        lifecycleVersion++;

        // 冷启动时从本地保存的凭证恢复会话，并为其分配新的本地版本。
        SharedPreferences preferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Example: stored 7 and in-memory 3 give 7, then a restored snapshot gets version 8 and 8
        // is saved back.
        version = Math.max(version, preferences.getLong(PREF_VERSION, 0));
        String token = preferences.getString("sdk_api_access_token", "");
        // Restoring during cleanup would revive credentials that are being cleared, and an
        // existing session is never replaced here.
        if (current == null && !cleanupPending && !token.isEmpty()) {
            current = new Snapshot(++version, preferences.getString("paysdkUid", ""),
                    token, preferences.getString("sdk_api_session_id", ""),
                    preferences.getString("sdk_api_login_version", ""),
                    preferences.getLong("sdk_api_access_token_expires_at", 0));
            preferences.edit().putLong(PREF_VERSION, version).apply();
        }

        // The network callback is registered once and only re-registered after release sets it
        // back to null.
        if (networkCallback != null) {
            return;
        }
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Hops to the main thread and reads networkRecovered under the lock because
                // release may null it. Recovery work runs only while a session exists.
                mainHandler.post(() -> {
                    Runnable callback;
                    synchronized (SdkSessionManager.this) {
                        callback = networkRecovered;
                    }
                    if (callback != null && snapshot() != null) {
                        callback.run();
                    }
                });
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException exception) {
            // 网络监听只负责恢复易失连接，不应影响会话权威决策；
            // 缺少监听只会错过恢复时机，绝不能改变登录状态。
            networkCallback = null;
            LogTools.w("会话网络恢复监听未注册，请检查 ACCESS_NETWORK_STATE 权限");
        }
    }

    /**
     * 配置会话核验接口地址与客户端密钥；不改变会话生命周期。
     */
    public synchronized void configureValidation(String validationUrl, String clientKey) {
        // Read under the lock at each validate. A null URL or an empty key makes validate report
        // false without a request.
        this.validationUrl = validationUrl;
        this.clientKey = clientKey;
    }

    /** SDK 独立 Activity 需要能区分“当前会话失效”与“开启时已经没有会话”。 */
    synchronized void setInvalidationObserver(InvalidationObserver observer) {
        // Cleared by logout and release. invalidate consults it only when no account check is
        // waiting for the revoked session.
        invalidationObserver = observer;
    }

    /**
     * 一次等待结果的账号校验及其所属会话。
     */
    private static final class AccountCheck {
        /**
         * The snapshot this check belongs to. invalidate matches it by reference.
         */
        private final Snapshot session;
        private final OnCheckAccountListener callback;

        private AccountCheck(Snapshot session, OnCheckAccountListener callback) {
            this.session = session;
            this.callback = callback;
        }
    }

    interface InvalidationObserver {
        void onInvalidated(String reason);
    }

    private InvalidationObserver invalidationObserver;
    private AccountCheck accountCheck;
    /**
     * Set by invalidate and cleared once its notification is published, so a check for the same
     * uid during cleanup can wait for the reason.
     */
    private Snapshot invalidatedSession;
    /**
     * Kept after notification so that later checks for the same uid still receive the revocation
     * reason. Cleared by activate, logout and release.
     */
    private String invalidatedUid;
    private String invalidatedReason;

    /**
     * Reports fail(reason) only for a definite account judgement, error(message) for usage or
     * temporary problems, and success after a passing validation. A null listener throws on the
     * caller's thread before any hop to the main thread.
     */
    public void checkAccount(String sdkUid, OnCheckAccountListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("账号校验回调不能为空");
        }
        // Re-posts itself so that the state below is read and the listener called on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> checkAccount(sdkUid, listener));
            return;
        }
        if (!initialized) {
            listener.error("SDK 尚未初始化或宿主已销毁，请先初始化 SDK");
            return;
        }
        // Example: " 42 " is checked as "42". Null becomes empty and is rejected.
        String requestedUid = sdkUid == null ? "" : sdkUid.trim();
        if (requestedUid.isEmpty()) {
            listener.error("sdkuid 不能为空，请传入 SDK 登录成功返回的用户 ID");
            return;
        }
        final AccountCheck check;
        final String localFailure;
        final String usageError;
        synchronized (this) {
            Snapshot session = current;
            if (session == null) {
                if (cleanupPending) {
                    // 正在撤销的账号：清理完成后由 invalidate 通过该校验回调通知失效原因。
                    if (invalidatedSession != null && requestedUid.equals(invalidatedSession.uid)) {
                        accountCheck = new AccountCheck(invalidatedSession, listener);
                        check = null;
                        localFailure = null;
                        usageError = null;
                    } else {
                        check = null;
                        localFailure = null;
                        usageError = "SDK 正在切换或清理登录态，请稍后重试";
                    }
                } else {
                    check = null;
                    String invalidatedUid = this.invalidatedUid;
                    // Example: invalidatedUid "42" with reason PASSWORD_CHANGED gives
                    // fail(PASSWORD_CHANGED) for "42", while "43" gets NOT_LOGGED_IN.
                    localFailure = requestedUid.equals(invalidatedUid) ? invalidatedReason : NOT_LOGGED_IN;
                    usageError = null;
                }
            } else if (!requestedUid.equals(session.uid)) {
                check = null;
                localFailure = null;
                usageError = "sdkuid 与当前 SDK 登录账号不一致，未执行校验或退出操作";
            } else {
                check = new AccountCheck(session, listener);
                localFailure = null;
                usageError = null;
                // The newest check replaces any earlier one, and the earlier one's validation
                // result is then dropped by the identity test below.
                accountCheck = check;
            }
        }
        if (localFailure != null) {
            listener.fail(localFailure);
            return;
        }
        if (usageError != null) {
            // 使用错误不是账号判定，不能触发登出或清理当前会话
            listener.error(usageError);
            return;
        }
        // Only the pending-cleanup branch reaches here without a check, failure or error. Its
        // answer comes later from invalidate.
        if (check == null) {
            return;
        }
        // 结果返回时若快照已变化，当前请求必须静默退休，
        // 不能把旧账号的校验结果投递给新登录。
        validate(valid -> {
            synchronized (SdkSessionManager.this) {
                if (accountCheck != check || !isCurrent(check.session)) {
                    return;
                }
            }
            // A failed validation is reported through error, not fail, because only invalidate
            // decides that the account is gone.
            if (valid) {
                listener.success();
            } else {
                listener.error("账号校验暂未通过，请检查网络或服务端后重试；当前登录态已保留");
            }
        });
    }

    public synchronized Snapshot snapshot() {
        return current;
    }

    public synchronized boolean isCurrent(Snapshot session) {
        return session != null && current != null && session.localVersion == current.localVersion;
    }

    /**
     * 供业务线程在触达网络前调用，避免已等待的任务读过期凭证后仍被发送。
     */
    public boolean isUsable(Snapshot session) {
        if (!isCurrent(session)) {
            return false;
        }
        if (session.expiresAt <= System.currentTimeMillis() / 1000L) {
            invalidate(session, TOKEN_EXPIRED, null);
            return false;
        }
        return true;
    }

    /**
     * 登录入口必须先领取本次尝试。
     * 用户主动退出会推进这个版本，使仍在飞行中的旧登录响应失去提交资格。
     */
    public synchronized long beginLoginAttempt() {
        return ++loginAttempt;
    }

    public synchronized boolean isLoginAttemptCurrent(long attempt) {
        // Also false during cleanup, so a login cannot commit while a teardown is still clearing
        // pages.
        return !cleanupPending && attempt == loginAttempt;
    }

    /**
     * 冻结登录成功时的凭证，并在旧会话的任务与 WebView 清理完成后发布新会话。
     * 必须在主线程调用。
     */
    public void activate(JSONObject data, String paySdkUid, String age, String payIsVerify,
            long tokenExpiresAt, long loginAttempt, Runnable onComplete) {
        // Checked before the thread check so that stale responses from any thread are dropped
        // quietly instead of throwing.
        if (!isLoginAttemptCurrent(loginAttempt)) {
            LogTools.w("已忽略旧登录请求的成功响应");
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("登录会话只能在主线程激活");
        }
        final Snapshot oldSession;
        synchronized (this) {
            // Rechecked under the lock because a logout or new attempt may have happened since the
            // first check.
            if (!isLoginAttemptCurrent(loginAttempt)) {
                return;
            }
            oldSession = current;
            // The old session is withdrawn immediately, so requests and checks fail until the new
            // snapshot is published.
            current = null;
            accountCheck = null;
            invalidatedSession = null;
            invalidatedUid = null;
            invalidatedReason = null;
            cleanupPending = true;
        }
        // Order: cancel the old tasks, release validation waiters with false, then clear pages.
        // The new session is published only in the clear callback.
        stopResources(oldSession);
        finishValidation(oldSession, false);
        SessionWebViewState.clear(oldSession, () -> {
            synchronized (SdkSessionManager.this) {
                // Cleanup ends even when this attempt was superseded, so a later login is not
                // blocked forever. In that case onComplete is never run.
                cleanupPending = false;
                if (loginAttempt != SdkSessionManager.this.loginAttempt) {
                    return;
                }
                // A fresh version means snapshots and page credentials from any previous login can
                // never pass isCurrent.
                current = new Snapshot(++version, paySdkUid,
                        text(data, "access_token"), text(data, "session_id"),
                        text(data, "login_version"), tokenExpiresAt);
                // commit writes synchronously, so the credentials are on disk before onComplete
                // runs.
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(PREF_VERSION, version)
                        .putString("paysdkUid", paySdkUid)
                        .putString("payage", age)
                        .putString("payisVerify", payIsVerify)
                        .putString("sdk_api_access_token", current.accessToken)
                        .putLong("sdk_api_access_token_expires_at", tokenExpiresAt)
                        .putString("sdk_api_refresh_token", text(data, "refresh_token"))
                        .putString("sdk_api_session_id", current.sessionId)
                        .putString("sdk_api_login_version", current.serverLoginVersion)
                        .commit();
            }
            LogTools.i("SDK 已建立新的登录会话，旧会话通知不会影响本次登录");
            onComplete.run();
        });
    }

    /**
     * 给请求绑定当前会话快照；已带快照标签的请求只允许精确绑定。
     */
    Snapshot bindRequest(Request request) throws IOException {
        // Returns null for requests carrying no credential marker at all. Otherwise it returns the
        // bound current snapshot or throws IOException.
        String authorization = request.header("Authorization");
        String pageSession = request.header("X-Customer-Service-Session");
        String ticket = request.url().queryParameter("ticket");
        Snapshot bound = request.tag(Snapshot.class);
        if (authorization == null && pageSession == null && ticket == null && bound == null) {
            return null;
        }
        synchronized (this) {
            if (bound == null) {
                // 页面请求按客服会话头或票据查找建立它们的会话。
                String pageKey = pageSession != null ? pageSession : ticket;
                // When both are present, the Authorization header decides. It resolves only if it
                // equals the current token, otherwise the page key is looked up in
                // pageCredentials.
                bound = authorization != null
                        ? (current != null && ("Bearer " + current.accessToken).equals(authorization)
                        ? current : null)
                        : pageCredentials.get(pageKey);
            }
            if (!isCurrent(bound) || cleanupPending) {
                throw new IOException("SDK 会话已失效或凭证不属于当前登录，请求已阻止");
            }
            // Guards a request tagged with one snapshot but carrying another token.
            if (authorization != null
                    && !("Bearer " + bound.accessToken).equals(authorization)) {
                throw new IOException("SDK 请求头与绑定会话的凭证不一致，请求已阻止");
            }
        }
        // An expired token revokes the session with TOKEN_EXPIRED and then fails the request.
        if (bound.expiresAt <= System.currentTimeMillis() / 1000L) {
            invalidate(bound, TOKEN_EXPIRED, null);
            throw new IOException("SDK 会话已过期，请重新登录");
        }
        return bound;
    }

    /** 会话仍为当前版本时登记取消回调，否则立即取消任务。 */
    void track(Snapshot session, Runnable cancel) throws IOException {
        // Requests without a session are not tracked.
        if (session == null) {
            return;
        }
        synchronized (this) {
            if (isCurrent(session)) {
                // Registering the same Runnable again just rebinds it to this snapshot.
                resources.put(cancel, session);
                return;
            }
        }
        // The cancel runs on the caller's thread before the exception, so stale work is stopped
        // even if the caller ignores the error.
        cancel.run();
        throw new IOException("SDK 旧会话任务已取消");
    }

    synchronized void untrack(Runnable cancel) {
        // Callers remove their entry on normal completion so that finished tasks are not cancelled
        // later.
        resources.remove(cancel);
    }

    void rememberCredentials(Snapshot session, String body) {
        if (session == null || body == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject data = root.optJSONObject("data");
            // A missing code reads as -1 and is ignored. Example:
            // {"code":0,"data":{"ticket":"t1"}} maps "t1" to this session.
            if (data == null || root.optInt("code", -1) != 0) {
                return;
            }
            synchronized (this) {
                if (!isCurrent(session)) {
                    return;
                }
                // ticket 与 page_session 只属于建立它们的会话版本。
                for (String key : new String[]{"ticket", "page_session"}) {
                    String value = text(data, key);
                    if (!value.isEmpty()) {
                        pageCredentials.put(value, session);
                    }
                }
            }
        } catch (JSONException ignored) {
            // 非 JSON 响应不是会话授权凭证来源。
        }
    }

    boolean handleHttpResponse(Snapshot session, int statusCode, String body) {
        // Only 401 responses are examined. Returning false leaves the response to normal handling.
        if (session == null || statusCode != 401) {
            return false;
        }
        JSONObject root;
        try {
            // An unparsable body leaves root null, which yields an empty code and so false.
            root = new JSONObject(body == null ? "{}" : body);
        } catch (JSONException exception) {
            root = null;
        }
        JSONObject data = root == null ? null : root.optJSONObject("data");
        JSONObject error = root == null ? null : root.optJSONObject("error");
        String code = root == null ? "" : text(root, "code");
        // An error object overrides the top-level code and data.
        if (error != null) {
            code = text(error, "code");
            data = error.optJSONObject("data");
        }
        // The numeric code 40114 is treated the same as SESSION_REVOKED.
        if (!SESSION_REVOKED.equals(code) && !"40114".equals(code)) {
            return false;
        }
        // Reason precedence is data, then error, then root. With none, it defaults to
        // SESSION_REVOKED.
        String reason = SESSION_REVOKED;
        if (root != null && !text(root, "reason").isEmpty()) {
            reason = text(root, "reason");
        }
        if (error != null && !text(error, "reason").isEmpty()) {
            reason = text(error, "reason");
        }
        if (data != null && !text(data, "reason").isEmpty()) {
            reason = text(data, "reason");
        }
        // Every level must pass matches, so one conflicting identity field anywhere rejects the
        // response.
        if (!session.matches(root) || !session.matches(error) || !session.matches(data)) {
            LogTools.d("已忽略指向其他会话的 HTTP 鉴权响应");
            return false;
        }
        invalidate(session, reason, data);
        // True whenever the snapshot is no longer current afterward, whether this call revoked it
        // or a newer login had already replaced it.
        return !isCurrent(session);
    }

    public boolean handleServerMessage(Snapshot session, String text) {
        // Messages longer than 16384 characters are rejected before parsing.
        if (text == null || text.length() > 16_384) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(text);
            JSONObject data = root.optJSONObject("data");
            JSONObject error = root.optJSONObject("error");
            String type = text(root, "type");
            // The code comes from the error object when one exists, even if it is empty there.
            String code = error == null ? text(root, "code") : text(error, "code");
            if (!"session_revoked".equals(type)
                    && !SESSION_REVOKED.equals(code)
                    && !"40114".equals(code)) {
                return false;
            }
            if (data == null && error != null) {
                data = error.optJSONObject("data");
            }
            // Same precedence as HTTP: data, then error, then root. An empty reason becomes
            // SESSION_REVOKED inside invalidate.
            String reason = text(data, "reason");
            if (reason.isEmpty()) {
                reason = text(error, "reason");
            }
            if (reason.isEmpty()) {
                reason = text(root, "reason");
            }
            // 通知被明确识别即可消费，但绝不允许跨会话撤销新生命周期。
            if (session != null && session.matches(root)
                    && session.matches(error) && session.matches(data)) {
                invalidate(session, reason, data);
            }
            // A recognised message counts as consumed even when the session is null or the
            // identity does not match.
            return true;
        } catch (JSONException exception) {
            LogTools.w("会话下线消息格式无效，已忽略");
            return false;
        }
    }

    /**
     * 只允许版本和身份都明确匹配的通知撤销当前会话。
     */
    public boolean invalidate(Snapshot expected, String reason, JSONObject body) {
        if (!PASSWORD_CHANGED.equals(reason)
                && !ADMIN_PASSWORD_RESET.equals(reason)
                && !TOKEN_EXPIRED.equals(reason)
                && !AUTHENTICATION_FAILED.equals(reason)) {
            // Example: "FOO" or an empty reason is published as SESSION_REVOKED.
            reason = SESSION_REVOKED;
        }
        Runnable stopSession;
        long expectedLifecycle;
        final String finalReason = reason;
        synchronized (this) {
            // A second identical notice returns false, because current is already null after the
            // first.
            if (!isCurrent(expected) || !expected.matches(body)) {
                LogTools.d("会话撤销已忽略：重复通知或通知属于旧会话");
                return false;
            }
            current = null;
            invalidatedSession = expected;
            invalidatedUid = expected.uid;
            invalidatedReason = finalReason;
            cleanupPending = true;
            // 使仍在飞行中的登录请求失去提交资格。
            loginAttempt++;
            // Credentials are erased under the lock, before any callback runs.
            clearSavedCredentials();
            stopSession = stopSessionWork;
            // Captured so that the deferred work can tell whether initialize or release has run in
            // between.
            expectedLifecycle = lifecycleVersion;
        }
        // Tasks are cancelled at once on the caller's thread. The host stop callback, page
        // clearing and notifications are deferred to the main thread.
        stopResources(expected);
        LogTools.w("SDK 当前会话失效：原因=" + finalReason + "，已清除凭证并阻止旧会话请求");
        Runnable publish = () -> {
            try {
                // 宿主停止回调的异常不能阻断本地退出流程。
                if (stopSession != null && expectedLifecycle == lifecycleVersion) {
                    stopSession.run();
                }
            } catch (RuntimeException exception) {
                LogTools.e("停止旧会话业务时发生异常：" + exception.getClass().getSimpleName());
            }
            // WebView 状态清理完成后再结束清理并通知失效结果。
            SessionWebViewState.clear(expected, () -> {
                synchronized (this) {
                    cleanupPending = false;
                }
                // Waiters on a validation of the revoked snapshot get false before the account
                // result is delivered.
                finishValidation(expected, false);
                boolean notify;
                AccountCheck pendingCheck;
                InvalidationObserver closeObserver;
                synchronized (this) {
                    // 生命周期已被显式切换时，必须彻底忽略旧版本的延迟回调。
                    notify = expectedLifecycle == lifecycleVersion && current == null && invalidatedSession == expected;
                    pendingCheck = notify && accountCheck != null
                            && accountCheck.session == expected ? accountCheck : null;
                    closeObserver = notify ? invalidationObserver : null;
                    if (notify) {
                        invalidatedSession = null;
                    }
                    if (pendingCheck != null) {
                        accountCheck = null;
                    }
                }
                // Exactly one channel is used: a waiting account check for this snapshot first,
                // otherwise the observer.
                if (pendingCheck != null) {
                    pendingCheck.callback.fail(finalReason);
                } else if (closeObserver != null) {
                    closeObserver.onInvalidated(finalReason);
                } else {
                    LogTools.w("宿主未调用账号校验或已销毁，请通过 checkAccount 接收账号失效结果");
                }
            });
        };
        mainHandler.post(publish);
        return true;
    }

    public void logout() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::logout);
            return;
        }
        Snapshot old;
        Runnable stopSession;
        synchronized (this) {
            // A logout that arrives during an ongoing cleanup only voids the login that may be
            // waiting on it and clears the saved credentials; that cleanup goes on as it was.
            if (cleanupPending) {
                loginAttempt++;
                clearSavedCredentials();
                return;
            }
            // The observer is cleared as well, so a deliberate logout never produces an
            // invalidation notice.
            old = current;
            current = null;
            accountCheck = null;
            invalidationObserver = null;
            invalidatedSession = null;
            invalidatedUid = null;
            invalidatedReason = null;
            cleanupPending = true;
            // 让仍在飞行中的旧登录响应失效，避免用户退出后又被旧请求提交登录结果。
            loginAttempt++;
            clearSavedCredentials();
            stopSession = stopSessionWork;
        }
        stopResources(old);
        // Unlike invalidate, the host stop callback runs synchronously here, and its failure does
        // not stop the rest of the teardown.
        if (stopSession != null) {
            try {
                stopSession.run();
            } catch (RuntimeException exception) {
                LogTools.w("主动退出时停止业务失败，继续清理凭证和页面");
            }
        }
        finishValidation(old, false);
        // 页面清理完成后才允许新的登录提交。
        SessionWebViewState.clear(old, () -> {
            synchronized (this) {
                cleanupPending = false;
            }
        });
    }

    private void clearSavedCredentials() {
        // Before initialize there is no context, so nothing is erased.
        if (context == null) {
            return;
        }
        // Both preference files are scrubbed with the same key list.
        String[] names = {PREF_NAME, "MyCount"};
        // 显式删除所有历史字段，避免旧版本数据残留。
        String[] keys = {
                "paysdkUid", "payage", "payisVerify", "phone", "password", "tapSdkUid",
                "age", "isHasPhone", "sdk_api_access_token", "sdk_api_access_token_expires_at",
                "sdk_api_refresh_token", "sdk_api_refresh_token_expires_at", "sdk_api_session_id",
                "sdk_api_login_version", "access_token", "refresh_token", "userloginpassword",
                "registpassword", "guestpassword", "fbbindpassword", "sdkUid", "key", "LoginType",
                "payroleId", "payserverId", "serverId", "tapCommentStatus"
        };
        for (String name : names) {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            // 动态前缀需同步删除，否则上一账号的评价状态仍会暴露
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith("sdk_api_comment_playtime_state_")) {
                    editor.remove(key);
                }
            }
            // commit is synchronous, so the data is gone before the caller continues.
            editor.commit();
        }
        SharedPreferences autoLogin = context.getSharedPreferences("isAutoLogin", Context.MODE_PRIVATE);
        // The auto-login status is set to "0" rather than removed.
        autoLogin.edit()
                .remove("method")
                .putString("isAutoLoginStatus", "0")
                .commit();
    }

    private void stopResources(Snapshot session) {
        // Entries are gathered under the lock, but the host cancel code runs after the lock is
        // released.
        List<Runnable> tasks = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Runnable, Snapshot> entry : resources.entrySet()) {
                // Matching is by reference. A null session matches nothing, since track never
                // stores null.
                if (entry.getValue() == session) {
                    tasks.add(entry.getKey());
                }
            }
            for (Runnable task : tasks) {
                resources.remove(task);
            }
            // Removes every page credential owned by this snapshot, not just one.
            pageCredentials.values().removeAll(Collections.singleton(session));
        }
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                // 清理回调是宿主实现的一部分，不可阻断其他资源释放或本地账号撤销。
                LogTools.w("取消旧会话任务时发生异常，继续清理其他任务");
            }
        }
    }

    /**
     * 请求核验接口确认当前会话仍有效。
     * 多个等待者共享一次请求，旧结果不能提交给新会话。
     */
    public void validate(ValidationCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> validate(callback));
            return;
        }
        final Snapshot session;
        final String requestUrl;
        final String requestClientKey;
        synchronized (this) {
            session = current;
            requestUrl = validationUrl;
            requestClientKey = clientKey;
        }
        // With no session the callback is answered synchronously with false.
        if (session == null) {
            callback.onValidated(false);
            return;
        }
        if (session.expiresAt <= System.currentTimeMillis() / 1000L) {
            invalidate(session, TOKEN_EXPIRED, null);
            callback.onValidated(false);
            return;
        }
        synchronized (this) {
            if (!isCurrent(session)) {
                // Posted rather than called inline, so the callback never runs while this method
                // holds the lock.
                mainHandler.post(() -> callback.onValidated(false));
                return;
            }
            validationCallbacks.add(callback);
            // A later caller joins the request that is already running instead of starting
            // another.
            if (validationInFlight) {
                return;
            }
            validationInFlight = true;
            validationSession = session;
        }
        if (requestUrl == null || requestClientKey == null || requestClientKey.isEmpty()) {
            // Missing configuration ends the shared validation with false, notifying every waiter,
            // this one included.
            finishValidation(session, false);
            return;
        }

        YmgamehttpUtil.getJson(
                requestUrl,
                YmgamehttpUtil.createAuthenticatedHeaders(requestClientKey, session.accessToken),
                new YmgamehttpUtil.HttpCallback() {
                    @Override
                    public void onResponse(YmgamehttpUtil.HttpResponse response) {
                        boolean validated;
                        try {
                            // Validation succeeds only when the helper reports success and the
                            // JSON code is 0. An unparsable body counts as failure.
                            validated = response.isSuccessful()
                                    && response.getJsonBody().optInt("code", -1) == 0;
                        } catch (JSONException exception) {
                            validated = false;
                        }
                        // 仅确认仍是该快照时才允许成功。
                        finishValidation(session, validated && isCurrent(session));
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // 暂时失败只视为核验未通过，保留登录态。
                        LogTools.w("恢复会话核验暂未通过，保留登录态并暂停依赖会话的连接");
                        // A network failure never revokes the session. It only reports false to
                        // the waiters.
                        finishValidation(session, false);
                    }
                }
        );
    }

    private void finishValidation(Snapshot session, boolean valid) {
        List<ValidationCallback> callbacks;
        synchronized (this) {
            // 只结束由该快照发起的核验。
            if (validationSession != session) {
                return;
            }
            // Copied and cleared under the lock, so callbacks added after this point wait for a
            // new request.
            callbacks = new ArrayList<>(validationCallbacks);
            validationCallbacks.clear();
            validationInFlight = false;
            validationSession = null;
        }
        for (ValidationCallback callback : callbacks) {
            try {
                callback.onValidated(valid);
            } catch (RuntimeException exception) {
                // 单个调用方失败仍必须通知其余等待方。
                LogTools.e("会话核验回调异常，继续通知其他等待方");
            }
        }
    }

    /**
     * 宿主销毁时释放网络监听和会话资源，不删除已保存的登录凭证。
     */
    public void release() {
        final Snapshot session;
        synchronized (this) {
            // Unregistration failure is logged and teardown continues, with networkCallback reset
            // to null either way.
            if (networkCallback != null && connectivityManager != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException exception) {
                    // 取消网络监听只降低前台恢复能力，不能改变会话真相或阻止宿主销毁。
                    LogTools.w("释放网络监听失败，继续释放会话资源");
                }
            }
            session = current;
            current = null;
            loginAttempt++;
            // Invalidation work that is still queued becomes inert after this bump.
            lifecycleVersion++;
            networkCallback = null;
            accountCheck = null;
            invalidationObserver = null;
            invalidatedSession = null;
            invalidatedUid = null;
            invalidatedReason = null;
            initialized = false;
            stopSessionWork = null;
            networkRecovered = null;
        }
        stopResources(session);
        finishValidation(session, false);
        // Pages are closed without a completion callback, so cleanupPending is not reset here.
        SessionWebViewState.closePages(session);
    }

    private static String text(JSONObject object, String key) {
        // A null object or a JSON null gives an empty string, and values are trimmed, so " 42 "
        // becomes "42".
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }
}

package com.dalnezo.gp.SdkTool;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalnezo.gp.model.TapCommentData;
import com.dalnezo.gp.service.TapCommentViewService;
import com.dalnezo.gp.widget.TapCommentView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK-API 10 评论弹窗 WebSocket 管理器
 *
 * <p>一次性 Ticket 只用于建立连接，建连后再发送业务消息。</p>
 */
public final class TapCommentWebSocketManager {

    private static final String PREF_NAME = "LoginCount";
    private static final String PREF_SDK_UID = "paysdkUid";
    private static final String PREF_ROLE_ID = "payroleId";
    private static final String PREF_SERVER_ID = "payserverId";
    private static final String PREF_SERVER_ID_LEGACY = "serverId";
    private static final String PREF_ACCESS_TOKEN = "sdk_api_access_token";
    private static final String PREF_ACCESS_TOKEN_EXPIRES_AT = "sdk_api_access_token_expires_at";
    private static final String PREF_PLAYTIME_STATE_PREFIX = "sdk_api_comment_playtime_state_";

    private static final String TYPE_QUERY = "query_comment_popup";
    private static final String TYPE_PLAYTIME = "report_playtime";
    private static final String TYPE_QUERY_RESULT = "query_comment_popup_result";
    private static final String TYPE_EVENT = "comment_popup_event";
    private static final String TYPE_EVENT_RESULT = "comment_popup_event_result";
    private static final String TYPE_PLAYTIME_RESULT = "report_playtime_result";
    private static final String TYPE_PING = "ping";
    private static final String TYPE_PONG = "pong";
    private static final String TYPE_ERROR = "error";
    private static final String SCENE_ROLE_LOGIN = "role_login";

    private static final long QUERY_TIMEOUT_MS = 10000L;
    private static final long EVENT_TIMEOUT_MS = 10000L;
    private static final long PLAYTIME_TIMEOUT_MS = 10000L;
    private static final long INITIAL_RECONNECT_DELAY_MS = 2000L;
    private static final long MAX_RECONNECT_DELAY_MS = 300000L;
    private static final int MAX_RECONNECT_ATTEMPTS = 2;
    private static final long DEFAULT_NEXT_QUERY_SECONDS = 60L;
    private static final long PLAYTIME_REPORT_INTERVAL_MS = 60000L;
    private static final int PLAYTIME_REPORT_SECONDS = 60;
    private static final int NORMAL_CLOSE_CODE = 1000;
    private static final int MAX_PLAYTIME_INCREMENT_SECONDS = 300;
    private static final int MAX_PENDING_PLAYTIME_EVENTS = 256;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PendingEvent> pendingEvents = new LinkedHashMap<>();
    private final ArrayList<PendingPlaytimeEvent> pendingPlaytimeEvents = new ArrayList<>();
    private final ArrayList<DeferredPlaytime> deferredPlaytimeEvents = new ArrayList<>();
    private final Runnable playtimeReportRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started || !playtimeTrackingEnabled || !appInForeground) {
                return;
            }
            reportPlaytime(PLAYTIME_REPORT_SECONDS);
            mainHandler.postDelayed(this, PLAYTIME_REPORT_INTERVAL_MS);
        }
    };
    private final Runnable playtimeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started || playtimeInFlight == null) {
                return;
            }
            LogTools.w("游戏时长 WebSocket 上报超时，将在重连后重试原事件");
            playtimeInFlight = null;
            discardCurrentSocket();
            scheduleReconnect();
        }
    };

    private Activity activity;
    private TapCommentViewService viewService;
    private TapCommentView commentView;

    private boolean started;
    private boolean ticketInFlight;
    private boolean commentQueryEnabled;
    private boolean commentQueryTerminal;
    private boolean playtimeTrackingEnabled;
    private boolean pausedAfterPopup;
    private boolean appInForeground = true;
    private boolean queryResolved;
    private boolean closeSocketAfterEventQueue;
    private boolean playtimeQueueBlocked;
    private boolean reconnectExhausted;
    private int reconnectAttempt;
    private long ticketRequestGeneration;
    private long reconnectNotBefore;
    private long lastAcknowledgedPlaytimeSequence;
    private String playtimeStateKey;
    private YmgamehttpUtil.RequestHandle ticketRequest;
    private YmgamehttpUtil.WebSocketHandle socketHandle;
    private YmgamehttpUtil.RequestHandle rewardRequest;

    private String currentQueryId;
    private String currentQueryRequestId;
    private JSONObject currentQueryData;
    private String lastDecisionId;
    private PendingEvent eventInFlight;
    private PendingPlaytimeEvent playtimeInFlight;
    private TapCommentData activePopupData;
    private Runnable pendingShowRunnable;

    private boolean popupClicked;
    private boolean popupClosed;
    private boolean popupAppLeft;
    private boolean popupRewardEligible;

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (started) {
                requestTicket();
            }
        }
    };

    private final Runnable queryTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started || !commentQueryEnabled || pausedAfterPopup || queryResolved || currentQueryData == null) {
                return;
            }
            LogTools.w("评论 WebSocket 查询超时，保留当前查询并重新申请 Ticket");
            discardCurrentSocket();
            scheduleReconnect();
        }
    };

    private final Runnable eventTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started || eventInFlight == null) {
                return;
            }
            LogTools.w("评论交互 WebSocket 上报超时，保留原事件并重新申请 Ticket");
            eventInFlight = null;
            discardCurrentSocket();
            scheduleReconnect();
        }
    };

    private final Runnable nextQueryRunnable = new Runnable() {
        @Override
        public void run() {
            if (started) {
                beginCommentQuery();
            }
        }
    };

    private final TapCommentView.OnInteractionListener interactionListener =
            new TapCommentView.OnInteractionListener() {
                @Override
                public void onActionClicked(TapCommentData data) {
                    if (isActivePopup(data)) {
                        pausedAfterPopup = false;
                        popupClicked = true;
                    }
                    sendInteractionEvent("clicked", data);
                }

                @Override
                public void onClosed(TapCommentData data) {
                    if (isActivePopup(data)) {
                        pausedAfterPopup = false;
                        popupClosed = true;
                        popupClicked = false;
                        DalnezoUtil.getInstance().stopPrizeMonitor();
                    }
                    sendInteractionEvent("closed", data);
                }
            };

    private final DalnezoUtil.OnTapCommentLifecycleListener lifecycleListener =
            new DalnezoUtil.OnTapCommentLifecycleListener() {
                @Override
                public void onTapCommentAppLeft(TapCommentData data) {
                    if (!started || !isActivePopup(data) || popupClosed || !popupClicked) {
                        return;
                    }

                    popupAppLeft = true;
                    sendInteractionEvent("app_left", data);
                    closeSocketAfterEventQueue = true;
                    if (socketHandle == null || !socketHandle.isOpen()) {
                        requestTicket();
                    }
                }

                @Override
                public void onTapCommentAppReturned(TapCommentData data, int elapsedSeconds) {
                    if (!started || !isActivePopup(data) || popupClosed || !popupAppLeft) {
                        LogTools.w("评论奖励未处理：弹窗状态或离开记录无效");
                        return;
                    }

                    popupRewardEligible = elapsedSeconds >= data.getPrizeUseTime();
                    sendInteractionEvent("app_returned", data);
                    if (!popupRewardEligible) {
                        popupClicked = false;
                        popupAppLeft = false;
                        pausedAfterPopup = true;
                        showPopupView(data);
                        LogTools.i("玩家离开时间不足，等待再次点击评论按钮");
                        return;
                    }

                    if (data.isNeedPrize() != 1) {
                        LogTools.i("评论活动未配置奖励");
                        return;
                    }

                    if ("gift_code".equals(data.getClaimType())) {
                        claimReward(data);
                        return;
                    }

                    if ("sdk_callback".equals(data.getClaimType())) {
                        if (DalnezoUtil.getInstance().notifyShareSuccess(data)) {
                            LogTools.i("评论奖励已通知宿主，具体发奖由宿主处理");
                            stopCommentQueries("评论奖励已通知宿主");
                            clearActivePopup();
                        }
                        return;
                    }

                    LogTools.e("评论奖励领取类型无效：" + data.getClaimType());
                }
            };

    /** 启动评论服务专用的 WebSocket 查询连接。 */
    public void start(Activity sdkActivity, TapCommentViewService service, TapCommentView view) {
        stopConnection(false);

        if (sdkActivity == null || sdkActivity.isFinishing() || sdkActivity.isDestroyed()) {
            LogTools.e("评论 WebSocket 未启动：宿主 Activity 不可用");
            return;
        }
        if (service == null || view == null) {
            LogTools.w("评论 WebSocket 暂未启动：评论弹窗服务尚未连接");
            return;
        }

        activity = sdkActivity;
        viewService = service;
        commentView = view;
        started = true;
        commentQueryEnabled = true;
        commentQueryTerminal = false;
        playtimeTrackingEnabled = false;
        pausedAfterPopup = false;
        appInForeground = true;
        reconnectAttempt = 0;
        reconnectExhausted = false;
        reconnectNotBefore = 0L;
        commentView.setOnInteractionListener(interactionListener);
        DalnezoUtil.getInstance().setOnTapCommentLifecycleListener(lifecycleListener);

        LogTools.i("开始执行 SDK-API 10 评论弹窗 WebSocket 功能");
        Session session = readSession();
        if (session == null) {
            stopConnection(false);
            return;
        }
        ensurePlaytimeState(session);
        bindDeferredPlaytimeEvents(session);
        beginCommentQuery();
    }

    public void stop() {
        stopConnection(true);
    }

    private void stopConnection(boolean discardDeferredPlaytime) {
        started = false;
        commentQueryEnabled = false;
        commentQueryTerminal = false;
        playtimeTrackingEnabled = false;
        pausedAfterPopup = false;
        appInForeground = true;
        ticketInFlight = false;
        ticketRequestGeneration++;
        reconnectAttempt = 0;
        reconnectExhausted = false;
        reconnectNotBefore = 0L;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(queryTimeoutRunnable);
        mainHandler.removeCallbacks(eventTimeoutRunnable);
        mainHandler.removeCallbacks(nextQueryRunnable);
        mainHandler.removeCallbacks(playtimeTimeoutRunnable);
        mainHandler.removeCallbacks(playtimeReportRunnable);
        cancelPendingComment();
        cancelRequest(ticketRequest);
        cancelRequest(rewardRequest);
        ticketRequest = null;
        rewardRequest = null;
        pendingEvents.clear();
        eventInFlight = null;
        pendingPlaytimeEvents.clear();
        playtimeInFlight = null;
        playtimeQueueBlocked = false;
        playtimeStateKey = null;
        lastAcknowledgedPlaytimeSequence = 0L;
        activePopupData = null;
        popupClicked = false;
        popupClosed = false;
        popupAppLeft = false;
        popupRewardEligible = false;
        closeSocketAfterEventQueue = false;
        if (discardDeferredPlaytime) {
            deferredPlaytimeEvents.clear();
        }

        YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        socketHandle = null;
        if (handle != null) {
            handle.stopHeartbeat();
            if (!handle.close(NORMAL_CLOSE_CODE, "SDK 主动停止评论连接")) {
                handle.cancel();
            }
        }

        if (commentView != null) {
            commentView.setOnInteractionListener(null);
        }
        if (DalnezoUtil.mycontext != null) {
            DalnezoUtil.getInstance().setOnTapCommentLifecycleListener(null);
        }

        activity = null;
        viewService = null;
        commentView = null;
        currentQueryId = null;
        currentQueryRequestId = null;
        currentQueryData = null;
        lastDecisionId = null;
    }

    public void startForPlaytime(Activity activity, TapCommentViewService service, TapCommentView view) {
        start(activity, service, view);
        if (started) {
            enablePlaytimeTracking();
        }
    }

    /** 恢复评论弹窗资格查询，并复用现有 WebSocket 连接。 */
    public void enableCommentQuery() {
        if (!started) {
            return;
        }
        if (commentQueryTerminal) {
            LogTools.d("当前 APP 会话的评论弹窗查询已经结束，忽略重复启动请求");
            return;
        }
        if (activePopupData != null) {
            LogTools.d("当前评论弹窗仍在处理，不重复查询新的评论活动");
            return;
        }
        if (pausedAfterPopup) {
            LogTools.d("评论弹窗已经展示过，等待宿主 APP 再次回到前台后重新检查");
            return;
        }
        commentQueryEnabled = true;
        if (currentQueryData != null && !queryResolved) {
            if (socketHandle != null && socketHandle.isOpen()) {
                sendCurrentQuery();
            } else {
                requestTicket();
            }
            return;
        }
        beginCommentQuery();
    }

    public void enablePlaytimeTracking() {
        if (!started) {
            return;
        }

        playtimeTrackingEnabled = true;
        schedulePlaytimeReport();
        if (socketHandle == null || !socketHandle.isOpen()) {
            requestTicket();
        }
    }

    public void pausePlaytimeTracking() {
        playtimeTrackingEnabled = false;
        mainHandler.removeCallbacks(playtimeReportRunnable);
    }

    public void onAppResume() {
        boolean returningFromBackground = !appInForeground;
        appInForeground = true;
        if (!started) {
            return;
        }
        if (activePopupData != null) {
            pausedAfterPopup = false;
            if (!pendingEvents.isEmpty() || eventInFlight != null) {
                if (socketHandle != null && socketHandle.isOpen()) {
                    flushEventQueue();
                } else {
                    requestTicket();
                }
            } else {
                ensurePlaytimeConnection();
            }
            schedulePlaytimeReport();
            return;
        }
        if (pausedAfterPopup) {
            pausedAfterPopup = false;
            queryResolved = false;
            currentQueryData = null;
            currentQueryId = null;
            currentQueryRequestId = null;
            if (commentQueryEnabled) {
                beginCommentQuery();
            } else if (playtimeTrackingEnabled) {
                requestTicket();
            }
        } else if (returningFromBackground && commentQueryEnabled) {
            // 宿主切到后台时评论连接已被暂停；恢复前台需要重新检查下一次评论资格。
            queryResolved = false;
            currentQueryData = null;
            currentQueryId = null;
            currentQueryRequestId = null;
            beginCommentQuery();
        } else if ((commentQueryEnabled || playtimeTrackingEnabled)
                && (socketHandle == null || !socketHandle.isOpen())) {
            if (commentQueryEnabled && currentQueryData == null) {
                beginCommentQuery();
            } else {
                requestTicket();
            }
        }
        schedulePlaytimeReport();
    }

    /** 暂停并立即断开当前连接，等待登录态校验。 */
    public void pauseForSessionValidation() {
        appInForeground = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(queryTimeoutRunnable);
        mainHandler.removeCallbacks(eventTimeoutRunnable);
        mainHandler.removeCallbacks(nextQueryRunnable);
        mainHandler.removeCallbacks(playtimeReportRunnable);
        eventInFlight = null;
        mainHandler.removeCallbacks(playtimeTimeoutRunnable);
        ticketRequestGeneration++;
        cancelRequest(ticketRequest);
        ticketRequest = null;
        ticketInFlight = false;
        YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        socketHandle = null;
        if (handle != null) {
            handle.cancel();
        }
        preparePlaytimeRetry();
    }

    public void onAppPause() {
        appInForeground = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.removeCallbacks(queryTimeoutRunnable);
        mainHandler.removeCallbacks(nextQueryRunnable);
        mainHandler.removeCallbacks(playtimeReportRunnable);
        preparePlaytimeRetry();

        if (pendingEvents.isEmpty() && eventInFlight == null) {
            closeSocket("宿主 APP 进入后台，暂停评论连接");
        } else if (socketHandle != null && socketHandle.isOpen()) {
            flushEventQueue();
        } else {
            requestTicket();
        }
    }

    private void closeSocket(String reason) {
        YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        socketHandle = null;
        preparePlaytimeRetry();
        if (handle != null) {
            handle.stopHeartbeat();
            if (!handle.close(NORMAL_CLOSE_CODE, reason)) {
                handle.cancel();
            }
        }
        ensurePlaytimeConnection();
    }

    private void ensurePlaytimeConnection() {
        if (started && playtimeTrackingEnabled && appInForeground
                && !ticketInFlight && socketHandle == null) {
            LogTools.d("评论弹窗连接已关闭，重新建立游戏时长 WebSocket 连接");
            requestTicket();
        }
    }

    private void schedulePlaytimeReport() {
        mainHandler.removeCallbacks(playtimeReportRunnable);
        if (started && playtimeTrackingEnabled && appInForeground) {
            mainHandler.postDelayed(playtimeReportRunnable, PLAYTIME_REPORT_INTERVAL_MS);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /** 判断评论查询 WebSocket 是否真正在线，而非只是处于重连等待状态。 */
    public boolean isConnected() {
        return started && socketHandle != null && socketHandle.isOpen();
    }

    /**
     * 上报游戏运行时长增量。
     */
    public void reportPlaytime(final int incrementSeconds) {
        if (incrementSeconds < 1 || incrementSeconds > MAX_PLAYTIME_INCREMENT_SECONDS) {
            LogTools.e("游戏时长未上报：单次增量只允许 1 至 300 秒");
            return;
        }
        final DeferredPlaytime deferredEvent = new DeferredPlaytime(
                incrementSeconds,
                formatEventTime()
        );
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || activity == null) {
                    enqueueDeferredPlaytime(deferredEvent);
                    return;
                }

                Session session = readSession();
                if (session == null) {
                    LogTools.e("游戏时长未上报：当前 SDK 登录会话或角色缓存无效");
                    return;
                }
                ensurePlaytimeState(session);
                enqueuePlaytimeEvent(session, deferredEvent);
            }
        });
    }

    private void beginCommentQuery() {
        if (!started || !commentQueryEnabled || commentQueryTerminal || pausedAfterPopup) {
            return;
        }

        Session session = readSession();
        if (session == null) {
            stop();
            return;
        }

        try {
            currentQueryId = "comment-" + UUID.randomUUID();
            currentQueryRequestId = YmgamehttpUtil.newWebSocketRequestId();
            currentQueryData = new JSONObject();
            currentQueryData.put("query_id", currentQueryId);
            currentQueryData.put("server_id", session.serverId);
            currentQueryData.put("role_id", session.roleId);
            currentQueryData.put("scene", SCENE_ROLE_LOGIN);
            currentQueryData.put("sdk_version", DalnezoUtil.getVersionName(activity));
            queryResolved = false;

            if (socketHandle != null && socketHandle.isOpen()) {
                sendCurrentQuery();
            } else {
                requestTicket();
            }
        } catch (JSONException exception) {
            LogTools.e("评论弹窗查询参数构造失败：" + safeMessage(exception));
            scheduleReconnect();
        }
    }

    private void requestTicket() {
        if (!started || reconnectExhausted) {
            return;
        }
        if (pausedAfterPopup && !playtimeTrackingEnabled && pendingEvents.isEmpty()) {
            return;
        }
        if (!commentQueryEnabled && !playtimeTrackingEnabled && pendingEvents.isEmpty()) {
            return;
        }
        if (ticketInFlight || socketHandle != null) {
            return;
        }

        // 重连退避必须等待到期，不能在进入前后台时绕过。
        long delay = reconnectNotBefore - SystemClock.elapsedRealtime();
        if (delay > 0L) {
            mainHandler.removeCallbacks(reconnectRunnable);
            mainHandler.postDelayed(reconnectRunnable, delay);
            return;
        }

        Session session = readSession();
        if (session == null) {
            stop();
            return;
        }

        DalnezoUtil instance = DalnezoUtil.getInstance();
        try {
            final long requestGeneration = ++ticketRequestGeneration;
            ticketInFlight = true;
            LogTools.d("开始请求 SDK-API 10.1 评论 WebSocket 一次性 Ticket");
            ticketRequest = YmgamehttpUtil.postEmpty(
                    instance.COMMENT_WEBSOCKET_TICKET,
                    YmgamehttpUtil.createAuthenticatedHeaders(
                            instance.CLIENT_SECRET,
                            session.accessToken
                    ),
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            if (requestGeneration != ticketRequestGeneration) {
                                return;
                            }
                            ticketInFlight = false;
                            ticketRequest = null;
                            if (!started || !isCurrentSession(session)) {
                                return;
                            }
                            try {
                                JSONObject data = requireApiData(response, "WebSocket Ticket");
                                String ticket = data.getString("ticket").trim();
                                String wsUrl = data.getString("ws_url").trim();
                                if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(wsUrl)) {
                                    throw new JSONException("ticket 或 ws_url 为空");
                                }
                                connectWebSocket(wsUrl, ticket);
                            } catch (JSONException exception) {
                                LogTools.e("评论 WebSocket Ticket 响应解析失败："
                                        + safeMessage(exception));
                                scheduleReconnect();
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            if (requestGeneration != ticketRequestGeneration) {
                                return;
                            }
                            ticketInFlight = false;
                            ticketRequest = null;
                            if (!started || !isCurrentSession(session)) {
                                return;
                            }
                            if (isCancellation(exception)) {
                                LogTools.d("WebSocket Ticket 请求已由生命周期主动取消，不安排重连");
                                return;
                            }
                            LogTools.e("评论 WebSocket Ticket 请求失败："
                                    + safeMessage(exception));
                            scheduleReconnect();
                        }
                    }
            );
        } catch (IllegalArgumentException exception) {
            ticketInFlight = false;
            LogTools.e("评论 WebSocket Ticket 请求参数无效："
                    + safeMessage(exception));
            scheduleReconnect();
        }
    }

    private void connectWebSocket(String wsUrl, String ticket) {
        LogTools.i("已取得一次性 Ticket，开始建立评论 WebSocket 连接");
        socketHandle = YmgamehttpUtil.connectWebSocketWithTicket(
                wsUrl,
                ticket,
                Collections.emptyMap(),
                new YmgamehttpUtil.WebSocketCallback() {
                    @Override
                    public void onOpen(
                            YmgamehttpUtil.WebSocketHandle handle,
                            YmgamehttpUtil.HttpResponse handshakeResponse
                    ) {
                        if (!isCurrentConnection(handle)) {
                            return;
                        }
                        playtimeQueueBlocked = false;
                        LogTools.i("评论 WebSocket 连接成功");
                        handle.startHeartbeat(
                                YmgamehttpUtil.buildSdkWebSocketMessage(
                                        TYPE_PING,
                                        YmgamehttpUtil.newWebSocketRequestId(),
                                        new JSONObject()
                                )
                        );
                        if (commentQueryEnabled && !pausedAfterPopup
                                && !queryResolved && currentQueryData != null) {
                            sendCurrentQuery();
                        }
                        flushEventQueue();
                        flushPlaytimeQueue();
                    }

                    @Override
                    public void onTextMessage(YmgamehttpUtil.WebSocketHandle handle, String text) {
                        if (isCurrentConnection(handle)) {
                            handleMessage(text);
                        }
                    }

                    @Override
                    public void onClosed(
                            YmgamehttpUtil.WebSocketHandle handle,
                            int code,
                            String reason
                    ) {
                        if (!isCurrentConnection(handle)) {
                            return;
                        }
                        socketHandle = null;
                        eventInFlight = null;
                        mainHandler.removeCallbacks(eventTimeoutRunnable);
                        preparePlaytimeRetry();
                        LogTools.w("评论 WebSocket 已断开：关闭码=" + code);
                        scheduleReconnect();
                    }

                    @Override
                    public void onFailure(
                            YmgamehttpUtil.WebSocketHandle handle,
                            Exception exception,
                            YmgamehttpUtil.HttpResponse handshakeResponse
                    ) {
                        if (!isCurrentConnection(handle)) {
                            return;
                        }
                        socketHandle = null;
                        eventInFlight = null;
                        mainHandler.removeCallbacks(eventTimeoutRunnable);
                        preparePlaytimeRetry();
                        String statusMessage = handshakeResponse == null
                                ? "无 HTTP 响应"
                                : "HTTP 状态码=" + handshakeResponse.getStatusCode();
                        LogTools.e("评论 WebSocket 连接失败："
                                + statusMessage + "，原因=" + safeMessage(exception));
                        scheduleReconnect();
                    }
                }
        );
    }

    private void sendCurrentQuery() {
        final YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        if (!started || !commentQueryEnabled || pausedAfterPopup || queryResolved
                || currentQueryData == null || handle == null) {
            return;
        }

        try {
            String requestText = YmgamehttpUtil.buildSdkWebSocketMessage(
                    TYPE_QUERY,
                    currentQueryRequestId,
                    currentQueryData
            );
            LogTools.d("通过 WebSocket 查询评论弹窗资格：query_id=" + currentQueryId);
            if (!handle.sendText(requestText)) {
                discardCurrentSocket();
                scheduleReconnect();
                return;
            }
            mainHandler.removeCallbacks(queryTimeoutRunnable);
            mainHandler.postDelayed(queryTimeoutRunnable, QUERY_TIMEOUT_MS);
        } catch (IllegalArgumentException exception) {
            LogTools.e("评论 WebSocket 查询消息构造失败：" + safeMessage(exception));
            discardCurrentSocket();
            scheduleReconnect();
        }
    }

    private void handleMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            LogTools.w("忽略评论 WebSocket 空消息");
            return;
        }
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type", "");
            String requestId = message.optString("request_id", "");
            if (TYPE_PONG.equals(type)) {
                reconnectAttempt = 0;
                reconnectExhausted = false;
                reconnectNotBefore = 0L;
                LogTools.d("收到评论 WebSocket 心跳响应");
                return;
            }
            if (TYPE_ERROR.equals(type)) {
                JSONObject error = message.optJSONObject("error");
                int code = error == null ? -1 : error.optInt("code", -1);
                String errorMessage = error == null ? "未知错误" : error.optString("message", "未知错误");
                if (code == 40101) {
                    if (currentQueryData != null && commentQueryEnabled && !pausedAfterPopup) {
                        queryResolved = false;
                        currentQueryRequestId = YmgamehttpUtil.newWebSocketRequestId();
                    }
                    mainHandler.removeCallbacks(queryTimeoutRunnable);
                    LogTools.w("评论 WebSocket Ticket 已失效，保留当前评论查询并重新申请 Ticket");
                    discardCurrentSocket();
                    scheduleReconnect();
                } else if (playtimeInFlight != null
                        && TextUtils.equals(requestId, playtimeInFlight.requestId)) {
                    mainHandler.removeCallbacks(playtimeTimeoutRunnable);
                    playtimeInFlight = null;
                    playtimeQueueBlocked = true;
                    LogTools.e("游戏时长 WebSocket 上报被服务端拒绝："
                            + "状态码=" + code + "，消息=" + errorMessage
                            + "；队列已暂停，重新启动连接后可重试");
                } else {
                    PendingEvent failedEvent = pendingEvents.remove(requestId);
                    if (failedEvent != null) {
                        if (eventInFlight == failedEvent) {
                            eventInFlight = null;
                        }
                        mainHandler.removeCallbacks(eventTimeoutRunnable);
                        handleEventError(failedEvent, code, errorMessage);
                        flushEventQueue();
                    } else if (TextUtils.equals(requestId, currentQueryRequestId)) {
                        LogTools.e("评论 WebSocket 查询返回业务错误：状态码="
                                + code + "，消息=" + errorMessage);
                        stopCommentQueries("接口错误：" + errorMessage);
                    } else {
                        LogTools.e("评论 WebSocket 返回业务错误：状态码="
                                + code + "，消息=" + errorMessage);
                    }
                }
                return;
            }
            if (TYPE_QUERY_RESULT.equals(type)) {
                if (!TextUtils.equals(requestId, currentQueryRequestId)) {
                    LogTools.w("忽略非当前请求的评论资格响应");
                    return;
                }
                try {
                    resolveDecision(message.getJSONObject("data"));
                } catch (JSONException exception) {
                    LogTools.e("评论资格响应解析失败：" + safeMessage(exception));
                    stopCommentQueries("接口响应格式错误");
                }
                return;
            }
            if (TYPE_EVENT_RESULT.equals(type)) {
                PendingEvent acknowledgedEvent = pendingEvents.remove(requestId);
                if (acknowledgedEvent != null) {
                    if (eventInFlight == acknowledgedEvent) {
                        eventInFlight = null;
                    }
                    mainHandler.removeCallbacks(eventTimeoutRunnable);
                    JSONObject data = message.optJSONObject("data");
                    if (data == null) {
                        handleEventError(acknowledgedEvent, -1, "响应缺少 data");
                    } else {
                        completeEvent(acknowledgedEvent, data);
                    }
                    flushEventQueue();
                }
                return;
            }
            if (TYPE_PLAYTIME_RESULT.equals(type)) {
                completePlaytimeEvent(requestId, message.getJSONObject("data"));
                return;
            }
            LogTools.d("忽略未处理的评论 WebSocket 消息：类型=" + type);
        } catch (JSONException exception) {
            LogTools.e("评论 WebSocket 消息解析失败："
                    + safeMessage(exception));
        }
    }

    private void resolveDecision(JSONObject data) throws JSONException {
        String queryId = data.optString("query_id", currentQueryId);
        if (!TextUtils.equals(currentQueryId, queryId) || queryResolved) {
            LogTools.w("忽略已过期或已经处理的评论弹窗资格响应");
            return;
        }

        queryResolved = true;
        mainHandler.removeCallbacks(queryTimeoutRunnable);
        boolean show = data.optBoolean("show_popup", false);
        String reasonCode = data.optString("reason_code", "unknown");
        String message = data.optString("message", reasonCode);

        if (!show) {
            LogTools.i("本次不显示评论弹窗：" + message
                    + "，原因码=" + reasonCode);
            if (isRewardAlreadyClaimedReason(reasonCode)) {
                // 服务端明确表示奖励已领取时，同一 APP 会话不再继续节流查询。
                stopCommentQueries("玩家已领取奖励");
                LogTools.i("服务端确认当前用户已经领取评论奖励，后续不再查询评论弹窗");
            } else if (isTerminalQueryReason(reasonCode)) {
                stopCommentQueries("服务端结束资格查询：" + reasonCode);
            } else {
                scheduleNextQuery();
            }
            return;
        }

        String decisionId = data.getString("decision_id");
        JSONObject popup = data.optJSONObject("popup");
        if (popup == null) {
            throw new JSONException("show_popup=true 但 popup 为空");
        }
        if (TextUtils.equals(lastDecisionId, decisionId)) {
            LogTools.d("当前评论决策已经展示过，不重复创建弹窗：decision_id="
                    + decisionId);
            scheduleNextQuery();
            return;
        }

        lastDecisionId = decisionId;
        commentQueryEnabled = false;
        activePopupData = TapCommentData.fromSdkApiJson(decisionId, popup);
        popupClicked = false;
        popupClosed = false;
        popupAppLeft = false;
        popupRewardEligible = false;
        showComment(activePopupData);
    }

    private void showComment(final TapCommentData data) {
        cancelPendingComment();
        pendingShowRunnable = new Runnable() {
            @Override
            public void run() {
                pendingShowRunnable = null;
                if (!started || activity == null || activity.isFinishing()
                        || activity.isDestroyed() || viewService == null || commentView == null) {
                    LogTools.w("评论弹窗未显示：页面或评论悬浮服务已经不可用");
                    return;
                }
                commentView.setCommentData(data);
                sendInteractionEvent("shown", data);
            }
        };
        long delayMillis = Math.max(0L, data.getDelayTime()) * 1000L;
        mainHandler.postDelayed(pendingShowRunnable, delayMillis);
        LogTools.d("评论弹窗决策已接收，延迟显示时间="
                + data.getDelayTime() + " 秒");
    }

    private void sendInteractionEvent(String eventType, TapCommentData data) {
        if (!started || data == null || !data.isSdkApiData()) {
            return;
        }

        PendingEvent event = new PendingEvent(eventType, data);
        pendingEvents.put(event.requestId, event);
        flushEventQueue();
        if (socketHandle == null || !socketHandle.isOpen()) {
            requestTicket();
        }
    }

    private void flushEventQueue() {
        if (!started || eventInFlight != null || pendingEvents.isEmpty()) {
            return;
        }
        final YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        if (handle == null || !handle.isOpen()) {
            requestTicket();
            return;
        }

        final PendingEvent event = pendingEvents.values().iterator().next();
        try {
            String requestText = YmgamehttpUtil.buildSdkWebSocketMessage(
                    TYPE_EVENT,
                    event.requestId,
                    event.toJson(true)
            );
            eventInFlight = event;
            if (!handle.sendText(requestText)) {
                eventInFlight = null;
                discardCurrentSocket();
                scheduleReconnect();
                return;
            }
            mainHandler.removeCallbacks(eventTimeoutRunnable);
            mainHandler.postDelayed(eventTimeoutRunnable, EVENT_TIMEOUT_MS);
            LogTools.d("已通过 WebSocket 上报评论交互事件：类型="
                    + event.eventType);
        } catch (JSONException | IllegalArgumentException exception) {
            eventInFlight = null;
            LogTools.e("评论交互事件构造失败："
                    + safeMessage(exception));
            pendingEvents.remove(event.requestId);
            handleEventError(event, -1, safeMessage(exception));
            flushEventQueue();
        }
    }

    private void completeEvent(PendingEvent event, JSONObject data) {
        LogTools.d("评论交互事件已被服务端接受：类型="
                + data.optString("event_type", event.eventType));
        if ("shown".equals(event.eventType)) {
            pausedAfterPopup = true;
            showPopupView(event.data);
            closeSocketAfterEventQueue = true;
        } else if ("app_returned".equals(event.eventType)) {
            closeSocketAfterEventQueue = true;
        } else if ("closed".equals(event.eventType)) {
            clearActivePopup();
            stopCommentQueries("玩家关闭评论弹窗");
            closeSocketAfterEventQueue = true;
        }
        if (closeSocketAfterEventQueue && pendingEvents.isEmpty() && eventInFlight == null) {
            closeSocket("评论交互事件队列已发送完成");
        }
    }

    private void showPopupView(final TapCommentData data) {
        if (activity == null || viewService == null || commentView == null) {
            LogTools.w("评论弹窗无法显示：宿主页面或弹窗服务不可用");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || viewService == null || commentView == null) {
                    return;
                }
                commentView.setCommentData(data);
                viewService.showFloat(commentView);
            }
        });
    }

    private void clearActivePopup() {
        cancelPendingComment();
        activePopupData = null;
        popupClicked = false;
        popupClosed = false;
        popupAppLeft = false;
        popupRewardEligible = false;
        pausedAfterPopup = false;
        closeSocketAfterEventQueue = false;
    }

    private void claimReward(final TapCommentData data) {
        if (data.isNeedPrize() != 1 || rewardRequest != null) {
            return;
        }

        Session session = readSession();
        if (session == null) {
            return;
        }

        DalnezoUtil instance = DalnezoUtil.getInstance();
        try {
            JSONObject body = new JSONObject();
            body.put("server_id", session.serverId);
            body.put("role_id", session.roleId);
            body.put("user_id", parsePositiveUserId(session.sdkUid));

            LogTools.d("开始领取 SDK-API 评论弹窗礼包码");
            rewardRequest = YmgamehttpUtil.postJson(
                    instance.COMMENT_REWARD_CLAIM,
                    body.toString(),
                    YmgamehttpUtil.createAuthenticatedHeaders(
                            instance.CLIENT_SECRET,
                            session.accessToken
                    ),
                    new YmgamehttpUtil.HttpCallback() {
                        @Override
                        public void onResponse(YmgamehttpUtil.HttpResponse response) {
                            rewardRequest = null;
                            if (!started) {
                                return;
                            }
                            try {
                                JSONObject rewardData = requireApiData(response, "评论奖励领取");
                                String status = rewardData.optString("status", "");
                                String giftCode = rewardData.optString("gift_code", "");
                                if (!"success".equals(status) || TextUtils.isEmpty(giftCode)) {
                                    LogTools.i("评论奖励请求已接受："
                                            + "领取状态=" + status);
                                    return;
                                }
                                stopCommentQueries("评论奖励已经领取");
                                clearActivePopup();
                                if (commentView != null) {
                                    commentView.showPrizeCode(giftCode);
                                    if (viewService != null) {
                                        viewService.showFloat(commentView);
                                    }
                                }
                                LogTools.i("评论礼包码奖励领取成功");
                            } catch (JSONException exception) {
                                LogTools.e("评论奖励领取响应解析失败："
                                        + safeMessage(exception));
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            rewardRequest = null;
                            if (started) {
                                LogTools.e("评论奖励领取请求失败："
                                        + safeMessage(exception));
                            }
                        }
                    }
            );
        } catch (JSONException | IllegalArgumentException exception) {
            LogTools.e("评论奖励领取请求构造失败："
                    + safeMessage(exception));
        }
    }

    private static long parsePositiveUserId(String sdkUid) {
        try {
            long value = Long.parseLong(sdkUid);
            if (value <= 0L) {
                throw new IllegalArgumentException("SDK 用户 ID 必须大于 0");
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("SDK 用户 ID 不是有效整数", exception);
        }
    }

    private void enqueueDeferredPlaytime(DeferredPlaytime event) {
        if (deferredPlaytimeEvents.size() + pendingPlaytimeEvents.size()
                >= MAX_PENDING_PLAYTIME_EVENTS) {
            LogTools.w("游戏时长暂存队列已满，丢弃本次时长增量");
            return;
        }
        deferredPlaytimeEvents.add(event);
        LogTools.d("评论 WebSocket 尚未启动，暂存游戏时长增量="
                + event.incrementSeconds + " 秒");
    }

    private void bindDeferredPlaytimeEvents(Session session) {
        if (deferredPlaytimeEvents.isEmpty()) {
            return;
        }
        ArrayList<DeferredPlaytime> snapshot =
                new ArrayList<>(deferredPlaytimeEvents);
        for (DeferredPlaytime event : snapshot) {
            int before = pendingPlaytimeEvents.size();
            enqueuePlaytimeEvent(session, event);
            if (pendingPlaytimeEvents.size() > before) {
                deferredPlaytimeEvents.remove(event);
            }
        }
    }

    private void enqueuePlaytimeEvent(Session session, DeferredPlaytime event) {
        if (pendingPlaytimeEvents.size() >= MAX_PENDING_PLAYTIME_EVENTS) {
            LogTools.w("游戏时长上报队列已满，保留未绑定的时长增量");
            return;
        }
        long lastQueuedSequence = lastAcknowledgedPlaytimeSequence;
        if (!pendingPlaytimeEvents.isEmpty()) {
            PendingPlaytimeEvent tail =
                    pendingPlaytimeEvents.get(pendingPlaytimeEvents.size() - 1);
            lastQueuedSequence = parseSequence(tail.eventSeq, 0L);
        }
        if (lastQueuedSequence == Long.MAX_VALUE) {
            LogTools.e("游戏时长未上报：event_seq 已达到本地可表达的最大值");
            return;
        }

        PendingPlaytimeEvent pending = new PendingPlaytimeEvent(
                session.serverId,
                session.roleId,
                Long.toString(lastQueuedSequence + 1L),
                event.incrementSeconds,
                event.occurredAt
        );
        pendingPlaytimeEvents.add(pending);
        persistPlaytimeState();
        flushPlaytimeQueue();
        if (socketHandle == null || !socketHandle.isOpen()) {
            requestTicket();
        }
    }

    private void flushPlaytimeQueue() {
        if (!started || playtimeQueueBlocked || playtimeInFlight != null
                || pendingPlaytimeEvents.isEmpty()) {
            return;
        }
        final YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        if (handle == null || !handle.isOpen()) {
            return;
        }
        Session session = readSession();
        if (session == null) {
            return;
        }

        final PendingPlaytimeEvent event = pendingPlaytimeEvents.get(0);
        if (!TextUtils.equals(event.serverId, session.serverId)
                || !TextUtils.equals(event.roleId, session.roleId)) {
            LogTools.w("游戏时长队列属于旧角色，等待重新启动评论 WebSocket 后处理");
            return;
        }

        try {
            String requestText = YmgamehttpUtil.buildSdkWebSocketMessage(
                    TYPE_PLAYTIME,
                    event.requestId,
                    event.toJson()
            );
            playtimeInFlight = event;
            if (!handle.sendText(requestText)) {
                playtimeInFlight = null;
                discardCurrentSocket();
                scheduleReconnect();
                return;
            }
            mainHandler.removeCallbacks(playtimeTimeoutRunnable);
            mainHandler.postDelayed(playtimeTimeoutRunnable, PLAYTIME_TIMEOUT_MS);
            LogTools.d("已通过 WebSocket 上报游戏时长增量="
                    + event.incrementSeconds + " 秒");
        } catch (JSONException | IllegalArgumentException exception) {
            playtimeInFlight = null;
            LogTools.e("游戏时长 WebSocket 消息构造失败："
                    + safeMessage(exception));
        }
    }

    private void completePlaytimeEvent(String requestId, JSONObject data) {
        PendingPlaytimeEvent acknowledged = playtimeInFlight;
        if (acknowledged == null || !TextUtils.equals(requestId, acknowledged.requestId)) {
            LogTools.w("忽略非当前请求的游戏时长响应");
            return;
        }

        String eventSeq = data.optString("event_seq", "").trim();
        if (!TextUtils.equals(eventSeq, acknowledged.eventSeq)) {
            mainHandler.removeCallbacks(playtimeTimeoutRunnable);
            playtimeInFlight = null;
            playtimeQueueBlocked = true;
            LogTools.e("游戏时长响应序号与本地事件不一致，暂停时长队列");
            return;
        }

        mainHandler.removeCallbacks(playtimeTimeoutRunnable);
        if (!pendingPlaytimeEvents.isEmpty()
                && pendingPlaytimeEvents.get(0) == acknowledged) {
            pendingPlaytimeEvents.remove(0);
        } else {
            pendingPlaytimeEvents.remove(acknowledged);
        }
        lastAcknowledgedPlaytimeSequence = parseSequence(eventSeq, 0L);
        playtimeInFlight = null;
        persistPlaytimeState();
        LogTools.d("游戏时长 WebSocket 上报成功，event_seq=" + eventSeq);
        flushPlaytimeQueue();
    }

    private void preparePlaytimeRetry() {
        mainHandler.removeCallbacks(playtimeTimeoutRunnable);
        playtimeInFlight = null;
    }

    private void ensurePlaytimeState(Session session) {
        String nextKey = buildPlaytimeStateKey(session);
        if (TextUtils.equals(playtimeStateKey, nextKey)) {
            return;
        }
        playtimeStateKey = nextKey;
        pendingPlaytimeEvents.clear();
        lastAcknowledgedPlaytimeSequence = 0L;
        playtimeInFlight = null;
        playtimeQueueBlocked = false;

        SharedPreferences preferences = activity
                .getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        String persistedState = preferences.getString(nextKey, "");
        if (TextUtils.isEmpty(persistedState)) {
            return;
        }

        try {
            JSONObject root = new JSONObject(persistedState);
            lastAcknowledgedPlaytimeSequence = parseSequence(
                    root.optString("last_acked_event_seq", "0"),
                    0L
            );
            JSONArray events = root.optJSONArray("events");
            long expectedSequence = lastAcknowledgedPlaytimeSequence + 1L;
            if (events == null) {
                return;
            }
            for (int index = 0; index < events.length(); index++) {
                PendingPlaytimeEvent event =
                        PendingPlaytimeEvent.fromJson(events.getJSONObject(index));
                long currentSequence = parseSequence(event.eventSeq, 0L);
                if (currentSequence != expectedSequence) {
                    throw new JSONException("本地游戏时长事件序号不连续");
                }
                if (!TextUtils.equals(event.serverId, session.serverId)
                        || !TextUtils.equals(event.roleId, session.roleId)) {
                    throw new JSONException("本地游戏时长事件角色不匹配");
                }
                pendingPlaytimeEvents.add(event);
                if (expectedSequence < Long.MAX_VALUE) {
                    expectedSequence++;
                }
            }
        } catch (JSONException | IllegalArgumentException exception) {
            LogTools.e("本地游戏时长队列损坏，将清理后重新开始："
                    + safeMessage(exception));
            pendingPlaytimeEvents.clear();
            lastAcknowledgedPlaytimeSequence = 0L;
            preferences.edit().remove(nextKey).apply();
        }
    }

    private void persistPlaytimeState() {
        if (activity == null || TextUtils.isEmpty(playtimeStateKey)) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("last_acked_event_seq",
                    Long.toString(lastAcknowledgedPlaytimeSequence));
            JSONArray events = new JSONArray();
            for (PendingPlaytimeEvent event : pendingPlaytimeEvents) {
                events.put(event.toStateJson());
            }
            root.put("events", events);
            activity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE)
                    .edit()
                    .putString(playtimeStateKey, root.toString())
                    .apply();
        } catch (JSONException exception) {
            LogTools.w("本地游戏时长队列保存失败："
                    + safeMessage(exception));
        }
    }

    private String buildPlaytimeStateKey(Session session) {
        String fingerprint = session.sdkUid + '\u0000' + session.serverId
                + '\u0000' + session.roleId + '\u0000' + session.accessToken;
        return PREF_PLAYTIME_STATE_PREFIX
                + UUID.nameUUIDFromBytes(fingerprint.getBytes(StandardCharsets.UTF_8));
    }

    private static long parseSequence(String value, long fallback) {
        String text = value == null ? "" : value.trim();
        if (!text.matches("[1-9][0-9]{0,18}")) {
            return fallback;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private Session readSession() {
        SdkSessionManager.Snapshot login = SdkSessionManager.getInstance().snapshot();
        if (!started || activity == null || !SdkSessionManager.getInstance().isUsable(login)) {
            return null;
        }

        DalnezoUtil instance = DalnezoUtil.getInstance();
        SharedPreferences preferences = activity
                .getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

        String sdkUid = preferences.getString(PREF_SDK_UID, "").trim();
        String roleId = preferences.getString(PREF_ROLE_ID, "").trim();
        String serverId = preferences.getString(PREF_SERVER_ID, "").trim();
        if (TextUtils.isEmpty(serverId)) {
            serverId = preferences.getString(PREF_SERVER_ID_LEGACY, "").trim();
        }
        String accessToken = preferences.getString(PREF_ACCESS_TOKEN, "").trim();
        long accessTokenExpiresAt = preferences.getLong(PREF_ACCESS_TOKEN_EXPIRES_AT, 0L);
        boolean missingConfig = TextUtils.isEmpty(instance.CLIENT_SECRET)
                || TextUtils.isEmpty(instance.COMMENT_WEBSOCKET_TICKET)
                || TextUtils.isEmpty(instance.COMMENT_REWARD_CLAIM);
        if (missingConfig || TextUtils.isEmpty(sdkUid)
                || TextUtils.isEmpty(roleId) || TextUtils.isEmpty(serverId)
                || TextUtils.isEmpty(accessToken)
                || accessTokenExpiresAt <= System.currentTimeMillis() / 1000L) {
            LogTools.e("评论 WebSocket 未执行："
                    + "接口配置、登录会话或角色缓存无效；请先登录并完成创角上报");
            return null;
        }
        return new Session(sdkUid, roleId, serverId, accessToken, accessTokenExpiresAt, login);
    }

    private boolean isCurrentSession(Session expectedSession) {
        if (!started || activity == null || expectedSession == null
                || !SdkSessionManager.getInstance().isCurrent(expectedSession.login)) {
            return false;
        }
        SharedPreferences preferences = activity
                .getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        String currentServerId = preferences.getString(PREF_SERVER_ID, "").trim();
        if (TextUtils.isEmpty(currentServerId)) {
            currentServerId = preferences.getString(PREF_SERVER_ID_LEGACY, "").trim();
        }
        return TextUtils.equals(expectedSession.sdkUid,
                preferences.getString(PREF_SDK_UID, "").trim())
                && TextUtils.equals(expectedSession.roleId,
                preferences.getString(PREF_ROLE_ID, "").trim())
                && TextUtils.equals(expectedSession.serverId, currentServerId)
                && TextUtils.equals(expectedSession.accessToken,
                preferences.getString(PREF_ACCESS_TOKEN, "").trim())
                && expectedSession.expiresAt == preferences.getLong(
                PREF_ACCESS_TOKEN_EXPIRES_AT, 0L);
    }

    private boolean isCurrentConnection(YmgamehttpUtil.WebSocketHandle handle) {
        return started && handle != null && handle == socketHandle;
    }

    private void scheduleReconnect() {
        if (!started) {
            return;
        }
        if (SdkSessionManager.getInstance().snapshot() == null) {
            return;
        }
        // 弹窗展示后暂停期间，只有仍有待上报的交互事件或游戏时长才需要重连。
        if (pausedAfterPopup && pendingEvents.isEmpty() && pendingPlaytimeEvents.isEmpty()) {
            return;
        }
        if (!appInForeground && pendingEvents.isEmpty()) {
            return;
        }
        mainHandler.removeCallbacks(reconnectRunnable);
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            reconnectExhausted = true;
            LogTools.w("评论 WebSocket 连接已尝试 " + (MAX_RECONNECT_ATTEMPTS + 1)
                    + " 次，停止本轮自动重连");
            return;
        }
        reconnectAttempt++;
        long delay = Math.min(MAX_RECONNECT_DELAY_MS,
                INITIAL_RECONNECT_DELAY_MS * (1L << Math.min(reconnectAttempt - 1, 8)));
        reconnectNotBefore = SystemClock.elapsedRealtime() + delay;
        mainHandler.postDelayed(reconnectRunnable, delay);
        LogTools.w("评论 WebSocket 将在 " + delay + " 毫秒后进行第 "
                + reconnectAttempt + " 次重连");
    }

    private void scheduleNextQuery() {
        if (!started || pausedAfterPopup || !commentQueryEnabled) {
            return;
        }
        mainHandler.removeCallbacks(nextQueryRunnable);
        mainHandler.postDelayed(nextQueryRunnable, DEFAULT_NEXT_QUERY_SECONDS * 1000L);
        LogTools.d("下一次评论弹窗资格查询将在 "
                + DEFAULT_NEXT_QUERY_SECONDS + " 秒后执行");
    }

    private void stopCommentQueries(String reason) {
        commentQueryEnabled = false;
        commentQueryTerminal = true;
        queryResolved = true;
        mainHandler.removeCallbacks(queryTimeoutRunnable);
        mainHandler.removeCallbacks(nextQueryRunnable);
        cancelPendingComment();
        currentQueryData = null;
        currentQueryId = null;
        currentQueryRequestId = null;
        LogTools.i("评论弹窗资格查询已停止：" + reason);
    }

    private boolean isTerminalQueryReason(String reasonCode) {
        String reason = reasonCode == null ? "" : reasonCode.trim().toLowerCase(Locale.US);
        return "no_active_rule".equals(reason);
    }

    private boolean isActivePopup(TapCommentData data) {
        return data != null && activePopupData != null
                && TextUtils.equals(data.getDecisionId(), activePopupData.getDecisionId());
    }

    private void handleEventError(PendingEvent event, int code, String message) {
        LogTools.e("评论交互事件上报失败：类型=" + event.eventType
                + "，状态码=" + code + "，消息=" + message);
        pendingEvents.clear();
        eventInFlight = null;
        mainHandler.removeCallbacks(eventTimeoutRunnable);

        if (!"shown".equals(event.eventType)) {
            LogTools.w("评论交互上报失败，不中断已展示弹窗的奖励流程");
            closeSocketAfterEventQueue = true;
            closeSocket("评论交互接口返回业务错误");
            return;
        }

        DalnezoUtil.getInstance().stopPrizeMonitor();
        if (viewService != null) {
            viewService.hideFloat();
        }
        clearActivePopup();
        stopCommentQueries("评论交互接口错误");
        closeSocketAfterEventQueue = true;
        if (pendingEvents.isEmpty() && eventInFlight == null) {
            closeSocket("评论交互接口返回业务错误");
        }
    }

    private boolean isRewardAlreadyClaimedReason(String reasonCode) {
        String reason = reasonCode == null ? "" : reasonCode.trim().toLowerCase(Locale.US);
        return "already_claimed".equals(reason) || "reward_already_claimed".equals(reason)
                || "reward_claimed".equals(reason) || reason.contains("already_claimed");
    }

    private void discardCurrentSocket() {
        preparePlaytimeRetry();
        mainHandler.removeCallbacks(eventTimeoutRunnable);
        eventInFlight = null;
        YmgamehttpUtil.WebSocketHandle handle = socketHandle;
        socketHandle = null;
        if (handle != null) {
            handle.stopHeartbeat();
            handle.cancel();
        }
    }

    private void cancelPendingComment() {
        if (pendingShowRunnable != null) {
            mainHandler.removeCallbacks(pendingShowRunnable);
            pendingShowRunnable = null;
        }
    }

    private static JSONObject requireApiData(
            YmgamehttpUtil.HttpResponse response,
            String operation
    ) throws JSONException {
        if (response == null || TextUtils.isEmpty(response.getBody())) {
            throw new JSONException(operation + "响应为空");
        }

        JSONObject root = new JSONObject(response.getBody());
        int code = root.optInt("code", response.isSuccessful() ? 0 : -1);
        if (!response.isSuccessful() || code != 0) {
            throw new JSONException(operation + "失败：HTTP="
                    + response.getStatusCode() + "，code=" + code
                    + "，message=" + root.optString("message", "无"));
        }

        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            throw new JSONException(operation + "响应缺少 data");
        }
        return data;
    }

    private static void cancelRequest(YmgamehttpUtil.RequestHandle requestHandle) {
        if (requestHandle != null && !requestHandle.isCanceled()) {
            requestHandle.cancel();
        }
    }

    private static boolean isCancellation(Exception exception) {
        if (exception == null) {
            return false;
        }
        String message = exception.getMessage();
        return exception instanceof CancellationException
                || message != null && "canceled".equalsIgnoreCase(message.trim());
    }

    private static String formatEventTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.US
        );
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    private static String safeMessage(Exception exception) {
        if (exception == null || TextUtils.isEmpty(exception.getMessage())) {
            return "未知错误";
        }
        return exception.getMessage().replace('\r', ' ').replace('\n', ' ');
    }

    private static final class Session {
        private final String sdkUid;
        private final String roleId;
        private final String serverId;
        private final String accessToken;
        private final long expiresAt;
        private final SdkSessionManager.Snapshot login;

        private Session(String sdkUid, String roleId, String serverId, String accessToken,
                long expiresAt, SdkSessionManager.Snapshot login) {
            this.sdkUid = sdkUid;
            this.roleId = roleId;
            this.serverId = serverId;
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
            this.login = login;
        }
    }

    private static final class DeferredPlaytime {
        private final int incrementSeconds;
        private final String occurredAt;

        private DeferredPlaytime(int incrementSeconds, String occurredAt) {
            this.incrementSeconds = incrementSeconds;
            this.occurredAt = occurredAt;
        }
    }

    private static final class PendingPlaytimeEvent {
        private final String requestId;
        private final String serverId;
        private final String roleId;
        private final String eventSeq;
        private final int incrementSeconds;
        private final String occurredAt;

        private PendingPlaytimeEvent(String serverId, String roleId, String eventSeq,
                int incrementSeconds, String occurredAt) {
            this(YmgamehttpUtil.newWebSocketRequestId(), serverId, roleId,
                    eventSeq, incrementSeconds, occurredAt);
        }

        private PendingPlaytimeEvent(String requestId, String serverId, String roleId,
                String eventSeq, int incrementSeconds, String occurredAt) {
            this.requestId = requestId;
            this.serverId = serverId;
            this.roleId = roleId;
            this.eventSeq = eventSeq;
            this.incrementSeconds = incrementSeconds;
            this.occurredAt = occurredAt;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject data = new JSONObject();
            data.put("server_id", serverId);
            data.put("role_id", roleId);
            data.put("event_seq", eventSeq);
            data.put("increment_seconds", incrementSeconds);
            data.put("occurred_at", occurredAt);
            return data;
        }

        private JSONObject toStateJson() throws JSONException {
            JSONObject data = toJson();
            data.put("request_id", requestId);
            return data;
        }

        private static PendingPlaytimeEvent fromJson(JSONObject data) throws JSONException {
            String requestId = data.optString("request_id", "").trim();
            String serverId = data.getString("server_id").trim();
            String roleId = data.getString("role_id").trim();
            String eventSeq = data.getString("event_seq").trim();
            String occurredAt = data.getString("occurred_at").trim();
            int incrementSeconds = data.getInt("increment_seconds");
            if (!requestId.matches("[A-Za-z0-9._-]{8,64}")
                    || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)
                    || parseSequence(eventSeq, 0L) <= 0L
                    || incrementSeconds < 1
                    || incrementSeconds > MAX_PLAYTIME_INCREMENT_SECONDS
                    || TextUtils.isEmpty(occurredAt)) {
                throw new JSONException("本地游戏时长事件字段无效");
            }
            return new PendingPlaytimeEvent(requestId, serverId, roleId, eventSeq,
                    incrementSeconds, occurredAt);
        }
    }

    private static final class PendingEvent {
        private final String requestId = YmgamehttpUtil.newWebSocketRequestId();
        private final String eventId = "event-" + UUID.randomUUID();
        private final String eventType;
        private final TapCommentData data;
        private final String occurredAt = formatEventTime();

        private PendingEvent(String eventType, TapCommentData data) {
            this.eventType = eventType;
            this.data = data;
        }

        private JSONObject toJson(boolean includeDecisionId) throws JSONException {
            JSONObject payload = new JSONObject();
            if (includeDecisionId) {
                payload.put("decision_id", data.getDecisionId());
            }
            payload.put("event_id", eventId);
            payload.put("event_type", eventType);
            payload.put("occurred_at", occurredAt);
            return payload;
        }
    }
}

// Stand-in for the SDK-API server (and its back office), used by the example and the tests.
// It is not part of the SDK and is never shipped with it.
package sdkapi;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small SDK-API server on 127.0.0.1: okhttp's MockWebServer with this class as its dispatcher,
 * so it is a real HTTP and WebSocket server. It keeps accounts, sessions, roles, orders, SMS
 * codes, comment decisions and playtime in memory and computes every answer from that state and
 * the request. The back office is the admin surface: HTTP under {@code /admin/} and the public
 * methods below, which tests call directly.
 */
public final class SdkApiServer extends Dispatcher {
    private static final String API = "/sdk-api/v1/";
    private static final long SMS_TTL_SECONDS = 300;
    private static final long SMS_RESEND_SECONDS = 60;
    private static final long TICKET_TTL_MS = 60_000;
    private static final String[] POPUP_KEYS = {"description", "delay_popup_seconds",
            "is_tap_official_jump", "action_url", "has_reward", "claim_type",
            "reward_claim_valid_seconds", "prize_gallery_urls"};

    /** A player, found by the TapTap open_id it signed in with. */
    private static final class Account {
        String uid, openId, unionId = "", nickname = "", mobile;
        int age, loginVersion;
        boolean verified;
        /** Roles by server id + NUL + role id. */
        final Map<String, Role> roles = new LinkedHashMap<>();
        /** Accepted playtime events by the same role key. */
        final Map<String, JSONArray> playtime = new HashMap<>();
    }

    private static final class Role {
        String serverId, roleId, name;
        int level;
    }

    /** One login: its bearer token, expiry and, once revoked, the reason. */
    private static final class Session {
        String id, token, loginVersion, channel, revokedReason;
        Account account;
        long gameId, expiresAt;
    }

    private static final class Sms {
        String requestNo, mobile, code;
        long sentAt;
        boolean used;
    }

    /** One shown-or-not comment popup offer, tied to the rule that was active when it was made. */
    private static final class Decision {
        String id, serverId, roleId;
        Account account;
        JSONObject rule;
        Long leftAt;
        boolean eligible;
        final List<String> eventIds = new ArrayList<>();
    }

    /** A refusal: an HTTP error answer, or an {@code error} message on the WebSocket. */
    private static final class Reject extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object code;
        final JSONObject data;

        Reject(int status, Object code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }

    private final String clientKey;
    private final SecureRandom random = new SecureRandom();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Account> accountsByUid = new LinkedHashMap<>();
    private final Map<String, Account> accountsByOpenId = new HashMap<>();
    private final Map<String, Session> sessionsByToken = new LinkedHashMap<>();
    private final Map<String, Session> tickets = new HashMap<>();
    private final Map<String, Long> ticketExpiry = new HashMap<>();
    /** Orders by CP order number, each held as its payment status answer. */
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, Sms> smsByRequestNo = new HashMap<>();
    private final Map<String, Sms> lastSmsByMobile = new HashMap<>();
    private final Map<String, Decision> decisions = new LinkedHashMap<>();
    /** Rewards handed out, by sdk_uid + NUL + rule id: the gift code, or "" for sdk_callback. */
    private final Map<String, String> claims = new LinkedHashMap<>();
    /** Last accepted playtime event_seq, by session id + NUL + role key. */
    private final Map<String, Long> playtimeSeq = new HashMap<>();
    private final Map<WebSocket, Session> sockets = new LinkedHashMap<>();
    private final Map<String, Boolean> features = new LinkedHashMap<>();

    private long nextUid = 100001;
    private long nextOrder = 1;
    private int ruleVersion;
    private long tokenLifetimeSeconds = 7200;
    private String latestVersion;
    private boolean announcementEnabled, announcementBlocking;
    private String announcementTitle = "", announcementContent = "";
    private long announcementExpireAt;
    private int announcementRefreshSeconds = 30;
    /** The Tap activity's config, or null when none is running. */
    private JSONObject tapActivity;
    private JSONObject commentRule;

    /**
     * @param clientKey the game's X-Client-Key (the SDK's meta-data CLIENT_SECRET); it is also
     *                  the secret that signs the gift page's address
     */
    public SdkApiServer(String clientKey) {
        this.clientKey = clientKey;
        features.put("floating_widget", true);
        server.setDispatcher(this);
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public SdkApiServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    /** The address for the SDK's UGAME_URL meta-data, such as http://127.0.0.1:18080/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Stops the server and closes its connections, WebSockets included. */
    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
            // Already stopped.
        }
    }

    /** Runs the stand-in for the example: {@code [port (18080)] [client key]}, until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String key = args.length > 1 ? args[1] : "example-client-key";
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        SdkApiServer stand = new SdkApiServer(key).start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stand::shutdown));
        System.out.println("SDK-API stand-in ready at " + stand.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---- Back office: the admin methods (HTTP /admin/... calls the same ones) ----

    /** How long new access tokens live; a test can shorten it to see tokens expire. */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Publishes the newest version of the game for the upgrade check. */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /**
     * Sets the startup announcement (6.1). It is answered as enabled only while enabled and
     * before expireAtMillis (0: no expiry).
     */
    public synchronized void setAnnouncement(boolean enabled, boolean blocking, String title,
            String content, long expireAtMillis, int refreshIntervalSeconds) {
        announcementEnabled = enabled;
        announcementBlocking = blocking;
        announcementTitle = title == null ? "" : title;
        announcementContent = content == null ? "" : content;
        announcementExpireAt = expireAtMillis;
        announcementRefreshSeconds = refreshIntervalSeconds;
    }

    /** Switches one SDK feature (6.3), for example "floating_widget". */
    public synchronized void setFeature(String featureCode, boolean enabled) {
        features.put(featureCode, enabled);
    }

    /** Sets the Tap exchange activity (6.4). */
    public synchronized void setTapActivity(boolean enabled, String name, String url) {
        tapActivity = enabled ? obj("activity_name", name, "activity_url", url) : null;
    }

    /**
     * Replaces the comment popup rule; null ends it. Keys: enabled (default true), the popup's
     * own keys (description, delay_popup_seconds, is_tap_official_jump, action_url, has_reward,
     * claim_type "gift_code" or "sdk_callback", reward_claim_valid_seconds: the seconds the
     * player must stay away, prize_gallery_urls) and gift_code, the code a gift_code claim gets.
     * Each call is a new rule, so players may claim its reward again.
     */
    public synchronized void setCommentRule(JSONObject rule) {
        if (rule == null) {
            commentRule = null;
            return;
        }
        try {
            JSONObject copy = new JSONObject(rule.toString());
            String type = copy.optString("claim_type", "");
            if (copy.optBoolean("has_reward") && !"sdk_callback".equals(type)
                    && !("gift_code".equals(type) && !text(copy, "gift_code").isEmpty())) {
                throw new IllegalArgumentException("a reward needs claim_type sdk_callback, "
                        + "or gift_code with a gift_code");
            }
            copy.put("rule_id", "rule-" + (++ruleVersion));
            commentRule = copy;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Revokes a session by its session_id, or every live session of an account (sdk_uid or
     * open_id), and pushes the revoke over their open WebSockets. Reasons the SDK tells apart:
     * SESSION_REVOKED, PASSWORD_CHANGED, ADMIN_PASSWORD_RESET. Returns how many were revoked.
     */
    public synchronized int revoke(String sessionIdOrAccount, String reason) {
        String why = reason == null || reason.isEmpty() ? "SESSION_REVOKED" : reason;
        Account account = accountsByUid.containsKey(sessionIdOrAccount)
                || accountsByOpenId.containsKey(sessionIdOrAccount)
                ? find(sessionIdOrAccount, false) : null;
        int count = 0;
        for (Session session : sessionsByToken.values()) {
            if (session.revokedReason == null && (session.account == account
                    || session.id.equals(sessionIdOrAccount))) {
                session.revokedReason = why;
                count++;
                for (Map.Entry<WebSocket, Session> socket : new ArrayList<>(sockets.entrySet())) {
                    if (socket.getValue() == session) {
                        pushRevoke(socket.getKey(), session, why);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Sets an account's real-name state and age. The account is an sdk_uid or a TapTap open_id;
     * an unknown open_id is registered, so a test can prepare the account before it signs in.
     */
    public synchronized void setRealName(String account, boolean verified, int age) {
        Account a = find(account, true);
        a.verified = verified;
        a.age = age;
    }

    /** Binds a mobile to an account directly (null or "" unbinds), as support staff would. */
    public synchronized void setMobile(String account, String mobile) {
        Account a = find(account, true);
        if (mobile == null || mobile.isEmpty()) {
            a.mobile = null;
            return;
        }
        String normalized = normalizeMobile(mobile);
        if (normalized == null) {
            throw new IllegalArgumentException("not a mainland China mobile number");
        }
        a.mobile = normalized;
    }

    /** The last SMS code sent to a number (there is no SMS here), or null when none was sent. */
    public synchronized String lastSmsCode(String mobile) {
        String normalized = normalizeMobile(mobile == null ? "" : mobile);
        Sms sms = normalized == null ? null : lastSmsByMobile.get(normalized);
        return sms == null ? null : sms.code;
    }

    /**
     * Records the order the cashier page creates (that page is not part of this stand-in): from
     * now on the payment status answers it as pending. The amount is in fen.
     */
    public synchronized void createOrder(String account, String cpOrderNo, String serverId,
            String roleId, String sku, String skuName, long amount) {
        if (orders.containsKey(cpOrderNo)) {
            throw new IllegalArgumentException("CP order exists: " + cpOrderNo);
        }
        String orderNo = String.format("P%s%06d",
                new SimpleDateFormat("yyyyMMdd").format(new Date()), nextOrder++);
        orders.put(cpOrderNo, obj("sdk_uid", find(account, false).uid, "cp_order_no", cpOrderNo,
                "order_no", orderNo, "server_id", serverId, "role_id", roleId, "sku", sku,
                "sku_name", skuName, "amount", amount, "currency", "CNY",
                "payment_status", "pending", "next_poll_after_seconds", 15));
    }

    /**
     * Marks an order paid, as the payment notice would; paymentMode is wechat_h5, wechat_qr,
     * alipay_h5 or alipay_qr. False when the order is unknown or already paid.
     */
    public synchronized boolean markOrderPaid(String cpOrderNo, String paymentMode) {
        JSONObject order = orders.get(cpOrderNo);
        if (paymentMode == null || !paymentMode.matches("(wechat|alipay)_(h5|qr)")) {
            throw new IllegalArgumentException("unknown payment mode: " + paymentMode);
        }
        if (order == null || order.has("payment_mode")) {
            return false;
        }
        put(order, "payment_status", "success");
        put(order, "payment_mode", paymentMode);
        put(order, "paid_amount", order.optLong("amount"));
        put(order, "paid_at", System.currentTimeMillis() / 1000);
        return true;
    }

    /** What the back office sees of an account: profile, roles with playtime, sessions, rewards. */
    public synchronized JSONObject account(String account) {
        Account a = find(account, false);
        JSONArray roles = new JSONArray();
        for (Map.Entry<String, Role> entry : a.roles.entrySet()) {
            Role r = entry.getValue();
            JSONArray events = a.playtime.getOrDefault(entry.getKey(), new JSONArray());
            roles.put(obj("server_id", r.serverId, "role_id", r.roleId, "role_name", r.name,
                    "role_level", r.level, "playtime_seconds", totalSeconds(events),
                    "playtime_events", events));
        }
        JSONArray sessions = new JSONArray();
        for (Session s : sessionsByToken.values()) {
            if (s.account == a) {
                sessions.put(obj("session_id", s.id, "login_version", s.loginVersion,
                        "expires_at", s.expiresAt / 1000, "revoked_reason", s.revokedReason));
            }
        }
        JSONArray rewards = new JSONArray();
        for (Map.Entry<String, String> claim : claims.entrySet()) {
            if (claim.getKey().startsWith(a.uid + '\0')) {
                rewards.put(claim.getValue());
            }
        }
        return obj("sdk_uid", a.uid, "open_id", a.openId, "nickname", a.nickname, "age", a.age,
                "is_verify", a.verified, "mobile", a.mobile, "login_version", a.loginVersion,
                "roles", roles, "sessions", sessions, "rewards", rewards);
    }

    // ---- HTTP ----

    /** Routes one request; MockWebServer calls this from its connection threads. */
    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null) {
            return error(new Reject(400, 40000, "malformed request", null));
        }
        String path = url.encodedPath();
        String route = request.getMethod() + " " + path;
        try {
            if (path.startsWith("/admin/")) {
                return admin(request.getMethod() + " " + path.substring(7), url, body(request));
            }
            if (route.equals("GET /webonline.php")) {
                return giftPage(url);
            }
            if (route.equals("GET " + API + "comment/ws")) {
                // The SDK opens the socket with the ticket alone, without the client headers.
                return upgrade(url.queryParameter("ticket"));
            }
            if (!path.startsWith(API)) {
                throw new Reject(404, 40400, "no such API", null);
            }
            if (!clientKey.equals(request.getHeader("X-Client-Key"))) {
                throw new Reject(403, 40300, "invalid X-Client-Key", null);
            }
            route = request.getMethod() + " " + path.substring(API.length());
            switch (route) {
                case "POST auth/tap-login":
                    return ok(login(body(request)));
                case "POST user/mobile/send-code":
                    return ok(sendCode(body(request)));
                case "GET sdk/startup-announcement":
                    return ok(announcement());
                case "GET sdk/tap-activity":
                    return ok(obj("enabled", tapActivity != null, "config", tapActivity));
                case "GET sdk/game-version":
                    return ok(gameVersion(url));
                default:
                    break;
            }
            Session session = authenticate(request.getHeader("Authorization"));
            switch (route) {
                case "GET auth/session":
                    return ok(sessionData(session, null).put("expires_at", session.expiresAt / 1000)
                            .put("is_verify", session.account.verified ? "1" : "0"));
                case "GET sdk/features":
                    return ok(features(url));
                case "POST roles/created":
                    return ok(roleCreated(session, body(request)));
                case "POST roles/level-up":
                    return ok(roleLevelUp(session, body(request)));
                case "POST user/mobile/bind":
                    return ok(bindMobile(session, body(request)));
                case "POST comment/ws-ticket":
                    return ok(ticket(session));
                case "POST comment/reward/claim":
                    return ok(claimReward(session, body(request)));
                case "GET payments/status":
                    return ok(paymentStatus(session, url.queryParameter("cp_order_no")));
                default:
                    throw new Reject(404, 40400, "no such API: " + route, null);
            }
        } catch (JSONException | RuntimeException e) {
            return error(reject(e));
        }
    }

    /** Finds the live session of a bearer token, or refuses with 401 SESSION_REVOKED. */
    private Session authenticate(String authorization) {
        return live(authorization != null && authorization.startsWith("Bearer ")
                ? sessionsByToken.get(authorization.substring(7)) : null);
    }

    /** The session when it is still valid; else 401 with what SdkSessionManager reads. */
    private Session live(Session session) {
        String reason = invalidReason(session);
        if (reason != null) {
            throw new Reject(401, "SESSION_REVOKED", "session is no longer valid",
                    sessionData(session, reason));
        }
        return session;
    }

    private String invalidReason(Session session) {
        return session == null ? "AUTHENTICATION_FAILED" : session.revokedReason != null
                ? session.revokedReason
                : session.expiresAt <= System.currentTimeMillis() ? "TOKEN_EXPIRED" : null;
    }

    /** The identity fields that let the SDK match a revoke to its own session. */
    private static JSONObject sessionData(Session session, String reason) {
        JSONObject data = reason == null ? new JSONObject() : obj("reason", reason);
        if (session != null) {
            put(data, "session_id", session.id);
            put(data, "sdk_uid", session.account.uid);
            put(data, "login_version", session.loginVersion);
        }
        return data;
    }

    /** Finds or registers the account of a TapTap identity and opens a new session for it. */
    private JSONObject login(JSONObject body) {
        String openId = required(body, "open_id");
        required(body, "device_id");
        long gameId = body.optLong("game_id", 0);
        if (gameId <= 0) {
            throw new Reject(400, 40001, "game_id must be a positive number", null);
        }
        Account a = find(openId, true);
        boolean firstLogin = a.loginVersion == 0;
        a.unionId = text(body, "union_id").isEmpty() ? a.unionId : text(body, "union_id");
        a.nickname = text(body, "nickname").isEmpty() ? a.nickname : text(body, "nickname");
        Session s = new Session();
        s.id = hex(16);
        s.token = hex(24);
        s.account = a;
        s.loginVersion = String.valueOf(++a.loginVersion);
        s.gameId = gameId;
        s.channel = required(body, "channel_code");
        s.expiresAt = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
        sessionsByToken.put(s.token, s);
        String name = a.nickname.isEmpty() ? "player" : a.nickname;
        String tip = !a.verified ? "Welcome, " + name + ". Please complete real-name verification."
                : firstLogin ? "Welcome, " + name + "." : "Welcome back, " + name + ".";
        return obj("sdk_uid", a.uid, "access_token", s.token, "expires_in", tokenLifetimeSeconds,
                "refresh_token", hex(24), "session_id", s.id, "login_version", s.loginVersion,
                "age", String.valueOf(a.age), "is_verify", a.verified ? "1" : "0",
                "has_mobile", a.mobile != null, "tip_text", tip);
    }

    private JSONObject announcement() {
        boolean live = announcementEnabled && (announcementExpireAt == 0
                || System.currentTimeMillis() < announcementExpireAt);
        // expire_at is local time on this machine, which the SDK reads in the device's zone.
        Object expireAt = announcementExpireAt == 0 ? null : new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss").format(new Date(announcementExpireAt));
        return obj("enabled", live, "blocking", announcementBlocking,
                "refresh_interval_seconds", announcementRefreshSeconds, "announcement", live
                        ? obj("title", announcementTitle, "content", announcementContent,
                        "expire_at", expireAt) : null);
    }

    /** The published version, or the caller's own while none is published. */
    private JSONObject gameVersion(HttpUrl url) {
        String version = query(url, "version");
        if (Long.parseLong(query(url, "game_id")) <= 0) {
            throw new Reject(400, 40001, "game_id must be a positive number", null);
        }
        String latest = latestVersion == null ? version : latestVersion;
        return obj("latest_version", latest, "has_update", !latest.equals(version));
    }

    private JSONObject features(HttpUrl url) {
        query(url, "client_version");
        query(url, "device_id");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Boolean> feature : features.entrySet()) {
            list.put(obj("feature_code", feature.getKey(), "enabled", feature.getValue()));
        }
        return obj("features", list);
    }

    /** 8.1: stores the role under the session's account; a role id has one owner per server. */
    private JSONObject roleCreated(Session session, JSONObject body) throws JSONException {
        checkGame(session, body);
        String serverId = id(body, "server_id", 64), roleId = id(body, "role_id", 64);
        String name = id(body, "role_name", 128), key = serverId + '\0' + roleId;
        for (Account other : accountsByUid.values()) {
            if (other != session.account && other.roles.containsKey(key)) {
                throw new Reject(409, 40900, "role belongs to another account", null);
            }
        }
        Role role = session.account.roles.get(key);
        boolean created = role == null;
        if (created) {
            role = new Role();
            role.serverId = serverId;
            role.roleId = roleId;
            role.level = Math.max(1, body.getInt("role_level"));
            session.account.roles.put(key, role);
        }
        role.name = name;
        return obj("event_id", hex(16), "created", created, "role_level", role.level);
    }

    /** 8.2: raises a known role's level; a lower or equal level changes nothing. */
    private JSONObject roleLevelUp(Session session, JSONObject body) throws JSONException {
        checkGame(session, body);
        Role role = role(session.account, id(body, "server_id", 64), id(body, "role_id", 64));
        int level = body.getInt("role_level");
        boolean updated = level > role.level;
        if (updated) {
            role.level = level;
        }
        return obj("event_id", hex(16), "updated", updated, "role_level", role.level);
    }

    /** Role events must name the game and channel the player logged in to, and a valid time. */
    private static void checkGame(Session session, JSONObject body) {
        if (body.optLong("game_id", 0) != session.gameId
                || !text(body, "channel_code").equals(session.channel)) {
            throw new Reject(403, 40301, "game_id or channel_code differs from the login", null);
        }
        Instant.parse(required(body, "occurred_at"));
    }

    private static Role role(Account account, String serverId, String roleId) {
        Role role = account.roles.get(serverId + '\0' + roleId);
        if (role == null) {
            throw new Reject(404, 40401, "role not reported for this account", null);
        }
        return role;
    }

    /** Generates a bind code for a number; the admin surface reads it back. */
    private JSONObject sendCode(JSONObject body) {
        String mobile = normalizeMobile(required(body, "mobile"));
        if (mobile == null) {
            throw new Reject(400, 40002, "invalid mobile number", null);
        }
        if (!"bind_mobile".equals(text(body, "purpose"))) {
            throw new Reject(400, 40001, "unsupported purpose", null);
        }
        required(body, "device_id");
        long now = System.currentTimeMillis();
        Sms last = lastSmsByMobile.get(mobile);
        long wait = last == null ? 0 : SMS_RESEND_SECONDS - (now - last.sentAt) / 1000;
        if (wait > 0) {
            throw new Reject(429, 42900, "code sent recently, retry in " + wait + " s", null);
        }
        Sms sms = new Sms();
        sms.requestNo = hex(16);
        sms.mobile = mobile;
        sms.code = String.format("%06d", random.nextInt(1_000_000));
        sms.sentAt = now;
        smsByRequestNo.put(sms.requestNo, sms);
        lastSmsByMobile.put(mobile, sms);
        return obj("request_no", sms.requestNo, "expires_in", SMS_TTL_SECONDS,
                "resend_after", SMS_RESEND_SECONDS);
    }

    /** Binds the number when the code sent for that request matches. */
    private JSONObject bindMobile(Session session, JSONObject body) throws JSONException {
        Account a = session.account;
        if (!String.valueOf(body.getLong("sdk_uid")).equals(a.uid)) {
            throw new Reject(403, 40302, "sdk_uid differs from the session", null);
        }
        String mobile = normalizeMobile(required(body, "mobile"));
        Sms sms = smsByRequestNo.get(text(body, "sms_request_no"));
        if (sms == null || sms.used || !sms.mobile.equals(mobile)
                || System.currentTimeMillis() - sms.sentAt > SMS_TTL_SECONDS * 1000) {
            throw new Reject(400, 40003, "code expired or not sent to this number", null);
        }
        if (!sms.code.equals(text(body, "sms_code"))) {
            throw new Reject(400, 40004, "wrong verification code", null);
        }
        for (Account other : accountsByUid.values()) {
            if (other != a && mobile.equals(other.mobile)) {
                throw new Reject(409, 40901, "number is bound to another account", null);
            }
        }
        sms.used = true;
        a.mobile = mobile;
        return obj("sdk_uid", Long.parseLong(a.uid), "is_bind", true,
                "mobile", mobile.substring(0, 3) + "****" + mobile.substring(7));
    }

    /** 10.1: a one-time ticket for the comment WebSocket, valid for a minute. */
    private JSONObject ticket(Session session) {
        String ticket = hex(16);
        tickets.put(ticket, session);
        ticketExpiry.put(ticket, System.currentTimeMillis() + TICKET_TTL_MS);
        return obj("ticket", ticket, "ws_url", "ws://127.0.0.1:" + server.getPort() + API
                + "comment/ws", "expires_in", TICKET_TTL_MS / 1000);
    }

    /** Gives the gift code of the player's latest decision that earned it (idempotent). */
    private JSONObject claimReward(Session session, JSONObject body) throws JSONException {
        Account a = session.account;
        if (!String.valueOf(body.getLong("user_id")).equals(a.uid)) {
            throw new Reject(403, 40302, "user_id differs from the session", null);
        }
        String serverId = required(body, "server_id"), roleId = required(body, "role_id");
        Decision found = null;
        for (Decision d : decisions.values()) {
            // The SDK claims as soon as the player returns, before its app_returned event
            // arrives, so a claim the claim time after app_left earns the reward as well.
            boolean earned = d.eligible || d.leftAt != null && System.currentTimeMillis()
                    - d.leftAt >= d.rule.optLong("reward_claim_valid_seconds") * 1000;
            if (d.account == a && earned && d.serverId.equals(serverId)
                    && d.roleId.equals(roleId) && "gift_code".equals(d.rule.optString("claim_type"))
                    && d.rule.optBoolean("has_reward")) {
                found = d;
            }
        }
        if (found == null) {
            throw new Reject(409, 40902, "no comment reward earned for this role", null);
        }
        String key = a.uid + '\0' + found.rule.optString("rule_id");
        String code = claims.get(key);
        if (code == null) {
            code = found.rule.optString("gift_code");
            claims.put(key, code);
        }
        return obj("status", "success", "gift_code", code, "decision_id", found.id);
    }

    /** An order of this account: pending until paid, then everything the purchase report needs. */
    private JSONObject paymentStatus(Session session, String cpOrderNo) {
        JSONObject order = orders.get(cpOrderNo == null ? "" : cpOrderNo);
        if (order == null || !session.account.uid.equals(order.optString("sdk_uid"))) {
            throw new Reject(404, 40401, "order not created", null);
        }
        return order;
    }

    /** The gift / activity page: plain HTML when the sign holds, 403 when it does not. */
    private MockResponse giftPage(HttpUrl url) {
        String userId = q(url, "userId"), roleId = q(url, "roleId"), serverId = q(url, "serverId");
        String signed = userId + roleId + serverId + q(url, "gameId") + q(url, "lang")
                + q(url, "isios") + q(url, "version") + clientKey;
        if (!md5(signed).equals(q(url, "sign"))) {
            return html(403, "<h1>403</h1><p>Invalid sign.</p>");
        }
        Account a = accountsByUid.get(userId);
        Role r = a == null ? null : a.roles.get(serverId + '\0' + roleId);
        return html(200, "<h1>" + escape(q(url, "a")) + "</h1><p>" + (r == null
                ? "No role reported on server " + escape(serverId) + " yet."
                : escape(r.name) + ", level " + r.level + ", server " + escape(serverId)) + "</p>");
    }

    /** The back office over HTTP: the same operations as the public methods. */
    private MockResponse admin(String route, HttpUrl url, JSONObject b) throws JSONException {
        switch (route) {
            case "POST announcement":
                setAnnouncement(b.optBoolean("enabled"), b.optBoolean("blocking", true),
                        text(b, "title"), text(b, "content"), b.has("expire_in_seconds")
                                ? System.currentTimeMillis() + b.getLong("expire_in_seconds") * 1000
                                : b.optLong("expire_at_millis", 0),
                        b.optInt("refresh_interval_seconds", 30));
                break;
            case "POST features":
                for (Iterator<String> keys = b.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    setFeature(key, b.getBoolean(key));
                }
                break;
            case "POST tap-activity":
                setTapActivity(b.optBoolean("enabled"), text(b, "activity_name"),
                        text(b, "activity_url"));
                break;
            case "POST comment-rule":
                setCommentRule(b.length() == 0 ? null : b);
                break;
            case "POST game-version":
                setLatestVersion(required(b, "latest_version"));
                break;
            case "POST sessions/revoke":
                return ok(obj("revoked", revoke(required(b, "target"), text(b, "reason"))));
            case "POST accounts/real-name":
                setRealName(required(b, "account"), b.getBoolean("is_verify"), b.optInt("age"));
                break;
            case "POST accounts/mobile":
                setMobile(required(b, "account"), text(b, "mobile"));
                break;
            case "GET accounts":
                return ok(account(query(url, "account")));
            case "GET sms/last-code":
                return ok(obj("code", lastSmsCode(query(url, "mobile"))));
            case "POST orders":
                createOrder(required(b, "account"), required(b, "cp_order_no"),
                        required(b, "server_id"), required(b, "role_id"), required(b, "sku"),
                        required(b, "sku_name"), b.getLong("amount"));
                break;
            case "POST orders/paid":
                return ok(obj("paid", markOrderPaid(required(b, "cp_order_no"),
                        required(b, "payment_mode"))));
            default:
                throw new Reject(404, 40400, "no such admin operation: " + route, null);
        }
        return ok(new JSONObject());
    }

    // ---- WebSocket ----

    /** Spends a ticket and opens the comment WebSocket for its session. */
    private MockResponse upgrade(String ticket) {
        Session session = ticket == null ? null : tickets.remove(ticket);
        Long expiry = ticket == null ? null : ticketExpiry.remove(ticket);
        if (session == null || expiry <= System.currentTimeMillis()) {
            throw new Reject(401, 40101, "ticket invalid, used or expired", null);
        }
        return new MockResponse().withWebSocketUpgrade(new CommentSocket(live(session)));
    }

    /** One open comment WebSocket, bound to the session whose ticket opened it. */
    private final class CommentSocket extends WebSocketListener {
        private final Session session;

        CommentSocket(Session session) {
            this.session = session;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (SdkApiServer.this) {
                sockets.put(webSocket, session);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (SdkApiServer.this) {
                String reason = invalidReason(session);
                if (reason != null) {
                    pushRevoke(webSocket, session, reason);
                    return;
                }
                String requestId = "";
                try {
                    JSONObject message = new JSONObject(text);
                    requestId = text(message, "request_id");
                    JSONObject data = message.optJSONObject("data");
                    String type = text(message, "type");
                    if (data == null || requestId.isEmpty()) {
                        throw new Reject(400, 40000, "message needs request_id and data", null);
                    }
                    switch (type) {
                        case "ping":
                            send(webSocket, "pong", requestId,
                                    obj("server_time", System.currentTimeMillis() / 1000));
                            break;
                        case "query_comment_popup":
                            send(webSocket, "query_comment_popup_result", requestId,
                                    queryPopup(session, data));
                            break;
                        case "comment_popup_event":
                            send(webSocket, "comment_popup_event_result", requestId,
                                    popupEvent(session, data));
                            break;
                        case "report_playtime":
                            send(webSocket, "report_playtime_result", requestId,
                                    playtime(session, data));
                            break;
                        default:
                            throw new Reject(400, 40000, "unknown message type: " + type, null);
                    }
                } catch (JSONException | RuntimeException e) {
                    Reject reject = reject(e);
                    webSocket.send(obj("type", "error", "request_id", requestId, "error",
                            obj("code", reject.code, "message", reject.getMessage())).toString());
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (SdkApiServer.this) {
                sockets.remove(webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onClosed(webSocket, 1006, null);
        }
    }

    private static void send(WebSocket socket, String type, String requestId, JSONObject data) {
        socket.send(obj("type", type, "request_id", requestId, "data", data).toString());
    }

    /** Tells the SDK on this socket that its session ended, then closes the socket. */
    private void pushRevoke(WebSocket socket, Session session, String reason) {
        send(socket, "session_revoked", "revoke-" + hex(8), sessionData(session, reason));
        socket.close(1008, null);
        sockets.remove(socket);
    }

    /**
     * Decides whether this role sees the comment popup: not without an enabled rule
     * (no_active_rule, which ends the SDK's queries), a reported role, or when the rule's reward
     * was already given to this account.
     */
    private JSONObject queryPopup(Session session, JSONObject data) {
        Account a = session.account;
        String serverId = required(data, "server_id"), roleId = required(data, "role_id");
        JSONObject result = obj("query_id", text(data, "query_id"), "show_popup", false);
        String reason = commentRule == null || !commentRule.optBoolean("enabled", true)
                ? "no_active_rule"
                : !a.roles.containsKey(serverId + '\0' + roleId) ? "role_not_found"
                : claims.containsKey(a.uid + '\0' + commentRule.optString("rule_id"))
                ? "already_claimed" : null;
        if (reason != null) {
            return put(put(result, "reason_code", reason), "message", reason.replace('_', ' '));
        }
        Decision d = new Decision();
        d.id = hex(16);
        d.account = a;
        d.serverId = serverId;
        d.roleId = roleId;
        d.rule = commentRule;
        decisions.put(d.id, d);
        JSONObject popup = new JSONObject();
        for (String key : POPUP_KEYS) {
            if (commentRule.has(key)) {
                put(popup, key, commentRule.opt(key));
            }
        }
        put(result, "show_popup", true);
        put(result, "reason_code", "eligible");
        put(result, "decision_id", d.id);
        return put(result, "popup", popup);
    }

    /**
     * Records a popup event once per event_id. Returning at least reward_claim_valid_seconds
     * after leaving (by the events' occurred_at) earns the reward; for sdk_callback the reward
     * is then counted as given, since the host grants it.
     */
    private JSONObject popupEvent(Session session, JSONObject data) {
        Decision d = decisions.get(text(data, "decision_id"));
        if (d == null || d.account != session.account) {
            throw new Reject(404, 40402, "unknown decision", null);
        }
        String type = required(data, "event_type"), eventId = required(data, "event_id");
        if (!type.matches("shown|clicked|closed|app_left|app_returned")) {
            throw new Reject(400, 40000, "unknown event_type: " + type, null);
        }
        long at = Instant.parse(required(data, "occurred_at")).toEpochMilli();
        if (!d.eventIds.contains(eventId)) {
            d.eventIds.add(eventId);
            if (type.equals("app_left")) {
                d.leftAt = at;
            } else if (type.equals("app_returned") && d.leftAt != null
                    && at - d.leftAt >= d.rule.optLong("reward_claim_valid_seconds") * 1000) {
                d.eligible = true;
                if (d.rule.optBoolean("has_reward")
                        && "sdk_callback".equals(d.rule.optString("claim_type"))) {
                    claims.putIfAbsent(d.account.uid + '\0' + d.rule.optString("rule_id"), "");
                }
            }
        }
        return obj("decision_id", d.id, "event_id", eventId, "event_type", type,
                "reward_eligible", d.eligible);
    }

    /**
     * Adds a playtime increment. event_seq counts from 1 per session and role: the next one is
     * added, one already seen is acknowledged again without adding, and a gap is refused.
     */
    private JSONObject playtime(Session session, JSONObject data) throws JSONException {
        String serverId = required(data, "server_id"), roleId = required(data, "role_id");
        role(session.account, serverId, roleId);
        String seqText = required(data, "event_seq");
        int increment = data.getInt("increment_seconds");
        if (!seqText.matches("[1-9][0-9]{0,18}") || increment < 1 || increment > 300) {
            throw new Reject(400, 40000, "event_seq or increment_seconds out of range", null);
        }
        long seq = Long.parseLong(seqText);
        String roleKey = serverId + '\0' + roleId, seqKey = session.id + '\0' + roleKey;
        long last = playtimeSeq.getOrDefault(seqKey, 0L);
        if (seq > last + 1) {
            throw new Reject(409, 40903, "event_seq " + seq + " skips " + (last + 1), null);
        }
        JSONArray events = session.account.playtime.computeIfAbsent(roleKey, k -> new JSONArray());
        if (seq == last + 1) {
            playtimeSeq.put(seqKey, seq);
            events.put(obj("session_id", session.id, "event_seq", seqText,
                    "increment_seconds", increment, "occurred_at", required(data, "occurred_at")));
        }
        return obj("event_seq", seqText, "duplicate", seq <= last,
                "total_seconds", totalSeconds(events));
    }

    // ---- Helpers ----

    /** An account by sdk_uid or open_id; create registers an unknown open_id. */
    private Account find(String who, boolean create) {
        Account a = accountsByUid.containsKey(who) ? accountsByUid.get(who)
                : accountsByOpenId.get(who);
        if (a == null && create && who != null && !who.isEmpty()) {
            a = new Account();
            a.uid = String.valueOf(nextUid++);
            a.openId = who;
            accountsByUid.put(a.uid, a);
            accountsByOpenId.put(who, a);
        }
        if (a == null) {
            throw new IllegalArgumentException("unknown account: " + who);
        }
        return a;
    }

    private static long totalSeconds(JSONArray events) {
        long total = 0;
        for (int i = 0; i < events.length(); i++) {
            total += events.optJSONObject(i).optLong("increment_seconds");
        }
        return total;
    }

    /** 11 digits from 13..19, after an optional 86 or +86; null when it is not such a number. */
    private static String normalizeMobile(String mobile) {
        String digits = mobile.trim().replaceFirst("^\\+?86(?=\\d{11}$)", "");
        return digits.matches("1[3-9]\\d{9}") ? digits : null;
    }

    private static JSONObject body(RecordedRequest request) throws JSONException {
        String text = request.getBody().readUtf8().trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** A field's trimmed text; "" for a missing or null one. */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    private static String required(JSONObject object, String key) {
        String value = text(object, key);
        if (value.isEmpty()) {
            throw new Reject(400, 40001, key + " is required", null);
        }
        return value;
    }

    private static String id(JSONObject object, String key, int maxLength) {
        String value = required(object, key);
        if (value.length() > maxLength) {
            throw new Reject(400, 40001, key + " is longer than " + maxLength, null);
        }
        return value;
    }

    private static String q(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? "" : value;
    }

    private static String query(HttpUrl url, String name) {
        String value = q(url, name).trim();
        if (value.isEmpty()) {
            throw new Reject(400, 40001, name + " is required", null);
        }
        return value;
    }

    /** Builds a JSON object from key, value pairs; a null value becomes JSON null. */
    private static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(object, (String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return toHex(value);
    }

    private static String toHex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** The envelope of every JSON answer; request_id also goes in the X-Request-Id header. */
    private MockResponse json(int status, Object code, String message, JSONObject data) {
        String requestId = "req_" + hex(8);
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("X-Request-Id", requestId)
                .setBody(obj("code", code, "message", message, "request_id", requestId,
                        "data", data).toString());
    }

    private MockResponse ok(JSONObject data) {
        return json(200, 0, "ok", data);
    }

    /** A refusal as it stands, or any other failure as a 400 about the malformed input. */
    private static Reject reject(Exception e) {
        return e instanceof Reject ? (Reject) e : new Reject(400, 40000, "bad input: " + e, null);
    }

    private MockResponse error(Reject reject) {
        return json(reject.status, reject.code, reject.getMessage(), reject.data);
    }

    private static MockResponse html(int status, String body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>Gift</title>"
                        + "</head><body>" + body + "</body></html>");
    }
}

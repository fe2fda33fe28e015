/*
 * Ties each registered WebView page to the login snapshot that was current when it was registered,
 * and tears those pages and their web data down when that login ends. Entries are created by the
 * register methods and fed page start and finish events. When a page finishes at an expected https
 * origin, its entry opens a message channel, hands one port to the page with a fresh nonce, and
 * accepts only password-change or SKU-payment notices that echo that nonce and the session.
 * Visited business URLs are kept per uid in memory and in shared preferences. clear() uses them to
 * expire cookies, delete origin storage and run hidden-WebView storage wipes, then calls its
 * callback once all of that has finished.
 */
package com.dalnezo.gp.SdkTool;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionWebViewState {
    public static final String SDK_WEB_ORIGIN = "https://sdk-web.gamesdk.example";
    public static final String SDK_WEB_PATH = "/";

    /**
     * Live entries in registration order; an entry leaves the list on release() or when clear() or
     * closePages() closes its page.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Business URLs visited per session uid, stripped of query and fragment; mirrors the
     * preference set of the same key so a later process can still clear them.
     */
    private static final Map<String, Set<String>> VISITED_URLS = new HashMap<>();
    /**
     * Stays null until initialize(); while null, URLs are not persisted, clear() adds no game root
     * URL and clearPageStorage() skips its hidden-WebView wipes.
     */
    private static Context applicationContext;

    private SessionWebViewState() {
    }

    /**
     * Keeps the application context rather than the given one, so the static field does not hold
     * an Activity.
     */
    static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Per-page state linking one WebView to the login snapshot captured at registration; port,
     * documentUrl and nonce describe the currently bound document and are reset together by
     * closePort().
     */
    public static final class Entry {
        /**
         * Held weakly so the registry does not keep a discarded WebView alive; every use checks
         * for null.
         */
        private final WeakReference<WebView> view;
        private final Runnable closePage;
        /**
         * Compared by reference in clear() and closePages(), so only entries registered under that
         * exact snapshot are closed.
         */
        private final SdkSessionManager.Snapshot session;
        private final String legacyAccountOrigin;
        private final boolean sdkWebPage;
        private final SdkWebMessageListener sdkWebMessageListener;
        private WebMessagePort port;
        private String documentUrl;
        /**
         * Fresh random value per bound document; a page message is accepted only if it echoes this
         * value back.
         */
        private String nonce;
        /**
         * Set by the no-argument onPageStarted() and cleared by onPageStarted(String); while set,
         * onPageFinished() binds nothing.
         */
        private boolean documentFailed;

        private Entry(
                WebView view,
                Runnable closePage,
                SdkSessionManager.Snapshot session,
                String legacyAccountOrigin,
                boolean sdkWebPage,
                SdkWebMessageListener sdkWebMessageListener
        ) {
            this.view = new WeakReference<>(view);
            this.closePage = closePage;
            this.session = session;
            this.legacyAccountOrigin = legacyAccountOrigin;
            this.sdkWebPage = sdkWebPage;
            this.sdkWebMessageListener = sdkWebMessageListener;
        }

        /**
         * A URL counts as business if its normalized origin equals the UGAME_URL origin or the
         * legacy account origin, or, for SDK web pages, if it is the SDK root URL. Because &&
         * binds tighter than ||, the last term needs sdkWebPage. A null or non-http(s) URL yields
         * a null origin and returns false.
         */
        private boolean isBusinessUrl(WebView webView, String url) {
            String gameOrigin = origin(DalnezoUtil.getDatainfo(webView.getContext(), "UGAME_URL"));
            String targetOrigin = origin(url);
            return targetOrigin != null && (
                    targetOrigin.equals(gameOrigin)
                            || targetOrigin.equals(legacyAccountOrigin)
                            || sdkWebPage && SessionWebViewState.isSdkWebUrl(url)
            );
        }

        public boolean isCurrent() {
            return SdkSessionManager.getInstance().isCurrent(session);
        }

        /**
         * Currency is checked when the posted task runs on the main thread, not when it is posted,
         * so a session that ends in between drops the action.
         */
        public void runIfCurrent(Runnable action) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isCurrent()) {
                    action.run();
                }
            });
        }

        /**
         * Drops any bound port and flags the document, so the next onPageFinished() does nothing
         * until onPageStarted(String) resets the flag.
         */
        public void onPageStarted() {
            closePort();
            documentFailed = true;
        }

        /**
         * Every navigation unbinds the old port first, so the previous document's channel is no
         * longer accepted; only business URLs are remembered for later clearing.
         */
        public void onPageStarted(String url) {
            closePort();
            documentFailed = false;
            WebView webView = view.get();
            if (webView == null || session == null || !isBusinessUrl(webView, url)) {
                return;
            }
            rememberUrl(session, url);
        }

        /**
         * Binds the message bridge once per document. The finished URL must be https, must be at
         * the origin expected for this kind of page and, ignoring fragments, must equal what the
         * view now shows, so a late callback for a page already left is ignored.
         */
        public void onPageFinished(String url) {
            WebView webView = view.get();
            if (webView == null || documentFailed || !SdkSessionManager.getInstance().isCurrent(session)) {
                return;
            }
            // SDK web pages expect the SDK origin, and only for the SDK root URL; other pages
            // expect the UGAME_URL origin.
            String expectedOrigin = sdkWebPage
                    ? isSdkWebUrl(url) ? SDK_WEB_ORIGIN : null
                    : origin(DalnezoUtil.getDatainfo(webView.getContext(), "UGAME_URL"));
            String targetOrigin = origin(url);
            String documentLocation = documentLocation(url);
            if (expectedOrigin == null || !expectedOrigin.startsWith("https://")
                    || !expectedOrigin.equals(targetOrigin)
                    || !documentLocation.equals(documentLocation(webView.getUrl()))) {
                return;
            }
            rememberUrl(session, url);
            // A repeat finish for the same document with a live port keeps the existing channel
            // and nonce, so the port the page already holds stays valid.
            if (documentLocation.equals(documentUrl) && port != null) {
                return;
            }
            // Rebinding starts clean: the old port is closed and its nonce dropped before a new
            // one is made.
            closePort();
            documentUrl = documentLocation;
            nonce = UUID.randomUUID().toString();
            WebMessagePort[] ports;
            try {
                // Channel creation can throw; in that case the page runs without a bridge.
                ports = webView.createWebMessageChannel();
            } catch (RuntimeException e) {
                closePort();
                LogTools.w("当前 WebView 不支持会话消息桥，后续 AUTH 请求仍可检测撤销");
                return;
            }
            // Port 0 stays here; port 1 is transferred to the page.
            port = ports[0];
            try {
                port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort sourcePort, WebMessage message) {
                        WebView currentView = view.get();
                        // Messages are dropped if they arrive on a port that has since been
                        // replaced, if the view has moved to another document, or if the session
                        // is no longer current.
                        if (sourcePort != port || currentView == null
                                || !documentLocation.equals(documentLocation(currentView.getUrl()))
                                || !SdkSessionManager.getInstance().isCurrent(session)) {
                            return;
                        }
                        String data = message.getData();
                        // Payloads over 4096 characters are ignored before any JSON parsing.
                        if (data == null || data.length() > 4096) {
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(data);
                            String type = response.optString("type");
                            boolean passwordChanged = "password_change_succeeded".equals(type);
                            // SKU payment notices are accepted only on SDK web pages that
                            // registered a listener.
                            boolean skuPaid = sdkWebPage && sdkWebMessageListener != null
                                    && "sku_payment_succeeded".equals(type);
                            // Since && binds tighter than ||, the first term rejects every other
                            // type. success must be the JSON boolean true rather than the string,
                            // and both the nonce and the session fields must match this binding.
                            if (!passwordChanged && !skuPaid
                                    || !Boolean.TRUE.equals(response.opt("success"))
                                    || !nonce.equals(response.optString("nonce"))
                                    || !session.matches(response)) {
                                LogTools.w("WebView 业务通知未通过类型、格式或会话校验，已忽略");
                                return;
                            }
                            // A password change ends the session through the manager; a payment
                            // notice goes to the listener as parsed.
                            if (passwordChanged) {
                                SdkSessionManager.getInstance()
                                        .invalidate(session, SdkSessionManager.PASSWORD_CHANGED, response);
                            } else {
                                sdkWebMessageListener.onMessage(response);
                            }
                        } catch (JSONException e) {
                            LogTools.w("WebView 业务通知不是有效 JSON，已忽略");
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
                // 绑定消息携带会话标识、登录版本和配对随机数
                JSONObject message = new JSONObject();
                message.put("type", "sdk_session_bridge_ready");
                message.put("session_id", session.sessionId);
                message.put("login_version", session.serverLoginVersion);
                message.put("nonce", nonce);
                // Port 1 travels with the message, and the post is limited to the expected origin,
                // so a page at another origin does not receive it.
                webView.postWebMessage(new WebMessage(message.toString(), new WebMessagePort[]{ports[1]}),
                        Uri.parse(expectedOrigin));
            } catch (JSONException | RuntimeException e) {
                // On any failure both ends are closed, so the page never keeps a half-open
                // channel; closePort() also clears the nonce.
                closePort();
                try {
                    ports[1].close();
                } catch (RuntimeException ignored) {
                }
                LogTools.w("可信页面会话消息桥未建立，后续 AUTH 请求仍可检测会话撤销");
            }
        }

        /**
         * Unregisters without touching the page, unlike closePage().
         */
        public void release() {
            closePort();
            ENTRIES.remove(this);
        }

        /**
         * Closes the port, then stops the page, clears its history and unloads it to about:blank,
         * then runs the host's close action. A failure in either step is logged and the entry is
         * still removed.
         */
        private void closePage() {
            closePort();
            WebView webView = view.get();
            if (webView != null) {
                try {
                    webView.stopLoading();
                    webView.clearHistory();
                    webView.loadUrl("about:blank");
                } catch (RuntimeException e) {
                    LogTools.w("卸载旧账号页面失败，继续关闭窗口");
                }
            }
            try {
                closePage.run();
            } catch (RuntimeException e) {
                LogTools.w("关闭旧账号窗口失败，继续清理会话");
            }
            ENTRIES.remove(this);
        }

        /**
         * Also clears documentUrl and nonce, so the next onPageFinished() binds afresh even for
         * the same document.
         */
        private void closePort() {
            if (port != null) {
                try {
                    port.close();
                } catch (RuntimeException e) {
                    LogTools.w("关闭旧页面消息端口失败，旧会话版本仍无法通过校验");
                }
                port = null;
            }
            documentUrl = null;
            nonce = null;
        }
    }

    /**
     * Registers a page with no legacy account origin.
     */
    public static Entry register(WebView view, Runnable closePage) {
        return register(view, closePage, null);
    }

    /**
     * The entry captures the snapshot that is current now. The legacy origin is normalized, so a
     * value that isn't an http(s) URL with a host is dropped.
     */
    public static Entry register(WebView view, Runnable closePage, String legacyAccountOrigin) {
        Entry entry = new Entry(
                view,
                closePage,
                SdkSessionManager.getInstance().snapshot(),
                origin(legacyAccountOrigin),
                false,
                null
        );
        ENTRIES.add(entry);
        return entry;
    }

    public static Entry registerSdkWeb(WebView view, Runnable closePage) {
        return registerSdkWeb(view, closePage, null);
    }

    /**
     * SDK web entries have no legacy origin and may carry a listener for payment notices.
     */
    public static Entry registerSdkWeb(
            WebView view,
            Runnable closePage,
            SdkWebMessageListener sdkWebMessageListener
    ) {
        Entry entry = new Entry(
                view,
                closePage,
                SdkSessionManager.getInstance().snapshot(),
                null,
                true,
                sdkWebMessageListener
        );
        ENTRIES.add(entry);
        return entry;
    }

    /**
     * The path is compared in encoded form; a query is not part of the path, so the SDK origin
     * with /?x=1 passes while /index.html does not.
     */
    public static boolean isSdkWebUrl(String url) {
        // 只接受 SDK 站点来源下的根路径
        if (!SDK_WEB_ORIGIN.equals(origin(url))) {
            return false;
        }
        String path = Uri.parse(url).getEncodedPath();
        return SDK_WEB_PATH.equals(path);
    }

    public interface SdkWebMessageListener {
        void onMessage(JSONObject bridgeMessage);
    }

    /**
     * With a null session the callback runs at once. Otherwise onCleared runs once, after every
     * cookie deletion callback and every per-origin storage wipe has completed, or right away if
     * CookieManager can't be obtained.
     */
    static void clear(SdkSessionManager.Snapshot session, Runnable onCleared) {
        if (session == null) {
            onCleared.run();
            return;
        }
        // The in-memory set is taken out of the map, so a later call for this uid starts empty.
        Set<String> urls = VISITED_URLS.remove(session.uid);
        if (urls == null) {
            urls = new LinkedHashSet<>();
        }
        if (applicationContext != null) {
            // 之前持久化记录的地址也参与清理
            Set<String> persistedUrls = applicationContext
                    .getSharedPreferences("SdkWebViewSession", Context.MODE_PRIVATE)
                    .getStringSet(session.uid, Collections.emptySet());
            urls.addAll(persistedUrls);
            // commit() writes synchronously, so the uid's stored set is gone before any page is
            // closed.
            applicationContext
                    .getSharedPreferences("SdkWebViewSession", Context.MODE_PRIVATE)
                    .edit()
                    .remove(session.uid)
                    .commit();
            String gameOrigin = origin(DalnezoUtil.getDatainfo(applicationContext, "UGAME_URL"));
            if (gameOrigin != null) {
                // The game root is always included, so its cookies are cleared even if no page was
                // remembered.
                urls.add(gameOrigin + "/");
            }
        }
        Set<String> origins = new LinkedHashSet<>();
        // Iterates a copy because closePage() removes the entry from ENTRIES; each page's current
        // URL is read before the page is unloaded.
        for (Entry entry : new ArrayList<>(ENTRIES)) {
            if (entry.session != session) {
                continue;
            }
            WebView webView = entry.view.get();
            if (webView != null) {
                try {
                    String currentUrl = webView.getUrl();
                    if (entry.isBusinessUrl(webView, currentUrl)) {
                        urls.add(currentUrl);
                    }
                } catch (RuntimeException e) {
                    LogTools.w("读取旧账号页面地址失败，继续清理已记录的业务来源");
                }
            }
            entry.closePage();
        }
        final CookieManager cookieManager;
        try {
            cookieManager = CookieManager.getInstance();
        } catch (RuntimeException e) {
            // 页面已关闭，直接结束清理
            LogTools.e("WebView 组件不可用，旧页面已关闭，服务端凭证仍已失效");
            // Pages are already closed at this point; cookies and storage are left as they are.
            onCleared.run();
            return;
        }
        List<String[]> deleteCookies = new ArrayList<>();
        // Each distinct origin is collected for storage deletion even when its URL has no cookies.
        for (String url : urls) {
            String domainOrigin = origin(url);
            if (domainOrigin == null) {
                continue;
            }
            origins.add(domainOrigin);
            String cookieText;
            try {
                cookieText = cookieManager.getCookie(url);
                if (cookieText == null) {
                    continue;
                }
            } catch (RuntimeException e) {
                LogTools.w("读取业务 Cookie 失败，继续清理其他页面");
                continue;
            }
            Uri pageUri = Uri.parse(url);
            String host = pageUri.getHost();
            String requestPath = pageUri.getPath();
            // Expiry strings are built per cookie name, because getCookie() gives names and values
            // but not the domain or path each cookie was set with.
            for (String item : cookieText.split(";")) {
                String name = item.split("=", 2)[0].trim();
                // Names outside the token character set, including empty ones, are skipped.
                if (!name.matches("[A-Za-z0-9_!#$%&'*+.^`|~-]+")) {
                    continue;
                }
                String path = requestPath == null || requestPath.isEmpty() ? "/" : requestPath;
                // Issues an expiry for every path prefix down to the root. For /a/b/c the loop
                // visits /a/b/c, /a/b/, /a/b, /a/, /a and /.
                while (true) {
                    String suffix = "; Path=" + path;
                    String expired = name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" + suffix;
                    deleteCookies.add(new String[]{url, expired});
                    String cookieHost = host;
                    // For host a.b.c this adds Domain=a.b.c, .a.b.c, b.c and .b.c, then stops at
                    // c, which has no dot. With the host-only form, that makes five setCookie
                    // calls per path.
                    while (cookieHost != null && cookieHost.contains(".")) {
                        // 逐级覆盖可能设置过 Cookie 的父域
                        deleteCookies.add(new String[]{url, expired + "; Domain=" + cookieHost});
                        deleteCookies.add(new String[]{url, expired + "; Domain=." + cookieHost});
                        cookieHost = cookieHost.substring(cookieHost.indexOf('.') + 1);
                    }
                    if ("/".equals(path)) {
                        break;
                    }
                    int slash = path.lastIndexOf('/');
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    } else if (slash <= 0) {
                        path = "/";
                    } else {
                        path = path.substring(0, slash + 1);
                    }
                }
            }
        }
        // WebStorage deletion is requested for each origin first; the hidden-WebView wipe that
        // follows also reaches IndexedDB, caches and service workers.
        for (String domainOrigin : origins) {
            try {
                WebStorage.getInstance().deleteOrigin(domainOrigin);
            } catch (RuntimeException e) {
                LogTools.w("清理业务页面存储失败，继续清理会话");
            }
        }
        Runnable afterStorageCleared = () -> clearPageStorage(origins, () -> {
            LogTools.i("旧账号 WebView 定向清理已完成，允许宿主进入重新登录流程");
            onCleared.run();
        });
        if (deleteCookies.isEmpty()) {
            afterStorageCleared.run();
            return;
        }
        // One count per setCookie call; a call that throws counts down too, so the chain still
        // finishes.
        int[] pending = {deleteCookies.size()};
        Runnable afterCookies = () -> {
            // Only the last completion flushes and moves on to the storage step.
            if (--pending[0] != 0) {
                return;
            }
            try {
                cookieManager.flush();
            } catch (RuntimeException e) {
                LogTools.w("刷新 Cookie 存储失败，继续完成会话清理");
            }
            afterStorageCleared.run();
        };
        for (String[] item : deleteCookies) {
            try {
                cookieManager.setCookie(item[0], item[1], ignored -> afterCookies.run());
            } catch (RuntimeException e) {
                LogTools.w("删除业务 Cookie 失败，继续清理其他 Cookie");
                afterCookies.run();
            }
        }
    }

    /**
     * Closes the pages registered with this exact snapshot, as clear() does, but leaves cookies,
     * storage and remembered URLs alone, since a release keeps the saved login.
     */
    static void closePages(SdkSessionManager.Snapshot session) {
        for (Entry entry : new ArrayList<>(ENTRIES)) {
            if (session != null && entry.session == session) {
                entry.closePage();
            }
        }
    }

    /**
     * Stores the URL without query or fragment. If the uid's in-memory set is empty, the persisted
     * set is loaded into it first, so a new process appends to what an earlier one saved.
     */
    private static void rememberUrl(SdkSessionManager.Snapshot session, String url) {
        String storedUrl = Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString();
        Set<String> urls = VISITED_URLS.computeIfAbsent(session.uid, 
                ignored -> new LinkedHashSet<>());
        if (applicationContext != null && urls.isEmpty()) {
            urls.addAll(applicationContext
                    .getSharedPreferences("SdkWebViewSession", Context.MODE_PRIVATE)
                    .getStringSet(session.uid, Collections.emptySet()));
        }
        urls.add(storedUrl);
        // A copy is stored, since SharedPreferences expects the sets it returns and receives not
        // to be changed afterwards; apply() writes in the background.
        if (applicationContext != null) {
            // 持久化访问过的地址，供之后清理使用
            applicationContext.getSharedPreferences("SdkWebViewSession", Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet(session.uid, new LinkedHashSet<>(urls))
                    .apply();
        }
    }

    private static String origin(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if ((!"https".equals(scheme) && !"http".equals(scheme))
                || host == null
                || uri.getUserInfo() != null) {
            return null;
        }
        // 默认端口省略，其余端口保留在来源中
        int port = uri.getPort();
        return scheme + "://" + host.toLowerCase(Locale.US)
                + (port == -1 || "https".equals(scheme) && port == 443
                || "http".equals(scheme) && port == 80
                ? "" : ":" + port);
    }

    private static String documentLocation(String url) {
        // 去掉片段后的文档地址
        return url == null
                ? null
                : Uri.parse(url).buildUpon().fragment(null).build().toString();
    }

    /**
     * Starts one wipe per origin, all at once; onCleared runs when the last one reports back,
     * whether it succeeded or not.
     */
    private static void clearPageStorage(Set<String> origins, Runnable onCleared) {
        if (origins.isEmpty() || applicationContext == null) {
            onCleared.run();
            return;
        }
        int[] pending = {origins.size()};
        for (String origin : origins) {
            new StorageCleanup(origin, () -> {
                if (--pending[0] == 0) {
                    onCleared.run();
                }
            }).start();
        }
    }

    /**
     * Wipes script-reachable storage for one origin by loading an empty document at that origin in
     * a hidden WebView and running a cleanup script there, bounded by a 5 second timeout.
     */
    private static final class StorageCleanup {
        private final String businessOrigin;
        private final Runnable onCleared;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable timeout = () -> finish(false);
        private WebView cleaner;
        /**
         * Guards finish() so the callback runs once, whichever of success, failure or timeout
         * comes first.
         */
        private boolean finished;

        private StorageCleanup(String businessOrigin, Runnable onCleared) {
            this.businessOrigin = businessOrigin;
            this.onCleared = onCleared;
        }

        private void start() {
            try {
                cleaner = new WebView(applicationContext);
                cleaner.getSettings().setJavaScriptEnabled(true);
                cleaner.getSettings().setDomStorageEnabled(true);
                cleaner.setWebViewClient(new WebViewClient() {
                    // Every request gets an empty body, so the wipe page fetches nothing from the
                    // real server.
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // 拦截所有请求，返回空响应
                        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (finished) {
                            return;
                        }
                        // 在业务来源下清理页面存储
                        view.evaluateJavascript(
                                "(function(){window.sdkStorageCleared='pending';"
                                        + "try{localStorage.clear();sessionStorage.clear();}"
                                        + "catch(e){window.sdkStorageCleared='failed';return;}"
                                        + "var tasks=[];"
                                        + "if(window.indexedDB&&typeof indexedDB.databases==='function'){"
                                        + "tasks.push(indexedDB.databases().then(function(dbs){"
                                        + "return Promise.all(dbs.map(function(db){return new Promise("
                                        + "function(resolve,reject){var r=indexedDB.deleteDatabase(db.name);"
                                        + "r.onsuccess=resolve;r.onerror=reject;});}));}));}"
                                        + "if(window.caches){tasks.push(caches.keys().then(function(keys){return "
                                        + "Promise.all(keys.map(function(key){return caches.delete(key);}));}));}"
                                        + "if(navigator.serviceWorker){tasks.push("
                                        + "navigator.serviceWorker.getRegistrations().then(function(items){"
                                        + "return Promise.all(items.map(function(item){return item.unregister();}));}));}"
                                        + "Promise.all(tasks).then(function(){window.sdkStorageCleared='done';},"
                                        + "function(){window.sdkStorageCleared='failed';});})()",
                                result -> poll()
                        );
                    }
                });
                // The timeout is armed before loading, so a page that never finishes still ends
                // the wipe.
                handler.postDelayed(timeout, 5000L);
                // The base URL gives the blank document the business origin, which is what the
                // storage APIs are scoped to.
                cleaner.loadDataWithBaseURL(
                        businessOrigin + "/",
                        "<!doctype html><html><body></body></html>",
                        "text/html",
                        "UTF-8",
                        null
                );
            } catch (RuntimeException e) {
                finish(false);
            }
        }

        private void poll() {
            if (finished) {
                return;
            }
            try {
                cleaner.evaluateJavascript("window.sdkStorageCleared", result -> {
                    if (finished) {
                        return;
                    }
                    // evaluateJavascript() returns its result as JSON, so the string done arrives
                    // quoted.
                    if ("\"done\"".equals(result)) {
                        finish(true);
                    } else if ("\"failed\"".equals(result)) {
                        finish(false);
                    } else {
                        // Still pending: check again after 50 ms until the result is done or
                        // failed, or the timeout fires.
                        handler.postDelayed(this::poll, 50L);
                    }
                });
            } catch (RuntimeException e) {
                finish(false);
            }
        }

        private void finish(boolean storageCleared) {
            if (finished) {
                return;
            }
            finished = true;
            // 取消超时和轮询
            handler.removeCallbacksAndMessages(null);
            try {
                if (cleaner != null) {
                    cleaner.destroy();
                }
            } catch (RuntimeException e) {
                LogTools.w("释放业务存储清理页面失败，继续完成退出");
            }
            if (!storageCleared) {
                LogTools.w("业务页面存储清理未完全确认，旧页面及 SDK 凭证已停用");
            }
            // Runs once per cleanup, success or not, so the counter in clearPageStorage() can
            // reach zero.
            onCleared.run();
        }
    }
}

/*
 * Tests SdkSessionManager's singleton on sessions rebuilt from the "LoginCount" preferences.
 * restore releases the manager, writes a saved login and initialises from it; reasonAfter then
 * ends that session one way and reads the reason back through checkAccount. The manager is shared,
 * so every test begins with restore. Tests that end a session call settle so the posted clean-up
 * finishes within this test. The page tests register a WebView through SessionWebViewState to see
 * what release and logout close and whether the "SdkWebViewSession" URL list survives.
 */
package com.dalnezo.gp.SdkTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.dalnezo.gp.listenerCallback.OnCheckAccountListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The session rules the revoke job rests on, on a session restored from the saved login. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Serves as the saved paysdkUid, the key of the remembered-URL set and the uid that
     * checkAccount asks about.
     */
    private static final String UID = "100001";
    /**
     * The remembered URL asserted after release is this address without its query string.
     */
    private static final String PAGE = "http://127.0.0.1:18080/webonline.php?a=gift";

    /**
     * One instance for every test in the run, which is why restore always releases it before
     * writing a new login.
     */
    private final SdkSessionManager manager = SdkSessionManager.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void matchesComparesOnlyTheIdentityFieldsABodyCarries() throws Exception {
        SdkSessionManager.Snapshot s = restore("sess-a", "3");
        // A null or empty body matches. The numeric user_id 100001 matches the saved uid "100001",
        // so the comparison is made on the text form.
        assertTrue(s.matches(null));
        assertTrue(s.matches(new JSONObject()));
        assertTrue(s.matches(new JSONObject("{\"session_id\":\"sess-a\",\"login_version\":3,"
                + "\"sdk_uid\":\"100001\",\"user_id\":100001}")));
        assertTrue("blank and null fields are not compared",
                s.matches(new JSONObject("{\"sdk_uid\":\"\",\"session_id\":null}")));
        // Any single differing identity field is enough to fail the match.
        assertFalse(s.matches(new JSONObject("{\"session_id\":\"sess-b\"}")));
        assertFalse(s.matches(new JSONObject("{\"login_version\":\"4\"}")));
        assertFalse(s.matches(new JSONObject("{\"sdk_uid\":\"100002\"}")));
        assertFalse(s.matches(new JSONObject("{\"user_id\":\"100002\"}")));

        // With an empty saved session id and version, any body that names either one fails,
        // because there is nothing to compare it with. sdk_uid is still compared against the saved
        // uid.
        SdkSessionManager.Snapshot anonymous = restore("", "");
        assertFalse(anonymous.matches(new JSONObject("{\"session_id\":\"sess-a\"}")));
        assertFalse(anonymous.matches(new JSONObject("{\"login_version\":\"3\"}")));
        assertTrue(anonymous.matches(new JSONObject("{\"sdk_uid\":\"100001\"}")));
    }

    @Test
    public void invalidateReportsTheKnownReasonsAndSessionRevokedForAnyOther() throws Exception {
        // Known reason codes reach the host unchanged, while an unknown code such as
        // "ACCOUNT_BANNED" or an empty one becomes SESSION_REVOKED.
        assertEquals(SdkSessionManager.PASSWORD_CHANGED,
                reasonAfter(s -> manager.invalidate(s, "PASSWORD_CHANGED", null)));
        assertEquals(SdkSessionManager.TOKEN_EXPIRED,
                reasonAfter(s -> manager.invalidate(s, "TOKEN_EXPIRED", null)));
        assertEquals(SdkSessionManager.SESSION_REVOKED,
                reasonAfter(s -> manager.invalidate(s, "ACCOUNT_BANNED", null)));
        assertEquals(SdkSessionManager.SESSION_REVOKED, reasonAfter(s -> manager.invalidate(s, "", null)));

        // invalidate reports whether it ended the session. It returns false for a body naming
        // another session, and that session stays current. It returns true once, then false for a
        // repeat, because the snapshot is no longer current.
        SdkSessionManager.Snapshot s = restore("sess-a", "3");
        assertFalse("a notice for another session", manager.invalidate(s, "PASSWORD_CHANGED",
                new JSONObject("{\"session_id\":\"sess-b\"}")));
        assertTrue(manager.isCurrent(s));
        assertTrue(manager.invalidate(s, "PASSWORD_CHANGED", null));
        assertFalse("a repeated notice", manager.invalidate(s, "PASSWORD_CHANGED", null));
        settle();
    }

    @Test
    public void onlyARevoke401ForThisSessionEndsIt() {
        // Only status 401 with a revoke body for this session ends it. A 403 revoke, a numeric
        // code, a body that is not JSON and a revoke naming "sess-b" all return false.
        SdkSessionManager.Snapshot s = restore("sess-a", "3");
        String revoke = "{\"code\":\"SESSION_REVOKED\",\"data\":{\"session_id\":\"sess-a\"}}";
        assertFalse(manager.handleHttpResponse(s, 403, revoke));
        assertFalse(manager.handleHttpResponse(s, 401, "{\"code\":40100}"));
        assertFalse(manager.handleHttpResponse(s, 401, "not json"));
        assertFalse(manager.handleHttpResponse(s, 401,
                "{\"code\":\"SESSION_REVOKED\",\"data\":{\"session_id\":\"sess-b\"}}"));
        assertTrue(manager.isCurrent(s));

        // The reason is looked up in data before the root. A revoke wrapped in an error object,
        // with its own code and data, is read too. A body without any reason falls back to
        // SESSION_REVOKED.
        assertEquals("data's reason wins over the root's", SdkSessionManager.PASSWORD_CHANGED,
                reasonAfter(x -> manager.handleHttpResponse(x, 401, "{\"code\":\"SESSION_REVOKED\","
                        + "\"reason\":\"TOKEN_EXPIRED\",\"data\":{\"reason\":\"PASSWORD_CHANGED\"}}")));
        assertEquals("an error object's code and data", SdkSessionManager.ADMIN_PASSWORD_RESET,
                reasonAfter(x -> manager.handleHttpResponse(x, 401, "{\"error\":{\"code\":40114,"
                        + "\"data\":{\"reason\":\"ADMIN_PASSWORD_RESET\",\"sdk_uid\":\"100001\"}}}")));
        assertEquals("no reason", SdkSessionManager.SESSION_REVOKED,
                reasonAfter(x -> manager.handleHttpResponse(x, 401, "{\"code\":\"SESSION_REVOKED\"}")));
    }

    @Test
    public void aServerMessageIsConsumedWhenItIsARevokeButEndsOnlyItsOwnSession() {
        // handleServerMessage returns true when it recognises a revoke, even one for another
        // session or with a null snapshot, but it ends only the matching session. A pong, text
        // that is not JSON, or a revoke padded past 16,384 characters returns false.
        SdkSessionManager.Snapshot s = restore("sess-a", "3");
        assertFalse(manager.handleServerMessage(s, "{\"type\":\"pong\",\"data\":{}}"));
        assertFalse(manager.handleServerMessage(s, "not json"));
        assertFalse("too long", manager.handleServerMessage(s, "{\"type\":\"session_revoked\",\"pad\":\""
                + new String(new char[16_384]).replace('\0', 'x') + "\"}"));
        assertTrue("recognised, but for another session", manager.handleServerMessage(s,
                "{\"type\":\"session_revoked\",\"data\":{\"session_id\":\"sess-b\"}}"));
        assertTrue(manager.handleServerMessage(null, "{\"type\":\"session_revoked\"}"));
        assertTrue(manager.isCurrent(s));

        // The same data-before-root precedence holds here. An "error" message whose error.code is
        // SESSION_REVOKED also counts as a revoke.
        assertEquals(SdkSessionManager.PASSWORD_CHANGED, reasonAfter(x -> manager.handleServerMessage(x,
                "{\"type\":\"session_revoked\",\"reason\":\"TOKEN_EXPIRED\","
                        + "\"data\":{\"reason\":\"PASSWORD_CHANGED\",\"session_id\":\"sess-a\"}}")));
        assertEquals(SdkSessionManager.ADMIN_PASSWORD_RESET, reasonAfter(x -> manager.handleServerMessage(x,
                "{\"type\":\"error\",\"error\":{\"code\":\"SESSION_REVOKED\","
                        + "\"data\":{\"reason\":\"ADMIN_PASSWORD_RESET\"}}}")));
    }

    @Test
    public void releaseClosesThePagesButKeepsTheirUrlsWhichLogoutClears() {
        // Robolectric's cookie store ignores expired cookies instead of deleting, so the
        // remembered URLs (the cookie clean-up's list) tell the two apart.
        restore("sess-a", "3");
        List<String> closed = new ArrayList<>();
        WebView page = openPage(closed);

        manager.release();

        // The close callback must run exactly once, and the page is pointed at about:blank.
        assertEquals(List.of("closed"), closed);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertTrue("remembered URL kept", pageUrls().getStringSet(UID, null).contains(
                "http://127.0.0.1:18080/webonline.php"));
        assertEquals("saved login kept", "tok", prefs().getString("sdk_api_access_token", ""));

        // release ended the session, so a new one is restored before logout is checked.
        restore("sess-a", "3");
        List<String> closedAgain = new ArrayList<>();
        openPage(closedAgain);
        manager.logout();
        settle();

        assertEquals(List.of("closed"), closedAgain);
        assertNull("remembered URLs cleared", pageUrls().getStringSet(UID, null));
    }

    @Test
    public void aLogoutWhileALoginClearsTheOldPagesKeepsTheNewSessionFromBeingPublished()
            throws Exception {
        restore("sess-a", "3");
        openPage(new ArrayList<>());
        List<String> published = new ArrayList<>();
        // beginLoginAttempt issues the attempt that activate publishes under. A logout before the
        // looper runs must supersede that attempt, so the publish callback never runs, no snapshot
        // remains and the saved token is cleared.
        manager.activate(new JSONObject("{\"access_token\":\"tok-b\",\"session_id\":\"sess-b\"}"),
                UID, "18", "1", System.currentTimeMillis() / 1000 + 3600,
                manager.beginLoginAttempt(), () -> published.add("published"));
        manager.logout();
        settle();

        assertEquals(List.of(), published);
        assertNull(manager.snapshot());
        assertEquals("saved login cleared", "", prefs().getString("sdk_api_access_token", ""));
    }

    /**
     * Lets reasonAfter end the session through invalidate, handleHttpResponse or
     * handleServerMessage alike; their boolean results are dropped.
     */
    private interface Revoke {
        void on(SdkSessionManager.Snapshot session);
    }

    /** Ends a fresh session this way and returns the reason the host's account check hears. */
    private String reasonAfter(Revoke revoke) {
        SdkSessionManager.Snapshot s = restore("sess-a", "3");
        revoke.on(s);
        // Checking before settle shows that the session ends at once, while only the clean-up is
        // posted.
        assertFalse("the session ended", manager.isCurrent(s));
        settle();
        List<String> heard = new ArrayList<>();
        // No looper run follows, so exactly one answer must arrive before checkAccount returns.
        manager.checkAccount(UID, new OnCheckAccountListener() {
            @Override
            public void success() {
                heard.add("success");
            }

            @Override
            public void fail(String msg) {
                heard.add(msg);
            }

            @Override
            public void error(String msg) {
                heard.add("error " + msg);
            }
        });
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    /** A page registered with the current session that has loaded a game page. */
    private WebView openPage(List<String> closed) {
        WebView page = new WebView(context);
        page.loadUrl(PAGE);
        // The page start is reported directly to the registered state, which is what puts PAGE on
        // the current uid's remembered list.
        SessionWebViewState.register(page, () -> closed.add("closed")).onPageStarted(PAGE);
        return page;
    }

    /** Restores a session from the saved login, as a cold start does. */
    private SdkSessionManager.Snapshot restore(String sessionId, String loginVersion) {
        // Releasing first ends whatever session the shared manager holds. The expiry is stored in
        // seconds, one hour ahead, so the restored login is still valid.
        manager.release();
        prefs().edit().putString("sdk_api_access_token", "tok").putString("paysdkUid", UID)
                .putString("sdk_api_session_id", sessionId)
                .putString("sdk_api_login_version", loginVersion)
                .putLong("sdk_api_access_token_expires_at", System.currentTimeMillis() / 1000 + 3600)
                .commit();
        manager.initialize(context, null, null);
        return manager.snapshot();
    }

    /** Runs the posted clean-up, past the page-storage clean-up's five-second limit. */
    private static void settle() {
        // Six seconds of looper time outlast the five-second clean-up limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private SharedPreferences prefs() {
        // Holds the saved login that restore writes and that logout must clear.
        return context.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
    }

    private SharedPreferences pageUrls() {
        // Holds a string set of remembered page URLs for each uid.
        return context.getSharedPreferences("SdkWebViewSession", Context.MODE_PRIVATE);
    }
}

/*
 * Checks the account check against the session's life: it succeeds while logged in and fails with
 * NOT_LOGGED_IN after logout, which also empties the saved uid and sets the auto-login flag to
 * "0"; a session the server revokes is cleared from storage and the waiting check hears the
 * revocation reason.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalnezo.gp.SdkTool.SdkSessionManager;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AccountTest extends SdkTestBase {

    @Test
    public void checkSucceedsWhileLoggedInAndFailsNotLoggedInAfterLogout() {
        String uid = login().get(0);
        List<String> heard = checkAccount(uid);
        await("check answered", () -> !heard.isEmpty());
        assertEquals("success", heard.get(0));

        sdk.logout(activity);
        // The old pages' storage cleanup gives up after five seconds without a WebView engine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals("", prefs().getString("paysdkUid", ""));
        assertEquals("0", app.getSharedPreferences("isAutoLogin", Context.MODE_PRIVATE)
                .getString("isAutoLoginStatus", ""));
        // Compared at once, without await, so after logout the check answers during the call
        // itself.
        assertEquals(List.of("fail " + SdkSessionManager.NOT_LOGGED_IN), checkAccount(uid));
    }

    @Test
    public void aRevokedSessionIsClearedAndAWaitingCheckHearsTheReason() throws Exception {
        String uid = login().get(0);
        server.revoke(uid, SdkSessionManager.PASSWORD_CHANGED);

        List<String> heard = checkAccount(uid);
        // The cleared token is awaited first with the plain await; the check's answer may then sit
        // behind the cleanup's timeouts, hence awaitFast.
        await("saved login cleared", () -> prefs().getString("sdk_api_access_token", "").isEmpty());
        awaitFast("check answered", () -> !heard.isEmpty());

        assertEquals(List.of("fail " + SdkSessionManager.PASSWORD_CHANGED), heard);
        assertEquals("", prefs().getString("paysdkUid", ""));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
    }

    /** Like await, but moves the main looper's clock on faster, past the cleanup's timeouts. */
    private static void awaitFast(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time at most; each round moves the looper clock 200 ms but sleeps
        // only 10 ms, so 50 rounds advance it ten seconds in about half a second.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }
}

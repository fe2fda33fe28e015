/*
 * Checks how onStop and onResume treat the two overlays: the floating icon and the comment popup.
 * After a verified login, a role and a comment rule with no delay, both overlays show. onStop
 * hides both at once. onResume keeps them hidden until the server confirms the session, then shows
 * them again. When the server has revoked the session in the meantime, both stay hidden and the
 * host is told SESSION_REVOKED.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalnezo.gp.widget.FloatView;
import com.dalnezo.gp.widget.TapCommentView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class LifecycleTest extends SdkTestBase {

    @Test
    public void onStopHidesBothOverlaysAndOnResumeRestoresThemOnlyForASessionTheServerStillHolds()
            throws Exception {
        server.setFeature("floating_widget", true);
        // A popup delay of 0 lets the comment view show as soon as the status arrives.
        server.setCommentRule(new JSONObject().put("description", "Rate us").put("delay_popup_seconds", 0));
        String uid = FloatViewTest.verifiedLogin(this);
        sdk.checkFailBill(activity, "s1", "r1", "Hero", uid);
        // The role must be on the server before the comment status is requested.
        await("the role", () -> server.account(uid).optJSONArray("roles").length() == 1);
        sdk.getTapCommentStatus();
        View icon = FloatViewTest.overlay(activity, FloatView.class);
        View popup = FloatViewTest.overlay(activity, TapCommentView.class);
        await("both overlays", () -> icon.getVisibility() == View.VISIBLE && popup.getVisibility() == View.VISIBLE);

        // Hiding is synchronous: no idle is needed before the asserts.
        sdk.onStop();
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, popup.getVisibility());

        sdk.onResume();
        assertEquals("held back until the server confirms the session", View.GONE, icon.getVisibility());
        await("both overlays restored", () -> icon.getVisibility() == View.VISIBLE && popup.getVisibility() == View.VISIBLE);

        // A session the server revoked meanwhile is not restored, and the host hears why.
        sdk.onStop();
        // The revocation happens while the game is stopped, so the next onResume meets it.
        server.revoke(uid, null);
        sdk.onResume();
        // checkAccount from SdkTestBase collects what the host hears about this account.
        List<String> heard = checkAccount(uid);
        // The session's page cleanup ends on a main-looper timer: let the clock run until the host
        // hears (left pending, it would refuse every later login in this JVM).
        await("the revoke reaching the host", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !heard.isEmpty();
        });
        // Exactly one message, carrying the revoke reason.
        assertEquals(List.of("fail SESSION_REVOKED"), heard);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, popup.getVisibility());
    }
}

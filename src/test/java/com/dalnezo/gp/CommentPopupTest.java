/*
 * Covers the rewarded comment popup for both claim types: a gift code ends up visible in the popup
 * with a copy button and in the server account's rewards, and an SDK callback reaches the host's
 * share listener once. Both go through shareAndComeBack, which sets the server rule, logs in,
 * gives the SDK a role, asks for the comment status, waits for the popup among the window
 * manager's views, taps share and leaves the game for longer than the claim time before coming
 * back.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalnezo.gp.model.TapCommentData;
import com.dalnezo.gp.widget.TapCommentView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CommentPopupTest extends SdkTestBase {
    /**
     * Set by shareAndComeBack so a test can look the same account up on the server afterwards.
     */
    private String uid;

    @Test
    public void returningPastTheClaimTimeShowsTheGiftCode() throws Exception {
        TapCommentView popup = shareAndComeBack(new JSONObject().put("claim_type", "gift_code")
                .put("gift_code", "GIFT-2024"));

        TextView note = popup.findViewById(id("coupon_note"));
        await("gift code shown", () -> note.getText().toString().contains("GIFT-2024"));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(id("btn_copy_coupon")).getVisibility());
        assertEquals("GIFT-2024", server.account(uid).getJSONArray("rewards").getString(0));
    }

    @Test
    public void anSdkCallbackRewardReachesTheHostListener() throws Exception {
        List<TapCommentData> told = new ArrayList<>();
        DalnezoSDK.setOnShareSuccessListener(told::add);

        shareAndComeBack(new JSONObject().put("claim_type", "sdk_callback"));

        await("host told", () -> !told.isEmpty());
        assertEquals("sdk_callback", told.get(0).getClaimType());
        // The host hears this share once, not once per callback path.
        assertEquals(1, told.size());
    }

    /**
     * A rewarded popup for a new role: shown, shared, the game left for longer than the claim
     * time (the server reads real time, the SDK the Robolectric clock) and returned to.
     */
    private TapCommentView shareAndComeBack(JSONObject rule) throws Exception {
        // A claim time of one second, paired with stayAway(1100) below, so the game is left for
        // 1.1 s, just past it.
        server.setCommentRule(rule.put("description", "Rate us").put("has_reward", true)
                .put("is_tap_official_jump", true).put("reward_claim_valid_seconds", 1));
        uid = login().get(0);
        // Reporting a role is what stores payroleId; the comment status is asked for only after
        // that.
        sdk.checkFailBill(activity, "s1", "r1", "Hero", uid);
        await("role stored", () -> !app.getSharedPreferences("LoginCount", Context.MODE_PRIVATE)
                .getString("payroleId", "").isEmpty());
        sdk.getTapCommentStatus();
        await("popup shown", () -> popup() != null && popup().getVisibility() == View.VISIBLE);
        TapCommentView popup = popup();
        assertEquals("Rate us", ((TextView) popup.findViewById(id("description"))).getText().toString());

        assertTrue(popup.findViewById(id("share_btn")).performClick());
        assertTrue("the share opens TapTap's review page", shadowOf(app).getNextStartedActivity()
                .getDataString().endsWith("/review"));
        // The activity is stopped and the SDK told onStop, then both are resumed; the SDK's time
        // away runs between these two calls.
        controller.pause().stop();
        sdk.onStop();
        stayAway(1100);
        controller.restart().resume();
        sdk.onResume();
        return popup;
    }

    private TapCommentView popup() {
        // The popup is looked for among views added to the window manager, not inside the
        // activity's layout.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof TapCommentView) {
                return (TapCommentView) view;
            }
        }
        return null;
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Runs the main looper while both clocks move on by about this long. */
    private static void stayAway(long millis) throws InterruptedException {
        // 1100 ms is 110 steps; each moves the looper clock 10 ms and sleeps 10 ms of real time,
        // so both clocks advance together.
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}

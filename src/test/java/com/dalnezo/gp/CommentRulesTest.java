/*
 * Tests the comment-reward rules in three parts. The first part checks how
 * TapCommentData.fromSdkApiJson rejects a bad decision id or popup. The second checks how it
 * normalises the popup's fields. The third checks how DalnezoUtil's prize monitor reports the game
 * leaving and returning, along with the whole seconds spent away. The monitor test drives
 * Robolectric activities through stop and restart and records each listener call as a string in a
 * list. DalnezoUtil is a singleton holding the listener and the monitor, so tearDown cleans it
 * after every test.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.model.TapCommentData;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the comment reward rests on: the popup's parsing and the away-time report. */
@RunWith(RobolectricTestRunner.class)
public class CommentRulesTest {
    /**
     * Thirty-two lowercase hex characters, the form the parser accepts. The first test builds its
     * rejected ids from it by upper-casing it and by dropping one character, which leaves 31.
     */
    private static final String DECISION = "0123456789abcdef0123456789abcdef";

    /**
     * Without clean(), the listener and monitor set by one test would stay on the singleton and
     * keep hearing the next test's activities.
     */
    @After
    public void tearDown() {
        DalnezoUtil.getInstance().clean();
    }

    @Test
    public void aPopupNeedsADecisionIdOf32LowercaseHexAndAPopupObject() {
        JSONObject popup = new JSONObject();
        // Each rejection is a thrown JSONException, not a null result: null popup, null id,
        // uppercase id and 31-character id.
        assertThrows(JSONException.class, () -> TapCommentData.fromSdkApiJson(DECISION, null));
        assertThrows(JSONException.class, () -> TapCommentData.fromSdkApiJson(null, popup));
        assertThrows(JSONException.class,
                () -> TapCommentData.fromSdkApiJson(DECISION.toUpperCase(), popup));
        assertThrows(JSONException.class,
                () -> TapCommentData.fromSdkApiJson(DECISION.substring(1), popup));
    }

    @Test
    public void popupValuesAreNormalised() throws Exception {
        // Negative seconds are clamped to 0. Upper-case "SDK_CALLBACK" is not the callback claim
        // type. Blank gallery entries are dropped and the rest are trimmed.
        TapCommentData data = TapCommentData.fromSdkApiJson(DECISION, new JSONObject()
                .put("delay_popup_seconds", -5).put("reward_claim_valid_seconds", -1)
                .put("claim_type", "SDK_CALLBACK").put("is_tap_official_jump", true)
                .put("prize_gallery_urls", new org.json.JSONArray().put(" a.png ").put("")));
        assertEquals(0, data.getDelayTime());
        assertEquals(0, data.getPrizeUseTime());
        assertEquals("only exactly sdk_callback is the host's reward", 0, data.getRewardType());
        assertEquals(1, data.getIsTapRedirect());
        // has_reward is absent here, so the prize flag is 0.
        assertEquals(0, data.isNeedPrize());
        assertEquals(List.of("a.png"), data.getRewardImages());

        // A single string in place of an array counts as one trimmed url, and
        // reward_claim_valid_seconds passes through unchanged when positive.
        TapCommentData callback = TapCommentData.fromSdkApiJson(DECISION, new JSONObject()
                .put("claim_type", "sdk_callback").put("reward_claim_valid_seconds", 30)
                .put("has_reward", true).put("prize_gallery_urls", " b.png "));
        assertEquals(1, callback.getRewardType());
        assertEquals("the claim time is the away time the reward needs", 30, callback.getPrizeUseTime());
        assertEquals(1, callback.isNeedPrize());
        assertEquals(List.of("b.png"), callback.getRewardImages());
        // A number is neither an array nor a string, so the gallery parses to an empty list rather
        // than throwing.
        assertEquals(List.of(), TapCommentData.fromSdkApiJson(DECISION, new JSONObject()
                .put("prize_gallery_urls", 7)).getRewardImages());
    }

    @Test
    public void thePrizeMonitorReportsLeavingAndTheWholeSecondsAway() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        TapCommentData data = TapCommentData.fromSdkApiJson(DECISION, new JSONObject());
        List<String> heard = new ArrayList<>();
        // Records "left" and "returned N", appending " other" whenever the returned data is not
        // the same instance handed to startPrizeMonitor.
        DalnezoUtil.getInstance().setOnTapCommentLifecycleListener(
                new DalnezoUtil.OnTapCommentLifecycleListener() {
                    @Override
                    public void onTapCommentAppLeft(TapCommentData left) {
                        heard.add("left");
                    }

                    @Override
                    public void onTapCommentAppReturned(TapCommentData returned, int seconds) {
                        heard.add("returned " + seconds + (returned == data ? "" : " other"));
                    }
                });
        DalnezoUtil.getInstance().startPrizeMonitor(game.get(), data);

        // Moving between the game's own activities is not leaving. restart() returns from stop().
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // The other activity stays started while the game stops, so the app never has zero started
        // activities here.
        game.pause().stop();
        game.restart().resume();
        other.pause().stop();
        assertEquals(List.of(), heard);

        // The other activity is already stopped, so stopping the game now leaves the app with
        // nothing started.
        game.pause().stop();
        // The main-looper clock moves 2900 ms. The report counts whole seconds, so 2.9 s becomes
        // the 2 asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        game.restart().resume();
        assertEquals(List.of("left", "returned 2"), heard);

        // After this, the stop and restart below must add nothing; the list keeps its two entries.
        DalnezoUtil.getInstance().stopPrizeMonitor();
        game.pause().stop();
        game.restart();
        assertEquals("nothing after stopPrizeMonitor", 2, heard.size());
    }
}

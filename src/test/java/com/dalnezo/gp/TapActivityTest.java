/*
 * Checks that openErp starts a view intent only when the server reports the activity enabled. When
 * disabled, it logs a message under DalnezoSDK and starts nothing; when enabled, it opens the
 * configured link with FLAG_ACTIVITY_NEW_TASK.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class TapActivityTest extends SdkTestBase {
    private static final String LINK = "https://activity.example.com/rep?id=7";

    @Test
    public void anEnabledActivityOpensItsLinkAndADisabledOneOpensNothing() {
        server.setTapActivity(false, null, null);
        sdk.openErp();
        await("the disabled answer", () -> ShadowLog.getLogsForTag("DalnezoSDK").stream()
                .anyMatch(log -> log.msg.contains("没有生效的 Tap 置换活动")));
        // getNextStartedActivity consumes the intent, so the second half sees only the one from
        // the enabled call.
        assertNull(shadowOf(app).getNextStartedActivity());

        server.setTapActivity(true, "Spring exchange", LINK);
        sdk.openErp();
        // peek leaves the intent in place for getNextStartedActivity below.
        await("the link opened", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(LINK), opened.getData());
        // Masking checks that the new-task flag is set, whatever other flags accompany it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

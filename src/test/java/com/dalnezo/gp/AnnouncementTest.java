/*
 * Switches on a startup announcement in the fake server, starts login and checks that a dialog
 * shows the server's title and content and cannot be closed with back, then switches it off and
 * checks that the dialog closes by itself.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.dalnezo.gp.listenerCallback.OnLoginCallbackListener;
import com.dalnezo.usdklib.R;

import org.junit.Test;

import java.time.Duration;

public class AnnouncementTest extends SdkTestBase {

    @Test
    public void theStartupAnnouncementBlocksOnLoginUntilTheServerDisablesIt() {
        server.setAnnouncement(true, true, "Maintenance", "Servers restart at 10:00.", 0, 5);
        // The listener is empty: the test watches only the announcement dialog, not the login
        // outcome.
        sdk.login(activity, new OnLoginCallbackListener() {
            @Override
            public void onLoginSuccessful(String sdkUid, String age, String isVerify, String tipText) {
            }

            @Override
            public void onLoginFailed(String msg) {
            }
        });
        idle();
        await("the announcement", () -> dialogWith("startupAnnouncementTitle") != null);
        Dialog shown = dialogWith("startupAnnouncementTitle");
        assertEquals("Maintenance", ((TextView) shown.findViewById(R.id.startupAnnouncementTitle)).getText().toString());
        assertEquals("Servers restart at 10:00.",
                ((TextView) shown.findViewById(R.id.startupAnnouncementContent)).getText().toString());
        assertFalse("blocking: back does not close it", shadowOf(shown).isCancelable());

        server.setAnnouncement(false, true, "", "", 0, 5);
        // The looper clock moves on five seconds after the server change, and only then does the
        // test wait for the dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("the announcement closed", () -> !shown.isShowing());
    }
}

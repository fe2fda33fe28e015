/*
 * Tests the floating icon. With the server's floating_widget feature on, a verified login makes
 * the FloatView overlay visible, and a tap on its icon starts DalnezoFloatActivity. With the
 * feature off, the overlay stays GONE. The two static helpers are reused by other test classes.
 * verifiedLogin runs the TapTap login, marks that open id as real-name verified on the test
 * server, then logs into the SDK and waits for the widget decision. overlay picks the newest view
 * of a type that the SDK added to the activity's window manager.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalnezo.gp.widget.FloatView;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FloatViewTest extends SdkTestBase {

    @Test
    public void aVerifiedLoginWithTheWidgetEnabledShowsTheIconAndATapOpensTheUserCentre() {
        // The feature must be set before login, because the widget decision is made during login.
        server.setFeature("floating_widget", true);
        verifiedLogin(this);
        View floatView = overlay(activity, FloatView.class);
        await("the icon", () -> floatView.getVisibility() == View.VISIBLE);

        // A tap a moment later (the icon ignores taps within 700 ms of the clock's start): down and
        // up on the icon without moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The icon's id is looked up by resource name in the app's package.
        View icon = floatView.findViewById(app.getResources().getIdentifier(
                "u_float_view_icon_imageView", "id", app.getPackageName()));
        // Down and up land at the same point 50 ms apart, with no move in between.
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the user centre was started", started);
        assertEquals(DalnezoFloatActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theWidgetSwitchedOffKeepsTheIconHidden() {
        server.setFeature("floating_widget", false);

        verifiedLogin(this);

        assertEquals(View.GONE, overlay(activity, FloatView.class).getVisibility());
    }

    /** Logs in with a TapTap account verified on the server beforehand; waits for the widget decision. */
    static String verifiedLogin(SdkTestBase game) {
        // Filled by the login callback, which runs only when the main looper is drained.
        List<String> openId = new ArrayList<>();
        TapTapLogin.loginWithScopes(game.activity, new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        openId.add(account.getOpenId());
                    }

                    @Override
                    public void onFail(TapTapException exception) {
                        // Any login failure ends the test at once.
                        throw new AssertionError(exception);
                    }
                });
        // Draining the looper here ensures the callback has run before openId.get(0).
        idle();
        // The real-name record must exist on the server before the SDK login below reads it.
        game.server.setRealName(openId.get(0), true, 20);
        // login() from SdkTestBase returns the host's results, and its first entry is the SDK uid.
        String uid = game.login().get(0);
        // The flag turns true once the widget decision has arrived.
        await("the floating widget decision", () -> game.sdk.isChoolse);
        return uid;
    }

    /** The newest overlay of this type in the activity's window manager. */
    static <T extends View> T overlay(Activity activity, Class<T> type) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        T found = null;
        // Every match overwrites found, so the last view in the window list wins.
        for (View view : windows.getViews()) {
            if (type.isInstance(view)) {
                found = type.cast(view);
            }
        }
        // With no match the test fails and names the missing type.
        assertNotNull(type.getSimpleName() + " was added", found);
        return found;
    }
}

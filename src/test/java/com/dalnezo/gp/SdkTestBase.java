package com.dalnezo.gp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dalnezo.example.ExampleRun;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;
import com.dalnezo.gp.listenerCallback.OnCheckAccountListener;
import com.dalnezo.gp.listenerCallback.OnInitSDKListener;
import com.dalnezo.gp.listenerCallback.OnLoginCallbackListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdkapi.SdkApiServer;

/**
 * Starts a game as the example host does: the SDK-API stand-in on a free port, the host's
 * meta-data pointed at it, the services' binders registered, then DalnezoSDK on an activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String CLIENT_KEY = "example-client-key";

    protected SdkApiServer server;
    protected Application app;
    protected ActivityController<Activity> controller;
    protected Activity activity;
    protected DalnezoSDK sdk;
    protected final List<String> initResults = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        server = new SdkApiServer(CLIENT_KEY).start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UGAME_URL", server.baseUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        YmgamehttpUtil.setAllowInsecureTransportForDebug(true);
        ExampleRun.registerServiceBinders(app);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        sdk = DalnezoSDK.sdkInitialize(activity, app, new OnInitSDKListener() {
            @Override
            public void success() {
                initResults.add("success");
            }

            @Override
            public void fail() {
                initResults.add("fail");
            }
        });
        idle();
    }

    @After
    public void stopGame() {
        sdk.onDestroy();
        // Runs out the page clean-up's 5 s limit, so a session ended here cannot hold up the
        // next test's login in the shared session manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        server.shutdown();
    }

    /** Runs the main looper once, delivering what has arrived. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting network answers arrive. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The showing dialog that holds a view with this resource name, or null. */
    protected Dialog dialogWith(String viewName) {
        int id = app.getResources().getIdentifier(viewName, "id", app.getPackageName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    protected void click(Dialog dialog, String viewName) {
        View view = dialog.findViewById(app.getResources().getIdentifier(viewName, "id", app.getPackageName()));
        assertTrue(viewName + " is clickable", view.performClick());
    }

    /** Opens the login window and presses its TapTap button. Returns the host's callbacks. */
    protected List<String> startLogin() {
        List<String> results = new ArrayList<>();
        sdk.login(activity, new OnLoginCallbackListener() {
            @Override
            public void onLoginSuccessful(String sdkUid, String age, String isVerify, String tipText) {
                results.add(sdkUid);
            }

            @Override
            public void onLoginFailed(String msg) {
                results.add("failed: " + msg);
            }
        });
        idle();
        click(dialogWith("login_taptap"), "login_taptap");
        return results;
    }

    /** Logs in through the login window; skips binding a mobile. Returns the host's callbacks. */
    protected List<String> login() {
        List<String> results = startLogin();
        await("login", () -> !results.isEmpty() || dialogWith("bind_phone_skip") != null);
        if (results.isEmpty()) {
            click(dialogWith("bind_phone_skip"), "bind_phone_skip");
            await("login", () -> !results.isEmpty());
        }
        return results;
    }

    /** Asks DalnezoSDK.checkAccount as a host does. Returns what the host hears. */
    protected static List<String> checkAccount(String uid) {
        List<String> heard = new ArrayList<>();
        DalnezoSDK.checkAccount(uid, new OnCheckAccountListener() {
            @Override
            public void success() {
                heard.add("success");
            }

            @Override
            public void fail(String reason) {
                heard.add("fail " + reason);
            }

            @Override
            public void error(String message) {
                heard.add("error " + message);
            }
        });
        return heard;
    }
}

package com.dalnezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dalnezo.gp.service.FloatViewService;
import com.dalnezo.gp.service.TapCommentViewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs the example host under Robolectric, which stands in for the Android device: the game's
 * activity starts, the SDK initialises against the SDK-API stand-in and opens its login window.
 * Started by example/run, which also starts the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Hands the SDK's two services' binders to bindService, as Android's system would; without
     * this Robolectric connects with a null binder.
     */
    public static void registerServiceBinders(Application application) {
        for (Class<? extends Service> type : java.util.List.of(FloatViewService.class, TapCommentViewService.class)) {
            Intent intent = new Intent(application, type);
            Service service = Robolectric.setupService(type);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(application, type), service.onBind(intent));
        }
    }

    /** Runs the main looper for a while, so network answers reach the SDK's callbacks. */
    public static void runMainLooper(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void runExample() throws Exception {
        ShadowLog.stream = System.out;
        registerServiceBinders(RuntimeEnvironment.getApplication());
        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        runMainLooper(3000);
        Dialog shown = ShadowDialog.getLatestDialog();
        System.out.println("Example host: login window " + (shown != null && shown.isShowing() ? "open" : "not open"));
        game.pause().stop().destroy();
        ShadowLog.stream = null;
    }
}

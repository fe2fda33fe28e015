/*
 * Tests rules that need no logged-in SDK. First, the startup announcement's refresh interval and
 * expiry, driven through StartupAnnouncementManager against a MockWebServer. Then OpenCallback's
 * mapping of failures to rep error codes, LogTools masking, and language mapping through a
 * LangActivity whose "lang" resource the test sets. Announcement tests advance the main-looper
 * clock while the server answers on its own thread. The served queue tells them when each request
 * has arrived. tearDown releases the manager, stops the server and resets the singleton and the
 * transport flag.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;

import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;
import com.dalnezo.gp.UILogin.GiftwebDialog;
import com.dalnezo.gp.UILogin.StartupAnnouncementManager;
import com.taptap.sdk.common.network.throwable.ApiErr;
import com.taptap.sdk.common.network.throwable.TapNetworkException;
import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.rep.internal.OpenCallback;
import com.taptap.sdk.rep.internal.TapRepResultCallback;
import com.taptap.sdk.rep.internal.model.RepResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The rules the jobs rest on: announcement timing, rep error codes, log masking, language. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * release() in each test and in tearDown stops its refreshes.
     */
    private final StartupAnnouncementManager manager = new StartupAnnouncementManager();
    /**
     * The dispatcher adds each body it serves; tests poll it to see that a request came in.
     */
    private final BlockingQueue<String> served = new LinkedBlockingQueue<>();
    /**
     * Written by the test thread and read by MockWebServer's dispatcher thread.
     */
    private volatile String announcement;
    /**
     * Stays null in tests that never start the server.
     */
    private MockWebServer announcements;

    @After
    public void tearDown() throws Exception {
        manager.release();
        if (announcements != null) {
            announcements.shutdown();
        }
        DalnezoUtil.getInstance().clean();
        // Resets the flag so later tests get the default transport.
        YmgamehttpUtil.setAllowInsecureTransportForDebug(false);
    }

    @Test
    public void announcementRefreshIntervalIsClampedTo5To300Seconds() throws Exception {
        Activity activity = startAnnouncementServer();
        // Each pair is the served interval and the effective seconds: 1 is raised to 5, and 1000
        // is lowered to 300.
        int[][] intervals = {{1, 5}, {1000, 300}};
        for (int[] interval : intervals) {
            announcement = announcementBody(interval[0], null);
            manager.checkAfterLoginClicked(activity);
            // The first fetch comes from checkAfterLoginClicked itself.
            assertNotNull(served.poll(5, TimeUnit.SECONDS));
            awaitAnnouncementShown();

            // Moves the clock to 100 ms short of the interval (4900 ms for 5 s), with no request.
            // Another 200 ms passes the mark and a refresh is served.
            idleFor(interval[1] * 1000L - 100);
            assertNull("no refresh before " + interval[1] + " s", served.poll(300, TimeUnit.MILLISECONDS));
            idleFor(200);
            assertNotNull("a refresh at " + interval[1] + " s", served.poll(5, TimeUnit.SECONDS));
            // Stops refreshing before the next pair starts.
            manager.release();
        }
    }

    @Test
    public void announcementKeepsAMalformedExpiryAndClosesAtOrAfterItsExpiry() throws Exception {
        Activity activity = startAnnouncementServer();
        announcement = announcementBody(5, null);
        manager.checkAfterLoginClicked(activity);
        Dialog shown = awaitAnnouncementShown();

        // A string no valid date-time can be, with month 13 and hour 25.
        announcement = announcementBody(5, "2020-13-45 25:61:00");
        awaitServed();
        // Two refreshes with the bad expiry both leave the dialog open.
        awaitServed();
        assertTrue("a malformed expire_at keeps the announcement and retries", shown.isShowing());

        // An expiry one minute past makes the next refresh close the dialog.
        announcement = announcementBody(5, localTime(System.currentTimeMillis() - 60_000));
        awaitServed();
        await("an expired announcement closed", () -> !shown.isShowing());

        // Refresh is 300 s and expiry is 60 s away. The dialog is open at 55 s and closed at 61 s,
        // before any refresh, so the expiry itself closes it.
        announcement = announcementBody(300, localTime(System.currentTimeMillis() + 60_000));
        manager.checkAfterLoginClicked(activity);
        Dialog expiring = awaitAnnouncementShown();
        idleFor(55_000);
        assertTrue(expiring.isShowing());
        idleFor(6_000);
        assertTrue("closed when expire_at passes", !expiring.isShowing());
    }

    @Test
    public void openCallbackMapsFailuresToRepErrorCodes() {
        List<String> results = new ArrayList<>();
        TapRepResultCallback callback = new TapRepResultCallback() {
            @Override
            public void onRepSuccess() {
                results.add("success");
            }

            @Override
            public void onRepFail(int error, String errorMsg) {
                results.add(error + " " + errorMsg);
            }
        };

        // The server's message is kept when it is non-blank; a blank one takes the default text
        // below.
        new OpenCallback("s", "u", callback).onFail(new TapNetworkException(ApiErr.INVALID_CLIENT, "bad client"));
        new OpenCallback("s", "u", callback).onFail(new TapNetworkException(ApiErr.INVALID_REQUEST, " "));
        new OpenCallback("s", "u", callback).onFail(new TapTapException(null));
        // No app on the device can open the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Initialises TapTapKit before onSuccess opens the link.
        TapTapKit.init(RuntimeEnvironment.getApplication(), "client");
        new OpenCallback("s", "u", callback).onSuccess(new RepResponse("https://rep.example.com/a", "", "rep"));

        // Order of results: invalid client gives 100003, invalid request gives 100002, any other
        // failure gives 100004, and an unopenable link gives 100004.
        assertEquals("100003 bad client", results.get(0));
        assertEquals("100002 请求rep链接错误，请检查参数", results.get(1));
        assertEquals("100004 请求rep链接错误", results.get(2));
        assertTrue(results.get(3), results.get(3).startsWith("100004 "));
        assertEquals(4, results.size());
    }

    @Test
    public void logMaskingHidesValuesAndQueryValues() {
        // null gives an empty string, and one or two characters are fully starred. Longer values
        // keep the first and last character: "abcdef" gives a, four stars, f.
        assertEquals("", LogTools.maskSensitiveValue(null));
        assertEquals("*", LogTools.maskSensitiveValue("a"));
        assertEquals("**", LogTools.maskSensitiveValue("ab"));
        assertEquals("a****f", LogTools.maskSensitiveValue("abcdef"));

        // User info and fragment are dropped; scheme, host, port and path stay. Each query value
        // is masked, so 12345 gives 1***5, and a key without a value stays as is.
        assertEquals("https://api.example.com:8443/pay/notify?token=a****f&uid=1***5&flag",
                LogTools.maskUrl("https://user:pw@api.example.com:8443/pay/notify?token=abcdef&uid=12345&flag#top"));
        // With no scheme, the whole 12-character string is masked as one value: t, ten stars, f.
        assertEquals("t**********f", LogTools.maskUrl("token=abcdef"));
        assertEquals("", LogTools.maskUrl(null));
    }

    @Test
    public void languageMappingFallsBackToSimplifiedChinese() {
        DalnezoUtil.getInstance().CLIENT_SECRET = "k";
        LangActivity activity = Robolectric.buildActivity(LangActivity.class).setup().get();

        // EN maps to English. The unknown XX falls back to simplified Chinese.
        LangActivity.lang = "EN";
        DalnezoUtil.getInstance().changeLang(activity);
        assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().getLocales().get(0));
        LangActivity.lang = "XX";
        DalnezoUtil.getInstance().changeLang(activity);
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().getLocales().get(0));

        GiftwebDialog page = new GiftwebDialog(activity, "1");
        // Each pair is the lang resource and getLang()'s answer. The same page returns each value
        // as lang changes, so getLang reads the resource on each call.
        String[][] cases = {{"TW", "zh-tw"}, {"EN", "zh-en"}, {"CN", "zh-cn"}, {"TH", "zh-th"}, {"XX", "zh-cn"}};
        for (String[] c : cases) {
            LangActivity.lang = c[0];
            assertEquals(c[0], c[1], page.getLang());
        }
    }

    /** A game activity whose "lang" string resource reads as {@link #lang}. */
    public static class LangActivity extends Activity {
        /**
         * Static so the Resources subclass sees the value the test sets, and shared across tests;
         * it starts as CN.
         */
        static String lang = "CN";
        /**
         * Built once and cached, so every call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper reuses the base assets, metrics and configuration.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the entry named "lang" is replaced; all other strings come from the
                        // real resources.
                        return "lang".equals(getResourceEntryName(id)) ? lang : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /** Serves {@link #announcement} as SDK-API 6.1 and points the SDK's config at it. */
    private Activity startAnnouncementServer() throws Exception {
        announcements = new MockWebServer();
        announcements.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = announcement;
                served.add(body);
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        });
        // Bound to loopback on port 0, which picks a free port.
        announcements.start(InetAddress.getByName("127.0.0.1"), 0);
        // The mock server speaks plain http, which the client allows only with this flag.
        YmgamehttpUtil.setAllowInsecureTransportForDebug(true);
        DalnezoUtil.getInstance().STARTUP_ANNOUNCEMENT = announcements.url("/sdk-api/v1/sdk/startup-announcement").toString();
        DalnezoUtil.getInstance().CLIENT_SECRET = "k";
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String announcementBody(int refreshSeconds, String expireAt) throws Exception {
        JSONObject shown = new JSONObject().put("title", "Notice").put("content", "Servers restart soon.")
                .put("expire_at", expireAt == null ? JSONObject.NULL : expireAt);
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("enabled", true)
                .put("blocking", true).put("refresh_interval_seconds", refreshSeconds)
                .put("announcement", shown)).toString();
    }

    private static String localTime(long millis) {
        // Formatted in the JVM's default time zone, with no zone marker.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static Dialog awaitAnnouncementShown() {
        await("the announcement", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // The latest dialog, checked above to be showing.
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the clock on until the server answers the next refresh. */
    private void awaitServed() throws InterruptedException {
        // Ten seconds of real time. Each loop polls for 10 ms, then moves the clock 100 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (served.poll(10, TimeUnit.MILLISECONDS) == null) {
            assertTrue("timed out waiting for a refresh", System.currentTimeMillis() < deadline);
            idleFor(100);
        }
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(String what, BooleanSupplier condition) {
        // Each loop moves the clock 10 ms and sleeps 10 ms, so work on other threads such as
        // network calls can progress until the condition holds or ten real seconds pass.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

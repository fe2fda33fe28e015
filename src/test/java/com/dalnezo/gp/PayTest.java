/*
 * Tests web payment and the user centre, which both open DalnezoFloatActivity. In the paid-order
 * test, pay() starts the cashier for a result, and the test builds that activity by hand and marks
 * the order paid on the server. It then plays the page's part: it fires the page events, reads the
 * bridge message the SDK posted and echoes its nonce, session_id and login_version back on the
 * message port. It passes the cashier's result to sdk.onActivityResult and waits for the purchase
 * report. Without a session, pay fails at once and the user centre does not open.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnezo.gp.SdkTool.SessionWebViewState;
import com.dalnezo.gp.UILogin.PayDialog;
import com.dalnezo.gp.listenerCallback.OnWebPayCallbackListener;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs PageWebView as the shadow of every WebView in this class.
 */
@Config(shadows = PayTest.PageWebView.class)
public class PayTest extends SdkTestBase {

    /** A WebView whose page receives what the SDK posts to it (Robolectric renders no page). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Holds the last message posted; each post overwrites it.
         */
        WebMessage posted;

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            posted = message;
        }
    }

    @Test
    public void aPaidOrderReachesTheHostAndIsReportedToTapTap() throws Exception {
        String uid = login().get(0);
        List<String> results = new ArrayList<>();
        // Counts logged purchases beforehand so the asserts look only at entries this test adds.
        int reported = TapTapEvent.loggedPurchases().size();

        // pay() starts the cashier activity for a result, and the test catches that start below.
        sdk.pay(activity, "s1", "r1", "cp-1001", "gem_60", "60 gems", listener(results));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PayDialog.REQUEST_CODE_PAY, started.requestCode);
        // Robolectric does not launch the started activity, so it is built from the captured
        // intent.
        Activity cashier = Robolectric.buildActivity(DalnezoFloatActivity.class, started.intent).setup().get();
        // The cashier page creates the order; the player pays it.
        server.createOrder(uid, "cp-1001", "s1", "r1", "gem_60", "60 gems", 600);
        // Returns true when the order exists and is now paid.
        assertTrue(server.markOrderPaid("cp-1001", "wechat_h5"));

        // The page loads, gets the session bridge and reports the payment through it.
        WebView page = cashier.findViewById(app.getResources().getIdentifier("web_gift", "id", app.getPackageName()));
        // Page events are fired by hand in the order a real load would fire them: started, then
        // finished.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        client.onPageFinished(page, page.getUrl());
        // The SDK posts the bridge on page finish. Port 0 is the channel the page answers on.
        WebMessage ready = ((PageWebView) Shadow.extract(page)).posted;
        JSONObject bridge = new JSONObject(ready.getData());
        // The reply must repeat the bridge's nonce, session_id and login_version together with the
        // order number.
        ready.getPorts()[0].postMessage(new WebMessage(new JSONObject()
                .put("type", "sku_payment_succeeded").put("success", true)
                .put("nonce", bridge.getString("nonce"))
                .put("session_id", bridge.getString("session_id"))
                .put("login_version", bridge.getString("login_version"))
                .put("cp_order_no", "cp-1001").toString()));
        // A confirmed payment closes the cashier.
        assertTrue("the cashier closed", cashier.isFinishing());
        // Hands the cashier's result code and intent back the way the system would on return.
        sdk.onActivityResult(PayDialog.REQUEST_CODE_PAY, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        assertEquals(List.of("paid: true"), results);

        // The monitor polls on main-looper timers: let the clock run until its next poll reports.
        await("the purchase report", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return TapTapEvent.loggedPurchases().size() > reported;
        });
        List<TapTapPurchasedEvent> purchases = TapTapEvent.loggedPurchases();
        assertEquals(reported + 1, purchases.size());
        // The new entry sits at index reported, just past the earlier ones.
        TapTapPurchasedEvent purchase = purchases.get(reported);
        assertEquals("60 gems", purchase.getProductName());
        assertEquals(600, purchase.getAmount());
        assertEquals("CNY", purchase.getCurrencyType());
        // The channel given to markOrderPaid is split into a payment-method name here and a
        // #sub_payment of H5 below.
        assertEquals("微信", purchase.getPaymentMethod());
        assertEquals("gem_60", purchase.getProperties().getString("#product_sku"));
        assertEquals("H5", purchase.getProperties().getString("#sub_payment"));
    }

    @Test
    public void withoutASessionPayIsRejectedAndTheUserCentreStaysClosed() {
        List<String> results = new ArrayList<>();

        // With no login, the rejection is synchronous: the one result is there right after the
        // call.
        sdk.pay(activity, "s1", "r1", "cp-1002", "gem_60", "60 gems", listener(results));

        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("failed: "));
        // open() returns false when there is no session and starts nothing.
        assertFalse(DalnezoFloatActivity.open(activity));
        assertNull("nothing was started", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theUserCentreOpensOnTheSdkSiteOnceLoggedIn() {
        login();

        // After login, open() returns true and starts the centre.
        assertTrue(DalnezoFloatActivity.open(activity));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DalnezoFloatActivity.class.getName(), started.getComponent().getClassName());
        Activity centre = Robolectric.buildActivity(DalnezoFloatActivity.class, started).setup().get();
        WebView page = centre.findViewById(app.getResources().getIdentifier("web_gift", "id", app.getPackageName()));
        assertFalse(centre.isFinishing());
        // The centre loads the user_center page on the SDK web origin.
        assertEquals(SessionWebViewState.SDK_WEB_ORIGIN + "/?page=user_center", page.getUrl());
    }

    /**
     * Records "paid: " with the flag or "failed: " with the message, so each test can assert on
     * order and count.
     */
    private static OnWebPayCallbackListener listener(List<String> results) {
        return new OnWebPayCallbackListener() {
            @Override
            public void onWebPaySuccessful(Boolean isSuccess) {
                results.add("paid: " + isSuccess);
            }

            @Override
            public void onWebPayFailed(String errorMessage) {
                results.add("failed: " + errorMessage);
            }
        };
    }
}

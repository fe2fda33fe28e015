/*
 * Checks three static payment rules: TapPurchaseReporter.validatePaidOrder must accept only a
 * complete, successful order and throw JSONException for anything else, while
 * PaymentStatusMonitor's two delay functions must give the polling intervals for failed queries
 * and for orders not yet created. Each case builds fresh JSONObjects through paidOrder or
 * trackedAt, so no state carries between cases.
 */
package com.dalnezo.gp.SdkTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void onlyAPaidOrderWithEverythingThePurchaseEventNeedsIsReported() throws Exception {
        TapPurchaseReporter.validatePaidOrder(paidOrder());
        // A long paid_amount and another payment mode must also pass.
        TapPurchaseReporter.validatePaidOrder(paidOrder().put("paid_amount", 600L).put("payment_mode", "alipay_qr"));

        // Each pair names a field and its replacement value, where null leaves the field absent.
        // The fractional 6.0 amount, the lower-case "cny" and the "card_h5" mode must all be
        // refused, although "CNY" and "wechat_h5" pass.
        Object[][] broken = {
                {"order_no", null}, {"sku", " "}, {"sku_name", 42}, {"currency", null}, {"payment_mode", ""},
                {"paid_amount", 6.0}, {"paid_amount", -1}, {"paid_amount", null},
                {"payment_status", "pending"}, {"currency", "cny"}, {"payment_mode", "card_h5"},
        };
        for (Object[] change : broken) {
            JSONObject order = paidOrder();
            // Removing before putting is what lets a null entry test a missing field.
            order.remove((String) change[0]);
            if (change[1] != null) {
                order.put((String) change[0], change[1]);
            }
            try {
                TapPurchaseReporter.validatePaidOrder(order);
                fail("accepted " + change[0] + "=" + change[1]);
            } catch (JSONException expected) {
                // rejected, so the order stays queued instead of reaching TapTap half filled
            }
        }
    }

    @Test
    public void failedQueriesBackOffFromFifteenSecondsDoublingUpToSixty() {
        // Failure counts 0 and 1 both give 15 s, each further failure doubles the wait (2 gives 30
        // s), and the wait stops at 60 s from 3 on.
        assertEquals(15_000L, PaymentStatusMonitor.failureRetryDelay(0));
        assertEquals(15_000L, PaymentStatusMonitor.failureRetryDelay(1));
        assertEquals(30_000L, PaymentStatusMonitor.failureRetryDelay(2));
        assertEquals(60_000L, PaymentStatusMonitor.failureRetryDelay(3));
        assertEquals(60_000L, PaymentStatusMonitor.failureRetryDelay(4));
    }

    @Test
    public void anOrderNotYetCreatedIsPolledLessOftenAsItAges() throws Exception {
        // now is read before each call, so by the time the monitor reads the clock the order is at
        // least as old as stated. A future tracked_at polls every 15 s, 120 s of age moves the
        // interval to 60 s, and two hours (7,200 s) move it to 300 s.
        long now = System.currentTimeMillis();
        assertEquals(15_000L, PaymentStatusMonitor.retryDelay(trackedAt(now + 60_000L)));
        assertEquals(15_000L, PaymentStatusMonitor.retryDelay(trackedAt(now - 110_000L)));
        assertEquals(60_000L, PaymentStatusMonitor.retryDelay(trackedAt(now - 120_000L)));
        assertEquals(60_000L, PaymentStatusMonitor.retryDelay(trackedAt(now - 7_190_000L)));
        assertEquals(300_000L, PaymentStatusMonitor.retryDelay(trackedAt(now - 7_200_000L)));
    }

    private static JSONObject paidOrder() throws JSONException {
        return new JSONObject().put("order_no", "P20250101000001").put("sku", "gem_60")
                .put("sku_name", "60 gems").put("currency", "CNY").put("payment_mode", "wechat_h5")
                .put("paid_amount", 600).put("payment_status", "success");
    }

    private static JSONObject trackedAt(long millis) throws JSONException {
        return new JSONObject().put("tracked_at", millis);
    }
}

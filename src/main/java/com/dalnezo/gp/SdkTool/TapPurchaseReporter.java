/*
 * Queues paid orders in SharedPreferences and later reports them to TapTap as purchase events.
 * enqueue stores a pending record keyed by scope, uid and order number unless a pending or
 * submitted entry already exists. flush reads the current session snapshot and binds the analytics
 * user through setAccount when it differs. It then submits the matching pending records and swaps
 * each one for a submitted marker. EventSender keeps the TapTap calls apart, so the
 * package-private constructor can take another sender.
 */
package com.dalnezo.gp.SdkTool;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class TapPurchaseReporter {
  private final SharedPreferences preferences;
  private final EventSender sender;
  /**
   * Holds the uid last accepted by sender.setUser, or null after a failed attempt, so flush knows
   * whether to bind again.
   */
  private String analyticsUid;

  public TapPurchaseReporter(Context context) {
    this(context.getSharedPreferences("sdk_tap_purchases", Context.MODE_PRIVATE),
        new EventSender() {
          @Override
          public void setUser(String uid) {
            TapTapEvent.setUserId(uid, new JSONObject());
          }

          @Override
          public void submit(JSONObject order) throws JSONException {
            submitToTap(order);
          }
        });
  }

  TapPurchaseReporter(SharedPreferences preferences, EventSender sender) {
    this.preferences = preferences;
    this.sender = sender;
  }

  public void setAccount(String uid) {
    // Cleared first so that a throwing setUser leaves null, and the next flush compares unequal
    // and retries.
    analyticsUid = null;
    try {
      LogTools.i("TapTap 设置统计用户：用户ID=" + LogTools.maskSensitiveValue(uid) + "，事件属性={}");
      sender.setUser(uid);
      analyticsUid = uid;
      LogTools.i("TapTap 设置统计用户调用完成：用户ID=" + LogTools.maskSensitiveValue(uid));
    } catch (RuntimeException e) {
      LogTools.w("TapTap 统计用户设置失败：用户ID=" + LogTools.maskSensitiveValue(uid)
          + "，异常类型=" + e.getClass().getSimpleName() + "，保留充值队列等待后续重试");
    }
  }

  public boolean enqueue(String scope, String uid, JSONObject order)
      throws JSONException {
    // For example, scope "a", uid "u1" and order_no "P9" give "a:u1:P9", stored as
    // "pending:a:u1:P9" and later as "submitted:a:u1:P9".
    String key = scope + ":" + uid + ":" + order.getString("order_no");
    if (preferences.contains("submitted:" + key) || preferences.contains("pending:" + key)) {
      // A duplicate counts as success, so a repeated callback never queues or reports the same
      // order twice.
      return true;
    }
    JSONObject record = new JSONObject()
        .put("scope", scope).put("uid", uid).put("order", order);
    // commit writes synchronously and returns false if the write fails, which the caller sees
    // directly.
    return preferences.edit().putString("pending:" + key, record.toString()).commit();
  }

  /**
   * Returns true when the caller should try again later, and false when there is no usable session
   * or nothing failed.
   */
  public boolean flush(String scope) {
    SdkSessionManager sessionManager = SdkSessionManager.getInstance();
    SdkSessionManager.Snapshot snapshot = sessionManager.snapshot();
    if (snapshot == null || !sessionManager.isUsable(snapshot)) return false;
    if (!snapshot.uid.equals(analyticsUid)) {
      setAccount(snapshot.uid);
      // setAccount failed, so the queue is kept and a retry is requested without submitting under
      // the wrong user.
      if (!snapshot.uid.equals(analyticsUid)) return true;
    }
    boolean retry = false;
    for (String key : preferences.getAll().keySet()) {
      if (!key.startsWith("pending:")) continue;
      try {
        JSONObject record = new JSONObject(preferences.getString(key, ""));
        if (scope.equals(record.optString("scope"))
            && snapshot.uid.equals(record.getString("uid"))
            && sessionManager.isCurrent(snapshot)) {
          JSONObject order = record.getJSONObject("order");
          validatePaidOrder(order);
          LogTools.i("TapTap 开始提交充值记录：用户ID=" + LogTools.maskSensitiveValue(snapshot.uid)
              + "，游戏渠道=" + scope + "，CP订单号=" + order.optString("cp_order_no")
              + "，平台订单号=" + order.getString("order_no"));
          sender.submit(order);
          LogTools.i("TapTap 充值记录提交调用完成：用户ID=" + LogTools.maskSensitiveValue(snapshot.uid)
              + "，平台订单号=" + order.getString("order_no") + "，不代表后台已确认收到");
          String submittedKey = "submitted:" + key.substring("pending:".length());
          // The submitted marker and the removal of the pending entry go in one commit. If that
          // commit fails, the loop stops and a retry is requested.
          if (!preferences.edit().putBoolean(submittedKey, true).remove(key).commit()) {
            LogTools.w("TapTap 充值已提交，但本地去重标记保存失败：去重键=" + submittedKey);
            return true;
          }
          LogTools.i("TapTap 充值本地去重标记已保存：去重键=" + submittedKey);
        }
      } catch (JSONException | RuntimeException e) {
        LogTools.w("TapTap 充值处理异常，保留队列：记录键=" + key + "，原因=" + e);
        retry = true;
      }
    }
    return retry;
  }

  private static void submitToTap(JSONObject order) throws JSONException {
    JSONObject properties = new JSONObject()
        .put("#product_sku", order.getString("sku"));

    String paymentMode = order.getString("payment_mode");
    // For example, "alipay_qr" gives "QRCode" and "wechat_h5" gives "H5".
    properties.put("#sub_payment",
        paymentMode.endsWith("_qr") ? "QRCode" : "H5");

    TapTapPurchasedEvent event = new TapTapPurchasedEvent(
        order.getString("order_no"), order.getString("sku_name"),
        order.getLong("paid_amount"), order.getString("currency"),
        paymentMode.startsWith("wechat_") ? "微信" : "支付宝", properties);
    LogTools.i("TapTap 充值上报参数：订单号=" + event.getOrderId()
        + "，商品名称=" + event.getProductName()
        + "，实付金额（分）=" + event.getAmount()
        + "，币种=" + event.getCurrencyType()
        + "，支付方式=" + event.getPaymentMethod()
        + "，事件属性=" + event.getProperties());
    TapTapEvent.logPurchasedEvent(event);
  }

  /**
   * Requires five non-blank string fields, an integer-typed non-negative paid_amount,
   * payment_status "success", a three-letter uppercase currency such as "CNY", and one of four
   * payment modes. "wechat_qr" passes; "WECHAT_qr" throws.
   */
  static void validatePaidOrder(JSONObject order) throws JSONException {
    for (String key : new String[]{"order_no", "sku", "sku_name", "currency", "payment_mode"}) {
      if (!(order.opt(key) instanceof String) || order.getString(key).trim().isEmpty()) {
        throw new JSONException("支付成功响应缺少 " + key);
      }
    }
    Object amount = order.opt("paid_amount");
    if ((!(amount instanceof Integer) && !(amount instanceof Long))
        || order.getLong("paid_amount") < 0
        || !"success".equals(order.optString("payment_status"))
        || !order.getString("currency").matches("[A-Z]{3}")
        || !order.getString("payment_mode").matches("(wechat|alipay)_(h5|qr)")) {
      throw new JSONException("支付成功响应的金额、币种或支付方式无效");
    }
  }

  /**
   * Lets flush and setAccount run without the static TapTap calls when another sender is passed
   * in.
   */
  interface EventSender {
    void setUser(String uid);

    void submit(JSONObject order) throws JSONException;
  }
}

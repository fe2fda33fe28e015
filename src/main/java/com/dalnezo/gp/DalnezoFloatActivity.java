package com.dalnezo.gp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.MResource;
import com.dalnezo.gp.SdkTool.SdkSessionManager;
import com.dalnezo.gp.SdkTool.SessionWebViewState;
import com.dalnezo.gp.UILogin.MProgressWheel;

/**
 * The SDK's own full-screen page on the SDK web site: the user centre, or the cashier that
 * PayDialog starts for one CP order. The page is registered with SessionWebViewState, so the
 * session bridge pairs with it and an ended session closes it.
 */
public class DalnezoFloatActivity extends Activity {

    private static final String EXTRA_PAGE = "page";
    private static final String EXTRA_CP_ORDER_NO = "cp_order_no";
    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_PAYMENT_ERROR = "payment_error";
    private static final String EXTRA_CONFIRMED_ORDER = "confirmed_order";
    private static final String PAGE_USER_CENTER = "user_center";
    private static final String PAGE_CASHIER = "cashier";

    private WebView webView;
    private MProgressWheel progressWheel;
    private SessionWebViewState.Entry sessionPage;
    private String cpOrderNo;

    /** Opens the user centre; false when there is no usable session or starting fails. */
    public static boolean open(Activity activity) {
        SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
        if (session == null || !SdkSessionManager.getInstance().isUsable(session)) {
            LogTools.w("用户中心未打开：当前没有有效的登录会话");
            return false;
        }
        try {
            activity.startActivity(new Intent(activity, DalnezoFloatActivity.class)
                    .putExtra(EXTRA_PAGE, PAGE_USER_CENTER));
            return true;
        } catch (RuntimeException e) {
            LogTools.e("用户中心打开失败：" + e.getMessage());
            return false;
        }
    }

    /** The cashier page for one CP order; the query names the order and what it buys. */
    public static Intent cashierIntent(Activity activity, String serverId, String roleId,
                                       String cpOrderNo, String productSkuId, String productName) {
        String query = new Uri.Builder()
                .appendQueryParameter("server_id", serverId)
                .appendQueryParameter("role_id", roleId)
                .appendQueryParameter("cp_order_no", cpOrderNo)
                .appendQueryParameter("sku", productSkuId)
                .appendQueryParameter("product_name", productName == null ? "" : productName)
                .build().getEncodedQuery();
        return new Intent(activity, DalnezoFloatActivity.class)
                .putExtra(EXTRA_PAGE, PAGE_CASHIER)
                .putExtra(EXTRA_CP_ORDER_NO, cpOrderNo)
                .putExtra(EXTRA_QUERY, query);
    }

    /** The payment error the cashier finished with; null or empty when there is none. */
    public static String getPaymentError(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_PAYMENT_ERROR);
    }

    /** True only for RESULT_OK carrying the page's confirmation of the order. */
    public static boolean isConfirmedPaymentResult(int resultCode, Intent data) {
        return resultCode == RESULT_OK && data != null
                && data.getStringExtra(EXTRA_CONFIRMED_ORDER) != null
                && !data.getStringExtra(EXTRA_CONFIRMED_ORDER).isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "activity_float"));
        webView = findViewById(MResource.getIdByName(this, "id", "web_gift"));
        progressWheel = findViewById(MResource.getIdByName(this, "id", "web_progress"));
        findViewById(MResource.getIdByName(this, "id", "btn_cancel")).setOnClickListener(v -> cancel());
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        cpOrderNo = PAGE_CASHIER.equals(page) ? getIntent().getStringExtra(EXTRA_CP_ORDER_NO) : null;
        SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
        if (session == null || !SdkSessionManager.getInstance().isUsable(session)) {
            LogTools.w("SDK 页面未打开：当前没有有效的登录会话");
            finishWithError("登录状态已失效，请重新登录");
            return;
        }
        // Only the cashier listens for sku_payment_succeeded; the bridge has already checked the
        // message's nonce and session.
        sessionPage = SessionWebViewState.registerSdkWeb(webView, this::finish,
                cpOrderNo == null ? null : message -> {
                    if (!cpOrderNo.equals(message.optString("cp_order_no", cpOrderNo))) {
                        LogTools.w("收银台支付通知不属于当前订单，已忽略");
                        return;
                    }
                    LogTools.i("收银台支付成功，CP订单号=" + cpOrderNo);
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONFIRMED_ORDER, cpOrderNo));
                    finish();
                });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                sessionPage.onPageStarted(url);
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                sessionPage.onPageFinished(url);
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    sessionPage.onPageStarted();
                    finishWithError("支付页面加载失败：" + error.getDescription());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                sessionPage.onPageStarted();
                handler.cancel();
                finishWithError("支付页面证书校验失败");
            }
        });
        String query = PAGE_CASHIER.equals(page)
                ? "page=" + PAGE_CASHIER + "&" + getIntent().getStringExtra(EXTRA_QUERY)
                : "page=" + PAGE_USER_CENTER;
        webView.loadUrl(SessionWebViewState.SDK_WEB_ORIGIN + SessionWebViewState.SDK_WEB_PATH + "?" + query);
    }

    private void finishWithError(String error) {
        LogTools.e("SDK 页面关闭：" + error);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_PAYMENT_ERROR, error));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        if (sessionPage != null) {
            sessionPage.release();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}

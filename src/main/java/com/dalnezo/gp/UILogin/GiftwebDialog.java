/*
 * Shows a modal dialog whose WebView loads a gift-list page built from the given server id, the
 * game id, and user, role and text values read from the "LoginCount" preferences. The constructor
 * gathers these values, resolves a language code, then calls initUI. initUI builds and shows the
 * dialog, configures the WebView, and loads a signed URL. Page lifecycle events are forwarded to a
 * SessionWebViewState entry, which is released when the dialog is dismissed. A progress wheel
 * spins while pages load.
 */
package com.dalnezo.gp.UILogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.dalnezo.gp.SdkTool.LogTools;
import com.dalnezo.gp.SdkTool.MResource;
import com.dalnezo.gp.SdkTool.SessionWebViewState;
import com.dalnezo.gp.SdkTool.DalnezoMD5tools;
import com.dalnezo.gp.SdkTool.DalnezoUtil;

public class GiftwebDialog implements View.OnClickListener {
    private Activity activity;
    private String sPcText;
    private String GAME_ID, roleId, userId, serverId;
    private WebView webView;
    private Dialog mDialog;
    private Button btn_cancel;
    private String giftAction;
    private WebSettings webSettings;
    private MProgressWheel progressWheel;//转轮
    private SessionWebViewState.Entry sessionPage;
    private String lang;


    /**
     * Keys missing from the preferences come back as empty strings, so the URL still builds but
     * carries empty values. Because initUI runs here, creating the object shows the dialog at
     * once.
     */
    public GiftwebDialog(Activity activity, String ServerId) {
        this.activity = activity;
        this.serverId = ServerId;
        this.GAME_ID = DalnezoUtil.getInstance().GAME_ID;
        SharedPreferences sp = activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        sPcText = sp.getString("sPcText", "");
        roleId = sp.getString("payroleId", "");
        userId = sp.getString("paysdkUid", "");
        giftAction = DalnezoUtil.getInstance().GIFTLIST;
        lang = getLang();
        initUI();
    }

    public void initUI() {
        LogTools.k("--init--活动按钮");
        // Styles, layout and view ids are looked up by name through MResource at runtime, not
        // through compiled R constants.
        mDialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        mDialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Android requires requestWindowFeature before setContentView, so these two calls must
        // stay in this order.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(MResource.getIdByName(activity, "layout", "activity_float"));
        mDialog.setCancelable(true);
        LogTools.k("--showactivityStart");
        webView = mDialog.findViewById(MResource.getIdByName(activity, "id", "web_gift"));
        progressWheel = mDialog.findViewById(MResource.getIdByName(activity, "id", "web_progress"));
        btn_cancel = mDialog.findViewById(MResource.getIdByName(activity, "id", "btn_cancel"));
        btn_cancel.setOnClickListener(this);
        LogTools.k("--showactivity===");
        mDialog.show();
        LogTools.k("--showactivityEnd===");
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.requestFocusFromTouch(); // 请求焦点
        webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);//在线图片
        // Under this mode, an https page cannot load any http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // register is given a callback that dismisses the dialog. The dismiss listener releases
        // the entry, so every close path releases it: the cancel button, back (the dialog is
        // cancelable), or dissmiss.
        sessionPage = SessionWebViewState.register(webView, () -> mDialog.dismiss());
        mDialog.setOnDismissListener(d -> sessionPage.release());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                sessionPage.onPageStarted();
                handler.cancel();
                LogTools.w("SDK 业务页面证书校验失败，已停止加载");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // This uses the makeText overload that takes a string resource id, resolved by
                // name.
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "loading_error"), Toast.LENGTH_SHORT).show();
                LogTools.e("description==" + description + ",failingurl==" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                sessionPage.onPageFinished(url);
                // The finished URL is reported first. The wheel is hidden only if the entry still
                // counts as current afterwards.
                if (!sessionPage.isCurrent()) {
                    return;
                }
                closeProgressWheel();
                webView.getSettings().setLoadsImagesAutomatically(true);
                LogTools.k("完成是加载的地址==" + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                sessionPage.onPageStarted(url);
                showProgressWheel();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links return false and stay in the WebView. Any other scheme goes
                // to an ACTION_VIEW intent. If no app handles it, the exception is swallowed, and
                // returning true still keeps the WebView from loading it.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                // Otherwise allow the OS to handle it
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    activity.startActivity(intent);
                } catch (Exception e) {

                }
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient());
        // The sign covers userId, roleId, serverId, GAME_ID, lang, the literal "0" (matching
        // isios=0) and the version name. sPcText and packname are sent but are not signed. Values
        // are concatenated without URL encoding.
        String url = DalnezoUtil.getInstance().UGAMURL+"webonline.php?a=" + giftAction + "&gameId=" + GAME_ID
                + "&serverId=" + serverId + "&userId=" + userId + "&roleId=" + roleId + "&lang=" + lang
                + "&isios=0&sPcText=" + sPcText + "&version=" + getVersionName(activity) + "&packname=" + activity.getPackageName() + "&sign="
                + DalnezoMD5tools.md5MorePaySign(userId, roleId, serverId, GAME_ID, lang, "0", getVersionName(activity));
        LogTools.k("---url--=" + url);

        // A fixed mobile Chrome user agent replaces the WebView default for every page load.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko)" +
                " Chrome/58.0.3029.110 Mobile Safari/537.36");
        webView.loadUrl(url);
    }

    /**
     * The null check keeps this from failing if the layout has no web_progress view.
     */
    private void showProgressWheel() {
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
        }
    }

    private void closeProgressWheel() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the versionName of the app's own package. If the lookup throws NameNotFoundException
     * it returns "", which then goes into both the version parameter and the sign.
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is compared with the id looked up by name, since no R constant is
        // used.
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_cancel")) {
            dissmiss();
        }


    }

    /**
     * Maps the lang resource string to a query code: TW gives zh-tw, EN gives zh-en, CN gives
     * zh-cn, TH gives zh-th. Any other value, for example "JP", falls back to zh-cn.
     */
    public String getLang() {
        Resources res = activity.getResources();
        String langSetting = res.getString(MResource.getIdByName(activity, "string", "lang"));
        String curLanguage;
        if ("TW".equals(langSetting)) {
            curLanguage = "zh-tw";
        } else if ("EN".equals(langSetting)) {
            curLanguage = "zh-en";
        } else if ("CN".equals(langSetting)) {
            curLanguage = "zh-cn";
        } else if ("TH".equals(langSetting)) {
            curLanguage = "zh-th";
        }else {
            curLanguage = "zh-cn";
        }
        LogTools.k("FloatView lang = " + curLanguage);
        return curLanguage;
    }

    /**
     * Goes through mDialog.dismiss, so the dismiss listener set in initUI also releases the
     * session entry.
     */
    public void dissmiss() {
        mDialog.dismiss();
    }

}

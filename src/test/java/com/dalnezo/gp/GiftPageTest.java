/*
 * Logs in, creates role r1 on server s1 through checkFailBill, then opens the gift dialog and
 * checks the URL its WebView loads. That URL points at webonline.php on the test server with mixed
 * content blocked. The server serves the page for Hero. It answers 403 once roleId in the query is
 * changed, which shows the sign covers the role id.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalnezo.gp.UILogin.GiftwebDialog;
import com.dalnezo.usdklib.R;

import org.junit.Test;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GiftPageTest extends SdkTestBase {

    @Test
    public void theGiftPageLoadsWithASignTheServerAccepts() throws Exception {
        String uid = login().get(0);
        sdk.checkFailBill(activity, "s1", "r1", "Hero", uid);
        // The role reaches the LoginCount preferences asynchronously, and the gift page is built
        // from them, so the test waits first.
        await("the role stored", () -> "r1".equals(app.getSharedPreferences("LoginCount",
                Context.MODE_PRIVATE).getString("payroleId", "")));

        // Constructing the dialog shows it; dialogWith then finds it by the view id it holds.
        new GiftwebDialog(activity, "s1");
        WebView web = dialogWith("web_gift").findViewById(R.id.web_gift);
        String url = shadowOf(web).getLastLoadedUrl();

        assertTrue(url, url.startsWith(server.baseUrl() + "webonline.php?"));
        assertEquals("no plain-http script or frame in the page",
                WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        OkHttpClient client = new OkHttpClient();
        // The URL is fetched over plain OkHttp because Robolectric renders no page.
        try (Response page = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
            assertTrue(page.body().string().contains("Hero, level 1, server s1"));
        }
        // Only roleId changes; the sign and every other parameter stay as issued.
        String tampered = url.replace("&roleId=r1&", "&roleId=r2&");
        try (Response page = client.newCall(new Request.Builder().url(tampered).build()).execute()) {
            assertEquals(403, page.code());
        }
    }
}

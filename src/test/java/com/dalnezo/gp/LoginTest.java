/*
 * Checks SDK login through the TapTap login dialog. On success, the uid, the access token and its
 * expiry are stored in the LoginCount preferences, the dialog closes and the server holds the
 * account. With a wrong client key, the host gets a "failed: " result, the dialog stays open and
 * no uid is stored.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnezo.gp.SdkTool.DalnezoUtil;

import org.junit.Test;

import java.util.List;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginThroughTheDialogStoresTheSessionAfterTheBindPhoneStep() {
        List<String> results = login();

        assertEquals(1, results.size());
        String sdkUid = results.get(0);
        SharedPreferences sp = app.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        assertEquals(sdkUid, sp.getString("paysdkUid", ""));
        assertTrue(sp.getString("sdk_api_access_token", "").length() > 0);
        // The expiry is compared with epoch seconds, so it is stored in seconds.
        assertTrue(sp.getLong("sdk_api_access_token_expires_at", 0) > System.currentTimeMillis() / 1000);
        assertNull("the login window closed", dialogWith("login_taptap"));
        assertNotNull(server.account(sdkUid));
    }

    @Test
    public void aBusinessErrorReachesOnLoginFailedAndKeepsTheDialog() {
        // A wrong key makes the server refuse the login with a business error.
        DalnezoUtil.getInstance().CLIENT_SECRET = "wrong-key";

        List<String> results = login();

        assertTrue(results.get(0), results.get(0).startsWith("failed: "));
        // The dialog is kept so the player can try again.
        assertNotNull("the login window stays for another try", dialogWith("login_taptap"));
        assertEquals("", app.getSharedPreferences("LoginCount", Context.MODE_PRIVATE)
                .getString("paysdkUid", ""));
    }
}

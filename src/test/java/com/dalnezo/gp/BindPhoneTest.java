/*
 * During login the bind-phone dialog appears; a wrong SMS code is refused while the dialog stays
 * open and no login result arrives, and the right code closes it, finishes login and leaves the
 * mobile on the server account.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.dalnezo.usdklib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class BindPhoneTest extends SdkTestBase {
    private static final String MOBILE = "13812345678";

    @Test
    public void bindingAMobileDuringLoginStoresItAndAWrongCodeKeepsTheDialog() {
        List<String> results = startLogin();
        await("the bind-phone dialog", () -> dialogWith("bind_phone_send_code") != null);
        Dialog bind = dialogWith("bind_phone_send_code");
        EditText code = bind.findViewById(R.id.bind_phone_code);
        Button confirm = bind.findViewById(R.id.bind_phone_confirm);

        ((EditText) bind.findViewById(R.id.bind_phone_mobile)).setText(MOBILE);
        click(bind, "bind_phone_send_code");
        await("the code sent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String sent = server.lastSmsCode(MOBILE);

        // Always a different six-digit code: "123456" becomes "123457", and "999999" wraps to
        // "000000".
        code.setText(String.format("%06d", (Integer.parseInt(sent) + 1) % 1_000_000));
        click(bind, "bind_phone_confirm");
        // Confirm is disabled while the bind request runs and enabled again by the refusal, which
        // is what the next await waits for.
        assertFalse("the bind request is in flight", confirm.isEnabled());
        await("the wrong code refused", confirm::isEnabled);
        assertTrue("the dialog stays for another try", bind.isShowing());
        assertTrue(results.isEmpty());

        code.setText(sent);
        click(bind, "bind_phone_confirm");
        await("login", () -> !results.isEmpty());

        assertFalse(bind.isShowing());
        assertEquals("手机号绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MOBILE, server.account(results.get(0)).optString("mobile"));
    }
}

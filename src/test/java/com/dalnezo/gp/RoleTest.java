/*
 * Checks role reporting. checkFailBill and updateRole with a uid that is not the logged-in one are
 * turned away; the first shows a toast. With the matching uid, each call reaches the server and
 * stores the server and role ids in the LoginCount preferences. The server ends with one role
 * carrying the created name and the later level.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RoleTest extends SdkTestBase {

    @Test
    public void roleCreatedAndLevelledUpReachTheServerAndStoreServerAndRole() throws Exception {
        String uid = login().get(0);
        SharedPreferences sp = app.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);

        // A uid other than the session's is refused with a toast and nothing is sent.
        sdk.checkFailBill(activity, "s9", "r-other", "Ghost", "999999");
        assertEquals("SDK 登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        sdk.checkFailBill(activity, "s1", "r1", "Hero", uid);
        await("the created role stored", () -> "r1".equals(sp.getString("payroleId", "")));
        assertEquals("s1", sp.getString("payserverId", ""));

        // Clearing the stored ids shows that updateRole writes them again.
        sp.edit().remove("payserverId").remove("payroleId").commit();
        // Mismatched uid, so this update is ignored; the level stays unsent.
        sdk.updateRole("s1", "r1", "999999", 9);
        sdk.updateRole("s1", "r1", uid, 5);
        await("the levelled role stored", () -> "r1".equals(sp.getString("payroleId", "")));
        assertEquals("s1", sp.getString("payserverId", ""));

        // Only one role exists: it has the name Hero from creation and level 5 from the matching
        // update.
        JSONArray roles = server.account(uid).getJSONArray("roles");
        assertEquals("only the matching sdkUid's role was sent", 1, roles.length());
        JSONObject role = roles.getJSONObject(0);
        assertEquals("s1", role.getString("server_id"));
        assertEquals("Hero", role.getString("role_name"));
        assertEquals(5, role.getInt("role_level"));
    }
}

/*
 * Checks DalnezoSDK initialisation as SdkTestBase performs it. Success is reported once, and
 * DalnezoUtil holds the game id, key, device id and base URL from the host's meta-data, with each
 * endpoint built from that base. The second test tears the SDK down and initialises again while
 * service binding throws, then expects a single fail.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dalnezo.gp.SdkTool.DalnezoUtil;
import com.dalnezo.gp.listenerCallback.OnInitSDKListener;
import com.taptap.sdk.kit.internal.TapTapKit;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InitTest extends SdkTestBase {

    @Test
    public void initialiseReportsSuccessWithTheConfigFromTheHostsMetaData() {
        // initResults is filled by SdkTestBase during setup: exactly one success and no fail.
        assertEquals(List.of("success"), initResults);

        DalnezoUtil config = DalnezoUtil.getInstance();
        assertEquals("1001", config.GAME_ID);
        assertEquals(CLIENT_KEY, config.CLIENT_SECRET);
        assertEquals(server.baseUrl(), config.UGAMURL);
        assertEquals("a1b2c3d4e5f60718", config.AndroidID);
        // Each endpoint is the base URL with a fixed relative path appended.
        assertEquals(server.baseUrl() + "sdk-api/v1/auth/tap-login", config.LOGINURL);
        assertEquals(server.baseUrl() + "sdk-api/v1/sdk/tap-activity", config.TAP_ACTIVITY);
        assertEquals(server.baseUrl() + "sdk-api/v1/roles/created", config.USER_ROLE_CREATE);
        assertEquals(server.baseUrl() + "sdk-api/v1/user/mobile/bind", config.USER_BIND_PHONE);
        assertEquals("example-tap-client", TapTapKit.getClientId());
    }

    @Test
    public void initialiseReportsFailWhenBindingTheServicesThrows() {
        // The first instance is destroyed and the looper drained so its teardown finishes before
        // the new instance starts.
        sdk.onDestroy();
        idle();
        // Android throws this when the caller may not bind the service.
        shadowOf(app).setThrowInBindService(new SecurityException("binding not allowed"));
        // Collects what the new instance reports.
        List<String> results = new ArrayList<>();

        sdk = DalnezoSDK.sdkInitialize(activity, app, new OnInitSDKListener() {
            @Override
            public void success() {
                results.add("success");
            }

            @Override
            public void fail() {
                results.add("fail");
            }
        });
        // Initialisation reports through the main looper, so nothing is in results before this
        // idle.
        idle();

        // A single fail and no success.
        assertEquals(List.of("fail"), results);
    }
}

/*
 * Logs in and creates a role, then reports 30 and 45 seconds of playtime back to back. The server
 * must store both under that role in order, with event_seq values "1" and "2" and the matching
 * increment_seconds.
 */
package com.dalnezo.gp;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class PlaytimeTest extends SdkTestBase {

    @Test
    public void twoReportsReachTheServerInSequence() throws Exception {
        String uid = login().get(0);
        sdk.checkFailBill(activity, "s1", "r1", "Hero", uid);
        // Playtime events are stored under a role, so the role must exist on the server first.
        await("role created", () -> server.account(uid).optJSONArray("roles").length() == 1);

        sdk.reportPlaytime(30);
        sdk.reportPlaytime(45);

        // Both reports arrive asynchronously, so the test waits for the server to hold two.
        await("two playtime events", () -> events(uid).length() == 2);
        JSONArray events = events(uid);
        assertEquals("1", events.getJSONObject(0).getString("event_seq"));
        assertEquals(30, events.getJSONObject(0).getInt("increment_seconds"));
        assertEquals("2", events.getJSONObject(1).getString("event_seq"));
        assertEquals(45, events.getJSONObject(1).getInt("increment_seconds"));
    }

    /**
     * Reads the events of the account's first role as the server stores them.
     */
    private JSONArray events(String uid) {
        return server.account(uid).optJSONArray("roles").optJSONObject(0).optJSONArray("playtime_events");
    }
}

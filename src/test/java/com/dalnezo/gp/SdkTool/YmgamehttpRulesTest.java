package com.dalnezo.gp.SdkTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import com.dalnezo.gp.SdkTestBase;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** YmgamehttpUtil's header, scheme and Content-Range rules, one test per rule. */
@RunWith(RobolectricTestRunner.class)
public class YmgamehttpRulesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<Object> results = new ArrayList<>();
    private boolean insecureBefore;

    @Before
    public void setUp() throws Exception {
        server.start();
        insecureBefore = YmgamehttpUtil.isInsecureTransportAllowedForDebug();
        YmgamehttpUtil.setAllowInsecureTransportForDebug(true);
    }

    @After
    public void tearDown() throws Exception {
        YmgamehttpUtil.setAllowInsecureTransportForDebug(insecureBefore);
        server.shutdown();
    }

    @Test
    public void headersWithABadNameOrValueAreRefusedBeforeSending() throws Exception {
        for (String bad : Arrays.asList(null, "", "  ", "a\rb", "key\n", "a\u0000b", "a\u007Fb")) {
            assertThrows(bad, () -> YmgamehttpUtil.createClientHeaders(bad));
            assertThrows(bad, () -> YmgamehttpUtil.createAuthenticatedHeaders("key", bad));
        }
        assertEquals("k\t1", YmgamehttpUtil.createClientHeaders(" k\t1 ").get("X-Client-Key"));
        assertEquals("Bearer t", YmgamehttpUtil.createAuthenticatedHeaders("k", " t ")
                .get("Authorization"));

        List<Map<String, String>> refused = Arrays.asList(map("X-A", "1", "x-a", "2"),
                map("Host", "h"), map("content-length", "1"), map("Transfer-Encoding", "chunked"),
                map("Connection", "close"), map("Upgrade", "ws"), map("Sec-WebSocket-Key", "k"),
                map(" ", "v"), map("X-A", "a\r\nX-B: b"), map("X-A", null));
        for (Map<String, String> headers : refused) {
            assertRefused(headers.toString(), YmgamehttpUtil.getJson(url(), headers, callback()));
        }
        assertRefused("the JSON body sets Content-Type", YmgamehttpUtil.postJson(url(), "{}",
                map("Content-Type", "text/plain"), callback()));
        YmgamehttpUtil.connectWebSocket(wsUrl(), map("Sec-WebSocket-Protocol", "p"), wsCallback());
        assertTrue(results.get(results.size() - 1) instanceof IllegalArgumentException);
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse());
        YmgamehttpUtil.getJson(url(), map(" X-Trim ", " v ", "Content-Type", "text/plain"), callback());
        RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("v", sent.getHeader("X-Trim"));
        assertEquals("text/plain", sent.getHeader("Content-Type"));
    }

    @Test
    public void onlyHttpsAndWssPassUnlessInsecureTransportIsAllowed() throws Exception {
        String hostPort = "127.0.0.1:" + server.getPort();
        server.enqueue(new MockResponse().setBody("ok"));
        YmgamehttpUtil.getJson(url(), null, callback());
        await(() -> !results.isEmpty());
        assertEquals("http passes when allowed", "ok",
                ((YmgamehttpUtil.HttpResponse) results.get(0)).getBody());
        for (String bad : Arrays.asList("ftp://" + hostPort + "/", "https://u:p@" + hostPort + "/",
                "ws://" + hostPort + "/")) {
            assertRefused(bad, YmgamehttpUtil.getJson(bad, null, callback()));
        }
        for (String bad : Arrays.asList("http://" + hostPort + "/", "ws://u:p@" + hostPort + "/")) {
            YmgamehttpUtil.connectWebSocket(bad, null, wsCallback());
            assertTrue(bad, results.get(results.size() - 1) instanceof IllegalArgumentException);
        }

        YmgamehttpUtil.setAllowInsecureTransportForDebug(false);
        int count = results.size();
        assertRefused("plain http", YmgamehttpUtil.getJson(url(), null, callback()));
        assertRefused("plain http", YmgamehttpUtil.downloadToFile(url(), null,
                folder.newFile(), downloadCallback()));
        YmgamehttpUtil.connectWebSocket(wsUrl(), null, wsCallback());
        assertEquals(count + 3, results.size());
        assertEquals(1, server.getRequestCount());

        YmgamehttpUtil.RequestHandle https =
                YmgamehttpUtil.getJson("https://" + hostPort + "/", null, callback());
        YmgamehttpUtil.WebSocketHandle wss =
                YmgamehttpUtil.connectWebSocket("wss://" + hostPort + "/", null, wsCallback());
        https.cancel();
        wss.cancel();
        assertTrue("https is sent", https.isExecuted());
        assertEquals("neither is refused", count + 3, results.size());
    }

    @Test
    public void aRangeResponseMustCoverExactlyTheRequestedBytes() throws Exception {
        File file = fileWith("abcd");
        // Content-Range, body, requested end (null: open-ended); each fails and writes nothing.
        Object[][] mismatched = {
                {"bytes 3-9/10", "defghij", 9L},
                {"bytes 4-8/10", "efghi", 9L},
                {null, "efghij", 9L},
                {"bytes=4-9/10", "efghij", 9L},
                {"bytes 4-9/10", "efghi", 9L},
                {"bytes 4-3/10", "", null}};
        for (Object[] c : mismatched) {
            server.enqueue(partial((String) c[0], (String) c[1]));
            results.clear();
            if (c[2] == null) {
                YmgamehttpUtil.downloadRangeToFile(url(), null, 4, file, downloadCallback());
            } else {
                YmgamehttpUtil.downloadRangeToFile(url(), null, 4, (Long) c[2], file, downloadCallback());
            }
            await(() -> !results.isEmpty());
            assertTrue(c[0] + ": " + results.get(0), results.get(0) instanceof IOException);
            assertContent(c[0] + " wrote nothing", "abcd", file);
        }

        server.enqueue(partial("bytes 4-6/*", "efg"));
        YmgamehttpUtil.downloadRangeToFile(url(), null, 4, file, downloadCallback());
        await(() -> results.get(results.size() - 1) instanceof YmgamehttpUtil.HttpResponse);
        assertContent("open-ended accepts any end", "abcdefg", file);
    }

    @Test
    public void aRangeDownloadWritesOnlyAMatching206AtTheFileEnd() throws Exception {
        File file = fileWith("abcd");
        assertRefused("start is not the file length", YmgamehttpUtil.downloadRangeToFile(url(),
                null, 3, 9, file, downloadCallback()));
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("abcdefghij"));
        long[] written = {-1};
        YmgamehttpUtil.downloadRangeToFile(url(), map("range", "bytes=0-"), 4, 9, file,
                downloadCallback(written));
        await(() -> results.size() == 2);
        assertEquals(Collections.singletonList("bytes=4-9"),
                server.takeRequest(5, TimeUnit.SECONDS).getHeaders().values("Range"));
        assertEquals(200, ((YmgamehttpUtil.HttpResponse) results.get(1)).getStatusCode());
        assertEquals(0, written[0]);
        assertContent("a 200 ignored the range", "abcd", file);
    }

    private void assertRefused(String what, YmgamehttpUtil.RequestHandle handle) {
        assertFalse(what, handle.isExecuted());
        assertTrue(what, results.get(results.size() - 1) instanceof IllegalArgumentException);
    }

    private static void assertThrows(String what, Runnable action) {
        try {
            action.run();
            fail("accepted " + what);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    private static MockResponse partial(String contentRange, String body) {
        MockResponse response = new MockResponse().setResponseCode(206).setBody(body);
        return contentRange == null ? response : response.setHeader("Content-Range", contentRange);
    }

    private File fileWith(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static void assertContent(String what, String content, File file) throws IOException {
        assertArrayEquals(what, content.getBytes(StandardCharsets.US_ASCII),
                Files.readAllBytes(file.toPath()));
    }

    private String url() {
        return server.url("/").toString();
    }

    private String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    private static Map<String, String> map(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private YmgamehttpUtil.HttpCallback callback() {
        return new YmgamehttpUtil.HttpCallback() {
            @Override
            public void onResponse(YmgamehttpUtil.HttpResponse response) {
                results.add(response);
            }

            @Override
            public void onFailure(Exception exception) {
                results.add(exception);
            }
        };
    }

    private YmgamehttpUtil.DownloadCallback downloadCallback() {
        return downloadCallback(new long[1]);
    }

    /** Records each result; written[0] gets the byte count of a response. */
    private YmgamehttpUtil.DownloadCallback downloadCallback(long[] written) {
        return new YmgamehttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onResponse(YmgamehttpUtil.HttpResponse response, File f, long bytes) {
                written[0] = bytes;
                results.add(response);
            }

            @Override
            public void onFailure(Exception exception) {
                results.add(exception);
            }
        };
    }

    private YmgamehttpUtil.WebSocketCallback wsCallback() {
        return new YmgamehttpUtil.WebSocketCallback() {
            @Override
            public void onFailure(YmgamehttpUtil.WebSocketHandle handle, Exception exception,
                    YmgamehttpUtil.HttpResponse response) {
                results.add(exception);
            }
        };
    }

    private static void await(BooleanSupplier condition) {
        SdkTestBase.await("the answer", condition);
    }
}

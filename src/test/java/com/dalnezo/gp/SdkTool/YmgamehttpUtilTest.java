/*
 * Drives YmgamehttpUtil end to end against a MockWebServer that is started before each test and
 * shut down after it: JSON GET and POST, multipart file and chunk uploads, a ranged download
 * appended to a file, a ticket-authenticated WebSocket with a heartbeat, and the legacy string
 * callbacks. Callbacks append each answer to the shared results list. A test waits on that list's
 * size before sending the next call, so the server records requests in the order they were sent
 * and takeRequest returns them in that order. Tests that need a bearer token first publish a
 * session through startSession, and tearDown releases it.
 */
package com.dalnezo.gp.SdkTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import com.dalnezo.gp.SdkTestBase;

import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One test for each public job of the HTTP utility (PROJECT.md job 17), against okhttp's
 * MockWebServer on a free port; callbacks arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class YmgamehttpUtilTest {
    /**
     * Supplies real files for the upload and download tests and deletes them after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per method, so each test gets its own server with an empty
     * response queue and no recorded requests.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Answers in arrival order, either responses, exceptions or marker strings; tests read entries
     * by index in that order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The mock server speaks plain http and ws, so the debug switch for insecure transport is
        // set before any request is made.
        YmgamehttpUtil.setAllowInsecureTransportForDebug(true);
    }

    @After
    public void tearDown() throws Exception {
        // Releasing the singleton session keeps one test's token or expiry from reaching the next
        // test.
        SdkSessionManager.getInstance().release();
        server.shutdown();
    }

    @Test
    public void jsonGetAndPostSendTheirHeadersAndDeliverTheResponse() throws Exception {
        startSession("token-1", 3600);
        // Queued responses are handed out in arrival order, so the first answers the GET and the
        // second answers the POST.
        server.enqueue(new MockResponse().setHeader("X-Request-Id", "req-1")
                .setBody("{\"code\":0,\"data\":{\"n\":1}}"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"code\":0}"));

        // The space in the query value must come out as %20, and the padded client key must arrive
        // trimmed.
        YmgamehttpUtil.getJson(url("/v1/feature"), Collections.singletonMap("name", "a b"),
                YmgamehttpUtil.createClientHeaders(" key-1 "), httpCallback());
        // Waiting between calls keeps the GET ahead of the POST on the server.
        await(() -> results.size() == 1);
        YmgamehttpUtil.postJson(url("/v1/role"), "{\"role\":\"勇者\"}",
                YmgamehttpUtil.createAuthenticatedHeaders("key-1", "token-1"), httpCallback());
        await(() -> results.size() == 2);

        RecordedRequest get = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", get.getMethod());
        assertEquals("/v1/feature?name=a%20b", get.getPath());
        assertEquals("key-1", get.getHeader("X-Client-Key"));
        // Client headers alone carry no Authorization even while a session with token-1 is active.
        assertNull(get.getHeader("Authorization"));
        YmgamehttpUtil.HttpResponse got = (YmgamehttpUtil.HttpResponse) results.get(0);
        assertEquals(200, got.getStatusCode());
        assertEquals(1, got.getJsonBody().getJSONObject("data").getInt("n"));
        // The X-Request-Id response header surfaces through getRequestId.
        assertEquals("req-1", got.getRequestId());

        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("key-1", post.getHeader("X-Client-Key"));
        assertEquals("Bearer token-1", post.getHeader("Authorization"));
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
        // The non-ASCII role name must round-trip as UTF-8.
        assertEquals("{\"role\":\"勇者\"}", post.getBody().readUtf8());
        YmgamehttpUtil.HttpResponse posted = (YmgamehttpUtil.HttpResponse) results.get(1);
        assertEquals(201, posted.getStatusCode());
        // A 201 still counts as successful, not only 200.
        assertTrue(posted.isSuccessful());
    }

    @Test
    public void multipartUploadSendsFieldsFilesAndChunks() throws Exception {
        File file = folder.newFile("shot.png");
        // Ten ASCII bytes keep lengths easy to check: the whole file is 10 bytes, and the chunk at
        // offset 3 with length 4 is 3456.
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        // Filled from the callback thread and read here, hence a copy-on-write list.
        List<Long> progress = new CopyOnWriteArrayList<>();

        YmgamehttpUtil.uploadMultipartFile(url("/upload"), YmgamehttpUtil.createClientHeaders("key-1"),
                Collections.singletonMap("game", "g1"),
                new YmgamehttpUtil.FilePart("file", "image/png", file), uploadCallback(progress));
        await(() -> results.size() == 1);
        // Headers may be null; the chunk's null content type falls back to
        // application/octet-stream, as the assert below shows.
        YmgamehttpUtil.uploadMultipartChunk(url("/upload"), null, Collections.singletonMap("part", "2"),
                new YmgamehttpUtil.FileChunk("chunk", "shot.part", null, file, 3, 4),
                httpCallback());
        await(() -> results.size() == 2);

        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        assertEquals("key-1", upload.getHeader("X-Client-Key"));
        String body = upload.getBody().readUtf8();
        // Each field part carries its own Content-Length, 2 for g1.
        assertTrue(body, body.contains("name=\"game\"\r\nContent-Length: 2\r\n\r\ng1\r\n"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"shot.png\"\r\n"
                + "Content-Type: image/png\r\nContent-Length: 10\r\n\r\n0123456789\r\n"));
        // Only the last report is kept, so [body size, body size] means the final report counted
        // the whole encoded body, boundaries included, as both uploaded and total.
        assertEquals("the last progress is the whole body",
                List.of(upload.getBodySize(), upload.getBodySize()), progress);
        String chunk = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(chunk, chunk.contains("name=\"part\"\r\nContent-Length: 1\r\n\r\n2\r\n"));
        assertTrue(chunk, chunk.contains("name=\"chunk\"; filename=\"shot.part\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: 4\r\n\r\n3456\r\n"));
        // The chunk used httpCallback, whose progress is discarded, so only its status is checked.
        assertEquals(200, ((YmgamehttpUtil.HttpResponse) results.get(1)).getStatusCode());
    }

    @Test
    public void rangeDownloadAppendsThePartialContentAtTheStartByte() throws Exception {
        File file = folder.newFile("pack.bin");
        // The file already holds bytes 0 to 3, so the requested range starts at 4.
        Files.write(file.toPath(), "abcd".getBytes(StandardCharsets.US_ASCII));
        server.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 4-9/10").setBody("efghij"));
        // A one-element array lets the anonymous callback hand back the byte count.
        long[] written = {-1};

        YmgamehttpUtil.downloadRangeToFile(url("/pack.bin"), YmgamehttpUtil.createClientHeaders("key-1"),
                4, 9, file, new DownloadResults() {
                    @Override
                    public void onResponse(YmgamehttpUtil.HttpResponse response, File f, long bytes) {
                        written[0] = bytes;
                        results.add(response);
                    }
                });
        await(() -> !results.isEmpty());

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("bytes=4-9", request.getHeader("Range"));
        assertEquals("key-1", request.getHeader("X-Client-Key"));
        assertEquals(206, ((YmgamehttpUtil.HttpResponse) results.get(0)).getStatusCode());
        // bytes is what this request wrote, 6, not the file's final length of 10.
        assertEquals(6, written[0]);
        // abcd followed by efghij shows the body was appended at offset 4 instead of replacing the
        // file.
        assertArrayEquals("abcdefghij".getBytes(StandardCharsets.US_ASCII),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void webSocketWithTicketRoundTripsMessagesAndSendsTheHeartbeat() throws Exception {
        // As the comment popup does: an authenticated empty POST yields the ticket for the socket.
        startSession("token-2", 3600);
        // Filled on the server's socket thread, so it is a copy-on-write list.
        List<String> serverGot = new CopyOnWriteArrayList<>();
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"ticket\":\"t-123\"}}"));
        // The listener echoes each text with an echo prefix and answers a close with the same
        // code, so the client reaches onClosed.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                serverGot.add(text);
                webSocket.send("echo " + text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }
        }));
        YmgamehttpUtil.postEmpty(url("/ws-ticket"),
                YmgamehttpUtil.createAuthenticatedHeaders("key-1", "token-2"), httpCallback());
        await(() -> !results.isEmpty());
        // Reads data.ticket from the POST answer, here t-123.
        String ticket = ((YmgamehttpUtil.HttpResponse) results.get(0)).getJsonBody()
                .getJSONObject("data").getString("ticket");
        String message = YmgamehttpUtil.buildSdkWebSocketMessage("query",
                YmgamehttpUtil.newWebSocketRequestId(), new JSONObject().put("k", "v"));
        List<String> clientGot = new CopyOnWriteArrayList<>();

        // The ticket travels as a query parameter on the socket URL, as the /ws?ticket=t-123
        // assert shows.
        YmgamehttpUtil.WebSocketHandle handle = YmgamehttpUtil.connectWebSocketWithTicket(
                "ws://" + server.getHostName() + ":" + server.getPort() + "/ws", ticket,
                Collections.<String, String>emptyMap(), new YmgamehttpUtil.WebSocketCallback() {
                    @Override
                    public void onOpen(YmgamehttpUtil.WebSocketHandle h, YmgamehttpUtil.HttpResponse r) {
                        h.sendText(message);
                        // Pings every 1000 ms, so the server's second message is the ping that
                        // follows the query.
                        h.startHeartbeat("{\"type\":\"ping\"}", 1_000);
                    }

                    @Override
                    public void onTextMessage(YmgamehttpUtil.WebSocketHandle h, String text) {
                        clientGot.add(text);
                    }

                    @Override
                    public void onClosed(YmgamehttpUtil.WebSocketHandle h, int code, String reason) {
                        results.add("closed " + code);
                    }
                });
        await(() -> !clientGot.isEmpty());
        // Two server messages means the query plus at least one ping have arrived.
        await(() -> serverGot.size() == 2);
        // close reports true for an open socket; the close round trip then adds closed 1000,
        // bringing results to two entries.
        assertTrue(handle.close(1000, "done"));
        await(() -> results.size() == 2);

        // Discards the ticket POST so the next request taken is the upgrade.
        server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/ws?ticket=t-123", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("echo " + message, clientGot.get(0));
        assertEquals("{\"type\":\"ping\"}", serverGot.get(1));
    }

    @Test
    public void aHeartbeatDueAfterTheSessionExpiredEndsTheSocketInsteadOfCrashing() throws Exception {
        // The session expires two seconds from now.
        startSession("token-3", 2);
        long expiresAt = SdkSessionManager.getInstance().snapshot().expiresAt;
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"ticket\":\"t-9\"}}"));
        // This listener does nothing, so only the client side can end the socket.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        }));
        YmgamehttpUtil.postEmpty(url("/ws-ticket"),
                YmgamehttpUtil.createAuthenticatedHeaders("key-1", "token-3"), httpCallback());
        await(() -> !results.isEmpty());
        YmgamehttpUtil.WebSocketHandle handle = YmgamehttpUtil.connectWebSocketWithTicket(
                "ws://" + server.getHostName() + ":" + server.getPort() + "/ws", "t-9",
                Collections.<String, String>emptyMap(), new YmgamehttpUtil.WebSocketCallback() {
                    @Override
                    public void onOpen(YmgamehttpUtil.WebSocketHandle h, YmgamehttpUtil.HttpResponse r) {
                        // A 200 ms beat makes one fall due soon after the session expires.
                        h.startHeartbeat("{\"type\":\"ping\"}", 200);
                        results.add("open");
                    }
                });
        // Two entries: the ticket answer and the open marker.
        await(() -> results.size() == 2);

        // expiresAt is in epoch seconds, so real time must pass it before the looper is advanced.
        await(() -> System.currentTimeMillis() / 1000 >= expiresAt);
        // Past the next beat, and past the expired session's page clean-up (5 s at most).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The test passes when the handle reports closed and nothing was thrown while the main
        // looper ran.
        assertFalse(handle.isOpen());
    }

    @Test
    public void legacyGetAndPostSendParamsAndDeliverTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("posted"));
        // Records each body with its id; both calls give id -1.
        YmgamecallBack callBack = new YmgamecallBack() {
            @Override
            public void onResponse(String response, int id) {
                results.add(response + " " + id);
            }

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                results.add(e);
            }
        };

        YmgamehttpUtil.get(url("/legacy"), Collections.singletonMap("q", "1"), callBack);
        await(() -> results.size() == 1);
        // post sends the params form-encoded, with the space as %20.
        YmgamehttpUtil.post(url("/legacy"), Collections.singletonMap("user", "a b"), callBack);
        await(() -> results.size() == 2);

        assertEquals("/legacy?q=1", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("user=a%20b", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("a non-2xx body still arrives as a response",
                List.of("got -1", "posted -1"), results);
    }

    private String url(String path) {
        // Resolves the path against the mock server's own host and free port.
        return server.url(path).toString();
    }

    /** Publishes a login session with this access token, as a login does. */
    private void startSession(String token, long lifetimeSeconds) throws Exception {
        SdkSessionManager sessions = SdkSessionManager.getInstance();
        sessions.initialize(RuntimeEnvironment.getApplication(), null, null);
        boolean[] done = {false};
        // Expiry is absolute epoch seconds, now plus the lifetime; the runnable sets done, and
        // awaiting it ensures the token is published before any request.
        sessions.activate(new JSONObject().put("access_token", token), "uid-1", "18", "1",
                System.currentTimeMillis() / 1000 + lifetimeSeconds, sessions.beginLoginAttempt(),
                () -> done[0] = true);
        await(() -> done[0]);
    }

    private YmgamehttpUtil.UploadCallback httpCallback() {
        // Progress goes into a throwaway list that no test reads.
        return uploadCallback(new ArrayList<>());
    }

    /** Keeps the last progress report in progress as [uploaded, total]. */
    private YmgamehttpUtil.UploadCallback uploadCallback(List<Long> progress) {
        return new YmgamehttpUtil.UploadCallback() {
            @Override
            public void onProgress(long uploadedBytes, long totalBytes) {
                // Cleared first so that only the latest pair remains.
                progress.clear();
                progress.addAll(List.of(uploadedBytes, totalBytes));
            }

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

    /**
     * Ignores progress and records failures in results; each test overrides only onResponse.
     */
    private abstract class DownloadResults implements YmgamehttpUtil.DownloadCallback {
        @Override
        public void onProgress(long downloadedBytes, long totalBytes) {
        }

        @Override
        public void onFailure(Exception exception) {
            results.add(exception);
        }
    }

    private static void await(BooleanSupplier condition) {
        // Polls the condition under one fixed label.
        SdkTestBase.await("the answer", condition);
    }
}

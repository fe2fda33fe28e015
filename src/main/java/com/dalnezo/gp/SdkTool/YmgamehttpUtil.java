/*
 * Runs the SDK's HTTP and WebSocket traffic on Android. The legacy form and query calls build
 * their requests through okhttp-utils. The API calls cover JSON GET and POST, empty POST,
 * multipart uploads of whole files or byte chunks, file downloads that may use a byte range, and
 * WebSocket connections. Each API entry validates its URL, headers and fields, logs a masked copy
 * of the request, and passes an OkHttp Request to an executor. The executor binds the request to a
 * SdkSessionManager snapshot, registers a cancellation, and enqueues it on one shared client that
 * does not follow redirects. Results go to the main thread, and any result tied to a session runs
 * only while that snapshot is still current. Static volatile flags for development mode and
 * insecure transport are shared by every call; initializeRequestLogMode sets the first from the
 * manifest.
 */
package com.dalnezo.gp.SdkTool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static; per-request state lives in the nested handle, body and part classes, and
 * the only shared state is the volatile flags and lazily built holders.
 */
public class YmgamehttpUtil {

    /**
     * Header names used by the create*Headers builders; X-Client-Key goes into every map those
     * builders return.
     */
    public static final String HEADER_CLIENT_KEY = "X-Client-Key";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CUSTOMER_SERVICE_SESSION = "X-Customer-Service-Session";
    public static final String HEADER_WEBVIEW_SESSION = "X-WebView-Session";
    public static final String HEADER_RANGE = "Range";

    /**
     * Manifest meta-data key read once by initializeRequestLogMode; its value may be a Boolean, an
     * Integer resource id or number, or other text.
     */
    public static final String META_DATA_DEVELOPMENT_MODE = "UGAME_SDK_DEVELOPMENT_MODE";
    /**
     * Period used by WebSocketHandle.startHeartbeat(String): 30,000 ms, that is 30 seconds between
     * heartbeat sends.
     */
    public static final long DEFAULT_WEB_SOCKET_HEARTBEAT_INTERVAL_MS = 30_000L;

    /**
     * Base that buildTestApiUrl resolves paths against; a resolved URL must keep this scheme, host
     * and port.
     */
    public static final String TEST_API_BASE_URL = "https://test-sdk.gamevendor.example/";

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    /**
     * Status stored in an HttpResponse built from a null OkHttp Response by createHttpResponse.
     */
    private static final int HTTP_STATUS_NOT_AVAILABLE = -1;
    /**
     * Cap on buffering an API text body: 4 * 1024 * 1024 = 4,194,304 bytes; a larger body makes
     * readHttpResponse return a null body.
     */
    private static final int MAX_API_TEXT_RESPONSE_BYTES = 4 * 1024 * 1024;
    /**
     * Cap on reading the text body of a rejected download: 1,048,576 bytes.
     */
    private static final int MAX_DOWNLOAD_ERROR_BODY_BYTES = 1024 * 1024;
    /**
     * canSend refuses a message when the socket's pending queue plus the message would pass
     * 1,048,576 bytes.
     */
    private static final long MAX_WEB_SOCKET_QUEUE_BYTES = 1024L * 1024L;
    /**
     * 8 KiB buffer size shared by download streaming, bounded body reads and chunk uploads.
     */
    private static final int STREAM_BUFFER_SIZE = 8 * 1024;
    /**
     * logLongText splits longer values into numbered parts; a 6000-character value logs as 2800,
     * 2800 and 400 characters.
     */
    private static final int MAX_LOGCAT_CHUNK_LENGTH = 2800;
    /**
     * sanitizeUrl cuts URLs at this length and appends an ellipsis.
     */
    private static final int MAX_LOG_URL_LENGTH = 512;
    /**
     * sanitizeLogValue keeps this many characters and then appends the original length.
     */
    private static final int MAX_LOG_VALUE_LENGTH = 256;
    /**
     * Passed as the id argument of every YmgamecallBack callback, since legacy requests get no
     * number.
     */
    private static final int REQUEST_ID_NOT_ASSIGNED = -1;
    /**
     * shouldNotifyProgress lets a progress callback through after this many milliseconds even when
     * the percent has not risen.
     */
    private static final long PROGRESS_NOTIFY_INTERVAL_MS = 100L;

    /**
     * Type of postJson bodies; OkHttp encodes the String with this type's UTF-8 charset.
     */
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");
    /**
     * parseMediaType falls back to this type when a file part is given a null or blank media type.
     */
    private static final MediaType DEFAULT_FILE_MEDIA_TYPE =
            MediaType.get("application/octet-stream");

    // SDK-API WebSocket 消息信封中 request_id 的格式。
    private static final Pattern WEB_SOCKET_REQUEST_ID_PATTERN =
            Pattern.compile("^[A-Za-z0-9._-]{8,64}$");
    private static final Pattern CONTENT_RANGE_PATTERN =
            Pattern.compile("^bytes\\s+(\\d+)-(\\d+)/(?:\\d+|\\*)$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Lower-case names of connection-level and handshake headers that prepareHeaders refuses to
     * take from callers.
     */
    private static final Set<String> RESTRICTED_REQUEST_HEADERS;

    static {
        // Lookups compare lower-cased names against this set, so every entry added here must be
        // lower case.
        Set<String> restricted = new LinkedHashSet<>();
        restricted.add("host");
        restricted.add("content-length");
        restricted.add("transfer-encoding");
        restricted.add("connection");
        restricted.add("upgrade");
        restricted.add("sec-websocket-key");
        restricted.add("sec-websocket-version");
        restricted.add("sec-websocket-protocol");
        restricted.add("sec-websocket-extensions");
        // Wrapped read-only so the set cannot change after class initialization.
        RESTRICTED_REQUEST_HEADERS = Collections.unmodifiableSet(restricted);
    }

    /**
     * Becomes true once initializeRequestLogMode has read the manifest, after which later calls
     * return at once.
     */
    private static volatile boolean requestLogModeInitialized;
    private static volatile boolean developmentMode;
    private static volatile boolean allowInsecureTransportForDebug;

    /**
     * 旧版无参 POST 请求入口。
     */
    public static void post(String urlStr, YmgamecallBack callBack) {
        // An empty map makes prepareParameters return an empty map, so the form gets no fields.
        post(urlStr, Collections.<String, String>emptyMap(), callBack);
    }

    /**
     * 发送旧版基础 form 表单 POST 请求。该方法不设置业务请求头。
     */
    public static void post(String urlStr, Map<String, String> params, YmgamecallBack callBack) {
        // Trimming first means an all-space URL becomes empty and is rejected by validateRequest.
        urlStr = normalizeUrl(urlStr);
        // The check fails on a null callback or an empty URL; only the empty URL is reported
        // through onError.
        if (!validateRequest(METHOD_POST, urlStr, callBack)) {
            return;
        }

        // Declared outside the try so build errors go to notifyRequestFailure, while send errors
        // are handled inside executeRequest.
        final RequestCall requestCall;
        try {
            // Throws IllegalArgumentException for blank or multi-line names, null values, or names
            // that collide after trimming; the catch below turns that into onError.
            Map<String, String> safeParams = prepareParameters(params);
            // Logging comes before building, so the URL and masked fields appear even when the
            // build fails.
            logRequest(METHOD_POST, urlStr, safeParams);
            PostFormBuilder builder = OkHttpUtils.post().url(urlStr);
            // Calls params() only when there is something to add.
            if (!safeParams.isEmpty()) {
                builder.params(safeParams);
            }
            // build() only creates the RequestCall; executeRequest takes its Request and sends it
            // on the API client.
            requestCall = builder.build();
        } catch (Exception e) {
            notifyRequestFailure(METHOD_POST, urlStr, callBack, e);
            return;
        }
        executeRequest(METHOD_POST, urlStr, requestCall, callBack);
    }

    /**
     * 旧版 GET 请求入口兼容重载。
     */
    public static void get(String urlStr, HashMap<String, String> params, YmgamecallBack callBack) {
        get(urlStr, (Map<String, String>) params, callBack);
    }

    /**
     * 发送旧版基础 query GET 请求。该方法不设置业务请求头。
     */
    public static void get(String urlStr, Map<String, String> params, YmgamecallBack callBack) {
        // Same trimming as post, so a blank URL fails in validateRequest.
        urlStr = normalizeUrl(urlStr);
        if (!validateRequest(METHOD_GET, urlStr, callBack)) {
            return;
        }

        final RequestCall requestCall;
        try {
            // Same validation as the POST form; these entries become query parameters.
            Map<String, String> safeParams = prepareParameters(params);
            logRequest(METHOD_GET, urlStr, safeParams);
            // The okhttp-utils builder appends the parameters to the URL when the call is built.
            GetBuilder builder = OkHttpUtils.get().url(urlStr);
            if (!safeParams.isEmpty()) {
                builder.params(safeParams);
            }
            requestCall = builder.build();
        } catch (Exception e) {
            notifyRequestFailure(METHOD_GET, urlStr, callBack, e);
            return;
        }
        executeRequest(METHOD_GET, urlStr, requestCall, callBack);
    }

    /**
     * 旧版无参 GET 请求入口。
     */
    public static void get(String urlStr, YmgamecallBack callBack) {
        get(urlStr, Collections.<String, String>emptyMap(), callBack);
    }

    /**
     * 根据宿主应用 Manifest 初始化请求日志输出模式。
     */
    public static synchronized void initializeRequestLogMode(Context context) {
        // The method is synchronized, so concurrent first calls read the manifest only once.
        if (requestLogModeInitialized) {
            return;
        }

        // Stays false unless the meta-data says otherwise, so any lookup failure leaves release
        // mode.
        boolean mode = false;
        // With no Context the flag is forced to false, but requestLogModeInitialized stays false,
        // so a later call with a Context can still read the manifest.
        if (context == null) {
            developmentMode = false;
            LogTools.w("网络请求日志模式初始化失败：Context 为空，已使用安全模式");
            return;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                // The stored type depends on how the manifest declares the entry, which is why
                // several types are handled below.
                Object value = metaData.get(META_DATA_DEVELOPMENT_MODE);
                if (value instanceof Boolean) {
                    mode = (Boolean) value;
                } else if (value instanceof Integer) {
                    // Integer 值先按布尔资源读取。
                    try {
                        // A reference to a bool resource resolves here directly.
                        mode = context.getResources().getBoolean((Integer) value);
                    } catch (Resources.NotFoundException e) {
                        // 不是布尔资源时按字符串资源解析；仍找不到时非零数值视为 true。
                        try {
                            mode = Boolean.parseBoolean(context.getString((Integer) value));
                        } catch (Resources.NotFoundException ignored) {
                            // For example, a plain android:value of 0 arrives as Integer 0, is
                            // neither resource, and ends as false.
                            mode = ((Integer) value) != 0;
                        }
                    }
                } else if (value != null) {
                    // For example, " TRUE " trims and parses to true, while any text other than
                    // "true" in any case gives false.
                    mode = Boolean.parseBoolean(String.valueOf(value).trim());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogTools.e("读取网络请求日志模式失败：未找到宿主应用包信息，已使用安全模式");
        } catch (RuntimeException e) {
            LogTools.e("读取网络请求日志模式失败："
                    + sanitizeLogValue(e.getMessage())
                    + "，已使用安全模式");
        }

        // Written before the initialized flag; both are volatile, so a thread that sees
        // initialized as true also sees this mode.
        developmentMode = mode;
        requestLogModeInitialized = true;
        // Both messages say that values are masked; only the mode named differs.
        if (mode) {
            LogTools.i("SDK 开发模式：输出请求及响应，敏感值保留首尾并用星号遮盖中间");
        } else {
            LogTools.i("SDK 正式模式：输出请求及响应，敏感值保留首尾并用星号遮盖中间");
        }
    }

    /**
     * @return true 表示 SDK meta-data 已声明开发模式
     */
    public static boolean isDevelopmentMode() {
        // False until initializeRequestLogMode reads a true value.
        return developmentMode;
    }

    /**
     * 仅供本机调试使用，允许 HTTP/WS 明文请求。正式版本禁止开启，否则会存在明文传输风险。
     */
    public static void setAllowInsecureTransportForDebug(boolean allow) {
        // Affects only URLs validated after this call; requests already built keep their scheme.
        allowInsecureTransportForDebug = allow;
        if (allow) {
            LogTools.w("已允许 HTTP/WS 明文传输，该配置只能用于本机调试");
        }
    }

    /**
     * @return 当前是否允许 HTTP/WS 明文传输
     */
    public static boolean isInsecureTransportAllowedForDebug() {
        return allowInsecureTransportForDebug;
    }

    /**
     * 构造测试网 SDK-API 地址，并拒绝越出测试网 origin 的相对路径。
     */
    public static String buildTestApiUrl(String apiPath) {
        // Trims the path and rejects a null, blank or multi-line path.
        String path = requireNonBlank(apiPath, "接口路径");
        HttpUrl base = HttpUrl.get(TEST_API_BASE_URL);
        HttpUrl resolved = base.resolve(path);
        // Only scheme, host and port are compared, so "../x" resolves to "/x" on the same origin
        // and is accepted.
        if (resolved == null
                || !base.scheme().equalsIgnoreCase(resolved.scheme())
                || !base.host().equalsIgnoreCase(resolved.host())
                || base.port() != resolved.port()) {
            throw new IllegalArgumentException("接口路径必须位于 SDK-API 测试环境内");
        }
        return resolved.toString();
    }

    /**
     * 创建仅携带游戏端标识的请求头。
     */
    public static Map<String, String> createClientHeaders(String clientKey) {
        // LinkedHashMap keeps the client key first; the other header builders add to this same
        // map.
        Map<String, String> headers = new LinkedHashMap<>();
        // The value is trimmed and checked for control characters; a bad key throws
        // IllegalArgumentException to the caller.
        headers.put(HEADER_CLIENT_KEY, requireHeaderValue(clientKey, HEADER_CLIENT_KEY));
        return headers;
    }

    /**
     * 创建带原始 Bearer access_token 的请求头。调用方不得额外拼接 Bearer 前缀。
     */
    public static Map<String, String> createAuthenticatedHeaders(
            String clientKey,
            String accessToken) {
        Map<String, String> headers = createClientHeaders(clientKey);
        // The prefix is added here, so a token passed as "Bearer abc" would be sent as "Bearer
        // Bearer abc".
        headers.put(HEADER_AUTHORIZATION, "Bearer "
                + requireHeaderValue(accessToken, "access_token"));
        return headers;
    }

    /**
     * 创建带客服页面会话票据的请求头。
     */
    public static Map<String, String> createCustomerServiceHeaders(
            String clientKey,
            String pageSession) {
        Map<String, String> headers = createClientHeaders(clientKey);
        // The session value gets the same trim and control-character checks as the client key.
        headers.put(HEADER_CUSTOMER_SERVICE_SESSION,
                requireHeaderValue(pageSession, HEADER_CUSTOMER_SERVICE_SESSION));
        return headers;
    }

    /**
     * 发送无查询参数 GET 请求并以文本返回响应。
     */
    public static RequestHandle getJson(
            String urlStr,
            Map<String, String> headers,
            HttpCallback callback) {
        // Delegates with an empty query map, so only the URL's own query is sent.
        return getJson(urlStr, Collections.<String, String>emptyMap(), headers, callback);
    }

    /**
     * 发送带 query 参数的 GET 请求并以文本返回响应。默认流程不跟随重定向。
     */
    public static RequestHandle getJson(
            String urlStr,
            Map<String, String> queryParams,
            Map<String, String> headers,
            HttpCallback callback) {
        try {
            // The check sits inside the try; a null callback ends in notifyHttpFailure, which logs
            // and returns a handle without a call.
            ensureHttpCallback(callback);
            // Query values must be non-null, and names must not collide after trimming.
            Map<String, String> safeQuery = prepareTextMap(queryParams, "查询参数");
            // false: a GET may carry a caller-supplied Content-Type.
            Map<String, String> safeHeaders = prepareHeaders(headers, false);
            // Requires https (or http with the debug flag), rejects user info, and appends the
            // query parameters encoded by HttpUrl.
            HttpUrl url = buildHttpUrl(urlStr, safeQuery);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .get();
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();
            // Logged only after every check passed, with the final URL that includes the added
            // query.
            logApiRequest(METHOD_GET, url.toString(), safeHeaders, safeQuery, null, "请求正文=无");
            // The normalized URL, not the caller's string, is logged and reported.
            return executeHttpRequest(METHOD_GET, url.toString(), request, callback);
        } catch (Exception e) {
            // Any validation failure becomes onFailure on the main thread, plus a handle whose
            // cancel does nothing.
            return notifyHttpFailure(METHOD_GET, urlStr, callback, e);
        }
    }

    /**
     * 发送 application/json UTF-8 POST 请求并以文本返回响应。
     */
    public static RequestHandle postJson(
            String urlStr,
            String jsonBody,
            Map<String, String> headers,
            HttpCallback callback) {
        try {
            ensureHttpCallback(callback);
            // Null is refused, but an empty string is allowed and sent as a zero-length JSON body.
            if (jsonBody == null) {
                throw new IllegalArgumentException("JSON 请求正文不能为空");
            }
            // true: a caller Content-Type is refused because JSON_MEDIA_TYPE sets it.
            Map<String, String> safeHeaders = prepareHeaders(headers, true);
            HttpUrl url = buildHttpUrl(urlStr, Collections.<String, String>emptyMap());
            // RequestBody.create(String, MediaType) encodes the text with the type's charset, here
            // UTF-8.
            RequestBody body = RequestBody.create(jsonBody, JSON_MEDIA_TYPE);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body);
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();
            // Counts encoded bytes for the log: "é" counts 2 and a CJK character counts 3.
            long bodyBytes = jsonBody.getBytes(StandardCharsets.UTF_8).length;
            logApiRequest(METHOD_POST, url.toString(), safeHeaders,
                    Collections.<String, String>emptyMap(), jsonBody,
                    "JSON 正文字节数=" + bodyBytes);
            return executeHttpRequest(METHOD_POST, url.toString(), request, callback);
        } catch (Exception e) {
            return notifyHttpFailure(METHOD_POST, urlStr, callback, e);
        }
    }

    /**
     * 发送零长度正文、不带媒体类型的 POST 请求。
     */
    public static RequestHandle postEmpty(
            String urlStr,
            Map<String, String> headers,
            HttpCallback callback) {
        try {
            ensureHttpCallback(callback);
            // false: the empty body has no type, so a caller may supply Content-Type.
            Map<String, String> safeHeaders = prepareHeaders(headers, false);
            HttpUrl url = buildHttpUrl(urlStr, Collections.<String, String>emptyMap());
            // A null media type means the body adds no Content-Type header.
            RequestBody body = RequestBody.create(new byte[0], null);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body);
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();
            // Passing "" sends the log down the text path, where the blank body is returned
            // unchanged and logged as an empty string.
            logApiRequest(METHOD_POST, url.toString(), safeHeaders,
                    Collections.<String, String>emptyMap(), "", "请求正文=空");
            return executeHttpRequest(METHOD_POST, url.toString(), request, callback);
        } catch (Exception e) {
            return notifyHttpFailure(METHOD_POST, urlStr, callback, e);
        }
    }

    /**
     * 上传一个 multipart 文件。请求头、表单字段和文件集合均原样传入。
     */
    public static RequestHandle uploadMultipartFile(
            String urlStr,
            Map<String, String> headers,
            Map<String, String> fields,
            FilePart filePart,
            UploadCallback callback) {
        // A null part gives an empty list; the upload still goes ahead if there are fields.
        List<FilePart> files = new ArrayList<>();
        if (filePart != null) {
            files.add(filePart);
        }
        return uploadMultipart(urlStr, headers, fields, files, callback);
    }

    /**
     * 上传 multipart/form-data 请求。请求头、表单字段和文件集合均原样传入，不是固定字段模型。
     */
    public static RequestHandle uploadMultipart(
            String urlStr,
            Map<String, String> headers,
            Map<String, String> fields,
            List<FilePart> fileParts,
            UploadCallback callback) {
        try {
            ensureHttpCallback(callback);
            // true refuses a caller Content-Type, since the multipart body supplies its own with
            // the boundary.
            Map<String, String> safeHeaders = prepareHeaders(headers, true);
            Map<String, String> safeFields = prepareTextMap(fields, "表单字段");
            // Copies the list and checks again that each file is a readable regular file at send
            // time.
            List<FilePart> safeFiles = prepareFileParts(fileParts);
            // MultipartBody.Builder also refuses to build with no parts; this check reports the
            // case as IllegalArgumentException.
            if (safeFields.isEmpty() && safeFiles.isEmpty()) {
                throw new IllegalArgumentException("multipart 请求至少需要一个表单字段或文件");
            }
            HttpUrl url = buildHttpUrl(urlStr, Collections.<String, String>emptyMap());
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // Text fields are added before the files, so they come first in the body.
            addFormFields(multipartBuilder, safeFields);
            long totalFileBytes = 0L;
            for (FilePart filePart : safeFiles) {
                RequestBody fileBody = RequestBody.create(filePart.file, filePart.mediaType);
                multipartBuilder.addFormDataPart(filePart.fieldName,
                        filePart.uploadFileName, fileBody);
                // The length is read here for the summary; the bytes sent are what the file holds
                // when the body is written.
                totalFileBytes += filePart.file.length();
            }
            // The wrapper reports upload progress; executeHttpRequest sets its session before the
            // call runs.
            ProgressRequestBody progressBody =
                    new ProgressRequestBody(multipartBuilder.build(), callback);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(progressBody);
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();
            String developmentDetail = "multipart 文件=" + describeFiles(safeFiles)
                    + "，文件数量=" + safeFiles.size()
                    + "，文件总字节数=" + totalFileBytes;
            String releaseDetail = "multipart 字段名=" + describeNames(safeFields)
                    + "，文件数量=" + safeFiles.size()
                    + "，文件总字节数=" + totalFileBytes;
            // The fields are passed as the body argument, so logApiRequest logs them masked
            // through logTextMap.
            logApiRequest(METHOD_POST, url.toString(), safeHeaders,
                    Collections.<String, String>emptyMap(), safeFields,
                    developmentDetail, releaseDetail);
            return executeHttpRequest(METHOD_POST, url.toString(), request, callback);
        } catch (Exception e) {
            return notifyHttpFailure(METHOD_POST, urlStr, callback, e);
        }
    }

    /**
     * 上传固定偏移和固定长度的一个 multipart 文件分片。
     */
    public static RequestHandle uploadMultipartChunk(
            String urlStr,
            Map<String, String> headers,
            Map<String, String> fields,
            FileChunk fileChunk,
            UploadCallback callback) {
        try {
            ensureHttpCallback(callback);
            // Checked before the headers, so a null chunk is reported first.
            if (fileChunk == null) {
                throw new IllegalArgumentException("上传分片不能为空");
            }
            Map<String, String> safeHeaders = prepareHeaders(headers, true);
            Map<String, String> safeFields = prepareTextMap(fields, "表单字段");
            HttpUrl url = buildHttpUrl(urlStr, Collections.<String, String>emptyMap());
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            addFormFields(multipartBuilder, safeFields);
            // FileChunkRequestBody streams only the byteCount bytes starting at the chunk's
            // offset.
            multipartBuilder.addFormDataPart(fileChunk.fieldName, fileChunk.uploadFileName,
                    new FileChunkRequestBody(fileChunk));
            ProgressRequestBody progressBody =
                    new ProgressRequestBody(multipartBuilder.build(), callback);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(progressBody);
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();
            String developmentDetail = "上传文件分片：字段名=" + fileChunk.fieldName
                    + "，文件名=" + fileChunk.uploadFileName
                    + "，媒体类型=" + fileChunk.mediaType
                    + "，起始字节=" + fileChunk.offset
                    + "，分片字节数=" + fileChunk.byteCount
                    + "，表单字段名=" + describeNames(safeFields);
            String releaseDetail = "上传文件分片：起始字节=" + fileChunk.offset
                    + "，分片字节数=" + fileChunk.byteCount
                    + "，表单字段名=" + describeNames(safeFields);
            logApiRequest(METHOD_POST, url.toString(), safeHeaders,
                    Collections.<String, String>emptyMap(), safeFields,
                    developmentDetail, releaseDetail);
            return executeHttpRequest(METHOD_POST, url.toString(), request, callback);
        } catch (Exception e) {
            return notifyHttpFailure(METHOD_POST, urlStr, callback, e);
        }
    }

    /**
     * 全新完整下载到指定文件。会覆盖目标文件；请求不跟随重定向。
     */
    public static RequestHandle downloadToFile(
            String urlStr,
            Map<String, String> headers,
            File destinationFile,
            DownloadCallback callback) {
        // Start 0, no end and rangeMode false: no Range header is sent and the target is truncated
        // before writing.
        return downloadInternal(urlStr, headers, destinationFile, 0L, null, false, callback);
    }

    /**
     * 从固定起始字节继续下载或断点下载。服务端必须返回匹配的 206。
     */
    public static RequestHandle downloadRangeToFile(
            String urlStr,
            Map<String, String> headers,
            long startByte,
            File destinationFile,
            DownloadCallback callback) {
        // A null end gives the open-ended header "bytes=startByte-".
        return downloadInternal(urlStr, headers, destinationFile, startByte, null, true, callback);
    }

    /**
     * 按固定起止字节下载文件分片，结束字节包含在内。
     */
    public static RequestHandle downloadRangeToFile(
            String urlStr,
            Map<String, String> headers,
            long startByte,
            long endByteInclusive,
            File destinationFile,
            DownloadCallback callback) {
        // For example, start 0 and end 1023 request 1024 bytes with "bytes=0-1023".
        return downloadInternal(urlStr, headers, destinationFile, startByte, endByteInclusive,
                true, callback);
    }

    /**
     * 生成唯一的 SDK-API WebSocket 消息请求 ID。
     */
    public static String newWebSocketRequestId() {
        // A UUID string is 36 characters of hex digits and hyphens, which fits
        // WEB_SOCKET_REQUEST_ID_PATTERN.
        return UUID.randomUUID().toString();
    }

    /**
     * 构造 SDK 通知信封：{@code {"type":"...","request_id":"...","data":{}}}。
     */
    public static String buildSdkWebSocketMessage(
            String type,
            String requestId,
            JSONObject data) {
        // A null version leaves the "version" key out of the envelope.
        return buildWebSocketMessage(null, type, requestId, data);
    }

    /**
     * 构造客服 API 通知信封：{@code {"version":"1.0","type":"...","request_id":"...","data":{}}}。
     */
    public static String buildCustomerServiceWebSocketMessage(
            String type,
            String requestId,
            JSONObject data) {
        // Same envelope as the SDK message, with "version":"1.0" added first.
        return buildWebSocketMessage("1.0", type, requestId, data);
    }

    /**
     * 建立普通 WebSocket 连接。
     */
    public static WebSocketHandle connectWebSocket(
            String urlStr,
            Map<String, String> headers,
            WebSocketCallback callback) {
        // A null ticket means no ticket query parameter is added.
        return connectWebSocketInternal(urlStr, null, headers, callback);
    }

    /**
     * 在地址中追加 ticket 查询参数后建立 WebSocket 连接。
     */
    public static WebSocketHandle connectWebSocketWithTicket(
            String urlStr,
            String ticketService,
            Map<String, String> headers,
            WebSocketCallback callback) {
        // A non-null ticket must be non-blank and must not already be in the URL.
        return connectWebSocketInternal(urlStr, ticketService, headers, callback);
    }

    /**
     * Results are mapped onto YmgamecallBack: a non-2xx status still arrives as onResponse, the
     * id argument is always -1, and the body is null when it exceeded 4 MiB.
     */
    private static void executeRequest(
            final String method,
            final String url,
            RequestCall requestCall,
            final YmgamecallBack callBack) {
        try {
            // buildCall(null) is used only to get the assembled Request; that call object is not
            // enqueued here.
            Request request = requestCall.buildCall(null).request();
            // Logs the query and headers of the assembled request; logRequest has already logged
            // the URL and parameters.
            logLegacyHeaders(request);
            // The snapshot is attached as a tag before the request is handed on;
            // executeHttpRequest then binds and tags it again.
            SdkSessionManager.Snapshot session = SdkSessionManager.getInstance().snapshot();
            executeHttpRequest(method, url,
                    request.newBuilder()
                            .tag(SdkSessionManager.Snapshot.class, session)
                            .build(),
                    new HttpCallback() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            callBack.onResponse(response.getBody(), REQUEST_ID_NOT_ASSIGNED);
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            callBack.onError(null, exception, REQUEST_ID_NOT_ASSIGNED);
                        }
                    });
        } catch (Exception e) {
            // Errors from buildCall or from tagging end here and reach onError on the main thread.
            notifyRequestFailure(method, url, callBack, e);
        }
    }

    private static boolean validateRequest(
            String method,
            String url,
            YmgamecallBack callBack) {
        // There is no callback to call, so the request is only logged and dropped.
        if (callBack == null) {
            LogTools.e(method + " 请求未发送：回调对象不能为空");
            return false;
        }
        if (url == null || url.isEmpty()) {
            IllegalArgumentException exception = new IllegalArgumentException("请求地址不能为空");
            logError(method, url, exception, REQUEST_ID_NOT_ASSIGNED);
            // Goes through dispatchToMain, so the error runs inline when the caller is already on
            // the main thread.
            dispatchToMain(() -> callBack.onError(null, exception, REQUEST_ID_NOT_ASSIGNED));
            return false;
        }
        return true;
    }

    private static Map<String, String> prepareParameters(Map<String, String> params) {
        // Legacy parameters get the same checks as the API text maps.
        return prepareTextMap(params, "请求参数");
    }

    private static void logRequest(
            String method,
            String url,
            Map<String, String> params) {
        LogTools.i("开始发送 " + method
                + " 请求：地址=" + formatUrlForLog(url));
        // Any method other than POST has its parameters labelled as query.
        logTextMap(METHOD_POST.equals(method) ? "表单 Body" : "Query", params);
    }

    private static void logLegacyHeaders(Request request) {
        if (request == null) {
            return;
        }
        // Logs the query pairs of the final URL, which for GET includes the parameters added by
        // the builder.
        logUrlQuery(request.url().toString());
        if (request.headers().size() == 0) {
            LogTools.d("Header：无");
            return;
        }

        Map<String, String> headers = new LinkedHashMap<>();
        // Request.header returns the last value for a name, so a repeated header logs only that
        // value.
        for (String name : request.headers().names()) {
            headers.put(name, request.header(name));
        }
        logTextMap("Header", headers);
    }

    /**
     * Sorts keys in natural order and logs each value masked by formatParameterValue.
     */
    private static void logParameters(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            LogTools.d("请求参数：无");
            return;
        }
        List<String> keys = new ArrayList<>(params.keySet());
        // String.valueOf lets a null key sort as the text "null".
        Collections.sort(keys, (left, right) -> String.valueOf(left).compareTo(String.valueOf(right)));
        for (String key : keys) {
            String parameterValue = formatParameterValue(key, params.get(key));
            LogTools.d("请求参数：" + key + "=" + parameterValue);
        }
    }

    private static String formatParameterValue(String key, String value) {
        if (isSensitiveParameter(key)) {
            return LogTools.maskSensitiveValue(value);
        }
        if (value == null) {
            return "空";
        }
        if (isPersonalParameter(key)) {
            return maskPersonalValue(value);
        }
        if (value.contains("://")) {
            return LogTools.maskUrl(value);
        }
        return sanitizeLogValue(value);
    }

    private static boolean isSensitiveParameter(String key) {
        // Normalizing drops case, underscores and hyphens, so "Access-Token", "access_token" and
        // "ACCESSTOKEN" all contain "token".
        String normalized = normalizeParameterName(key);
        // Matches by substring or suffix, so "X-Client-Key" (normalized "xclientkey") ends in
        // "key" and is masked, and "design" ends in "sign" and is masked too.
        return normalized.contains("password")
                || normalized.equals("pwd")
                || normalized.contains("secret")
                || normalized.contains("token")
                || normalized.contains("authorization")
                || normalized.contains("cookie")
                || normalized.contains("session")
                || normalized.contains("ticket")
                || normalized.contains("nonce")
                || normalized.contains("captcha")
                || normalized.equals("sign")
                || normalized.contains("signature")
                || normalized.endsWith("sign")
                || normalized.endsWith("key")
                || normalized.equals("installationid");
    }

    /**
     * Checked only after isSensitiveParameter. "user_id" normalizes to "userid" and matches;
     * "name" matches only as the whole name, so "nickname" does not, while "username" and
     * "rolename" do.
     */
    private static boolean isPersonalParameter(String key) {
        String normalized = normalizeParameterName(key);
        return normalized.contains("phone")
                || normalized.contains("mobile")
                || normalized.contains("email")
                || normalized.contains("account")
                || normalized.contains("username")
                || normalized.contains("realname")
                || normalized.contains("rolename")
                || normalized.contains("deviceid")
                || normalized.contains("androidid")
                || normalized.contains("oaid")
                || normalized.contains("idfa")
                || normalized.contains("userid")
                || normalized.contains("sdkuid")
                || normalized.contains("taptapid")
                || normalized.contains("openid")
                || normalized.contains("unionid")
                || normalized.contains("roleid")
                || normalized.contains("idcard")
                || normalized.equals("uid")
                || normalized.equals("uuid")
                || normalized.equals("smscode")
                || normalized.equals("verifycode")
                || normalized.equals("name")
                || normalized.equals("card");
    }

    /**
     * A null key normalizes to "", which matches neither list.
     */
    private static String normalizeParameterName(String key) {
        if (key == null) {
            return "";
        }
        return key.toLowerCase(Locale.US).replace("_", "").replace("-", "");
    }

    /**
     * Personal values get the same masking as sensitive ones.
     */
    private static String maskPersonalValue(String value) {
        return LogTools.maskSensitiveValue(value);
    }

    /**
     * CR and LF become spaces so one value cannot span log lines. A 300-character value keeps its
     * first 256 characters and a note with the original length 300.
     */
    private static String sanitizeLogValue(String value) {
        if (value == null) {
            return "空";
        }
        String normalized = value.replace('\r', ' ').replace('\n', ' ');
        if (normalized.length() <= MAX_LOG_VALUE_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_LOG_VALUE_LENGTH)
                + "...（原长度=" + normalized.length() + "）";
    }

    /**
     * Removes query and fragment, strips user info, caps the length, and marks the result when
     * anything was removed. Release-mode failure logs use it to replace the raw URL inside
     * exception messages.
     */
    private static String sanitizeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "空地址";
        }

        String normalized = url.trim();
        int queryIndex = normalized.indexOf('?');
        int fragmentIndex = normalized.indexOf('#');
        int end = normalized.length();
        boolean sensitivePartRemoved = false;
        if (queryIndex >= 0) {
            end = Math.min(end, queryIndex);
            sensitivePartRemoved = true;
        }
        if (fragmentIndex >= 0) {
            end = Math.min(end, fragmentIndex);
            sensitivePartRemoved = true;
        }
        normalized = normalized.substring(0, end);

        int schemeIndex = normalized.indexOf("://");
        if (schemeIndex >= 0) {
            int hostStart = schemeIndex + 3;
            int pathStart = normalized.indexOf('/', hostStart);
            int authorityEnd = pathStart < 0 ? normalized.length() : pathStart;
            int userInfoEnd = normalized.lastIndexOf('@', authorityEnd - 1);
            if (userInfoEnd >= hostStart) {
                normalized = normalized.substring(0, hostStart)
                        + normalized.substring(userInfoEnd + 1);
                sensitivePartRemoved = true;
            }
        }

        // The cut counts as a removal, so the hidden-information marker is appended too.
        if (normalized.length() > MAX_LOG_URL_LENGTH) {
            normalized = normalized.substring(0, MAX_LOG_URL_LENGTH) + "...";
            sensitivePartRemoved = true;
        }
        if (sensitivePartRemoved) {
            normalized += "（敏感信息已隐藏）";
        }
        return normalized;
    }

    /**
     * Every log line that shows a URL goes through LogTools.maskUrl.
     */
    private static String formatUrlForLog(String url) {
        return LogTools.maskUrl(url);
    }

    /**
     * Null is kept so validateRequest reports it as an empty address.
     */
    private static String normalizeUrl(String url) {
        return url == null ? null : url.trim();
    }

    private static void logResponse(
            String method,
            String url,
            Map<String, List<String>> headers,
            String response,
            int requestId) {
        // Counts characters, not bytes, for the log line.
        int responseLength = response == null ? 0 : response.length();
        LogTools.i(method + " 请求完成："
                + "地址=" + formatUrlForLog(url)
                + "，请求编号=" + requestId
                + "，响应长度=" + responseLength);
        logResponseHeaders(headers);
        logLongText("响应 Body", sanitizeJsonBodyForLog(response));
    }

    private static void logError(
            String method,
            String url,
            Exception exception,
            int requestId) {
        String exceptionMessage = getExceptionMessage(exception);
        // Release mode replaces each occurrence of the raw URL in the message with its sanitized
        // form; development mode keeps the full message.
        if (!developmentMode && url != null && !url.isEmpty()) {
            exceptionMessage = exceptionMessage.replace(url, sanitizeUrl(url));
        }
        // Development mode logs the whole message in parts; release mode truncates it to 256
        // characters on one line.
        if (developmentMode) {
            LogTools.e(method + " 请求失败："
                    + "地址=" + formatUrlForLog(url)
                    + "，请求编号=" + requestId);
            logLongText("失败原因", exceptionMessage);
            return;
        }
        LogTools.e(method + " 请求失败："
                + "地址=" + formatUrlForLog(url)
                + "，请求编号=" + requestId
                + "，原因=" + sanitizeLogValue(exceptionMessage));
    }

    private static void notifyRequestFailure(
            String method,
            String url,
            YmgamecallBack callBack,
            Exception exception) {
        logError(method, url, exception, REQUEST_ID_NOT_ASSIGNED);
        // As in validateRequest, the error reaches the callback inline on the main thread or is
        // posted there.
        dispatchToMain(() -> callBack.onError(null, exception, REQUEST_ID_NOT_ASSIGNED));
    }

    private static RequestHandle executeHttpRequest(
            final String method,
            final String url,
            Request request,
            final HttpCallback callback) {
        final SdkSessionManager sessionManager = SdkSessionManager.getInstance();
        final SdkSessionManager.Snapshot session;
        try {
            // bindRequest may throw IOException; that fails the request before any call exists, so
            // nothing needs untracking.
            session = sessionManager.bindRequest(request);
        } catch (IOException e) {
            return notifyHttpFailure(method, url, callback, e);
        }
        // The snapshot travels on the request as a tag keyed by the Snapshot class.
        request = request.newBuilder()
                .tag(SdkSessionManager.Snapshot.class, session)
                .build();
        // Upload progress callbacks need the snapshot so they are filtered like the final result;
        // it is set before enqueue, so writeTo sees it.
        if (request.body() instanceof ProgressRequestBody) {
            ((ProgressRequestBody) request.body()).session = session;
        }
        // All API traffic uses the shared client that does not follow redirects, so a 3xx comes
        // back as the response.
        final Call call = getApiClient().newCall(request);
        // The same Runnable instance is tracked and later untracked, so the manager can match it
        // by identity.
        final Runnable cancellation = call::cancel;
        
        try {
            // Registered before enqueue; if tracking fails, the call is never started.
            sessionManager.track(session, cancellation);
        }
        catch (IOException e) {
            return notifyHttpFailure(method, url, callback, e);
        }
        
        // The handle holds the call, so a caller can cancel it once this method returns.
        final RequestHandle handle = new RequestHandle(call);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Untracked before the callback is posted, so the manager no longer holds a
                // finished call.
                sessionManager.untrack(cancellation);
                logApiFailure(method, url, exception);
                dispatchSessionCallback(session, () -> callback.onFailure(exception));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response, and with it the body, even when reading
                // or a manager call throws.
                try (response) {
                    // The body is read here on OkHttp's thread, before anything is posted to the
                    // main thread.
                    HttpResponse httpResponse = readHttpResponse(response);
                    logApiResponse(method, url, httpResponse);
                    // The manager sees the status and body before the caller does, then
                    // credentials are remembered, then the callback is posted.
                    sessionManager.handleHttpResponse(session, httpResponse.getStatusCode(),
                            httpResponse.getBody());
                    sessionManager.rememberCredentials(session, httpResponse.getBody());
                    dispatchSessionCallback(session, () -> callback.onResponse(httpResponse));
                } catch (Exception e) {
                    logApiFailure(method, url, e);
                    dispatchSessionCallback(session, () -> callback.onFailure(e));
                }
                finally {
                    // finally untracks on the success path and on the exception path alike.
                    sessionManager.untrack(cancellation);
                }
            }
        });
        // Returned at once; the callback may fire before or after the caller stores the handle.
        return handle;
    }

    private static RequestHandle notifyHttpFailure(
            String method,
            String url,
            HttpCallback callback,
            Exception exception) {
        logApiFailure(method, url, exception);
        if (callback != null) {
            dispatchToMain(() -> callback.onFailure(exception));
        }
        // With a null call, cancel does nothing and isCanceled and isExecuted return false.
        return new RequestHandle(null);
    }

    private static RequestHandle notifyDownloadFailure(
            String url,
            DownloadCallback callback,
            Exception exception) {
        // Logged as GET because every download is a GET.
        logApiFailure(METHOD_GET, url, exception);
        if (callback != null) {
            dispatchToMain(() -> callback.onFailure(exception));
        }
        return new RequestHandle(null);
    }

    private static RequestHandle downloadInternal(
            String urlStr,
            Map<String, String> headers,
            File destinationFile,
            long startByte,
            Long endByteInclusive,
            boolean rangeMode,
            DownloadCallback callback) {
        try {
            // Checks run in order: callback, start, end, target, headers; the first failure is
            // reported.
            ensureDownloadCallback(callback);
            if (startByte < 0) {
                throw new IllegalArgumentException("下载起始字节不能小于 0");
            }
            // An end equal to the start is allowed and asks for one byte.
            if (endByteInclusive != null && endByteInclusive < startByte) {
                throw new IllegalArgumentException("下载结束字节不能小于起始字节");
            }
            // In range mode the file's current length must equal startByte, so a resume writes
            // exactly where the file ends.
            File safeFile = prepareDownloadTarget(destinationFile, startByte, rangeMode);
            // false: downloads may carry a caller Content-Type.
            Map<String, String> safeHeaders = prepareHeaders(headers, false);
            if (rangeMode) {
                // Removes a caller Range header in any case, such as "range", then adds its own;
                // start 500 and end 999 give "bytes=500-999".
                putHeaderIgnoreCase(safeHeaders, HEADER_RANGE,
                        "bytes=" + startByte + "-"
                                + (endByteInclusive == null ? "" : endByteInclusive));
            }
            HttpUrl url = buildHttpUrl(urlStr, Collections.<String, String>emptyMap());
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .get();
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();
            logApiRequest(METHOD_GET, url.toString(), safeHeaders,
                    Collections.<String, String>emptyMap(), null,
                    rangeMode
                            ? "Range 下载：起始字节=" + startByte
                                    + "，结束字节="
                                    + (endByteInclusive == null ? "文件末尾" : endByteInclusive)
                            : "完整文件流式下载");
            // Only the normalized URL string is passed on, for logging and failure reports.
            return executeDownloadRequest(url.toString(), request, safeFile, startByte,
                    endByteInclusive, rangeMode, callback);
        } catch (Exception e) {
            return notifyDownloadFailure(urlStr, callback, e);
        }
    }

    private static RequestHandle executeDownloadRequest(
            final String url,
            Request request,
            final File destinationFile,
            final long startByte,
            final Long endByteInclusive,
            final boolean rangeMode,
            final DownloadCallback callback) {
        final SdkSessionManager sessionManager = SdkSessionManager.getInstance();
        final SdkSessionManager.Snapshot session;
        try {
            // Same binding step as executeHttpRequest; an IOException here fails the download
            // before any call is created.
            session = sessionManager.bindRequest(request);
        } catch (IOException e) {
            return notifyDownloadFailure(url, callback, e);
        }
        request = request.newBuilder()
                .tag(SdkSessionManager.Snapshot.class, session)
                .build();
        // Downloads share the API client, so redirects are not followed here either.
        final Call call = getApiClient().newCall(request);
        final Runnable cancellation = call::cancel;
        try {
            // Registered before enqueue; a tracking failure means the download never starts.
            sessionManager.track(session, cancellation);
        } catch (IOException e) {
            return notifyDownloadFailure(url, callback, e);
        }
        
        // Holds the call so the download can be cancelled mid-stream; the read loop then fails and
        // onFailure follows.
        RequestHandle handle = new RequestHandle(call);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Untracked before reporting, as in executeHttpRequest.
                sessionManager.untrack(cancellation);
                logApiFailure(METHOD_GET, url, exception);
                dispatchSessionCallback(session, () -> callback.onFailure(exception));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    // A full download accepts any 2xx, but a range download needs exactly 206, so
                    // a full 200 body is never written at an offset.
                    if (!response.isSuccessful() ||
                            (rangeMode && response.code() != 206)) {
                        // Reads the body only when it is small text, so a whole file returned with
                        // 200 is not buffered in memory.
                        HttpResponse httpResponse = readDownloadRejectedResponse(response);
                        if (rangeMode && response.isSuccessful() && response.code() != 206) {
                            LogTools.w("Range 下载未写入文件：服务端未返回 206，实际状态码="
                                    + response.code());
                        }
                        logApiResponse(METHOD_GET, url, httpResponse);
                        // The manager sees the status even though nothing was written to the file.
                        sessionManager.handleHttpResponse(session, httpResponse.getStatusCode(),
                                httpResponse.getBody());
                        // A rejection reaches onResponse with 0 bytes, not onFailure, so callers
                        // must check the status.
                        dispatchSessionCallback(session,
                                () -> callback.onResponse(httpResponse, destinationFile, 0L));
                        return;
                    }
                    long contentRangeBytes = -1L;
                    if (rangeMode) {
                        // Validated before any byte is written, so a mismatched range leaves the
                        // file as it was.
                        contentRangeBytes = validateContentRange(response, startByte,
                                endByteInclusive);
                    }
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        throw new IOException("下载响应体为空");
                    }
                    // Read before streaming; -1 when the server sent no length.
                    long contentLength = responseBody.contentLength();
                    long writtenBytes = writeResponseToFile(responseBody, destinationFile,
                            startByte, rangeMode, callback, session);
                    // A short or long stream is reported as failure, but the bytes already written
                    // stay in the file, so a retry from the same startByte fails the length check
                    // unless nothing was written.
                    if (contentRangeBytes >= 0L && writtenBytes != contentRangeBytes) {
                        // For example, Content-Range 500-999 expects 500 bytes; a stream ending
                        // after 480 fails here.
                        throw new IOException("下载分片长度不正确：期望="
                                + contentRangeBytes + "，实际=" + writtenBytes);
                    }
                    // The byte count reported is Content-Length when known, otherwise the bytes
                    // written; the body is null because the data went to the file.
                    HttpResponse httpResponse = createHttpResponse(response, null,
                            contentLength >= 0 ? contentLength : writtenBytes);
                    logApiResponse(METHOD_GET, url, httpResponse);
                    dispatchSessionCallback(session,
                            () -> callback.onResponse(httpResponse, destinationFile, writtenBytes));
                } catch (Exception e) {
                    logApiFailure(METHOD_GET, url, e);
                    dispatchSessionCallback(session, () -> callback.onFailure(e));
                }
                finally {
                    sessionManager.untrack(cancellation);
                }
            }
        });
        return handle;
    }

    private static long validateContentRange(
            Response response,
            long startByte,
            Long endByteInclusive) throws IOException {
        // A 206 without Content-Range cannot be placed in the file, so it is refused.
        String header = response.header("Content-Range");
        if (header == null) {
            throw new IOException("Range 下载响应缺少 Content-Range 请求头");
        }
        Matcher matcher = CONTENT_RANGE_PATTERN.matcher(header.trim());
        if (!matcher.matches()) {
            throw new IOException("Range 下载响应的 Content-Range 格式无效");
        }
        try {
            long actualStart = Long.parseLong(matcher.group(1));
            long actualEnd = Long.parseLong(matcher.group(2));
            // A request from 500 answered with "bytes 500-999/2000" passes; "bytes 0-999/2000"
            // fails because the server ignored the offset.
            if (actualStart != startByte || actualEnd < actualStart) {
                throw new IOException("Range 下载响应范围不匹配：期望起始字节="
                        + startByte + "，实际=" + actualStart + "-" + actualEnd);
            }
            // An open-ended request accepts any end the server picked.
            if (endByteInclusive != null && actualEnd != endByteInclusive) {
                throw new IOException("Range 下载响应结束字节不匹配：期望="
                        + endByteInclusive + "，实际=" + actualEnd);
            }
            // The range is inclusive, so 500-999 means 1000 - 500 = 500 bytes.
            long expected = actualEnd - actualStart + 1L;
            long contentLength = response.body() == null ? -1L : response.body().contentLength();
            // An unknown Content-Length (-1) skips this check; the written count is compared
            // afterwards instead.
            if (contentLength >= 0L && contentLength != expected) {
                throw new IOException("Range 下载响应长度不匹配：Content-Range="
                        + expected + "，Content-Length=" + contentLength);
            }
            return expected;
        } catch (NumberFormatException e) {
            throw new IOException("Range 下载响应的 Content-Range 数值无效", e);
        }
    }

    private static long writeResponseToFile(
            ResponseBody responseBody,
            File destinationFile,
            long startByte,
            boolean rangeMode,
            DownloadCallback callback,
            SdkSessionManager.Snapshot session) throws IOException {
        // -1 when unknown; percent is then -1 and progress relies on time alone.
        long totalBytes = responseBody.contentLength();
        long downloadedBytes = 0L;
        // Starting at 0 lets the first chunk pass the 100 ms test once the device has been up that
        // long.
        long lastNotifyTime = 0L;
        int lastPercent = -1;
        // Holds the last count reported, so a final update is sent only when the last chunk was
        // throttled.
        long lastNotifiedBytes = -1L;
        byte[] buffer = new byte[STREAM_BUFFER_SIZE];

        try (InputStream inputStream = responseBody.byteStream();
             RandomAccessFile outputFile = new RandomAccessFile(destinationFile, "rw")) {
            // Range mode checked earlier that the file length equals startByte, so the seek lands
            // at the current end.
            if (rangeMode) {
                // Range 下载从起始字节处续写。
                outputFile.seek(startByte);
            } else {
                // A full download truncates first, so bytes from a longer earlier file do not
                // remain after the new data.
                outputFile.setLength(0L);
            }
            int readLength;
            while ((readLength = inputStream.read(buffer)) != -1) {
                outputFile.write(buffer, 0, readLength);
                downloadedBytes += readLength;
                long now = SystemClock.elapsedRealtime();
                int percent = calculatePercent(downloadedBytes, totalBytes);
                if (shouldNotifyProgress(downloadedBytes, totalBytes, now,
                        lastNotifyTime, percent, lastPercent)) {
                    // Copied into an effectively final local for the lambda, because
                    // downloadedBytes keeps changing.
                    long currentBytes = downloadedBytes;
                    dispatchSessionCallback(session,
                            () -> callback.onProgress(currentBytes, totalBytes));
                    lastNotifyTime = now;
                    lastPercent = percent;
                    lastNotifiedBytes = currentBytes;
                }
            }
        }
        // Guarantees a last progress update equal to the bytes written, for example when the final
        // chunk came within 100 ms of the previous update.
        if (lastNotifiedBytes != downloadedBytes) {
            long currentBytes = downloadedBytes;
            dispatchSessionCallback(session,
                    () -> callback.onProgress(currentBytes, totalBytes));
        }
        return downloadedBytes;
    }

    private static WebSocketHandle connectWebSocketInternal(
            String urlStr,
            String ticketService,
            Map<String, String> headers,
            WebSocketCallback callback) {
        // Created first, so a failure callback has a handle to report; it is returned even when
        // setup fails.
        final WebSocketHandle handle = new WebSocketHandle();
        try {
            if (callback == null) {
                throw new IllegalArgumentException("WebSocket 回调不能为空");
            }
            // false: no body, so Content-Type is not restricted here.
            Map<String, String> safeHeaders = prepareHeaders(headers, false);
            // Requires wss (ws only in debug or development mode) and appends the ticket if one is
            // given.
            String safeUrl = buildWebSocketUrl(urlStr, ticketService);
            Request.Builder requestBuilder = new Request.Builder().url(safeUrl);
            applyHeaders(requestBuilder, safeHeaders);
            Request request = requestBuilder.build();

            LogTools.i("开始建立 WebSocket 连接：地址=" + formatUrlForLog(safeUrl));
            logTextMap("WebSocket Header", safeHeaders);
            logUrlQuery(safeUrl);
            // Stored before connecting, so the listener can compare it when the socket opens.
            handle.session = SdkSessionManager.getInstance().bindRequest(request);
            request = request.newBuilder()
                    .tag(SdkSessionManager.Snapshot.class, handle.session)
                    .build();
            // Tracked with the handle's cancel, so the session manager can end the socket.
            SdkSessionManager.getInstance().track(handle.session, handle.sessionCancellation);
            ApiWebSocketListener listener = new ApiWebSocketListener(handle, safeUrl, callback);
            // newWebSocket connects in the background, and listener callbacks may begin before
            // bind runs below.
            WebSocket webSocket = getApiClient().newWebSocket(request, listener);
            // If the handle was terminated in the meantime, bind cancels the new socket at once.
            handle.bind(webSocket);
        } catch (Exception e) {
            // Marks the handle terminated and untracks it, so later send and close calls return
            // false.
            handle.markTerminated();
            logApiFailure("WebSocket", urlStr, e);
            if (callback != null) {
                // The failure reaches the callback with a null response, since no HTTP exchange
                // happened.
                dispatchToMain(() -> callback.onFailure(handle, e, null));
            }
        }
        return handle;
    }

    private static HttpResponse readHttpResponse(Response response) throws IOException {
        // A missing body is reported as an empty string with 0 bytes, not as null.
        ResponseBody body = response.body();
        if (body == null) {
            return createHttpResponse(response, "", 0L);
        }
        // Null means the body exceeded 4 MiB, either by declared length or by bytes counted while
        // reading.
        byte[] bytes = readBodyWithinLimit(body, MAX_API_TEXT_RESPONSE_BYTES);
        if (bytes == null) {
            long contentLength = body.contentLength();
            // An unknown length is reported as the limit plus 1, 4,194,305, so callers can see the
            // cap was exceeded.
            if (contentLength < 0) {
                contentLength = MAX_API_TEXT_RESPONSE_BYTES + 1L;
            }
            LogTools.w("SDK-API 响应正文超过 "
                    + MAX_API_TEXT_RESPONSE_BYTES
                    + " 字节，已停止读取正文");
            return createHttpResponse(response, null, contentLength);
        }
        // The byte count is of the raw bytes, taken before any byte order mark is removed.
        return createHttpResponse(response, decodeTextBody(body, bytes), bytes.length);
    }

    private static HttpResponse readDownloadRejectedResponse(Response response)
            throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            return createHttpResponse(response, "", 0L);
        }
        long contentLength = body.contentLength();
        MediaType contentType = body.contentType();
        String subtype = contentType == null ? "" : contentType.subtype().toLowerCase(Locale.US);
        boolean readableText = contentType != null
                && ("text".equalsIgnoreCase(contentType.type())
                || subtype.contains("json")
                || subtype.contains("xml"));
        if (!readableText || contentLength > MAX_DOWNLOAD_ERROR_BODY_BYTES) {
            // Math.max turns an unknown length of -1 into 0.
            return createHttpResponse(response, null, Math.max(0L, contentLength));
        }
        byte[] bytes = readBodyWithinLimit(body, MAX_DOWNLOAD_ERROR_BODY_BYTES);
        if (bytes == null) {
            // The declared length was missing or too small, and counting passed 1 MiB.
            return createHttpResponse(response, null, MAX_DOWNLOAD_ERROR_BODY_BYTES + 1L);
        }
        return createHttpResponse(response, decodeTextBody(body, bytes), bytes.length);
    }

    private static byte[] readBodyWithinLimit(
            ResponseBody responseBody,
            int maximumBytes) throws IOException {
        // Refuses early when the declared length is too large; a missing or wrong length is still
        // bounded by counting below.
        long declaredLength = responseBody.contentLength();
        if (declaredLength > maximumBytes) {
            return null;
        }
        // Starts at no more than 8 KiB, so a large declared length does not allocate up front; the
        // stream grows as needed.
        int initialCapacity = declaredLength > 0
                ? (int) Math.min(declaredLength, STREAM_BUFFER_SIZE)
                : STREAM_BUFFER_SIZE;
        byte[] buffer = new byte[STREAM_BUFFER_SIZE];
        long total = 0L;
        try (InputStream inputStream = responseBody.byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream(initialCapacity)) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                // Checked before writing, so no more than the limit is ever buffered; with
                // 8192-byte reads and a 1 MiB limit, the 129th read is refused.
                if (total > maximumBytes) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String decodeTextBody(ResponseBody body, byte[] bytes) {
        MediaType contentType = body.contentType();
        // Falls back to UTF-8 when there is no content type or no charset parameter.
        Charset charset = contentType == null
                ? StandardCharsets.UTF_8
                : contentType.charset(StandardCharsets.UTF_8);
        String value = new String(bytes, charset);
        // Drops a leading U+FEFF byte order mark so it does not break JSON parsing.
        return value.isEmpty() || value.charAt(0) != '\uFEFF'
                ? value
                : value.substring(1);
    }

    private static HttpResponse createHttpResponse(
            Response response,
            String body,
            long bodyByteCount) {
        // A null response gets status -1 and no headers.
        return new HttpResponse(
                response == null ? HTTP_STATUS_NOT_AVAILABLE : response.code(),
                response == null
                        ? Collections.<String, List<String>>emptyMap()
                        : response.headers().toMultimap(),
                body,
                bodyByteCount);
    }

    private static String buildWebSocketMessage(
            String version,
            String type,
            String requestId,
            JSONObject data) {
        // Both values are trimmed and must be single-line and non-blank.
        String safeType = requireNonBlank(type, "WebSocket 消息类型");
        String safeRequestId = requireNonBlank(requestId, "WebSocket request_id");
        // "abc" (3 characters) or "id with space" is refused; a UUID passes.
        if (!WEB_SOCKET_REQUEST_ID_PATTERN.matcher(safeRequestId).matches()) {
            throw new IllegalArgumentException(
                    "WebSocket request_id 必须为 8..64 位，且只能包含字母、数字、点、下划线和短横线");
        }
        try {
            JSONObject envelope = new JSONObject();
            if (version != null) {
                envelope.put("version", version);
            }
            envelope.put("type", safeType);
            envelope.put("request_id", safeRequestId);
            // Null data becomes {}, so the "data" key is always present.
            envelope.put("data", data == null ? new JSONObject() : data);
            return envelope.toString();
        } catch (JSONException e) {
            // A JSONException is rethrown as IllegalArgumentException, like the other argument
            // errors here.
            throw new IllegalArgumentException("构造 WebSocket JSON 消息失败", e);
        }
    }

    private static String buildWebSocketUrl(String urlStr, String ticketService) {
        String webSocketUrl = requireNonBlank(urlStr, "WebSocket 地址");
        String lowerCase = webSocketUrl.toLowerCase(Locale.US);
        boolean secureUrl = lowerCase.startsWith("wss://");
        boolean debugInsecureUrl = lowerCase.startsWith("ws://")
                && (allowInsecureTransportForDebug || developmentMode);
        if (!secureUrl && !debugInsecureUrl) {
            throw new IllegalArgumentException("WebSocket 地址必须使用 WSS");
        }
        HttpUrl parsedUrl = parseHttpUrl(
                (secureUrl ? "https" + webSocketUrl.substring(3)
                        : "http" + webSocketUrl.substring(2)),
                "WebSocket 地址");
        ensureUrlHasNoUserInfo(parsedUrl);
        HttpUrl.Builder builder = parsedUrl.newBuilder();

        if (ticketService != null) {
            String safeTicket = requireNonBlank(ticketService, "WebSocket Ticket");
            // A URL that already carries a ticket is refused, so at most one ticket parameter is
            // sent.
            if (parsedUrl.queryParameter("ticket") != null) {
                throw new IllegalArgumentException("WebSocket 地址中已经包含 ticket 参数");
            }
            // addQueryParameter percent-encodes the ticket.
            builder.addQueryParameter("ticket", safeTicket);
        }
        String builtUrl = builder.build().toString();
        return secureUrl ? "wss" + builtUrl.substring(5) : "ws" + builtUrl.substring(4);
    }

    private static HttpUrl buildHttpUrl(
            String urlStr,
            Map<String, String> queryParams) {
        String url = requireNonBlank(urlStr, "请求地址");
        HttpUrl parsedUrl = parseHttpUrl(url, "请求地址");
        // The scheme test ignores case, though HttpUrl already lower-cases parsed schemes.
        boolean secureScheme = "https".equalsIgnoreCase(parsedUrl.scheme());
        boolean debugInsecureScheme = "http".equalsIgnoreCase(parsedUrl.scheme())
                && allowInsecureTransportForDebug;
        if (!secureScheme && !debugInsecureScheme) {
            throw new IllegalArgumentException("SDK-API 请求地址必须使用 HTTPS");
        }
        ensureUrlHasNoUserInfo(parsedUrl);
        HttpUrl.Builder builder = parsedUrl.newBuilder();
        // Added after any existing query, so "?a=1" with {b=2} becomes "?a=1&b=2"; a repeated name
        // is kept twice.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    private static void ensureUrlHasNoUserInfo(HttpUrl url) {
        if (!url.username().isEmpty() || !url.password().isEmpty()) {
            throw new IllegalArgumentException("请求地址不能包含用户名或密码");
        }
    }

    /**
     * The parser's own message is dropped, and only the field name is reported.
     */
    private static HttpUrl parseHttpUrl(String url, String fieldName) {
        try {
            return HttpUrl.get(url);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(fieldName + "格式无效");
        }
    }

    private static Map<String, String> prepareHeaders(
            Map<String, String> headers,
            boolean jsonPost) {
        // A new mutable map is returned even for null input, so putHeaderIgnoreCase can add to it.
        Map<String, String> safeHeaders = new LinkedHashMap<>();
        if (headers == null || headers.isEmpty()) {
            return safeHeaders;
        }

        Set<String> lowerCaseNames = new LinkedHashSet<>();
        // Iterates over a copy, so changes to the caller's map during validation do not affect it.
        Map<String, String> source = new LinkedHashMap<>(headers);
        for (Map.Entry<String, String> entry : source.entrySet()) {
            // Names are trimmed; values are trimmed and checked for control characters.
            String name = requireNonBlank(entry.getKey(), "请求头名称");
            String value = requireHeaderValue(entry.getValue(), name);
            String lowerCaseName = name.toLowerCase(Locale.US);
            // Case-insensitive duplicates such as "Authorization" and "authorization" are refused,
            // since Request.Builder.header would keep only the last.
            if (!lowerCaseNames.add(lowerCaseName)) {
                throw new IllegalArgumentException("请求头名称重复：" + name);
            }
            if (RESTRICTED_REQUEST_HEADERS.contains(lowerCaseName)) {
                throw new IllegalArgumentException("不允许手动设置连接级请求头：" + name);
            }
            // Content-Type is refused only when the request body sets its own type.
            if (jsonPost && "content-type".equals(lowerCaseName)) {
                throw new IllegalArgumentException("该请求的 Content-Type 由 SDK 自动设置");
            }
            // Stored under the trimmed name in the caller's letter case.
            safeHeaders.put(name, value);
        }
        return safeHeaders;
    }

    private static void applyHeaders(
            Request.Builder builder,
            Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header() replaces any earlier value with the same name.
            builder.header(entry.getKey(), entry.getValue());
        }
    }

    private static Map<String, String> prepareTextMap(
            Map<String, String> fields,
            String displayName) {
        Map<String, String> safeFields = new LinkedHashMap<>();
        if (fields == null || fields.isEmpty()) {
            return safeFields;
        }

        // Iterates over a copy, as prepareHeaders does.
        Map<String, String> source = new LinkedHashMap<>(fields);
        for (Map.Entry<String, String> entry : source.entrySet()) {
            // Names are trimmed, so " a" and "a" collide in the check below.
            String name = requireNonBlank(entry.getKey(), displayName + "名称");
            if (entry.getValue() == null) {
                throw new IllegalArgumentException(displayName + "“" + name + "”的值不能为空");
            }
            if (safeFields.containsKey(name)) {
                throw new IllegalArgumentException(displayName + "名称去除首尾空白后重复：" + name);
            }
            // Values are kept as given, not trimmed; an empty string is allowed.
            safeFields.put(name, entry.getValue());
        }
        return safeFields;
    }

    private static List<FilePart> prepareFileParts(List<FilePart> fileParts) {
        if (fileParts == null || fileParts.isEmpty()) {
            return Collections.emptyList();
        }
        // Copied, so later changes to the caller's list do not affect this request.
        List<FilePart> safeFiles = new ArrayList<>(fileParts);
        for (FilePart filePart : safeFiles) {
            if (filePart == null) {
                throw new IllegalArgumentException("multipart 文件列表不能包含空元素");
            }
            // Checked again because the file may have been deleted or made unreadable since its
            // FilePart was built.
            requireReadableFile(filePart.file);
        }
        return safeFiles;
    }

    private static void addFormFields(
            MultipartBody.Builder builder,
            Map<String, String> fields) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Each field becomes its own form-data part, in map order.
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
    }

    private static File prepareDownloadTarget(
            File destinationFile,
            long startByte,
            boolean rangeMode) throws IOException {
        if (destinationFile == null) {
            throw new IllegalArgumentException("下载目标文件不能为空");
        }
        // A directory cannot be opened by RandomAccessFile, so it is refused before any request.
        if (destinationFile.exists() && destinationFile.isDirectory()) {
            throw new IllegalArgumentException("下载目标不能是目录");
        }
        // A missing file counts as 0 bytes, so a range starting at 0 works on a new file.
        long existingBytes = destinationFile.exists() ? destinationFile.length() : 0L;
        // A 1000-byte file with start 1000 passes; start 500 fails instead of overwriting bytes
        // 500 to 999.
        if (rangeMode && existingBytes != startByte) {
            throw new IllegalArgumentException("断点下载起始字节必须等于目标文件现有长度："
                    + "现有=" + existingBytes + "，请求=" + startByte);
        }
        // Uses the absolute path, so a bare relative name still has a parent directory.
        File parentFile = destinationFile.getAbsoluteFile().getParentFile();
        // mkdirs returns false if another thread created the directory first; the isDirectory
        // check accepts that case.
        if (parentFile != null && !parentFile.exists()
                && !parentFile.mkdirs() && !parentFile.isDirectory()) {
            throw new IOException("无法创建下载目标目录");
        }
        return destinationFile;
    }

    private static void putHeaderIgnoreCase(
            Map<String, String> headers,
            String name,
            String value) {
        // Searched case-insensitively because prepareHeaders kept the caller's letter case.
        String existingName = null;
        for (String candidate : headers.keySet()) {
            if (name.equalsIgnoreCase(candidate)) {
                existingName = candidate;
                break;
            }
        }
        if (existingName != null) {
            headers.remove(existingName);
        }
        // Added again at the end of the LinkedHashMap under this method's spelling.
        headers.put(name, value);
    }

    private static void ensureHttpCallback(HttpCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("HTTP 请求回调不能为空");
        }
    }

    private static void ensureDownloadCallback(DownloadCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("下载回调不能为空");
        }
    }

    /**
     * Checks the raw value and returns it trimmed: " abc " gives "abc", while "a\nb" is refused.
     */
    private static String requireNonBlank(String value, String displayName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(displayName + "不能为空");
        }
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(displayName + "不能包含换行符");
        }
        return value.trim();
    }

    /**
     * Tab is allowed, but other C0 control characters and DEL are refused, for example U+0000; CR
     * and LF were already caught by requireNonBlank.
     */
    private static String requireHeaderValue(String value, String displayName) {
        String safeValue = requireNonBlank(value, "请求头 " + displayName);
        for (int index = 0; index < safeValue.length(); index++) {
            char character = safeValue.charAt(index);
            if ((character < 0x20 && character != '\t') || character == 0x7F) {
                throw new IllegalArgumentException(
                        "请求头 " + displayName + " 包含不允许的控制字符");
            }
        }
        return safeValue;
    }

    /**
     * Blank falls back to application/octet-stream; text that MediaType.get cannot parse, such as
     * "text" with no subtype, throws.
     */
    private static MediaType parseMediaType(String mediaType) {
        if (mediaType == null || mediaType.trim().isEmpty()) {
            return DEFAULT_FILE_MEDIA_TYPE;
        }
        try {
            return MediaType.get(mediaType.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("文件媒体类型格式无效：" + mediaType);
        }
    }

    /**
     * isFile is false for directories and missing paths, so both are refused here.
     */
    private static File requireReadableFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("上传文件不能为空");
        }
        if (!file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("上传文件不存在或不可读取");
        }
        return file;
    }

    /**
     * Builds an unmodifiable copy with unmodifiable value lists, and turns null lists into empty
     * ones.
     */
    private static Map<String, List<String>> copyResponseHeaders(
            Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> copied = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            copied.put(entry.getKey(), entry.getValue() == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copied);
    }
    
    /**
     * -1 means the total is unknown; 250 of 1000 gives 25, and more bytes than declared are capped
     * at 100.
     */
    private static int calculatePercent(long currentBytes, long totalBytes) {
        if (totalBytes <= 0) {
            return -1;
        }
        return (int) Math.min(100L, currentBytes * 100L / totalBytes);
    }

    /**
     * The holder creates the Handler on first use, after the Looper check.
     */
    private static Handler getMainHandler() {
        if (Looper.getMainLooper() == null) {
            throw new IllegalStateException("Android 主线程 Looper 尚未准备完成");
        }
        return MainHandlerHolder.INSTANCE;
    }

    /**
     * Runs inline when already on the main thread or when there is no main Looper. A validation
     * error raised on the main thread therefore fires onFailure before postJson returns.
     */
    private static void dispatchToMain(Runnable action) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null || Looper.myLooper() == mainLooper) {
            action.run();
            return;
        }
        getMainHandler().post(action);
    }

    /**
     * Sorts names ignoring case and returns their list text, or a "none" marker when empty.
     */
    private static String describeNames(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "无";
        }
        ArrayList<String> names = new ArrayList<>(values.keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toString();
    }

    /**
     * Parses the text as a JSON object and keeps only its type and request_id, plus the byte
     * count.
     */
    private static String describeWebSocketMessage(String text, long byteCount) {
        String type = "未知";
        String requestId = "无";
        if (text != null) {
            try {
                JSONObject object = new JSONObject(text);
                type = object.optString("type", "未知");
                requestId = object.optString("request_id", "无");
            } catch (JSONException ignored) {
                // 服务端消息本身不是 SDK JSON 信封时，仅输出不含消息内容的大小元数据。
            }
        }
        return "类型=" + sanitizeLogValue(type)
                + "，request_id=" + sanitizeLogValue(requestId)
                + "，字节数=" + byteCount;
    }

    private static void logApiRequest(
            String method,
            String url,
            Map<String, String> headers,
            Map<String, String> queryParams,
            Object body,
            String detail) {
        // Uses the same detail for both modes.
        logApiRequest(method, url, headers, queryParams, body, detail, detail);
    }

    /**
     * Logs the masked URL, the headers and the URL query, then the body by type: a Map as form
     * fields, a String as masked JSON or text, anything else as no text.
     */
    private static void logApiRequest(
            String method,
            String url,
            Map<String, String> headers,
            Map<String, String> queryParams,
            Object body,
            String developmentDetail,
            String releaseDetail) {
        LogTools.i("开始发送 SDK-API 请求：方法=" + method
                + "，地址=" + formatUrlForLog(url));
        logTextMap("Header", headers);
        logUrlQuery(url);
        // The unchecked cast depends on callers passing only Map<String, String> bodies.
        if (body instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> formFields = (Map<String, String>) body;
            logTextMap("表单 Body", formFields);
        } else if (body instanceof String) {
            logLongText("文本 Body", sanitizeJsonBodyForLog((String) body));
        } else {
            LogTools.d("请求 Body：无文本内容");
        }
    }

    /**
     * A blank body is returned unchanged, JSON is parsed and redacted, and other text is
     * flattened, truncated and then masked as a whole.
     */
    private static String sanitizeJsonBodyForLog(String body) {
        if (body == null || body.trim().isEmpty()) {
            return body;
        }
        try {
            Object value = new JSONTokener(body).nextValue();
            return String.valueOf(redactJsonValue(null, value));
        } catch (JSONException ignored) {
            return LogTools.maskSensitiveValue(sanitizeLogValue(body));
        }
    }

    /**
     * A key is masked before anything under it is visited, so an object stored under "token" is
     * masked as its whole string form. Array elements get a null key and are judged by their own
     * contents. The freshly parsed tree is changed in place.
     */
    private static Object redactJsonValue(String key, Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return value;
        }
        if (key != null && isSensitiveParameter(key)) {
            return LogTools.maskSensitiveValue(String.valueOf(value));
        }
        if (key != null && isPersonalParameter(key)) {
            return maskPersonalValue(String.valueOf(value));
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String childKey = keys.next();
                // Replacing the value of an existing key leaves the key set unchanged, so the
                // iteration continues.
                object.put(childKey, redactJsonValue(childKey, object.get(childKey)));
            }
            return object;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                array.put(index, redactJsonValue(null, array.get(index)));
            }
            return array;
        }
        // String values that look like URLs are masked even when their key is not listed.
        if (value instanceof String) {
            String textValue = (String) value;
            if (textValue.contains("://")) {
                return LogTools.maskUrl(textValue);
            }
        }
        return value;
    }

    private static void logTextMap(
            String label,
            Map<String, String> values) {
        // An empty or null map logs a single "none" line.
        if (values == null || values.isEmpty()) {
            LogTools.d(label + "：无");
            return;
        }
        List<String> keys = new ArrayList<>(values.keySet());
        // Sorted ignoring case, so the log order does not depend on map order.
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        for (String key : keys) {
            // Each value goes through formatParameterValue, so an "Authorization" header is masked
            // because its name contains "authorization".
            logLongText(label + "[" + key + "]",
                    formatParameterValue(key, values.get(key)));
        }
    }

    private static void logUrlQuery(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            String safeUrl = url;
            if (safeUrl.regionMatches(true, 0, "wss://", 0, 6)) {
                safeUrl = "https://" + safeUrl.substring(6);
            } else if (safeUrl.regionMatches(true, 0, "ws://", 0, 5)) {
                safeUrl = "http://" + safeUrl.substring(5);
            }
            // parse returns null instead of throwing on bad input.
            HttpUrl parsedUrl = HttpUrl.parse(safeUrl);
            if (parsedUrl == null) {
                LogTools.w("开发模式解析 URL Query 失败：请求地址格式无效");
                return;
            }
            if (parsedUrl.querySize() == 0) {
                LogTools.d("Query：无");
                return;
            }
            // A repeated parameter name logs once per occurrence.
            for (int index = 0; index < parsedUrl.querySize(); index++) {
                String name = parsedUrl.queryParameterName(index);
                String value = parsedUrl.queryParameterValue(index);
                logLongText("URL Query[" + name + "]",
                        formatParameterValue(name, value));
            }
        } catch (RuntimeException e) {
            LogTools.w("开发模式解析 URL Query 失败："
                    + sanitizeLogValue(e.getMessage()));
        }
    }

    private static void logLongText(String label, String value) {
        // Null logs as "null"; line breaks become spaces, so no part contains a newline.
        String safeValue = value == null ? "null" : value.replace('\r', ' ').replace('\n', ' ');
        if (safeValue.isEmpty()) {
            LogTools.d(label + "：空字符串");
            return;
        }

        // Ceiling division: 2801 characters give 2 parts and 2800 give 1.
        int partCount = (safeValue.length() + MAX_LOGCAT_CHUNK_LENGTH - 1)
                / MAX_LOGCAT_CHUNK_LENGTH;
        for (int index = 0; index < partCount; index++) {
            int start = index * MAX_LOGCAT_CHUNK_LENGTH;
            int end = Math.min(safeValue.length(), start + MAX_LOGCAT_CHUNK_LENGTH);
            String partLabel = partCount == 1
                    ? label
                    : label + "（" + (index + 1) + "/" + partCount + "）";
            // Parts are numbered only when there is more than one, such as "(1/2)".
            LogTools.i(partLabel + "=" + safeValue.substring(start, end));
        }
    }

    private static String describeFiles(List<FilePart> fileParts) {
        if (fileParts == null || fileParts.isEmpty()) {
            return "无";
        }
        List<String> descriptions = new ArrayList<>(fileParts.size());
        for (FilePart filePart : fileParts) {
            // Lists each file's field name, upload name, media type and current length.
            descriptions.add("{字段名=" + filePart.fieldName
                    + "，文件名=" + filePart.uploadFileName
                    + "，媒体类型=" + filePart.mediaType
                    + "，字节数=" + filePart.file.length()
                    + "}");
        }
        return descriptions.toString();
    }

    /**
     * Names are sorted ignoring case, as in logTextMap.
     */
    private static void logResponseHeaders(
            Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            LogTools.d("响应 Header：无");
            return;
        }
        List<String> names = new ArrayList<>(headers.keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            List<String> values = headers.get(name);
            if (values == null || values.isEmpty()) {
                LogTools.d("响应 Header[" + name + "]：无值");
                continue;
            }
            for (int index = 0; index < values.size(); index++) {
                // An index is added only for headers with several values, such as Set-Cookie[0]
                // and Set-Cookie[1].
                String labelPrefix = values.size() == 1
                        ? "响应 Header[" + name
                        : "响应 Header[" + name + "][" + index;
                logLongText(labelPrefix + "]",
                        formatParameterValue(name, values.get(index)));
            }
        }
    }

    private static void logApiResponse(
            String method,
            String url,
            HttpResponse response) {
        // getRequestId may parse the body as JSON when the headers carry no id.
        String requestId = response.getRequestId();
        if (requestId == null || requestId.isEmpty()) {
            requestId = "无";
        } else if (!developmentMode) {
            requestId = sanitizeLogValue(requestId);
        }
        LogTools.i("SDK-API 请求完成："
                + "方法=" + method
                + "，地址=" + formatUrlForLog(url)
                + "，HTTP 状态码=" + response.getStatusCode()
                + "，响应字节数=" + response.getBodyByteCount()
                + "，request_id=" + requestId);
        logResponseHeaders(response.getHeaders());
        // A null body covers downloaded files, WebSocket handshakes and text over the read cap.
        if (response.getBody() == null) {
            LogTools.d("响应 Body：无文本内容（文件、二进制或正文超过读取上限）");
            return;
        }
        logLongText("响应 Body", sanitizeJsonBodyForLog(response.getBody()));
    }

    private static void logApiFailure(
            String method,
            String url,
            Exception exception) {
        String exceptionMessage = getExceptionMessage(exception);
        if (!developmentMode && url != null && !url.isEmpty()) {
            exceptionMessage = exceptionMessage.replace(url, sanitizeUrl(url));
        }
        if (developmentMode) {
            LogTools.e("SDK-API 请求失败："
                    + "方法=" + method
                    + "，地址=" + formatUrlForLog(url));
            logLongText("失败原因", exceptionMessage);
            return;
        }
        LogTools.e("SDK-API 请求失败："
                + "方法=" + method
                + "，地址=" + formatUrlForLog(url)
                + "，原因=" + sanitizeLogValue(exceptionMessage));
    }

    /**
     * The result is a single line of at most 256 characters.
     */
    private static String safeExceptionMessage(Exception exception) {
        return sanitizeLogValue(getExceptionMessage(exception));
    }

    /**
     * FileNotFoundException and SecurityException get fixed texts, so their own messages are not
     * used.
     */
    private static String getExceptionMessage(Exception exception) {
        if (exception instanceof FileNotFoundException) {
            return "文件不存在或无法访问（FileNotFoundException）";
        }
        if (exception instanceof SecurityException) {
            return "操作被系统安全策略拒绝（SecurityException）";
        }

        String exceptionMessage = exception == null
                ? "未知错误"
                : exception.getMessage();
        // An exception with no message logs as its simple class name.
        if (exceptionMessage == null || exceptionMessage.trim().isEmpty()) {
            exceptionMessage = exception == null
                    ? "未知错误"
                    : exception.getClass().getSimpleName();
        }
        return exceptionMessage.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * HTTP 请求句柄，可用于取消尚未完成的请求。
     */
    public static final class RequestHandle {
        /**
         * Null for handles returned from failures.
         */
        private final Call call;

        private RequestHandle(Call call) {
            this.call = call;
        }

        /**
         * OkHttp then reports the enqueued call through onFailure, which is posted like any other
         * result.
         */
        public void cancel() {
            if (call != null) {
                call.cancel();
            }
        }

        public boolean isCanceled() {
            return call != null && call.isCanceled();
        }

        /**
         * True once enqueued, which the executors do before they return the handle.
         */
        public boolean isExecuted() {
            return call != null && call.isExecuted();
        }
    }

    /**
     * 普通 HTTP 请求结果。
     */
    public static final class HttpResponse {
        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final String body;
        private final long bodyByteCount;

        private HttpResponse(
                int statusCode,
                Map<String, List<String>> headers,
                String body,
                long bodyByteCount) {
            this.statusCode = statusCode;
            // getHeaders returns this unmodifiable copy, so callers cannot change the stored
            // headers.
            this.headers = copyResponseHeaders(headers);
            this.body = body;
            this.bodyByteCount = bodyByteCount;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * 3xx counts as not successful; since redirects are not followed, callers can see 3xx
         * here.
         */
        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        /**
         * Matches names ignoring case and returns the first value; OkHttp's toMultimap lower-cases
         * header names.
         */
        public String getHeader(String name) {
            if (name == null) {
                return null;
            }
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // The value list is never null, because copyResponseHeaders replaced null lists
                // with empty ones.
                if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        /**
         * @return 文本响应正文；文件、二进制或正文超过读取上限时为 {@code null}
         */
        public String getBody() {
            return body;
        }

        public long getBodyByteCount() {
            return bodyByteCount;
        }

        /**
         * Throws for a null or blank body and for JSON that is not an object, such as an array.
         */
        public JSONObject getJsonBody() throws JSONException {
            if (body == null || body.trim().isEmpty()) {
                throw new JSONException("响应正文为空，无法解析 JSON");
            }
            return new JSONObject(body);
        }

        /**
         * 优先从响应头读取 request_id，其次从 JSON 正文读取；均不存在时返回 null。
         */
        public String getRequestId() {
            // Order of lookup: X-Request-Id header, then Request-Id header, then the body's
            // request_id.
            String requestId = getHeader("X-Request-Id");
            if (requestId == null || requestId.trim().isEmpty()) {
                requestId = getHeader("Request-Id");
            }
            if ((requestId == null || requestId.trim().isEmpty()) && body != null) {
                try {
                    // If a header holds only spaces and the body is null, those spaces are
                    // returned as the id.
                    requestId = new JSONObject(body).optString("request_id", null);
                } catch (JSONException ignored) {
                    // 正文不是 JSON 时忽略。
                }
            }
            return requestId;
        }
    }

    /**
     * 普通 HTTP 请求回调。
     */
    public interface HttpCallback {
        /**
         * Called on the main thread, and only while the request's session snapshot is current.
         */
        void onResponse(HttpResponse response);

        void onFailure(Exception exception);
    }

    /**
     * 上传回调。
     */
    public interface UploadCallback extends HttpCallback {
        /**
         * Called on the main thread while the body is written, at most once per 100 ms unless the
         * percent rises or the upload completes.
         */
        void onProgress(long uploadedBytes, long totalBytes);
    }

    /**
     * 下载回调。
     */
    public interface DownloadCallback {
        /**
         * totalBytes is -1 when the server sent no Content-Length.
         */
        void onProgress(long downloadedBytes, long totalBytes);

        /**
         * Also receives rejected downloads with downloadedBytes 0; check the response status.
         */
        void onResponse(
                HttpResponse response,
                File destinationFile,
                long downloadedBytes);

        void onFailure(Exception exception);
    }

    /**
     * WebSocket 句柄。
     */
    public static final class WebSocketHandle {
        /**
         * The same instance is passed to track and untrack, so they match by identity.
         */
        private final Runnable sessionCancellation = this::cancel;
        /**
         * Volatile because it is set on the connecting thread and read from OkHttp and main
         * threads.
         */
        private volatile WebSocket webSocket;
        private volatile boolean open;
        private volatile boolean closing;
        private volatile boolean terminated;
        /**
         * Guarded by the handle's monitor, together with heartbeatHandler and heartbeatIntervalMs.
         */
        private String heartbeatMessage;
        private Handler heartbeatHandler;
        private long heartbeatIntervalMs;
        private SdkSessionManager.Snapshot session;
        private final Runnable heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Locks the handle, so stopHeartbeat cannot clear the handler in the middle of a
                // tick.
                synchronized (WebSocketHandle.this) {
                    if (terminated || closing || heartbeatMessage == null) {
                        return;
                    }
                    // Before the socket opens the send is skipped, but the tick still reschedules.
                    if (open) {
                        sendText(heartbeatMessage);
                    }
                    // sendText cancels the handle, which stops the heartbeat, once the session is
                    // no longer usable.
                    if (heartbeatHandler != null) {
                        // Each tick posts the next one; stopHeartbeat removes the pending post.
                        heartbeatHandler.postDelayed(this, heartbeatIntervalMs);
                    }
                }
            }
        };

        private WebSocketHandle() {
        }

        /**
         * Synchronized with markOpen; a socket that arrives after termination is cancelled at
         * once.
         */
        private synchronized void bind(WebSocket webSocket) {
            this.webSocket = webSocket;
            if (terminated) {
                webSocket.cancel();
            }
        }

        /**
         * open stays false if termination happened before onOpen.
         */
        private synchronized void markOpen(WebSocket webSocket) {
            bind(webSocket);
            open = !terminated;
        }

        /**
         * Ignored after termination; once closing, sends are refused until the handle terminates.
         */
        private void markClosing() {
            if (terminated) {
                return;
            }
            closing = true;
            open = false;
            stopHeartbeat();
        }

        /**
         * The final state: heartbeat stopped and the handle untracked from the session manager.
         */
        private void markTerminated() {
            terminated = true;
            closing = false;
            open = false;
            stopHeartbeat();
            SdkSessionManager.getInstance().untrack(sessionCancellation);
        }

        /**
         * True only between open and the first sign of closing or termination.
         */
        public boolean isOpen() {
            return open && !closing && !terminated;
        }

        /**
         * Zero before a socket is bound.
         */
        public long queueSize() {
            WebSocket socket = webSocket;
            return socket == null ? 0L : socket.queueSize();
        }

        public boolean sendText(String text) {
            if (text == null) {
                LogTools.e("WebSocket 文本消息未发送：消息不能为空");
                return false;
            }
            WebSocket socket = webSocket;
            // Uses UTF-8 bytes for the queue limit; 1000 CJK characters count as 3000 bytes.
            long byteCount = text.getBytes(StandardCharsets.UTF_8).length;
            if (!canSend(socket, byteCount)) {
                return false;
            }
            logLongText("发送 WebSocket 文本 Body",
                    sanitizeJsonBodyForLog(text));
            // OkHttp's send returns false when it refuses the message, such as after close began.
            return socket.send(text);
        }

        public boolean sendBinary(byte[] bytes) {
            if (bytes == null) {
                LogTools.e("WebSocket 二进制消息未发送：消息不能为空");
                return false;
            }
            WebSocket socket = webSocket;
            if (!canSend(socket, bytes.length)) {
                return false;
            }
            LogTools.d("发送 WebSocket 二进制消息：字节数=" + bytes.length);
            return socket.send(ByteString.of(bytes));
        }

        /**
         * Checks in order: an unusable session cancels the whole handle, then open state, then the
         * queue limit.
         */
        private boolean canSend(WebSocket socket, long byteCount) {
            if (session != null && !SdkSessionManager.getInstance().isUsable(session)) {
                cancel();
                LogTools.w("WebSocket 消息已阻止：连接所属会话已经失效");
                return false;
            }
            if (socket == null || !isOpen()) {
                LogTools.w("WebSocket 消息未发送：连接尚未打开或已经关闭");
                return false;
            }
            // Written as a subtraction to avoid overflow. A queue of 1,000,000 with a 48,576-byte
            // message reaches exactly 1 MiB and passes; one more byte is refused. A message larger
            // than 1 MiB makes the right side negative and is always refused.
            if (byteCount < 0 || socket.queueSize() > MAX_WEB_SOCKET_QUEUE_BYTES - byteCount) {
                LogTools.e("WebSocket 消息未发送：待发送队列将超过 1 MiB 限制");
                return false;
            }
            return true;
        }

        /**
         * Returns false before a socket is bound or after termination.
         */
        public boolean close(int code, String reason) {
            WebSocket socket = webSocket;
            if (socket == null || terminated) {
                return false;
            }
            try {
                LogTools.i("主动关闭 WebSocket：关闭码=" + code);
                // OkHttp throws IllegalArgumentException for an invalid close code or a reason
                // longer than 123 UTF-8 bytes.
                boolean submitted = socket.close(code, reason == null ? "" : reason);
                // Only a submitted close moves the handle to closing; otherwise it stays as it
                // was.
                if (submitted) {
                    markClosing();
                }
                return submitted;
            } catch (IllegalArgumentException e) {
                LogTools.e("WebSocket 关闭失败：" + safeExceptionMessage(e));
                return false;
            }
        }

        /**
         * The socket is read before marking terminated, so it is still cancelled; calling this
         * before bind makes bind cancel the socket later.
         */
        public void cancel() {
            WebSocket socket = webSocket;
            markTerminated();
            if (socket != null) {
                LogTools.w("强制取消 WebSocket 连接");
                socket.cancel();
            }
        }

        /**
         * 启动应用层心跳，使用默认间隔。
         */
        public void startHeartbeat(String message) {
            startHeartbeat(message, DEFAULT_WEB_SOCKET_HEARTBEAT_INTERVAL_MS);
        }

        /**
         * 启动应用层心跳，按 intervalMillis 间隔发送。
         */
        public synchronized void startHeartbeat(
                String message,
                long intervalMillis) {
            if (message == null || message.trim().isEmpty()) {
                throw new IllegalArgumentException("WebSocket 心跳消息不能为空");
            }
            if (intervalMillis <= 0) {
                throw new IllegalArgumentException("WebSocket 心跳间隔必须大于 0");
            }
            // Stops any earlier heartbeat, so only one runnable is pending.
            stopHeartbeat();
            // Uses the main Handler, so heartbeat sends run on the main thread.
            this.heartbeatHandler = getMainHandler();
            this.heartbeatMessage = message;
            this.heartbeatIntervalMs = intervalMillis;
            // The first send happens after one interval, not immediately.
            heartbeatHandler.postDelayed(heartbeatRunnable, intervalMillis);
            LogTools.i("已启动 WebSocket 应用层心跳：间隔="
                    + intervalMillis + " 毫秒");
        }

        /**
         * Synchronized with the tick; a tick waiting on the lock then finds heartbeatMessage null
         * and returns.
         */
        public synchronized void stopHeartbeat() {
            if (heartbeatHandler != null) {
                heartbeatHandler.removeCallbacks(heartbeatRunnable);
            }
            heartbeatMessage = null;
            heartbeatHandler = null;
        }
    }

    /**
     * WebSocket 回调。
     */
    public static abstract class WebSocketCallback {
        /**
         * Every method is an empty default; calls arrive on the main thread, and only while the
         * handle's session snapshot is current.
         */
        public void onOpen(WebSocketHandle handle, HttpResponse response) {
        }

        public void onTextMessage(WebSocketHandle handle, String text) {
        }

        public void onBinaryMessage(WebSocketHandle handle, byte[] bytes) {
        }

        public void onClosing(WebSocketHandle handle, int code, String reason) {
        }

        public void onClosed(WebSocketHandle handle, int code, String reason) {
        }

        /**
         * response is null when there was no HTTP response, such as a connection error or a setup
         * failure in connectWebSocketInternal.
         */
        public void onFailure(WebSocketHandle handle, Exception exception, HttpResponse response) {
        }
    }

    /**
     * Counts bytes as the delegate body is written and reports upload progress.
     */
    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final UploadCallback callback;
        /**
         * Not final: executeHttpRequest assigns it after construction, before the call is
         * enqueued.
         */
        private SdkSessionManager.Snapshot session;

        private ProgressRequestBody(RequestBody delegate, UploadCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Read once per write; for a 1 MiB body the percent rises about every 10.5 KB, and
            // each rise may trigger a callback.
            final long totalBytes = contentLength();
            ForwardingSink progressSink = new ForwardingSink(sink) {
                private long uploadedBytes;
                private long lastNotifyTime;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Counted only after the write succeeds, so a failing write is not reported.
                    super.write(source, byteCount);
                    uploadedBytes += byteCount;
                    long now = SystemClock.elapsedRealtime();
                    int percent = calculatePercent(uploadedBytes, totalBytes);
                    if (shouldNotifyProgress(uploadedBytes, totalBytes, now,
                            lastNotifyTime, percent, lastPercent)) {
                        long currentBytes = uploadedBytes;
                        dispatchSessionCallback(session,
                                () -> callback.onProgress(currentBytes, totalBytes));
                        lastNotifyTime = now;
                        lastPercent = percent;
                    }
                }
            };
            // Buffers in front of the counting sink, so every delegate write passes through
            // write() above.
            BufferedSink progressBufferedSink = Okio.buffer(progressSink);
            delegate.writeTo(progressBufferedSink);
            // Flushing pushes the last buffered bytes through the counting sink before writeTo
            // returns.
            progressBufferedSink.flush();
        }
    }

    /**
     * 单个 multipart 文件字段。
     */
    public static final class FilePart {
        private final String fieldName;
        private final String uploadFileName;
        private final MediaType mediaType;
        private final File file;

        public FilePart(
                String fieldName,
                String uploadFileName,
                String mediaType,
                File file) {
            // Checks run at construction, so bad input throws IllegalArgumentException to the
            // caller instead of going through a callback; names are stored trimmed.
            this.fieldName = requireNonBlank(fieldName, "文件字段名");
            this.uploadFileName = requireNonBlank(uploadFileName, "上传文件名");
            this.mediaType = parseMediaType(mediaType);
            // The file must be a readable regular file now and is checked again when an upload is
            // prepared.
            this.file = requireReadableFile(file);
        }

        /**
         * 创建文件字段，上传文件名取自 File.getName()，字段名和 MediaType 由参数传入。
         */
        public FilePart(
                String fieldName,
                String mediaType,
                File file) {
            // A null file passes a null upload name, so the file-name check is the one that
            // throws.
            this(fieldName, file == null ? null : file.getName(), mediaType, file);
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getUploadFileName() {
            return uploadFileName;
        }

        /**
         * Returns the parsed type, "application/octet-stream" when none was given.
         */
        public String getMediaType() {
            return mediaType.toString();
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * 文件中的一个固定长度分片。字段名、文件名、媒体类型由使用方传入。
     */
    public static final class FileChunk {
        private final String fieldName;
        private final String uploadFileName;
        private final MediaType mediaType;
        private final File file;
        private final long offset;
        private final long byteCount;

        public FileChunk(
                String fieldName,
                String uploadFileName,
                String mediaType,
                File file,
                long offset,
                long byteCount) {
            this.fieldName = requireNonBlank(fieldName, "分片字段名");
            this.uploadFileName = requireNonBlank(uploadFileName, "上传文件名");
            this.mediaType = parseMediaType(mediaType);
            this.file = requireReadableFile(file);
            if (offset < 0) {
                throw new IllegalArgumentException("分片起始位置不能小于 0");
            }
            if (byteCount <= 0) {
                throw new IllegalArgumentException("分片长度必须大于 0");
            }
            // offset is checked first, so the difference below cannot go negative. A 1000-byte
            // file allows offset 900 with 100 bytes but refuses 101.
            if (offset > this.file.length() || byteCount > this.file.length() - offset) {
                throw new IllegalArgumentException("分片范围超出文件实际长度");
            }
            this.offset = offset;
            this.byteCount = byteCount;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getUploadFileName() {
            return uploadFileName;
        }

        public String getMediaType() {
            return mediaType.toString();
        }

        public File getFile() {
            return file;
        }

        public long getOffset() {
            return offset;
        }

        public long getByteCount() {
            return byteCount;
        }
    }

    /**
     * Streams exactly byteCount bytes from offset, opening the file again on each writeTo.
     */
    private static final class FileChunkRequestBody extends RequestBody {
        private final FileChunk chunk;

        private FileChunkRequestBody(FileChunk chunk) {
            this.chunk = chunk;
        }

        @Override
        public MediaType contentType() {
            return chunk.mediaType;
        }

        @Override
        public long contentLength() {
            // A known length lets the multipart body report its total, so upload percent can be
            // computed.
            return chunk.byteCount;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            byte[] buffer = new byte[STREAM_BUFFER_SIZE];
            long remaining = chunk.byteCount;
            try (RandomAccessFile inputFile = new RandomAccessFile(chunk.file, "r")) {
                inputFile.seek(chunk.offset);
                while (remaining > 0L) {
                    // The cast is in range because the minimum with the 8192-byte buffer fits in
                    // an int.
                    int requested = (int) Math.min(buffer.length, remaining);
                    int read = inputFile.read(buffer, 0, requested);
                    // The file shrank after the chunk was created, so fewer bytes remain than
                    // declared.
                    if (read == -1) {
                        throw new IOException("读取上传分片时文件提前结束");
                    }
                    sink.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }
    }

    /**
     * Holder class: the Handler is built on first access under JVM class-initialization locking.
     */
    private static final class MainHandlerHolder {
        private static final Handler INSTANCE = new Handler(Looper.getMainLooper());
    }

    /**
     * newBuilder shares the okhttp-utils client's connection pool and dispatcher while changing
     * its settings.
     */
    private static final class ApiClientHolder {
        private static final OkHttpClient INSTANCE = OkHttpUtils.getInstance().getOkHttpClient()
                .newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    // The interceptor binds the request again, and an IOException it throws fails
                    // the call.
                    Request request = chain.request();
                    SdkSessionManager sessionManager = SdkSessionManager.getInstance();
                    SdkSessionManager.Snapshot session = sessionManager.bindRequest(request);
                    Response response = chain.proceed(request);
                    // Only a 401 on a bound session is passed on here, before the body is read
                    // elsewhere.
                    if (session != null && response.code() == 401) {
                        sessionManager.handleHttpResponse(session, response.code(),
                                response.peekBody(1048576L).string());
                    }
                    return response;
                })
                .build();
    }

    private static final class ApiWebSocketListener extends WebSocketListener {
        private final WebSocketHandle handle;
        private final String url;
        private final WebSocketCallback callback;

        private ApiWebSocketListener(
                WebSocketHandle handle,
                String url,
                WebSocketCallback callback) {
            this.handle = handle;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // If the session changed between connect and open, the socket is cancelled and no open
            // callback is sent.
            if (handle.session != null
                    && !SdkSessionManager.getInstance().isCurrent(handle.session)) {
                webSocket.cancel();
                handle.markTerminated();
                return;
            }
            // Binds the same socket again and sets open unless the handle is already terminated.
            handle.markOpen(webSocket);
            // Body is null: only the handshake status and headers are reported.
            HttpResponse httpResponse = createHttpResponse(response, null, 0L);
            logApiResponse("WebSocket", url, httpResponse);
            dispatchSessionCallback(handle.session, () -> callback.onOpen(handle, httpResponse));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Messages the manager handles are neither logged nor delivered.
            if (SdkSessionManager.getInstance().handleServerMessage(handle.session, text)) {
                return;
            }
            logLongText("收到 WebSocket 文本 Body",
                    sanitizeJsonBodyForLog(text));
            dispatchSessionCallback(handle.session, () -> callback.onTextMessage(handle, text));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // A null payload becomes an empty array.
            byte[] value = bytes == null ? new byte[0] : bytes.toByteArray();
            LogTools.d("收到 WebSocket 二进制消息：字节数=" + value.length);
            dispatchSessionCallback(handle.session, () -> callback.onBinaryMessage(handle, value));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // The close reason is offered to the manager; its result is ignored and the callback
            // still runs.
            SdkSessionManager.getInstance().handleServerMessage(handle.session, reason);
            // The peer began closing, so sends are refused from here on.
            handle.markClosing();
            if (developmentMode) {
                LogTools.i("WebSocket 正在关闭：地址=" + formatUrlForLog(url)
                        + "，关闭码=" + code);
                logLongText("WebSocket 关闭原因", reason);
            } else {
                // Release mode logs only the reason's length.
                int reasonLength = reason == null ? 0 : reason.length();
                LogTools.i("WebSocket 正在关闭："
                        + "地址=" + formatUrlForLog(url)
                        + "，关闭码=" + code
                        + "，原因长度=" + reasonLength);
            }
            dispatchSessionCallback(handle.session, () -> callback.onClosing(handle, code, reason));
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            SdkSessionManager.getInstance().handleServerMessage(handle.session, reason);
            // The terminal step stops the heartbeat and untracks before the callback is posted.
            handle.markTerminated();
            if (developmentMode) {
                LogTools.i("WebSocket 已关闭：地址=" + formatUrlForLog(url)
                        + "，关闭码=" + code);
                logLongText("WebSocket 关闭原因", reason);
            } else {
                int reasonLength = reason == null ? 0 : reason.length();
                LogTools.i("WebSocket 已关闭："
                        + "地址=" + formatUrlForLog(url)
                        + "，关闭码=" + code
                        + "，原因长度=" + reasonLength);
            }
            dispatchSessionCallback(handle.session, () -> callback.onClosed(handle, code, reason));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            // Marked terminated first, so a send made from inside the callback is refused.
            handle.markTerminated();
            // A non-Exception Throwable, such as an Error, is wrapped in an IOException with it as
            // the cause.
            Exception exception = throwable instanceof Exception
                    ? (Exception) throwable
                    : new IOException("WebSocket 发生未知异常", throwable);
            HttpResponse httpResponse = null;
            if (response != null) {
                // This is the failed handshake response, such as a 401; it is read up to 4 MiB and
                // then closed.
                try (response) {
                    httpResponse = readHttpResponse(response);
                    logApiResponse("WebSocket", url, httpResponse);
                } catch (Exception readException) {
                    LogTools.w("读取 WebSocket 失败响应时发生异常：" + safeExceptionMessage(readException));
                }
            }
            logApiFailure("WebSocket", url, exception);
            if (httpResponse != null) {
                // The manager sees the handshake status and body, as it does for HTTP calls.
                SdkSessionManager.getInstance().handleHttpResponse(
                        handle.session, httpResponse.getStatusCode(), httpResponse.getBody());
            }
            HttpResponse finalResponse = httpResponse;
            dispatchSessionCallback(handle.session,
                    () -> callback.onFailure(handle, exception, finalResponse));
        }
    }

    /**
     * All requests and sockets share this one client instance.
     */
    private static OkHttpClient getApiClient() {
        return ApiClientHolder.INSTANCE;
    }

    /**
     * The session check runs on the main thread when the action executes, so a session replaced
     * while the action is queued drops it; a null session always runs.
     */
    private static void dispatchSessionCallback(
            SdkSessionManager.Snapshot session,
            Runnable action) {
        dispatchToMain(() -> {
            if (session == null || SdkSessionManager.getInstance().isCurrent(session)) {
                action.run();
            }
        });
    }

    /**
     * Notify on completion, after 100 ms, or when the whole percent rises. With a total of 1000,
     * reaching 1000 always notifies; with an unknown total of -1 the percent is -1, so only time
     * can trigger.
     */
    private static boolean shouldNotifyProgress(
            long currentBytes,
            long totalBytes,
            long now,
            long lastNotifyTime,
            int percent,
            int lastPercent) {
        return currentBytes == totalBytes
                || now - lastNotifyTime >= PROGRESS_NOTIFY_INTERVAL_MS
                || (percent >= 0 && percent > lastPercent);
    }
}

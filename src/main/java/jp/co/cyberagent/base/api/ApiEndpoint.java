/*
 * Runs HTTP calls against a root URL loaded once from the endpoint.properties resource. request
 * only builds an ApiCall, and ApiCall.execute comes back to execute. execute opens the connection,
 * sends the headers and a JSON body, and turns the reply into an Either. A non-2xx status becomes
 * an ApiException with the server's error code, and an IOException becomes 503 "api.io.exception".
 * The constructor installs a WebViewCookieHandler as the process-wide CookieHandler unless one is
 * already installed.
 */
package jp.co.cyberagent.base.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * HTTP calls to the server at the root URL of endpoint.properties, JSON in and out. Cookies live in
 * WebView's CookieManager.
 */
public class ApiEndpoint {
    /**
     * Read once at class load and shared by every instance. Call paths such as "parrot/..." are
     * appended to it directly, so it must end with a slash.
     */
    private static final String ROOT = loadRoot();

    private final ObjectParser mParser = new JsonObjectParser();

    public ApiEndpoint() {
        // Checked first, so constructing many endpoints installs the handler only once.
        if (!(CookieHandler.getDefault() instanceof WebViewCookieHandler)) {
            CookieHandler.setDefault(new WebViewCookieHandler());
        }
    }

    private static String loadRoot() {
        Properties settings = new Properties();
        try (InputStream in = ApiEndpoint.class.getResourceAsStream("endpoint.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("endpoint.properties is unreadable", e);
        }
        return settings.getProperty("root");
    }

    /**
     * A call to path under the root URL; body, if any, goes as JSON, and the reply is parsed into
     * type (Void takes no reply).
     */
    public <T> ApiCall<T> request(String method, String path, Object body, Class<T> type) {
        return new ApiCall<>(this, method, path, body, type);
    }

    @SuppressWarnings("unchecked")
    <T> Either<T, ApiException> execute(ApiCall<T> call) {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(ROOT + call.path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(call.method);
            // Ten seconds each to connect and to read; a timeout is an IOException and so ends as
            // a 503 result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            for (Map.Entry<String, String> header : call.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (call.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(JsonUtil.toJson(call.body).getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 is an error. For example, 404 gives 404/100 = 4, so the
            // error stream's code is read.
            if (status / 100 != 2) {
                return Either.left(new ApiException(status, errorCode(read(connection.getErrorStream())), url.getHost()));
            }
            String reply = read(connection.getInputStream());
            // A Void call still reads the reply but ignores it and resolves with Async.VOID.
            if (call.type == Void.class) {
                return Either.right((T) Async.VOID);
            }
            return Either.right(mParser.parse(reply, call.type));
        } catch (IOException e) {
            // No reply, or one that doesn't parse: a server error, never a client error.
            return Either.left(new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "api.io.exception",
                    url == null ? ROOT : url.getHost(), e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The "code" of an error reply such as {"code":"api.expired"}.
     */
    private static String errorCode(String reply) {
        // Falls back to "api.error" when the body maps to no map or has no code, or when parsing
        // throws IOException.
        try {
            Map<?, ?> error = JsonUtil.toObject(reply, Map.class);
            if (error != null && error.get("code") != null) {
                return error.get("code").toString();
            }
        } catch (IOException ignored) {
        }
        return "api.error";
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can be null when the server sent no error body; that case reads as empty.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

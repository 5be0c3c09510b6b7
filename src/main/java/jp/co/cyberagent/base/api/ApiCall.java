package jp.co.cyberagent.base.api;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Either;

/**
 * One HTTP call of an ApiEndpoint, run when executed: the parsed reply or an ApiException.
 */
public class ApiCall<T> {
    final ApiEndpoint endpoint;
    final String method;
    final String path;
    final Object body;
    final Class<T> type;
    final Map<String, String> headers = new LinkedHashMap<>();

    ApiCall(ApiEndpoint endpoint, String method, String path, Object body, Class<T> type) {
        this.endpoint = endpoint;
        this.method = method;
        this.path = path;
        this.body = body;
        this.type = type;
    }

    public ApiCall<T> header(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * Runs the call in the calling thread.
     */
    public Either<T, ApiException> execute() {
        return endpoint.execute(this);
    }

    /**
     * Runs the call off the calling thread; a null callback drops the outcome.
     */
    public void executeAsync(Callback<T, ApiException> callback) {
        ApiAsync.when(this).done(callback);
    }
}

/*
 * Adapts an ApiCall into an Async: the callable runs execute, and the Either it returns, the reply
 * or an ApiException, becomes the Async's outcome.
 */
package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AsyncCallable;

public final class ApiAsync {

    private ApiAsync() {
    }

    public static <T> Async<T, ApiException> when(final ApiCall<T> call) {
        return Async.when(new AsyncCallable<T, ApiException>() {
            @Override
            public Either<T, ApiException> call() {
                return call.execute();
            }
        });
    }
}

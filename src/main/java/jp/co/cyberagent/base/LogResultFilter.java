/*
 * Settles the outcome of a log send into a new Async. Results pass through unchanged when there is
 * no error, a client error is logged and treated as success, and any other error is rejected.
 */
package jp.co.cyberagent.base;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.util.BLog;

class LogResultFilter implements BiFilter<List<LogResultWrapper>, ApiException, Async<List<LogResultWrapper>, ApiException>> {

	final AbstractLogClient client;

	LogResultFilter(final AbstractLogClient client) {
		this.client = client;
	}

	@Override
	public Async<List<LogResultWrapper>, ApiException> filter(final List<LogResultWrapper> results, final ApiException error) {
		return resolveResult(results, error);
	}

	public Async<List<LogResultWrapper>, ApiException> resolveResult(final List<LogResultWrapper> results, final ApiException error) {

		if (error != null) {
			// クライアントエラーは成功として処理
			if (error.isClientError()) {
				BLog.v(AbstractLogClient.TAG, "Client error: { code=%s, status=%s, message=\"%s\", domainId=\"%s\" }",
					error.getCode(), error.getStatus(), error.getMessage(), error.getDomainId());
				// The results are replaced by an empty list here, so callers see a success that
				// carries no wrappers.
				return Async.resolve(Collections.<LogResultWrapper>emptyList());
			}
			// それ以外のエラーは reject する
			else {
				return Async.reject(error);
			}
		} else {
			// With no error the results pass through as given, including a null list.
			return Async.resolve(results);
		}
	}
}

/*
 * Sends a batch of stored logs through the client's mineCall and carries the same list forward in
 * the returned Async.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;

class SendLogsFilter implements AsyncFilter<List, List<LogResultWrapper>, ApiException> {

	final AbstractLogClient client;

	SendLogsFilter(final AbstractLogClient client) {
		this.client = client;
	}

    @Override
    public Async<List<LogResultWrapper>, ApiException> filter(@NonNull final List logs) {
        return sendLogs(logs);
    }

    public Async<List<LogResultWrapper>, ApiException> sendLogs(@NonNull final List logs) {

		// An empty batch makes no call and resolves at once with the empty list itself.
		if (logs.size() == 0) {
			return Async.resolve((List<LogResultWrapper>) logs);
		}

		// The value chained after the call is the input list wrapped by Async.when, not a value
		// built from the API response.
		return ApiAsync.when(client.mineCall(logs)).then(Async.when((List<LogResultWrapper>) logs));
	}
}

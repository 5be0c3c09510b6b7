package jp.co.cyberagent.base;

import java.util.List;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.api.ApiEndpoint;

/**
 * Mine's log server.
 */
class MineApi extends ApiEndpoint {

	/**
	 * Sends a batch of logs of one table.
	 */
	ApiCall<Void> sendLogs(final String mineId, final String table, final List<Object> logs) {
		return request("POST", "mine/" + mineId + "/" + table, logs, Void.class);
	}
}

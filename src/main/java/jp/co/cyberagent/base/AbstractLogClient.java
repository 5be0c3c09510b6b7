package jp.co.cyberagent.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.db.DaoEntity;

/**
 * A task that stores its logs, then sends every stored log of its table and deletes what was sent.
 */
public abstract class AbstractLogClient<T extends DaoEntity> {
	static final String TAG = AbstractLogClient.class.getSimpleName();

	final Mine mine;
	final MineApi mineApi;
	final AsyncDaoAdapter<T> store;
	final String table;
	final List<T> logs;

	AbstractLogClient(final Mine mine, final MineApi mineApi, final AsyncDaoAdapter<T> store, final String table, final List<T> logs) {
		this.mine = mine;
		this.mineApi = mineApi;
		this.store = store;
		this.table = table;
		this.logs = logs;
	}

	/**
	 * What the server is sent of one log.
	 */
	Object toPayload(final T log) {
		return log;
	}

	@SuppressWarnings("unchecked")
	ApiCall<Void> mineCall(final List<LogResultWrapper> rows) {
		final List<Object> payload = new ArrayList<>();
		for (LogResultWrapper row : rows) {
			payload.add(toPayload((T) row.entity));
		}
		return mineApi.sendLogs(mine.mMineId, table, payload);
	}

	/**
	 * Resolves true once the stored logs were sent (or refused as a client error); rejects, and
	 * keeps them for the next request, when they could not be sent.
	 */
	public Async<Boolean, ApiException> request() {
		return store.insert(logs)
				.then(new AsyncFilter<Void, LinkedHashMap<Long, T>, ApiException>() {
					@Override
					public Async<LinkedHashMap<Long, T>, ApiException> filter(final Void stored) {
						return store.readAll();
					}
				})
				.then(new Filter<LinkedHashMap<Long, T>, List>() {
					@Override
					public List filter(final LinkedHashMap<Long, T> rows) {
						final List<LogResultWrapper> wrappers = new ArrayList<>();
						for (Map.Entry<Long, T> row : rows.entrySet()) {
							wrappers.add(new LogResultWrapper(row.getKey(), row.getValue()));
						}
						return wrappers;
					}
				})
				.then(new SendLogsFilter(this))
				.then(new LogResultFilter(this))
				.then(new AsyncFilter<List<LogResultWrapper>, Void, ApiException>() {
					@Override
					public Async<Void, ApiException> filter(final List<LogResultWrapper> sent) {
						final List<Long> rowIds = new ArrayList<>();
						for (LogResultWrapper row : sent) {
							rowIds.add(row.id);
						}
						return store.delete(rowIds);
					}
				})
				.then(Async.<Void, Boolean>when(true));
	}
}

package jp.co.cyberagent.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Consumer;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.db.DaoEntity;

/**
 * A task that stores its logs, then sends every stored log of its table and deletes what was sent.
 * Requests of one table run one at a time, so overlapping ones don't send the same rows.
 */
public abstract class AbstractLogClient<T extends DaoEntity> {
	static final String TAG = AbstractLogClient.class.getSimpleName();
	private static final Map<String, Semaphore> SENDING = new HashMap<>();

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
		final Semaphore sending;
		synchronized (SENDING) {
			if (!SENDING.containsKey(table)) {
				SENDING.put(table, new Semaphore(1));
			}
			sending = SENDING.get(table);
		}
		return Async.<ApiException>resolveVoid()
				.then(new Consumer<Void>() {
					@Override
					public void consume(final Void aVoid) {
						sending.acquireUninterruptibly();
					}
				})
				.then(new AsyncFilter<Void, Void, ApiException>() {
					@Override
					public Async<Void, ApiException> filter(final Void locked) {
						return store.insert(logs);
					}
				})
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
				.then(Async.<Void, Boolean>when(true))
				.then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
					@Override
					public Async<Boolean, ApiException> filter(final Boolean sent, final ApiException error) {
						sending.release();
						return error == null ? Async.<Boolean, ApiException>resolve(sent) : Async.<Boolean, ApiException>reject(error);
					}
				});
	}
}

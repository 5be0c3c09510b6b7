package jp.co.cyberagent.base;

import java.util.Collections;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.MapMineLog;

/**
 * Stores and sends one free-form log; the server gets its map.
 */
public class MineLogTask extends AbstractLogClient<MapMineLog> {

	MineLogTask(final Mine mine, final MineApi mineApi, final AsyncDaoAdapter<MapMineLog> store, final MapMineLog log) {
		super(mine, mineApi, store, "simple_mine_log", Collections.singletonList(log));
	}

	@Override
	Object toPayload(final MapMineLog log) {
		return log.map;
	}
}

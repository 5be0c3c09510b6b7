package jp.co.cyberagent.base;

import java.util.List;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.ActionLog;

/**
 * Stores and sends the action logs of one ActionLogBuilder.
 */
public class ActionLogTask extends AbstractLogClient<ActionLog> {

	ActionLogTask(final Mine mine, final MineApi mineApi, final AsyncDaoAdapter<ActionLog> store, final List<ActionLog> logs) {
		super(mine, mineApi, store, "mine_logs", logs);
	}
}

package jp.co.cyberagent.base;

import jp.co.cyberagent.base.db.DaoEntity;

/**
 * One stored log: its row id and the log.
 */
class LogResultWrapper {
	final long id;
	final DaoEntity entity;

	LogResultWrapper(final long id, final DaoEntity entity) {
		this.id = id;
		this.entity = entity;
	}
}

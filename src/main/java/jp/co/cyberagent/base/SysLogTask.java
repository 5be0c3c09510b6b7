/*
 * Hands a single sys log to AbstractLogClient as a one-element list, with the table name
 * "sys_logs".
 */
package jp.co.cyberagent.base;

import java.util.Collections;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.SysLog;

/**
 * Stores and sends one sys log.
 */
public class SysLogTask extends AbstractLogClient<SysLog> {

	SysLogTask(final Mine mine, final MineApi mineApi, final AsyncDaoAdapter<SysLog> sysLogStore, final SysLog sysLog) {
		super(mine, mineApi, sysLogStore, "sys_logs", Collections.singletonList(sysLog));
	}
}

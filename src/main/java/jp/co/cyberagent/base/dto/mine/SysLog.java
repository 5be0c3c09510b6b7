/*
 * A single Mine system log entry: flat string fields plus a free-form contents map. It is storable
 * as a DaoEntity and printed as JSON through Loggable.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

import jp.co.cyberagent.base.db.DaoEntity;
import jp.co.cyberagent.base.dto.Loggable;

public class SysLog extends Loggable implements DaoEntity {
	public String uuid;

	public String time;

	public String level;

	public String application_id;

	public String mine_id;

	public String action_type;

	public String device_id;

	public String user_token;

	public String client_ip;

	public Map<String, Object> contents;
}

/*
 * A single Mine action log entry, storable as a DaoEntity and printed as JSON through Loggable.
 * Client, user, user attribute and page start as empty objects, so callers can set nested fields
 * directly. contents, id_space and categories stay null until set.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.db.DaoEntity;
import jp.co.cyberagent.base.dto.Loggable;

public class ActionLog extends Loggable implements DaoEntity {
	public String uuid;

	public String mine_id;

	public String action_type;

	public String time;

	public String platform;

	public String[] id_space;

	public String schema;

	public Client client = new Client();

	public User user = new User();

	public Page page = new Page();

	public Map<String, Object> contents;

	public static class Client {
		public String ad_id;

		public String device_id;

		public String device_model;

		public String ip;

		public String os;

		public String os_version;

		public String useragent;

		public String session_id;
	}

	public static class User {
		public String as_user_id;

		public String np_user_id;

		public Attribute attribute = new Attribute();

		/**
		 * A primitive, so it is false until set and never null.
		 */
		public boolean active_user;
	}

	public static class Attribute {
		public String service_user_id;
	}

	public static class Page {
		public List<String> categories;

		/**
		 * Starts as the empty string, unlike the other page fields, which start null.
		 */
		public String page_id = "";

		public String url;

		public String cookie;

		public String inflow_id;

		public String referrer;
	}
}

/*
 * Collects the fields of an action log through chained setters. build then turns them into one
 * ActionLog per added page id, or into one log with an empty page id when no page id was added.
 * The logs go to a new ActionLogTask together with the Mine, the store and the MineApi that this
 * builder made. Each log's UUID, time, addresses and Mine settings values are read when build
 * runs, not when the setters are called.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * Builds the task that stores and sends action logs: one per page id, or one without a page id.
 */
public class ActionLogBuilder {

	public static final Integer ACTIVE_USER_TRUE = 1;

	public static final Integer ACTIVE_USER_FALSE = 0;

	private final Mine mine;

	private final AsyncDaoAdapter<ActionLog> store;

	private final MineApi mineApi = new MineApi();

	private String actionType;

	private String version;

	private String serviceUserId;

	private Map<String, Object> contents;

	private boolean activeUser;

	private List<String> pageCategories;

	/**
	 * Kept in the order added and never deduplicated, so adding the same id twice gives two logs.
	 */
	private final List<String> pageIds = new ArrayList<>();

	ActionLogBuilder(final Mine mine, final AsyncDaoAdapter<ActionLog> store) {
		this.mine = mine;
		this.store = store;
	}

	public ActionLogBuilder actionType(@NonNull final String actionType) {
		this.actionType = actionType;
		return this;
	}

	/**
	 * The version of the log's schema.
	 */
	public ActionLogBuilder version(@NonNull final String version) {
		this.version = version;
		return this;
	}

	public ActionLogBuilder serviceUserId(final String serviceUserId) {
		this.serviceUserId = serviceUserId;
		return this;
	}

	public ActionLogBuilder contents(@NonNull final Map<String, Object> contents) {
		this.contents = contents;
		return this;
	}

	public ActionLogBuilder activeUser(final boolean activeUser) {
		this.activeUser = activeUser;
		return this;
	}

	public ActionLogBuilder pageCategories(@NonNull final List<String> pageCategories) {
		this.pageCategories = pageCategories;
		return this;
	}

	/**
	 * Adds a page id; each one gets its own log.
	 */
	public ActionLogBuilder pageId(@NonNull final String pageId) {
		pageIds.add(pageId);
		return this;
	}

	public ActionLogTask build() {
		final List<ActionLog> logs = new ArrayList<>();
		// Example: with no pageId calls, build gives one log whose page_id is ""; after
		// pageId("a").pageId("b"), it gives two logs, "a" then "b", and no empty one.
		if (pageIds.isEmpty()) {
			logs.add(newActionLog(""));
		}
		for (String pageId : pageIds) {
			logs.add(newActionLog(pageId));
		}
		// Every log of one build holds the same contents map and pageCategories list objects,
		// because only the references are assigned.
		return new ActionLogTask(mine, mineApi, store, logs);
	}

	private ActionLog newActionLog(final String pageId) {
		final BaseSettings settings = mine.getSettings();
		final ActionLog log = new ActionLog();
		// Each log gets its own UUID and timestamp, even within one build.
		log.uuid = UUID.randomUUID().toString();
		log.time = DateUtil.format(new Date());
		log.mine_id = mine.mMineId;
		log.platform = "native";
		log.action_type = actionType;
		log.schema = version;
		log.user.as_user_id = settings.getLoginDekaUserId();
		// Without a Deka user id the id space is just "np"; with one it is "np" and "as".
		log.id_space = log.user.as_user_id == null ? new String[]{"np"} : new String[]{"np", "as"};
		// Passing every kind in enum order tries IPv4 before IPv6; the result is null when no
		// interface qualifies.
		log.client.ip = ClientIpSelector.select(ClientIpSelector.ClientIpKind.values());
		log.client.os = "Android";
		log.client.os_version = android.os.Build.VERSION.RELEASE;
		log.client.device_model = android.os.Build.MODEL;
		log.client.device_id = settings.getParrotDeviceId();
		log.client.ad_id = settings.mAdvertisingId;
		log.client.useragent = settings.mUserAgent;
		log.user.attribute.service_user_id = serviceUserId;
		log.user.active_user = activeUser;
		log.page.categories = pageCategories;
		log.page.page_id = pageId;
		log.contents = contents;
		return log;
	}
}

/*
 * Builds a SysLogTask that carries a single SysLog record. Optional chained setters collect action
 * type, user token, application id and contents. build then stamps a random UUID, the current
 * formatted time, the fixed "info" level, the mine id, the Parrot device id from Mine settings and
 * a selected client IP. The task receives the Mine, a MineApi made by the constructor and the DAO
 * adapter. Calling build twice gives two records with different UUIDs and times that share those
 * three collaborators.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * sys_logsを保存用のタスクを作成するBuilderです。
 */
public class SysLogBuilder {

	private static final String TAG = SysLogBuilder.class.getCanonicalName();
	private static final SysLog[] EMPTY_LOG = new SysLog[0];
	/**
	 * Every record built here gets this level.
	 */
	private static final String LEVEL = "info";

	private String mineId;

	private Mine mine;

	@SuppressWarnings("UnusedDeclaration")
	private String actionType;

	@SuppressWarnings("UnusedDeclaration")
	private String userToken;

	@SuppressWarnings("UnusedDeclaration")
	private String applicationId;

	@SuppressWarnings("UnusedDeclaration")
	private Map<String, Object> contents;

	private MineApi mMineApi;
	private AsyncDaoAdapter<SysLog> mAsyncDaoAdapter;

	public SysLogBuilder(Mine mine, String mineId, AsyncDaoAdapter<SysLog> asyncDaoAdapter) {
		this.mine = mine;
		this.mineId = mineId;
		this.mAsyncDaoAdapter = asyncDaoAdapter;
		// One MineApi per builder, shared by every task it builds.
		this.mMineApi = new MineApi();
	}

	@SuppressWarnings("UnusedDeclaration")
	public SysLogBuilder actionType(@NonNull String actionType) {
		this.actionType = actionType;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	public SysLogBuilder userToken(@NonNull String userToken) {
		this.userToken = userToken;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	public SysLogBuilder applicationId(@NonNull String applicationId) {
		this.applicationId = applicationId;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	public SysLogBuilder contents(@NonNull Map<String, Object> contents) {
		this.contents = contents;
		return this;
	}

	public SysLogTask build() {
		// Setters not called leave their fields null, and those nulls are copied into the record
		// as they are.
		SysLog sysLog = newSysLog(applicationId, actionType, userToken, contents);
		return new SysLogTask(this.mine, this.mMineApi, this.mAsyncDaoAdapter, sysLog);
	}

	private SysLog newSysLog(
			@NonNull String application_id,
			@NonNull String action_type,
			@NonNull String user_token,
			@NonNull Map<String, Object> contents) {
		SysLog sys_log = new SysLog();
		// A fresh random UUID per record, so repeated builds never share an id.
		sys_log.uuid = UUID.randomUUID().toString();
		sys_log.time = DateUtil.format(new Date());
		sys_log.level = LEVEL;
		sys_log.application_id = application_id;
		sys_log.mine_id = this.mineId;
		sys_log.action_type = action_type;
		// A missing device id is stored as an empty string rather than null.
		sys_log.device_id = this.mine.getSettings().getParrotDeviceId() == null ? "" : this.mine.getSettings().getParrotDeviceId();
		sys_log.user_token = user_token;
		// Picks the client IP from all ClientIpKind values, as ParrotBase does for its logs.
		sys_log.client_ip = ClientIpSelector.select(ClientIpSelector.ClientIpKind.values());
		sys_log.contents = contents;
		return sys_log;
	}

}

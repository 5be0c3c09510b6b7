/*
 * Mine plugin wiring: onCreate opens three async stores, one for each log table (action logs, sys
 * logs and free-form logs). Each add method then hands the plugin and the matching store to a new
 * builder. The store fields stay null until onCreate runs, so builders made before it get a null
 * store.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.dto.mine.SysLog;

/**
 * Mine plugin: usage logs, stored in SQLite and sent to Mine's log server.
 */
public class Mine extends Plugin {

	/**
	 * Only the sys log builder is handed this id directly; the action and free-form builders get
	 * the plugin itself.
	 */
	final String mMineId;

	private AsyncDaoAdapter<ActionLog> mActionLogStore;

	private AsyncDaoAdapter<SysLog> mSysLogStore;

	private AsyncDaoAdapter<MapMineLog> mSimpleLogStore;

	private Mine(final String mineId) {
		mMineId = mineId;
	}

	@NonNull
	public static Mine create(@NonNull final String mineId) {
		return new Mine(mineId);
	}

	@NonNull
	public static Mine to() {
		return getPlugin(Mine.class);
	}

	@Override
	protected void onCreate(final Context context, final Base base) {
		mActionLogStore = new AsyncDaoAdapter<>(new MineLogTable(context));
		mSysLogStore = new AsyncDaoAdapter<>(new SysLogTable(context));
		mSimpleLogStore = new AsyncDaoAdapter<>(new SimpleMineLogTable(context));
	}

	@NonNull
	public ActionLogBuilder addActionLog() {
		return new ActionLogBuilder(this, mActionLogStore);
	}

	@NonNull
	public SysLogBuilder addSysLog() {
		return new SysLogBuilder(this, mMineId, mSysLogStore);
	}

	/**
	 * The free-form log store, for an app's own MineLogParamsBuilder subclass.
	 */
	public AsyncDaoAdapter<MapMineLog> getSimpleLogStore() {
		// Null until onCreate has run.
		return mSimpleLogStore;
	}

	@NonNull
	public MineLogParamsBuilder addMineLog() {
		return new MineLogParamsBuilder(this, mSimpleLogStore);
	}
}

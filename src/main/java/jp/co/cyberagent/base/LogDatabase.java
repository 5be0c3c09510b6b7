package jp.co.cyberagent.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.db.DaoCursor;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * The SQLite database of Mine's logs, one table per kind of log.
 */
class LogDatabase extends SQLiteOpenHelper {
	private static final String NAME = "jp.co.cyberagent.base.logs.db";
	private static final int VERSION = 1;

	private static LogDatabase sInstance;

	private final Context mContext;

	private LogDatabase(Context context) {
		super(context, NAME, null, VERSION);
		mContext = context;
	}

	/**
	 * One database for the application context of this process.
	 */
	static synchronized LogDatabase getInstance(Context context) {
		final Context application = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new LogDatabase(application);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MineLogTable.CREATE_TABLE_SQL);
		db.execSQL(SysLogTable.CREATE_TABLE_SQL);
		db.execSQL(SimpleMineLogTable.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The JSON text of column as cls: null for NULL, producer's value for text that doesn't parse.
	 */
	<T> T readJson(DaoCursor cursor, String column, Class<T> cls, Producer<T> producer) {
		final String json = cursor.getString(column);
		if (json == null) {
			return null;
		}
		try {
			return JsonUtil.toObject(json, cls);
		} catch (IOException e) {
			return producer.produce();
		}
	}
}

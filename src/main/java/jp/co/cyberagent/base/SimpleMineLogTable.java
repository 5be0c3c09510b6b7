/*
 * Stores each MapMineLog as one row in simple_mine_log, whose only column holds the log's map as
 * JSON text. toMap encodes the map with JsonUtil, and fromCursor decodes it through readJson on
 * LogDatabase using a producer that creates an empty HashMap.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.db.AbstractDao;
import jp.co.cyberagent.base.db.DaoCursor;
import jp.co.cyberagent.base.db.DaoEntity;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * SQLite Table class for SimpleMineLog
 */
public class SimpleMineLogTable extends AbstractDao {
	static final String CREATE_TABLE_SQL = createTableSql("simple_mine_log", "map TEXT");

    @Override
    protected HashMap serialize(DaoEntity obj) {
        // Any DaoEntity other than a MapMineLog fails this cast with ClassCastException.
        return toMap((MapMineLog) obj);
    }

    @Override
    protected DaoEntity deserialize(DaoCursor cur) {
        return fromCursor(cur);
    }

	SimpleMineLogTable(Context context) {
        super(LogDatabase.getInstance(context));
	}

	@Override
	protected String getTableName() {
		return "simple_mine_log";
	}

	protected HashMap<String, Object> toMap(MapMineLog log) {
		HashMap<String, Object> hash = new HashMap<>();

		hash.put("map", JsonUtil.toJson(log.map));

		return hash;
	}

	protected MapMineLog fromCursor(DaoCursor cursor) {
		MapMineLog log = new MapMineLog();

		log.map = getStore().readJson(cursor, "map", Map.class, new SimpleMineLogMapProducer(this));

		return log;
	}

    private LogDatabase getStore() {
        // Casts the inherited database back to LogDatabase, the type passed to the constructor, to
        // reach readJson.
        return (LogDatabase) database;
    }
}

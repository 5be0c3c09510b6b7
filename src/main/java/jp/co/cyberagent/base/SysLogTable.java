/*
 * Maps SysLog objects to and from rows of the sys_logs table in LogDatabase. Every field is a
 * plain string column copied one to one, except contents: toMap writes it as JSON, and fromCursor
 * decodes it through readJson with a producer that creates an empty HashMap.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.db.AbstractDao;
import jp.co.cyberagent.base.db.DaoCursor;
import jp.co.cyberagent.base.db.DaoEntity;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.JsonUtil;

/// package private
class SysLogTable extends AbstractDao {
    /**
     * Column names must stay in step with the keys written by toMap and the names read in
     * fromCursor; all are TEXT.
     */
    static final String CREATE_TABLE_SQL = createTableSql("sys_logs", "" +
            "time TEXT," +
            "level TEXT," +
            "application_id TEXT," +
            "mine_id TEXT," +
            "action_type TEXT," +
            "device_id TEXT," +
            "user_token TEXT," +
            "client_ip TEXT," +
            "contents TEXT");

    @NonNull
    @Override
    protected HashMap serialize(DaoEntity obj) {
        // Any DaoEntity other than a SysLog fails this cast with ClassCastException.
        return toMap((SysLog) obj);
    }

    @NonNull
    @Override
    protected DaoEntity deserialize(DaoCursor cur) {
        return fromCursor(cur);
    }

    SysLogTable(Context context) {
        // getStore later casts the inherited database field back to LogDatabase to reach readJson.
        super(LogDatabase.getInstance(context));
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "sys_logs";
    }

    @NonNull
    protected HashMap<String, Object> toMap(SysLog log) {
        HashMap<String, Object> hash = new HashMap<>();

        hash.put("time", log.time);
        hash.put("level", log.level);
        hash.put("application_id", log.application_id);
        hash.put("mine_id", log.mine_id);
        hash.put("action_type", log.action_type);
        hash.put("device_id", log.device_id);
        hash.put("user_token", log.user_token);
        hash.put("client_ip", log.client_ip);

        hash.put("contents", JsonUtil.toJson(log.contents));

        return hash;
    }

    @NonNull
    protected SysLog fromCursor(DaoCursor cursor) {
        SysLog log = new SysLog();

        log.time = cursor.getString("time");
        log.level = cursor.getString("level");
        log.application_id = cursor.getString("application_id");
        log.mine_id = cursor.getString("mine_id");
        log.action_type = cursor.getString("action_type");
        log.device_id = cursor.getString("device_id");
        log.user_token = cursor.getString("user_token");
        log.client_ip = cursor.getString("client_ip");

        // A new SysLogContentsProducer bound to this table is created for every row read.
        log.contents = getStore().readJson(cursor, "contents", Map.class, new SysLogContentsProducer(this));

        return log;
    }

    private LogDatabase getStore() {
        return (LogDatabase) database;
    }
}

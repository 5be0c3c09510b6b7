/*
 * Maps ActionLog objects to and from rows of the mine_logs table in LogDatabase. serialize
 * flattens the nested client, user and page fields into one column each, storing id_space and
 * contents as JSON text. deserialize rebuilds an ActionLog from a cursor, decoding the JSON
 * columns through readJson with small producer objects. On the way back, page is set to null when
 * none of its columns hold a value, and user.attribute is set to null when its column is null.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.db.AbstractDao;
import jp.co.cyberagent.base.db.DaoCursor;
import jp.co.cyberagent.base.db.DaoEntity;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.util.JsonUtil;

/// package private
class MineLogTable extends AbstractDao {
    /**
     * Every column is TEXT and must stay in step with the keys written by toMap and read by
     * fromCursor; user_active_user holds one of the ActionLogBuilder constants.
     */
    static final String CREATE_TABLE_SQL = createTableSql("mine_logs", "" +
            "uuid TEXT," +
            "mine_id TEXT," +
            "action_type TEXT," +
            "client_ad_id TEXT," +
            "client_device_id TEXT," +
            "client_device_model TEXT," +
            "client_ip TEXT," +
            "client_os TEXT," +
            "client_os_version TEXT," +
            "client_useragent TEXT," +
            "client_session_id TEXT," +
            "time TEXT," +
            "platform TEXT," +
            "id_space TEXT," +
            "schema TEXT," +
            "user_as_user_id TEXT," +
            "user_np_user_id TEXT," +
            "user_attribute_service_user_id TEXT," +
            "user_active_user TEXT," +
            "page_categories TEXT," +
            "page_page_id TEXT," +
            "page_url TEXT," +
            "page_cookie TEXT," +
            "page_inflow_id TEXT," +
            "page_referrer TEXT," +
            "contents TEXT");

    @NonNull
    @Override
    protected HashMap serialize(DaoEntity obj) {
        // Any DaoEntity other than an ActionLog fails this cast with ClassCastException.
        return toMap((ActionLog) obj);
    }

    @NonNull
    @Override
    protected DaoEntity deserialize(DaoCursor cur) {
        return fromCursor(cur);
    }

    MineLogTable(Context context) {
        // getStore later casts the inherited database field back to LogDatabase to reach readJson.
        super(LogDatabase.getInstance(context));
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "mine_logs";
    }

    @NonNull
    protected HashMap<String, Object> toMap(ActionLog log) {
        HashMap<String, Object> hash = new HashMap<>();

        // client, user, user.attribute and page are dereferenced directly, so all of them must be
        // non-null when serializing.
        hash.put("action_type", log.action_type);
        hash.put("client_ad_id", log.client.ad_id);
        hash.put("client_device_id", log.client.device_id);
        hash.put("client_device_model", log.client.device_model);
        hash.put("client_ip", log.client.ip);
        hash.put("client_os", log.client.os);
        hash.put("client_os_version", log.client.os_version);
        hash.put("client_useragent", log.client.useragent);
        hash.put("client_session_id", log.client.session_id);
        hash.put("platform", log.platform);
        // Stored as JSON text and decoded with readJson in fromCursor.
        hash.put("id_space", JsonUtil.toJson(log.id_space));
        hash.put("user_as_user_id", log.user.as_user_id);
        hash.put("user_np_user_id", log.user.np_user_id);
        hash.put("user_attribute_service_user_id", log.user.attribute.service_user_id);
        // The boolean is stored as one of two ActionLogBuilder constants; fromCursor compares the
        // column's int with ACTIVE_USER_TRUE.intValue() to turn it back into a boolean.
        hash.put("user_active_user", log.user.active_user ? ActionLogBuilder.ACTIVE_USER_TRUE : ActionLogBuilder.ACTIVE_USER_FALSE);
        hash.put("mine_id", log.mine_id);
        hash.put("time", log.time);
        hash.put("schema", log.schema);
        hash.put("uuid", log.uuid);
        hash.put("page_categories", log.page.categories);
        hash.put("page_page_id", log.page.page_id);
        hash.put("page_url", log.page.url);
        hash.put("page_cookie", log.page.cookie);
        hash.put("page_inflow_id", log.page.inflow_id);
        hash.put("page_referrer", log.page.referrer);

        hash.put("contents", JsonUtil.toJson(log.contents));

        return hash;
    }

    @NonNull
    protected ActionLog fromCursor(DaoCursor cursor) {
        // client, user, attribute and page fields are assigned below without creating those
        // objects, so a new ActionLog must already hold them.
        ActionLog log = new ActionLog();

        log.action_type = cursor.getString("action_type");
        log.client.ad_id = cursor.getString("client_ad_id");
        log.client.device_id = cursor.getString("client_device_id");
        log.client.device_model = cursor.getString("client_device_model");
        log.client.ip = cursor.getString("client_ip");
        log.client.os = cursor.getString("client_os");
        log.client.os_version = cursor.getString("client_os_version");
        log.client.useragent = cursor.getString("client_useragent");
        log.client.session_id = cursor.getString("client_session_id");
        log.user.as_user_id = cursor.getString("user_as_user_id");
        log.user.np_user_id = cursor.getString("user_np_user_id");
        // A null service_user_id column drops the whole attribute object rather than keeping one
        // with a null id.
        if (cursor.getString("user_attribute_service_user_id") != null) {
            log.user.attribute.service_user_id = cursor.getString("user_attribute_service_user_id");
        } else {
            log.user.attribute = null;
        }
        // Any stored value other than ACTIVE_USER_TRUE gives false.
        log.user.active_user = (cursor.getInt("user_active_user") == ActionLogBuilder.ACTIVE_USER_TRUE.intValue());
        log.mine_id = cursor.getString("mine_id");
        log.time = cursor.getString("time");
        log.platform = cursor.getString("platform");

        // Must come after user.as_user_id is set, because the IdSpaceProducer built here reads
        // log.user.as_user_id to decide whether "as" is included.
        log.id_space = getStore().readJson(cursor, "id_space", String[].class, new IdSpaceProducer(this, log));

        log.schema = cursor.getString("schema");
        log.uuid = cursor.getString("uuid");

        // Decoded before the page test so that a decoded list counts as page data.
        List<String> categories = getStore().readJson(cursor, "page_categories", ArrayList.class, new PageCategoriesProducer(this));
        // page becomes null only when page_page_id is empty and every other page column, plus the
        // decoded categories, is null; e.g. a row with only page_url set keeps page and fills just
        // its url.
        if (cursor.getString("page_page_id").isEmpty() && cursor.getString("page_url") == null && cursor.getString("page_cookie") == null && cursor.getString("page_inflow_id") == null && cursor.getString("page_referrer") == null && cursor.getString("page_categories") == null && categories == null) {
            log.page = null;
        } else {
            // Each page field is copied only when its column holds a value, so the others keep
            // what the new ActionLog gave them.
            if (categories != null) {
                log.page.categories = categories;
            }
            if (!cursor.getString("page_page_id").isEmpty()) {
                log.page.page_id = cursor.getString("page_page_id");
            }
            if (cursor.getString("page_url") != null) {
                log.page.url = cursor.getString("page_url");
            }
            if (cursor.getString("page_cookie") != null) {
                log.page.cookie = cursor.getString("page_cookie");
            }
            if (cursor.getString("page_inflow_id") != null) {
                log.page.inflow_id = cursor.getString("page_inflow_id");
            }
            if (cursor.getString("page_referrer") != null) {
                log.page.referrer = cursor.getString("page_referrer");
            }
        }

        // Decoded from JSON with a ContentsProducer, which creates an empty HashMap when asked.
        log.contents = getStore().readJson(cursor, "contents", Map.class, new ContentsProducer(this));

        return log;
    }

    private LogDatabase getStore() {
        return (LogDatabase) database;
    }
}

/*
 * Builds the id_space array for an ActionLog being read back: always "np", plus "as" when the
 * log's user has a non-empty as_user_id.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.dto.mine.ActionLog;

class IdSpaceProducer implements Producer<String[]> {
    final MineLogTable table;
    final ActionLog log;

    IdSpaceProducer(MineLogTable table, ActionLog log) {
        this.table = table;
        this.log = log;
    }

    @NonNull
    @Override
    public String[] produce() {
        return createIdSpace();
    }

    @NonNull
    public String[] createIdSpace() {
        List<String> ids = new ArrayList<>();
        ids.add("np");
        // An empty as_user_id counts as absent: "" gives {"np"}, "u1" gives {"np", "as"}.
        if (log.user.as_user_id != null && !log.user.as_user_id.isEmpty()) {
            ids.add("as");
        }
        return ids.toArray(new String[ids.size()]);
    }
}

/*
 * Supplies a new empty HashMap on each produce call; MineLogTable hands one to readJson when it
 * decodes the contents column of a row.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;

class ContentsProducer implements Producer<Map> {
    final MineLogTable table;

    ContentsProducer(MineLogTable table) {
        this.table = table;
    }

    @NonNull
    @Override
    public Map produce() {
        return createMap();
    }

    @NonNull
    public Map createMap() {
        return new HashMap<>();
    }
}

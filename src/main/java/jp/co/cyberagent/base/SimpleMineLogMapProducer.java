/*
 * Supplies a new empty HashMap on each produce call; SimpleMineLogTable hands one to readJson when
 * it decodes the map column of a row.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;

class SimpleMineLogMapProducer implements Producer<Map> {
    final SimpleMineLogTable owner;

    SimpleMineLogMapProducer(SimpleMineLogTable owner) {
        this.owner = owner;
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

/*
 * Supplies a new empty ArrayList on each produce call; MineLogTable hands one to readJson when it
 * decodes the page_categories column.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import jp.co.cyberagent.base.async.Producer;

class PageCategoriesProducer implements Producer<ArrayList> {
    final MineLogTable table;

    PageCategoriesProducer(MineLogTable table) {
        this.table = table;
    }

    @NonNull
    @Override
    public ArrayList produce() {
        return createList();
    }

    @NonNull
    public ArrayList createList() {
        return new ArrayList<>();
    }
}

package jp.co.cyberagent.base.db;

/**
 * Marks an object that a table of AbstractDao stores.
 */
public interface DaoEntity {
}

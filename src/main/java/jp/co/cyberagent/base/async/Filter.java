package jp.co.cyberagent.base.async;

/**
 * Maps a result to another value.
 */
public interface Filter<T, TOut> {
    TOut filter(T t);
}

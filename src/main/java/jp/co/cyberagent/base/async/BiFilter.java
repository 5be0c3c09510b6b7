package jp.co.cyberagent.base.async;

/**
 * Gets both sides of an outcome: exactly one of result and error is non-null.
 */
public interface BiFilter<T, E, TOut> {
    TOut filter(T result, E error);
}

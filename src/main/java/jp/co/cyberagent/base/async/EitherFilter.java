/*
 * Maps a value to an Either carrying a new result or an error.
 */
package jp.co.cyberagent.base.async;

public interface EitherFilter<T, TOut, E> {
    Either<TOut, E> filter(T t);
}

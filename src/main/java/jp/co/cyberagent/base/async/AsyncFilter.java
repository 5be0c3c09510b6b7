package jp.co.cyberagent.base.async;

/**
 * Maps a result to another Async, whose outcome becomes the chain's.
 */
public interface AsyncFilter<T, TOut, E extends AsyncException> {
    Async<TOut, E> filter(T t);
}

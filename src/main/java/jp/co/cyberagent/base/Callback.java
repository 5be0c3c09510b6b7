package jp.co.cyberagent.base;

/**
 * Gets the outcome of a call: the result, or the error (the other is null).
 */
public interface Callback<T, E> {
	void onResult(T result, E error);
}

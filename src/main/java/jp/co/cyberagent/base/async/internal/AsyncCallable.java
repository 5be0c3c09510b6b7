package jp.co.cyberagent.base.async.internal;

import jp.co.cyberagent.base.async.Either;

/**
 * Computes an outcome synchronously: a result on the right or an error on the left.
 */
public interface AsyncCallable<T, E> {
    Either<T, E> call();
}

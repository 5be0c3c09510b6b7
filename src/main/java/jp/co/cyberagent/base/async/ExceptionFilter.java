package jp.co.cyberagent.base.async;

/**
 * Maps an error to another error.
 */
public interface ExceptionFilter<E, EOut> {
    EOut filter(E e);
}

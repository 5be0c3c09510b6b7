package jp.co.cyberagent.base.async;

/**
 * Base of every error an Async carries.
 */
public class AsyncException extends Exception {

    public AsyncException(String message, Throwable cause) {
        super(message, cause);
    }
}

package jp.co.cyberagent.base.bridge;

/**
 * Where the game hears of a call: its id, the result JSON or null, the error JSON or null.
 */
public interface Callback {
    void onResult(int id, String result, String error);
}

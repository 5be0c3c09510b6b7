/*
 * Converts response text into an instance of a requested class.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

public interface ObjectParser {

    <T> T parse(String res, Class<T> cls) throws IOException;
}

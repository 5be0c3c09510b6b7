/*
 * Parses response text into objects through JsonUtil's JSON conversion.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

import jp.co.cyberagent.base.util.JsonUtil;

public class JsonObjectParser implements ObjectParser {

    @Override
    public <T> T parse(String res, Class<T> cls) throws IOException {
        // Conversion failures surface as IOException to callers.
        return JsonUtil.toObject(res, cls);
    }
}

/*
 * Converts between JSON text and Java objects through one shared Gson instance. Parse failures
 * from Gson come back as IOException, so callers handle a single checked exception type.
 */
package jp.co.cyberagent.base.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * JSON text to objects and back, through Gson.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T toObject(String json, Class<T> cls) throws IOException {
        return toObject(json, (Type) cls);
    }

    /**
     * Both toObject overloads end here; the Class form only widens its argument to Type.
     * JsonParseException is wrapped with its cause kept.
     */
    public static <T> T toObject(String json, Type type) throws IOException {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}

package jp.co.cyberagent.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * ISO 8601 with the local offset, e.g. 2016-04-01T12:00:00+0900
     * (the pattern letter X needs API 24; Z works on every API level).
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }
}

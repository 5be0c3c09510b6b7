// Stand-in for Google Play services' AdvertisingIdClient: the served client asks the Play services app, which no host here has; an id made once per run.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }
    }
}

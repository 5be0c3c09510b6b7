package jp.co.cyberagent.base.api;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class wraps the WebView's CookieManager in a CookieHandler to be used by
 * our app's  HTTP client.
 */
class WebViewCookieHandler extends CookieHandler {
    private static final String TAG = WebViewCookieHandler.class.getSimpleName();

    /**
     * The cookieManager that is used to persist cookies.
     */
    private CookieManager cookieManager;

    /**
     * Constructor. It will get the CookieManager.
     */
    public WebViewCookieHandler() {
        // Set the cookieManager
        cookieManager = CookieManager.getInstance();
    }

    /**
     * Each value of every Set-Cookie or Set-Cookie2 header, with names matched ignoring case, is
     * stored under the full URI string.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders)
            throws IOException {

        // A null URI or header map is skipped silently here, while get() throws for a null URI.
        if (uri == null) return;
        if (responseHeaders == null) return;

        // Get the URL string from the URI.
        final String url = uri.toString();

        // Iterate through the response headers provided.
        for (String headerKey : responseHeaders.keySet()) {
            // Check for a null key.
            if (headerKey == null) continue;

            // Find the Set-Cookie or Set-Cookie2 headers.
            if (headerKey.equalsIgnoreCase("Set-Cookie2") ||
                    headerKey.equalsIgnoreCase("Set-Cookie")) {
                // Iterate through all the cookie entries in that header.
                for (String headerValue : responseHeaders.get(headerKey)) {
                    // Add the cookie to the persistent store.
                    cookieManager.setCookie(url, headerValue);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri,
                                         Map<String, List<String>> requestHeaders) throws IOException {

        // Check the URI.
        if (uri == null) {
            // No cookie lookup is possible without a URL, so this is reported as an IO failure
            // instead of returning an empty map.
            throw new IOException("uri is null.");
        }

        // Get the URL string from the URI.
        final String url = uri.toString();

        // Create the placeholder for the cookie entries that will be placed in the request header.
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        
        // Retrieve the cookies from the persistent storage as a single string delimited by ';'
        String cookie = cookieManager.getCookie(url);
        // getCookie returns null when nothing is stored, in which case no Cookie header is added
        // and the map stays empty.
        if (cookie != null) {
            // Create a list that is to be used by the map as a value.
            List<String> cookies = Arrays.asList(cookie);
            // Add a new entry to the request headers.
            map.put("Cookie", cookies);
        }

        // Never null, and all stored cookies travel as one ';'-joined value under Cookie.
        return map;
    }
}

/*
 * A singleton that, when enabled, looks up the API base URL through a DNS TXT query and installs
 * it as the "api" override in an HttpApiEndpointStore. overrideUri queries only when there is no
 * provider or config, or when the configured API address equals BASE_API_URL, so a custom address
 * is left alone. The resolved URL is cached until its DNS TTL runs out on the elapsed-realtime
 * clock. setEnable(true) must be called first, or overrideUri does nothing.
 */
package ru.ok.android.sdk.api.dns.dns;

import android.net.Uri;
import android.os.SystemClock;

import ru.ok.android.sdk.api.ExternApiConfigProvider;
import ru.ok.android.sdk.api.dns.GoogleDns;

public class ApiEndpointResolver {
    private static final ApiEndpointResolver INSTANCE = new ApiEndpointResolver();

    public static final String BASE_API_URL = "https://api.ok.ru";

    private static final String ENDPOINT = "api._endpoint.ok.ru.";

    private ExternApiConfigProvider apiConfigProvider;

    public static ApiEndpointResolver getInstance() {
        return INSTANCE;
    }

    private ApiEndpointResolver() {}

    HttpApiEndpointStore endpointStore;

    private String cachedUrl;
    private long expireRealtime;
    private boolean enable = false;

    public void setApiConfigProvider(ExternApiConfigProvider apiConfigProvider) {
        this.apiConfigProvider = apiConfigProvider;
    }

    public void setEndpointStore(HttpApiEndpointStore endpointStore) {
        this.endpointStore = endpointStore;
    }

    public void overrideUri() {
        if (!enable) {
            return;
        }
        final ExternApiConfigProvider apiConfigProvider = this.apiConfigProvider;
        if (apiConfigProvider == null || apiConfigProvider.getApiConfig() == null
            || BASE_API_URL.equals(this.apiConfigProvider.getApiConfig().getApiAddressUri().toString())) {
            String cachedUrl = getCachedUrl();
            if (cachedUrl == null) {
                try {
                    // 16 is the DNS TXT record type
                    final GoogleDns.Answer answer = GoogleDns.resolve(ENDPOINT, 16);
                    cachedUrl = parseUrl(answer.data);
                    // The TTL is in seconds, so ttl 300 at elapsed 10,000 ms gives an expiry of
                    // 310,000 ms.
                    setCachedUrl(cachedUrl, SystemClock.elapsedRealtime() + ((long) answer.ttl) * 1000);
                } catch (Exception ex) {
                    // Any failure, including a malformed answer rejected by parseUrl, empties the
                    // cache so the next call queries again.
                    setCachedUrl(null, 0);
                    return;
                }
            }

            final HttpApiEndpointStore endpointStore = this.endpointStore;
            // The store is written only when the URLs differ after trailing slashes are ignored.
            if (endpointStore != null && !urlsEqual(cachedUrl, endpointStore.getApiEndpoint("api").toString())) {
                this.endpointStore.putApiEndpoint("api", Uri.parse(cachedUrl));
            }
        }
    }

    /**
     * The getter and setter share the instance lock, so the URL and its expiry change together.
     */
    private synchronized String getCachedUrl() {
        // Once the clock passes the expiry, the entry is dropped and null is returned, which
        // forces a new lookup.
        if (SystemClock.elapsedRealtime() > expireRealtime) {
            cachedUrl = null;
            expireRealtime = 0;
        }
        return cachedUrl;
    }

    private synchronized void setCachedUrl(final String url, final long expireTime) {
        cachedUrl = url;
        expireRealtime = expireTime;
    }

    // TXT data may be quoted and hold several space-separated tokens; the URL is the last one
    private static String parseUrl(final String data) {
        String cachedUrl = data.trim();
        // Quotes are stripped only when both ends have one: the data "a b" becomes a b.
        if (cachedUrl.charAt(0) == '"' && cachedUrl.charAt(cachedUrl.length() - 1) == '"') {
            cachedUrl = cachedUrl.substring(1, cachedUrl.length() - 1).trim();
        }
        final int idx = cachedUrl.indexOf(' ');
        // After trimming, a space cannot come first, so any space means several tokens; a b c
        // yields c.
        if (idx > 0) {
            cachedUrl = cachedUrl.substring(cachedUrl.lastIndexOf(' ') + 1);
        }
        return cachedUrl;
    }

    private static boolean urlsEqual(String cachedUrl, String apiEndpoint) {
        if (cachedUrl.equals(apiEndpoint)) {
            return true;
        }
        // Stripping trailing slashes makes x/ and x compare equal.
        while (cachedUrl.endsWith("/")) {
            cachedUrl = cachedUrl.substring(0, cachedUrl.length() - 1);
        }
        while (apiEndpoint.endsWith("/")) {
            apiEndpoint = apiEndpoint.substring(0, apiEndpoint.length() - 1);
        }
        return cachedUrl.equals(apiEndpoint);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}

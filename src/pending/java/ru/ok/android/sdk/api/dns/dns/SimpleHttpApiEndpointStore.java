/*
 * Layers per-name URI overrides over a delegate HttpApiEndpointProvider. getApiEndpoint returns
 * the override when one is set and otherwise asks the delegate. Both methods lock the instance,
 * which guards the HashMap.
 */
package ru.ok.android.sdk.api.dns.dns;

import android.net.Uri;

import java.util.HashMap;

import ru.ok.android.api.http.HttpApiEndpointProvider;

public class SimpleHttpApiEndpointStore implements HttpApiEndpointStore {
    private final HttpApiEndpointProvider delegate;
    private final HashMap<String, Uri> overrides = new HashMap<String, Uri>();

    public SimpleHttpApiEndpointStore(final HttpApiEndpointProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void putApiEndpoint(final String endpointName, final Uri uri) {
        // A null URI removes the override, so that name falls back to the delegate's URI.
        if (uri == null) {
            overrides.remove(endpointName);
        } else {
            overrides.put(endpointName, uri);
        }
    }

    @Override
    public synchronized Uri getApiEndpoint(final String endpointName) {
        final Uri uri = overrides.get(endpointName);
        return uri != null ? uri : delegate.getApiEndpoint(endpointName);
    }
}

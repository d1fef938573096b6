/*
 * Keeps one SDK API config in memory and mirrors it to a ConfigurationStore. The first
 * getApiConfig after construction or after clearSession rebuilds the config from the stored app
 * key, base endpoint and session. Each setApiConfig writes the session and API address back to the
 * store.
 */
package ru.ok.android.sdk.api.deprecated;

import android.net.Uri;

import ru.ok.android.sdk.api.ConfigurationStore;
import ru.ok.android.sdk.api.ExternApiConfigProvider;
import ru.ok.android.sdk.api.config.SdkApiConfig;

public class DeprecatedExternApiConfigProvider implements ExternApiConfigProvider {
    private final ConfigurationStore store;
    private volatile SdkApiConfig config;

    public DeprecatedExternApiConfigProvider(ConfigurationStore store) {
        this.store = store;
    }

    @Override
    public SdkApiConfig getApiConfig() {
        // A null field means the config was never loaded or was cleared, so it is rebuilt from the
        // store.
        if (config == null) {
            read();
        }
        return config;
    }

    @Override
    public void setApiConfig(SdkApiConfig config) {
        this.config = config;
        write();
    }

    private void write() {
        // Only the "api" URI is persisted; if it is missing, null is stored instead.
        final Uri apiUri = config.getUri("api");
        store.setSessionInfo(new ConfigurationStore.SessionInfo(
                config.getSessionKey(), config.getSessionSecret(),
                apiUri == null ? null : apiUri.toString(),
                config.getAuthToken()
        ));
    }

    private void read() {
        final ConfigurationStore.SessionInfo sessionInfo = store.getSessionInfo();
        final String baseUrl = store.getBaseEndpoint();
        final SdkApiConfig emptyConfig = SdkApiConfig.EMPTY
                .withApplication(store.getAppKey())
                .withUri("api", Uri.parse(baseUrl));
        // The session is attached only when both key and secret are present; otherwise the config
        // carries just the app key and api URI.
        config = sessionInfo != null && sessionInfo.sessionKey != null &&
                sessionInfo.sessionSecret != null ?
                emptyConfig.withSession(sessionInfo.sessionKey, sessionInfo.sessionSecret) :
                emptyConfig;
    }

    @Override
    public void clearSession() {
        // After this, the next getApiConfig rebuilds the config without a session.
        store.setSessionInfo(null);
        config = null;
    }
}

/*
 * Defines the entry point for running API requests and the factories that build it. Both
 * deprecated execute overloads turn their arguments into an ApiExecutableRequest with
 * ApiExecutableRequest.from and hand it to the one abstract execute. Each create overload fills in
 * missing arguments, wrapping a bare ApiConfig with ApiConfigStore.create and defaulting the
 * callback to ApiSessionCallback.NOP. All of them end in the last overload, which returns an
 * ApiClientAdapter.
 */
package ru.ok.android.api.core

import java.io.IOException
import kotlin.jvm.JvmStatic
import ru.ok.android.api.json.JsonParser
import ru.ok.android.api.session.ApiConfigStore
import ru.ok.android.api.session.ApiSessionCallback

interface ApiClient {
    /**
     * The request is its own parser, so the same object is passed to from twice.
     */
    @Deprecated("use ApiExecutableRequest", ReplaceWith("execute(request)"))
    @Throws(IOException::class, ApiException::class)
    fun <T, R> execute(request: R): T where R : ApiRequest, R : JsonParser<T> = execute(ApiExecutableRequest.from(request, request))

    @Deprecated("use ApiExecutableRequest", ReplaceWith("execute(request)"))
    @Throws(IOException::class, ApiException::class)
    fun <T> execute(request: ApiRequest, parser: JsonParser<T>): T = execute(ApiExecutableRequest.from(request, parser))

    /**
     * This is the only abstract member. The annotation lets Java callers see that it throws
     * IOException and ApiException.
     */
    @Throws(IOException::class, ApiException::class)
    fun <T> execute(request: ApiExecutableRequest<T>): T

    companion object {
        /**
         * создает экземпляр ApiClient
         * с пустым колбеком
         */
        @JvmStatic
        fun create(engine: ApiClientEngine, config: ApiConfig) = create(
            engine,
            ApiConfigStore.create(config),
            ApiSessionCallback.NOP,
        )

        /**
         * Uses the given store directly, unlike the ApiConfig overloads, which build a new store.
         */
        @JvmStatic
        fun create(engine: ApiClientEngine, configStore: ApiConfigStore) = create(
            engine,
            configStore,
            ApiSessionCallback.NOP,
        )

        /**
         * создает экземпляр ApiClient
         * с предоставленным колбеком
         */
        @JvmStatic
        fun create(engine: ApiClientEngine, config: ApiConfig, callback: ApiSessionCallback) = create(
            engine,
            ApiConfigStore.create(config),
            callback,
        )

        /**
         * создает экземпляр ApiClient
         * с предоставленным колбеком
         */
        @JvmStatic
        fun create(engine: ApiClientEngine, configStore: ApiConfigStore, callback: ApiSessionCallback): ApiClient {
            return ApiClientAdapter(
                engine = engine,
                configStore = configStore,
                callback = callback,
            )
        }
    }
}

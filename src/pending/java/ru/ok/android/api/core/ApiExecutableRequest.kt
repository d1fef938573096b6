package ru.ok.android.api.core

import kotlin.jvm.JvmStatic
import ru.ok.android.api.json.JsonParser
import ru.ok.android.api.session.ApiConfigExtractor

/**
 * Only okParser must be implemented. failParser, scopeAfter and configExtractor fall back to
 * defaults unless overridden.
 */
interface ApiExecutableRequest<T> : ApiRequest {
    /**
     * определяет, каким способом парсить ошибку
     */
    val failParser: JsonParser<out ApiInvocationException>
        get() = ApiInvocationExceptionParser

    /**
     * по умолчанию используется [ApiScopeAfter.SAME]
     */
    val scopeAfter: ApiScopeAfter
        get() = ApiScopeAfter.SAME

    /**
     * здесь можно указать, как из результата запроса извлечь новые настройки
     */
    val configExtractor: ApiConfigExtractor<T>
        get() = ApiConfigExtractor.NO_OP

    /**
     * указывает, что нужно распарсить из ответа
     */
    val okParser: JsonParser<out T>

    companion object {
        @JvmStatic
        fun <T> from(delegate: ApiRequest, okParser: JsonParser<out T>): ApiExecutableRequest<T> {
            return ApiExecutableRequestAdapter(delegate, okParser)
        }

        // Use this overload when error responses need a parser other than
        // ApiInvocationExceptionParser.
        @JvmStatic
        fun <T> from(
            delegate: ApiRequest,
            okParser: JsonParser<out T>,
            failParser: JsonParser<out ApiInvocationException>
        ): ApiExecutableRequest<T> {
            return ApiExecutableRequestAdapter(delegate, okParser, failParser)
        }
    }
}

/*
 * Exposes an ApiConfig. wrap adapts a fixed config into a provider through
 * SimpleApiConfigProvider.
 */
package ru.ok.android.api.core

import kotlin.jvm.JvmStatic

interface ApiConfigProvider {
    val apiConfig: ApiConfig

    companion object {
        @JvmStatic
        fun wrap(config: ApiConfig): ApiConfigProvider = SimpleApiConfigProvider(config)
    }
}

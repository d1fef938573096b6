/*
 * Supplies one fixed ApiConfig, given at construction, through ApiConfigProvider.
 */
package ru.ok.android.api.core

class SimpleApiConfigProvider(override val apiConfig: ApiConfig) : ApiConfigProvider

/*
 * Supplies a configuration value asynchronously as a single-result Rx stream.
 */
package ru.ok.android.externcalls.sdk.config

import io.reactivex.rxjava3.core.Single

internal interface ConfigProvider<T> {
    fun getConfig(): Single<T>
}

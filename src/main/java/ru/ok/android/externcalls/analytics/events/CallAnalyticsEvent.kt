/*
 * Base type for analytics events pairing an API method name with typed item values.
 */
package ru.ok.android.externcalls.analytics.events

abstract class CallAnalyticsEvent {
    abstract val apiMethodName: String
    abstract val items: Map<String, EventItemValue>
    var collector: String? = null
        private set
}

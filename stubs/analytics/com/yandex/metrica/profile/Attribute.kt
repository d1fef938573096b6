// Stand-in for the AppMetrica (Yandex Metrica) SDK's custom profile attributes.
package com.yandex.metrica.profile

object Attribute {
    class StringAttribute internal constructor(private val key: String) {
        fun withValue(value: String) = UserProfileUpdate(key, value)
    }

    class BooleanAttribute internal constructor(private val key: String) {
        fun withValue(value: Boolean) = UserProfileUpdate(key, value)
    }

    class CounterAttribute internal constructor(private val key: String) {
        /**
         * Keeps the delta as a plain value; AppMetrica adds counter deltas up.
         */
        fun withDelta(delta: Double) = UserProfileUpdate(key, delta)
    }

    @JvmStatic
    fun customString(key: String) = StringAttribute(key)

    @JvmStatic
    fun customCounter(key: String) = CounterAttribute(key)

    @JvmStatic
    fun customBoolean(key: String) = BooleanAttribute(key)
}

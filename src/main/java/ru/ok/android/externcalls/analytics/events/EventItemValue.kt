/*
 * Wraps each value type an analytics event item may hold in one sealed type, so one map can hold
 * mixed values and callers can match every variant exhaustively.
 */
package ru.ok.android.externcalls.analytics.events

sealed interface EventItemValue {
    @JvmInline
    value class StringValue(val value: String) : EventItemValue {
        /**
         * Prints the bare value, so StringValue("a") shows as a rather than StringValue(value=a).
         */
        override fun toString(): String = value.toString()
    }

    @JvmInline
    value class IntValue(val value: Int) : EventItemValue {
        override fun toString(): String = value.toString()
    }

    @JvmInline
    value class LongValue(val value: Long) : EventItemValue {
        override fun toString(): String = value.toString()
    }

    @JvmInline
    value class FloatValue(val value: Float) : EventItemValue {
        override fun toString(): String = value.toString()
    }

    @JvmInline
    value class ArrStringValue(val value: Collection<String>) : EventItemValue {
        /**
         * Uses the collection's own format, for example [a, b].
         */
        override fun toString(): String = value.toString()
    }

    @JvmInline
    value class MapStringStringValue(val value: Map<String, String>) : EventItemValue {
        override fun toString(): String = value.toString()
    }
}

/*
 * Defines the incoming-call routing mode as a serializable enum that can also be looked up by
 * ordinal.
 */
package com.pelmebex.talker.settings.details

import kotlinx.serialization.Serializable

class TelephonySettings {
    @Serializable enum class IncomingRouteTo {
        PRIMARY_ONLY,
        ALL_CONCURRENTLY,
        ALL_SEQUENTIALLY;

        companion object {
            /**
             * An out-of-range ordinal such as -1 or 3 falls back to PRIMARY_ONLY.
             */
            fun byOrdinal(value: Int): IncomingRouteTo =
                if (value in values().indices) values()[value]
                else PRIMARY_ONLY
        }
    }
}

/*
 * Maps the topology identity, read on each call, to a one-letter call_topology code, with "?" for
 * any other value.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

class TopologyStatistics(
    private val getTopologyIdentity: () -> String,
) {
    fun addStats(custom: FilteredStatMap) {
        custom["call_topology"] =
            when (getTopologyIdentity()) {
                "SERVER" -> "S"
                "DIRECT" -> "D"
                else -> "?"
            }
    }
}

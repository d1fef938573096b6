/*
 * Wraps a string map so stat writers can assign nullable strings and numbers without their own
 * null checks: every set overload skips null, and putIfNotZero also skips zero. Numbers are stored
 * through toString, so a Float 12.5 is stored as "12.5". The map passed in, or the default
 * HashMap, is the one written to and handed out by getStatMap.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

class FilteredStatMap(
    private val statMap: MutableMap<String, String> = HashMap()
) {
    /**
     * Returns the backing map itself, so callers see every later write and their own changes reach
     * it too.
     */
    fun getStatMap(): MutableMap<String, String> = statMap

    operator fun set(key: String, value: String?) {
        if (value == null) return
        statMap[key] = value
    }

    operator fun set(key: String, value: Int?) {
        if (value == null) return
        statMap[key] = value.toString()
    }

    fun putIfNotZero(key: String, value: Int?) {
        if (value == null) return
        if (value != 0) {
            statMap[key] = value.toString()
        }
    }

    operator fun set(key: String, value: Long?) {
        if (value == null) return
        statMap[key] = value.toString()
    }

    fun putIfNotZero(key: String, value: Long?) {
        if (value == null) return
        if (value != 0L) {
            statMap[key] = value.toString()
        }
    }

    operator fun set(key: String, value: Double?) {
        if (value == null) return
        statMap[key] = value.toString()
    }

    fun putIfNotZero(key: String, value: Double?) {
        if (value == null) return
        if (value != 0.0) {
            statMap[key] = value.toString()
        }
    }

    operator fun set(key: String, value: Float?) {
        if (value == null) return
        statMap[key] = value.toString()
    }

    fun putIfNotZero(key: String, value: Float?) {
        if (value == null) return
        if (value != 0f) {
            statMap[key] = value.toString()
        }
    }
}

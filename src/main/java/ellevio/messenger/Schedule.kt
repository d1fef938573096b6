/*
 * Turns schedule JSON, either an object or a bare array of items, into a Schedule, and converts a
 * Schedule into an editable MutableSchedule. An object is decoded whole first; if that fails, only
 * its items array is salvaged. An array is wrapped with fixed from and until bounds.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import ellevio.serialization.scheduleJson

@Serializable
data class Schedule(val from: TelephonyDateTime? = null, val until: TelephonyDateTime? = null, val items: List<ScheduleItem>? = null)

/**
 * Parses a [Schedule] either from a JSON object or from a plain array of [ScheduleItem]s.
 */
fun JsonElement?.toSchedule(): Schedule? {
    /**
     * Both a missing element and a JSON null yield no schedule.
     */
    if (this == null || this is JsonNull) return null
    return when (this) {
        is JsonObject -> schedule(this)
        // schedule может прийти массивом объектов, даже если там всего 1 элемент
        is JsonArray -> {
            val list = jsonTryParseOrWarn<Array<ScheduleItem>>(
                scheduleJson, this, false
            )
            // Returned even when the items fail to parse, in which case items is null. Because
            // both bounds are set, toMutableCopy marks the result enabled.
            Schedule(
                from = TelephonyDateTime(1451606400000),
                until = TelephonyDateTime(4070908800000),
                items = list?.toList()
            )
        }
        else -> unsupportedJson("jsonelementToScheduleExtensions.Schedule?")
    }
}


/**
 * A null schedule becomes disabled with no days. Otherwise enabled is true when from or until is
 * set, so an object rebuilt from items alone comes back disabled.
 */
fun Schedule?.toMutableCopy(): MutableSchedule = when (this) {
    null -> MutableSchedule(enabled = false, from = null, until = null, activeDays = arrayListOf())
    else -> MutableSchedule(
        enabled = (from != null || until != null),
        from = from,
        until = until,
        activeDays = items?.toMutableList() ?: arrayListOf(),
    )
}


private fun schedule(obj: JsonObject): Schedule? {
    val serialized: Schedule? = jsonTryParse<Schedule?>(
        scheduleJson, obj, false
    )

    if (serialized != null) return serialized

    // jsonArray throws when items is not an array; the exception is caught and logged below, and
    // the function returns null.
    try {
        val list = obj["items"]?.jsonArray?.let {
            jsonTryParseOrWarn<Array<ScheduleItem>>(
                scheduleJson, it, false
            )
        }

        // An empty items array yields null rather than a schedule with no items.
        return list?.takeIf { it.isNotEmpty() }?.let { it ->
            Schedule(
                from = null,
                until = null,
                items = it.toList()
            )
        }
    }
    catch(ex: Exception) {
        warnThrowable<Schedule>(ex)
    }
    return null
}

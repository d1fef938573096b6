/*
 * Converts statistics events to and from stored rows. The JSON payload is kept as text, and its
 * timestamp is lifted out to become the row's key.
 */
@file:JvmName("StatisticsDatabaseKt")

package ellevio.db2.statistics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import ellevio.messenger.Statistics.StatEvent
import ellevio.serialization.get
import ellevio.serialization.serializer

fun StatEvent.toEntity(): StatisticsEntity {
    // Throws if the payload has no "timestamp" or its value is not a number, so every stored row
    // has a key.
    val timestamp = payload["timestamp"]!!.jsonPrimitive.longOrNull!!
    return StatisticsEntity(
        time = timestamp,
        type = type,
        payload = serializer.encodeToString(JsonElement.serializer(), payload),
        localId = null,
    )
}

fun StatisticsEntity.toEvent(): StatEvent {
    return StatEvent(
        type = type,
        payload = serializer.parseToJsonElement(payload),
    )
}

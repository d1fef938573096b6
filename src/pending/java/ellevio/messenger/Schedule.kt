package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(val from: TelephonyDateTime? = null, val until: TelephonyDateTime? = null, val items: List<ScheduleItem>? = null)

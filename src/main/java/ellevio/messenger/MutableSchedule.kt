/*
 * Holds editable schedule settings and converts them into a Schedule.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MutableSchedule(
    @JvmField val enabled: Boolean,
    @JvmField val from: TelephonyDateTime?,
    @JvmField val until: TelephonyDateTime?,
    @JvmField val activeDays: MutableList<ScheduleItem>,
) {

    /**
     * If enabled is false, from and until become null, but the day items still pass through,
     * copied by toList.
     */
    fun asSchedule() =
        Schedule(
            from = from.takeIf { enabled },
            until = until.takeIf { enabled },
            items = activeDays.toList()
        )

    companion object {
        // Disabled with no bounds or days, so asSchedule gives null bounds and no items.
        val EMPTY = MutableSchedule(
            enabled = false,
            from = null,
            until = null,
            activeDays = arrayListOf()
        )
    }
}

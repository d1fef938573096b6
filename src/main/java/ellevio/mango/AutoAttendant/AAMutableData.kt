/*
 * Gives an editable Schedule whose items list can be changed in place, reusing AAData's item type.
 */
package ellevio.mango.AutoAttendant

import kotlinx.serialization.Serializable
import ellevio.messenger.AADateTime

class AAMutableData {
    @Serializable
    data class Schedule(
        val enabled: Boolean,
        val from: AADateTime? = null,
        val until: AADateTime? = null,
        val items: MutableList<AAData.Schedule.Item>
    ) {
        companion object {
            /**
             * EMPTY is a getter, so each read builds a new disabled Schedule with its own empty
             * list. Edits to one copy never reach another.
             */
            val EMPTY get() = Schedule(false, items = mutableListOf())
        }
    }
}

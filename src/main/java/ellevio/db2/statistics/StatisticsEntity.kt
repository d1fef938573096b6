/*
 * Row of msg_statistics. Time is the primary key, so each stored event needs a distinct timestamp.
 */
package ellevio.db2.statistics

import androidx.room.Entity
import androidx.room.PrimaryKey

import ellevio.messenger.Statistics.StatEventType

@Entity(
    tableName = "msg_statistics",
)
data class StatisticsEntity(
    @PrimaryKey
    val time: Long,
    val type: StatEventType,
    val payload: String,
    val localId: String?,
)

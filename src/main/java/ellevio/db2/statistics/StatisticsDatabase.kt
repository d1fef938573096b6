/*
 * Room database at schema version 1 that holds only the statistics table and hands out its DAO.
 */
package ellevio.db2.statistics

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    version = 1,
    entities = [
        StatisticsEntity::class,
    ],
)
abstract class StatisticsDatabase : RoomDatabase() {
    abstract fun dao(): StatisticsDao
}

/*
 * Room database for the calls_history table of CallMessageEntity rows, using Converters for flag
 * and list columns and reached through CallsHistoryDao.
 */
package ellevio.db2.calls

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
        entities = [CallMessageEntity::class],
        version = 5,
        exportSchema = false)
@TypeConverters(Converters::class)
abstract class CallDatabase : RoomDatabase() {
    abstract fun dao(): CallsHistoryDao
}

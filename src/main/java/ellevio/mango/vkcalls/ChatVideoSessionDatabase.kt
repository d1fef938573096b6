/*
 * Room database at schema version 1 holding only the session table.
 */
package ellevio.mango.vkcalls

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ChatVideoSession::class], version = 1)
abstract class ChatVideoSessionDatabase : RoomDatabase() {
    abstract fun dao(): ChatVideoSessionDao
}

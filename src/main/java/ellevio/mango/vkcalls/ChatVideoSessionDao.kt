/*
 * Room queries on the active table: inserts replace any row with the same callSid, and deletes
 * remove one row or all of them.
 */
package ellevio.mango.vkcalls

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatVideoSessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(session: ChatVideoSession): Long

    @Query(value = "DELETE from active WHERE callSid = :callSid")
    fun remove(callSid: Long)

    @Query(value = "DELETE from active")
    fun cleanUp()

    /**
     * The comparison is strict, so a limit of 0 returns every row whose startedAt is positive.
     */
    @Query(value = "SELECT * from active WHERE startedAt > :tsLimit")
    fun getActive(tsLimit: Long): List<ChatVideoSession>
}

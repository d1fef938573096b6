package ellevio.db2.statistics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Stored statistics events. A row with no localId is not yet sent; a batch being sent carries its
 * batch id in localId until the server accepts it.
 */
@Dao
interface StatisticsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entity: StatisticsEntity)

    @Query("SELECT * FROM msg_statistics WHERE localId = :localId ORDER BY time ASC")
    fun get(localId: String): List<StatisticsEntity>

    @Query("SELECT DISTINCT localId FROM msg_statistics WHERE localId IS NOT NULL")
    fun getNotSent(): List<String>

    @Query("UPDATE msg_statistics SET localId = :localId WHERE localId IS NULL")
    fun setNewLocalId(localId: String)

    @Query("DELETE FROM msg_statistics WHERE localId = :localId")
    fun remove(localId: String)

    /**
     * Keeps the newest 1000 events.
     */
    @Query("DELETE FROM msg_statistics WHERE time NOT IN (SELECT time FROM msg_statistics ORDER BY time DESC LIMIT 1000)")
    fun truncateOld()

    @Query("DELETE FROM msg_statistics")
    fun cleanUp()
}

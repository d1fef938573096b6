/*
 * Reads and writes the calls_history table of call messages, ordered and paged by the sid column.
 * getBefore and findBefore page backward from a bound they include, newest first. getAfter pages
 * forward from a bound it excludes, oldest first. max and min read the table's bounds through
 * these queries, and cleanUp trims the table to 200 rows.
 */
package ellevio.db2.calls

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CallsHistoryDao {

	/**
	 * IGNORE skips any entity that conflicts with an existing row, so a stored call is left
	 * unchanged rather than replaced.
	 */
	@Insert(onConflict = OnConflictStrategy.IGNORE)
	fun insertOrUpdate(calls: List<CallMessageEntity>)

	/**
	 * Returns the new row id, or -1 when the insert was ignored because of a conflict.
	 */
	@Insert(onConflict = OnConflictStrategy.IGNORE)
	fun insertOrUpdate(call: CallMessageEntity): Long
	
	/**
	 * Обновляет запись, если она существует
	 */
	@Update(onConflict = OnConflictStrategy.IGNORE)
	fun updateIfExists(call: CallMessageEntity): Int
	
	/**
	 * Both bounds are inclusive: removePeriod(10, 12) deletes sids 10, 11 and 12 and returns 3,
	 * while min greater than max deletes nothing and returns 0.
	 */
	@Query("DELETE FROM calls_history WHERE sid BETWEEN :min AND :max")
	fun removePeriod(min: Long, max: Long): Int
	
	/**
	 * The page includes maxSid itself, so passing the smallest sid of the previous page returns
	 * that row again.
	 */
	@Query("SELECT * FROM calls_history WHERE sid <= :maxSid ORDER BY sid DESC LIMIT :limit")
	fun getBefore(maxSid: Long, limit: Int): List<CallMessageEntity>
	
	/**
	 * Unlike getBefore, this bound is exclusive, so the last sid of a page can be passed straight
	 * in as the next minSid.
	 */
	@Query("SELECT * FROM calls_history WHERE sid > :minSid ORDER BY sid ASC LIMIT :limit")
	fun getAfter(minSid: Long, limit: Int): List<CallMessageEntity>
	
	@Query("SELECT * FROM calls_history WHERE sid BETWEEN :minSid AND :maxSid")
	fun getBetween(minSid: Long, maxSid: Long): List<CallMessageEntity>
	
	@Query("SELECT * FROM calls_history WHERE sid = :sid LIMIT 1")
	fun get(sid: Long): CallMessageEntity?
	
	@Query("SELECT * FROM calls_history WHERE vksChat = :vksChatAccount")
	fun get(vksChatAccount: String): CallMessageEntity?
	
	@Query("SELECT * FROM calls_history WHERE accessKey = :accessKey AND sessionId = :sessionId")
	fun get(accessKey: String, sessionId: String): CallMessageEntity?
	
	val max: Long?
		get() = getBefore(Long.MAX_VALUE, 1).firstOrNull()?.sid
	
	/**
	 * Each bound reads a single row through the paging queries. min skips sids at or below zero
	 * because getAfter is exclusive, and both are null on an empty table.
	 */
	val min: Long?
		get() = getAfter(0L, 1).firstOrNull()?.sid
	
	/**
	 * A row matches when its filterKey is LIKE :queryNumber or :leadNumber, or is in :numbers. An
	 * empty query's patterns, "%%" and "%", match nothing.
	 */
	@Query("""SELECT * FROM calls_history
		WHERE ((:queryNumber <> "%%" AND filterKey LIKE :queryNumber ESCAPE "#") OR
				(:leadNumber <> "%" AND filterKey LIKE :leadNumber ESCAPE "#") OR filterKey IN (:numbers))
		AND sid <= :maxSid ORDER BY sid DESC LIMIT :limit""")
	/**
	 * Patterns use # as the escape character, matching ESCAPE_CHAR, so callers must put it before
	 * any literal %, _ or # in the patterns.
	 */
	fun findBefore(maxSid: Long, queryNumber: String, leadNumber: String, numbers: List<String>, limit: Int): List<CallMessageEntity>
	
	@Query("""SELECT * FROM calls_history
		WHERE (
			(:queryNumber <> "%%" AND filterKey LIKE :queryNumber ESCAPE "#")
			OR (:leadNumber <> "%" AND filterKey LIKE :leadNumber ESCAPE "#")
		)
		AND sid <= :maxSid ORDER BY sid DESC LIMIT :limit""")
	/**
	 * Matches the same two patterns as the overload above, but takes no list of exact keys.
	 */
	fun findBefore(maxSid: Long, queryNumber: String, leadNumber: String, limit: Int): List<CallMessageEntity>
	
	/**
	 * Returns 1 when filterKey matches either pattern, as findBefore does, or is in :numbers, and
	 * 0 otherwise.
	 */
	@Query("""SELECT CASE
			WHEN :queryNumber <> "%%" AND :filterKey LIKE :queryNumber ESCAPE "#" THEN 1
			WHEN :leadNumber <> "%" AND :filterKey LIKE :leadNumber ESCAPE "#" THEN 1
			WHEN :filterKey IN (:numbers) THEN 1
			ELSE 0
		END""")
	/**
	 * Runs as SQL against no table, so one key is judged by the same LIKE rules as findBefore
	 * without reading calls_history.
	 */
	fun isValid(filterKey: String, queryNumber: String, leadNumber: String, numbers: List<String>): Int
	
	/**
	 * Keeps the 200 rows with the highest sids: with 250 rows the 50 lowest are deleted, and with
	 * 200 or fewer none are.
	 */
	@Query("DELETE FROM calls_history WHERE sid NOT IN (SELECT sid FROM calls_history ORDER BY sid DESC LIMIT 200)")
	fun cleanUp()
	
	
	companion object {
		const val ESCAPE_CHAR = '#'
	}
}

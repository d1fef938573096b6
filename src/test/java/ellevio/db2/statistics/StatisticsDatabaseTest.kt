package ellevio.db2.statistics

import android.app.Application
import androidx.room.Room
import ellevio.messenger.Statistics.StatEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

/**
 * Statistics events kept on the device until the server takes them: stored, tagged as one batch,
 * read back by the batch id and removed once sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatisticsDatabaseTest {
    private lateinit var db: StatisticsDatabase
    private val worker = Executors.newSingleThreadExecutor()

    // Room refuses the main thread; StatisticsImpl uses the DAO from its worker thread too
    private fun <T> onWorker(block: StatisticsDao.() -> T): T = worker.submit<T> { db.dao().block() }.get()

    @Before
    fun open() {
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), StatisticsDatabase::class.java, "statistics.db").build()
    }

    @After
    fun close() {
        db.close()
        worker.shutdown()
    }

    @Test
    fun storedEventsAreSentAsOneBatchAndRemovedAfterwards() {
        val type = StatEventType.values().first()
        onWorker {
            put(StatisticsEntity(1000L, type, "{\"timestamp\":1000}", null))
            put(StatisticsEntity(2000L, type, "{\"timestamp\":2000}", null))
            setNewLocalId("batch-1")
            // stored after the batch was tagged, so it waits for the next one
            put(StatisticsEntity(3000L, type, "{\"timestamp\":3000}", null))
        }

        assertEquals(listOf("batch-1"), onWorker { getNotSent() })
        val batch = onWorker { get("batch-1") }
        assertEquals(listOf(1000L, 2000L), batch.map { it.time })
        assertEquals(type, batch.first().type)
        assertEquals("{\"timestamp\":2000}", batch[1].payload)

        onWorker { remove("batch-1") }
        assertTrue(onWorker { getNotSent() }.isEmpty())
        onWorker { setNewLocalId("batch-2") }
        assertEquals(listOf(3000L), onWorker { get("batch-2") }.map { it.time })
    }

    @Test
    fun anEventWithTheSameTimeReplacesTheStoredOne() {
        val types = StatEventType.values()
        onWorker {
            put(StatisticsEntity(1000L, types.first(), "{\"a\":1}", null))
            put(StatisticsEntity(1000L, types.last(), "{\"a\":2}", null))
            setNewLocalId("b")
        }
        val rows = onWorker { get("b") }
        assertEquals(1, rows.size)
        assertEquals(types.last(), rows.single().type)
        assertEquals("{\"a\":2}", rows.single().payload)
    }
}

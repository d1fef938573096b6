/*
 * Runs a task under the database mutex, after making sure the database is initialized for the
 * owner's context.
 */
package ellevio.db

import kotlin.concurrent.withLock

class AsyncTaskRunnable(
    private val db: HistoryDatabase,
    private val owner: HistoryStorageImpl,
    private val task: () -> Unit
): Runnable {
    override fun run() = db.mutex.withLock {
        db.initDatabase(owner.ctx)

        task()
    }
}

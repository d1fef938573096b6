package ellevio.classes

import java.util.concurrent.ExecutorService

import ellevio.utils.async
import ellevio.utils.uiThread

/** a list of updates (UI or asynchronous) that while processing, any new such tasks are added to a wait list and are processed only after all previous updates have been processed */
class UpdateList(private val queue: ExecutorService) {
	private val updates = mutableListOf<Pair<Boolean, Runnable>>() // boolean: isAsyncTask (true) or ui task (false)
	private var taskIsRunning = false

	private fun runNextUpdateTask() {
		if (updates.isEmpty() || taskIsRunning) {
			return
		}

		val task = updates.removeAt(0)
		// Set before running, so tasks added meanwhile wait instead of running nested.
		taskIsRunning = true

		if (task.first) {
			async(queue) {
				try {
					task.second.run()
				} finally {
					// The flag is cleared on the UI thread even if the task throws, so the list
					// keeps draining.
					uiThread {
						taskIsRunning = false
						runNextUpdateTask()
					}
				}
			}
		} else {
			try {
				task.second.run()
			} finally {
				taskIsRunning = false
				runNextUpdateTask()
			}
		}
	}

	fun addTask(task: Runnable) {
		updates.add(Pair(false, task))
		runNextUpdateTask()
	}

	fun addTask(task: () -> Unit) {
		addTask(Runnable { task() })
	}

	/**
	 * The three steps are queued together and run strictly in order.
	 */
	fun addAsyncTask(onTaskPrepare: Runnable?, asyncTask: Runnable, onTaskDone: Runnable?) {
		if (onTaskPrepare != null) updates.add(Pair(false, onTaskPrepare))
		updates.add(Pair(true, asyncTask))
		if (onTaskDone != null) updates.add(Pair(false, onTaskDone))
		runNextUpdateTask()
	}
}

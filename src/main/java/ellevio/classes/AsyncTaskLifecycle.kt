package ellevio.classes

import android.content.Context
import com.pelmebex.talker.App
import ellevio.config.SharedPreferenceNames
import ellevio.singletons.Log

/**
 * checks running and failed states of async tasks, if there is no running task and the last
 * run of tasks finished, its state would be [AsyncTaskState.OK], and [AsyncTaskState.FAILED] otherwise
 */
class AsyncTaskLifecycle<T>(// each instance holds running task objects for one kind of async task
    val name: TaskNames
) {
    /**
     * Each value is the preference key for its lifecycle, so changing one loses the stored flag.
     */
    enum class TaskNames(val value: String) {
        WriteChats("ChatStorage.write"),
        UnreadChats("ChatStorage.unread"),
        CheckChats("ChatStorage.check"),
        WriteWebChats("WebchatStorage.write"),
        UnreadWebChats("WebchatStorage.unread"),
        CheckWebChats("WebchatStorage.check")
    }

    private val TAG: String

    /**
     * Maps each key to its count of outstanding adds. It is also the lock for every access.
     */
    private val items: MutableMap<T, Int> = LinkedHashMap()

    /**
     * Persisted so that unfinished work survives a restart: items then starts empty while this
     * stays false, and state reads FAILED. It defaults to true, so a name never run reads OK.
     */
    private var isFinished: Boolean
        get() = App.instance.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(name.value, true)
        private set(value) {
            App.instance.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(name.value, value).apply()
        }

    enum class AsyncTaskState {
        OK,  // completed successfully
        RUNNING,  // if any of items contain a key
        FAILED,  // when items are empty and [isFinished] is false
    }

    val state: AsyncTaskState
        get() {
            val isRunning: Boolean
            synchronized(items) { isRunning = items.isNotEmpty() }
            return if (isRunning) {
                AsyncTaskState.RUNNING
            } else if (isFinished) {
                AsyncTaskState.OK
            } else {
                AsyncTaskState.FAILED
            }
        }

    /**
     * adds a task to the list
     * @param key is some data that makes the task unique
     */
    fun addTask(key: T) {
        synchronized(items) {
            if (items.isEmpty()) {
                Log.i(TAG, "#addTask new task")
                // Only the first task of a run clears the flag.
                isFinished = false
            }
            // Adding one key twice stores 2, so two removes are needed to drop it.
            items.set(key, (items.get(key) ?: 0) + 1)
            Log.i(TAG, "#addTask = " + items.get(key).toString() + " / " + key)
        }
    }

    /**
     * removes a key/value from the async task data if it already exists
     * @param key is any value that makes the task unique
     * @return true when task list is empty
     */
    fun removeTask(key: T): Boolean {
        synchronized(items) {
            val oldValue = items.get(key)
            // Unknown keys are ignored and return false.
            if (null != oldValue) {
                Log.i(TAG, "#removeTask oldValue = $oldValue / $key")
                if (1 == oldValue) {
                    items.remove(key)
                    if (items.isEmpty()) {
                        Log.i(TAG, "#removeTask onDone after removing ${key}")
                        isFinished = true
                        // True only when this removal empties the whole map.
                        return true
                    }
                } else {
                    items.set(key, oldValue - 1)
                }
            }
            return false
        }
    }

    /**
     * erases all running tasks, the state becomes [AsyncTaskState.OK] if [resetToState] is OK
     * and [AsyncTaskState.FAILED] otherwise
     */
    fun eraseAll(resetToState: AsyncTaskState) {
        synchronized(items) {
            Log.i(TAG, "#eraseAll ${resetToState}")
            items.clear()
            // Any state other than OK, RUNNING included, leaves the flag false, so state reads
            // FAILED.
            isFinished = resetToState == AsyncTaskState.OK
        }
    }

    init {
        // Uses the enum constant name, giving for example "AsyncTaskLifecycle.WriteChats" rather
        // than its value.
        TAG = this.javaClass.simpleName + "." + this.name
    }

    companion object {
        private val PREFERENCE_NAME: String = SharedPreferenceNames.AsyncTaskLifecycle.value
    }
}

/*
 * Creates threads for given tasks, all named with this factory's simple class name.
 */
package ellevio.log

import java.util.concurrent.ThreadFactory

class BuildQueueThreadFactory internal constructor() : ThreadFactory {

    override fun newThread(r: Runnable): Thread {
        return Thread(r, this::class.java.simpleName)
    }
}

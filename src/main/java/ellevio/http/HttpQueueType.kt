/*
 * Describes an HTTP queue's settings and binds each queue name to one of three background handler
 * threads on which that queue's work is posted. The companion starts all three threads once, when
 * the class is first initialized, and every instance shares them through workerHandler. Token
 * updates must run on the mango thread, which validateThreadForTokenUpdate enforces.
 */
package ellevio.http

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import ellevio.config.BuildType

/**
 * Параметры очереди:
 *  - название [Name]
 *  - количество одновременно выполняемых запросов [concurrentActions]
 *  - включенность счетчика ошибок [enableErrorControl]
 *  - включенность хранилища [hasStorage]
 */
class HttpQueueType(val name: Name,
                    val concurrentActions: Int,
                    val enableErrorControl: Boolean,
                    val hasStorage: Boolean) {

    companion object {
        /** По количеству подряд идущих ошибок останавливаем очередь */
        const val ERROR_COUNT_TO_PAUSE = 5

        private val mangoAuthHandler: Handler
        private val mangoHandler: Handler
        private val defaultHandler: Handler

        init {
            // хэндлер для получения токена от монго.
            HandlerThread("HttpQueue.Handler.MangoAuth").also {
                // start() must come before reading looper, since a HandlerThread that has not been
                // started returns a null looper.
                it.start()
                mangoAuthHandler = Handler(it.looper)
            }

            // хэндлер для обновления токена.
            HandlerThread("HttpQueue.Handler.Mango").also {
                it.start()
                mangoHandler = Handler(it.looper)
            }

            // хэндлер вообще для всего остального.
            HandlerThread("HttpQueue.Handler.Default").also {
                it.start()
                defaultHandler = Handler(it.looper)
            }
        }

        /**
         * Passes only when called on the mango thread. The first check exists just to give the
         * auth thread its own message; a call from the main thread, for example, fails the second
         * check.
         */
        fun validateThreadForTokenUpdate() {
            if (Looper.myLooper() == mangoAuthHandler.looper)
                throw IllegalArgumentException("нельзя обновлять токен из mangoAuthHandler")
            if (Looper.myLooper() != mangoHandler.looper)
                throw IllegalArgumentException("токен должен обновляться только из mangoHandler")
        }
    }

    enum class Name(val value: String) {
        ACTIONS("actions"),
        COMMANDS("commands"),
        SESSION("session"),
        HISTORY("history"),
        THREADS("threads"),
        GEO("geo"),
        ATTENDANT("auto_attendant"),

        MANGO_AUTH("mango"),
        ADDRESS_BOOK_LISTS("address_book_lists"),
        ADDRESS_BOOK("address_book"),
        VKS("vks"),
        MANGO_SUVCS("mango_suvcs"),
        MANGO_CALLBACK("mango_callback"),
        DETACHED("detached"),
        ONE_SHOT("one_shot"),

        STATS("stats"),
        FILES("files"),
        SUPPORT_TICKETS("support_tickets")
    }

    /**
     * False only when the dev build option to trust all certificates is on.
     */
    val secure = !BuildType.devFeatures.http.trustAllCertificates

    override fun toString(): String = name.value

    /**
     * The when is exhaustive, so a new Name will not compile until it is mapped here. Only
     * MANGO_AUTH gets the auth thread and only GEO gets the default one; every other queue posts
     * to the shared mango thread.
     */
    val workerHandler: Handler = when(name) {
        Name.MANGO_AUTH -> mangoAuthHandler
        Name.ACTIONS,
        Name.COMMANDS,
        Name.SESSION,
        Name.HISTORY,
        Name.THREADS,
        Name.ATTENDANT,
        Name.FILES,
        Name.STATS,
        Name.DETACHED,
        Name.SUPPORT_TICKETS,
        Name.ONE_SHOT -> mangoHandler
        Name.GEO -> defaultHandler
        Name.ADDRESS_BOOK_LISTS,
        Name.ADDRESS_BOOK -> mangoHandler
        Name.VKS -> mangoHandler
        Name.MANGO_SUVCS -> mangoHandler
        Name.MANGO_CALLBACK -> mangoHandler
    }
}

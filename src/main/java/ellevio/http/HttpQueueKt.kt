/*
 * Maps every queue name to its fixed HttpQueueType settings: how many requests may run at once,
 * whether error control is on, and whether the queue is persisted. The when has no else branch, so
 * it must cover every Name, and adding a name fails compilation until it gets a branch here. The
 * extension form offers the same lookup as a call on the name itself.
 */
package ellevio.http

fun getQueueType(byName: HttpQueueType.Name) = when (byName) {
    // Only ACTIONS and COMMANDS keep their queue in storage. No queue allows more than 3 concurrent
    // requests.
    HttpQueueType.Name.ACTIONS -> HttpQueueType(byName, concurrentActions = 3, enableErrorControl = true, hasStorage = true)
    // COMMANDS runs one request at a time and is stored too.
    HttpQueueType.Name.COMMANDS -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = true)
    // SESSION keeps error control and a single request slot like COMMANDS, but it is not stored.
    HttpQueueType.Name.SESSION -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = false)
    // HISTORY and THREADS allow 3 concurrent requests like ACTIONS, but they are not stored.
    HttpQueueType.Name.HISTORY -> HttpQueueType(byName, concurrentActions = 3, enableErrorControl = true, hasStorage = false)
    HttpQueueType.Name.THREADS -> HttpQueueType(byName, concurrentActions = 3, enableErrorControl = true, hasStorage = false)
    // DETACHED, ADDRESS_BOOK_LISTS, ADDRESS_BOOK, STATS, ONE_SHOT, GEO, FILES and SUPPORT_TICKETS
    // have no error control. The other queues do.
    HttpQueueType.Name.DETACHED -> HttpQueueType(byName, concurrentActions = 2, enableErrorControl = false, hasStorage = false)
    // ATTENDANT, MANGO_AUTH, VKS, MANGO_CALLBACK and MANGO_SUVCS run one request at a time with
    // error control.
    HttpQueueType.Name.ATTENDANT -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = false)
    HttpQueueType.Name.MANGO_AUTH -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = false)
    // ADDRESS_BOOK_LISTS shares DETACHED's limit of 2 concurrent requests.
    HttpQueueType.Name.ADDRESS_BOOK_LISTS -> HttpQueueType(byName, concurrentActions = 2, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.ADDRESS_BOOK -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.STATS -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.ONE_SHOT -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.GEO -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.VKS -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = false)
    HttpQueueType.Name.MANGO_CALLBACK -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = false)
    // FILES is the only queue that allows 3 concurrent requests without error control.
    HttpQueueType.Name.FILES -> HttpQueueType(byName, concurrentActions = 3, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.SUPPORT_TICKETS -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = false, hasStorage = false)
    HttpQueueType.Name.MANGO_SUVCS -> HttpQueueType(byName, concurrentActions = 1, enableErrorControl = true, hasStorage = false)
}

/**
 * The extension also compiles to a static method taking a Name, so it needs a different JVM name
 * from the top-level function.
 */
@JvmName("queueTypeOf")
fun HttpQueueType.Name.getQueueType() = getQueueType(this)

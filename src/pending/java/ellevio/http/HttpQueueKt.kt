package ellevio.http

/**
 * There is no else branch, so every HttpQueueType.Name needs an entry here or this stops
 * compiling.
 */
fun getQueueType(byName: HttpQueueType.Name) = when (byName) {
    // Only ACTIONS and COMMANDS set blockLowerPriority. No queue allows more than 3 concurrent
    // requests.
    HttpQueueType.Name.ACTIONS -> HttpQueueType(byName, maxConcurrentRequest = 3, rerunFailedRequest = true, blockLowerPriority = true)
    // COMMANDS runs one request at a time and still blocks lower priority.
    HttpQueueType.Name.COMMANDS -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = true)
    HttpQueueType.Name.SESSION -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = false)
    HttpQueueType.Name.HISTORY -> HttpQueueType(byName, maxConcurrentRequest = 3, rerunFailedRequest = true, blockLowerPriority = false)
    HttpQueueType.Name.THREADS -> HttpQueueType(byName, maxConcurrentRequest = 3, rerunFailedRequest = true, blockLowerPriority = false)
    // DETACHED, ADDRESS_BOOK_LISTS, ADDRESS_BOOK, STATS, ONE_SHOT, GEO, FILES and SUPPORT_TICKETS
    // do not rerun failed requests. The other queues do.
    HttpQueueType.Name.DETACHED -> HttpQueueType(byName, maxConcurrentRequest = 2, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.ATTENDANT -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = false)
    HttpQueueType.Name.MANGO_AUTH -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = false)
    HttpQueueType.Name.ADDRESS_BOOK_LISTS -> HttpQueueType(byName, maxConcurrentRequest = 2, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.ADDRESS_BOOK -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.STATS -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.ONE_SHOT -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.GEO -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.VKS -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = false)
    HttpQueueType.Name.MANGO_CALLBACK -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = false)
    HttpQueueType.Name.FILES -> HttpQueueType(byName, maxConcurrentRequest = 3, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.SUPPORT_TICKETS -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = false, blockLowerPriority = false)
    HttpQueueType.Name.MANGO_SUVCS -> HttpQueueType(byName, maxConcurrentRequest = 1, rerunFailedRequest = true, blockLowerPriority = false)
}

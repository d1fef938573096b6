/*
 * Runs an HTTP request queue on a single worker looper: endpoints wait in enqueuedActions, move
 * into runningActions (keyed by their HttpRequest) when started, and leave it through
 * handleSucceed, handleError or removal. Concurrency is capped by type.concurrentActions, and
 * endpoints sharing a non-null flowTag never run side by side. After more than five consecutive
 * errors, backoff is imposed through a single delayed runnable. When the queue type has storage,
 * each change to the two collections is persisted through CachedHttpQueueStorage, and waitForInit
 * blocks until stored actions have been loaded. Subclasses supply request construction, result
 * parsing, the listener, reset handling and retry policy.
 */
package ellevio.http

import android.content.Context
import android.os.Looper

import java.io.InvalidClassException

import ellevio.classes.ApplicationLifecycle
import ellevio.config.BuildType
import ellevio.errors.ApiException
import ellevio.errors.ExceptionProvider
import ellevio.messenger.ConnectivityMonitor
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.randomCleanUUID

import uy.kohesive.injekt.api.getInstance
import uy.kohesive.injekt.api.getInstanceOrNull
import uy.kohesive.injekt.injekt

/**
 * With autoStart set, the queue starts from init and is started again after every reset.
 */
abstract class HttpQueueImpl(
  final override val errors: ExceptionProvider,
  final override val credentialsProvider: ApiCredentialsProvider,
  context: Context,
  final override val type: HttpQueueType,
  final override val serializer: Serializer,
  private val autoStart: Boolean,
  tag: String? = null
) : HttpQueue {
  /**
   * Defaults to the runtime subclass name, so each subclass logs under its own tag.
   */
  val TAG = tag ?: javaClass.simpleName

  /**
   * Every mutable field below is read and written only on this handler's looper; validateThread
   * and workerThread both compare against it.
   */
  private val workerHandler = type.workerHandler

  /**
   * May be absent from injection, in which case delayForRetry never takes the 30-second offline
   * branch.
   */
  protected val connectivityMonitor: ConnectivityMonitor? by lazy { injekt.getInstanceOrNull() }
  private val appLifecycle: ApplicationLifecycle by lazy { injekt.getInstance() }

  protected val client: HttpClient by lazy { HttpClientImpl(TAG, type.secure, type.workerHandler) }

  protected val enqueuedActions = mutableListOf<QueueEndpoint>()
  /**
   * Keyed by request so that client callbacks can find their endpoint; a request missing from this
   * map is treated as already finished or removed.
   */
  protected val runningActions = mutableMapOf<HttpRequest, QueueEndpoint>()
  /**
   * Flow tags waiting out a retry delay; endpoints in these flows are skipped until the posted
   * runnable in enqueueForRetry removes the tag.
   */
  private val delayedFlows = mutableSetOf<String>()

  /**
   * Built during construction, so appLifecycle is resolved here whenever the type has storage.
   */
  private val dbProxy: CachedHttpQueueStorage? =
    if (type.hasStorage) CachedHttpQueueStorage(context, type, serializer, appLifecycle) else null

  protected abstract val internalListener: HttpQueue.Listener

  private var isRunning: Boolean = false

  override val running: Boolean
    get() = isRunning

  /** Счетчик ошибок в ходе выполнения экшенов. Сбрасывается в ноль при успешном запросе. */
  private var runningErrors = 0


  /**
   * Stored actions are appended after anything enqueued before loading finished; the warning flags
   * that such early entries may be lost. With debugStorage enabled, stored actions are not loaded
   * at all.
   */
  init {
    dbProxy?.initAsync { dbActions ->
      if (enqueuedActions.size != 0) {
        Log.w(TAG, "Часть запланированных http запросов ${type.name} может быть потеряна")
      }
      if (!BuildType.devFeatures.http.debugStorage) {
        enqueuedActions += dbActions
      }
    }

    if (autoStart) {
      start()
    }
  }

  /**
   * Handed to storage and to endpoint filters; it exposes the live collections, not snapshots.
   */
  private val protectedInterface = object : ProtectedHttpQueue {
    override val enqueued: List<QueueEndpoint>
      get() = enqueuedActions
    override val running: Map<HttpRequest, QueueEndpoint>
      get() = runningActions

    // Waiting actions are checked before running ones, stopping at the first match.
    override fun containsActionInQueue(predicate: (QueueEndpoint) -> Boolean): Boolean {
      validateThread("containsActionInQueue")
      waitForInit()
      for (item in enqueuedActions) {
        if (predicate(item)) return true
      }
      for (item in runningActions.values) {
        if (predicate(item)) return true
      }
      return false
    }

    // An enqueued action has no request yet, so cancelRequest does nothing here; storage is
    // rewritten only when something was actually removed.
    override fun removeEnqueuedAction(removeAll: Boolean, predicate: (QueueEndpoint) -> Boolean): Boolean {
      validateThread("removeEnqueuedAction")
      waitForInit()
      val preCount = enqueuedActions.size
      var iter = enqueuedActions.iterator()
      while (iter.hasNext()) {
        val item = iter.next()
        if (predicate(item)) {
          Log.d(TAG, "removeEnqueuedAction : HttpQueue(${type.name.value}), cls: ${item::class.java.name} localId: ${item.parameters?.localId}")
          iter.remove()
          cancelRequest(item, null)
          if (!removeAll) {
            break
          }
        }
      }
      val changed = preCount != enqueuedActions.size
      if (changed) {
        dbProxy?.updateDbActions(type, this)
      }
      return changed
    }

    // Drops every match from both collections and always returns true.
    override fun onFilterEndpoint(predicate: (QueueEndpoint) -> Boolean): Boolean {
      validateThread("onFilterEndpoint")
      waitForInit()
      removeEnqueuedAction(true, predicate)
      removeRunningAction(true, predicate)
      return true
    }
  }

  /**
   * Order matters: auth headers first, then the product id, then a JSON Content-Type only for POST
   * body requests that lack one; endpoint-specific headers come last and can override any of them.
   */
  @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
  override fun getHeaders(endpoint: ApiEndpoint, headers: MutableMap<String, String>) {
    validateThread("getHeaders")
    credentialsProvider.applyAuthHeaders(headers)
    headers.put("X-Product-Id", endpoint.shardProductId)
    if (endpoint.method == HttpRequestMethod.POST &&
      endpoint.requestFormat() == ApiEndpoint.RequestFormat.BODY &&
      !headers.containsKey("Content-Type")
    ) {
      headers.put("Content-Type", "application/json")
    }
    if (endpoint is ApiEndpointExtraHeaders) {
      endpoint.getHeaders(headers)
    }
  }

  /**
   * Resets the error counter and then goes through runActions, so any pending backoff is cleared
   * and the first pass ignores error control.
   */
  final override fun start() {
    Log.i(TAG, "#start[$type]")
    workerThread {
      waitForInit()
      Log.i(TAG, "#start[$type]")

      dbProxy?.enable()
      isRunning = true
      runningErrors = 0

      runActions()
    }
  }

  /**
   * Does nothing if already stopped. Aborting cancels each in-flight request through the client
   * using a copy of the map, but the entries stay in runningActions until their callbacks remove
   * them.
   */
  override fun stop(abortRunning: Boolean) {
    workerThread {
      waitForInit()
      Log.i(TAG, "#stop[$type]")
      if (!running) return@workerThread

      isRunning = false
      if (abortRunning) {
        runningActions.toList().forEach { (request, endpoint) ->
          cancelRequest(endpoint, request)
        }
      }
      clearDelayed()
    }
  }

  /**
   * Holds at most one pending backoff runnable; checkDelayed will not schedule a second while this
   * is set.
   */
  private var delayedPerformEnqueuedActions: Runnable? = null

  private fun clearDelayed() {
    Log.i(TAG, "#clearDelayed[${type.name.value}]")
    delayedPerformEnqueuedActions?.let {
      delayedPerformEnqueuedActions = null
      workerHandler.removeCallbacks(it)
    }
    delayedFlows.clear()
  }

  /**
   * Only requests that were actually created can be cancelled.
   */
  private fun cancelRequest(action: QueueEndpoint, request: HttpRequest?) {
    if (request != null) {
      client.cancel(request)
    }
  }

  /**
   * Receives snapshots taken before the collections were cleared.
   */
  protected abstract fun onReset(
    abortRunning: Boolean,
    enqueuedActions: List<QueueEndpoint>,
    runningActions: List<QueueEndpoint>
  )

  /**
   * Runs on the worker thread, so the nested stop executes inline, cancelling running requests
   * while runningActions still holds them; only then is the map cleared and storage erased.
   */
  final override fun reset(abortRunning: Boolean) {
    workerThread {
      waitForInit()
      Log.i(TAG, "#reset[$type] abortRunning: $abortRunning")
      val r = enqueuedActions.toList()
      val p = runningActions.values.toList()
      enqueuedActions.clear()
      stop(abortRunning)
      runningActions.clear()
      dbProxy?.eraseAll()
      onReset(abortRunning, r, p)
      if (autoStart) {
        start()
      }
    }
  }

  final override fun eraseAll() {
    Log.i(TAG, "#eraseAll[$type]")
    workerThread { reset(true) }
  }

  /**
   * Blocks the calling thread until storage has loaded; it returns at once when the type has no
   * storage.
   */
  private fun waitForInit() {
    dbProxy?.waitForInit()
  }

  abstract fun <T> endpointResultBuilder(
    endpoint: ApiEndpoint,
    request: HttpRequest,
    response: HttpResponse,
    classOfT: Class<T>
  ): T?

  @Throws(InvalidClassException::class, InterruptedException::class, ApiException.NoApiCredentialsError::class)
  abstract fun <T> onNewRequest(
    endpoint: ApiEndpoint,
    endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
    onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
    onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
  ): ApiRequestImpl<T>

  /**
   * Backoff applies only when runningErrors exceeds 5; delayForRetry then yields 10000 ms, or
   * 30000 ms when offline. The return value reports whether a backoff is pending even when
   * ignoreErrorControl is set, which blocks the pass. The runnable itself reruns with error
   * control ignored so that it is not blocked again.
   */
  private fun checkDelayed(ignoreErrorControl: Boolean): Boolean {
    if (!ignoreErrorControl && runningErrors > 5 && delayedPerformEnqueuedActions == null) {
      val r = Runnable {
        delayedPerformEnqueuedActions = null
        performEnqueuedActions(true)
      }
      this.delayedPerformEnqueuedActions = r
      workerHandler.postDelayed(r, delayForRetry(runningErrors))
    }
    return delayedPerformEnqueuedActions != null
  }

  /**
   * Offline overrides the count; otherwise 0 gives 1000 ms, 1 gives 5000 ms, and anything else,
   * negatives included, gives 10000 ms.
   */
  protected fun delayForRetry(errorIteration: Int): Long {
    if (connectivityMonitor?.isConnected() == false) return 30000
    return when (errorIteration) {
      0 -> 1000L
      1 -> 5000L
      else -> 10000L
    }
  }

  /**
   * Throws IllegalArgumentException when called off the worker looper.
   */
  private fun validateThread(methodName: String) {
    val looper = workerHandler.looper
    val errorMessage = "поток $TAG.$methodName не совпадает с workerHandler"
    if (Looper.myLooper() != looper) {
      throw IllegalArgumentException(errorMessage)
    }
  }

  /**
   * Already on the looper, the block runs synchronously, so nested calls such as reset→stop
   * execute in place; from any other thread it is posted and the caller returns first.
   */
  private fun workerThread(block: () -> Unit) {
    if (Looper.myLooper() == workerHandler.looper) {
      block()
    } else {
      workerHandler.post { block() }
    }
  }

  /**
   * Алгоритм работы:
   *
   * запускаем endpoint из очереди, пока не достигнуто ограничение на число одновременных запросов;
   * endpoint пропускается, если в том же flow уже есть запущенный или отложенный запрос,
   * либо его запуск не разрешает internalListener.onCanRunEndpoint
   */
  private fun performEnqueuedActions(ignoreErrorControl: Boolean, ignoreRunningState: Boolean = false) {
    validateThread("performEnqueuedActions")
    waitForInit()
    // ignoreRunningState lets runActions drain a stopped queue once.
    val canRun = running || ignoreRunningState
    if (canRun && runningActions.size < type.concurrentActions && !checkDelayed(ignoreErrorControl)) {
      // Наборы flowTag нужно обновлять (добавлять в них новые), чтобы в рамках этого consumeCycle
      // (проходки по порции enqueuedActions) исключить возможность запуска двух запросов в одном flow
      var activeFlows = runningActions.values.map { it.flowTag }.distinct().filterNotNull().filter { it.isNotEmpty() }.toTypedArray()
      // Iterates a copy because entries are removed inside the loop, and a failing start calls
      // handleError, which re-enters this method and can start or remove later entries; hence the
      // contains check below.
      val actions = enqueuedActions.toTypedArray()
      for (endpoint in actions) {
        if (!canRun || runningActions.size >= type.concurrentActions) {
          break
        }
        val flowTag = endpoint.flowTag
        // && binds tighter than ||: an untagged endpoint is always eligible, while a tagged one
        // must be neither running nor delayed.
        val canRunFlow = flowTag == null || !activeFlows.contains(flowTag) && !delayedFlows.contains(flowTag)
        if (canRunFlow && enqueuedActions.contains(endpoint) && internalListener.onCanRunEndpoint(endpoint)) {
          enqueuedActions.remove(endpoint)
          if (flowTag != null) {
            activeFlows += flowTag
          }

          var request: HttpRequest
          // Placeholder that lets the catch block pass a request to handleError. It is never put
          // in runningActions, so a failure here only counts the error and notifies the endpoint:
          // the action has already left the queue and is not retried.
          request = EmptyRequest(this, endpoint)

          try {
            // System errors are mapped through errors.fromSystem, falling back to the original
            // throwable.
            request = onNewRequest(
              endpoint,
              { _, req, resp -> endpointResultBuilder(endpoint, req, resp, endpoint.responseClass()) },
              { _, req, resp, result -> handleSucceed(endpoint, req, resp, result) },
              { _, req, resp, t -> handleError(endpoint, req, resp, errors.fromSystem(t) ?: t) }
            )

            client.enqueue(request)
            runningActions[request] = endpoint
          } catch (fatal: Throwable) {
            Log.e(TAG, endpoint.javaClass.simpleName, fatal)
            handleError(endpoint, request, null, fatal)
          }
          // Persisted after every started or failed endpoint, so storage tracks the move out of
          // enqueuedActions.
          dbProxy?.updateDbActions(type, protectedInterface)

        }
      }
    }
  }

  /**
   * The error counter is cleared before anything else; if the listener then throws, the count is
   * restored as previous plus one (3 becomes 4, not 1), capped at 100.
   */
  private fun <T> handleSucceed(endpoint: QueueEndpoint, request: HttpRequest, response: HttpResponse, result: T) {
    Log.d(TAG, "#handleSucceed: ${endpoint.method}")
    val preRunningErrors = runningErrors
    runningErrors = 0

    // A request already removed, for example by removeRunningAction, skips the listener entirely
    // but still triggers the next pass.
    if (runningActions.containsKey(request)) {
      val futureEndpoint = runningActions.remove(request)
      dbProxy?.updateDbActions(type, protectedInterface)

      try {
        internalListener.onRequestSuccess(endpoint, response, result)

      } catch (error: Throwable) {
        Log.e(TAG, error)

        // Отлавливаем ошибочки в методах onRequestSuccess
        endpoint.handleError(error)
        if (type.enableErrorControl) {
          runningErrors = (preRunningErrors + 1).coerceAtMost(100)
        }

        // эмулируем onRequestFail и, если ошибка не обработана, запускаем повторный запрос
        futureEndpoint?.let {
          // The listener failure is reported as a server error carrying the response status, so
          // onRequestFail and the retry policy handle it like a failed request.
          val newError = ApiException.UnknownServerError(
            response.statusCode, error.message
              ?: error.toString()
          )

          if (!internalListener.onRequestFail(endpoint, request, response, newError)) {
            handleActionErrorAndRetry(newError, futureEndpoint)
          }
          dbProxy?.updateDbActions(type, protectedInterface)
        }

      }
    }
    performEnqueuedActions(false)
  }

  /**
   * The endpoint is always notified and the error counted, even when the request is not tracked.
   */
  private fun handleError(endpoint: QueueEndpoint, request: HttpRequest, response: HttpResponse?, error: Throwable) {
    validateThread("handleError")
    Log.w(TAG, "#handleError: ${endpoint.method} $error on ${endpoint.javaClass.simpleName}")
    endpoint.handleError(error)
    if (type.enableErrorControl) {
      runningErrors = (runningErrors + 1).coerceAtMost(100)
    }

    // Null for a placeholder or an already-removed request, in which case onRequestFail and retry
    // are skipped.
    val failedAction = runningActions.remove(request)
    failedAction?.let {
      // A true result means the listener accepted the failure, so no retry happens.
      val shouldTreatAsSucceed = internalListener.onRequestFail(endpoint, request, response, error)
      if (!shouldTreatAsSucceed) {
        handleActionErrorAndRetry(error, it)
      }
      dbProxy?.updateDbActions(type, protectedInterface)
    }

    performEnqueuedActions(false)
  }

  abstract fun handleActionErrorAndRetry(error: Throwable, failedAction: QueueEndpoint)

  /**
   * Clears the backoff and every delayed flow before running, so retries waiting in
   * enqueueForRetry become eligible immediately.
   */
  override fun runActions(ignoreRunningState: Boolean) {
    workerThread {
      waitForInit()
      if (running || ignoreRunningState) {
        clearDelayed()
        performEnqueuedActions(true, ignoreRunningState)
      }
    }
  }

  /**
   * A random flowTag is assigned when missing, so the delay blocks only this endpoint's flow. The
   * action goes to the front of the queue, and the posted runnable lifts the block after the
   * delay. When the queue is stopped, the action is enqueued without delay or run.
   */
  protected fun enqueueForRetry(failedAction: QueueEndpoint, delay: Long, allowRun: Boolean = true, resetErrorCount: Boolean = false) {
    workerThread {
      validateThread("enqueueForRetry")
      waitForInit()
      if (resetErrorCount) failedAction.errorCount = 0
      if (running) {
        failedAction.flowTag = failedAction.flowTag ?: randomCleanUUID()
        val flowTag = failedAction.flowTag!!
        delayedFlows.add(flowTag)
        // With allowRun, this triggers a pass at once, but this endpoint is skipped because its
        // flow is delayed; other endpoints may start.
        enqueueAction(failedAction, true, allowRun, -1)
        workerHandler.postDelayed({
          delayedFlows.remove(flowTag)
          performEnqueuedActions(false)
        }, delay)
      } else {
        enqueueAction(failedAction, true, false, -1)
      }
    }
  }

  /**
   * New actions pass a debug-only duplicate-instance check and the endpoint's own onFilter, which
   * can veto them; retries bypass both. Placement: a retry with a flowTag goes to index 0,
   * otherwise insertToIndex unless it is -1, otherwise the end.
   */
  override fun enqueueAction(action: QueueEndpoint, isRetrying: Boolean, allowRun: Boolean, insertToIndex: Int) {
    workerThread {
      waitForInit()

      if (!isRetrying) {
        if (BuildType.devFeatures.logs.showBreakAsserts) {
          val withSameInstanceInEnqueued = enqueuedActions.firstOrNull { action === it }
          val withSameInstanceInRunning = runningActions.values.firstOrNull { action === it }

          if (withSameInstanceInEnqueued != null || withSameInstanceInRunning != null) {
            // если вылетел ассерт, скорее всего вы знаете почему.
            // что делать: 1) отключить это требование, действительно будет удобно
            // 2) сделать разные экземпляры эндпоинтов
            "этот endpoint(${action::class.java.name}) уже есть в очереди $type".let {
              Log.wtf(
                "assert",
                "$it\n${currentStackTrace}"
              )
            }
            breakInDebug()
          }
        }
        val canEnqueue = action.onFilter(protectedInterface, enqueuedActions, runningActions)
        if (!canEnqueue) {
          return@workerThread
        }

      }

      if (isRetrying && action.flowTag != null) {
        enqueuedActions.add(0, action)
      } else if (insertToIndex != -1) {
        enqueuedActions.add(insertToIndex, action)
      } else {
        enqueuedActions.add(action)
      }

      // Persisted before any run attempt, so a vetoed run still leaves the action stored.
      dbProxy?.updateDbActions(type, protectedInterface)
      if (!allowRun) return@workerThread

      if (running) {
        performEnqueuedActions(false)
      } else {
        Log.d(TAG, "enqueueAction : HttpQueue(${type.name.value}) is stopped")
      }
    }
  }

  /**
   * The callback runs on the worker thread, synchronously when the caller is already there.
   */
  override fun containsAction(predicate: (QueueEndpoint) -> Boolean, callback: (Boolean) -> Unit) {
    workerThread {
      callback(protectedInterface.containsActionInQueue(predicate))
    }
  }

  /** Обновить эндпоинты в очереди. Если updater вернул null, эндпоинт удаляется из очереди. */
  protected fun updateEnqueuedActions(updater: (QueueEndpoint) -> QueueEndpoint?) {
    // Replacement uses identity, so an equal but new instance still overwrites the old one;
    // storage is not rewritten here.
    validateThread("updateEnqueuedActions")
    waitForInit()
    enqueuedActions.listIterator().let {
      while (it.hasNext()) {
        val oldValue = it.next()
        val newValue = updater(oldValue)
        when {
          newValue === oldValue -> Unit
          newValue == null -> it.remove()
          else -> it.set(newValue)
        }
      }
    }
  }

  /**
   * Removing the entry before cancelling means the request's later callback finds nothing:
   * handleSucceed skips the listener, and handleError skips onRequestFail and retry.
   */
  private fun removeRunningAction(removeAll: Boolean, predicate: (QueueEndpoint) -> Boolean): Boolean {
    validateThread("removeRunningAction")
    waitForInit()
    val preCount = runningActions.size
    val iter = runningActions.iterator()
    while (iter.hasNext()) {
      val entry = iter.next()
      val action = entry.value
      if (predicate(action)) {
        Log.d(TAG, "removeRunningAction : HttpQueue(${type.name.value}), cls: ${action::class.java.name} localId: ${action.parameters?.localId}")
        iter.remove()
        cancelRequest(action, entry.key)
        if (!removeAll) {
          break
        }
      }
    }
    val removed = preCount != runningActions.size
    if (removed) {
      dbProxy?.updateDbActions(type, protectedInterface)
    }
    return removed
  }

  /**
   * The filtering runs later on the worker thread when called from elsewhere.
   */
  override fun removeObsoleteActionsByEndpoint(predicate: (QueueEndpoint) -> Boolean) {
    Log.d(TAG, "removeObsoleteActionsByEndpoint")
    workerThread {
      protectedInterface.onFilterEndpoint(predicate)
    }
  }
}

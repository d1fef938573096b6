/*
 * Downloads video call recordings in stages: a request first asks the API for a record link, then
 * hands a ready link to the HTTP downloader, and reports processing, progress, readiness and
 * cancellation to registered listeners. Three maps hold the shared state: active tasks by record
 * id, the last known link state per record, and a reverse map from download URI to record id that
 * routes downloader callbacks back to their task. Server record events for links still being
 * processed either retry the lookup or cancel with an error. A foreground service notification
 * shows combined progress while any task exists.
 */
package ellevio.mango.vkcalls

import android.app.PendingIntent
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ellevio.classes.FilesForegroundService
import ellevio.classes.Listeners
import ellevio.errors.VideoCallsApiException
import ellevio.errors.uiString
import ellevio.http.HttpFileDownload
import ellevio.messenger.EndpointCallbacks
import ellevio.messenger.Statistics
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.VksRecordNotifications
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.getNameTag
import ellevio.utils.getStringValue
import ellevio.utils.limitEntries
import ellevio.utils.md5
import ellevio.utils.throwInDebug
import ellevio.utils.truncate
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal class VideoCallRecordsImpl(
    val vksApi: SuvksApi,
    val endpointCallbacks: EndpointCallbacks,
    val httpFileDownload: HttpFileDownload,
  ) : VideoCallRecords {
  private val statistics: Statistics = Injekt.get()
  val notifier = Listeners<VideoCallRecords.Listener>()
  val TAG = this::class.getNameTag()
  /**
   * Holds at most one task per record id; while one exists downloadRecord ignores repeat requests,
   * and removeTask is the only place entries leave.
   */
  private val tasks = mutableMapOf<String, Task>()
  /**
   * Last link state per record id, passed to limitEntries(100) whenever a new lookup starts.
   */
  private val linksCache = mutableMapOf<String, RecordLink>()
  /**
   * Reverse map from download URI to record id, filled when a Ready link starts a download and
   * cleared when that download finishes or fails.
   */
  private val recordByLink = mutableMapOf<String, String>()

  override fun addListener(listener: VideoCallRecords.Listener) {
    notifier.addListener(listener)
  }

  override fun removeListener(listener: VideoCallRecords.Listener) {
    notifier.removeListener(listener)
    // Once no listener is left, the downloader is asked to drop inactive downloads.
    if (notifier.isEmpty) {
      httpFileDownload.clearInactive()
    }
  }

  /**
   * Probe, download and status lookups for one record must use the same uid, so it is always
   * derived from the record id's hash shortened by truncate(5).
   */
  private fun String.getUid() = md5().truncate(5)

  /**
   * Reports current state without starting work: a cached file means ready, a missing link or task
   * means cancelled with no error, and otherwise the cached link state decides the callback.
   */
  override fun probeRecord(recordId: String, filename: String) {
    val state = httpFileDownload.cached(filename = filename, uid = recordId.getUid())
    Log.d(TAG, "#dl probe[$recordId] - ${state?.status}")
    if (state?.status == HttpFileDownload.Status.DONE) {
      notifier.forEach {
        it.onRecordReady(recordId, null, state.cachedFile.absolutePath, null)
      }
      return
    }
    val link = linksCache[recordId]
    val task = tasks[recordId]
    if (link == null || task == null) {
      Log.d(TAG, "#dl probe[$recordId] - none, l=${link != null}, t=${task != null}")
      notifier.forEach { it.onRecordDownloadCancelled(recordId, null) }
      return
    }
    Log.d(TAG, "#dl probe[$recordId] - link ${link::class.getNameTag()}")
    when (link) {
      RecordLink.Requesting, RecordLink.Processing -> {
        notifier.forEach { it.onRecordProcessing(recordId) }
      }
      is RecordLink.Ready -> {
        val downloadState = httpFileDownload.status(
          uri = link.link, filename = task.filename, uid = recordId.getUid()
        )
        // A Ready link gets no callback unless the downloader reports ACTIVE.
        if (downloadState.status == HttpFileDownload.Status.ACTIVE) {
          notifier.forEach {
            it.onRecordDownload(
              recordId,
              if (downloadState.totalBytes != 0L) {
                downloadState.progressBytes.toFloat() / downloadState.totalBytes
              } else {
                0f
              }
            )
          }
        }
      }
      is RecordLink.Failed -> {
        notifier.forEach { it.onRecordDownloadCancelled(recordId, link.error) }
      }
    }
  }

  /**
   * A cached file wins; an existing task means work is under way, so the call is dropped and its
   * msgId is not applied.
   */
  override fun downloadRecord(recordId: String, msgId: Long?, filename: String) {
    val state = httpFileDownload.cached(filename = filename, uid = recordId.getUid())
    if (state?.status == HttpFileDownload.Status.DONE) {
      notifier.forEach { it.onRecordReady(recordId, null, state.cachedFile.absolutePath, null) }
      Log.d(TAG, "#dl download[$recordId] - DONE, ${state.cachedFile.absolutePath}")
      return
    }
    val current = tasks[recordId]
    if (current != null) {
      Log.d(TAG, "#dl download[$recordId] - working")
      return
    }
    statistics.reportVcsRecordEvent(Statistics.VcsRecordType.GET, null)
    val task = Task(recordId = recordId, msgId = msgId, filename = filename)
    addTask(task)
    getRecordLink(task)
  }

  /**
   * Only a Processing link is dropped and re-requested; any other state is left alone.
   */
  override fun resumeOnRecordLink(recordId: String) {
    val link = linksCache[recordId]
    Log.d(TAG, "#dl resumeOnLink[$recordId]")
    if (link is RecordLink.Processing) {
      linksCache.remove(recordId)
      val task = tasks[recordId]
      if (task == null) {
        Log.d(TAG, "#dl resumeOnLink[$recordId] - no pending fetch")
      } else {
        getRecordLink(task)
      }
    }
  }

  override fun cancelDownload(recordId: String) {
    cancelDownload(recordId = recordId, error = null)
  }

  /**
   * Removing the task first cancels its lookup coroutine. Requesting and Processing entries are
   * then forgotten so the next request asks the API again, a Ready link stops its transfer, and a
   * Failed entry stays until getRecordLink meets it. Listeners hear only of real errors, so the
   * public overload cancels silently here.
   */
  private fun cancelDownload(recordId: String, error: Throwable?) {
    Log.d(TAG, "#dl cancel[$recordId] - e=$error")
    removeTask(recordId = recordId, link = null)
    val link = linksCache[recordId]
    when (link) {
      RecordLink.Requesting, RecordLink.Processing -> linksCache.remove(recordId)
      is RecordLink.Ready -> httpFileDownload.stop(link.link)
      is RecordLink.Failed, null -> Unit
    }
    if (error != null) {
      notifier.forEach { it.onRecordDownloadCancelled(recordId, error) }
    }
  }

  /**
   * Each call makes a new MainScope and stores it on the task so removeTask can cancel it. A
   * cached link is reused; otherwise Requesting is stored while the API call runs, and a
   * Requesting reply is kept as Processing, which waits for an endpoint event or
   * resumeOnRecordLink.
   */
  private fun getRecordLink(task: Task): Job {
    val scope = MainScope()
    task.job = scope
    return scope.launch {
      val recordId = task.recordId
      try {
        val link = linksCache[recordId] ?: run {
          linksCache[recordId] = RecordLink.Requesting
          linksCache.limitEntries(100)
          notifier.forEach { it.onRecordProcessing(recordId = recordId) }
          val newLink = vksApi.getRecordLinks(recordId = recordId)
          val checkedLink = if (newLink is RecordLink.Requesting) {
            throwInDebug("$newLink is not valid state here")
            RecordLink.Processing
          } else {
            newLink
          }
          linksCache[recordId] = checkedLink
          checkedLink
        }
        Log.d(TAG, "#dl getRecord[$recordId] - ${link::class.getNameTag()}")
        when (link) {
          RecordLink.Processing -> {
            notifier.forEach { it.onRecordProcessing(recordId = recordId) }
          }
          is RecordLink.Ready -> {
            // Registers the URI so downloadListener can route this download's events back to the
            // record.
            recordByLink[link.link] = recordId
            recordByLink.limitEntries(100)
            httpFileDownload.start(
              uri = link.link, filename = task.filename, uid = recordId.getUid(),
              expectedSize = null
            )
          }
          is RecordLink.Failed, RecordLink.Requesting -> {
            // The entry is dropped so a later request asks the API again instead of failing at
            // once.
            linksCache.remove(recordId)
            throw VideoCallsApiException.RecordFailed()
          }
        }
      } catch (e: Throwable) {
        // Any exception, including the thrown RecordFailed, ends the task here. A
        // CancellationException counts as no error: listeners still get a cancelled callback with
        // null, but no notification is posted and the cached entry is kept.
        removeTask(recordId = recordId, link = null)
        val error = e.takeIf { it !is CancellationException }
        if (error != null && linksCache[recordId] == RecordLink.Requesting) linksCache.remove(recordId)
        if (error != null) notifyCompleted(task = task, failure = error)
        notifier.forEach {
          it.onRecordDownloadCancelled(recordId, error)
        }
      } finally {
        // Clears the scope so a later removeTask has nothing to cancel.
        task.job = null
      }
    }
  }

  /**
   * Types 1701 to 1703 are ignored. Any other type acts only when the cached link is Processing,
   * and that entry is cleared first: 1704 retries the lookup for a pending task, 1705 and 1706
   * cancel with RecordExpired, 1707 with UnknownException, and other types only clear the entry.
   */
  private val endpointsListener = object : EndpointCallbacks.Listener {
    override fun onVideocallRecordEvent(type: Int, sessionId: String, recordId: String) {
      when (type) {
        1701, 1702, 1703 -> {
          // Not handled here
        }

        else -> {
          val link = linksCache[recordId]
          Log.d(TAG, "#dl recordEvent[$recordId] - $type, from $link")
          if (link !is RecordLink.Processing) return
          linksCache.remove(recordId)
          when (type) {
            1704 -> {
              val task = tasks[recordId]
              if (task == null) {
                Log.d(TAG, "#dl recordEvent[$recordId] - no pending fetch")
              } else {
                getRecordLink(task)
              }
            }
            1705, 1706 -> {
              val e = VideoCallsApiException.RecordExpired(type, null)
              cancelDownload(recordId = recordId, error = e)
            }
            1707 -> {
              val e = VideoCallsApiException.UnknownException(type, null)
              cancelDownload(recordId = recordId, error = e)
            }
            else -> {}
          }
        }
      }
    }
  }

  /**
   * Ignores URIs not in recordByLink and records with no task. ACTIVE reports the fraction, stores
   * the percentage on the task and refreshes the foreground progress; FAILED and DONE end the
   * task.
   */
  private val downloadListener = object : HttpFileDownload.Listener {
    override fun onDownloadState(state: HttpFileDownload.State) {
      val recordId = recordByLink[state.uri] ?: return
      val task = tasks[recordId] ?: return
      if (state.status == HttpFileDownload.Status.ACTIVE) {
        val progress = if (state.totalBytes != 0L) {
          state.progressBytes.toFloat() / state.totalBytes
        } else {
          0f
        }
        if (state.totalBytes != 0L) {
          val percentage = (progress * 100).toInt()
          // Logs only when the percentage enters a new ten-percent band: going from 38 to 41
          // compares 3 with 4 and logs, while going from 41 to 47 does not.
          if (task.progress / 10 != percentage / 10) {
            Log.d(
              TAG, "#dl downloadState[$recordId] - " +
                  "${state.status::class.getNameTag()} - " +
                  "${state.progressBytes} of ${state.totalBytes}, $percentage%"
            )
          }
          task.progress = percentage
        }
        notifier.forEach { it.onRecordDownload(recordId, progress) }
        FilesForegroundService.update(
          id = TAG,
          totalProgress = getTotalProgress()
        )
        return
      }
      Log.d(TAG, "#dl downloadState[$recordId] - ${state.status::class.getNameTag()}")
      when (state.status) {
        // ACTIVE already returned above, so only NONE reaches this branch.
        HttpFileDownload.Status.NONE, HttpFileDownload.Status.ACTIVE -> Unit
        HttpFileDownload.Status.FAILED -> {
          // Passing the URI also removes its reverse-map entry; a cancellation failure ends the
          // task without a notification.
          removeTask(recordId = recordId, link = state.uri)
          val error = state.failure?.takeIf { it !is CancellationException }
          if (error != null) {
            notifyCompleted(task = task, failure = error)
          }
          notifier.forEach {
            it.onRecordDownloadCancelled(recordId, error)
          }
        }
        HttpFileDownload.Status.DONE -> {
          removeTask(recordId = recordId, link = state.uri)
          notifyCompleted(task = task)
          notifier.forEach {
            it.onRecordReady(recordId, null, state.cachedFile.absolutePath, null)
          }
        }
      }
    }
  }

  /**
   * Placed after both listener properties so they are initialized before attach registers them.
   */
  init {
    attach()
  }

  /**
   * Each added task rebuilds the foreground notification. The unique request code keeps a new
   * PendingIntent from replacing an earlier one.
   */
  private fun addTask(task: Task) {
    val context = App.instance
    tasks[task.recordId] = task
    val message = context.getString(R.string.videocall_record_downloading)
    // Open the history for a single message only when every task belongs to it
    val forMsgId = tasks.values.firstOrNull()?.msgId
        .takeIf { cur -> tasks.values.all { cur == it.msgId } }
    // Tasks for msgIds 5 and 5 open message 5; tasks for 5 and 7 give null.
    val intent = MainActivity.openCallHistoryIntent(
      context = context, msgId = forMsgId
    )
    val pendingIntent = PendingIntent.getActivity(
      context, generateUniqueInt(), intent,
      NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
    )
    FilesForegroundService.show(
      id = TAG, title = message,
      openIntent = pendingIntent!!, totalProgress = getTotalProgress()
    )
  }

  // -1 while any task has no progress yet, otherwise the average percentage
  private fun getTotalProgress() = tasks.values.run {
    if (any { it.progress <= 0 }) {
      -1
    } else {
      // Progress values 40 and 80 give 120 / 2 = 60. With no tasks, result stays 0 and the result
      // > 0 check avoids dividing by a size of 0.
      var result = 0
      tasks.values.forEach { result += it.progress }
      if (result > 0) {
        result / size
      } else {
        result
      }
    }
  }

  /**
   * Cancelling the stored scope stops a link lookup still in flight; the foreground notification
   * is hidden once the last task is gone.
   */
  private fun removeTask(recordId: String, link: String?) {
    Log.d(TAG, "#dl removeTask[$recordId]")
    val task = tasks.remove(recordId)
    if (task != null) {
      try {
        task.job?.cancel()
      } catch (e: Throwable) {
        Log.e(this::class.getNameTag(), e)
      }
    }
    if (link != null) recordByLink.remove(link)
    if (tasks.isEmpty()) {
      FilesForegroundService.hide(TAG)
    }
  }

  /**
   * Posts one notification per record, tagged by record id and opening the call history for the
   * task's msgId, with the error's uiString or the ready text.
   */
  private fun notifyCompleted(task: Task, failure: Throwable? = null) {
    val context = App.instance
    val intent = MainActivity.openCallHistoryIntent(
      context = context, msgId = task.msgId
    )
    val pendingIntent = PendingIntent.getActivity(
      context, generateUniqueInt(), intent,
      NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val tag = VksRecordNotifications.tagForRecord(task.recordId)
    val text = if (failure != null) {
      failure.uiString()
    } else {
      getStringValue(R.string.videocall_alert_recording_ready)
    }
    VksRecordNotifications.show(
      context = context,
      tag = tag,
      title = getStringValue(R.string.videocall_alert_recording),
      text = text,
      showIntent = pendingIntent,
      autoCancel = true
    )
  }

  private fun attach() {
    httpFileDownload.addListener(downloadListener)
    endpointCallbacks.addListener(endpointsListener)
  }

  private fun detach() {
    httpFileDownload.removeListener(downloadListener)
    endpointCallbacks.removeListener(endpointsListener)
  }

  companion object {
    val TAG = this::class.getNameTag()
  }

  /**
   * A progress of -1 marks a task with no reported progress and keeps getTotalProgress at -1; job
   * holds the lookup scope only while it runs.
   */
  class Task(
    val recordId: String,
    val msgId: Long?,
    val filename: String,
    var progress: Int = -1,
    var job: CoroutineScope? = null,
  )
}

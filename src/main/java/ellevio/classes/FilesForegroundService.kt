/*
 * Shows one progress notification for each file-transfer item while the service holds the app in
 * the foreground. Callers use the companion's show, update and hide. These edit the shared items
 * map under its lock and send SHOW or HIDE intents, which the service handles in order on its own
 * handler thread. The first item shown promotes the service to foreground, and later ones are
 * posted as ordinary notifications. When the foreground item is hidden, the oldest remaining item
 * takes its place, and the service stops itself once the map is empty.
 */
package ellevio.classes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.util.concurrent.atomic.AtomicBoolean
import ellevio.notifications.notificationCenter
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.getIdentityHash

class FilesForegroundService : ForegroundService() {
  /**
   * Every received intent runs on this dedicated thread, so intent handling stays off the main
   * thread and keeps arrival order.
   */
  private val commandHandler: Handler

  init {
    val handlerThread = HandlerThread("Service[$TAG].Handler")
    handlerThread.start()
    commandHandler = Handler(handlerThread.looper)
  }

  override fun onCreate() {
    Log.d(TAG, "#onCreate")
    super.onCreate()
  }

  override fun onDestroy() {
    // Cleared so that hide stops sending intents until a show starts the service again.
    serviceStarted.set(false)
    // quitSafely lets messages that are already due finish before the thread ends.
    commandHandler.looper.quitSafely()
    Log.d(TAG, "#onDestroy")
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent != null) {
      // Null intents are ignored, and START_NOT_STICKY keeps the system from recreating the
      // service after it is killed.
      commandHandler.post { onHandleIntent(intent) }
    }
    return START_NOT_STICKY
  }

  private fun onHandleIntent(intent: Intent) {
    val action = intent.action
    when {
      action == ACTION_SHOW -> {
        val id = intent.getStringExtra(EXTRA_ID)!!
        // The item may have been hidden between the intent being sent and being handled; then
        // nothing is shown, and the service stops if no items remain.
        val item = synchronized(items) { items[id] }
        if (item == null) {
          stopIfNeeded()
          return
        }
        Log.p(TAG, "#onHandleIntent $action $id")
        notify(item)
      }
      action == ACTION_HIDE -> {
        Log.p(TAG, "#onHandleIntent $action")
        val id = intent.getStringExtra(EXTRA_ID)!!
        val item = synchronized(items) { items[id] }
        if (item == null) {
          stopIfNeeded()
          return
        }
        stopNotification(item)
      }
    }
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.e(TAG, "#onTimeout $startId, $fgsType: foreground service type has timed out")
    super.onTimeout(startId, fgsType)
    // Removing every item takes the service out of foreground and, once the map is empty, stops
    // it.
    hideAll()
  }

  /**
   * Returns an existing channel whose id starts with the prefix, otherwise a new silent
   * low-importance channel named prefix plus the current time. Returns an empty string below
   * Android O or when lookup or creation throws.
   */
  private fun getNotificationChannel(): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return ""
    }
    try {
      val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      val channel = notificationManager.notificationChannels
        .find {
          // On Android R and later, channels with a parent are conversation sub-channels and are
          // skipped.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && it.parentChannelId != null) {
            false
          } else {
            it.id.startsWith(FOREGROUND_NOTIFICATION_CHANNEL)
          }
        }
        ?: NotificationChannel(
          FOREGROUND_NOTIFICATION_CHANNEL + Clock.utc(),
          getString(R.string.attachments_list_files),
          NotificationManager.IMPORTANCE_LOW
        ).apply {
          description = getString(R.string.action_attachments)
          enableLights(false)
          enableVibration(false)
          setShowBadge(false)
          setSound(null, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
          notificationManager.createNotificationChannel(this)
        }
      return channel.id
    } catch (t: Throwable) {
      Log.e(TAG, "#initNotificationChannel ${t.message}")
    }
    return ""
  }

  /**
   * Notification id currently passed to startForeground, or -1 while the service is not in
   * foreground.
   */
  private var activeForegroundId = -1

  private fun notify(item: Item) {
    Log.d(TAG, "#startForeground ${getIdentityHash(this)}: ${item.id}")
    try {
      val channel = getNotificationChannel()
      val openIntent: PendingIntent? = item.openIntent
      val chatId = item.chatId
      val notification = NotificationCompat.Builder(this, channel).apply {
        setSmallIcon(R.drawable.push_icon)
        setContentTitle(item.title)
        // An explicit openIntent wins; otherwise tapping opens the item's chat, and with no chat
        // it opens the app.
        setContentIntent(openIntent ?: if (chatId != null) notificationCenter.buildOpenChatIntent(chatId) else notificationCenter.buildOpenAppIntent())
        // Progress uses a 0..100 scale; a negative value such as -1 shows an indeterminate bar.
        setProgress(100, item.progress, item.progress < 0)
        setOnlyAlertOnce(true)
        setOngoing(false)
      }.build()
      val foregroundId = item.noticeId
      // Example: showing A then B starts foreground under A's noticeId and posts B under its own
      // id; later updates of A repost under A's id, replacing the foreground notification.
      if (activeForegroundId == -1) {
        startForegroundCompat(foregroundId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        activeForegroundId = foregroundId
      } else {
        NotificationManagerCompat.from(this).notify(foregroundId, notification)
      }
    } catch (t: Throwable) {
      Log.e(TAG, "#startForeground! ${item.id} ${t.message}")
    }
  }

  override fun onBind(intent: Intent): IBinder? = null

  private fun stopNotification(item: Item) {
    synchronized(items) { items.remove(item.id) }
    Log.d(TAG, "#stopForeground ${getIdentityHash(this)}: ${item.id}, ${synchronized(items) { items.size }} left")
    val foregroundId = item.noticeId
    // If the hidden item owned the foreground notification, the service leaves foreground and
    // removes that notification, then notify promotes the first remaining item in insertion order.
    if (activeForegroundId == foregroundId) {
      activeForegroundId = -1
      stopForegroundCompat(true)
      synchronized(items) { items.values.firstOrNull() }?.let { notify(it) }
    }
    // Also cancels notifications of items that were never in foreground.
    NotificationManagerCompat.from(this).cancel(item.noticeId)
    stopIfNeeded()
  }

  private fun stopIfNeeded() {
    if (synchronized(items) { items.isEmpty() }) stopSelf()
  }

  private fun hideAll() {
    // Iterates over a copy because stopNotification removes entries from the map.
    for (item in synchronized(items) { items.values.toList() }) {
      stopNotification(item)
    }
  }

  companion object {
    private const val TAG = "FilesForegroundService"
    /**
     * Created channels append a timestamp to this prefix, and lookup matches on the prefix alone.
     */
    private const val FOREGROUND_NOTIFICATION_CHANNEL = "filetransfer."
    private const val EXTRA_ID = "arg1"
    private const val ACTION_SHOW = "ForegroundService.SHOW"
    private const val ACTION_HIDE = "ForegroundService.HIDE"

    class Item(
      val id: String,
      var title: String,
      var openIntent: PendingIntent?,
      var chatId: String?,
      var progress: Int
    ) {
      /**
       * Fixed for the item's life, so repeated shows and updates replace the same notification.
       */
      val noticeId = generateUniqueInt()
    }

    /**
     * True from a show until onDestroy; hide checks it so that it does not start a stopped service
     * only to hide something.
     */
    private val serviceStarted = AtomicBoolean()
    /**
     * Shared between callers and the service thread and always accessed synchronized on itself;
     * insertion order decides which item takes over foreground.
     */
    private val items = LinkedHashMap<String, Item>()

    private fun show(item: Item) {
      serviceStarted.set(true)
      val intent = Intent(App.instance, FilesForegroundService::class.java)
        .setAction(ACTION_SHOW)
        .putExtra(EXTRA_ID, item.id)
      safeStartService(intent)
    }

    /**
     * Creates or refreshes the item under id so that tapping opens firstChatId; any earlier
     * openIntent is cleared because notify would prefer it.
     */
    fun show(id: String = "", title: String, firstChatId: String /*openIntent == null*/, totalProgress: Int) {
      Log.d(TAG, "#acquire '$firstChatId' $totalProgress")
      synchronized(items) {
        var item = items[id]
        if (item != null) {
          item.title = title
          item.chatId = firstChatId
          item.openIntent = null
          item.progress = totalProgress
        } else {
          item = Item(id, title, null, firstChatId, totalProgress)
          items[id] = item
        }
        show(item)
      }
    }

    /**
     * Counterpart to the chat overload: it sets an explicit openIntent and clears the chat.
     */
    fun show(id: String, title: String, openIntent: PendingIntent, totalProgress: Int) {
      Log.d(TAG, "#acquire $id, $title $totalProgress")
      synchronized(items) {
        var item = items[id]
        if (item != null) {
          item.title = title
          item.chatId = null
          item.openIntent = openIntent
          item.progress = totalProgress
        } else {
          item = Item(id, title, openIntent, null, totalProgress)
          items[id] = item
        }
        show(item)
      }
    }

    /**
     * Changes only the fields given and shows the item again; it does nothing if both are null or
     * the id is unknown, so it never creates an item.
     */
    fun update(id: String, title: String? = null, totalProgress: Int? = null/*null = unchanged*/) {
      Log.d(TAG, "#upd $id, $title $totalProgress")
      if (title != null || totalProgress != null) {
        synchronized(items) {
          val item = items[id]
          if (item != null) {
            item.title = title ?: item.title
            item.progress = totalProgress ?: item.progress
            show(item)
          }
        }
      }
    }

    fun hide(id: String) {
      if (!serviceStarted.get()) {
        Log.d(TAG, "#release !started")
        return
      }
      Log.d(TAG, "#release $id")
      val intent = Intent(App.instance, FilesForegroundService::class.java)
        .setAction(ACTION_HIDE)
        .putExtra(EXTRA_ID, id)
      safeStartService(intent)
    }

    private fun safeStartService(intent: Intent) {
      try {
        // startService can throw, for example when background start limits apply; the error is
        // logged and dropped.
        App.instance.startService(intent)
      } catch (t: Throwable) {
        Log.e(TAG, t)
      }
    }
  }
}

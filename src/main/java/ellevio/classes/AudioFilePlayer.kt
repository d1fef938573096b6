/*
 * Plays one local audio file at a time through a MediaPlayer and downloads call recordings for a
 * chosen message, reporting both to an optional Listener. start builds a player that prepares
 * asynchronously, seeks to the remembered position and begins playing. Completion, seeks and a
 * polling task on a main-looper Handler keep dataPositionMs and dataDurationMs current and pass
 * them out through onSeek. stop and release tear the player down, and changeStreamType rebuilds it
 * on another stream. Downloads go through FileTransferService: downloadFile either starts a
 * transfer or reports its known state, and later updates arrive through fileTransferListener,
 * which initialize must register.
 */
package ellevio.classes

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import com.pelmebex.talker.App

import java.io.InvalidClassException

import ellevio.api.CommandsApi
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Calling
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.Message
import ellevio.singletons.Log

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class AudioFilePlayer(private val listener: Listener? = null) {

  interface Listener {
    fun onStart()
    fun onStop()
    fun onError(error: String)
    fun onSeek(positionMs: Int, totalMs: Int)
    fun onDownloadResult(msgSid: Long, file: String?, error: String?)
    fun onDownloadProgress(progress: Float)
  }

  private var internalPlayer: MediaPlayer? = null
  private var dataSource: String = ""
  /**
   * Kept across stop(), so a rebuilt player for the same file resumes from here.
   */
  var dataPositionMs: Int = 0
  var dataDurationMs: Int = 0
    private set
  var dataStreamType: Int = AudioManager.STREAM_MUSIC
    private set
  private val handler = Handler(Looper.getMainLooper())
  private val callingApi = Injekt.get<Calling>()
  private val fileTransferService = Injekt.get<FileTransferService>()
  private var currentMessage: Message? = null

  var playbackSpeed: Float = 1f
    set(value) {
      field = value
      internalPlayer?.also {
        applySpeed(it)
      }
    }

  fun isPlaying(): Boolean {
    // True as soon as a player exists, including while it is still preparing asynchronously.
    return internalPlayer != null
  }

  private fun usageFromStreamType(type: Int): Int {
    return if (type != AudioManager.STREAM_VOICE_CALL)
      AudioAttributes.USAGE_MEDIA
    else
      AudioAttributes.USAGE_VOICE_COMMUNICATION
  }

  private fun contentFromStreamType(type: Int): Int {
    return if (type != AudioManager.STREAM_VOICE_CALL)
      AudioAttributes.CONTENT_TYPE_MUSIC
    else
      AudioAttributes.CONTENT_TYPE_SPEECH
  }

  private fun applySpeed(player: MediaPlayer) {
    player.playbackParams = player.playbackParams.setSpeed(playbackSpeed)
  }

  /**
   * Acts only when the stream type really changes. It clears dataSource so no player is reused,
   * then restarts the file unless the file is empty or stop is true.
   */
  fun changeStreamType(file: String, streamType: Int, stop: Boolean = false) {
    if (dataStreamType != streamType) {
      stop()
      dataSource = ""
      dataStreamType = streamType
      if (file.isNotEmpty() && !stop)
        start(file, streamType = streamType)
    }
  }

  fun start(file: String, positionMs: Int = -1, streamType: Int = Int.MIN_VALUE) {
    // A different file, or no player, always means a fresh player. For the same file only the
    // position is updated; if it is still preparing, onPrepared seeks to the new dataPositionMs.
    if (internalPlayer == null || dataSource != file) stop()
    else {
      // Same file already loaded: only seek; on failure fall through and recreate the player
      if (positionMs > -1) dataPositionMs = positionMs
      try {
        if (internalPlayer?.isPlaying == true) {
          internalPlayer?.seekTo(dataPositionMs)
        }
        return
      } catch (e: Exception) {
        Log.e(TAG, "#seek exception: ${e.message}", e)
        stop()
      }
    }
    var created: MediaPlayer? = null
    try {
      dataSource = file
      // Int.MIN_VALUE marks "keep the current stream type", and -1 marks "keep the current
      // position".
      if (streamType != Int.MIN_VALUE) dataStreamType = streamType
      if (positionMs > -1) dataPositionMs = positionMs
      // After completion the stored position equals the duration, so a replay restarts at 0. For
      // example, position 30000 with duration 30000 becomes 0.
      if (dataPositionMs >= dataDurationMs) dataPositionMs = 0
      val player = MediaPlayer()
      created = player
      player.isLooping = false
      // Seeking and starting wait for this callback, because prepareAsync returns before the
      // player is ready. It also starts the polling task.
      player.setOnPreparedListener {
        it.seekTo(dataPositionMs)
        it.start()
        dataDurationMs = it.duration
        listener?.onSeek(dataPositionMs, dataDurationMs)
        handler.post(updateTrackBarTask)
      }
      player.setOnSeekCompleteListener {
        dataPositionMs = it.currentPosition
        dataDurationMs = it.duration
        listener?.onSeek(dataPositionMs, dataDurationMs)
      }
      player.setOnCompletionListener {
        dataPositionMs = it.currentPosition
        dataDurationMs = it.duration
        listener?.onSeek(dataPositionMs, dataDurationMs)
        // Tears down the finished player, so isPlaying() turns false and the next start builds a
        // new one.
        stop()
      }
      player.setOnErrorListener { mp, what, extra ->
        listener?.onError(String.format("Error(%s%s)", what, extra))
        // Returning false lets MediaPlayer go on to call the completion listener, which then stops
        // playback.
        return@setOnErrorListener false
      }
      @Suppress("DEPRECATION")
      player.setAudioStreamType(dataStreamType)
      player.setDataSource(dataSource)
      player.prepareAsync()
      applySpeed(player)
      internalPlayer = player
    } catch (e: Exception) {
      Log.e(TAG, "#start exception: ${e.message}", e)
      // internalPlayer is assigned last, so after a failure the half-built player is released here
      // unless it was already stored.
      if (internalPlayer !== created) created?.release()
      listener?.onError(e.message ?: "MediaPlayer error")
    } finally {
      // Runs on success and failure alike, after any onError.
      listener?.onStart()
      listener?.onSeek(dataPositionMs, dataDurationMs)
    }
  }

  fun getFileDuration(file: String): Int {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(file)
      val metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
      val d = metaDuration ?: ""
      // A missing duration becomes "", and toInt throws on it, so the catch returns 0. Unreadable
      // files also give 0.
      d.toInt()
    } catch (e: Exception) {
      Log.e(TAG, "#getDuration exception: ${e.message}", e)
      0
    } finally {
      try {
        retriever.release()
      } catch (e: Exception) {
        Log.e(TAG, "#getDuration release exception: ${e.message}", e)
      }
    }
  }

  /**
   * Re-posts itself every UPDATE_TRACKBAR_PERIOD ms only while the player is playing. Once
   * playback pauses or the player is gone, polling ends until the next onPrepared.
   */
  private val updateTrackBarTask = object : Runnable {
    override fun run() {
      internalPlayer?.also {
        if (it.isPlaying) {
          dataPositionMs = it.currentPosition
          dataDurationMs = it.duration
          listener?.onSeek(dataPositionMs, dataDurationMs)
          handler.postDelayed(this, UPDATE_TRACKBAR_PERIOD)
        }
      }
    }
  }

  fun stop() {
    internalPlayer?.also {
      try {
        // Errors from stop() are reported but do not skip release, and the finally block always
        // clears the player and fires onStop.
        it.stop()
      } catch (e: Exception) {
        Log.e(TAG, "#stop exception: ${e.message}", e)
        listener?.onError(e.message ?: "MediaPlayer error")
      }
      try {
        internalPlayer?.release()
      } catch (e: Exception) {
        Log.e(TAG, "#stop exception: ${e.message}", e)
        listener?.onError(e.message ?: "MediaPlayer error")
      } finally {
        internalPlayer = null
        listener?.onStop()
      }
    }
  }

  private fun defaultErrorText(contextError: String): String {
    return CommandsApi.GetCallRecordLink.defaultErrorText(App.instance, contextError)
  }

  fun getCallRecordLink(msgSid: Long, callback: (Long?, String?, String?) -> Unit) {
    callingApi.getCallRecordLink(msgSid, callback)
  }

  /**
   * Turns a transfer state into progress and result callbacks. DONE reports progress 1 and the
   * cached path, and FAILED reports an error, using a default text when the transfer has none.
   */
  private fun parseFileTransferInfo(message: Message, transferInfo: FileTransferInfo) {
    val msgSid = message.sid ?: return
    when (transferInfo.state) {
      FileTransferState.UNKNOWN,
      FileTransferState.QUEUED -> listener?.onDownloadProgress(0f)
      FileTransferState.PAUSED,
      FileTransferState.IN_PROGRESS -> listener?.onDownloadProgress(transferInfo.progress)
      FileTransferState.DONE -> {
        listener?.onDownloadProgress(1f)
        listener?.onDownloadResult(
          msgSid, transferInfo.cachedPathName, null
        )
      }
      FileTransferState.FAILED -> listener?.onDownloadResult(
        msgSid,
        transferInfo.cachedPathName,
        transferInfo.error?.toString() ?: defaultErrorText("download failed")
      )
    }
  }

  fun downloadFile(message: Message, link: String) {
    // Cleared first so updates for a previously selected message stop matching while this one is
    // checked.
    currentMessage = null
    val msgSid = message.sid ?: run {
      listener?.onDownloadResult(0, null, defaultErrorText("message.sid == null"))
      return
    }
    val isCallMessage = message is CallMessage
    // A message of neither type gets an error result here and then reaches the
    // InvalidClassException branch below.
    if (!isCallMessage && message !is CallRecordMessage)
      listener?.onDownloadResult(
        msgSid, null, defaultErrorText("is not call/call_record message")
      )
    currentMessage = message
    val transferInfo = if (isCallMessage) {
      // When the service has no status, the message is treated as UNKNOWN, which starts a
      // transfer.
      fileTransferService.statusForFileAttachment(message as CallMessage, link)
        ?: FileTransferInfo(false, FileTransferState.UNKNOWN, 0f, false, false, null, null)
    } else if (message is CallRecordMessage) {
      fileTransferService.statusForFileAttachment(message, link)
        ?: FileTransferInfo(false, FileTransferState.UNKNOWN, 0f, false, false, null, null)
    } else throw InvalidClassException(message::class.java.name)
    // UNKNOWN, PAUSED and FAILED start or resume the transfer, and its progress comes later
    // through fileTransferListener. Any other state is reported at once.
    when (transferInfo.state) {
      FileTransferState.UNKNOWN,
      FileTransferState.PAUSED,
      FileTransferState.FAILED -> {
        if (isCallMessage) fileTransferService.start(message as CallMessage, link)
        else if (message is CallRecordMessage) fileTransferService.start(message, link)
      }
      else -> parseFileTransferInfo(message, transferInfo)
    }
  }

  /**
   * Returns the recording path the service gives for a call or call-record message. Messages
   * without a sid, or of any other type, give null.
   */
  fun isFileExists(message: Message): String? {
    message.sid ?: return null
    return if (message is CallMessage) fileTransferService.getCallRecordFile(message)
    else if (message is CallRecordMessage) fileTransferService.getCallRecordFile(message)
    else null
  }

  companion object {
    private val TAG = AudioFilePlayer::class.java.name
    /**
     * Polling interval in milliseconds for position updates while playing.
     */
    private const val UPDATE_TRACKBAR_PERIOD = 200L
  }

  private val fileTransferListener = object: FileTransferService.Listener {
    override fun onFileTransferUpdate(
      chatId: String,
      messageId: Long?,
      transferId: String?,
      transferInfo: FileTransferInfo
    ) {
      currentMessage?.also { message ->
        val msgId = message.sid ?: return@also
        // Only downloads matter here, and only for the message selected by the last downloadFile,
        // matched by chat and sid.
        if (transferInfo.isUpload) return@also
        if (chatId == message.chatId && messageId == msgId) {
          parseFileTransferInfo(message, transferInfo)
        }
      }
    }

    override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) = Unit
  }

  fun initialize() {
    fileTransferService.also {
      // Removing before adding keeps repeated initialize calls from registering the listener
      // twice.
      it.removeListener(fileTransferListener)
      it.addListener(fileTransferListener)
    }
  }

  fun release() {
    // Unregisters first, so no download callbacks arrive after the player is torn down.
    fileTransferService.removeListener(fileTransferListener)
    stop()
  }

}

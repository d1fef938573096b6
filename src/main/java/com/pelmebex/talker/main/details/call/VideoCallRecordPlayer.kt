/*
 * Plays back a recorded video call. The launching intent supplies the record id, the optional
 * message id and the record time, and VideoCallRecords is asked to probe, download or stream that
 * record. Its listener callbacks are filtered by record id and passed to updateUi, which stores
 * hasVideo, isDownload, progress and error and shows or hides the player, play button, progress
 * frame, error text and menu items. When a record is ready, bindVideo gives ExoPlayer an HLS
 * source if a stream link exists, otherwise a progressive source for the cached file. Listeners
 * are attached in onResumeFragments and detached in onPause, and the player is released in
 * onDestroy.
 */
package com.pelmebex.talker.main.details.call

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityVideocallRecordPlayerBinding
import java.io.File
import ellevio.Const
import ellevio.errors.uiString
import ellevio.mango.vkcalls.VideoCallRecords
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.Profile
import ellevio.messenger.Statistics
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.TAG
import ellevio.utils.configureBackNavigation
import ellevio.utils.requirePermission
import ellevio.utils.saveToGalleryAsync
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.shareFileStream
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Screen for one record, chosen by the extras that show() writes; it holds at most one ExoPlayer,
 * created lazily.
 */
class VideoCallRecordPlayer : AppCompatActivity() {

    private val profile: Profile = Injekt.get()
    private val statistics: Statistics = Injekt.get()
    private val videoCalls: VideoCalls = Injekt.get()
    /**
     * Read once from videoCalls when the activity is constructed; every download, probe and cancel
     * call goes through this object.
     */
    private val videoCallRecords: VideoCallRecords = videoCalls.callRecords

    private lateinit var views: ActivityVideocallRecordPlayerBinding
    /**
     * Holds an empty placeholder until onCreate reads the extra; onCreate finishes the activity if
     * the extra is missing, so later code never sees the placeholder.
     */
    private var recordId: String = ""
    private var recordTime: Long = 0
    private var msgId: Long? = null
    private var hasVideo = false
    private var isDownload = false
    /**
     * Set only in onRecordReady and cleared by updateUi whenever hasVideo is false; share and
     * save-to-gallery do nothing while it is null.
     */
    private var mediaPath: String? = null
    private var progress: Float? = null
    private var error: String? = null
    private var player: ExoPlayer? = null
    /**
     * URI last handed to the player; bindVideo compares against it to skip rebinding, and
     * releaseVideoPlayer resets it so the next bind builds a fresh source.
     */
    private var playerBoundUri: String? = null
    /**
     * Starts true so the first bind starts playback; bindVideo consumes it, and the download menu
     * action clears it so a plain download loads without playing.
     */
    private var autoPlayOnLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves views uninitialized, which is why
        // releaseVideoPlayer checks isInitialized before touching the view.
        recordId = intent.extras?.getString(ARG_RECORD_ID) ?: run { finish(); return }
        // getLong yields 0 for an absent key, so 0 means no message id; show() leaves this extra
        // out when msgId is null.
        msgId = intent.extras?.getLong(ARG_MSG_ID)?.takeIf { it != 0L }
        // The -1 default tells a missing time apart from a real one; a stored time of exactly -1
        // also closes the screen.
        recordTime = intent.extras?.getLong(ARG_RECORD_TIME, -1L)?.takeIf { it != -1L } ?: run { finish(); return }
        views = ActivityVideocallRecordPlayerBinding.inflate(layoutInflater)
        setContentView(views.root)
        adjustActivityInsets(statusBarStyle = StatusStyle.light, topBound = views.toolbar, bottomBound = views.videoPlayer, navigationBarStyle = NavigationStyle.light)
        views.toolbar.configureBackNavigation(this)
        views.toolbar.title = resources.getString(R.string.videocall_record_item, Clock.formatTime(recordTime))
        // Ignores repeated clicks on the same view within the click timeout
        views.playButton.setOnClickListener { view ->
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) {
                return@setOnClickListener
            }
            // These values are written only after a tap is accepted, so a rejected tap does not
            // extend the window; only accepted taps restart it.
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            startVideo()
        }
        views.progressIndicator.apply {
            floatingProgress = true
            minimalTickAngle = 10
        }
    }

    /**
     * Listeners are added before configureUi so the probe it starts can report back through
     * videocallRecordsListener.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        profile.addListener(profileListener)
        videoCallRecords.addListener(videocallRecordsListener)
        checkUserPermissionsChanged()
        configureUi()
    }

    /**
     * Playback is only paused here, keeping its position; the player itself survives until
     * onDestroy.
     */
    override fun onPause() {
        pauseVideo()
        profile.removeListener(profileListener)
        videoCallRecords.removeListener(videocallRecordsListener)
        super.onPause()
    }

    override fun onDestroy() {
        releaseVideoPlayer()
        super.onDestroy()
    }

    private fun dismiss() {
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_videocall_record, menu)
        // Download is offered only when there is neither a video nor a running download; cancel
        // appears only during a download, while share and save need a video. updateUi calls
        // invalidateOptionsMenu to rebuild these.
        menu.findItem(R.id.action_download).isVisible = !hasVideo && !isDownload
        menu.findItem(R.id.action_cancel).isVisible = isDownload
        menu.findItem(R.id.action_share).isVisible = hasVideo
        menu.findItem(R.id.action_save_gallery).isVisible = hasVideo
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                dismiss()
                return true
            }

            R.id.action_share -> {
                // With no cached path the item is still consumed but nothing is shared.
                mediaPath?.let {
                    shareFileStream(this, getRecordFileName(), it) { intent: Intent -> startActivity(intent) }
                    statistics.reportVcsRecordEvent(Statistics.VcsRecordType.SHARE, null)
                }
                return true
            }

            R.id.action_save_gallery -> {
                mediaPath?.let {
                    saveToGalleryAsync(
                        this,
                        it,
                        getRecordFileName(),
                        Environment.DIRECTORY_MOVIES,
                    )
                    statistics.reportVcsRecordEvent(Statistics.VcsRecordType.SHARE, null)
                }
                return true
            }

            R.id.action_download -> {
                // Clearing the flag means the record loads paused when this download completes and
                // bindVideo runs.
                autoPlayOnLoad = false
                videoCallRecords.downloadRecord(recordId, msgId, getRecordFileName())
                return true
            }

            R.id.action_cancel -> {
                videoCallRecords.cancelDownload(recordId)
                // Resets the UI to idle and probes the record again, so the screen follows
                // whatever state VideoCallRecords reports next.
                configureUi()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty result array, such as from a dismissed dialog, counts as denial and closes
            // the screen. On grant, configureUi is posted to the root view so it runs after this
            // callback returns.
            STORAGE_PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                views.root.post {
                    configureUi()
                }
            } else {
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initVideoPlayer() {
        // Idempotent: repeated binds reuse the one player until releaseVideoPlayer clears it.
        if (player != null) {
            return
        }
        val context = views.videoPlayer.context
        player = ExoPlayer.Builder(context)
            .setTrackSelector(DefaultTrackSelector(context))
            .build().also {
                it.addListener(playerListener)
            }
    }

    private fun releaseVideoPlayer() {
        playerBoundUri = null
        // views may be unset if onCreate finished early because of missing extras.
        if (::views.isInitialized) views.videoPlayer.let {
            it.visibility = View.GONE
            it.player = null
        }
        player?.let {
            it.stop()
            it.removeListener(playerListener)
            it.release()
            player = null
        }
    }

    /**
     * Prefers the HLS link over the local path. Nothing is rebound when the chosen URI equals
     * playerBoundUri, so a repeated ready callback keeps the playback position and reports PLAY
     * only once.
     */
    private fun bindVideo(uri: String, hlsUri: String?) {
        Log.d(TAG, "#dl vksrecord - bindVideo – $uri, $hlsUri")

        views.videoPlayer.run {
            val context = context
            val targetUri = hlsUri ?: uri
            if (targetUri != playerBoundUri) {
                playerBoundUri = targetUri
                statistics.reportVcsRecordEvent(Statistics.VcsRecordType.PLAY, null)
                initVideoPlayer()
                // Inside run, player refers to the PlayerView's property, so this line attaches
                // the activity's ExoPlayer to the view, and the next line sets it on that same
                // object.
                player = this@VideoCallRecordPlayer.player
                player?.playWhenReady = autoPlayOnLoad
                if (autoPlayOnLoad) autoPlayOnLoad = false
                // The view stays hidden until playerListener sees STATE_READY and shows it again
                // with its controller.
                visibility = View.GONE
                val userAgent = Const.USER_AGENT
                if (hlsUri != null) {
                    val videoUri = hlsUri.toUri()
                    val httpDataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                    val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
                    val mediaSource: MediaSource =
                        HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.Builder().setUri(videoUri).build())
                    this@VideoCallRecordPlayer.player?.setMediaSource(mediaSource)
                } else {
                    // The local path becomes a file URI; DefaultDataSource reads it directly, and
                    // the HTTP factory with the user agent serves only network URIs.
                    val videoUri = File(uri).toUri()
                    val httpDataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                    val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
                    val mediaSource: MediaSource =
                        ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.Builder().setUri(videoUri).build())
                    this@VideoCallRecordPlayer.player?.setMediaSource(mediaSource)
                }
                // Loading starts now; if playWhenReady is false, the video waits for the play
                // button.
                this@VideoCallRecordPlayer.player?.prepare()
            }
        }
    }

    /**
     * When a player is attached, the click only resumes it. Otherwise it shows the indeterminate
     * processing state and asks for a download with autoplay set, so onRecordReady leads to
     * bindVideo starting playback.
     */
    private fun startVideo() {
        views.videoPlayer.run {
            val player = player
            if (player != null) {
                autoPlayOnLoad = false
                player.playWhenReady = true
            } else {
                autoPlayOnLoad = true
                updateUi(hasVideo = false, isDownload = true, progress = null)
                videoCallRecords.downloadRecord(recordId, msgId, getRecordFileName())
            }
        }
    }

    /**
     * Called when playback ends: pausing and seeking to 0 leave the video ready to replay from the
     * start.
     */
    private fun stopVideo() {
        val player = player ?: return
        player.playWhenReady = false
        player.seekTo(0L)
    }

    private fun pauseVideo() {
        val player = player ?: return
        player.playWhenReady = false
    }

    private fun configureUi() {
        // When requirePermission returns false, nothing is probed; the request code matches the
        // one handled in onRequestPermissionsResult, which reruns configureUi or finishes.
        if (!requirePermission(this, WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST)) {
            return
        }
        // Clears stale flags and mediaPath before probing; the probe result arrives later through
        // the record listener.
        updateUi(hasVideo = false, isDownload = false, progress = null)
        videoCallRecords.probeRecord(recordId, getRecordFileName())
    }

    private fun updateUi(hasVideo: Boolean, isDownload: Boolean, progress: Float?, error: String? = null) {
        Log.d(TAG, "#dl vksrecord - update ui(video=$hasVideo, download=$isDownload, progress=$progress e=${error ?: "-"}")
        // Only hasVideo and isDownload affect the menu, so progress or error updates alone do not
        // rebuild it.
        val changed = !(this.hasVideo == hasVideo && this.isDownload == isDownload)
        this.hasVideo = hasVideo
        if (!hasVideo) {
            this.mediaPath = null
        }
        this.isDownload = isDownload
        this.progress = progress
        this.error = error
        if (changed) {
            invalidateOptionsMenu()
        }
        views.videoPlayer.visibility = if (hasVideo) View.VISIBLE else View.GONE
        // The play button appears only when neither the video nor the progress frame is shown.
        views.playButton.visibility = if (views.videoPlayer.visibility == View.VISIBLE || isDownload) View.GONE else View.VISIBLE
        views.progressFrame.visibility = if (isDownload) View.VISIBLE else View.GONE
        if (isDownload) {
            // Progress is scaled by 350/360, so 1.0 draws 0.972 and 0.5 draws about 0.486; a null
            // progress draws 0.
            views.progressIndicator.setProgress((progress ?: 0f) * 350f / 360, true)
            // A null progress means the record is still processing; any number means bytes are
            // downloading.
            views.progressStatus.setText(
                if (progress == null) R.string.videocall_record_processing else R.string.state_downloading
            )
        }
        views.error.run {
            visibility = if (error != null) View.VISIBLE else View.GONE
            text = error
        }
    }

    /**
     * Derived only from recordTime, so probe, download, share and gallery all use the same name
     * for one record.
     */
    private fun getRecordFileName(): String {
        return VideoCallRecords.recordFileName(recordTime)
    }

    private fun checkUserPermissionsChanged() {
        // No permission-dependent state to update
    }

    private val profileListener = object : Profile.Listener {

        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }

    /**
     * Every callback first drops events for other record ids, because this listener sees events
     * for every record.
     */
    private val videocallRecordsListener = object : VideoCallRecords.Listener {
        override fun onRecordProcessing(recordId: String) {
            Log.d(this@VideoCallRecordPlayer.TAG, "#dl vksrecord - processing $recordId")
            if (recordId != this@VideoCallRecordPlayer.recordId) return
            updateUi(hasVideo = false, isDownload = true, progress = null)
        }

        override fun onRecordDownload(recordId: String, progress: Float) {
            if (recordId != this@VideoCallRecordPlayer.recordId) return
            updateUi(hasVideo = false, isDownload = true, progress = progress)
        }

        override fun onRecordReady(recordId: String, previewLink: String?, cachedFile: String, linkHls: String?) {
            Log.d(this@VideoCallRecordPlayer.TAG, "#dl vksrecord - ready $recordId, $cachedFile")
            if (recordId != this@VideoCallRecordPlayer.recordId) return
            // mediaPath is set before updateUi, which keeps it because hasVideo is true.
            this@VideoCallRecordPlayer.mediaPath = cachedFile
            updateUi(hasVideo = true, isDownload = false, progress = 0f)
            bindVideo(cachedFile, linkHls)
        }

        override fun onRecordDownloadCancelled(recordId: String, error: Throwable?) {
            Log.d(this@VideoCallRecordPlayer.TAG, "#dl vksrecord - cancelled $recordId, e=$error")
            if (recordId != this@VideoCallRecordPlayer.recordId) return
            // A cancel without a throwable clears any earlier error text; otherwise the
            // throwable's uiString is shown.
            updateUi(hasVideo = false, isDownload = false, progress = 0f, error = error?.uiString())
        }
    }

    private val playerListener = object : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // View changes are posted to uiHandler rather than run inside the player
                    // callback.
                    uiHandler.post {
                        Log.d(this@VideoCallRecordPlayer.TAG, "#dl vksrecord - player ready")
                        views.videoPlayer.run {
                            visibility = View.VISIBLE
                            showController()
                        }
                    }
                }

                Player.STATE_ENDED -> {
                    uiHandler.post {
                        stopVideo()
                    }
                }

                else -> Unit
            }
        }
    }

    companion object {

        private const val ARG_RECORD_ID = "arg1"
        private const val ARG_RECORD_TIME = "arg2"
        private const val ARG_MSG_ID = "arg3"

        private const val STORAGE_PERMISSION_REQUEST = 1

        /**
         * msgId is put only when non-null, matching the zero check in onCreate; the time is always
         * put, so onCreate will not finish for a missing time.
         */
        fun show(context: Context, recordId: String, msgId: Long?, time: Long) {
            context.startActivity(
                Intent(context, VideoCallRecordPlayer::class.java)
                    .putExtra(ARG_RECORD_ID, recordId)
                    .apply {
                        if (msgId != null) {
                            putExtra(ARG_MSG_ID, msgId)
                        }
                    }
                    .putExtra(ARG_RECORD_TIME, time)
            )
        }
    }
}

/*
 * Shows the local front-camera preview and the answer and decline controls for an active video
 * call. onResume registers the call and contact listeners and opens the camera, and onPause undoes
 * both. Surface callbacks, configuration changes and the orientation listener all go through
 * updateCameraAngle, which runs updatePreviewTask either at once or after 500 ms. That task sets
 * the display orientation, sizes the surface and restarts the preview. Call status and contact
 * changes go to updateUiState, which refreshes the buttons, the status text, the name and the
 * avatar.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.pelmebex.talker.App
import com.pelmebex.talker.CallService
import com.pelmebex.talker.databinding.FragmentCallVideoBinding

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Call
import ellevio.messenger.Statistics
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.ui.avatar.MaterialAvatar
import ellevio.ui.elements.CallAnswerDeclineWidget
import ellevio.utils.TAG
import ellevio.utils.displayName

class VideoCallFragment : Fragment() {

    companion object {
        private val TAG = VideoCallFragment::class.java.simpleName
    }

    private var _fragmentView: FragmentCallVideoBinding? = null
    /**
     * Non-null view of the binding, valid only between onCreateView and onDestroyView; every
     * listener, callback and posted runnable that touches the view relies on this window.
     */
    private val fragmentView get() = _fragmentView!!

    // note: call id may be null before onResume() call
    private var callId: String? = null

    /**
     * Read from the storage on every access rather than cached, so it can differ from callId,
     * which prefers the first incoming call.
     */
    private val activeCall: Call?
        get() = activeCalls.current

    private val stats =
        Injekt.get<Statistics>()

    private val aggregatedBook =
        Injekt.get<AggregatedBook>()

    private val vcards =
        Injekt.get<VcardStorage>()

    private val avatars =
        Injekt.get<Avatars>()

    private val activeCalls =
        Injekt.get<ActiveCallStorage>()

    /**
     * Stays -1 when no front-facing camera was found; updatePreviewTask does nothing while it is
     * -1.
     */
    private var cameraId = -1
    private var camera: Camera? = null

    /**
     * True makes setPreviewSize scale the preview to cover the whole screen and crop the overflow;
     * false would fit it inside the screen.
     */
    private val ASPECT_FILL = true

    // id of the current avatar binding, -1 if none
    private var avatarBinding: Long = -1

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentCallVideoBinding.inflate(inflater, container, false)
        return fragmentView.root
    }

    override fun onDestroyView() {
        // Detach the surface callback before the binding is dropped, so later surface events do
        // not open or resize the camera through a view that is gone.
        _fragmentView?.videoSurface?.holder?.removeCallback(holderCallback)
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity ?: return
        Log.d(TAG, "#onViewCreated")

        fragmentView.videoSurface.holder.addCallback(holderCallback)

        // Created here but only enabled in onResume and disabled in onPause, so it reports
        // rotation only while the fragment is resumed.
        orientationEventListener = object : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_UI) {

            private var lastValue = 0

            override fun onOrientationChanged(orientation: Int) {
                // Android reports ORIENTATION_UNKNOWN (-1) when the device lies flat; the +360
                // modulo turns it into 359 instead of a negative angle.
                var newValue = ((orientation + 360) % 360)
                // The difference wraps around 0/360: for last 10 and new 350 the raw gap 340
                // exceeds 180 and becomes abs((350-360)-10) = 20, so the tilt is ignored.
                var diff = max(lastValue, newValue) - min(lastValue, newValue)
                if (diff > 180) {
                    diff = abs((max(lastValue, newValue) - 360) - min(lastValue, newValue))
                }

                // Only a swing of more than 45 degrees counts, e.g. last 0 and new 50 gives 50,
                // which updates the camera and makes 50 the new reference.
                if (diff > 45) {
                    Log.d(TAG, "rotation diff = $diff, (current angle: $orientation)")
                    lastValue = newValue

                    updateCameraAngle()
                }
            }
        }

        fragmentView.callAcceptDecline.listener = object : CallAnswerDeclineWidget.Listener {
            override fun onAnswered() {
                val call = activeCall ?: return
                // The camera is released before the answer is posted, and the post moves
                // CallService.answer onto the widget's message queue after the current touch
                // handling.
                if (camera != null) {
                    releaseCamera()
                }
                fragmentView.callAcceptDecline.post { CallService.answer(call.callId) }
            }

            override fun onDeclined() {
                val call = activeCall ?: return
                if (camera != null) {
                    releaseCamera()
                }
                fragmentView.callAcceptDecline.post { CallService.endCall(call.callId) }
            }
        }

        // Initial fill; later refreshes come from the call and contact listeners registered in
        // onResume.
        updateUiState()
    }

    override fun onResume() {
        super.onResume()

        activeCalls.addListener(callsEventsHandler)
        // A ringing incoming call takes precedence over the current call; status events for any
        // other call id are ignored.
        callId = activeCalls.firstIncoming?.callId ?: activeCall?.callId
        aggregatedBook.addListener(aggregatedBookListener)

        // Without a usable sensor the listener stays disabled, and rotation is then picked up only
        // through configuration and surface changes.
        if (orientationEventListener?.canDetectOrientation() == true) {
            orientationEventListener?.enable()
        }
        // The camera is also opened from surfaceCreated; whichever comes second returns early
        // because the camera is already set.
        initCamera()
    }

    override fun onPause() {
        super.onPause()

        aggregatedBook.removeListener(aggregatedBookListener)
        activeCalls.removeListener(callsEventsHandler)

        orientationEventListener?.disable()
        releaseCamera()
    }

    private val callsEventsHandler = object : ActiveCallStorage.Listener {
        override fun onCallCreated(call: Call, requestId: Int?) {
        }

        override fun onCallStatusChanged(old: Call, new: Call) {
            if (new.callId != callId) {
                return
            }
            updateUiState()
            // The join event is counted only on the transition into the connected state, so
            // repeated status updates while connected do not count twice.
            if (!old.isConnected() && new.isConnected()) {
                stats.reportVcsUsageEvent(Statistics.VcsUsageType.JOIN_VIDEO_CALL)
            }
        }

        override fun onCallDurationChanged(call: Call) {
        }

        override fun onCallsReordered() {
            callId = activeCalls.firstIncoming?.callId ?: activeCall?.callId
            updateUiState()
        }

        override fun onCallEnded(callId: String, notificationId: String) {
        }
    }

    private val aggregatedBookListener = object : AggregatedBook.Listener {
        override fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?) {
            updateUiState()
        }
    }

    private fun updateUiState() {
        val call = activeCall
        // With no call, or only an ended one, the buttons are disabled and the status, name and
        // avatar keep their last values.
        if (call == null || call.isEnded()) {
            fragmentView.callAcceptDecline.isEnabled = false
            return
        }

        fragmentView.callAcceptDecline.apply {
            isEnabled = true
            // Decline-only whenever the call is not ringing inbound, for example an outgoing call
            // or one already answered.
            declineOnlyMode = !call.isRingingIncoming()
            if (declineOnlyMode) {
                // make sure the decline button isn't left locked in decline-only mode
                lockedWithLastUserAction = false
            }
        }

        fragmentView.videoCallStatus.text = call.statusDescription()

        // A chat's display name wins; the aggregated contact's name is used when no chat exists
        // for the call or the chat yields no name.
        val chat = Injekt.get<VideoCallManager>().
            getByCallId(call.callId)
            ?.chat
        // contextId becomes null when it is not numeric; the default contact built from the number
        // is passed as the fallback.
        val contact = aggregatedBook
            .find(call.remoteContact.number,
                    call.contextId.toLongOrNull(),
                    AggregatedContact.defaultBy(call.remoteContact.number),
                    false
            )
        fragmentView.videoContactName.text =
            if (chat != null)
                chat.displayName(vcards, aggregatedBook)?.toString() ?: contact.name.toString()
            else
                contact.name.toString()

        bindContactAvatar()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateCameraAngle()
    }

    private fun bindContactAvatar() {
        // Any previous binding is dropped first, so at most one avatar binding is held in
        // avatarBinding.
        unbindContactAvatar(true)

        val call = activeCall ?: return
        val remote = call.remoteContact
        val contact = aggregatedBook
            .find(remote.number,
                    call.contextId.toLongOrNull(),
                    AggregatedContact.defaultBy(remote.number),
                    false
            )
        val account = contact.account
        val name = contact.name
        val avatar = contact.avatar
        val color = MaterialAvatar.colorForAccount(account)
        val letters = MaterialAvatar.lettersForName(name)
        // The old image is cleared and the initials and account color are set on the view before
        // it is handed to bindAvatarToView.
        fragmentView.videoAvatar.setImageDrawable(null)
        avatarBinding = avatars.bindAvatarToView(account, AvatarType.CONTACT, AvatarSize.LARGEST,
                fragmentView.videoAvatar.apply {
                    configureDefaultAvatar(letters, color)
                }, avatar, name)
    }

    private fun unbindContactAvatar(clearImage: Boolean) {
        // -1 marks that no binding is held, so repeated calls do not unbind twice.
        if (avatarBinding != -1L) {
            avatars.unbindAvatar(avatarBinding)
            avatarBinding = -1
        }
        if (clearImage) {
            fragmentView.videoAvatar.setImageDrawable(null)
        }
    }

    private val holderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            initCamera()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            releaseCamera()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            updateCameraAngle()
        }
    }

    private fun setPreviewSize(camera: Camera) {
        // must be called before start preview

        val activity = activity ?: return
        // These are the camera's current preview dimensions; a zero size leaves the layout
        // untouched.
        val size = camera.parameters.previewSize
        if (size.width == 0 || size.height == 0) {
            return
        }

        // get size of the screen taking into account system bars state
        val rc = Rect()
        val window = activity.window
        window.decorView.getWindowVisibleDisplayFrame(rc)
        // Setting top to 0 stretches the frame up over the status bar, and the offset moves its
        // left edge to 0, so rc is screen-sized from the origin.
        rc.top = 0
        rc.offset(-rc.left, 0)

        // Preview sizes come in landscape terms, so on a portrait screen width and height are
        // swapped; despite its name this rect is the target surface size.
        val orientation = if (rc.width() > rc.height()) {
            Rect(0, 0, size.width, size.height)
        } else {
            Rect(0, 0, size.height, size.width)
        }

        val previewRatio = orientation.width().toFloat() / orientation.height().toFloat()
        val screenRatio = rc.width().toFloat() / rc.height().toFloat()
        // Example: a 640x480 preview on a 1080x1920 portrait screen gives a 480x640 rect, with
        // ratio 0.75 against 0.5625, so the height branch gives 1440x1920 and leftMargin
        // (1080-1440)/2 = -180; the preview is centred and cropped.
        if (ASPECT_FILL && previewRatio < screenRatio || !ASPECT_FILL && previewRatio >= screenRatio) {
            // resized to screen width
            orientation.right = rc.width()
            orientation.bottom = (orientation.width() / previewRatio).toInt()
        } else {
            // resized to screen height
            orientation.bottom = rc.height()
            orientation.right = (orientation.height() * previewRatio).toInt()
        }
        Log.i(TAG, "surface: $orientation in $rc")

        fragmentView.videoSurface.let { surface ->
            (surface.layoutParams as FrameLayout.LayoutParams).run {
                width = orientation.width()
                height = orientation.height()
                leftMargin = (rc.width() - orientation.width()) / 2
                topMargin = (rc.height() - orientation.height()) / 2
            }
            // Reassigning the mutated params makes the view and its container take the new size
            // and margins.
            surface.layoutParams = surface.layoutParams
        }
        fragmentView.videoSurfaceContainer.apply {
            layoutParams = layoutParams
            requestLayout()
        }
    }

    private fun initCamera() {
        activity ?: return
        // Opening is idempotent; resume and surface creation both call here.
        if (camera != null) return
        cameraId = -1

        try {
            // The outer catch only logs failures while querying cameras, and that path is not
            // retried.
            if (App.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                val numberOfCameras = Camera.getNumberOfCameras()
                val info = Camera.CameraInfo()

                // choose front camera
                for (i in 0 until numberOfCameras) {
                    Camera.getCameraInfo(i, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        Log.d(TAG, "initCamera : $cameraId => $i")
                        cameraId = i
                        break
                    }
                }

                // A failed open, such as a camera held elsewhere, is retried every second for as
                // long as the fragment stays resumed.
                try {
                    if (cameraId != -1) {
                        camera = Camera.open(cameraId)
                        updateCameraAngle()
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "#initCamera", e)
                    fragmentView.videoSurface.postDelayed({
                        if (isResumed) initCamera()
                    }, 1000)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "#initCamera", e)
        }
    }

    private fun releaseCamera() {
        if (camera != null) {
            Log.d(TAG, "#releaseCamera")

            // The preview is stopped before release, and clearing the field lets initCamera open
            // the camera again later.
            val cameraInstance = camera
            cameraInstance?.stopPreview()
            cameraInstance?.release()
            camera = null
        }
    }

    private var orientationEventListener: OrientationEventListener? = null
    private var lastAngle = -1
    /**
     * Any pending run is cancelled first, so bursts of calls collapse into one run: immediate when
     * the display rotation changed, otherwise after 500 ms.
     */
    internal fun updateCameraAngle() {
        val delay = if (getDelay()) 500L else 0L
        fragmentView.videoSurface.removeCallbacks(updatePreviewTask)
        if (delay == 0L) {
            updatePreviewTask.run()
        } else {
            fragmentView.videoSurface.postDelayed(updatePreviewTask, delay)
        }
    }

    /**
     * Returns false and stores the new angle when the rotation differs from lastAngle; since
     * lastAngle starts at -1, the first call is always false, and errors mean delay.
     */
    private fun getDelay(): Boolean {
        try {
            val wm = App.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val rotation = wm.defaultDisplay.rotation

            val degrees: Int = when (rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            return if (degrees != lastAngle) {
                lastAngle = degrees
                false
            } else {
                true
            }
        } catch (e: Throwable) {
            Log.e(TAG, e)
            return true
        }
    }

    private val updatePreviewTask = Runnable {
        camera ?: return@Runnable
        if (cameraId == -1) {
            return@Runnable
        }

        try {
            // The preview must be stopped before its orientation and size change; a failure here
            // is logged and the update continues.
            camera?.stopPreview()
        } catch (e: Throwable) {
            Log.e(TAG, "#updateCameraAngle", e)
        }

        try {
            val wm = App.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val rotation = wm.defaultDisplay.rotation
            val degrees = when (rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            Log.i(TAG, "#updateCameraAngle: camera.info.orientation = ${info.orientation}")
            Log.i(TAG, "#updateCameraAngle: degrees = $degrees")

            // For one device model on API level N, a reported sensor orientation of 270 is treated
            // as 90 before the angle is computed.
            if (Build.MANUFACTURER == "Xiaomi" && Build.MODEL == "MI 5s" && Build.VERSION.SDK_INT == Build.VERSION_CODES.N
                    && info.orientation == 270) {
                info.orientation = 90
                Log.i(TAG, "#updateCameraAngle: camera.info.orientation = ${info.orientation} (patched)")
            }

            // Front cameras are mirrored, so their angle runs the other way: sensor 270 with
            // display 0 gives (360-270)%360 = 90, while a back sensor at 90 with display 90 gives
            // 0.
            val result = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (360 - (info.orientation + degrees) % 360) % 360
            } else {
                (info.orientation - degrees + 360) % 360
            }
            Log.i(TAG, "#updateCameraAngle: WindowManager.defaultDisplay.rotation = ${wm.defaultDisplay.rotation}")
            Log.i(TAG, "#updateCameraAngle: $result")
            camera?.setDisplayOrientation(result)

            camera?.let {
                // The surface is resized only after the orientation is set, since setPreviewSize
                // needs to run before the preview starts.
                setPreviewSize(it)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "#updateCameraAngle", e)
        }

        try {
            // Each step has its own try block, so the preview is restarted even if the orientation
            // or size step failed.
            camera?.setPreviewDisplay(fragmentView.videoSurface.holder)
            camera?.startPreview()
        } catch (e: Throwable) {
            Log.e(TAG, "#updateCameraAngle", e)
        }
    }
}

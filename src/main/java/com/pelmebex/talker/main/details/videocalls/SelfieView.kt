/*
 * Shows a live selfie camera preview using the legacy Camera API and controls the call's mic and
 * camera toggles. The camera renders into the videoSurface TextureView. Each preview callback
 * copies that surface into a pooled bitmap, a background handler thread applies the current frame
 * effect, and the main thread puts the result on previewTexture. Bitmaps move from cachedBitmaps
 * to preparedBitmaps to processedBitmaps to activeBitmap and back to the cache, with the queues
 * guarded by one mutex. Texture availability opens the camera and texture destruction releases it.
 * Display rotation, texture resizing, layout and the orientation sensor all lead to
 * updateCameraAngle, which resets the preview orientation and layout sizes.
 */
package com.pelmebex.talker.main.details.videocalls

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewCameraSelfieBinding
import java.util.ArrayDeque
import ellevio.mango.vkcalls.effects.BitmapFrameEffect
import ellevio.mango.vkcalls.effects.CameraFrameEffect
import ellevio.singletons.Log
import ellevio.utils.alertMissingPermissions
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.hasPermission
import ellevio.utils.setOnClickOnceListener

/**
 * The host must be a Fragment or ComponentActivity, because init registers the permission launcher
 * on it and observes its lifecycle.
 */
class SelfieView(
    val views: ViewCameraSelfieBinding,
    val fragmentOrActivity: Any) {

    private val TAG = this::class.getNameTag()

    /**
     * A value of -1 means no camera is selected, and updatePreviewTask then returns without
     * touching the camera.
     */
    private var cameraId: Int = -1           //  Camera id used for selfie display
    /**
     * When true, the preview is scaled to cover the parent and the overflow is cropped; when
     * false, it is scaled to fit inside the parent.
     */
    private var ASPECT_FILL = true

    /**
     * Bound to the HandlerThread started in init; it runs frameProcessTask and the release of
     * replaced effects.
     */
    private val cameraHandler: Handler
    /**
     * Last display rotation seen by getDelay. Starting at -1 makes the first call count as a
     * change.
     */
    private var lastAngle: Int = -1

    private var camera: Camera? = null
    /**
     * activate posts this after a failed Camera.open to retry one second later; release removes
     * it.
     */
    private val activateTask = Runnable { activate() }
    /**
     * Each of the three stages has its own try block, so a failure while computing the angle still
     * lets the preview restart below.
     */
    private val updatePreviewTask = Runnable {

        val camera = camera ?: return@Runnable
        val cameraId = cameraId.takeIf { it != -1 } ?: return@Runnable

        /**	Работает для камер, повёрнутых на 90/270, при вращении экрана */
        try {
            // The preview is stopped so that orientation, size and texture can be reapplied before
            // startPreview.
            camera.stopPreview()
        } catch (ignored: Throwable) {
            Log.e(TAG, "#updateCameraAngle", ignored)
        }

        try {
            /** Get the phone rotation */
            val manager = App.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // Maps the Surface rotation constant to degrees; an unrecognised value is treated as
            // 0.
            val degrees = when (manager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }

            /** Get the camera rotation */
            val info: Camera.CameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            Log.i(TAG, "#updateCameraAngle: camera.info.orientation = " + info.orientation)

            Log.i(TAG, "#updateCameraAngle: degrees = " + degrees)
            // Device-specific override: on this model running API level N, a reported sensor
            // orientation of 270 is replaced by 90 before the angle is computed.
            if (Build.MANUFACTURER == "Xiaomi" && Build.MODEL == "MI 5s" && Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                if (info.orientation == 270) {
                    info.orientation = 90
                    Log.i(TAG, "#updateCameraAngle: camera.info.orientation = " + info.orientation + " (patched)")
                }
            }

            /** calculate the rotation */
            var rotateAngle: Int
            // A front camera is mirrored, so its angle is negated. Front example: orientation 270
            // and display 0 give 270, then (360-270)%360=90. Back example: orientation 90 and
            // display 270 give (90-270+360)%360=180.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotateAngle = (info.orientation + degrees) % 360
                rotateAngle = (360 - rotateAngle) % 360
            } else {
                rotateAngle = (info.orientation - degrees + 360) % 360
            }

            Log.i(TAG, "#updateCameraAngle: WindowManager.defaultDisplay.rotation = " + manager.defaultDisplay.rotation)
            Log.i(TAG, "#updateCameraAngle: " + rotateAngle)
            camera.setDisplayOrientation(rotateAngle)
            // This needs the parent to be laid out; activate also requests a rerun after the next
            // layout pass.
            setPreviewSize(camera)

        } catch(ignored: Throwable){
            Log.e(TAG, "#updateCameraAngle", ignored)
        }

        try {
            // The callback feeds the bitmap pipeline, and the preview is rendered into the view's
            // current surface texture.
            camera.setPreviewCallback(cameraPreviewCallback)
            camera.setPreviewTexture(views.videoSurface.surfaceTexture)
            camera.startPreview()
        } catch (ignored: Throwable) {
            Log.e(TAG, "#updateCameraAngle", ignored)
        }
    }

    /**
     * Ties the camera lifecycle to the TextureView's surface. Returning true from
     * onSurfaceTextureDestroyed lets the view release the SurfaceTexture itself.
     */
    private val textureListener = object : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            activate()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            updateCameraAngle()
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            release()
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    /**
     * The host calls this. When cameraOn is true, updateCameraState calls activate, which closes
     * and reopens the camera.
     */
    fun onConfigurationChanged(){
        updateUiState()
        updateCameraState()
    }

    /** Permission request launcher */
    private var permissionCheck: ActivityResultLauncher<Array<String>>? = null

    /**
     * The setters recheck the permission, so a granted result turns the toggle on and a denied one
     * sets it to false.
     */
    private fun onPermissionChanged(permission: String, isGranted: Boolean) {
        when(permission){
            Manifest.permission.RECORD_AUDIO -> micOn = isGranted
            Manifest.permission.CAMERA -> cameraOn = isGranted
        }
    }

    /**
     * After applying the results, resolves the host's activity and shows an alert listing the
     * denied permissions. A Fragment with no activity gets no alert.
     */
    private val permissionCheckCallback =
        ActivityResultCallback<Map<String, Boolean>> { list ->
            for((key, value) in list)
                onPermissionChanged(key, value)
            
            val activity = when(val it = fragmentOrActivity){
                is Fragment -> it.activity as ComponentActivity?
                is ComponentActivity -> it as ComponentActivity
                else -> {IllegalStateException("Invalid host object: not Activity or Fragment"); return@ActivityResultCallback}
            }

            if (activity != null && list.values.any { !it })
            {
                // Keys whose result is false or absent count as missing.
                val missingPermission = list.keys.filter { list[it] != true }
                alertMissingPermissions(activity, missingPermission.toList(), {}, {})
            }
        }


    /** activate / release */
    fun activate() {
        // Any open camera is released first, so repeated calls reopen the camera and also clear
        // the bitmap pool.
        if (camera != null)
            release()

        // Without permission, checkPermission starts a request. The callback later sets cameraOn,
        // which calls activate again.
        if(!checkPermission(permission = Manifest.permission.CAMERA))
            return

        // Reset so that a failed search leaves -1 and updatePreviewTask does nothing.
        cameraId = -1
        // The first camera with the requested facing wins. For example, with front true and
        // cameras [back, front], id 1 is chosen.
        val searchForFacing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        try {
            if (!App.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                return
            val numberOfCameras = Camera.getNumberOfCameras()
            val info = Camera.CameraInfo()
            for (i in 0 until numberOfCameras) {
                Camera.getCameraInfo(i, info)
                if (info.facing == searchForFacing) {
                    Log.d(TAG, "camera selected: " + cameraId + " => " + i)
                    cameraId = i
                    break
                }
            }
            // If no camera matches, nothing is opened and no retry is scheduled; only an open
            // failure retries.
            if (cameraId != -1) {
                try {
                    camera = Camera.open(cameraId)
                    updateCameraAngle()
                } catch (e: Throwable) {
                    Log.e(TAG, "camera open failed", e)
                    views.root.postDelayed(activateTask, 1000)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "camera init failed", e)
        }

        // The sensor listener is enabled after every activate, even when no camera opened; release
        // disables it.
        if (orientationEventListener.canDetectOrientation())
            orientationEventListener.enable()

        // A one-shot listener that removes itself, so the angle and layout are recomputed once
        // after the next layout pass, when the parent size is known.
        views.videoSurface.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                views.videoSurface.viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateCameraAngle()
            }
        })
    }

    /**
     * The preview callback is detached before stopPreview, so no new frames enter the pipeline
     * while the camera and the bitmaps are freed.
     */
    fun release() {
        views.root.removeCallbacks(activateTask)
        orientationEventListener.disable()
        camera?.let {
            Log.d(TAG, "camera release")
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null;
        releaseBitmaps()
    }








    /**
     * Derives each button's icon, tint and visibility from the option flags. It only writes views
     * and never touches the camera.
     */
    private fun updateUiState(){
        val context = views.root.context
        /** Mic button */
        views.mic.apply {
            setImageResource(if (micOn) R.drawable.button_icon_mic_on else R.drawable.button_icon_mic_off)
            imageTintList = ContextCompat.getColorStateList(context, if(micOn) R.color.videocall_bottom_toolbar_mic_on else R.color.videocall_bottom_toolbar_tint_off)
            visibility = if(showButtons) View.VISIBLE else View.GONE
        }
        /** Camera button */
        views.camera.apply {
            setImageResource(if (cameraOn) R.drawable.button_icon_camera_on else R.drawable.button_icon_camera_off)
            imageTintList = ContextCompat.getColorStateList(context, if(cameraOn) R.color.videocall_bottom_toolbar_camera_on else R.color.videocall_bottom_toolbar_tint_off)
            visibility = if(showButtons) View.VISIBLE else View.GONE
        }
        /** Change camera button: in row with other buttons */
        views.changeCameraInRow.apply {
            // buttonsInRow chooses between the two change-camera buttons. The row button stays
            // visible but dimmed to 0.4 alpha when the camera is off, while the corner button is
            // hidden.
            visibility = if (buttonsInRow && showButtons) View.VISIBLE else View.GONE
            alpha = if(cameraOn) 1.0f else .4f
        }
        /** Change camera button: at top right corner */
        views.changeCameraAtTop.apply {
            visibility = if (!buttonsInRow && cameraOn && showButtons) View.VISIBLE else View.GONE
        }

        /** View visibility */
        views.placeholder.visibility = if(showPlaceholder && !cameraOn) View.VISIBLE else View.GONE
        // A null color leaves the placeholder's current background unchanged.
        placeholderColor?.also { views.placeholder.setBackgroundColor(it) }
    }

    /**
     * Both surfaces are shown only while the camera is on, and the camera is opened or released to
     * match.
     */
    private fun updateCameraState(){
        views.videoSurface.visibility = if(cameraOn) View.VISIBLE else View.GONE
        views.previewTexture.visibility = if(cameraOn) View.VISIBLE else View.GONE
        if(cameraOn) activate() else release()
    }

    /** External options */
    var micOn: Boolean = false
        set(value) {
            // An equal value does nothing. Turning on without permission starts a request and
            // leaves the field false; the permission callback then calls the setter again.
            if(field == value) return
            if(value && !checkPermission(Manifest.permission.RECORD_AUDIO)) return
            field = value; updateUiState()
        }

    var cameraOn: Boolean = false
        set(value) {
            if(field == value) return
            if(value && !checkPermission(Manifest.permission.CAMERA)) return
            // The field is assigned first, because updateCameraState reads cameraOn to decide
            // between activate and release.
            field = value
            updateCameraState()
            updateUiState()
        }

    var front: Boolean = true
        set(value) {
            // Changing the facing recreates the effect and reopens the camera when it is on.
            if(field == value) return; field = value
            updateCameraEffect()
            if(cameraOn) activate()
        }

    /**
     * These setters only refresh the buttons and placeholder.
     */
    var showButtons: Boolean = true
        set(value) { if(field == value) return; field = value; updateUiState() }

    var showPlaceholder: Boolean = true
        set(value) { if(field == value) return; field = value; updateUiState() }

    var buttonsInRow: Boolean = false
        set(value) { if(field == value) return; field = value; updateUiState() }

    var placeholderColor: Int? = null
        set(value) { if(field == value) return; field = value; updateUiState() }










    //region Camera rotate task
    private fun getDelay(): Long {
        /** Delays the preview update when the screen angle has changed since the last call */
        return try {
            // Returns 300 ms when the display rotation differs from the last call, 0 when it is
            // unchanged, and 500 ms if the rotation cannot be read.
            val manager = App.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val degrees = when (manager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            if (degrees != lastAngle) {
                lastAngle = degrees
                300L
            } else 0L
        } catch (ignored: Throwable) {
            Log.e(TAG, ignored)
            500L
        }
    }

    /**
     * Called from texture resizing, the orientation sensor, activate and the layout listener. It
     * cancels any pending update, then runs at once or posts with the delay.
     */
    fun updateCameraAngle(){
        views.root.removeCallbacks(updatePreviewTask)
        val delay = getDelay()
        if (delay == 0L)
            updatePreviewTask.run()
        else
            views.root.postDelayed(updatePreviewTask, delay)
    }

    /** Updates video surface and defines preview size */
    private fun setPreviewSize(camera: Camera) {
        // A zero preview size or a parent that is not a View leaves the layout untouched.
        val previewSize = camera.parameters.previewSize
        if (previewSize.width == 0 || previewSize.height == 0)
            return
        val parent = views.videoSurface.parent as? View ?: return

        /* What frame size to use for preview */
        val layoutRect = Rect(0, 0, parent.width, parent.height)

        // In portrait the preview is rotated, so its width and height are swapped before comparing
        // aspect ratios.
        val rect = if (views.videoSurface.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Rect(0, 0, previewSize.width, previewSize.height)
        else
            Rect(0, 0, previewSize.height, previewSize.width)

        val ratio = rect.width().toFloat() / rect.height()
        val layoutRatio = layoutRect.width().toFloat() / layoutRect.height()
        // Example: a 1280x720 preview in portrait gives 720x1280, ratio 0.5625. In a 1080x1500
        // parent (ratio 0.72) with ASPECT_FILL, the width becomes 1080 and the height
        // 1080/0.5625=1920, so the top margin is (1500-1920)/2=-210 and the view is centred and
        // cropped.
        if ((!ASPECT_FILL && ratio >= layoutRatio) || (ASPECT_FILL && ratio < layoutRatio)) {
            rect.right = layoutRect.width()
            rect.bottom = (rect.width() / ratio).toInt()
            Log.i(TAG, "surface: $rect in $layoutRect")
        } else {
            rect.bottom = layoutRect.height()
            rect.right = (rect.height() * ratio).toInt()
            Log.i(TAG, "surface: $rect in $layoutRect")
        }

        /** Set surface dimensions */
        views.videoSurface.apply {
            val layoutParams = (layoutParams as FrameLayout.LayoutParams)
            // The capture surface is shrunk by cameraSubsample, for example 1080x1920 becomes
            // 720x1280, but it keeps the margins computed for the full rectangle.
            layoutParams.width = (rect.width() / cameraSubsample).toInt()
            layoutParams.height = (rect.height() / cameraSubsample).toInt()
            layoutParams.leftMargin = (layoutRect.width() - rect.width()) / 2
            layoutParams.topMargin = (layoutRect.height() - rect.height()) / 2
            setLayoutParams(layoutParams)
        }

        /** Set preview view dimensions */
        views.previewTexture.apply {
            // The displayed preview gets the full rectangle, and negative margins crop whatever
            // overflows the parent.
            val layoutParams = (layoutParams as FrameLayout.LayoutParams)
            layoutParams.width = rect.width()
            layoutParams.height = rect.height()
            layoutParams.leftMargin = (layoutRect.width() - rect.width()) / 2
            layoutParams.topMargin = (layoutRect.height() - rect.height()) / 2
            setLayoutParams(layoutParams)
        }

    }
    //endregion


    //region Camera preview copy
    private var cameraSubsample = 1.5f // Video surface dimensions are divided by this parameter
    /**
     * The bitmap size is previewTexture's size divided by this value; for example 1080x1920
     * becomes 720x1280.
     */
    private var previewSubsample = 1.5f // Preview callback bitmap dimension are divided by this parameter

    /**
     * The number of bitmaps allocated for each frame size, shared by all the queues and
     * activeBitmap.
     */
    private val cachedCount = 4
    private var bitmapSize = Size(0, 0)
    /**
     * Free bitmaps that the preview callback can capture into.
     */
    private val cachedBitmaps = ArrayDeque<Bitmap>(cachedCount)
    /**
     * Captured frames waiting for the effect.
     */
    private val preparedBitmaps = ArrayDeque<Bitmap>(cachedCount)
    /**
     * Frames that have had the effect applied and are waiting to be shown on the main thread.
     */
    private val processedBitmaps = ArrayDeque<Bitmap>(cachedCount)

    /**
     * Guards the three queues, because the main thread and cameraHandler's thread both use them.
     */
    private val mutex = Object()

    /**
     * The bitmap previewTexture currently shows. It returns to the cache only when a newer frame
     * replaces it.
     */
    private var activeBitmap : Bitmap? = null

    /**
     * When the size changes, every bitmap is recycled and cachedCount new ARGB_8888 bitmaps are
     * allocated. A 720x1280 bitmap takes 720*1280*4=3,686,400 bytes.
     */
    private fun ensureBitmaps(width: Int, height: Int){
        if(bitmapSize.width == width && bitmapSize.height == height) return // nothing to do
        synchronized(mutex){
            releaseBitmaps()
            bitmapSize = Size(width, height)
            for(it in 0 until cachedCount)
                cachedBitmaps.offer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        }
    }

    /**
     * The preview is cleared before activeBitmap is recycled, so the view never holds a recycled
     * bitmap. Resetting the size makes the next frame allocate again.
     */
    private fun releaseBitmaps(){
        synchronized(mutex){
            bitmapSize = Size(0, 0)

            commitPreview(null)
            activeBitmap?.recycle(); activeBitmap = null
            cachedBitmaps.removeIf { it.recycle(); true }
            preparedBitmaps.removeIf { it.recycle(); true }
            processedBitmaps.removeIf { it.recycle(); true }
        }
    }

    /**
     * Drains the queue and returns its newest bitmap, putting the older ones back in the cache.
     * For example, [A,B,C] returns C and caches A and B; an empty queue gives null.
     */
    private fun retrieveLatestBitmap(queue: ArrayDeque<Bitmap>): Bitmap? {
        synchronized(mutex){
            var bitmap = queue.poll()
            if(bitmap != null){
                while(true) {
                    val next = queue.poll()
                    if(next == null) return bitmap
                    cachedBitmaps.offer(bitmap)
                    bitmap = next
                }
            }
        }
        return null
    }

    /**
     * The raw data bytes are ignored; the frame is read from videoSurface at the bitmap's size.
     * When no free bitmap is available, the frame is dropped.
     */
    private val cameraPreviewCallback = Camera.PreviewCallback { data, camera ->
        if(cameraOn) {
            val surface = views.videoSurface
            val preview = views.previewTexture
            ensureBitmaps((preview.width / previewSubsample).toInt(), (preview.height / previewSubsample).toInt())
            synchronized(mutex){ cachedBitmaps.poll() }?.also {
                surface.getBitmap(it)
                synchronized(mutex){ preparedBitmaps.offer(it) }
                cameraHandler.post(frameProcessTask)
            }
        }
    }

    private fun commitPreview(bitmap: Bitmap?) {
        views.previewTexture.bitmap = bitmap
    }

    /**
     * Runs on cameraHandler's thread. Only the newest prepared frame is processed, and the effect
     * changes that bitmap in place.
     */
    private val frameProcessTask = Runnable {
        retrieveLatestBitmap(preparedBitmaps)?.also {
            currentEffect?.modifyFrame(it)
            synchronized(mutex){ processedBitmaps.offer(it) }
            views.root.post(frameCommitTask)
        }
    }

    /**
     * Runs on the main thread. The previous bitmap returns to the cache only after the new one is
     * set, so the view's current bitmap is never reused for capture.
     */
    private val frameCommitTask = Runnable {
        retrieveLatestBitmap(processedBitmaps)?.also {
            val prev = activeBitmap
            activeBitmap = it
            commitPreview(it)
            prev?.also { synchronized(mutex){ cachedBitmaps.offer(it) } }
        }
    }

    //endregion


    //region Effects
    private var currentEffect : BitmapFrameEffect? = null
    /**
     * Called from init and from the front setter, so the effect always matches the current camera
     * facing.
     */
    fun updateCameraEffect(){
        val previous = currentEffect
        // The new effect is set before the old one is released, so currentEffect never points at a
        // released effect. The release runs on the camera thread, between frames.
        currentEffect = CameraFrameEffect.new(front)
        previous?.let { cameraHandler.post { it.release() } }
    }
    //endregion




    //region Internal utilities
    private fun checkPermission(permission: String): Boolean {
        // Returns true only if the permission is already granted. Otherwise it starts a request
        // through the launcher, if one was registered, and returns false.
        val context = views.root.context ?: return false
        if(context.hasPermission(permission)){
            return true
        }
        permissionCheck?.launch(arrayOf(permission))
        return false
    }
    //endregion

    private val orientationEventListener: OrientationEventListener

    /**
     * Runs in declaration order. cameraHandler and orientationEventListener are assigned before
     * textureListener is attached, and activate relies on both.
     */
    init {
        /** Check host */
        if (!(fragmentOrActivity is Fragment || fragmentOrActivity is ComponentActivity)) {
            // An invalid host is only logged with a stack trace; construction continues and the
            // permission launcher ends up null.
            Log.wtf("assert", "\n" + getCurrentStackTrace())
            breakInDebug()
        }

        /** Set up camera background HandlerThread */
        val thread = HandlerThread(TAG)
        // A dedicated thread for frame effects. It is started here and quit when the host is
        // destroyed.
        thread.start()
        // quitSafely lets messages already due be handled before the thread stops. It is only
        // hooked up when the host is a LifecycleOwner.
        cameraHandler = Handler(thread.looper)
        (fragmentOrActivity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) thread.quitSafely()
        })

        /** Set up orientation listener */
        orientationEventListener =
        object : OrientationEventListener(views.root.context, SensorManager.SENSOR_DELAY_UI) {
            // The sensor angle that last triggered an update; it starts at 0.
            private var lastValue: Int = 0
            override fun onOrientationChanged(orientation: Int) {
                // Normalises to 0..359; the listener's unknown value of -1 becomes 359.
                val value = (orientation + 360) % 360
                var min = Math.min(lastValue, value)
                var max = Math.max(lastValue, value)
                var diff = max - min
                // Handles wrap-around. From 350 to 10, min 10 and max 350 give a diff of 340,
                // which is reduced to |-10-10|=20, so there is no update. From 0 to 90 the diff is
                // 90, which exceeds 45 and triggers an update.
                if(diff > 180){
                    max -= 360
                    diff = Math.abs(max - min)
                }
                if (diff > 45){
                    Log.d(TAG, "rotation diff = $diff, (current angle: $orientation)")
                    lastValue = value
                    updateCameraAngle()
                }
            }
        }


        /** Initialize permission check */
        permissionCheck = try {
            // AndroidX requires registration before the host is started. A failure is caught and
            // leaves the launcher null, so later permission checks return false without prompting.
            when(fragmentOrActivity){
                is Fragment -> fragmentOrActivity.registerForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                    permissionCheckCallback
                )
                is ComponentActivity -> fragmentOrActivity.registerForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                    permissionCheckCallback
                )
                else -> throw IllegalStateException("Invalid host object: not Activity or Fragment")
            }
        } catch (t: Throwable) {
            Log.e("Utils.suppress", t)
            null
        }

        /** Set up video surface */
        views.videoSurface.surfaceTextureListener = textureListener

        /** Set up frame effect */
        updateCameraEffect()

        /** Set up click listeners */
        val onChangeCamera: (View) -> Unit = { front = !front }
        // Both change-camera buttons share one handler that flips the facing through the front
        // setter.
        views.changeCameraAtTop.setOnClickOnceListener(onChangeCamera)
        views.changeCameraInRow.setOnClickOnceListener(onChangeCamera)
        // These buttons go through the setters, so turning a toggle on still passes the permission
        // check.
        views.mic.setOnClickListener { micOn = !micOn }
        views.camera.setOnClickListener { cameraOn = !cameraOn }
        updateUiState()
    }

}

/*
 * Holds the process-wide camera background effect chosen from the stored settings value: 0 none, 1
 * blur, 2 image. changeSettings stores the new type and image id, then rebuilds the current
 * effect.
 */
package ellevio.mango.vkcalls.effects

import ellevio.messenger.copy
import ellevio.messenger.mutableCopy
import ellevio.settings
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace

object CameraFrameEffect {
    @Volatile
    internal var current: BitmapFrameEffect? = null

    var useRawMask = false
    var halveForSegmenation = true

    init {
        updateCurrent()
    }

    private var _interceptor: VideoFrameEffectInterceptor? = null

    val interceptor: VideoFrameEffectInterceptor
        get() = _interceptor ?: VideoFrameEffectInterceptor()
            .also { _interceptor = it }

    fun releaseInterceptor() {
        _interceptor = null
    }

    // Background types: 0 - none, 1 - blurred background, 2 - background image
    fun new(mirror: Boolean): BitmapFrameEffect? {
        when (settings.appSettings.calls.cameraBackground) {
            1 -> {
                return BackgroundBlurEffect()
            }

            2 -> {
                // If the image effect ends up with no background image, no effect is used at all.
                return BackgroundImageEffect(mirror).takeIf { it.backgroundImage != null }
            }

            else -> {
                return null
            }
        }
    }

    fun changeSettings(backgroundType: Int, background: BackgroundImagesStorage.Item?) {
        when (backgroundType) {
            1,
            0 -> {}

            2 -> {
                // Type 2 with no image is logged and then stored as type 0 by the recursive call,
                // which does its own store, so the return skips a second one.
                if (background == null) {
                    Log.wtf("assert", "invalid state: $background" + "\n" + currentStackTrace)
                    breakInDebug()
                }
                if (background == null) {
                    changeSettings(0, null)
                    return
                }
                BackgroundImageEffect.storage.switchToImage(background)
            }
        }

        settings.appSettings =
            settings.appSettings.copy(
                calls = settings.appSettings.calls.mutableCopy().apply {
                    cameraBackground = backgroundType
                    cameraBackgroundImageId = background?.id
                }.copy()
            )

        updateCurrent()
    }

    private fun updateCurrent() {
        val prev = current
        // The replacement is published before the old effect is released, and it is always built
        // unmirrored.
        current = new(false)
        prev?.release()
    }
}

package com.pelmebex.talker.settings.details

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.startedForResult
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.vkcalls.effects.BackgroundImageEffect
import ellevio.mango.vkcalls.effects.SegmentationMask
import ellevio.mango.vkcalls.effects.SelfieSegmentationEffect
import ellevio.mango.openMainScreen
import ellevio.settings
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The camera effects page, from the video calls page: blur picked in its grid is kept on the device (the page saves nothing to the server) and shown picked when the page opens again. */
@RunWith(RobolectricTestRunner::class)
class CameraEffectsSettingsTest {
    @Test
    fun blurPickedFromTheEffectsGridIsKept() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val page = openSettings(main)
            tapRow(page, page.getString(R.string.settings_videocalls))
            tapRow(page, page.getString(R.string.videocall_effects_settings_title))
            val request = startedForResult(page, CameraEffectSettingsActivity::class.java)
            val selfieThreads = { Thread.getAllStackTraces().keys.count { it.name == "SelfieView" } }
            val threadsBefore = selfieThreads()
            val effectsPage = Robolectric.buildActivity(CameraEffectSettingsActivity::class.java, request.intent).setup()
            val effects = effectsPage.get()
            val blur = effects.getString(R.string.videocall_change_background_blur)
            await { shownText(effects.window.decorView, blur) != null }
            tapRow(effects, blur)
            assertEquals(1, settings.appSettings.calls.cameraBackground)
            effects.finish()
            // closed, the page's camera preview thread ends with it
            effectsPage.pause().stop().destroy()
            await { selfieThreads() == threadsBefore }

            // Opened again, the grid marks blur as the picked effect
            val again = Robolectric.buildActivity(CameraEffectSettingsActivity::class.java, request.intent).setup().get()
            await { shownText(again.window.decorView, blur) != null }
            assertTrue((shownText(again.window.decorView, blur)!!.parent as View).findViewById<View>(R.id.selection).isShown)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun anAddedBackgroundImageComesWithAPreviewWithinTheGridsSize() {
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "background.png")
        ImageIO.write(BufferedImage(640, 600, BufferedImage.TYPE_INT_RGB), "png", picture)
        val item = runBlocking { BackgroundImageEffect.storage.addUserImage(Uri.fromFile(picture)) }!!
        // the page shows the returned preview in its grid: it is still drawable and at most 320x240
        assertFalse(item.preview!!.isRecycled)
        assertEquals(256 to 240, item.preview!!.width to item.preview!!.height)
    }

    @Test
    fun theForegroundCopyTakesOnlyThePixelsTheMaskHoldsForeground() {
        // the mask gives the left pixel 0.1 (background) and the right one 0.95 (foreground)
        val frame = Bitmap.createBitmap(intArrayOf(Color.RED, Color.BLUE), 2, 1, Bitmap.Config.ARGB_8888)
        val mask = SegmentationMask(ByteBuffer.allocate(8).putFloat(0.1f).putFloat(0.95f), SegmentationMask.FP32_BUFFER, 2, 1)
        val copied = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        object : SelfieSegmentationEffect() {
            override fun modifyFrame(frameBitmap: Bitmap, segmentationMask: SegmentationMask) =
                copySegment(Segment.FOREGROUND, frameBitmap, copied, segmentationMask)
        }.modifyFrame(frame, mask)
        assertEquals(listOf(Color.TRANSPARENT, Color.BLUE), listOf(copied.getPixel(0, 0), copied.getPixel(1, 0)))
    }
}

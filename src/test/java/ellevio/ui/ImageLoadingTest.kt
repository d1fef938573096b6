/*
 * Writes small JPEGs with a chosen EXIF orientation into a temporary folder, then loads them
 * synchronously through a newly initialised ImageLoader. The loader uses ExifImageLoader as its
 * decoder, and its display options consider EXIF parameters. A 40x20 picture tagged normal keeps
 * its size, while one tagged rotate-90 is expected back as 20x40. The singleton loader is
 * destroyed after each test so the next init starts fresh.
 */
package ellevio.ui

import android.app.Application
import androidx.exifinterface.media.ExifInterface
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.decode.ExifImageLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A local photo is loaded through Universal Image Loader with the app's EXIF-aware decoder, which
 * turns a picture stored sideways upright.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageLoadingTest {
    /**
     * The rule creates a new folder for each test and deletes it afterwards, so photo files never
     * clash between runs.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() {
        // ImageLoader is a process-wide singleton, and calling init on one that is already
        // initialised keeps the old configuration; destroying it lets the next init take effect.
        ImageLoader.getInstance().destroy()
    }

    /**
     * The pixel data is always a blank 40x20 image, and only the EXIF tag differs between files;
     * ExifInterface writes that tag in place after ImageIO creates the JPEG.
     */
    private fun photo(orientation: Int): File {
        val file = folder.newFile("photo$orientation.jpg")
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file
    }

    @Test
    fun loadsLocalPhotoTurnedByExif() {
        val context = RuntimeEnvironment.getApplication()
        ImageLoader.getInstance().init(
            ImageLoaderConfiguration.Builder(context).imageDecoder(ExifImageLoader(false)).build()
        )
        // EXIF handling is requested per load through these options, in addition to the decoder
        // set on the configuration.
        val options = DisplayImageOptions.Builder().considerExifParams(true).build()

        val upright = ImageLoader.getInstance().loadImageSync("file://" + photo(ExifInterface.ORIENTATION_NORMAL).path, options)
        assertNotNull(upright)
        assertEquals(40, upright.width)
        assertEquals(20, upright.height)

        // ORIENTATION_ROTATE_90 swaps the sides: a picture stored 40 wide and 20 high comes back
        // 20 wide and 40 high.
        val sideways = ImageLoader.getInstance().loadImageSync("file://" + photo(ExifInterface.ORIENTATION_ROTATE_90).path, options)
        assertNotNull(sideways)
        assertEquals(20, sideways.width)
        assertEquals(40, sideways.height)
    }
}

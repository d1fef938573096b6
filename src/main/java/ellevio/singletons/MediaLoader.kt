/*
 * Wraps Universal Image Loader in a singleton that sets itself up on first use and loads URIs into
 * ImageViews with fixed option sets. Every public entry point first calls configure with a
 * context, so init runs before any display, load, cancel or cache-clear call reaches the library.
 * Thumbnails decode to a square target in RGB_565, while full images use ARGB_8888 and differ only
 * in whether the view is reset before loading. The blur variants load a bitmap without binding it
 * to a view, then either blur a copy into the ImageView or pass the result to a callback.
 */
package ellevio.singletons

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.decode.ExifImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.io.File
import java.io.IOException
import ellevio.media.utils.DynamicLruMemoryCache
import ellevio.media.utils.blur

object MediaLoader : ImageLoader() {

    /**
     * Name of the subfolder used under both the external and the internal cache location.
     */
    private const val mediaLoaderCacheDir = "media_loader"
    /**
     * Guards configure so that configure calls init at most once per process.
     */
    private var configured = false

    /**
     * Builds <external cache>/cache/media_loader and creates it if absent. Returns null when there
     * is no external cache dir or mkdirs fails, and configure then falls back to internal storage.
     */
    private fun getExternalCacheDir(context: Context): File? =
            context.externalCacheDir?.let {
                File(it, "cache/$mediaLoaderCacheDir").let {
                    if (!it.exists()) {
                        if (it.mkdirs()) {
                            // keeps cached media out of the device gallery
                            try {
                                // If creating the marker file fails, the error is dropped and the
                                // new directory is still returned.
                                File(it, ".nomedia").createNewFile()
                            } catch (ignored: IOException) {
                            }

                            it
                        } else {
                            null
                        }
                    } else {
                        // An existing directory is returned as is, without checking for the
                        // .nomedia marker.
                        it
                    }
                }
            }


    /**
     * When context.cacheDir is null, the path is built from the package name; unlike the external
     * variant, this method does not create the subfolder.
     */
    private fun getInternalCacheDir(context: Context): File {
        val cacheDir = context.cacheDir
                ?: File("/data/data/${context.packageName}/cache/")

        return File(cacheDir, mediaLoaderCacheDir)
    }

    fun configure(context: Context) {
        if (configured) {
            return
        }

        // The flag is set before init is called, so a second call returns early even while the
        // first is still building the configuration.
        configured = true

        val internalDir = getInternalCacheDir(context)
        val externalDir = getExternalCacheDir(context)

        // Three loader threads; LIFO runs the most recently queued request first.
        // UnlimitedDiskCache gets internalDir as its reserve directory, so when externalDir is
        // null both slots point at the same internal folder. Every option set below disables
        // cacheOnDisk, so these display calls do not write to this disk cache.
        init(ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(UnlimitedDiskCache(
                        externalDir ?: internalDir,
                        internalDir,
                        HashCodeFileNameGenerator()))
                .memoryCache(DynamicLruMemoryCache(30 * 1024 * 1024L))
                .imageDecoder(ExifImageLoader(false))
                .build())
    }

    /**
     * targetViewSize sets both width and height. For example, 200 yields ImageSize(200, 200), and
     * IN_SAMPLE_POWER_OF_2 then subsamples the decode by powers of two toward that size.
     */
    fun displayMediaThumb(uri: String,
                          imageView: ImageView,
                          targetViewSize: Int,
                          listener: ImageLoadingListener?) {
        val context = imageView.context
        configure(context)
        displayImage(uri, ImageViewAware(imageView), thumbImageOptions,
                ImageSize(targetViewSize, targetViewSize),
                listener, null)
    }

    fun displayMediaImage(uri: String,
                          imageView: ImageView,
                          listener: ImageLoadingListener?) {
        val context = imageView.context
        configure(context)
        // A null target size leaves the library to size the decode from the view itself.
        displayImage(uri, ImageViewAware(imageView), normalImageOptions, null, listener, null)
    }

    fun displayMediaImage(uri: String,
                          imageView: ImageView,
                          listener: ImageLoadingListener?,
                          clearBeforeLoading: Boolean) {
        val context = imageView.context
        configure(context)
        // With clearBeforeLoading false, the view keeps showing its current image until the new
        // one is set.
        displayImage(uri, ImageViewAware(imageView),
                if (clearBeforeLoading) {
                    normalImageOptions
                } else {
                    normalImageOptionsNoClear
                },
                null, listener, null)
    }

    fun displayMediaImageWithBlur(uri: String,
                                  imageView: ImageView,
                                  listener: ImageLoadingListener?) {
        val context = imageView.context
        configure(context)
        // loadImage is not tied to imageView, so the library never cancels or reuses it for that
        // view. The result is applied by hand in onLoadingComplete.
        loadImage(uri, blurImageOptions, object : ImageLoadingListener {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (loadedImage != null) {
                    // A mutable copy is blurred, so the bitmap the loader returned, which may sit
                    // in the memory cache, is left unchanged.
                    val blurred = loadedImage.copy(Bitmap.Config.ARGB_8888, true)
                    blurred.blur(imageView.context, 10)
                    imageView.setImageBitmap(blurred)
                } else {
                    // A null bitmap clears the view instead of leaving a stale image.
                    imageView.setImageDrawable(null)
                }
                // The caller receives the original, unblurred bitmap, not the blurred copy shown
                // in the view.
                listener?.onLoadingComplete(imageUri, view, loadedImage)
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {
                listener?.onLoadingStarted(imageUri, view)
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                listener?.onLoadingCancelled(imageUri, view)
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                listener?.onLoadingFailed(imageUri, view, failReason)
            }
        })
    }

    /**
     * Uses the caller's ImageViewAware and the no-clear options, so the view keeps its old image
     * while loading.
     */
    fun displayMediaImage2(uri: String, viewAware: ImageViewAware,
                          listener: ImageLoadingListener?) {
        val context = viewAware.wrappedView.context
        configure(context)
        displayImage(uri, viewAware, normalImageOptionsNoClear, null, listener, null)
    }

    /**
     * Only completion is forwarded: start, cancel and failure are dropped, so onComplete never
     * runs when loading fails. Blurring, if any, is left to onComplete.
     */
    fun displayMediaImageWithBlur2(uri: String,
                                  viewAware: ImageViewAware,
                                  onComplete: (viewAware: ImageViewAware,
                                               imageUri: String?, view: View?, loadedImage: Bitmap?) -> Unit) {
        val context = viewAware.wrappedView.context
        configure(context)
        loadImage(uri, blurImageOptions, object : ImageLoadingListener {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                onComplete(viewAware, imageUri, view, loadedImage)
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {}
            override fun onLoadingCancelled(imageUri: String?, view: View?) {}
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
        })
    }

    /**
     * configure runs first because the library must be initialised before cancelDisplayTask can be
     * used.
     */
    fun cancel(imageView: ImageView) {
        val context = imageView.context
        configure(context)
        cancelDisplayTask(imageView)
    }

    fun clearCache(context: Context) {
        configure(context)
        // Clears the disk cache and then the memory cache, both on the calling thread.
        diskCache.clear()
        memoryCache.clear()
    }

    /**
     * RGB_565 stores two bytes per pixel against four for ARGB_8888, which halves memory use for
     * thumbnails.
     */
    private val thumbImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

    private val normalImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build()

    /**
     * Identical to normalImageOptions except that resetViewBeforeLoading is false.
     */
    private val normalImageOptionsNoClear = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(false)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build()

    /**
     * Same settings as normalImageOptions, kept as a separate instance for the blur loads.
     */
    private val blurImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build()
}

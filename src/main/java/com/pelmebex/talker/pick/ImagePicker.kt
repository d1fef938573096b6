/*
 * Lets a screen get one image from the gallery or the camera, copy it into a temporary file and
 * open a square crop screen that writes its result back over that same file. pickImage creates the
 * temporary file, keeps only its FileProvider URI and offers one explicit intent per gallery or
 * camera app through startSelectActivity. The camera writes straight to that URI. When the result
 * comes back, cropImage picks either the returned URI or the temporary one, copies it into the
 * temporary file and starts the crop activity. The URI, the file and the format live in this
 * singleton, so a pickImage call must come before cropImage, and only one pick-and-crop can run at
 * a time.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.EllevioCropActivity
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import ellevio.singletons.Exif
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.ActivityWithResult
import ellevio.utils.FragmentWithResult
import ellevio.utils.createImageFile
import ellevio.utils.openContentInputStream
import ellevio.utils.startSelectActivity
import ellevio.utils.toFileProviderUri

object ImagePicker {
    private const val TAG = "ImagePicker"

    /**
     * Used as the camera's output, the copy destination and both the crop input and output. It is
     * cleared at the start of every pick and whenever a result is not RESULT_OK.
     */
    var tempImageUri : Uri? = null
    /**
     * Non-null only after getPickIntentList succeeds. prepareBitmap dereferences it with !!.
     */
    private var tempImageFile: File? = null
    /**
     * Written only in prepareBitmap's resize branch and read by getUCropIntent. The crop flow
     * passes 0×0, so it keeps its earlier value, which is JPEG at first.
     */
    private var imageFormat : Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG   // format jpg|png for temp file

    private fun galleryAddPic(context : Context, imageUri: Uri) {
        // The URI passed in comes from Uri.fromFile, so its path is the plain file path the media
        // scanner expects.
        val paths = arrayOf(imageUri.path)
        MediaScannerConnection.scanFile(context, paths, null, null)
    }

    /**
     * Decodes in two passes: first the bounds only, then the pixels with a power-of-two sample
     * size. If either target is 0 or less, the image is decoded at full size. Returns null when
     * the header is unreadable or the content is not found.
     */
    fun loadImageProgressive(context: Context, imageUri : Uri, targetWidth: Int, targetHeight: Int) : Bitmap? {
        try {
            val options = BitmapFactory.Options()
            options.inDither = true
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            if (targetWidth > 0 && targetHeight > 0) {
                options.inJustDecodeBounds = true
                imageUri.openContentInputStream().use { BitmapFactory.decodeStream(it, null, options) }
                val inImageWidth = options.outWidth
                val inImageHeight = options.outHeight
                // -1 means the decoder could not read the image header.
                if (inImageWidth == -1 || inImageHeight == -1)
                    return null

                var sampleSize = 1
                // For 4000×3000 with a 1000×700 target: at 1 both halves fit, so the size becomes
                // 2; at 2, 1000≥1000 and 750≥700, so it becomes 4; at 4, 500<1000, so it stops.
                // The decoded size is 1000×750, which is never below the target on either axis.
                while (inImageWidth / sampleSize / 2 >= targetWidth && inImageHeight / sampleSize / 2 >= targetHeight)
                    sampleSize *= 2

                options.inJustDecodeBounds = false
                options.inSampleSize = sampleSize
            }
            // The stream is reopened because the bounds pass has already consumed the first one.
            return imageUri.openContentInputStream().use { BitmapFactory.decodeStream(it, null, options) }
        }
        catch (e: FileNotFoundException) {
            Log.e(TAG, e)
        }
        return null
    }

    // Create an intent for the source
    private fun addIntentsToList(context: Context, list: ArrayList<Intent>, intent: Intent) : ArrayList<Intent> {
        // Each matching activity gets its own explicit copy of the intent, so the chooser lists
        // every app separately.
        val resInfo : List<ResolveInfo> = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfo) {
            try {
                // The copy keeps the template's action, data, type, extras and flags, and only
                // adds a component.
                val targetedIntent = Intent(intent)
                targetedIntent.apply {
                    component = ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                }
                list.add(targetedIntent)
                Log.d(TAG, "Intent: ${intent.action} package: $resolveInfo")
            }
            catch (e: Exception) {
                Log.e(TAG, e)
            }
        }
        return list
    }

    /**
     * Returns null only when the temporary file cannot be created. The list can still be empty if
     * no app resolves.
     */
    private fun getPickIntentList(context: Context) : ArrayList<Intent>? {
        tempImageFile = createImageFile()
        if (tempImageFile == null) {
            Log.w(TAG, "cannot create temp file for image")
            return null
        }
        tempImageUri = tempImageFile!!.toFileProviderUri(context)
        // Only the URI is kept. The camera app or copyFile creates the file again later.
        tempImageFile!!.delete()

        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // The camera writes the full-size photo to the temporary URI, which is why
            // cropImageImpl falls back to that URI when no data URI comes back.
            putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        // Gallery entries are listed before camera entries.
        var targetedIntents = ArrayList<Intent>()
        targetedIntents = addIntentsToList(context, targetedIntents, galleryIntent)
        targetedIntents = addIntentsToList(context, targetedIntents, captureImageIntent)
        return targetedIntents
    }

    // 1. get gallery and camera intents
    // 2. wrap one chooser intent with all available sources
    fun pickImage(activity: ActivityWithResult, requestCode: Int, activityNameId: Int) {
        // Cleared first, so a failed file creation cannot leave an earlier pick's URI for the next
        // crop.
        tempImageFile = null
        tempImageUri = null
        try {
            val intentsList = getPickIntentList(activity) ?: return
            val title = activity.resources.getString(activityNameId)
            startSelectActivity(activity, intentsList, requestCode, title)
        }
        catch (e: Exception) {
            Log.e(TAG, e)
        }
    }

    fun pickImage(fragment: FragmentWithResult, requestCode: Int, activityNameId: Int) {
        tempImageFile = null
        tempImageUri = null
        try {
            // A detached fragment has no context, so the pick is silently skipped.
            val context = fragment.context ?: return
            val intentsList = getPickIntentList(context) ?: return
            val title = context.resources.getString(activityNameId)
            startSelectActivity(fragment, intentsList, requestCode, title)
        }
        catch (e: Exception) {
            Log.e(TAG, e)
        }
    }

    /**
     * Creates any missing parent folders and the file itself, then streams the bytes across.
     * Opening the output stream truncates an existing file.
     */
    private fun copyFile(src: Uri, dst: File) {
        if (dst.parentFile?.exists() == false)
            dst.parentFile?.mkdirs()
        if (!dst.exists())
            dst.createNewFile()

        dst.outputStream().buffered().use { out ->
            src.openContentInputStream().use {
                it.copyTo(out)
            }
        }
    }

    /**
     * With a positive size, it decodes a downsampled image, rotates it by EXIF and re-encodes it
     * into the temporary file. Otherwise it copies the raw bytes. It returns false only when the
     * decode fails.
     */
    private fun prepareBitmap(context: Context, newImage: Uri, width: Int, height: Int) : Boolean {
        //width and height may be 0
        if (width > 0 && height > 0) {
            var exFile : Exif.ExifFileInfo? = null
            val image = loadImageProgressive(context, newImage, width, height)
            if (image != null) {
                exFile = Exif.getExifFileInfo(newImage)
                val rotImage = PreviewBuilder.rotate(image, exFile.exif)

                var out : FileOutputStream? = null
                try {
                    out = FileOutputStream(tempImageFile!!)
                    // PNG keeps transparency. getUCropIntent reads this choice so the crop output
                    // stays in the same format.
                    imageFormat = if (rotImage.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    rotImage.compress(imageFormat, if (imageFormat == Bitmap.CompressFormat.JPEG) 95 else 100, out)
                }
                catch (e: Exception) {
                    Log.e(TAG, e)
                }
                finally {
                    out?.close()
                }
                rotImage.recycle()
            }
            else return false
        }
        //just copy file
        else if (tempImageUri != newImage) {
            copyFile(newImage, tempImageFile!!)
        }
        // Runs after writing, so the scanner sees the final file.
        galleryAddPic(context, Uri.fromFile(tempImageFile!!))
        return true
    }

    /**
     * Styling is wrapped in try, so a failing option leaves uCrop defaults and the intent is still
     * built. Input and output share one URI, so the crop overwrites the temporary file in place
     * with a 1:1 aspect ratio, no larger than newWidth×newHeight.
     */
    private fun getUCropIntent(context: Context, newWidth: Int, newHeight: Int, titleId: Int): Intent {
        val options = UCrop.Options()
        try {
            options.setCompressionFormat(imageFormat)
            options.setCompressionQuality(if (imageFormat == Bitmap.CompressFormat.JPEG) 95 else 100)
            options.setMaxBitmapSize(3000)

            options.setOvalDimmedLayer(false)
            options.setShowCropFrame(true)
            options.setShowCropGrid(false)
            options.setCropGridColumnCount(2)
            options.setCropGridRowCount(2)

            options.setCropFrameColor(ContextCompat.getColor(context, R.color.colorCropFrameColor))
            options.setCropGridColor(ContextCompat.getColor(context, R.color.colorCropFrameColor))
            options.setDimmedLayerColor(ContextCompat.getColor(context, R.color.colorCropDimmColor))

            options.setToolbarColor(ContextCompat.getColor(context, R.color.tabs_background))
            options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorTitleTextColor))
            options.setToolbarTitleTextColor(ContextCompat.getColor(context, R.color.colorTitleTextColor))

            options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL)
            options.setToolbarTitle(context.getString(titleId))
        }
        catch (e: Exception) {
            Log.e(TAG, e)
        }

        val intentc = Intent()
        intentc.putExtra("com.yalantis.ucrop.InputUri", tempImageUri!!)
        intentc.putExtra("com.yalantis.ucrop.OutputUri", tempImageUri!!)
        intentc.putExtra("com.yalantis.ucrop.AspectRatioSet", true)
        intentc.putExtra("com.yalantis.ucrop.AspectRatioX", 1.0f)
        intentc.putExtra("com.yalantis.ucrop.AspectRatioY", 1.0f)
        intentc.putExtra("com.yalantis.ucrop.MaxSizeSet", true)
        intentc.putExtra("com.yalantis.ucrop.MaxSizeX", newWidth)
        intentc.putExtra("com.yalantis.ucrop.MaxSizeY", newHeight)
        intentc.putExtra("com.yalantis.ucrop.Options", options.optionBundle)

        // Points the intent at the app's own crop activity rather than a chooser target.
        intentc.setClass(context, EllevioCropActivity::class.java)
        return intentc
    }

    fun cropImage(activity: ActivityWithResult, resultCode: Int, pickImageResult: Uri?, targetWidth: Int, targetHeight: Int, requestCode: Int, activityNameId: Int) {
        cropImageImpl(activity, resultCode, pickImageResult, targetWidth, targetHeight, requestCode, activityNameId)
    }

    fun cropImage(fragment: FragmentWithResult, resultCode: Int, pickImageResult: Uri?, targetWidth: Int, targetHeight: Int, requestCode: Int, activityNameId: Int) {
        cropImageImpl(fragment, resultCode, pickImageResult, targetWidth, targetHeight, requestCode, activityNameId)
    }

    /**
     * Takes Any so both callers share one path. The IllegalArgumentException is thrown before the
     * try, so it reaches the caller.
     */
    private fun cropImageImpl(activityOrFragment: Any, resultCode: Int, pickImageResult: Uri?, newWidth: Int, newHeight: Int, pickImageRequest: Int, titleId: Int) {
        Log.d(TAG, "getImageFromResult, resultCode: $resultCode")

        val context: Context = when (activityOrFragment) {
            is FragmentWithResult -> activityOrFragment.context ?: return
            is ActivityWithResult -> activityOrFragment
            else -> throw IllegalArgumentException("activityOrFragment is not an activity or a fragment")
        }

        // Cancelling clears the shared state, so a later crop without a new pick is skipped by the
        // null check below.
        if (resultCode != Activity.RESULT_OK) {
            tempImageFile = null
            tempImageUri = null
            return
        }

        try {
            // A gallery pick returns its own content URI. A camera capture usually returns null or
            // the temporary URI, so the code uses the temporary URI.
            var newImage = if (pickImageResult != null && pickImageResult != tempImageUri)
                pickImageResult
            else
                tempImageUri

            Log.d(TAG, "cropImage newImage = $newImage")

            // A null tempImageUri means no pick was prepared, so nothing is cropped.
            if (newImage != null && tempImageUri != null) {
                // 0×0 selects the copy-only branch, so imageFormat is not updated here.
                if (prepareBitmap(context, newImage, 0, 0)) {
                    val intentsList = ArrayList<Intent>().apply {
                        // Reuses the chooser helper with a one-entry list. The result comes back
                        // under pickImageRequest.
                        add(0, getUCropIntent(context, newWidth, newHeight, titleId))
                    }
                    val title = context.resources.getString(titleId)

                    if (activityOrFragment is FragmentWithResult) {
                        startSelectActivity(activityOrFragment, intentsList, pickImageRequest, title)
                    } else if (activityOrFragment is ActivityWithResult) {
                        startSelectActivity(activityOrFragment, intentsList, pickImageRequest, title)
                    }
                }
            }
        }
        catch (e: Exception) {
            // Failures, including copy IO errors, are only logged, and the caller gets no signal.
            Log.e(TAG, e)
        }
    }
}

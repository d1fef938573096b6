/*
 * Lets the user choose an avatar image from a gallery picker or the camera, then sends it to a
 * square crop screen. pickImage clears the shared temp state and getPickIntentList reserves a temp
 * file URI for the camera to write to. startSelectActivity then shows the choices. The caller
 * passes the result to cropImage, which copies the picked image into that temp file with
 * prepareBitmap and launches a crop activity that reads from and writes back to the same URI.
 * tempImageUri and tempImageFile are shared across these calls, and a new pickImage clears them,
 * so each pick should get its own cropImage before the next pick starts.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.EllevioCropActivity
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import ellevio.singletons.Exif
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.ActivityWithResult
import ellevio.utils.FragmentWithResult
import ellevio.utils.createImageFile
import ellevio.utils.openContentInputStream
import ellevio.utils.startSelectActivity
import ellevio.utils.toFileProviderUri

object AvatarPicker {
    private const val TAG = "ImagePicker"
    /**
     * Content URI that the camera is told to write to and that the crop screen reads and
     * overwrites. getPickIntentList sets it; starting a pick or receiving a result that is not OK
     * clears it. It is public, so callers can read where the cropped image ends up.
     */
    var tempImageUri: Uri? = null
    /**
     * File behind tempImageUri; prepareBitmap returns false while this is null.
     */
    private var tempImageFile: File? = null
    /**
     * Chosen by prepareBitmap from whether the decoded image has alpha, and reused by
     * getUCropIntent as the crop output's compression format.
     */
    private var imageFormat = Bitmap.CompressFormat.JPEG

    /**
     * Asks the media scanner to index the file at the Uri's path, so the Uri must be a file Uri,
     * such as the one prepareBitmap builds with Uri.fromFile.
     */
    private fun galleryAddPic(context: Context, imageUri: Uri) {
        MediaScannerConnection.scanFile(
            context, arrayOf(imageUri.path), null, null
        )
    }

    /**
     * Decodes the image at imageUri, downsampled by a power of two when both targets are positive;
     * otherwise it decodes at full size. Returns null if the bounds pass can't read a size or the
     * stream can't be opened.
     */
    fun loadImageProgressive(
        context: Context, imageUri: Uri, targetWidth: Int, targetHeight: Int
    ): Bitmap? {
        var bmDecoder: Bitmap?
        val options = BitmapFactory.Options()
        options.inDither = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        return try {
            if (targetWidth > 0 && targetHeight > 0) {
                // The first pass reads only width and height into options, without allocating
                // pixels.
                options.inJustDecodeBounds = true
                imageUri.openContentInputStream().use {
                    BitmapFactory.decodeStream(
                        it, null, options
                    )
                }
                val photoW = options.outWidth
                val photoH = options.outHeight
                // BitmapFactory leaves -1 in the out sizes when the stream isn't a decodable
                // image.
                if (photoW == -1 || photoH == -1) {
                    return null
                }
                // Doubles scale while one more halving still keeps both sides at or above the
                // target, so the result is never smaller than requested. Example: 4000x3000 to
                // 500x500 checks 2000/1500 (scale 2), then 1000/750 (scale 4), then stops because
                // 375 < 500, so the decode is about 1000x750.
                var scale = 1
                while (photoW / scale / 2 >= targetWidth && photoH / scale / 2 >= targetHeight) {
                    scale = scale * 2
                }
                options.inJustDecodeBounds = false
                options.inSampleSize = scale
            }
            // The stream is reopened because the bounds pass consumed the first one.
            imageUri.openContentInputStream().use {
                bmDecoder = BitmapFactory.decodeStream(
                    it, null, options
                )
            }
            bmDecoder
        } catch (e: FileNotFoundException) {
            Log.e(TAG, e)
            null
        }
    }

    /**
     * Adds one copy of intent for each activity that can handle it, each with an explicit
     * component so the chooser lists every app separately. An entry that throws is logged and
     * skipped.
     */
    private fun addIntentsToList(
        context: Context, list: ArrayList<Intent>, intent: Intent
    ) {
        val resInfo = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfo) {
            try {
                val targetedShareIntent = Intent(intent)
                targetedShareIntent.component =
                    ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                list.add(targetedShareIntent)
                Log.p(TAG, "Intent: " + intent.action + " package: " + resolveInfo)
            } catch (e: Exception) {
                Log.e(TAG, e)
            }

        }
    }

    /**
     * Builds the chooser list: gallery pick targets first, then camera targets. ACTION_GET_CONTENT
     * is used only if no app handles ACTION_PICK. Returns null if the temp file can't be created.
     */
    private fun getPickIntentList(context: Context): ArrayList<Intent>? {
        tempImageFile = createImageFile()
        if (tempImageFile == null) {
            Log.w(TAG, "cannot create temp file for image")
            return null
        }
        tempImageUri = tempImageFile!!.toFileProviderUri(context, tempImageFile!!.name)
        // The file is deleted right after its URI is made. Only the name and URI are kept, for the
        // camera or copyFile to write later.
        tempImageFile!!.delete()
        val list = ArrayList<Intent>()
        var intent: Intent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).setType("image/*").addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        addIntentsToList(context, list, intent)
        if (list.isEmpty()) {
            intent = Intent(
                Intent.ACTION_GET_CONTENT
            ).setType("image/*").addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            addIntentsToList(context, list, intent)
        }
        // The camera saves its photo to tempImageUri, and the write grant lets the camera app
        // write through that URI.
        intent = Intent(
            MediaStore.ACTION_IMAGE_CAPTURE
        ).putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        addIntentsToList(context, list, intent)
        return list
    }

    /**
     * Clears any previous temp state, then launches the chooser for requestCode, titled with
     * activityNameId. Failures are logged and nothing is launched.
     */
    fun pickImage(
        activity: ActivityWithResult, requestCode: Int, @StringRes activityNameId: Int
    ) {
        tempImageFile = null
        tempImageUri = null
        try {
            val pickIntentList = getPickIntentList(activity) ?: return
            val avatarRequestTitle = activity.resources.getString(activityNameId)
            startSelectActivity(activity, pickIntentList, requestCode, avatarRequestTitle)
        } catch (e: Exception) {
            Log.e(TAG, e)
        }

    }

    /**
     * Same as the activity variant, but returns without doing anything when the fragment has no
     * context.
     */
    fun pickImage(
        fragment: FragmentWithResult, requestCode: Int, @StringRes activityNameId: Int
    ) {
        tempImageFile = null
        tempImageUri = null
        try {
            val context = fragment.context
            if (context == null) {
                return
            }
            val pickIntentList = getPickIntentList(context) ?: return
            val avatarRequestTitle = context.resources.getString(activityNameId)
            startSelectActivity(fragment, pickIntentList, requestCode, avatarRequestTitle)
        } catch (e: Exception) {
            Log.e(TAG, e)
        }

    }

    /**
     * Overwrites dst with the bytes of src, creating parent directories and the file first if they
     * are missing. I/O errors propagate to the caller.
     */
    @Throws(IOException::class)
    private fun copyFile(src: Uri, dst: File) {
        val dstParent = dst.parentFile
        if (dstParent != null) {
            if (!dstParent.exists()) {
                dstParent.mkdirs()
            }
        }
        if (!dst.exists()) {
            dst.createNewFile()
        }
        BufferedOutputStream(FileOutputStream(dst, false)).use { outputStream ->
            src.openContentInputStream().use { inputStream ->
                inputStream.copyTo(outputStream)
            }
        }
    }

    /**
     * Puts the chosen image into tempImageFile and registers it with the media scanner. Returns
     * false if there is no temp state or decoding fails. With positive sizes it writes a
     * downscaled, EXIF-rotated copy. Otherwise it copies the source bytes, unless the source
     * already is the temp URI, as after a camera capture.
     */
    @Throws(IOException::class)
    private fun prepareBitmap(
        context: Context, newImage: Uri, dstWidth: Int, dstHeight: Int
    ): Boolean {
        val imageFile = tempImageFile ?: return false
        val imageUri = tempImageUri ?: return false
        if (dstWidth > 0 && dstHeight > 0) {
            val bitmap = loadImageProgressive(context, newImage, dstWidth, dstHeight)
            if (bitmap == null) {
                return false
            }
            val exif = Exif.getExifFileInfo(newImage)
            val rotated = PreviewBuilder.rotate(bitmap, exif.exif)
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(imageFile)
                // PNG keeps transparency, and opaque images use JPEG at quality 95. The choice is
                // stored for the crop step.
                imageFormat =
                    if (rotated.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                rotated.compress(
                    imageFormat,
                    if (imageFormat == Bitmap.CompressFormat.JPEG) 95
                    else 100,
                    out)
            } catch (e: Exception) {
                Log.e(TAG, e)
            } finally {
                out?.close()
            }
            // Releases the rotated bitmap's pixels once the file has been written.
            rotated.recycle()
        } else if (imageUri != newImage) {
            copyFile(newImage, imageFile)
        }
        galleryAddPic(context, Uri.fromFile(imageFile))
        return true
    }

    /**
     * Builds an explicit intent for EllevioCropActivity with uCrop extras. The crop reads
     * tempImageUri and writes back over it, locked to a 1:1 ratio and capped at dstWidth by
     * dstHeight. tempImageUri must be non-null. If styling throws, the error is logged and the
     * intent is still returned with the options set so far.
     */
    private fun getUCropIntent(context: Context, dstWidth: Int, dstHeight: Int, @StringRes titleId: Int): Intent {
        val options: UCrop.Options = UCrop.Options()
        try {
            options.setCompressionFormat(imageFormat)
            options.setCompressionQuality(
                if (imageFormat === Bitmap.CompressFormat.JPEG) 95 else 100
            )
            // Upper bound uCrop uses when decoding the input bitmap.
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
            options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorToolbarTitleTextColor))
            options.setToolbarTitleTextColor(ContextCompat.getColor(context, R.color.colorToolbarTitleTextColor))
            options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL)
            options.setToolbarTitle(context.getString(titleId))
        } catch (e: Exception) {
            Log.e(TAG, e)
        }

        val uCrop: Intent = Intent()
        uCrop.putExtra(UCrop.EXTRA_INPUT_URI, tempImageUri!!)
        uCrop.putExtra(UCrop.EXTRA_OUTPUT_URI, tempImageUri!!)
        uCrop.putExtra("com.yalantis.ucrop.AspectRatioSet", true)
        uCrop.putExtra(UCrop.EXTRA_ASPECT_RATIO_X, 1f)
        uCrop.putExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1f)
        uCrop.putExtra("com.yalantis.ucrop.MaxSizeSet", true)
        uCrop.putExtra(UCrop.EXTRA_MAX_SIZE_X, dstWidth)
        uCrop.putExtra(UCrop.EXTRA_MAX_SIZE_Y, dstHeight)
        uCrop.putExtra("com.yalantis.ucrop.Options", options.getOptionBundle())
        uCrop.setClass(context, EllevioCropActivity::class.java)
        return uCrop
    }

    /**
     * Entry point for a result delivered to an activity. targetWidth and targetHeight become the
     * crop's maximum output size.
     */
    fun cropImage(
        activity: ActivityWithResult,
        resultCode: Int,
        pickImageResult: Uri?,
        targetWidth: Int,
        targetHeight: Int,
        requestCode: Int,
        @StringRes activityNameId: Int
    ) {
        return cropImageImpl(activity, resultCode, pickImageResult, targetWidth, targetHeight, requestCode, activityNameId)
    }

    fun cropImage(
        fragment: FragmentWithResult,
        resultCode: Int,
        pickImageResult: Uri?,
        targetWidth: Int,
        targetHeight: Int,
        requestCode: Int,
        @StringRes activityNameId: Int
    ) {
        return cropImageImpl(fragment, resultCode, pickImageResult, targetWidth, targetHeight, requestCode, activityNameId)
    }

    /**
     * Takes Any so both entry points share one body; the type is checked again when launching. Any
     * other type throws IllegalArgumentException outside the try, so the exception reaches the
     * caller.
     */
    private fun cropImageImpl(
        activityOrFragment: Any,
        resultCode: Int,
        pickImageResult: Uri?,
        dstWidth: Int,
        dstHeight: Int,
        requestCode: Int,
        @StringRes activityNameId: Int
    ) {
        Log.d(TAG, "getImageFromResult, resultCode: $resultCode")
        val context: Context
        when (activityOrFragment) {
            is FragmentWithResult -> {
                context = activityOrFragment.context ?: return
            }
            is ActivityWithResult -> {
                context = activityOrFragment
            }
            else -> {
                throw IllegalArgumentException("activityOrFragment is not an activity or a fragment")
            }
        }
        // On cancel or failure, the temp state is discarded so a later crop can't reuse it.
        if (resultCode != Activity.RESULT_OK) {
            tempImageFile = null
            tempImageUri = null
            return
        }
        var newImage: Uri? = pickImageResult
        try {
            // A null result, or one equal to the temp URI, means the camera wrote the photo, so
            // the temp URI is the image to crop.
            if (newImage == null || newImage == tempImageUri) {
                newImage = tempImageUri
            }
            Log.p(TAG, "cropImage newImage = $newImage")
            if (newImage == null || tempImageUri == null) {
                return
            }
            // Sizes of 0 make prepareBitmap copy the picked image instead of decoding it, so the
            // crop screen always reads from tempImageUri.
            if (prepareBitmap(context, newImage, 0, 0)) {
                val intentList = ArrayList<Intent>()
                // The list holds only the crop intent, handed to the same chooser helper used for
                // picking.
                intentList.add(0, getUCropIntent(context, dstWidth, dstHeight, activityNameId))
                val title = context.resources.getString(activityNameId)
                when (activityOrFragment) {
                    is FragmentWithResult -> {
                        startSelectActivity(activityOrFragment, intentList, requestCode, title)
                    }
                    is ActivityWithResult -> {
                        startSelectActivity(activityOrFragment, intentList, requestCode, title)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e)
        }

    }
}

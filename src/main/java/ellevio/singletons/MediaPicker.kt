/*
 * Starts camera capture of images and video and opens the system photo picker for single or
 * multiple items. The capture methods first reset latestCapturedUri and latestCapturedFile and
 * then set them to the target Uri and File, so the code handling the result can read them later.
 * The gallery methods register ActivityResult launchers and adapt the picker result to the
 * caller's callback.
 */
package ellevio.singletons

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.pelmebex.talker.R
import java.io.File
import ellevio.utils.FragmentWithResult
import ellevio.utils.safeDelete
import ellevio.utils.startSelectActivity

object MediaPicker {
	private const val TAG = "MediaPicker"
	enum class MediaType {
		IMAGE, VIDEO,
	}
	/**
	 * The capture fields are set only once a camera activity resolves, so with no context or no
	 * camera app both stay null and nothing starts; errors are logged and not rethrown.
	 */
	fun captureImageWithResult(
		fragment: FragmentWithResult,
		requestCode: Int,
		uri: Uri,
		file: File
	) {
		latestCapturedUri = null
		latestCapturedFile = null
		try {
			val intentToGo = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			val packageManager = fragment.context?.packageManager
			if (packageManager == null || intentToGo.resolveActivity(packageManager) == null) {
				return
			}
			latestCapturedUri = uri
			latestCapturedFile = file
			intentToGo.putExtra(MediaStore.EXTRA_OUTPUT, uri)
			intentToGo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
			fragment.startActivityForResult2(intentToGo, requestCode)
		} catch (t: Throwable) {
			Log.e(TAG, "#captureImageWithResult ${t.message}", t)
		}
	}

	/**
	 * Returns a launcher that the caller launches later; like any registerForActivityResult call,
	 * it has to happen before the caller is started.
	 */
	fun pickSingleFromGallery(
		container: ActivityResultCaller,
		callback: ActivityResultCallback<Uri?>,
	): ActivityResultLauncher<PickVisualMediaRequest> =
		container.registerForActivityResult(
			ActivityResultContracts.PickVisualMedia(),
			callback
		)

	/**
	 * @param maxSelectedCount max count of items can be selected
	 */
	@SuppressLint("NewApi")
	fun pickMultipleFromGallery(
		container: ActivityResultCaller,
		maxSelectedCount: Int,
		callback: ActivityResultCallback<List<Uri>>
	): ActivityResultLauncher<PickVisualMediaRequest> {
		// A count of zero or less is treated as one, and one uses the single-item contract with
		// its result wrapped as a list of zero or one Uri.
		val selectionLimit = Math.max(1, maxSelectedCount)
		if (selectionLimit == 1) {
			return container.registerForActivityResult(
				ActivityResultContracts.PickVisualMedia()
			) { uri -> callback.onActivityResult(if (uri == null) emptyList() else listOf(uri)) }
		}
		// Where the platform reports a picker limit (API 33 and newer, or API 30 and newer with
		// extension version 2 or higher), the requested count is capped at it; otherwise the
		// contract gets Int.MAX_VALUE.
		val maxPermitted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Math.min(selectionLimit, MediaStore.getPickImagesMaxLimit())
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
			SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
		) {
			Math.min(selectionLimit, MediaStore.getPickImagesMaxLimit())
		} else {
			Int.MAX_VALUE
		}
		return container.registerForActivityResult(
			ActivityResultContracts.PickMultipleVisualMedia(maxPermitted)
		) {
			// The result is trimmed to selectionLimit again; with a limit of 3 and five returned
			// Uris, the callback gets the first three.
			callback.onActivityResult(
				if (it.isEmpty()) it else it.subList(
					0,
					Math.min(it.size, selectionLimit)
				)
			)
		}
	}


	/**
	 * Appends one copy of the intent for each activity that can handle it, each pinned to that
	 * activity's component, and returns the list it was given; a failure on one entry is logged
	 * and skipped.
	 */
	private fun addIntentsToList(
		context: Context,
		list: ArrayList<Intent>,
		intent: Intent
	): ArrayList<Intent> {
		val resInfo = context.packageManager.queryIntentActivities(intent, 0x00010000)
		for (resolveInfo in resInfo) {
			try {
				val targetedIntent = Intent(intent)
				targetedIntent.component = ComponentName(
					resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name
				)
				list.add(targetedIntent)
				Log.d(TAG, "Intent: ${intent.action} package: $resolveInfo")
			} catch (e: Exception) {
				Log.e(TAG, e)
			}
		}
		return list
	}

	/**
	 * Shared state of this object that the capture methods set; each new capture replaces the
	 * values.
	 */
	var latestCapturedUri: Uri? = null
	var latestCapturedFile: File? = null

	/**
	 * Sets the capture fields and deletes any file at the target before launching; the output Uri,
	 * the 180-second limit and the grants are added only when a capture activity resolves, but
	 * startSelectActivity runs either way.
	 */
	fun getVideoWithResult(fragment: FragmentWithResult, requestCode: Int, uri: Uri, file: File) {
		latestCapturedUri = null
		latestCapturedFile = null
		val context = fragment.context ?: return
		try {
			latestCapturedUri = uri
			latestCapturedFile = file
			safeDelete(file)
			val capture = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
			if (capture.resolveActivity(context.packageManager) != null) {
				capture.putExtra(MediaStore.EXTRA_OUTPUT, uri)
				capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180)
				capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}
			startSelectActivity(
				fragment,
				arrayListOf(capture),
				requestCode,
				context.resources.getString(R.string.attachments_video)
			)
		} catch (t: Throwable) {
			Log.e(TAG, "#captureImageWithResult ${t.message}", t)
		}
	}
}

/*
 * Runs MediaStore queries through the AndroidX LoaderManager and turns each result cursor into a
 * list of parcelable item records for a media picker. Callers first call onAttach to supply the
 * activity and the listener. They then call loadBuckets or loadBucket, which restart one of three
 * loaders with a bundle carrying the media type and, for a single bucket, its id. onCreateLoader
 * builds the matching CursorLoader query, and onLoadFinished converts the cursor with
 * toMediaCursor and sends the bucket-list result to onBucketLoadFinished and every other result to
 * onMediaLoadFinished. onDetach clears both references, after which load requests do nothing.
 */
package ellevio.singletons

import android.annotation.SuppressLint
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.pelmebex.talker.R
import ellevio.getLong
import ellevio.getString

@SuppressLint("ParcelCreator")
class MediaLoaderCallback : LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Immutable record for one row, written to and read from a Parcel field by field in one fixed
	 * order.
	 */
	class ItemData(
		val id: Long,
		val bucketId: String,
		val uri: Uri,
		val label: String,
		val duration: Long,
	) : Parcelable {

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; a null bucket id, Uri
		 * or label makes checkNotNull throw IllegalStateException, and API 33 and newer use the
		 * typed readParcelable overload.
		 */
		constructor(source: Parcel) : this(
			source.readLong(),
			checkNotNull(source.readString()),
			checkNotNull(
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					@Suppress("DEPRECATION")
					source.readParcelable<Uri>(Uri::class.java.classLoader)
				} else {
					source.readParcelable(Uri::class.java.classLoader, Uri::class.java)
				}
			),
			checkNotNull(source.readString()),
			source.readLong(),
		)

		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest.writeLong(id)
			dest.writeString(bucketId)
			dest.writeParcelable(uri, 0)
			dest.writeString(label)
			dest.writeLong(duration)
		}

		override fun describeContents(): Int = 0

		companion object {
			@JvmField
			val CREATOR = object : Parcelable.Creator<ItemData> {
				override fun createFromParcel(source: Parcel): ItemData = ItemData(source)

				override fun newArray(size: Int): Array<ItemData?> = arrayOfNulls(size)
			}
		}
	}

	/**
	 * Plain list of items; toMediaCursor sizes its capacity to the row count plus one, leaving
	 * room for the leading entry of a bucket list.
	 */
	class MediaCursor(capacity: Int) : ArrayList<ItemData>(capacity)

	/**
	 * Receives converted results; a null argument means the loader delivered a null cursor.
	 */
	interface Listener {
		fun onBucketLoadFinished(data: MediaCursor?)
		fun onMediaLoadFinished(data: MediaCursor?)
	}

	/**
	 * toMediaCursor copies every value out of the cursor, so nothing refers to it after a reset.
	 */
	override fun onLoaderReset(loader: Loader<Cursor>) {}

	/**
	 * Set by onAttach and cleared by onDetach; onCreateLoader throws while it is null.
	 */
	var activity: AppCompatActivity? = null
	var listener: Listener? = null
	
	companion object {
		/**
		 * All queries read the external files table and narrow the rows by media type through the
		 * selection.
		 */
		private val QUERY_URI = MediaStore.Files.getContentUri("external")

		private val BUCKET_MEDIA_PROJECTION = arrayOf(
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.BUCKET_ID,
			MediaStore.Files.FileColumns.DISPLAY_NAME,
			MediaStore.Files.FileColumns.MIME_TYPE,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.TITLE,
		)

		private val ALL_MEDIA_PROJECTION = arrayOf(
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.BUCKET_ID,
			MediaStore.Files.FileColumns.DISPLAY_NAME,
			MediaStore.Files.FileColumns.MIME_TYPE,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.TITLE,
		)

		/**
		 * This projection has no DISPLAY_NAME, so bucket labels come from BUCKET_DISPLAY_NAME in
		 * the label fallback of toMediaCursor.
		 */
		private val BUCKETS_LIST_PROJECTION: Array<String> = arrayOf(
			MediaStore.Files.FileColumns.BUCKET_ID,
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.DATA,
		)

		/**
		 * Selects only image rows with a positive SIZE; the video filter below is the same except
		 * for the video media type.
		 */
		private const val PHOTO_MEDIA_TYPE_FILTER =
			MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.Files.FileColumns.SIZE + " > 0"

		private const val VIDEO_MEDIA_TYPE_FILTER =
			MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.SIZE + " > 0"

		private const val FALLBACK_FILENAME_COLUMN = MediaStore.Files.FileColumns.DATA
		private const val MEDIA_SORT_ORDER = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"
		private const val BUCKET_SORT_ORDER = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"

		/**
		 * Bucket id of the leading entry in the bucket list; loadBucket maps it to
		 * ALL_MEDIA_LOADER instead of filtering by bucket.
		 */
		private const val ALL_MEDIA_BUCKET_ID = "0"

		private const val BUCKET_ID = MediaStore.Files.FileColumns.BUCKET_ID
		private const val ARG_MEDIA_TYPE = "arg1"


		/**
		 * Loader ids; onLoadFinished and toMediaCursor branch on them.
		 */
		private const val BUCKETS_LIST_LOADER = 0
		private const val ALL_MEDIA_LOADER = 1
		private const val BUCKET_MEDIA_LOADER = 2
	}

	override fun onCreateLoader(
		id: Int,
		args: Bundle?,
	): Loader<Cursor> {
		val activity = this.activity ?: throw IllegalStateException("Activity is null")

		// A missing bundle or media type yields null, which the when below rejects with
		// IllegalArgumentException.
		val mediaType = args?.let {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				@Suppress("DEPRECATION")
				it.getSerializable(ARG_MEDIA_TYPE) as? MediaPicker.MediaType
			} else {
				it.getSerializable(ARG_MEDIA_TYPE, MediaPicker.MediaType::class.java)
			}
		}

		val selection = when (mediaType) {
			MediaPicker.MediaType.IMAGE -> PHOTO_MEDIA_TYPE_FILTER
			MediaPicker.MediaType.VIDEO -> VIDEO_MEDIA_TYPE_FILTER
			else            -> throw IllegalArgumentException("Not supported")
		}
		return when (id) {
			BUCKETS_LIST_LOADER -> CursorLoader(
				activity,
				QUERY_URI,
				BUCKETS_LIST_PROJECTION,
				selection,
				null,
				MEDIA_SORT_ORDER,
			)

			ALL_MEDIA_LOADER    -> CursorLoader(
				activity,
				QUERY_URI,
				ALL_MEDIA_PROJECTION,
				selection,
				null,
				MEDIA_SORT_ORDER,
			)

			// The BUCKET_ID=? clause and its bound argument are added only when the bundle holds a
			// bucket id; without one, this loader returns every row of the media type.
			BUCKET_MEDIA_LOADER -> {
				val bucketId = args?.getString(BUCKET_ID)
				val sortOrder = BUCKET_SORT_ORDER

				CursorLoader(
					activity,
					QUERY_URI,
					BUCKET_MEDIA_PROJECTION,
					selection + (bucketId?.let { " AND " + MediaStore.Files.FileColumns.BUCKET_ID + "=?" } ?: ""),
					bucketId?.let { arrayOf(it) },
					sortOrder,
				)
			}

			else                -> throw IllegalArgumentException(
				"Not supported loader type"
			)
		}
	}

	/**
	 * Copies each row into ItemData, walking from the first row until isAfterLast; getColumnIndex
	 * returns -1 for a column missing from the projection, which the label steps check.
	 */
	private fun toMediaCursor(rawData: Cursor, loaderType: Int) : MediaCursor{
		val cursor = MediaCursor(rawData.count + 1)
		// bucket
		val bucketIdColumn = rawData.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID)

		// column for id
		val idColumn = rawData.getColumnIndex(MediaStore.Files.FileColumns._ID)

		// column for label
		val labelColumn =
			rawData.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
		val bucketNameColumn =
			rawData.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
		val filenameColumn =
			rawData.getColumnIndex(FALLBACK_FILENAME_COLUMN)
		val titleColumn = rawData.getColumnIndex(MediaStore.Files.FileColumns.TITLE)

		val mediaTypeColumn = rawData.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
		// column for duration
		val durationColumn =
			rawData.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)



		// Only the bucket list deduplicates: the first row seen for each bucket id is kept, and
		// with DATE_TAKEN DESC that row is the bucket's newest item.
		val bucketIdsTaken = (if (loaderType == BUCKETS_LIST_LOADER) mutableSetOf<String>() else null)
		// For ALL_MEDIA_LOADER each item gets the bucket id "0" instead of its real bucket.
		val bucketIdFake = (if (loaderType == ALL_MEDIA_LOADER) "0" else null)

		// move position to first element
		rawData.moveToFirst()

		while (!rawData.isAfterLast) {
			// A null bucket id becomes the empty string, so all such rows fall into one bucket.
			val bucketId = bucketIdFake ?: rawData.getString(bucketIdColumn) ?: ""

			val id = rawData.getLong(idColumn)

			// For example, rows from buckets A, B, A yield entries for A and B only.
			if (bucketIdsTaken != null) {
				if (bucketIdsTaken.contains(bucketId)) {
					rawData.moveToNext()
					continue
				}
				bucketIdsTaken.add(bucketId)
			}

			// The label is the first non-empty value among the display name, the bucket display
			// name, the last segment of the DATA path and the title; a DATA value of /x/y/pic.jpg
			// gives pic.jpg.
			var label = ""
			if (label.isEmpty() && labelColumn >= 0) label = rawData.getString(
				labelColumn, ""
			)
			if (label.isEmpty() && bucketNameColumn >= 0) label = rawData.getString(
				bucketNameColumn, ""
			)
			if (label.isEmpty() && filenameColumn >= 0) label = rawData.getString(
				filenameColumn, ""
			).substringAfterLast("/")
			if (label.isEmpty() && titleColumn >= 0) label = rawData.getString(
				titleColumn, ""
			)

			val type = rawData.getString(mediaTypeColumn, "")
			// "1" maps to the images collection and "3" to the video collection, each with the row
			// id appended; any other value yields Uri.EMPTY.
			val uri = when (type) {
				"1" -> Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()
				)

				"3" -> Uri.withAppendedPath(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString()
				)

				else -> Uri.EMPTY
			}

			val duration = rawData.getLong(durationColumn, 0)
			cursor.add(
				ItemData(
					id,
					bucketId,
					uri,
					label,
					duration
				),
			)
			rawData.moveToNext()

		}

		// Add "All photos" item to the beginning of the list
		if (loaderType == BUCKETS_LIST_LOADER) {
			// Prepends an entry with ALL_MEDIA_BUCKET_ID that reuses the first bucket's id, uri
			// and duration and takes its label from the string resource, or the empty string when
			// detached; buckets A, B become all, A, B, and an empty list stays empty.
			if (cursor.isNotEmpty()) {


			val allMediaLabel = activity?.getString(R.string.mediapicker_bucket_all_photos) ?: ""
			val firstItem = cursor[0]

			cursor.add(
				0, ItemData(
					id = firstItem.id,
					bucketId = ALL_MEDIA_BUCKET_ID,
					uri = firstItem.uri,
					label = allMediaLabel,
					duration = firstItem.duration
				)
			)
		}
		}

		return cursor
	}

	override fun onLoadFinished(
		loader: Loader<Cursor>,
		data: Cursor?,
	) {
		// A null cursor reaches the listener as null, with no conversion.
		val mediaCursor = data?.let { toMediaCursor(it, loader.id) }
		// Both ALL_MEDIA_LOADER and BUCKET_MEDIA_LOADER results go to onMediaLoadFinished.
		if (loader.id == BUCKETS_LIST_LOADER) {
			listener?.onBucketLoadFinished(mediaCursor)
		} else {
			listener?.onMediaLoadFinished(mediaCursor)
		}
	}

	fun onAttach(activity: AppCompatActivity, listener: Listener) {
		this.activity = activity
		this.listener = listener
	}

	fun onDetach() {
		this.activity = null
		this.listener = null
	}

	/**
	 * restartLoader discards any earlier load for this id, so each call runs a fresh query;
	 * without an attached activity the call does nothing.
	 */
	fun loadBuckets(mediaType: MediaPicker.MediaType) {
		this.activity?.let { activity ->
			val bundle = Bundle().apply {
				putSerializable(ARG_MEDIA_TYPE, mediaType)
			}
			LoaderManager.getInstance(activity).restartLoader(BUCKETS_LIST_LOADER, bundle, this)
		}
	}

	/**
	 * The all-media id switches to the loader without a bucket filter; any other id is passed as
	 * the filter.
	 */
	fun loadBucket(bucketId: String , mediaType: MediaPicker.MediaType) {
		this.activity?.let { activity ->
			if (bucketId == ALL_MEDIA_BUCKET_ID) {
				LoaderManager.getInstance(activity).restartLoader(ALL_MEDIA_LOADER, Bundle().apply {
					putSerializable(ARG_MEDIA_TYPE, mediaType)
				}, this@MediaLoaderCallback)
			} else {
				LoaderManager.getInstance(activity).restartLoader(BUCKET_MEDIA_LOADER, Bundle().apply {
					putString(BUCKET_ID, bucketId)
					putSerializable(ARG_MEDIA_TYPE, mediaType)
				}, this@MediaLoaderCallback)
			}
		}
	}
}

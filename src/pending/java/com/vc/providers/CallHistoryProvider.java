package com.vc.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.database.DatabaseUtilsCompat;

import com.vc.data.db.CallsHistoryDatabaseOpenHelper;
import com.vc.videochat.R;

import java.util.HashMap;

/**
 * Provider over the "calls" table. Every operation accepts only URIs registered in the matcher and
 * throws IllegalArgumentException for any other URI.
 */
public class CallHistoryProvider extends ContentProvider {
	private static final String TAG = "CallHistoryProvider";

	private static final String WHERE_CALL_HISTORY_ROW_ID = "_id = ?";

	private static final int CALLS = 1;
	private static final int CALL_ID = 2;
	/**
	 * Code for "calls_ROW/#". Here the number is a position in the sorted result, not an _id.
	 */
	private static final int ROW_OFFSET = 3;



	private CallsHistoryDatabaseOpenHelper mOpenHelper;
	private HashMap<String, String> mProjectionMap;

	//Uri matcher for content provider uris
	private UriMatcher mUriMatcher;

	//Content uri address
	private Uri mContentUri;
	private Uri mContentIdUriBase;
	private Uri mContentRecordUriBase;

	/**
	 * Initialize content provider
	 * Creates and initializes the URI matcher
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		final String pkgName = context.getPackageName();
		final String uriAuthority = context.getString(R.string.uri_authority_call, pkgName);
		mOpenHelper = CallsHistoryDatabaseOpenHelper.getInstance(getContext());

		// The "#" patterns match only an all-digit last segment, so the CALL_ID and ROW_OFFSET
		// handlers get a numeric segment.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(uriAuthority, "calls", CALLS);
		mUriMatcher.addURI(uriAuthority, "calls/#", CALL_ID);
		mUriMatcher.addURI(uriAuthority, "calls_ROW/#", ROW_OFFSET);

		mContentIdUriBase = Uri.parse(context.getString(R.string.uri_content_call_id, pkgName, "calls"));
		mContentRecordUriBase = Uri.parse(context.getString(R.string.uri_content_call_record, pkgName, "calls"));
		mContentUri = Uri.parse(context.getString(R.string.uri_content_call, pkgName, "calls"));

		// Identity map. Requested projection columns must be among these names, and a null
		// projection returns all of them.
		mProjectionMap = new HashMap<>();
		mProjectionMap.put("_id", "_id");
		mProjectionMap.put("call_type", "call_type");
		mProjectionMap.put("my_user_id", "my_user_id");
		mProjectionMap.put("user_id", "user_id");
		mProjectionMap.put("user_name", "user_name");
		mProjectionMap.put("call_time", "call_time");
		mProjectionMap.put("notify_type", "notify_type");

		return true;
	}

	/**
	 * Returns the content provider MIME types
	 * vnd.android.cursor.dir/vnd.videochat.call_history for multiple records
	 * and
	 * vnd.android.cursor.item/vnd.videochat.call_history for single record
	 * @param uri Content uri
	 */
	@Override
	public String getType(Uri uri) {

		switch (mUriMatcher.match(uri)) {

			case CALLS:
				return "vnd.android.cursor.dir/vnd.videochat.call_history";

			case CALL_ID:
			case ROW_OFFSET:
				return "vnd.android.cursor.item/vnd.videochat.call_history";

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Returns records from Call history database, by default in descending order by call time
	 *
	 * @param projection Columns to return, or null for all.
	 * @param selection Use or optional WHERE clause.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs.
	 * @param sortOrder if not null, use any valid sql ORDER BY clause
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String limit = null;

		qb.setTables("calls");

		switch (mUriMatcher.match(uri)) {

			case CALLS:
				qb.setProjectionMap(mProjectionMap);
				break;

			case CALL_ID:
				qb.setProjectionMap(mProjectionMap);
				// The id is bound as an argument instead of being written into the SQL text.
				qb.appendWhere("_id = ?");
				selectionArgs = selectionArgs == null ? new String[] { uri.getLastPathSegment() }
						: DatabaseUtilsCompat.appendSelectionArgs(
						new String[] { uri.getLastPathSegment() }, selectionArgs);
				break;

			case ROW_OFFSET:
				qb.setProjectionMap(mProjectionMap);
				// Single row at the given offset
				limit = uri.getLastPathSegment() + ",1";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;

		// Without a caller order, rows come newest first, so ROW_OFFSET 0 is the latest call.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "call_time DESC";

		} else {
			orderBy = sortOrder;

		}

		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy, limit);

		// Cursors on this URI are told to requery when a later notifyChange hits a matching URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Inserts a new call record; call_time is set to the current time in milliseconds
	 * when not given.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Validate the requested uri
		if (mUriMatcher.match(uri) != CALLS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues cv = null;
		if (values != null) {
			// The caller's values are copied, so adding call_time does not change the caller's
			// object.
			cv = new ContentValues(values);

		} else {
			cv = new ContentValues();

		}

		// A caller-supplied call_time is kept as given.
		if (!cv.containsKey("call_time")) {
			cv.put("call_time", System.currentTimeMillis());

		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("calls", null, cv);
		// db.insert returns -1 on failure. Row ids start at 1, so a positive value means the row
		// was written.
		if (rowId > 0) {
			Uri callUri = ContentUris.withAppendedId(mContentIdUriBase, rowId);

			// Observers are notified with the new row's item URI, not the list URI.
			getContext().getContentResolver().notifyChange(callUri, null);

			return callUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Delete records from call db
	 * @param uri Call uri
	 * @param where Delete condition
	 * @param selectionArgs 	SQL pattern args or null
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;

		switch (mUriMatcher.match(uri)) {
			case CALLS:
				count = db.delete("calls", where, selectionArgs);
				break;

			case CALL_ID:
				// parseId reads the last segment as a long. A segment too large for a long throws
				// NumberFormatException.
				String id = String.valueOf(ContentUris.parseId(uri));
				where = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
				count = db.delete("calls", where, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		* Gets a handle to the content resolver object for the current context, and notifies it
		* that the incoming URL changed. The object passes this along to the resolver framework,
		* and observers that have registered themselves for the provider are notified.
		*/

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (mUriMatcher.match(uri)) {
			case CALLS:
				count = db.update(
						"calls",
						values,
						selection,
						selectionArgs
				);
				break;

			case CALL_ID:
				// The update is limited to the row with the URI's id, combined with any caller
				// selection.
				selection = DatabaseUtilsCompat.concatenateWhere(selection, WHERE_CALL_HISTORY_ROW_ID);
				selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(
						selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) }
				);

				count = db.update(
						"calls",
						values,
						selection,
						selectionArgs
				);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		* Gets a handle to the content resolver object for the current context, and notifies it
		* that the incoming URL changed. The object passes this along to the resolver framework,
		* and observers that have registered themselves for the provider are notified.
		*/
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}

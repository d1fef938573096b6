/*
 * Exposes the chat_history table of a shared database through the content provider interface. The
 * matcher registers a list path and an item path, but only getType switches on them; query, delete
 * and update run on the whole table with the caller's selection and use the URI only to notify
 * observers. onCreate must run first, because it stores the database helper that the data methods
 * read. insert fills defaults and rejects rows with no sender or recipient, and the write methods
 * log any exception and return null or zero instead of throwing.
 */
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

import com.vc.data.db.ChatHistoryDatabaseOpenHelper;
import com.vc.videochat.R;

import java.util.HashMap;

public class ChatHistoryProvider extends ContentProvider {

	/**
	 * Static, so it is shared by every provider instance in the process; query returns null while
	 * it has not been set.
	 */
	private static ChatHistoryDatabaseOpenHelper mDBHelper;

	private UriMatcher mUriMatcher;
	/**
	 * Codes returned by mUriMatcher for the two registered paths.
	 */
	public final int CHAT_LIST_URI = 1;
	public final int CHAT_ITEM_URI = 2;

	/**
	 * Maps each of the nine columns to itself, so a null projection in query selects all nine.
	 */
	private static final HashMap<String, String> mChatHistoryMap;

	static {
		mChatHistoryMap = new HashMap<>();
		mChatHistoryMap.put("_id", "_id");
		mChatHistoryMap.put("date_message", "date_message");
		mChatHistoryMap.put("userid_from", "userid_from");
		mChatHistoryMap.put("userid_to", "userid_to");
		mChatHistoryMap.put("message", "message");
		mChatHistoryMap.put("outgoing", "outgoing");
		mChatHistoryMap.put("sent", "sent");
		mChatHistoryMap.put("already_read", "already_read");
		mChatHistoryMap.put("notify_type", "notify_type");
	}

	/**
	 * Initialize content provider
	 * Creates and initializes the URI matcher
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		final String pkgName = context.getPackageName();
		final String uriAuthority = context.getString(R.string.uri_authority_chat, pkgName);
		mDBHelper = ChatHistoryDatabaseOpenHelper.getInstance(context);

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(uriAuthority, "chat_history", CHAT_LIST_URI);
		mUriMatcher.addURI(uriAuthority, "chat_history/#", CHAT_ITEM_URI);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if(mDBHelper == null)
			return null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("chat_history");
		qb.setProjectionMap(mChatHistoryMap);

		// Rows always come back oldest first because sortOrder is not passed on; the cursor
		// watches the incoming URI, so a notifyChange on that URI can refresh it.
		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, "date_message ASC");
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {

		switch (mUriMatcher.match(uri)) {
			case CHAT_LIST_URI:
				return "vnd.android.cursor.dir/vnd.videochat.chat_history";
			case CHAT_ITEM_URI:
				return "vnd.android.cursor.item/vnd.videochat.chat_history";

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri chatUri = null;
		try {
			// Make sure that the fields are all set

			if (values.containsKey("date_message") == false)
				values.put("date_message", System.currentTimeMillis());

			// The SQLException thrown here is caught below, so the caller gets null and no row is
			// written.
			if (values.containsKey("userid_from") == false)
				throw new SQLException("Failed to insert: userid_from is null");

			if (values.containsKey("userid_to") == false)
				throw new SQLException("Failed to insert: userid_to is null");

			if (!values.containsKey("message")) values.put("message", "");


			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			long rowId = db.insert("chat_history", "message", values);
			// db.insert returns -1 when the row cannot be written, so in that case chatUri stays
			// null and nothing is notified.
			if (rowId > 0) {
				Context context = getContext();
				// The new row id is appended to the chat content URI, so row 12 gives that base
				// followed by /12.
				chatUri = ContentUris.withAppendedId(
						Uri.parse(context.getString(R.string.uri_content_chat, context.getPackageName(), "chat_history"))
						, rowId);

				context.getContentResolver().notifyChange(chatUri, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			// The URI is not matched here, so an item URI still deletes only by where, and a null
			// where removes every row.
			count =  db.delete(
					"chat_history",
					where,
					selectionArgs
			);
			// Observers are notified only if the delete did not throw.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;

		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			count = db.update(
					"chat_history",
					values,
					selection,
					selectionArgs
			);

			// Observers are notified even when count is zero.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}
}

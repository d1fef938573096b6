/*
 * Runs the ChatVideoSessionDao operations on the active table, where each row is one session keyed
 * by callSid. Writes reuse an insertion adapter or statement prepared once in the constructor.
 * Each write runs in its own transaction, committed only when the statement ran without throwing.
 * getActive reads the sessions started after a time limit and builds one ChatVideoSession per row.
 * Every method first asserts that it is not inside a suspending transaction.
 */
package ellevio.mango.vkcalls;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The DAO class that ChatVideoSessionDatabase_Impl hands out: the queries that ChatVideoSessionDao
 * declares, on the active table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatVideoSessionDao_Impl implements ChatVideoSessionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChatVideoSession> __insertionAdapterOfChatVideoSession;

  // Shared statements: acquire hands out the cached compiled statement and release returns it, so
  // each acquire is paired with a release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  private final SharedSQLiteStatement __preparedStmtOfCleanUp;

  public ChatVideoSessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE: a session whose callSid already exists replaces the old row instead of
    // failing.
    this.__insertionAdapterOfChatVideoSession = new EntityInsertionAdapter<ChatVideoSession>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `active` (`callSid`,`chatId`,`accessKey`,`sessionId`,`startedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ChatVideoSession value) {
        // Indices 1 to 5 follow the column order in createQuery.
        stmt.bindLong(1, value.getCallSid());
        stmt.bindString(2, value.getChatId());
        stmt.bindString(3, value.getAccessKey());
        stmt.bindString(4, value.getSessionId());
        stmt.bindLong(5, value.getStartedAt());
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE from active WHERE callSid = ?";
      }
    };
    this.__preparedStmtOfCleanUp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE from active";
      }
    };
  }

  @Override
  public long insertOrUpdate(final ChatVideoSession session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the written row. Because callSid is the table's single integer
      // primary key, that rowid equals the callSid.
      long _result = __insertionAdapterOfChatVideoSession.insertAndReturnId(session);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(final long callSid) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before the transaction starts. The finally block returns the statement
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    _stmt.bindLong(1, callSid);
    __db.beginTransaction();
    try {
      // A callSid with no row deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public void cleanUp() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanUp.acquire();
    __db.beginTransaction();
    try {
      // Deletes every session regardless of start time.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanUp.release(_stmt);
    }
  }

  @Override
  public List<ChatVideoSession> getActive(final long tsLimit) {
    // Strictly later than tsLimit, so a session that started exactly at tsLimit is left out; the
    // query holds one argument slot.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from active WHERE startedAt > ?", 1);
    _statement.bindLong(1, tsLimit);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor into memory, so the cursor must be closed here in
    // finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _callSid = CursorUtil.getColumnIndexOrThrow(_cursor, "callSid");
      final int _chatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chatId");
      final int _accessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _sessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _startedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
      // Capacity is preset to the row count; no matching rows give an empty list, never null.
      final List<ChatVideoSession> _result = new ArrayList<ChatVideoSession>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new ChatVideoSession(_cursor.getLong(_callSid), _cursor.getString(_chatId),
            _cursor.getString(_accessKey), _cursor.getString(_sessionId), _cursor.getLong(_startedAt)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps directly to a long or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

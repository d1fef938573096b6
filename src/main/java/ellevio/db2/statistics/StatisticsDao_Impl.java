/*
 * Implements StatisticsDao on plain Room statements against msg_statistics. Inserts go through an
 * insertion adapter that replaces on conflict. The UPDATE and DELETE statements are shared
 * statements that execute() borrows, binds, runs in a transaction and returns. The two queries
 * build their results from a cursor and close it in finally. A NULL localId marks unsent rows, and
 * a non-null value tags a batch. The event type is stored as its enum name and read back with
 * valueOf.
 */
package ellevio.db2.statistics;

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

import ellevio.messenger.Statistics.StatEventType;

/**
 * The DAO implementation that Room would generate for StatisticsDao; the event type is stored by
 * its enum name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StatisticsDao_Impl implements StatisticsDao {
  private final RoomDatabase __db;

  // Builds the INSERT OR REPLACE statement and binds one entity to it per insert.
  private final EntityInsertionAdapter<StatisticsEntity> __insertionAdapterOfStatisticsEntity;

  // The shared statements are acquired and released on each call instead of being compiled again
  // every time.
  private final SharedSQLiteStatement __preparedStmtOfSetNewLocalId;

  private final SharedSQLiteStatement __preparedStmtOfRemove;

  private final SharedSQLiteStatement __preparedStmtOfTruncateOld;

  private final SharedSQLiteStatement __preparedStmtOfCleanUp;

  public StatisticsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatisticsEntity = new EntityInsertionAdapter<StatisticsEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means a row that clashes with an existing key replaces that row.
        return "INSERT OR REPLACE INTO `msg_statistics` (`time`,`type`,`payload`,`localId`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, StatisticsEntity value) {
        stmt.bindLong(1, value.getTime());
        // The enum name is stored, and get() reads it back with valueOf. A renamed constant makes
        // rows stored under the old name throw IllegalArgumentException when read.
        stmt.bindString(2, value.getType().name());
        stmt.bindString(3, value.getPayload());
        // A null localId is bound as SQL NULL, which is the unsent marker that setNewLocalId looks
        // for.
        if (value.getLocalId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLocalId());
        }
      }
    };
    this.__preparedStmtOfSetNewLocalId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE msg_statistics SET localId = ? WHERE localId IS NULL";
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM msg_statistics WHERE localId = ?";
      }
    };
    this.__preparedStmtOfTruncateOld = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM msg_statistics WHERE time NOT IN (SELECT time FROM msg_statistics ORDER BY time DESC LIMIT 1000)";
      }
    };
    this.__preparedStmtOfCleanUp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM msg_statistics";
      }
    };
  }

  @Override
  public void put(final StatisticsEntity entity) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction and is rolled back unless it completes.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatisticsEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Shared by the four write methods. A null arg leaves the statement unbound, which suits the
  // statements that have no placeholder.
  private void execute(final SharedSQLiteStatement statement, final String arg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    if (arg != null) {
      _stmt.bindString(1, arg);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The statement goes back to its pool in the outer finally, even when the update or the
      // transaction throws.
      statement.release(_stmt);
    }
  }

  @Override
  public void setNewLocalId(final String localId) {
    // Every row still NULL gets this batch id in one update. Rows that already belong to a batch
    // keep their id.
    execute(__preparedStmtOfSetNewLocalId, localId);
  }

  @Override
  public void remove(final String localId) {
    execute(__preparedStmtOfRemove, localId);
  }

  @Override
  public void truncateOld() {
    // Keeps the rows whose time is among the newest 1000 times. With 1005 rows of distinct times,
    // the 5 oldest are deleted.
    execute(__preparedStmtOfTruncateOld, null);
  }

  @Override
  public void cleanUp() {
    execute(__preparedStmtOfCleanUp, null);
  }

  @Override
  public List<StatisticsEntity> get(final String localId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM msg_statistics WHERE localId = ? ORDER BY time ASC", 1);
    // Rows with a NULL localId never match "= ?", so unsent rows are never returned here.
    _statement.bindString(1, localId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column positions are looked up by name once, before the loop reads each row.
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      // The list is sized to the cursor's row count, so it does not need to grow.
      final List<StatisticsEntity> _result = new ArrayList<StatisticsEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new StatisticsEntity(
            _cursor.getLong(_cursorIndexOfTime),
            StatEventType.valueOf(_cursor.getString(_cursorIndexOfType)),
            _cursor.getString(_cursorIndexOfPayload),
            _cursor.isNull(_cursorIndexOfLocalId) ? null : _cursor.getString(_cursorIndexOfLocalId)));
      }
      return _result;
    } finally {
      _cursor.close();
      // The query object is released back to Room's pool after the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public List<String> getNotSent() {
    // DISTINCT returns each batch id once, however many rows carry it; NULL rows are excluded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT localId FROM msg_statistics WHERE localId IS NOT NULL", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The query selects one column, so index 0 is the localId.
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are used; the enum is converted by name in the code above.
    return Collections.emptyList();
  }
}

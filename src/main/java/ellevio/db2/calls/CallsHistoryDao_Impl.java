/*
 * Stores and reads call-history rows in the calls_history SQLite table through Room, turning each
 * row into a CallMessageEntity built from nine columns. Writes go through two reusable adapters
 * (INSERT OR REPLACE for inserts, UPDATE OR IGNORE matched by sid) and two shared DELETE
 * statements, and every write runs inside its own transaction that commits only if the statement
 * finishes without throwing. Reads take a pooled RoomSQLiteQuery, bind arguments by 1-based
 * position, walk the cursor and rebuild entities column by column, with the flags column passed
 * through Converters in both directions. Several queries page by sid: findBefore and getBefore
 * return rows below a sid newest first, while getAfter returns rows above it oldest first. The
 * filtered queries test filterKey against two LIKE patterns and an exact list of numbers.
 */
package ellevio.db2.calls;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ellevio.messenger.MsgFlags;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallsHistoryDao_Impl implements CallsHistoryDao {
  // Single Converters instance shared by both write adapters and every read path, turning MsgFlags
  // into an Integer column value and back; it is created by this field rather than supplied by the
  // database, which is why getRequiredConverters returns an empty list.
  private final Converters __converters = new Converters();

  // Database whose transactions wrap every write and through which every read query runs; all four
  // statement holders below are bound to it.
  private final RoomDatabase __db;

  // Reusable insert statement; its OR REPLACE clause makes a new row that collides with an
  // existing one on a uniqueness constraint replace that row instead of failing, which is what
  // lets insertOrUpdate both insert and overwrite.
  private final EntityInsertionAdapter<CallMessageEntity> __insertionAdapterOfCallMessageEntity;

  // Reusable update statement matched by sid; OR IGNORE skips a row whose new values would break a
  // constraint, so the update reports 0 changed rows rather than throwing.
  private final EntityDeletionOrUpdateAdapter<CallMessageEntity> __updateAdapterOfCallMessageEntity;

  // Compiled DELETE reused by removePeriod; every acquire must be paired with a release so the
  // next caller can take the statement again.
  private final SharedSQLiteStatement __preparedStmtOfRemovePeriod;

  // Shared DELETE for cleanUp, paired with acquire and release the same way as the range delete.
  private final SharedSQLiteStatement __preparedStmtOfCleanUp;

  // Creates the two entity adapters and the two shared DELETE statements against the given
  // database; the DAO methods below only use these holders and never build write SQL of their own.
  public CallsHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallMessageEntity = new EntityInsertionAdapter<CallMessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // Nine placeholders in column order; bind below must fill positions 1 to 9 in exactly this
        // order, so adding or reordering a column means changing the SQL and bind together.
        return "INSERT OR REPLACE INTO `calls_history` (`sid`,`kind`,`stime`,`flags`,`payload`,`vksChat`,`accessKey`,`sessionId`,`filterKey`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CallMessageEntity value) {
        // Positions are 1-based; kind and filterKey are bound without a null branch, so the entity
        // is expected to supply them as non-null strings.
        stmt.bindLong(1, value.getSid());
        stmt.bindString(2, value.getKind());
        stmt.bindLong(3, value.getStime());
        // flags are stored as whatever Integer the converter returns for the entity's MsgFlags; a
        // null result writes SQL NULL into column 4.
        final Integer _tmp = __converters.flagsToInt(value.getFlags());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // Optional text columns follow one rule: a null field is bound as SQL NULL instead of a
        // string.
        if (value.getPayload() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPayload());
        }
        if (value.getVksChat() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVksChat());
        }
        if (value.getAccessKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAccessKey());
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSessionId());
        }
        stmt.bindString(9, value.getFilterKey());
      }
    };
    // Update adapter used only by updateIfExists; its bind repeats the insert binding and adds the
    // sid for the WHERE clause.
    this.__updateAdapterOfCallMessageEntity = new EntityDeletionOrUpdateAdapter<CallMessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // The first nine placeholders set every column, sid included, and the tenth selects the
        // row; since both sid values come from getSid, the key of the row never changes through
        // this statement.
        return "UPDATE OR IGNORE `calls_history` SET `sid` = ?,`kind` = ?,`stime` = ?,`flags` = ?,`payload` = ?,`vksChat` = ?,`accessKey` = ?,`sessionId` = ?,`filterKey` = ? WHERE `sid` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CallMessageEntity value) {
        stmt.bindLong(1, value.getSid());
        stmt.bindString(2, value.getKind());
        stmt.bindLong(3, value.getStime());
        final Integer _tmp = __converters.flagsToInt(value.getFlags());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getPayload() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPayload());
        }
        if (value.getVksChat() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVksChat());
        }
        if (value.getAccessKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAccessKey());
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSessionId());
        }
        stmt.bindString(9, value.getFilterKey());
        // Position 10 feeds the WHERE clause: for an entity with sid 42 the statement sets sid =
        // 42 on the row where sid = 42, so if no such row exists nothing changes.
        stmt.bindLong(10, value.getSid());
      }
    };
    this.__preparedStmtOfRemovePeriod = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both bounds are inclusive: minSid 10 and maxSid 20 delete rows 10 through 20, while
        // minSid greater than maxSid matches nothing.
        final String _query = "DELETE FROM calls_history WHERE sid >= ? AND sid <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfCleanUp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in calls_history is removed.
        final String _query = "DELETE FROM calls_history";
        return _query;
      }
    };
  }

  // Writes one entity through the INSERT OR REPLACE adapter inside its own transaction and returns
  // the row id SQLite reports for the written row; a row that collides on a uniqueness constraint
  // is replaced rather than rejected.
  @Override
  public long insertOrUpdate(final CallMessageEntity call) {
    // Room's guard against running this blocking call from inside a suspending transaction; every
    // method here starts with it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfCallMessageEntity.insertAndReturnId(call);
      // Marking success before endTransaction commits the write; if insertAndReturnId throws, this
      // line is skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole list in one transaction, so either every entity is stored or, if any insert
  // throws, none are; an empty list commits an empty transaction.
  @Override
  public void insertOrUpdate(final List<CallMessageEntity> calls) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes its one statement once per entity, in list order, so a
      // later entity colliding with an earlier one in the same list replaces it.
      __insertionAdapterOfCallMessageEntity.insert(calls);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the row with the same sid and returns how many rows changed: 1 on a match, 0 when
  // no row has that sid or when OR IGNORE skipped the update; it never inserts.
  @Override
  public int updateIfExists(final CallMessageEntity call) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity to the update statement and returns the changed-row count that
      // becomes the method result.
      int _total = __updateAdapterOfCallMessageEntity.handle(call);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes rows whose sid lies in the inclusive range and returns how many were removed.
  @Override
  public int removePeriod(final long minSid, final long maxSid) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction opens; the outer finally hands the shared
    // statement back even when the delete or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemovePeriod.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, minSid);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, maxSid);
    try {
      __db.beginTransaction();
      try {
        // The returned count is the number of deleted rows, e.g. 3 when sids 10, 15 and 20 exist
        // and the range is 10 to 20.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemovePeriod.release(_stmt);
    }
  }

  // Empties the table in one transaction using the shared statement; the deleted-row count is
  // discarded.
  @Override
  public void cleanUp() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanUp.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfCleanUp.release(_stmt);
    }
  }

  // Returns 1 when filterKey matches queryNumber1 as a LIKE pattern, matches queryNumber2 as a
  // LIKE pattern, or equals one of numbers, and 0 otherwise; the SELECT has no FROM, so only the
  // bound values are tested and calls_history is not read.
  @Override
  public int isValid(final String filterKey, final String queryNumber1, final String queryNumber2,
      final List<String> numbers) {
    // The SQL text is built per call because the IN list needs one placeholder per entry of
    // numbers, so both the text and the argument count change with the list size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT CASE");
    _stringBuilder.append("\n");
    _stringBuilder.append("            WHEN ");
    _stringBuilder.append("?");
    // When queryNumber1 is exactly %% the first half of this AND is false and the branch is
    // skipped, so a pattern that would match any key cannot yield 1 here.
    _stringBuilder.append(" <> \"%%\" AND ");
    _stringBuilder.append("?");
    _stringBuilder.append(" LIKE ");
    _stringBuilder.append("?");
    // ESCAPE "#" lets a pattern carry literal wildcards: #% matches a real percent sign and #_ a
    // real underscore; for example pattern %123% matches filterKey 4512367 and the CASE returns 1.
    _stringBuilder.append(" ESCAPE \"#\" THEN 1 ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            WHEN ");
    _stringBuilder.append("?");
    // Same test for queryNumber2, except the branch is skipped only when it is a single %, which
    // on its own would also match any key.
    _stringBuilder.append(" <> \"%\" AND ");
    _stringBuilder.append("?");
    _stringBuilder.append(" LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ESCAPE \"#\" THEN 1 ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            WHEN ");
    _stringBuilder.append("?");
    // Third branch is an exact membership test of filterKey against numbers; with an empty list
    // the placeholder section is empty and SQLite evaluates IN () as false.
    _stringBuilder.append(" IN (");
    final int _inputSize = numbers.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") THEN 1 ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            ELSE 0");
    _stringBuilder.append("\n");
    _stringBuilder.append("        END");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Three placeholders per LIKE branch plus one for filterKey before IN, then one per number:
    // three numbers give 10 arguments, bound at 8, 9 and 10.
    final int _argCount = 1 + 6 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Bind order follows the placeholders left to right: queryNumber1 for the %% guard, filterKey
    // as the tested value, queryNumber1 again as the pattern, the same three for queryNumber2,
    // then filterKey for IN.
    int _argIndex = 1;
    _statement.bindString(_argIndex, queryNumber1);
    _argIndex = 2;
    _statement.bindString(_argIndex, filterKey);
    _argIndex = 3;
    _statement.bindString(_argIndex, queryNumber1);
    _argIndex = 4;
    _statement.bindString(_argIndex, queryNumber2);
    _argIndex = 5;
    _statement.bindString(_argIndex, filterKey);
    _argIndex = 6;
    _statement.bindString(_argIndex, queryNumber2);
    _argIndex = 7;
    _statement.bindString(_argIndex, filterKey);
    // Entries of numbers start at position 8 and take consecutive positions in list order.
    _argIndex = 8;
    for (String _item : numbers) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor into memory first and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // A SELECT without FROM yields one row, so moveToFirst normally succeeds; the 0 fallback
      // only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the query returns the pooled RoomSQLiteQuery for
      // reuse on both the normal and the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns up to limit rows with sid below the given sid whose filterKey matches either LIKE
  // pattern or equals an entry of numbers, highest sid first; passing the smallest sid of one page
  // returns the next older page.
  @Override
  public List<CallMessageEntity> findBefore(final long sid, final String queryNumber1,
      final String queryNumber2, final List<String> numbers, final int limit) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    // The same three tests as isValid, but run against the filterKey column of each stored row
    // instead of a bound value.
    _stringBuilder.append("        SELECT * FROM calls_history WHERE ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        sid < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        (");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("?");
    // Two placeholders per LIKE branch here because filterKey is a column: the first feeds the %%
    // or % guard, the second is the pattern.
    _stringBuilder.append(" <> \"%%\" AND filterKey LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ESCAPE \"#\")");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (");
    _stringBuilder.append("?");
    _stringBuilder.append(" <> \"%\" AND filterKey LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ESCAPE \"#\")");
    _stringBuilder.append("\n");
    _stringBuilder.append("            OR ");
    _stringBuilder.append("\n");
    _stringBuilder.append("            filterKey IN (");
    final int _inputSize = numbers.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        )");
    _stringBuilder.append("\n");
    // Ordering before the limit picks the highest sids below the bound, e.g. sid 100 and limit 2
    // over stored sids 97, 98, 99 and 101 return 99 then 98.
    _stringBuilder.append("        order by sid DESC limit ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // sid, four LIKE arguments, n numbers and the limit: with two numbers that is 8 arguments, and
    // the limit binds at position 8.
    final int _argCount = 1 + 4 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    _argIndex = 2;
    _statement.bindString(_argIndex, queryNumber1);
    _argIndex = 3;
    _statement.bindString(_argIndex, queryNumber1);
    _argIndex = 4;
    _statement.bindString(_argIndex, queryNumber2);
    _argIndex = 5;
    _statement.bindString(_argIndex, queryNumber2);
    _argIndex = 6;
    for (String _item : numbers) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Sets the index to the last placeholder, which equals where the loop stopped: 6 for an empty
    // list, 6 plus n otherwise.
    _argIndex = 1 + 4 + _inputSize + 1;
    // SQLite treats a negative limit as no limit, so limit -1 returns every matching row.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query, so the mapping does not depend on the
      // table's column order, and an absent column throws instead of reading the wrong field.
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      // The list is presized to the cursor's row count and filled in cursor order, which is
      // already descending by sid.
      final List<CallMessageEntity> _result = new ArrayList<CallMessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CallMessageEntity _item_1;
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        // flags is read as a nullable Integer so a NULL column reaches intToFlags as null rather
        // than as 0.
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        // A null converter result aborts the whole read with IllegalStateException, since the
        // entity requires non-null flags; entities already built for earlier rows are discarded
        // with the list.
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        // kind and filterKey are read without a NULL check, matching how the write adapters bind
        // them.
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _item_1 = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same filter as the list-taking findBefore without the IN branch, so the SQL is fixed and takes
  // six arguments: sid, queryNumber1 twice, queryNumber2 twice, then limit.
  @Override
  public List<CallMessageEntity> findBefore(final long sid, final String queryNumber1,
      final String queryNumber2, final int limit) {
    // If queryNumber1 is %% and queryNumber2 is %, both guards are false, the OR group fails for
    // every row and an empty list comes back.
    final String _sql = "\n        SELECT * FROM calls_history WHERE \n        sid < ? AND \n        (\n            (? <> \"%%\" AND filterKey LIKE ? ESCAPE \"#\")\n            OR \n            (? <> \"%\" AND filterKey LIKE ? ESCAPE \"#\")\n        )\n        order by sid DESC limit ?\n        ";
    final int _argCount = 6;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    _argIndex = 2;
    _statement.bindString(_argIndex, queryNumber1);
    _argIndex = 3;
    _statement.bindString(_argIndex, queryNumber1);
    _argIndex = 4;
    _statement.bindString(_argIndex, queryNumber2);
    _argIndex = 5;
    _statement.bindString(_argIndex, queryNumber2);
    _argIndex = 6;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final List<CallMessageEntity> _result = new ArrayList<CallMessageEntity>(_cursor.getCount());
      // Rows arrive in descending sid order, and each becomes one entity appended in that order.
      while(_cursor.moveToNext()) {
        final CallMessageEntity _item;
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _item = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Unfiltered page of up to limit rows with sid strictly below the given sid, newest first; the
  // row with exactly that sid is excluded, so passing the smallest sid of the current page never
  // repeats it.
  @Override
  public List<CallMessageEntity> getBefore(final long sid, final int limit) {
    final String _sql = "SELECT * FROM calls_history WHERE sid < ? order by sid DESC limit ?";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final List<CallMessageEntity> _result = new ArrayList<CallMessageEntity>(_cursor.getCount());
      // Each cursor row becomes one CallMessageEntity, with the nine column values passed in the
      // order the constructor takes them.
      while(_cursor.moveToNext()) {
        final CallMessageEntity _item;
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _item = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counterpart of getBefore for newer rows: sids strictly greater than the given one in ascending
  // order, so the list starts with the row right after it, the opposite order to getBefore.
  @Override
  public List<CallMessageEntity> getAfter(final long sid, final int limit) {
    // Ascending order is what makes the limit take the sids closest above the bound: sid 100 and
    // limit 2 over 99, 101, 102 and 105 return 101 then 102.
    final String _sql = "SELECT * FROM calls_history WHERE sid > ? order by sid ASC limit ?";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final List<CallMessageEntity> _result = new ArrayList<CallMessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CallMessageEntity _item;
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _item = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every row with sid in the inclusive range, newest first, with no limit; for equal bounds it
  // selects exactly the rows removePeriod would delete.
  @Override
  public List<CallMessageEntity> getBetween(final long minSid, final long maxSid) {
    final String _sql = "SELECT * FROM calls_history WHERE sid >= ? AND sid <= ? order by sid DESC";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, minSid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxSid);
    __db.assertNotSuspendingTransaction();
    // With no limit the whole range is loaded into one list, so a wide range means one entity per
    // stored row in it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final List<CallMessageEntity> _result = new ArrayList<CallMessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CallMessageEntity _item;
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _item = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one row by exact sid and returns null when none exists rather than throwing.
  @Override
  public CallMessageEntity get(final long sid) {
    final String _sql = "SELECT * FROM calls_history WHERE sid = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final CallMessageEntity _result;
      // Only the first cursor row is used; an empty cursor leaves the result null.
      if (_cursor.moveToFirst()) {
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _result = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds a row by its vksChat value and returns null when none matches; with no ORDER BY, if
  // several rows share the value the one returned is whichever the cursor yields first.
  @Override
  public CallMessageEntity get(final String vksChatAccount) {
    final String _sql = "SELECT * FROM calls_history WHERE vksChat = ?";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, vksChatAccount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final CallMessageEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _result = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Matches accessKey and sessionId together; a row where either column is NULL never satisfies
  // the = comparison, so such rows are not found by this lookup.
  @Override
  public CallMessageEntity get(final String accessKey, final String sessionId) {
    final String _sql = "SELECT * FROM calls_history WHERE accessKey = ? AND sessionId = ?";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, accessKey);
    _argIndex = 2;
    _statement.bindString(_argIndex, sessionId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfStime = CursorUtil.getColumnIndexOrThrow(_cursor, "stime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfVksChat = CursorUtil.getColumnIndexOrThrow(_cursor, "vksChat");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfFilterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "filterKey");
      final CallMessageEntity _result;
      // Same first-row rule as the other single-row lookups: further matching rows are ignored.
      if (_cursor.moveToFirst()) {
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final long _tmpStime;
        _tmpStime = _cursor.getLong(_cursorIndexOfStime);
        final MsgFlags _tmpFlags;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFlags);
        }
        final MsgFlags _tmp_1 = __converters.intToFlags(_tmp);
        if (_tmp_1 == null) {
          throw new IllegalStateException("Expected NON-NULL 'ellevio.messenger.MsgFlags', but it was NULL.");
        } else {
          _tmpFlags = _tmp_1;
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final String _tmpVksChat;
        if (_cursor.isNull(_cursorIndexOfVksChat)) {
          _tmpVksChat = null;
        } else {
          _tmpVksChat = _cursor.getString(_cursorIndexOfVksChat);
        }
        final String _tmpAccessKey;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _tmpAccessKey = null;
        } else {
          _tmpAccessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final String _tmpFilterKey;
        _tmpFilterKey = _cursor.getString(_cursorIndexOfFilterKey);
        _result = new CallMessageEntity(_tmpSid,_tmpKind,_tmpStime,_tmpFlags,_tmpPayload,_tmpVksChat,_tmpAccessKey,_tmpSessionId,_tmpFilterKey);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Delegates to the default implementation declared on CallsHistoryDao, passing this DAO as the
  // instance it works on.
  @Override
  public Long getMin() {
    return CallsHistoryDao.DefaultImpls.getMin(this);
  }

  // Delegates to the interface's default implementation in the same way as getMin.
  @Override
  public Long getMax() {
    return CallsHistoryDao.DefaultImpls.getMax(this);
  }

  // Returns an empty list because the Converters instance this DAO uses is created by its own
  // field rather than supplied from the database.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Creates and opens the SQLite database for ChatVideoSessionDatabase. Its one table, active, holds
 * a session per callSid with chat id, access key, session id and start time. The open helper
 * builds the tables when the file is first created, and on every open it keeps the handle and
 * starts change tracking. dao() returns a single ChatVideoSessionDao_Impl made on first use.
 * clearAllTables deletes all sessions, then checkpoints the log and vacuums.
 */
package ellevio.mango.vkcalls;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database class that Room.databaseBuilder looks up by name: it creates the active
 * table that ChatVideoSessionDao_Impl reads and writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatVideoSessionDatabase_Impl extends ChatVideoSessionDatabase {
  // Volatile, so the unlocked read in dao() never sees a partly constructed DAO published by
  // another thread.
  private volatile ChatVideoSessionDao _chatVideoSessionDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 of the schema. IDENTITY_HASH is given as both identity and legacy hash, and the
    // open helper checks it against the value written to room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // callSid is the primary key, which is what lets the DAO's INSERT OR REPLACE overwrite a
        // session with the same callSid and remove one by callSid.
        db.execSQL("CREATE TABLE IF NOT EXISTS `active` (`callSid` INTEGER NOT NULL, `chatId` TEXT NOT NULL, `accessKey` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, PRIMARY KEY(`callSid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Removes only the active table; room_master_table is left in place.
        db.execSQL("DROP TABLE IF EXISTS `active`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The handle is stored before tracking starts, so the base class and the tracker work on
        // the same opened database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    // The file name, context and this callback go to whatever open-helper factory the
    // configuration carries.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No views or shadow tables are mapped, so observers can be told only about changes to active.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "active");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread. The delete commits in its own transaction. The full WAL
    // checkpoint then writes the emptied pages back, and VACUUM is skipped while an outer
    // transaction remains open, since SQLite cannot vacuum inside one.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `active`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Reports the DAO's converter list, which is empty, so no converter instances have to be
    // supplied.
    _typeConvertersMap.put(ChatVideoSessionDao.class, ChatVideoSessionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public ChatVideoSessionDao dao() {
    // First check without the lock for speed; the check repeated under the lock keeps two racing
    // threads from each creating a DAO.
    if (_chatVideoSessionDao != null) {
      return _chatVideoSessionDao;
    }
    synchronized (this) {
      if (_chatVideoSessionDao == null) {
        _chatVideoSessionDao = new ChatVideoSessionDao_Impl(this);
      }
      return _chatVideoSessionDao;
    }
  }

  private static final String IDENTITY_HASH = "active_1";
}

/*
 * Sets up a Room-backed SQLite database with three entity tables, `dlgInfoEntries`,
 * `vectorNInfoEntries` and `infectionInfoEntrie`. createOpenHelper builds a RoomOpenHelper
 * delegate that creates, drops and checks the shape of those tables, and hands it to the
 * configured helper factory. The invalidation tracker watches the same three tables, and
 * clearAllTables wipes them in one transaction. DAO objects are created lazily, one per database
 * instance. The three table names appear in creation, dropping, validation, tracking and clearing,
 * and must stay identical in all five places.
 */
package com.solmeto.thormobile.database.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.solmeto.thormobile.database.dao.DlgInfoEntryDao;
import com.solmeto.thormobile.database.dao.DlgInfoEntryDao_Impl;
import com.solmeto.thormobile.database.dao.InfectionInfoEntryDao;
import com.solmeto.thormobile.database.dao.InfectionInfoEntryDao_Impl;
import com.solmeto.thormobile.database.dao.VectorNInfoEntryDao;
import com.solmeto.thormobile.database.dao.VectorNInfoEntryDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MainDatabase_Impl extends MainDatabase {
  /**
   * Each DAO field starts null and is set once by its getter; volatile lets the unlocked null
   * check in the getter see a fully built object.
   */
  private volatile DlgInfoEntryDao _dlgInfoEntryDao;

  private volatile VectorNInfoEntryDao _vectorNInfoEntryDao;

  private volatile InfectionInfoEntryDao _infectionInfoEntryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 4 is passed to the delegate. The first string after the delegate must equal
    // the value inserted into room_master_table in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // TEXT columns lack NOT NULL and so accept null, while INTEGER columns are NOT NULL;
        // validateMigration expects exactly this pattern.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dlgInfoEntries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `threatType` TEXT, `timestamp` INTEGER NOT NULL, `isWhitelisted` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vectorNInfoEntries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pattern` TEXT, `risk` INTEGER NOT NULL, `count` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `infectionInfoEntrie` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `infectionGuid` TEXT, `resolution` INTEGER NOT NULL, `command` INTEGER NOT NULL, `filePath` TEXT, `fileType` INTEGER NOT NULL, `info` TEXT, `isRepairable` INTEGER NOT NULL, `name` TEXT, `processName` TEXT, `processOwner` TEXT, `scanInfo` INTEGER NOT NULL, `scanProfileType` INTEGER NOT NULL, `scanWarning` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT, `scanId` TEXT, `isRestartRequired` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, `isProcessed` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id together with INSERT OR REPLACE keeps room_master_table at a single row,
        // which is overwritten whenever the tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0627a111fff57b20966c4aa8d6e47db0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays, and createAllTables
        // later rewrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `dlgInfoEntries`");
        _db.execSQL("DROP TABLE IF EXISTS `vectorNInfoEntries`");
        _db.execSQL("DROP TABLE IF EXISTS `infectionInfoEntrie`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered; otherwise each callback runs in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and tracking is initialised before user callbacks run, so a
        // callback that queries or writes already goes through a tracked database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration steps, so triggers are removed before tables are altered.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, notNull and primary-key position; `id` has position 1,
        // and position 0 marks a column outside the key. The foreign-key and index sets below are
        // empty, so no foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsDlgInfoEntries = new HashMap<String, TableInfo.Column>(5);
        _columnsDlgInfoEntries.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDlgInfoEntries.put("domain", new TableInfo.Column("domain", "TEXT", false, 0));
        _columnsDlgInfoEntries.put("threatType", new TableInfo.Column("threatType", "TEXT", false, 0));
        _columnsDlgInfoEntries.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsDlgInfoEntries.put("isWhitelisted", new TableInfo.Column("isWhitelisted", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDlgInfoEntries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDlgInfoEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDlgInfoEntries = new TableInfo("dlgInfoEntries", _columnsDlgInfoEntries, _foreignKeysDlgInfoEntries, _indicesDlgInfoEntries);
        final TableInfo _existingDlgInfoEntries = TableInfo.read(_db, "dlgInfoEntries");
        // For example, if a migration declared `domain` NOT NULL, TableInfo.read would report
        // notNull true against the expected false. The open then fails, with both table
        // descriptions in the message.
        if (! _infoDlgInfoEntries.equals(_existingDlgInfoEntries)) {
          throw new IllegalStateException("Migration didn't properly handle dlgInfoEntries(com.solmeto.thormobile.database.entity.DlgInfoEntry).\n"
                  + " Expected:\n" + _infoDlgInfoEntries + "\n"
                  + " Found:\n" + _existingDlgInfoEntries);
        }
        final HashMap<String, TableInfo.Column> _columnsVectorNInfoEntries = new HashMap<String, TableInfo.Column>(5);
        _columnsVectorNInfoEntries.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsVectorNInfoEntries.put("pattern", new TableInfo.Column("pattern", "TEXT", false, 0));
        _columnsVectorNInfoEntries.put("risk", new TableInfo.Column("risk", "INTEGER", true, 0));
        _columnsVectorNInfoEntries.put("count", new TableInfo.Column("count", "INTEGER", true, 0));
        _columnsVectorNInfoEntries.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVectorNInfoEntries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVectorNInfoEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVectorNInfoEntries = new TableInfo("vectorNInfoEntries", _columnsVectorNInfoEntries, _foreignKeysVectorNInfoEntries, _indicesVectorNInfoEntries);
        final TableInfo _existingVectorNInfoEntries = TableInfo.read(_db, "vectorNInfoEntries");
        if (! _infoVectorNInfoEntries.equals(_existingVectorNInfoEntries)) {
          throw new IllegalStateException("Migration didn't properly handle vectorNInfoEntries(com.solmeto.thormobile.database.entity.VectorNInfoEntry).\n"
                  + " Expected:\n" + _infoVectorNInfoEntries + "\n"
                  + " Found:\n" + _existingVectorNInfoEntries);
        }
        // The capacity 21 matches the 21 columns declared in the CREATE TABLE statement for this
        // table.
        final HashMap<String, TableInfo.Column> _columnsInfectionInfoEntrie = new HashMap<String, TableInfo.Column>(21);
        _columnsInfectionInfoEntrie.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsInfectionInfoEntrie.put("infectionGuid", new TableInfo.Column("infectionGuid", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("resolution", new TableInfo.Column("resolution", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("command", new TableInfo.Column("command", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("fileType", new TableInfo.Column("fileType", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("info", new TableInfo.Column("info", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("isRepairable", new TableInfo.Column("isRepairable", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("processName", new TableInfo.Column("processName", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("processOwner", new TableInfo.Column("processOwner", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("scanInfo", new TableInfo.Column("scanInfo", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("scanProfileType", new TableInfo.Column("scanProfileType", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("scanWarning", new TableInfo.Column("scanWarning", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("scanId", new TableInfo.Column("scanId", "TEXT", false, 0));
        _columnsInfectionInfoEntrie.put("isRestartRequired", new TableInfo.Column("isRestartRequired", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("isSynced", new TableInfo.Column("isSynced", "INTEGER", true, 0));
        _columnsInfectionInfoEntrie.put("isProcessed", new TableInfo.Column("isProcessed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInfectionInfoEntrie = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInfectionInfoEntrie = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInfectionInfoEntrie = new TableInfo("infectionInfoEntrie", _columnsInfectionInfoEntrie, _foreignKeysInfectionInfoEntrie, _indicesInfectionInfoEntrie);
        final TableInfo _existingInfectionInfoEntrie = TableInfo.read(_db, "infectionInfoEntrie");
        // Any difference in column type, nullability or key position, or a missing or extra
        // column, stops the database from opening.
        if (! _infoInfectionInfoEntrie.equals(_existingInfectionInfoEntrie)) {
          throw new IllegalStateException("Migration didn't properly handle infectionInfoEntrie(com.solmeto.thormobile.database.entity.InfectionInfoEntry).\n"
                  + " Expected:\n" + _infoInfectionInfoEntrie + "\n"
                  + " Found:\n" + _existingInfectionInfoEntrie);
        }
      }

      // No work is needed after migration, because validation already ran in validateMigration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "0627a111fff57b20966c4aa8d6e47db0", "fec05d4db27359725094a71725e56051");
    // The file name comes from the configuration, and the factory in the configuration decides
    // which SQLite helper implementation is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables or views, change notifications come only from writes to the three
    // tables named below.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dlgInfoEntries","vectorNInfoEntries","infectionInfoEntrie");
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread, because the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together; if one throws, setTransactionSuccessful is skipped and
      // endTransaction rolls back every delete.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `dlgInfoEntries`");
      _db.execSQL("DELETE FROM `vectorNInfoEntries`");
      _db.execSQL("DELETE FROM `infectionInfoEntrie`");
      super.setTransactionSuccessful();
    } finally {
      // Being in finally, the transaction is always closed, even after a failed delete, before the
      // cleanup steps run.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main database file; the returned
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. This check skips it when an outer transaction
      // is still open, for example when clearAllTables was called inside another beginTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DlgInfoEntryDao dlgInfoEntryDao() {
    // Fast path without a lock once the DAO exists. The synchronized block checks again, so two
    // threads racing past the first null check still create only one instance.
    if (_dlgInfoEntryDao != null) {
      return _dlgInfoEntryDao;
    } else {
      synchronized(this) {
        if(_dlgInfoEntryDao == null) {
          _dlgInfoEntryDao = new DlgInfoEntryDao_Impl(this);
        }
        return _dlgInfoEntryDao;
      }
    }
  }

  @Override
  public VectorNInfoEntryDao vectorNInfoEntryDao() {
    // Same double-checked creation as dlgInfoEntryDao, guarded by the same lock on this database.
    if (_vectorNInfoEntryDao != null) {
      return _vectorNInfoEntryDao;
    } else {
      synchronized(this) {
        if(_vectorNInfoEntryDao == null) {
          _vectorNInfoEntryDao = new VectorNInfoEntryDao_Impl(this);
        }
        return _vectorNInfoEntryDao;
      }
    }
  }

  @Override
  public InfectionInfoEntryDao infectionInfoEntryDao() {
    // Same double-checked creation as the other DAO getters; all three share one monitor, so first
    // calls to different getters wait for each other briefly.
    if (_infectionInfoEntryDao != null) {
      return _infectionInfoEntryDao;
    } else {
      synchronized(this) {
        if(_infectionInfoEntryDao == null) {
          _infectionInfoEntryDao = new InfectionInfoEntryDao_Impl(this);
        }
        return _infectionInfoEntryDao;
      }
    }
  }
}

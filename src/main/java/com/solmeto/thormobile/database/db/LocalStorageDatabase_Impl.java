/*
 * Builds the open helper for the key/value store behind LocalStorageDatabase and hands out its
 * DAO. createOpenHelper wraps a RoomOpenHelper delegate at schema version 1. On first open it
 * creates the localStorageEntries table and Room's master table, and after a migration it checks
 * the table's shape. On each open it stores the database handle and starts the invalidation
 * tracker, which watches localStorageEntries so observers learn of changes. clearAllTables empties
 * that table, and localStorageDao lazily builds one DAO per database instance.
 */
package com.solmeto.thormobile.database.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.solmeto.thormobile.database.dao.LocalStorageEntryDao;
import com.solmeto.thormobile.database.dao.LocalStorageEntryDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class LocalStorageDatabase_Impl extends LocalStorageDatabase {
  /**
   * Volatile, so a DAO built under the lock by one thread is seen fully formed by other threads
   * that read it without the lock.
   */
  private volatile LocalStorageEntryDao _localStorageEntryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // keyName is the primary key, so a key holds at most one value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `localStorageEntries` (`keyName` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`keyName`))");
        // The master table holds a single row with id 42. RoomOpenHelper compares the hash stored
        // there with the expected identity hash passed below whenever the file is opened, to tell
        // whether the stored schema matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4db7dc270901e4a44142ccc9e85df8d3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `localStorageEntries`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored first, so the database object is usable before the invalidation
        // tracker starts and before the registered callbacks' onOpen runs.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape: keyName is TEXT NOT NULL and the sole primary-key column (position 1),
        // value is nullable TEXT outside the key, and there are no foreign keys or indices. Any
        // difference from the table on disk throws after a migration.
        final HashMap<String, TableInfo.Column> _columnsLocalStorageEntries = new HashMap<String, TableInfo.Column>(2);
        _columnsLocalStorageEntries.put("keyName", new TableInfo.Column("keyName", "TEXT", true, 1));
        _columnsLocalStorageEntries.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalStorageEntries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalStorageEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalStorageEntries = new TableInfo("localStorageEntries", _columnsLocalStorageEntries, _foreignKeysLocalStorageEntries, _indicesLocalStorageEntries);
        final TableInfo _existingLocalStorageEntries = TableInfo.read(_db, "localStorageEntries");
        if (! _infoLocalStorageEntries.equals(_existingLocalStorageEntries)) {
          throw new IllegalStateException("Migration didn't properly handle localStorageEntries(com.solmeto.thormobile.database.entity.LocalStorageEntry).\n"
                  + " Expected:\n" + _infoLocalStorageEntries + "\n"
                  + " Found:\n" + _existingLocalStorageEntries);
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "4db7dc270901e4a44142ccc9e85df8d3", "449eeec166986bebc9c5c82f0fdabc12");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory carried in the Room configuration decides which SQLite helper is used; this
    // method supplies only the name and the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "localStorageEntries");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, even though the builder allows main-thread queries for DAO calls.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `localStorageEntries`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint writes the changes back to the main file.
      // VACUUM, which SQLite rejects inside a transaction, runs only when no transaction is still
      // open, so it is skipped when this call is nested in an outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocalStorageEntryDao localStorageDao() {
    // Double-checked: the unlocked read serves the common case, and the recheck under the lock
    // keeps two threads from each building their own DAO.
    if (_localStorageEntryDao != null) {
      return _localStorageEntryDao;
    } else {
      synchronized(this) {
        if(_localStorageEntryDao == null) {
          _localStorageEntryDao = new LocalStorageEntryDao_Impl(this);
        }
        return _localStorageEntryDao;
      }
    }
  }
}

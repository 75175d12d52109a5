/*
 * Implements a key-value store over the SQLite table localStorageEntries, where each row pairs a
 * keyName with a string value. Writes run in a transaction that is committed only when the
 * statement completes. The delete reuses a shared statement acquired and released per call. Reads
 * map columns by name through the two-argument LocalStorageEntry constructor, and always close the
 * cursor and release the query.
 */
package com.solmeto.thormobile.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solmeto.thormobile.database.entity.LocalStorageEntry;

import java.util.ArrayList;
import java.util.List;

public final class LocalStorageEntryDao_Impl implements LocalStorageEntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalStorageEntry> __insertionAdapterOfLocalStorageEntry;

  private final EntityDeletionOrUpdateAdapter<LocalStorageEntry> __updateAdapterOfLocalStorageEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEntry;

  public LocalStorageEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalStorageEntry = new EntityInsertionAdapter<LocalStorageEntry>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means that if the new row violates a table constraint, insert throws and the
        // transaction rolls back with nothing written.
        return "INSERT OR ABORT INTO `localStorageEntries`(`keyName`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalStorageEntry value) {
        // Null fields bind as SQL NULL, because bindString does not accept null.
        if (value.keyName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.keyName);
        }
        if (value.value == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.value);
        }
      }
    };
    this.__updateAdapterOfLocalStorageEntry = new EntityDeletionOrUpdateAdapter<LocalStorageEntry>(__db) {
      @Override
      public String createQuery() {
        // The row is found by the entity's own keyName, and keyName is rewritten to the same
        // value. So update changes only value and can never rename a key. When no row matches,
        // nothing changes and no error is raised.
        return "UPDATE OR ABORT `localStorageEntries` SET `keyName` = ?,`value` = ? WHERE `keyName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalStorageEntry value) {
        if (value.keyName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.keyName);
        }
        if (value.value == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.value);
        }
        // The third parameter repeats keyName for the WHERE clause.
        if (value.keyName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.keyName);
        }
      }
    };
    this.__preparedStmtOfDeleteEntry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM localStorageEntries WHERE keyName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LocalStorageEntry localStorageEntry) {
    // Room throws if this blocking call runs inside a suspending transaction, and every method
    // here makes the same check first.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalStorageEntry.insert(localStorageEntry);
      // This line is skipped when insert throws, so endTransaction then rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LocalStorageEntry localStorageEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLocalStorageEntry.handle(localStorageEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntry(final String keyName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEntry.acquire();
    int _argIndex = 1;
    // A null keyName binds NULL, which matches no row, so nothing is deleted.
    if (keyName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, keyName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement for reuse even when the delete throws.
      __preparedStmtOfDeleteEntry.release(_stmt);
    }
  }

  @Override
  public LocalStorageEntry getEntry(final String keyName) {
    final String _sql = "SELECT * FROM localStorageEntries WHERE keyName = ?";
    // The second argument is the number of bound parameters, which is one here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (keyName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfKeyName = CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final LocalStorageEntry _result;
      // Only the first matching row is read. A missing key returns null, so callers must check
      // before using the value.
      if(_cursor.moveToFirst()) {
        final String _tmpKeyName;
        _tmpKeyName = _cursor.getString(_cursorIndexOfKeyName);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _result = new LocalStorageEntry(_tmpKeyName,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalStorageEntry> getAll() {
    // Entries are sorted by key name, and an empty table yields an empty list.
    final String _sql = "SELECT * FROM localStorageEntries ORDER BY keyName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfKeyName = CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final List<LocalStorageEntry> _result = new ArrayList<LocalStorageEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalStorageEntry _item;
        final String _tmpKeyName;
        _tmpKeyName = _cursor.getString(_cursorIndexOfKeyName);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _item = new LocalStorageEntry(_tmpKeyName,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

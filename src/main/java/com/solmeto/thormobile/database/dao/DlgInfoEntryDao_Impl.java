/*
 * Implements DlgInfoEntryDao over the SQLite table dlgInfoEntries using Room's runtime helpers.
 * Writes run inside a transaction that commits only if the statement finishes without throwing.
 * The two parameterized writes reuse shared compiled statements that are acquired per call and
 * released in finally. Reads bind a query, map cursor columns by name into objects, and always
 * close the cursor and release the query.
 */
package com.solmeto.thormobile.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solmeto.thormobile.database.entity.DlgInfoEntry;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;

import java.util.ArrayList;
import java.util.List;

public final class DlgInfoEntryDao_Impl implements DlgInfoEntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DlgInfoEntry> __insertionAdapterOfDlgInfoEntry;

  private final SharedSQLiteStatement __preparedStmtOfSetIsWhitelisted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlder;

  /**
   * The statements are only defined here; each is compiled on its first use.
   */
  public DlgInfoEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDlgInfoEntry = new EntityInsertionAdapter<DlgInfoEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so a new entry with id 0 leaves the id to the
        // database, while any other id is inserted as given. OR ABORT makes a conflicting row
        // throw out of insert.
        return "INSERT OR ABORT INTO `dlgInfoEntries`(`id`,`domain`,`threatType`,`timestamp`,`isWhitelisted`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DlgInfoEntry value) {
        stmt.bindLong(1, value.id);
        if (value.domain == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.domain);
        }
        if (value.threatType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.threatType);
        }
        stmt.bindLong(4, value.timestamp);
        final int _tmp;
        // The boolean is stored as 1 or 0, and getAll and getMostBlocked read any nonzero value
        // back as true.
        _tmp = value.isWhitelisted ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfSetIsWhitelisted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dlgInfoEntries SET isWhitelisted = ? WHERE domain = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM dlgInfoEntries WHERE timestamp < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DlgInfoEntry dlgInfoEntry) {
    // Room throws if this blocking call runs inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDlgInfoEntry.insert(dlgInfoEntry);
      // Without this mark, endTransaction rolls the insert back, which is exactly what happens
      // when insert throws.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setIsWhitelisted(final String domain, final boolean isWhitelisted) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the cached compiled statement unless another caller holds it. Releasing in
    // finally returns it for reuse even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetIsWhitelisted.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = isWhitelisted ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // Every row for the domain is updated. A null domain binds NULL, and "domain = NULL" matches
    // no row in SQL.
    if (domain == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, domain);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetIsWhitelisted.release(_stmt);
    }
  }

  @Override
  public void deleteOlder(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlder.acquire();
    int _argIndex = 1;
    // The comparison is strict: with timestamp 1000, a row at 999 is deleted and a row at 1000 is
    // kept.
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlder.release(_stmt);
    }
  }

  @Override
  public List<DlgInfoEntry> getAll() {
    // Rows come newest first, and the list is empty, not null, when the table has no rows.
    final String _sql = "SELECT * FROM dlgInfoEntries ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
      final int _cursorIndexOfThreatType = CursorUtil.getColumnIndexOrThrow(_cursor, "threatType");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfIsWhitelisted = CursorUtil.getColumnIndexOrThrow(_cursor, "isWhitelisted");
      final List<DlgInfoEntry> _result = new ArrayList<DlgInfoEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DlgInfoEntry _item;
        _item = new DlgInfoEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.domain = _cursor.getString(_cursorIndexOfDomain);
        _item.threatType = _cursor.getString(_cursorIndexOfThreatType);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWhitelisted);
        _item.isWhitelisted = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DlgModelAggregated getMostBlocked() {
    // Groups rows per domain and sorts the groups by row count, so the first row is the domain
    // with the most entries. For example, a.com three times and b.com once gives a.com with
    // blocksCount 3.
    final String _sql = "SELECT domain, count(domain) as blocksCount, isWhitelisted FROM dlgInfoEntries GROUP BY domain ORDER BY count(domain) DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
      final int _cursorIndexOfBlocksCount = CursorUtil.getColumnIndexOrThrow(_cursor, "blocksCount");
      final int _cursorIndexOfIsWhitelisted = CursorUtil.getColumnIndexOrThrow(_cursor, "isWhitelisted");
      final DlgModelAggregated _result;
      // Only the first group is read, and an empty table returns null rather than an empty object.
      if(_cursor.moveToFirst()) {
        _result = new DlgModelAggregated();
        _result.domain = _cursor.getString(_cursorIndexOfDomain);
        _result.blocksCount = _cursor.getInt(_cursorIndexOfBlocksCount);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWhitelisted);
        _result.isWhitelisted = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

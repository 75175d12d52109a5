/*
 * Stores VectorN detection entries in the vectorNInfoEntries table and reads them back. The
 * constructor builds an insert adapter and a shared delete statement once, bound to the given
 * database. insert and deleteAll reuse them, each inside its own transaction, while getAll runs a
 * one-off query and maps each row onto a new entry. Every method first asserts that it is not
 * running inside a suspending transaction.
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

import com.solmeto.thormobile.database.entity.VectorNInfoEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO over table vectorNInfoEntries. Each write runs in its own transaction.
 */
public final class VectorNInfoEntryDao_Impl implements VectorNInfoEntryDao {
  private final RoomDatabase __db;

  /**
   * Binds the five entry fields to the insert statement. pattern is the only column that may be
   * bound as NULL.
   */
  private final EntityInsertionAdapter<VectorNInfoEntry> __insertionAdapterOfVectorNInfoEntry;

  /**
   * One compiled DELETE statement shared across calls. acquire hands it out and release returns
   * it, so each acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VectorNInfoEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVectorNInfoEntry = new EntityInsertionAdapter<VectorNInfoEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns id 0 into NULL, so SQLite assigns a new row id.
        return "INSERT OR ABORT INTO `vectorNInfoEntries`(`id`,`pattern`,`risk`,`count`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VectorNInfoEntry value) {
        // The query turns an id of 0 into NULL, so a new entry with id 0 gets a fresh row id,
        // while a nonzero id is inserted as given.
        stmt.bindLong(1, value.id);
        if (value.pattern == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.pattern);
        }
        stmt.bindLong(3, value.risk);
        stmt.bindLong(4, value.count);
        stmt.bindLong(5, value.timestamp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vectorNInfoEntries";
        return _query;
      }
    };
  }

  @Override
  public void insert(final VectorNInfoEntry vectorNInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With INSERT OR ABORT, a nonzero id already in the table makes the statement throw. The
      // finally block then ends the transaction without committing.
      __insertionAdapterOfVectorNInfoEntry.insert(vectorNInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it goes back to the shared pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<VectorNInfoEntry> getAll() {
    // Newest entries first, as in the other history tables.
    final String _sql = "SELECT * FROM vectorNInfoEntries ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are looked up by name, so a column missing from the result throws here instead of
      // yielding misplaced values.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
      final int _cursorIndexOfRisk = CursorUtil.getColumnIndexOrThrow(_cursor, "risk");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // An empty table yields an empty list, not null.
      final List<VectorNInfoEntry> _result = new ArrayList<VectorNInfoEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VectorNInfoEntry _item;
        _item = new VectorNInfoEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // getString returns null for a NULL pattern, which mirrors the null binding on insert.
        _item.pattern = _cursor.getString(_cursorIndexOfPattern);
        _item.risk = _cursor.getInt(_cursorIndexOfRisk);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}

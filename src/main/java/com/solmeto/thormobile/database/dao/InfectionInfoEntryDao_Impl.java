/*
 * Keeps infection records in the SQLite table infectionInfoEntrie through Room and turns its rows
 * back into InfectionInfoEntry objects. The constructor prepares four reusable write statements
 * around the shared RoomDatabase: a full-row insert, a full-row update keyed by id, a resolution
 * update keyed by infectionGuid and a delete keyed by infectionGuid. Each write method acquires
 * its statement, binds values and runs it inside its own transaction, which commits only if no
 * exception escapes. Each read method binds its arguments into a pooled RoomSQLiteQuery, maps
 * every row by column name, and then closes the cursor and releases the query in a finally block.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solmeto.thormobile.database.entity.InfectionInfoEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the InfectionInfoEntryDao contract. All state is final and set once in the
 * constructor, and every method goes through __db and the four prepared statements held below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InfectionInfoEntryDao_Impl implements InfectionInfoEntryDao {
  // The database that every method reads and writes. It owns the transactions opened by the write
  // methods and the connection behind every cursor.
  private final RoomDatabase __db;

  // Writes a whole entry as a new row. Its statement text and its bind order are defined together
  // below, so a column added to one must be added to the other at the same position.
  private final EntityInsertionAdapter<InfectionInfoEntry> __insertionAdapterOfInfectionInfoEntry;

  // Rewrites every column of the row whose id matches the entry's id. A row with no match is left
  // as it is, and no error is raised.
  private final EntityDeletionOrUpdateAdapter<InfectionInfoEntry> __updateAdapterOfInfectionInfoEntry;

  // Reused statement that sets resolution on every row sharing one infectionGuid; updateResolution
  // uses it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateResolution;

  // Reused statement that removes every row sharing one infectionGuid; deleteInfection uses it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteInfection;

  // The adapters and statements are only defined here. Room's SharedSQLiteStatement compiles the
  // SQL later, when a statement is first acquired.
  public InfectionInfoEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Keeps the insert SQL and its bind step side by side. Room compiles the SQL from createQuery
    // and calls bind for each entry it inserts.
    this.__insertionAdapterOfInfectionInfoEntry = new EntityInsertionAdapter<InfectionInfoEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entry that was never given an id is
        // inserted with no key value; for an integer primary key, SQLite then assigns the next
        // rowid. OR ABORT stops the statement with an exception on a constraint violation, such as
        // a duplicate key, and insert() then rolls back.
        return "INSERT OR ABORT INTO `infectionInfoEntrie`(`id`,`infectionGuid`,`resolution`,`command`,`filePath`,`fileType`,`info`,`isRepairable`,`name`,`processName`,`processOwner`,`scanInfo`,`scanProfileType`,`scanWarning`,`status`,`timestamp`,`type`,`scanId`,`isRestartRequired`,`isSynced`,`isProcessed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfectionInfoEntry value) {
        // Parameters are numbered from 1 in the column order of the INSERT above. The id goes in
        // as a long, so an id of 0 becomes NULL through nullif.
        stmt.bindLong(1, value.id);
        // Each nullable String column gets an explicit bindNull, because bindString does not
        // accept null. A null field is stored as SQL NULL rather than as an empty string.
        if (value.infectionGuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.infectionGuid);
        }
        // Primitive int fields are widened to long. They cannot be null, so a field left unset is
        // stored as 0.
        stmt.bindLong(3, value.resolution);
        stmt.bindLong(4, value.command);
        if (value.filePath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.filePath);
        }
        stmt.bindLong(6, value.fileType);
        if (value.info == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.info);
        }
        // SQLite has no boolean type, so each boolean flag is stored as 1 for true and 0 for
        // false. The queries below test isSynced = 0 and isProcessed = 0 against this encoding.
        final int _tmp;
        _tmp = value.isRepairable ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.name);
        }
        if (value.processName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.processName);
        }
        if (value.processOwner == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.processOwner);
        }
        stmt.bindLong(12, value.scanInfo);
        stmt.bindLong(13, value.scanProfileType);
        stmt.bindLong(14, value.scanWarning);
        stmt.bindLong(15, value.status);
        // getAll and getAllByResolution sort on this timestamp value, newest first.
        stmt.bindLong(16, value.timestamp);
        if (value.type == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.type);
        }
        if (value.scanId == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.scanId);
        }
        // The three trailing flags use the same 1/0 encoding. isSynced and isProcessed drive
        // getAllUnSynced and getNotProcessedInfections.
        final int _tmp_1;
        _tmp_1 = value.isRestartRequired ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isSynced ? 1 : 0;
        stmt.bindLong(20, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isProcessed ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
      }
    };
    // Builds the full-row update. Its bind order must follow the SET list and then the WHERE key.
    this.__updateAdapterOfInfectionInfoEntry = new EntityDeletionOrUpdateAdapter<InfectionInfoEntry>(__db) {
      @Override
      public String createQuery() {
        // SET id = ? receives the same value as WHERE id = ?, so this statement never changes the
        // key, and an entry whose id matches no row updates nothing. OR ABORT makes a constraint
        // failure throw, which rolls back update().
        return "UPDATE OR ABORT `infectionInfoEntrie` SET `id` = ?,`infectionGuid` = ?,`resolution` = ?,`command` = ?,`filePath` = ?,`fileType` = ?,`info` = ?,`isRepairable` = ?,`name` = ?,`processName` = ?,`processOwner` = ?,`scanInfo` = ?,`scanProfileType` = ?,`scanWarning` = ?,`status` = ?,`timestamp` = ?,`type` = ?,`scanId` = ?,`isRestartRequired` = ?,`isSynced` = ?,`isProcessed` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfectionInfoEntry value) {
        // Parameters 1 to 21 repeat the insert binding exactly, so the two blocks must be kept in
        // the same column order.
        stmt.bindLong(1, value.id);
        if (value.infectionGuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.infectionGuid);
        }
        stmt.bindLong(3, value.resolution);
        stmt.bindLong(4, value.command);
        if (value.filePath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.filePath);
        }
        stmt.bindLong(6, value.fileType);
        if (value.info == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.info);
        }
        final int _tmp;
        _tmp = value.isRepairable ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.name);
        }
        if (value.processName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.processName);
        }
        if (value.processOwner == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.processOwner);
        }
        stmt.bindLong(12, value.scanInfo);
        stmt.bindLong(13, value.scanProfileType);
        stmt.bindLong(14, value.scanWarning);
        stmt.bindLong(15, value.status);
        stmt.bindLong(16, value.timestamp);
        if (value.type == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.type);
        }
        if (value.scanId == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.scanId);
        }
        final int _tmp_1;
        _tmp_1 = value.isRestartRequired ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isSynced ? 1 : 0;
        stmt.bindLong(20, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isProcessed ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
        // Parameter 22 is the WHERE key. For example, an entry with id 7 is written as SET id = 7
        // ... WHERE id = 7, which touches only row 7.
        stmt.bindLong(22, value.id);
      }
    };
    // Room lends this shared statement through acquire and takes it back through release. If it is
    // already in use, acquire compiles a separate one for that caller.
    this.__preparedStmtOfUpdateResolution = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Plain SQL with two parameters: the new resolution first, then the guid. It changes every
        // row with that guid, not just one.
        final String _query = "UPDATE infectionInfoEntrie SET resolution = ? WHERE infectionGuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInfection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes all rows with the given guid. When none match, nothing happens and no error is
        // raised.
        final String _query = "DELETE FROM infectionInfoEntrie WHERE infectionGuid = ?";
        return _query;
      }
    };
  }

  // Runs the insert in its own transaction. setTransactionSuccessful is reached only if insert()
  // returns. endTransaction in the finally block then commits, or rolls back when an exception
  // skipped that call, and the exception still reaches the caller.
  @Override
  public void insert(final InfectionInfoEntry infectionInfoEntry) {
    // Room's guard against blocking access from a coroutine context that belongs to a suspending
    // transaction. It throws rather than run outside that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires its shared statement, binds the entry and executes it. A failure
      // throws here and leaves the transaction unmarked.
      __insertionAdapterOfInfectionInfoEntry.insert(infectionInfoEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Uses the same transaction pattern as insert: it commits only when handle() returns normally.
  @Override
  public void update(final InfectionInfoEntry infectionInfoEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds the entry in the update adapter's order and executes it. It returns the
      // number of changed rows, which this void method discards.
      __updateAdapterOfInfectionInfoEntry.handle(infectionInfoEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Changes resolution for every row whose infectionGuid equals guid. For example,
  // updateResolution("g1", 3) runs UPDATE ... SET resolution = 3 WHERE infectionGuid = 'g1'.
  @Override
  public void updateResolution(final String guid, final int resolution) {
    __db.assertNotSuspendingTransaction();
    // acquire() hands out the shared compiled statement. It must be released after use, and the
    // finally block below does that even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateResolution.acquire();
    int _argIndex = 1;
    // resolution is bound to index 1 because it is the first ? in the SQL. Swapping the indexes
    // would compare the resolution against infectionGuid and write the guid into resolution.
    _stmt.bindLong(_argIndex, resolution);
    _argIndex = 2;
    // A null guid is bound as SQL NULL. Since NULL = NULL is not true in SQL, no row matches and
    // nothing changes.
    if (guid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, guid);
    }
    // Binding happens before the transaction starts; only the execution runs inside it.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of affected rows, which is ignored here, so callers
      // cannot tell whether the guid existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, so it is returned for reuse whether the
      // update succeeded or threw.
      __preparedStmtOfUpdateResolution.release(_stmt);
    }
  }

  // Deletes every row with the given infectionGuid in one transaction. It uses the same acquire,
  // bind, execute and release order as updateResolution.
  @Override
  public void deleteInfection(final String infectionGuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInfection.acquire();
    int _argIndex = 1;
    // As in updateResolution, a null guid binds NULL and matches no row, so the call deletes
    // nothing.
    if (infectionGuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, infectionGuid);
    }
    __db.beginTransaction();
    try {
      // The row count is discarded, so deleting a guid that is not stored is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in the finally block keeps the shared statement usable for the next call, even
      // after a failed delete.
      __preparedStmtOfDeleteInfection.release(_stmt);
    }
  }

  // Returns every entry, newest timestamp first. An empty table gives an empty list, never null.
  @Override
  public List<InfectionInfoEntry> getAll() {
    final String _sql = "SELECT * FROM infectionInfoEntrie ORDER BY timestamp DESC";
    // Takes a pooled query object with zero arguments. It goes back to the pool through release()
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query on the database without opening a transaction. The cursor must be closed,
    // which the finally block does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are found by name, so the order in which SELECT * returns them does not matter. A
      // column missing from the table makes getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfectionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "infectionGuid");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "command");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfIsRepairable = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepairable");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProcessName = CursorUtil.getColumnIndexOrThrow(_cursor, "processName");
      final int _cursorIndexOfProcessOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "processOwner");
      final int _cursorIndexOfScanInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "scanInfo");
      final int _cursorIndexOfScanProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "scanProfileType");
      final int _cursorIndexOfScanWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "scanWarning");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "scanId");
      final int _cursorIndexOfIsRestartRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestartRequired");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfIsProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "isProcessed");
      // getCount sizes the list to the row count up front, so adding each entry does not grow the
      // list.
      final List<InfectionInfoEntry> _result = new ArrayList<InfectionInfoEntry>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once. The loop body
      // never runs on an empty result.
      while(_cursor.moveToNext()) {
        final InfectionInfoEntry _item;
        _item = new InfectionInfoEntry();
        // Each row becomes a fresh InfectionInfoEntry. String columns come back as null where NULL
        // was stored, which mirrors the bindNull calls on the write side.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.infectionGuid = _cursor.getString(_cursorIndexOfInfectionGuid);
        _item.resolution = _cursor.getInt(_cursorIndexOfResolution);
        _item.command = _cursor.getInt(_cursorIndexOfCommand);
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.info = _cursor.getString(_cursorIndexOfInfo);
        // Flags are decoded as value != 0, so a stored 1 reads as true and 0 reads as false.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairable);
        _item.isRepairable = _tmp != 0;
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.processName = _cursor.getString(_cursorIndexOfProcessName);
        _item.processOwner = _cursor.getString(_cursorIndexOfProcessOwner);
        _item.scanInfo = _cursor.getInt(_cursorIndexOfScanInfo);
        _item.scanProfileType = _cursor.getInt(_cursorIndexOfScanProfileType);
        _item.scanWarning = _cursor.getInt(_cursorIndexOfScanWarning);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        // timestamp is read with getLong to match the long it was written as.
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.scanId = _cursor.getString(_cursorIndexOfScanId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRestartRequired);
        _item.isRestartRequired = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSynced);
        _item.isSynced = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsProcessed);
        _item.isProcessed = _tmp_3 != 0;
        _result.add(_item);
      }
      // The list keeps the cursor's order, which the ORDER BY sets to newest first. Rows with
      // equal timestamps have no fixed order among themselves.
      return _result;
    } finally {
      // The cursor is closed before the query is released, on both the normal path and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns entries whose resolution is any of the given values, newest first. The SQL is built on
  // each call because the number of placeholders equals resolutions.length.
  @Override
  public List<InfectionInfoEntry> getAllByResolution(final int[] resolutions) {
    // The statement text is assembled in three pieces around the placeholder list.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM infectionInfoEntrie WHERE resolution in (");
    // A null array throws NullPointerException here, before any database work. An empty array
    // appends no placeholders and gives "in ()", which SQLite treats as matching nothing, so the
    // result is an empty list.
    final int _inputSize = resolutions.length;
    // Appends one ? per element, separated by commas. For example, resolutions {2, 5} gives "...
    // resolution in (?,?) ORDER BY timestamp DESC".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY timestamp DESC");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the array length, since no other ? appears in the SQL. The pooled
    // query is sized from this count.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Values are bound in array order to parameters 1 through n; with {2, 5}, 2 goes to index 1
    // and 5 to index 2. A value repeated in the array is bound twice, but a matching row still
    // appears only once.
    for (int _item : resolutions) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The guard runs after binding but before the query executes, as in every read method here.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfectionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "infectionGuid");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "command");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfIsRepairable = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepairable");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProcessName = CursorUtil.getColumnIndexOrThrow(_cursor, "processName");
      final int _cursorIndexOfProcessOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "processOwner");
      final int _cursorIndexOfScanInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "scanInfo");
      final int _cursorIndexOfScanProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "scanProfileType");
      final int _cursorIndexOfScanWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "scanWarning");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "scanId");
      final int _cursorIndexOfIsRestartRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestartRequired");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfIsProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "isProcessed");
      // Rows are mapped exactly as in getAll; only the selection and the bound arguments differ.
      final List<InfectionInfoEntry> _result = new ArrayList<InfectionInfoEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InfectionInfoEntry _item_1;
        _item_1 = new InfectionInfoEntry();
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        _item_1.infectionGuid = _cursor.getString(_cursorIndexOfInfectionGuid);
        _item_1.resolution = _cursor.getInt(_cursorIndexOfResolution);
        _item_1.command = _cursor.getInt(_cursorIndexOfCommand);
        _item_1.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item_1.fileType = _cursor.getInt(_cursorIndexOfFileType);
        _item_1.info = _cursor.getString(_cursorIndexOfInfo);
        // Flags use the same 1/0 decoding as in getAll.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairable);
        _item_1.isRepairable = _tmp != 0;
        _item_1.name = _cursor.getString(_cursorIndexOfName);
        _item_1.processName = _cursor.getString(_cursorIndexOfProcessName);
        _item_1.processOwner = _cursor.getString(_cursorIndexOfProcessOwner);
        _item_1.scanInfo = _cursor.getInt(_cursorIndexOfScanInfo);
        _item_1.scanProfileType = _cursor.getInt(_cursorIndexOfScanProfileType);
        _item_1.scanWarning = _cursor.getInt(_cursorIndexOfScanWarning);
        _item_1.status = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item_1.type = _cursor.getString(_cursorIndexOfType);
        _item_1.scanId = _cursor.getString(_cursorIndexOfScanId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRestartRequired);
        _item_1.isRestartRequired = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSynced);
        _item_1.isSynced = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsProcessed);
        _item_1.isProcessed = _tmp_3 != 0;
        _result.add(_item_1);
      }
      // The order comes from ORDER BY timestamp DESC, as in getAll.
      return _result;
    } finally {
      // Cleanup follows the same order as the other readers: the cursor first, then the pooled
      // query.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every entry stored with exactly this file path, in no fixed order. Several entries may
  // share one path.
  @Override
  public List<InfectionInfoEntry> getAllByFilePath(final String filePath) {
    final String _sql = "SELECT * FROM infectionInfoEntrie WHERE filePath = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path binds NULL, and filePath = NULL matches no row, even one whose filePath is NULL,
    // so the result is an empty list.
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    __db.assertNotSuspendingTransaction();
    // Reads without a transaction, like the other queries here.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfectionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "infectionGuid");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "command");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfIsRepairable = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepairable");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProcessName = CursorUtil.getColumnIndexOrThrow(_cursor, "processName");
      final int _cursorIndexOfProcessOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "processOwner");
      final int _cursorIndexOfScanInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "scanInfo");
      final int _cursorIndexOfScanProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "scanProfileType");
      final int _cursorIndexOfScanWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "scanWarning");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "scanId");
      final int _cursorIndexOfIsRestartRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestartRequired");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfIsProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "isProcessed");
      // Uses the same column lookup and row mapping as getAll, applied only to the matching rows.
      final List<InfectionInfoEntry> _result = new ArrayList<InfectionInfoEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InfectionInfoEntry _item;
        _item = new InfectionInfoEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.infectionGuid = _cursor.getString(_cursorIndexOfInfectionGuid);
        _item.resolution = _cursor.getInt(_cursorIndexOfResolution);
        _item.command = _cursor.getInt(_cursorIndexOfCommand);
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.info = _cursor.getString(_cursorIndexOfInfo);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairable);
        _item.isRepairable = _tmp != 0;
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.processName = _cursor.getString(_cursorIndexOfProcessName);
        _item.processOwner = _cursor.getString(_cursorIndexOfProcessOwner);
        _item.scanInfo = _cursor.getInt(_cursorIndexOfScanInfo);
        _item.scanProfileType = _cursor.getInt(_cursorIndexOfScanProfileType);
        _item.scanWarning = _cursor.getInt(_cursorIndexOfScanWarning);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.scanId = _cursor.getString(_cursorIndexOfScanId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRestartRequired);
        _item.isRestartRequired = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSynced);
        _item.isSynced = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsProcessed);
        _item.isProcessed = _tmp_3 != 0;
        _result.add(_item);
      }
      // The list is empty when no row has that path; the method never returns null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every entry whose isSynced column is 0, which means every entry written with isSynced
  // false, in no fixed order.
  @Override
  public List<InfectionInfoEntry> getAllUnSynced() {
    // The literal 0 is part of the SQL, so the pooled query below takes no arguments.
    final String _sql = "SELECT * FROM infectionInfoEntrie WHERE isSynced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfectionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "infectionGuid");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "command");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfIsRepairable = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepairable");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProcessName = CursorUtil.getColumnIndexOrThrow(_cursor, "processName");
      final int _cursorIndexOfProcessOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "processOwner");
      final int _cursorIndexOfScanInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "scanInfo");
      final int _cursorIndexOfScanProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "scanProfileType");
      final int _cursorIndexOfScanWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "scanWarning");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "scanId");
      final int _cursorIndexOfIsRestartRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestartRequired");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfIsProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "isProcessed");
      // Each returned entry has isSynced false, because only rows holding 0 are selected and 0
      // decodes to false.
      final List<InfectionInfoEntry> _result = new ArrayList<InfectionInfoEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InfectionInfoEntry _item;
        _item = new InfectionInfoEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.infectionGuid = _cursor.getString(_cursorIndexOfInfectionGuid);
        _item.resolution = _cursor.getInt(_cursorIndexOfResolution);
        _item.command = _cursor.getInt(_cursorIndexOfCommand);
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.info = _cursor.getString(_cursorIndexOfInfo);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairable);
        _item.isRepairable = _tmp != 0;
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.processName = _cursor.getString(_cursorIndexOfProcessName);
        _item.processOwner = _cursor.getString(_cursorIndexOfProcessOwner);
        _item.scanInfo = _cursor.getInt(_cursorIndexOfScanInfo);
        _item.scanProfileType = _cursor.getInt(_cursorIndexOfScanProfileType);
        _item.scanWarning = _cursor.getInt(_cursorIndexOfScanWarning);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.scanId = _cursor.getString(_cursorIndexOfScanId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRestartRequired);
        _item.isRestartRequired = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSynced);
        _item.isSynced = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsProcessed);
        _item.isProcessed = _tmp_3 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the entry with the given infectionGuid, or null when no row has it.
  @Override
  public InfectionInfoEntry getByGuid(final String guid) {
    // There is no ORDER BY, so if several rows share the guid, SQLite decides which one comes
    // first.
    final String _sql = "SELECT * FROM infectionInfoEntrie WHERE infectionGuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null guid binds NULL and matches no row, so the method returns null.
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfectionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "infectionGuid");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "command");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfIsRepairable = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepairable");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProcessName = CursorUtil.getColumnIndexOrThrow(_cursor, "processName");
      final int _cursorIndexOfProcessOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "processOwner");
      final int _cursorIndexOfScanInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "scanInfo");
      final int _cursorIndexOfScanProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "scanProfileType");
      final int _cursorIndexOfScanWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "scanWarning");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "scanId");
      final int _cursorIndexOfIsRestartRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestartRequired");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfIsProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "isProcessed");
      final InfectionInfoEntry _result;
      // moveToFirst is false on an empty result, which leads to the null branch. Only the first
      // row is mapped, and any further matching rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new InfectionInfoEntry();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.infectionGuid = _cursor.getString(_cursorIndexOfInfectionGuid);
        _result.resolution = _cursor.getInt(_cursorIndexOfResolution);
        _result.command = _cursor.getInt(_cursorIndexOfCommand);
        _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.fileType = _cursor.getInt(_cursorIndexOfFileType);
        _result.info = _cursor.getString(_cursorIndexOfInfo);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairable);
        _result.isRepairable = _tmp != 0;
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.processName = _cursor.getString(_cursorIndexOfProcessName);
        _result.processOwner = _cursor.getString(_cursorIndexOfProcessOwner);
        _result.scanInfo = _cursor.getInt(_cursorIndexOfScanInfo);
        _result.scanProfileType = _cursor.getInt(_cursorIndexOfScanProfileType);
        _result.scanWarning = _cursor.getInt(_cursorIndexOfScanWarning);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.type = _cursor.getString(_cursorIndexOfType);
        _result.scanId = _cursor.getString(_cursorIndexOfScanId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRestartRequired);
        _result.isRestartRequired = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSynced);
        _result.isSynced = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsProcessed);
        _result.isProcessed = _tmp_3 != 0;
      } else {
        _result = null;
      }
      // Callers must check for null before using the result.
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, including when no row matched.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every entry whose isProcessed flag was stored as false, in no fixed order.
  @Override
  public List<InfectionInfoEntry> getNotProcessedInfections() {
    // Filters on the stored 0 for false; rows written with isProcessed true hold 1 and are left
    // out.
    final String _sql = "SELECT * FROM infectionInfoEntrie WHERE isProcessed = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfectionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "infectionGuid");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfCommand = CursorUtil.getColumnIndexOrThrow(_cursor, "command");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfIsRepairable = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepairable");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfProcessName = CursorUtil.getColumnIndexOrThrow(_cursor, "processName");
      final int _cursorIndexOfProcessOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "processOwner");
      final int _cursorIndexOfScanInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "scanInfo");
      final int _cursorIndexOfScanProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "scanProfileType");
      final int _cursorIndexOfScanWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "scanWarning");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "scanId");
      final int _cursorIndexOfIsRestartRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "isRestartRequired");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfIsProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "isProcessed");
      // Rows are mapped as in the other list queries, so each returned entry has isProcessed
      // false.
      final List<InfectionInfoEntry> _result = new ArrayList<InfectionInfoEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InfectionInfoEntry _item;
        _item = new InfectionInfoEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.infectionGuid = _cursor.getString(_cursorIndexOfInfectionGuid);
        _item.resolution = _cursor.getInt(_cursorIndexOfResolution);
        _item.command = _cursor.getInt(_cursorIndexOfCommand);
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.info = _cursor.getString(_cursorIndexOfInfo);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairable);
        _item.isRepairable = _tmp != 0;
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.processName = _cursor.getString(_cursorIndexOfProcessName);
        _item.processOwner = _cursor.getString(_cursorIndexOfProcessOwner);
        _item.scanInfo = _cursor.getInt(_cursorIndexOfScanInfo);
        _item.scanProfileType = _cursor.getInt(_cursorIndexOfScanProfileType);
        _item.scanWarning = _cursor.getInt(_cursorIndexOfScanWarning);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.scanId = _cursor.getString(_cursorIndexOfScanId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRestartRequired);
        _item.isRestartRequired = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSynced);
        _item.isSynced = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsProcessed);
        _item.isProcessed = _tmp_3 != 0;
        _result.add(_item);
      }
      // The list is empty when every entry is marked processed or the table is empty.
      return _result;
    } finally {
      // Uses the same cleanup as the other readers, so a mapping failure still frees the cursor
      // and the pooled query.
      _cursor.close();
      _statement.release();
    }
  }
}

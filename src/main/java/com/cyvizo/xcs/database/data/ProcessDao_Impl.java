/*
 * Stores and loads ProcessInfo records in the SQLite table t_process_task through Room, one table
 * row per record. Writes go either through an insert-or-replace adapter that binds all 23 columns,
 * or through eight fixed DELETE/UPDATE statements; the constructor prepares these once and each
 * write runs in its own transaction. Reads borrow a pooled RoomSQLiteQuery, bind at most one
 * argument, find every column index by name, and copy each row field by field into a new
 * ProcessInfo, keeping NULL text as null and turning 0/1 integers into booleans. List queries sort
 * by updatedAt, newest first, and the two minimized lookups return the newest-created row whose
 * isMinimized is 1. Each instance method calls assertNotSuspendingTransaction before it touches
 * the database.
 */
package com.cyvizo.xcs.database.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cyvizo.xcs.database.dao.ProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ProcessDao on top of the one RoomDatabase given to the constructor. The fields below
 * hold the SQL text of every write, fixed for the life of the instance, so repeated calls can
 * reuse a compiled statement instead of preparing the SQL again. Reads keep nothing on the
 * instance: each call borrows its query object and returns it before it ends. Every method here
 * blocks the calling thread until SQLite has finished.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProcessDao_Impl implements ProcessDao {
  // Database that every read and write goes through. Each write method opens and ends its
  // transaction here, and each read passes it to DBUtil.query to get its cursor.
  private final RoomDatabase __db;

  // Writes a complete ProcessInfo row, all 23 columns, and is used only by save. Because its SQL
  // is INSERT OR REPLACE, saving a record whose key already exists overwrites that row rather than
  // failing.
  private final EntityInsertionAdapter<ProcessInfo> __insertionAdapterOfProcessInfo;

  // Deletes by id. A null id is bound as SQL NULL, and because NULL = NULL is never true in SQL,
  // that call matches no row and removes nothing.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Has no WHERE clause, so running it removes every row in t_process_task. It is used only by
  // deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Deletes by orderId, so a single call can remove several rows at once when more than one task
  // shares an order.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrderId;

  // Changes currentStatus and updatedAt together in one statement, so a status change also moves
  // the row forward in every list sorted by updatedAt.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Overwrites timeUse, totalTime and updatedAt for a single id in one statement; the new values
  // replace the old ones and are not added to them.
  private final SharedSQLiteStatement __preparedStmtOfUpdateTime;

  // Sets isMinimized to the literal 1 on every row that has the given orderId and stamps their
  // updatedAt. The flag is fixed in the SQL, not bound.
  private final SharedSQLiteStatement __preparedStmtOfMinimizeTaskByOrderId;

  // Sets isMinimized back to 0 for one id. It stamps updatedAt even when the row was not flagged,
  // because the WHERE clause tests only the id.
  private final SharedSQLiteStatement __preparedStmtOfClearMinimizedStatus;

  // Sets isMinimized to 0 on every row that is currently flagged. Rows that were already 0 fail
  // the WHERE test, so their updatedAt is left unchanged.
  private final SharedSQLiteStatement __preparedStmtOfClearAllMinimizedStatus;

  // Sets up the insert adapter and all eight update/delete statements. Only the SQL text is fixed
  // here: Room calls createQuery when a statement is first acquired, so the constructor itself
  // runs no SQL. The RoomDatabase passed in is used by every later call.
  public ProcessDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // This adapter pairs the column list in createQuery with bind, which fills those columns from
    // a ProcessInfo. The two must stay in step.
    this.__insertionAdapterOfProcessInfo = new EntityInsertionAdapter<ProcessInfo>(__db) {
      @Override
      public String createQuery() {
        // On a primary-key or unique conflict, SQLite's OR REPLACE deletes the existing row and
        // then inserts this one, so save works as an upsert. Placeholder positions 1 to 23 follow
        // the column list in order, and bind must use exactly those positions. Adding a column
        // means changing this list, the placeholder count, bind, and the read blocks in every
        // query method.
        return "INSERT OR REPLACE INTO `t_process_task` (`id`,`currentStatus`,`fileName`,`deviceName`,`totalTime`,`snCode`,`cannotReconnect`,`finishTime`,`extInstanceId`,`manualSet`,`processingMode`,`processStartPoint`,`projectId`,`hasLaserElement`,`taskType`,`orderId`,`sideId`,`orderJsonData`,`isMinimized`,`timeUse`,`countTime`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 23 placeholders from the record in column-list order. Index 1 is id and index 23
      // is updatedAt. The comparison order is what keeps each value in its own column: binding one
      // string getter to another string's index would compile and store the data in the wrong
      // columns without any error.
      @Override
      public void bind(SupportSQLiteStatement stmt, ProcessInfo value) {
        // Each nullable text getter gets its own null check, because the statement needs an
        // explicit bindNull. A null id is stored as SQL NULL, and such a row can never be found
        // again with the id = ? queries below.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCurrentStatus() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCurrentStatus());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceName());
        }
        // totalTime is a primitive double and is bound directly with no null branch. The same
        // holds for projectId, timeUse, createdAt and updatedAt, which always store a number.
        stmt.bindDouble(5, value.getTotalTime());
        if (value.getSnCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSnCode());
        }
        final int _tmp;
        // SQLite has no boolean type, so cannotReconnect is stored as the integer 1 or 0. On
        // reading, the query methods treat any nonzero value as true. manualSet, hasLaserElement,
        // isMinimized and countTime use the same 1/0 scheme.
        _tmp = value.getCannotReconnect() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getFinishTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFinishTime());
        }
        if (value.getExtInstanceId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getExtInstanceId());
        }
        final int _tmp_1;
        _tmp_1 = value.getManualSet() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        if (value.getProcessingMode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getProcessingMode());
        }
        if (value.getProcessStartPoint() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getProcessStartPoint());
        }
        // projectId is a long bound straight into position 13. Since no null path exists, a record
        // with no project still writes whatever number the getter returns.
        stmt.bindLong(13, value.getProjectId());
        final int _tmp_2;
        _tmp_2 = value.getHasLaserElement() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
        if (value.getTaskType() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTaskType());
        }
        if (value.getOrderId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getOrderId());
        }
        if (value.getSideId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getSideId());
        }
        if (value.getOrderJsonData() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getOrderJsonData());
        }
        final int _tmp_3;
        // isMinimized must be exactly 1 for getMinimizedTask and getMinimizedTaskByInstanceId to
        // match, since they filter on isMinimized = 1. Binding only 1 or 0 here meets that
        // condition.
        _tmp_3 = value.isMinimized() ? 1 : 0;
        stmt.bindLong(19, _tmp_3);
        stmt.bindDouble(20, value.getTimeUse());
        final int _tmp_4;
        _tmp_4 = value.getCountTime() ? 1 : 0;
        stmt.bindLong(21, _tmp_4);
        // createdAt and updatedAt are written exactly as the caller set them; save never stamps
        // the time itself. getMinimizedTask sorts by createdAt and the list queries sort by
        // updatedAt, so callers must fill these for that ordering to mean anything.
        stmt.bindLong(22, value.getCreatedAt());
        stmt.bindLong(23, value.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is the id, bound by delete at index 1.
        final String _query = "DELETE FROM t_process_task WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM t_process_task";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the orderId; every row with that orderId is removed in the one
        // statement.
        final String _query = "DELETE FROM t_process_task WHERE orderId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders in order: 1 is currentStatus, 2 is updatedAt, 3 is id. This is not the
        // order of updateStatus's parameters (id, status, updatedAt), so that method binds by
        // position in this SQL.
        final String _query = "UPDATE t_process_task SET currentStatus = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Four placeholders: 1 timeUse, 2 totalTime, 3 updatedAt, 4 id. updateTime binds them in
        // this order.
        final String _query = "UPDATE t_process_task SET timeUse = ?, totalTime = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMinimizeTaskByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only updatedAt (1) and orderId (2) are bound, because the flag value 1 is written into
        // the SQL.
        final String _query = "UPDATE t_process_task SET isMinimized = 1, updatedAt = ? WHERE orderId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearMinimizedStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Binds updatedAt at 1 and id at 2; the 0 is literal. A row that was already 0 still gets
        // the new updatedAt.
        final String _query = "UPDATE t_process_task SET isMinimized = 0, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllMinimizedStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The one placeholder is updatedAt. The WHERE isMinimized = 1 test limits both the flag
        // change and the timestamp to rows that were flagged.
        final String _query = "UPDATE t_process_task SET isMinimized = 0, updatedAt = ? WHERE isMinimized = 1";
        return _query;
      }
    };
  }

  // Inserts or replaces a single row and returns the rowid SQLite gives to the row just written.
  // When an old row is replaced, that row is deleted first and the new row gets its own rowid, so
  // callers should not expect the previous rowid to come back.
  @Override
  public long save(final ProcessInfo processInfo) {
    // Room rejects blocking DAO calls made on a thread that is inside a suspending transaction;
    // this check makes such a call fail at once with an exception instead of waiting.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfProcessInfo.insertAndReturnId(processInfo);
      // The transaction is marked successful only after the insert returns. If insertAndReturnId
      // throws, this line is skipped and the endTransaction in the finally block rolls the write
      // back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // This runs on both paths. It commits when setTransactionSuccessful ran and rolls back
      // otherwise, so the transaction is never left open.
      __db.endTransaction();
    }
  }

  // Returns the number of rows removed. A missing id gives 0, and so does a null id, since the SQL
  // comparison against NULL never matches.
  @Override
  public int delete(final String id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the shared compiled statement when no other call is using it, and a new
    // one when it is busy. Each acquire is paired with the release in the finally block.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // SQLite placeholder indexes start at 1. Every call rebinds each placeholder it uses before it
    // executes.
    int _argIndex = 1;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    // The transaction starts after binding, since binding only changes the statement object and
    // does not touch the database.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns how many rows the DELETE changed, and that count becomes the
      // method's result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction has ended, so the next caller can take the
      // shared statement again. Without the release, every later delete would have to build a new
      // statement.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Removes every row and returns how many there were: a table with 5 rows gives 5, and an empty
  // table gives 0. It has no parameters, so nothing is bound.
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Removes every task with the given orderId and returns the count. For example, three rows with
  // orderId "A" mean deleteByOrderId("A") returns 3 and leaves none of them. A null orderId
  // removes nothing, so rows whose orderId is NULL cannot be deleted this way.
  @Override
  public int deleteByOrderId(final String orderId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    if (orderId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  // Sets the status and the update time of one row and returns the number of rows changed: 0 means
  // no row had that id. The bind order below follows the SQL placeholders, not the parameter list.
  @Override
  public int updateStatus(final String id, final String status, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    // The status goes in position 1 because currentStatus is the first SET target. A null status
    // stores SQL NULL, and getByStatus can never find such a row.
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    // The timestamp is taken from the caller as given. For example, passing updatedAt = 2000 for a
    // row whose updatedAt was 1000 moves that row ahead of every row stamped between 1000 and 2000
    // in the sorted lists.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 3;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  // Replaces both time values and the timestamp of one row. SET overwrites, so callers pass the
  // new totals. For example, updateTime(id, 30.0, 120.0, t) leaves timeUse = 30.0 and totalTime =
  // 120.0 whatever the row held before. Returns 0 when no row has that id.
  @Override
  public int updateTime(final String id, final double timeUse, final double totalTime,
      final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTime.acquire();
    int _argIndex = 1;
    // Both times are doubles with no null check, so they are always stored as numbers.
    _stmt.bindDouble(_argIndex, timeUse);
    _argIndex = 2;
    _stmt.bindDouble(_argIndex, totalTime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 4;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTime.release(_stmt);
    }
  }

  // Flags every row of the order as minimized and returns how many rows were flagged. If an order
  // has two rows, both get isMinimized = 1 and the same updatedAt, and the method returns 2;
  // getMinimizedTask then picks whichever of them has the larger createdAt.
  @Override
  public int minimizeTaskByOrderId(final String orderId, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMinimizeTaskByOrderId.acquire();
    int _argIndex = 1;
    // updatedAt is bound first because it is the only placeholder in the SET clause; orderId goes
    // in position 2.
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 2;
    if (orderId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMinimizeTaskByOrderId.release(_stmt);
    }
  }

  // Clears the minimized flag on one row and returns 1 when the row exists and 0 otherwise. Rows
  // that share its orderId keep their own flags, so this undoes only part of what
  // minimizeTaskByOrderId did when that order had several rows.
  @Override
  public int clearMinimizedStatus(final String id, final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearMinimizedStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, updatedAt);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearMinimizedStatus.release(_stmt);
    }
  }

  // Clears the flag on every minimized row and returns how many there were. For example, with 2 of
  // 5 rows flagged it returns 2, and only those two get the new updatedAt; after it returns, both
  // getMinimizedTask lookups give null until some row is flagged again.
  @Override
  public int clearAllMinimizedStatus(final long updatedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllMinimizedStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, updatedAt);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllMinimizedStatus.release(_stmt);
    }
  }

  // Looks up one task by id and returns null when none matches. If more than one row has the id,
  // the query has no ORDER BY, so which row comes first is not fixed.
  @Override
  public ProcessInfo getById(final String id) {
    final String _sql = "SELECT * FROM t_process_task WHERE id = ?";
    // The second argument is the number of placeholders. Room gives back a pooled query object of
    // at least that size, and it has to be released in the finally block so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As with the writes, a null id becomes SQL NULL, and since NULL never equals NULL,
    // getById(null) always returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil.query not to copy the cursor, so the result is read straight
    // from the live cursor. null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name, so the order of columns in SELECT * does not matter.
      // If any of the 23 names is missing from the table, getColumnIndexOrThrow throws before any
      // row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final ProcessInfo _result;
      // moveToFirst returns false on an empty result, and that is the only path that produces a
      // null return.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        // Each text column is checked with isNull before getString, so SQL NULL comes back as a
        // Java null rather than some other value. The remaining String fields are read the same
        // way.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        // getDouble has no null path. A NULL stored in totalTime is read as 0.0, because an
        // Android cursor returns zero for NULL numeric reads, and the primitive field cannot tell
        // it apart from a real 0.0.
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        // Any nonzero integer is read as true. Stored 1 gives true, 0 gives false, and a stray 2
        // would also give true even though save only ever writes 1 or 0.
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        // projectId is read with getLong to match the bindLong used when the row was saved. A NULL
        // here would come back as 0.
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // The constructor arguments are positional and must follow ProcessInfo's parameter order.
        // Swapping two String arguments, such as fileName and deviceName, would compile and then
        // mix up those fields without any error.
        _result = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first, then the query object goes back to Room's pool. Both happen on
      // every path, including when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every task, newest updatedAt first; an empty table gives an empty list, never null.
  // Rows with equal updatedAt come back in an order SQLite does not fix. The whole table is read
  // into memory at once.
  @Override
  public List<ProcessInfo> getAll() {
    final String _sql = "SELECT * FROM t_process_task ORDER BY updatedAt DESC";
    // The argument count is 0, since this query has no placeholders and nothing is bound before it
    // runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // The list is sized from getCount, so it does not have to grow while rows are added. For
      // example, 40 rows give an initial capacity of 40.
      final List<ProcessInfo> _result = new ArrayList<ProcessInfo>(_cursor.getCount());
      // A new cursor sits before the first row, so moveToNext lands on row one on its first call
      // and the loop visits each row once, ending when it returns false. With no rows the loop
      // body never runs.
      while (_cursor.moveToNext()) {
        final ProcessInfo _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        // The boolean read repeats the rule from bind in reverse: 0 becomes false and anything
        // else becomes true. The same rule applies to manualSet, hasLaserElement, isMinimized and
        // countTime further down.
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // Each row becomes its own ProcessInfo, and nothing in the list shares state with the
        // cursor, so the list stays usable after the cursor is closed in the finally block.
        _item = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the tasks whose currentStatus equals status exactly, newest updatedAt first. The
  // comparison is SQLite's default one, which is case-sensitive for text. A null status gives an
  // empty list even when some rows have NULL status, because = never matches NULL.
  @Override
  public List<ProcessInfo> getByStatus(final String status) {
    final String _sql = "SELECT * FROM t_process_task WHERE currentStatus = ? ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    // The check runs only after binding, because binding writes into the pooled query object and
    // not into the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // The capacity comes from the filtered cursor, so it equals the number of tasks that matched
      // the status.
      final List<ProcessInfo> _result = new ArrayList<ProcessInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProcessInfo _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        // timeUse and totalTime are doubles in the row; reading them with getDouble keeps any
        // fraction, so 12.5 comes back as 12.5.
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // Every column from the row, the filter column included, is passed to the constructor; the
        // status is read back from the row, not copied from the argument.
        _item = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the tasks for one exact deviceName, newest updatedAt first. A null name matches
  // nothing and gives an empty list rather than the rows whose deviceName is NULL.
  @Override
  public List<ProcessInfo> getByDeviceName(final String deviceName) {
    final String _sql = "SELECT * FROM t_process_task WHERE deviceName = ? ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceName);
    }
    // As in every read, the suspending-transaction check comes before the cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // An empty result still gives a usable empty list, sized from a count of 0.
      final List<ProcessInfo> _result = new ArrayList<ProcessInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProcessInfo _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // The new item is built only after all 23 columns of this row have been read, so a failure
        // while reading one column adds nothing to the list.
        _item = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the tasks whose snCode matches exactly, newest updatedAt first. As with the other
  // filters, a null argument finds nothing.
  @Override
  public List<ProcessInfo> getBySnCode(final String snCode) {
    final String _sql = "SELECT * FROM t_process_task WHERE snCode = ? ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (snCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, snCode);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied, so it must stay open until the loop has finished, and the finally
    // block closes it only after the list has been built.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // The list holds every task with that snCode; the query has no LIMIT, so all matches are
      // returned.
      final List<ProcessInfo> _result = new ArrayList<ProcessInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProcessInfo _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every task in the order, newest updatedAt first. Together with deleteByOrderId and
  // minimizeTaskByOrderId it treats orderId as a group key that can cover several rows.
  @Override
  public List<ProcessInfo> getByOrderId(final String orderId) {
    final String _sql = "SELECT * FROM t_process_task WHERE orderId = ? ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (orderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderId);
    }
    // Binding uses the same null rule as the other filters, so getByOrderId(null) returns an empty
    // list.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // The result can have any number of entries: 0 when the order is unknown, and one per row
      // when several tasks share the orderId.
      final List<ProcessInfo> _result = new ArrayList<ProcessInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProcessInfo _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // The items go into the list in the cursor's order, which is the updatedAt DESC order from
        // the SQL.
        _item = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the minimized task with the largest createdAt, or null when no row has isMinimized =
  // 1. Because it sorts by createdAt and not by updatedAt, flagging an older task again does not
  // make it the newest. If two flagged rows have the same createdAt, which one comes back is not
  // fixed.
  @Override
  public ProcessInfo getMinimizedTask() {
    // LIMIT 1 has SQLite return at most one row, so only the first row needs converting.
    final String _sql = "SELECT * FROM t_process_task WHERE isMinimized = 1 ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final ProcessInfo _result;
      // With LIMIT 1, moveToFirst is the only row step needed. It returns false when nothing is
      // flagged, and that gives the null result.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        // Every row this query can return was filtered on isMinimized = 1, so this field always
        // comes out true here.
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // The single flagged row found is returned as a new ProcessInfo; the row in the table is
        // not changed by reading it.
        _result = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like getMinimizedTask but limited to one extInstanceId. Rows with a NULL extInstanceId never
  // match, even when null is passed, so such a row can only be found through getMinimizedTask.
  // Returns null when no flagged row matches.
  @Override
  public ProcessInfo getMinimizedTaskByInstanceId(final String extInstanceId) {
    final String _sql = "SELECT * FROM t_process_task WHERE isMinimized = 1 AND extInstanceId = ? ORDER BY createdAt DESC LIMIT 1";
    // One placeholder for extInstanceId; the isMinimized = 1 condition is written into the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (extInstanceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extInstanceId);
    }
    // The check comes after the single argument has been bound and before the cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "currentStatus");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfSnCode = CursorUtil.getColumnIndexOrThrow(_cursor, "snCode");
      final int _cursorIndexOfCannotReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "cannotReconnect");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfExtInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "extInstanceId");
      final int _cursorIndexOfManualSet = CursorUtil.getColumnIndexOrThrow(_cursor, "manualSet");
      final int _cursorIndexOfProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "processingMode");
      final int _cursorIndexOfProcessStartPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "processStartPoint");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfHasLaserElement = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLaserElement");
      final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfSideId = CursorUtil.getColumnIndexOrThrow(_cursor, "sideId");
      final int _cursorIndexOfOrderJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJsonData");
      final int _cursorIndexOfIsMinimized = CursorUtil.getColumnIndexOrThrow(_cursor, "isMinimized");
      final int _cursorIndexOfTimeUse = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUse");
      final int _cursorIndexOfCountTime = CursorUtil.getColumnIndexOrThrow(_cursor, "countTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final ProcessInfo _result;
      // When rows match, the LIMIT 1 and createdAt DESC in the SQL decide which single row is
      // found here.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpCurrentStatus;
        if (_cursor.isNull(_cursorIndexOfCurrentStatus)) {
          _tmpCurrentStatus = null;
        } else {
          _tmpCurrentStatus = _cursor.getString(_cursorIndexOfCurrentStatus);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final double _tmpTotalTime;
        _tmpTotalTime = _cursor.getDouble(_cursorIndexOfTotalTime);
        final String _tmpSnCode;
        if (_cursor.isNull(_cursorIndexOfSnCode)) {
          _tmpSnCode = null;
        } else {
          _tmpSnCode = _cursor.getString(_cursorIndexOfSnCode);
        }
        final boolean _tmpCannotReconnect;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCannotReconnect);
        _tmpCannotReconnect = _tmp != 0;
        final String _tmpFinishTime;
        if (_cursor.isNull(_cursorIndexOfFinishTime)) {
          _tmpFinishTime = null;
        } else {
          _tmpFinishTime = _cursor.getString(_cursorIndexOfFinishTime);
        }
        final String _tmpExtInstanceId;
        if (_cursor.isNull(_cursorIndexOfExtInstanceId)) {
          _tmpExtInstanceId = null;
        } else {
          _tmpExtInstanceId = _cursor.getString(_cursorIndexOfExtInstanceId);
        }
        final boolean _tmpManualSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfManualSet);
        _tmpManualSet = _tmp_1 != 0;
        final String _tmpProcessingMode;
        if (_cursor.isNull(_cursorIndexOfProcessingMode)) {
          _tmpProcessingMode = null;
        } else {
          _tmpProcessingMode = _cursor.getString(_cursorIndexOfProcessingMode);
        }
        final String _tmpProcessStartPoint;
        if (_cursor.isNull(_cursorIndexOfProcessStartPoint)) {
          _tmpProcessStartPoint = null;
        } else {
          _tmpProcessStartPoint = _cursor.getString(_cursorIndexOfProcessStartPoint);
        }
        final long _tmpProjectId;
        _tmpProjectId = _cursor.getLong(_cursorIndexOfProjectId);
        final boolean _tmpHasLaserElement;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasLaserElement);
        _tmpHasLaserElement = _tmp_2 != 0;
        final String _tmpTaskType;
        if (_cursor.isNull(_cursorIndexOfTaskType)) {
          _tmpTaskType = null;
        } else {
          _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
        }
        final String _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        }
        final String _tmpSideId;
        if (_cursor.isNull(_cursorIndexOfSideId)) {
          _tmpSideId = null;
        } else {
          _tmpSideId = _cursor.getString(_cursorIndexOfSideId);
        }
        final String _tmpOrderJsonData;
        if (_cursor.isNull(_cursorIndexOfOrderJsonData)) {
          _tmpOrderJsonData = null;
        } else {
          _tmpOrderJsonData = _cursor.getString(_cursorIndexOfOrderJsonData);
        }
        final boolean _tmpIsMinimized;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsMinimized);
        // Always true on this path, because the WHERE clause requires isMinimized = 1.
        _tmpIsMinimized = _tmp_3 != 0;
        final double _tmpTimeUse;
        _tmpTimeUse = _cursor.getDouble(_cursorIndexOfTimeUse);
        final boolean _tmpCountTime;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCountTime);
        _tmpCountTime = _tmp_4 != 0;
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // The ProcessInfo returned is a separate copy of the row; changing it changes the table
        // only if it is passed to save.
        _result = new ProcessInfo(_tmpId,_tmpCurrentStatus,_tmpFileName,_tmpDeviceName,_tmpTotalTime,_tmpSnCode,_tmpCannotReconnect,_tmpFinishTime,_tmpExtInstanceId,_tmpManualSet,_tmpProcessingMode,_tmpProcessStartPoint,_tmpProjectId,_tmpHasLaserElement,_tmpTaskType,_tmpOrderId,_tmpSideId,_tmpOrderJsonData,_tmpIsMinimized,_tmpTimeUse,_tmpCountTime,_tmpCreatedAt,_tmpUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, meaning this DAO needs no Room type converters. Every column is handled
  // by the string, long, double and 0/1 integer conversions in this class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Implements the dine-in cart DAO on a Room database. Writes go through insert, update and delete
 * adapters built once in the constructor. Reads run SQL through DBUtil and copy cursor columns
 * into DineinCartItem or CartSummary objects. Each write runs in its own transaction, which
 * commits only if the statement finishes without throwing, so a failed batch leaves the table
 * unchanged. Reads open no transaction, and each closes its cursor and releases its pooled query
 * in a finally block. Every method blocks the calling thread and first asserts that no suspending
 * transaction is active.
 */
package com.alrovik.models;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DineinCartItemDao_Impl implements DineinCartItemDao {
  /**
   * Database that all statements and queries run against; it also supplies the transaction calls
   * that each write wraps around its adapter.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insertAll call; its bind positions must follow the column list
   * in its INSERT text.
   */
  private final EntityInsertionAdapter<DineinCartItem> __insertionAdapterOfDineinCartItem;

  /**
   * Deletes by dineInCartItemId alone, so the other fields of the passed item play no part in
   * which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<DineinCartItem> __deletionAdapterOfDineinCartItem;

  /**
   * Rewrites every column of the row whose dineInCartItemId matches the item's own.
   */
  private final EntityDeletionOrUpdateAdapter<DineinCartItem> __updateAdapterOfDineinCartItem;

  /**
   * Shared statement that clears the whole table; callers must acquire it and then release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public DineinCartItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDineinCartItem = new EntityInsertionAdapter<DineinCartItem>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an item whose dineInCartItemId is still 0 is
        // written with a NULL key rather than a literal 0. OR ABORT makes a constraint clash throw
        // instead of replacing the existing row.
        return "INSERT OR ABORT INTO `DineinCartItem` (`dineInCartItemId`,`id`,`menu_id`,`res_id`,`menu_name`,`menu_type`,`menu_size`,`Menu_price`,`Addon_name`,`Addon_price`,`quantity`,`Total`,`instruction`,`mainAddons`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DineinCartItem value) {
        // Positions 1 to 14 follow the column order in the INSERT text; numbers are bound
        // directly, and each String field gets an explicit NULL when it is null.
        stmt.bindLong(1, value.dineInCartItemId);
        stmt.bindLong(2, value.id);
        stmt.bindLong(3, value.menu_id);
        stmt.bindLong(4, value.res_id);
        if (value.menu_name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.menu_name);
        }
        if (value.menu_type == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.menu_type);
        }
        if (value.menu_size == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.menu_size);
        }
        // Prices and Total are floats widened to double here and read back with getFloat, so
        // stored values keep float precision.
        stmt.bindDouble(8, value.Menu_price);
        if (value.Addon_name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.Addon_name);
        }
        stmt.bindDouble(10, value.Addon_price);
        stmt.bindLong(11, value.quantity);
        stmt.bindDouble(12, value.Total);
        if (value.instruction == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.instruction);
        }
        if (value.mainAddons == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.mainAddons);
        }
      }
    };
    this.__deletionAdapterOfDineinCartItem = new EntityDeletionOrUpdateAdapter<DineinCartItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DineinCartItem` WHERE `dineInCartItemId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DineinCartItem value) {
        // Only the key is bound; if no row has that id, the delete changes nothing and raises no
        // error.
        stmt.bindLong(1, value.dineInCartItemId);
      }
    };
    this.__updateAdapterOfDineinCartItem = new EntityDeletionOrUpdateAdapter<DineinCartItem>(__db) {
      @Override
      public String createQuery() {
        // The key appears twice: in SET it is written back unchanged, and in WHERE it picks the
        // row by the item's current dineInCartItemId.
        return "UPDATE OR ABORT `DineinCartItem` SET `dineInCartItemId` = ?,`id` = ?,`menu_id` = ?,`res_id` = ?,`menu_name` = ?,`menu_type` = ?,`menu_size` = ?,`Menu_price` = ?,`Addon_name` = ?,`Addon_price` = ?,`quantity` = ?,`Total` = ?,`instruction` = ?,`mainAddons` = ? WHERE `dineInCartItemId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DineinCartItem value) {
        stmt.bindLong(1, value.dineInCartItemId);
        stmt.bindLong(2, value.id);
        stmt.bindLong(3, value.menu_id);
        stmt.bindLong(4, value.res_id);
        if (value.menu_name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.menu_name);
        }
        if (value.menu_type == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.menu_type);
        }
        if (value.menu_size == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.menu_size);
        }
        stmt.bindDouble(8, value.Menu_price);
        if (value.Addon_name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.Addon_name);
        }
        stmt.bindDouble(10, value.Addon_price);
        stmt.bindLong(11, value.quantity);
        stmt.bindDouble(12, value.Total);
        if (value.instruction == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.instruction);
        }
        if (value.mainAddons == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.mainAddons);
        }
        // Position 15 fills the WHERE clause with the same key as position 1, so an update can
        // never move a row to a new id.
        stmt.bindLong(15, value.dineInCartItemId);
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row goes; SQLite table names ignore case, so this reaches the
        // same table as the quoted name used elsewhere.
        final String _query = "DELETE FROM dineincartitem";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final DineinCartItem... dinein) {
    // All items in the varargs array are inserted in one transaction. If any insert aborts,
    // setTransactionSuccessful is skipped and endTransaction rolls back the earlier rows of the
    // batch. An empty array commits a transaction that writes nothing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDineinCartItem.insert(dinein);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DineinCartItem dinein) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is dropped here, so a missing row goes
      // unreported.
      __deletionAdapterOfDineinCartItem.handle(dinein);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DineinCartItem dinein) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows is dropped, so updating an item whose id is not in the table
      // does nothing and reports nothing.
      __updateAdapterOfDineinCartItem.handle(dinein);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction opens and released in the finally block after it ends, so
    // the statement returns to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public List<DineinCartItem> getAll() {
    final String _sql = "SELECT * FROM DineinCartItem";
    // Zero arguments because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor into memory and with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the code does not depend
      // on the column order of SELECT *; a missing column throws instead of reading the wrong
      // data.
      final int _cursorIndexOfDineInCartItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "dineInCartItemId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMenuId = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_id");
      final int _cursorIndexOfResId = CursorUtil.getColumnIndexOrThrow(_cursor, "res_id");
      final int _cursorIndexOfMenuName = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_name");
      final int _cursorIndexOfMenuType = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_type");
      final int _cursorIndexOfMenuSize = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_size");
      final int _cursorIndexOfMenuPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Menu_price");
      final int _cursorIndexOfAddonName = CursorUtil.getColumnIndexOrThrow(_cursor, "Addon_name");
      final int _cursorIndexOfAddonPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Addon_price");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "Total");
      final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
      final int _cursorIndexOfMainAddons = CursorUtil.getColumnIndexOrThrow(_cursor, "mainAddons");
      // Sized to the row count up front; an empty table yields an empty list, never null.
      final List<DineinCartItem> _result = new ArrayList<DineinCartItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DineinCartItem _item;
        _item = new DineinCartItem();
        _item.dineInCartItemId = _cursor.getInt(_cursorIndexOfDineInCartItemId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.menu_id = _cursor.getInt(_cursorIndexOfMenuId);
        _item.res_id = _cursor.getInt(_cursorIndexOfResId);
        _item.menu_name = _cursor.getString(_cursorIndexOfMenuName);
        _item.menu_type = _cursor.getString(_cursorIndexOfMenuType);
        _item.menu_size = _cursor.getString(_cursorIndexOfMenuSize);
        _item.Menu_price = _cursor.getFloat(_cursorIndexOfMenuPrice);
        _item.Addon_name = _cursor.getString(_cursorIndexOfAddonName);
        _item.Addon_price = _cursor.getFloat(_cursorIndexOfAddonPrice);
        _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item.Total = _cursor.getFloat(_cursorIndexOfTotal);
        _item.instruction = _cursor.getString(_cursorIndexOfInstruction);
        _item.mainAddons = _cursor.getString(_cursorIndexOfMainAddons);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CartSummary getCartSummary() {
    // An aggregate without GROUP BY returns exactly one row, so on an empty table the cursor still
    // has a row and both sums are SQL NULL. Example: rows with quantity 2 and 3 and Total 10.0 and
    // 4.5 give items 5 and total 14.5.
    final String _sql = "SELECT SUM(quantity) as items, SUM(Total) as total FROM DineinCartItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by the aliases items and total given in the query.
      final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
      final CartSummary _result;
      if(_cursor.moveToFirst()) {
        _result = new CartSummary();
        _result.items = _cursor.getInt(_cursorIndexOfItems);
        _result.total = _cursor.getFloat(_cursorIndexOfTotal);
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
  public int getMenuItemCartCounts(final int menuid) {
    // Sums quantity over every row with this menu_id, across all sizes and addon choices; for
    // example, rows with quantities 1 and 2 give 3.
    final String _sql = "SELECT (SUM(quantity)) FROM dineincartitem WHERE menu_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, menuid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // The sum has no alias, so it is read by position 0.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getRestaurantId() {
    // Grouping by res_id and keeping one group means that, if the cart holds rows from several
    // restaurants, only one of their ids is returned, and SQLite decides which.
    final String _sql = "SELECT res_id FROM dineincartitem GROUP BY res_id LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // An empty table produces no group and no row, so 0 is returned.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DineinCartItem getDineinCartItem(final int cart_id) {
    // Looks up one item by its dineInCartItemId, bound as a long.
    final String _sql = "SELECT * FROM dineincartitem WHERE dineInCartItemId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cart_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDineInCartItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "dineInCartItemId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMenuId = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_id");
      final int _cursorIndexOfResId = CursorUtil.getColumnIndexOrThrow(_cursor, "res_id");
      final int _cursorIndexOfMenuName = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_name");
      final int _cursorIndexOfMenuType = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_type");
      final int _cursorIndexOfMenuSize = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_size");
      final int _cursorIndexOfMenuPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Menu_price");
      final int _cursorIndexOfAddonName = CursorUtil.getColumnIndexOrThrow(_cursor, "Addon_name");
      final int _cursorIndexOfAddonPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Addon_price");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "Total");
      final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
      final int _cursorIndexOfMainAddons = CursorUtil.getColumnIndexOrThrow(_cursor, "mainAddons");
      final DineinCartItem _result;
      if(_cursor.moveToFirst()) {
        _result = new DineinCartItem();
        _result.dineInCartItemId = _cursor.getInt(_cursorIndexOfDineInCartItemId);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.menu_id = _cursor.getInt(_cursorIndexOfMenuId);
        _result.res_id = _cursor.getInt(_cursorIndexOfResId);
        _result.menu_name = _cursor.getString(_cursorIndexOfMenuName);
        _result.menu_type = _cursor.getString(_cursorIndexOfMenuType);
        _result.menu_size = _cursor.getString(_cursorIndexOfMenuSize);
        _result.Menu_price = _cursor.getFloat(_cursorIndexOfMenuPrice);
        _result.Addon_name = _cursor.getString(_cursorIndexOfAddonName);
        _result.Addon_price = _cursor.getFloat(_cursorIndexOfAddonPrice);
        _result.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _result.Total = _cursor.getFloat(_cursorIndexOfTotal);
        _result.instruction = _cursor.getString(_cursorIndexOfInstruction);
        _result.mainAddons = _cursor.getString(_cursorIndexOfMainAddons);
      } else {
        // No row with that id gives null, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DineinCartItem getCartMenuItem(final int menu_id, final String menu_size) {
    // Matches menu and size only among rows whose addon name is NULL or empty, so lines that carry
    // an addon are never returned here. SQL equality with NULL is never true, so a null menu_size
    // matches no row and the method returns null.
    final String _sql = "SELECT * FROM dineincartitem WHERE menu_id=? AND menu_size=? AND (Addon_name is null or Addon_name= '') ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, menu_id);
    _argIndex = 2;
    if (menu_size == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, menu_size);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDineInCartItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "dineInCartItemId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMenuId = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_id");
      final int _cursorIndexOfResId = CursorUtil.getColumnIndexOrThrow(_cursor, "res_id");
      final int _cursorIndexOfMenuName = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_name");
      final int _cursorIndexOfMenuType = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_type");
      final int _cursorIndexOfMenuSize = CursorUtil.getColumnIndexOrThrow(_cursor, "menu_size");
      final int _cursorIndexOfMenuPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Menu_price");
      final int _cursorIndexOfAddonName = CursorUtil.getColumnIndexOrThrow(_cursor, "Addon_name");
      final int _cursorIndexOfAddonPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Addon_price");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "Total");
      final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
      final int _cursorIndexOfMainAddons = CursorUtil.getColumnIndexOrThrow(_cursor, "mainAddons");
      final DineinCartItem _result;
      // Only the first matching row is read; any further rows with the same menu, size and no
      // addon are skipped.
      if(_cursor.moveToFirst()) {
        _result = new DineinCartItem();
        _result.dineInCartItemId = _cursor.getInt(_cursorIndexOfDineInCartItemId);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.menu_id = _cursor.getInt(_cursorIndexOfMenuId);
        _result.res_id = _cursor.getInt(_cursorIndexOfResId);
        _result.menu_name = _cursor.getString(_cursorIndexOfMenuName);
        _result.menu_type = _cursor.getString(_cursorIndexOfMenuType);
        _result.menu_size = _cursor.getString(_cursorIndexOfMenuSize);
        _result.Menu_price = _cursor.getFloat(_cursorIndexOfMenuPrice);
        _result.Addon_name = _cursor.getString(_cursorIndexOfAddonName);
        _result.Addon_price = _cursor.getFloat(_cursorIndexOfAddonPrice);
        _result.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _result.Total = _cursor.getFloat(_cursorIndexOfTotal);
        _result.instruction = _cursor.getString(_cursorIndexOfInstruction);
        _result.mainAddons = _cursor.getString(_cursorIndexOfMainAddons);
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

/*
 * Room data access for the dine-in cart table: it adds, changes and removes rows, empties the
 * table, and reads quantity and price totals, per-menu quantities, the cart's restaurant id and
 * single rows.
 */
package com.alrovik.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DineinCartItemDao {
    /**
     * Room's default insert strategy aborts on a primary-key conflict, so inserting a row whose
     * key already exists throws instead of replacing it.
     */
    @Insert
    void insertAll(DineinCartItem... dinein);

    @Delete
    void delete(DineinCartItem dinein);

    @Update
    void update(DineinCartItem dinein);

    @Query("DELETE FROM dineincartitem")
    void nukeTable();

    @Query("SELECT * FROM DineinCartItem")
    List<DineinCartItem> getAll();

    @Query("SELECT SUM(quantity) as items, SUM(Total) as total FROM DineinCartItem")
    CartSummary getCartSummary();

    @Query("SELECT (SUM(quantity)) FROM dineincartitem WHERE menu_id=:menuid")
    int getMenuItemCartCounts(int menuid);

    @Query("SELECT res_id FROM dineincartitem GROUP BY res_id LIMIT 1")
    int getRestaurantId();

    @Query("SELECT * FROM dineincartitem WHERE dineInCartItemId=:cart_id")
    DineinCartItem getDineinCartItem(int cart_id);

    /**
     * Rows with any add-on name are skipped, so only a plain item of that menu and size is found;
     * Room returns null when nothing matches.
     */
    @Query("SELECT * FROM dineincartitem WHERE menu_id=:menu_id AND menu_size=:menu_size AND (Addon_name is null or Addon_name= '') ")
    DineinCartItem getCartMenuItem(int menu_id, String menu_size);
}

/*
 * Room access to the CartItem table: row inserts, updates and deletes, a full clear, and aggregate
 * queries for totals, per-item counts and the restaurant.
 */
package com.alrovik.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface CartDao {
    @Insert
    void insertAll(CartItem... cartItem);

    @Delete
    void delete(CartItem cartItem);

    @Update
    void update(CartItem cartItem);

    @Query("DELETE FROM cartitem")
    void nukeTable();

    @Query("SELECT * FROM CartItem")
    List<CartItem> getAll();

    /**
     * Aliases map the sums onto CartSummary's items and total fields.
     */
    @Query("SELECT SUM(quantity) as items, SUM(Total) as total FROM CartItem")
    CartSummary getCartSummary();

    /**
     * Sums across every row of one menu item, whatever its size or add-ons.
     */
    @Query("SELECT (SUM(quantity)) FROM cartitem WHERE menu_id=:menuid")
    int getMenuItemCartCounts(int menuid);

    /**
     * Returns a single res_id from the cart rows.
     */
    @Query("SELECT res_id FROM cartitem GROUP BY res_id LIMIT 1")
    int getRestaurantId();

    @Query("SELECT * FROM cartitem WHERE cartItemId=:cart_id")
    CartItem getCartItem(int cart_id);

    /**
     * Finds only the plain row of an item and size, one with a null or empty Addon_name, so rows
     * with add-ons are kept separate.
     */
    @Query("SELECT * FROM cartitem WHERE menu_id=:menu_id AND menu_size=:menu_size AND (Addon_name is null or Addon_name= '') ")
    CartItem getCartMenuItem(int menu_id, String menu_size);
}

/*
 * Room database with two tables, delivery/pickup cart rows and dine-in cart rows, each reached
 * through its own DAO. Room generates the implementation.
 */
package com.alrovik.models;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {CartItem.class, DineinCartItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract CartDao cartDao();

    public abstract DineinCartItemDao dineinCartItemDao();
}

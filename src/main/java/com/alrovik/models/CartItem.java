/*
 * Room entity for one delivery/pickup cart line, with price, add-on and quantity fields. Equality
 * uses menu_id alone.
 */
package com.alrovik.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/** Delivery/pickup cart row; mainAddons holds the chosen add-ons as Gson JSON of List<MainAddOn>. */
@Entity
public class CartItem {
    /**
     * 0 on a new row lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int cartItemId;
    public int id;
    public int menu_id;
    public int res_id;
    public String menu_name;
    public String menu_type;
    public String menu_size;
    public float Menu_price;
    public String Addon_name;
    public float Addon_price;
    public int quantity;
    /**
     * Line total, summed by CartDao.getCartSummary.
     */
    public float Total;
    public String instruction;
    public String mainAddons;

    /**
     * Compares menu_id only, so two lines of the same dish with different sizes or add-ons count
     * as equal in lists and sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return menu_id == ((CartItem) o).menu_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(menu_id);
    }
}

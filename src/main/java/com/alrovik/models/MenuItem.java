/*
 * Data holder with ids, text fields, two Variant lists, a nested Category and a block of int
 * fields. Identity rests on id alone, because equals and hashCode ignore every other field. As a
 * result, two copies of one item with different details count as the same key in sets and maps.
 */
package com.alrovik.models;

import java.util.ArrayList;
import java.util.Objects;

public class MenuItem {
    public int id;
    public int restaurant_id;
    public int category_id;
    public String menu_name;
    public String menu_description;
    public String menu_image;
    public String price_option;
    public String menu_addon;
    public int sortOrder;
    public String favourite;
    public String featured;
    public String status;
    public String delete_status;
    public int is_suggest = 0;
    public Category category;
    public String created;
    public String modified;
    public String short_name;
    public String spicy_dish;
    public String popular_dish;
    public String menu_type;
    public ArrayList<Variant> dinein_menu_details;
    public ArrayList<Variant> menu_details;

    public int halal;
    public int koshar;
    public int milk;
    public int fish;
    public int crustaceans;
    public int mustard;
    public int molluscs;
    public int eggs;

    public int sulphur_dioxide;
    public int gluten_free;
    public int vegan;
    public int vegetarian;
    public int sulphites;
    public int contains_nuts;
    /**
     * sortorder is a separate field from sortOrder above; the two names differ only in letter case
     * and can hold different values.
     */
    public boolean showImage;
    public int sortorder;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuItem menuItem = (MenuItem) o;
        return id == menuItem.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}

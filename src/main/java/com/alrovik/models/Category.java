/*
 * Menu category holding its list of menu items; equality and hashing use category_id alone.
 */
package com.alrovik.models;

import java.util.ArrayList;
import java.util.Objects;

public class Category {
    public int category_id;
    public String category_name;
    public ArrayList<MenuItem> menu;

    public Category() {
    }

    public Category(String category_name, int category_id) {
        this.category_name = category_name;
        this.category_id = category_id;
    }

    /**
     * Two categories with the same id are equal even if their names or items differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return category_id == ((Category) o).category_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(category_id);
    }
}

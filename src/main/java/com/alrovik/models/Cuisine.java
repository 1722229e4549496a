/*
 * Cuisine with a selection flag; equality and hashing use id alone, ignoring the name and the
 * flag.
 */
package com.alrovik.models;

import java.util.Objects;

public class Cuisine {
    public int id;
    public String name, cuisine_name;
    public boolean isSelected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Cuisine) o).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}

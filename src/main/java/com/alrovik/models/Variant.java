/*
 * Menu variant record whose equality and hash rest on id alone.
 */
package com.alrovik.models;

import java.util.ArrayList;
import java.util.Objects;

public class Variant {
    public int id;
    public int menu_id;
    public String sub_name;
    public float orginal_price;
    public String created;
    public String modified;
    public ArrayList<MainAddOn> mainAddons;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Variant variant = (Variant) o;
        // Name, price and add-ons are ignored, so unset variants, all with id 0, equal each other.
        return id == variant.id;
    }

    @Override
    public int hashCode() {
        // For id 5 this is 31 * 1 + 5 = 36.
        return Objects.hash(id);
    }
}

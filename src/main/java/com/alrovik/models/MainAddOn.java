/*
 * Data holder whose identity is mainaddons_id alone. equals and hashCode compare only that field,
 * so two objects with different counts, names or selection state are equal and collapse to one
 * entry in a HashSet or HashMap.
 */
package com.alrovik.models;

import java.util.ArrayList;
import java.util.Objects;

public class MainAddOn {
    public int mainaddons_id;
    public int mainaddons_count;
    public String mainaddons_name;
    public int sortorder;
    public int mainaddons_mini_count;
    public int selectedSubAddons = 0;
    public float selectedSubAddonsPrice = 0;
    public boolean selected = false;
    public ArrayList<SubAddOn> subaddons;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MainAddOn mainAddOn = (MainAddOn) o;
        return mainaddons_id == mainAddOn.mainaddons_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainaddons_id);
    }
}

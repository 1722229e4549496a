package com.alrovik.models;

/** iconRes -1 marks the "More"/"Less" control. */
public class AllergyItem {
    public String name;
    public int iconRes;

    public AllergyItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}

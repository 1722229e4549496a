/*
 * Pairs a caution text with an icon resource id.
 */
package com.alrovik.models;

/** icon 0 = no info icon. */
public class AllergyCaution {
    public String text;
    public int icon;

    public AllergyCaution(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }
}

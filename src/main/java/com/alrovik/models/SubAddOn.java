/*
 * Holds a sub add-on's name and price, its parent add-on id and a selected flag.
 */
package com.alrovik.models;

public class SubAddOn {
    public int mainaddons_id;
    public String subaddons_name;
    public float subaddons_price;
    public boolean selected;
}

/*
 * Holds a product name with a checked flag and a quantity, all set by the constructor.
 */
package com.alrovik.models;

public class OfferProduct {
    public String name;
    public boolean checked;
    public int quantity;

    public OfferProduct(String name, boolean checked, int quantity) {
        this.name = name;
        this.checked = checked;
        this.quantity = quantity;
    }
}

/*
 * Result row of CartDao.getCartSummary: summed quantity and summed line totals.
 */
package com.alrovik.models;

public class CartSummary {
    public int items;
    public float total;
}

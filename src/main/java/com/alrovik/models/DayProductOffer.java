/*
 * One day's product offer: quantities, menu id and order-type flags.
 */
package com.alrovik.models;

public class DayProductOffer {
    public String day_product;
    public int status, offer_qty, offer_id, product_qty, menu_id, delivery_type, pickup_type, dinein_type;
}

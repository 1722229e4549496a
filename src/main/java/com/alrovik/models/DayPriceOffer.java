/*
 * One day's price offer: quantities, ids, purchase price and order-type flags.
 */
package com.alrovik.models;

public class DayPriceOffer {
    public String day;
    public int status, offer_qty, offer_id, delivery_type, pickup_type, dinein_type;
    public float purchase_price;
}

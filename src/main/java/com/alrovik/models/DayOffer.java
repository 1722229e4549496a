/*
 * One day's offer: type, amounts, status and the order-type flags.
 */
package com.alrovik.models;

public class DayOffer {
    public String day, day_offer_type;
    public int status, delivery_type, pickup_type, dinein_type;
    public float offer_amount, purchase_price;
}

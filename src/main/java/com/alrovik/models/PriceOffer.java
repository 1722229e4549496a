/*
 * Flat offer record with separate int flags for delivery, pickup and dine-in, and its validity
 * bounds offer_from and offer_to kept as strings.
 */
package com.alrovik.models;

public class PriceOffer {
    public int id;
    public int resid;
    public int offer_qty;
    public int status;
    public int delivery_type;
    public int pickup_type;
    public int dinein_type;
    public int offer_id;
    public int purchase_price;
    public String offer_from;
    public String offer_to;
    public String created;
    public String modified;
}

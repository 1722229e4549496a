/*
 * Plain data holder with public fields and no methods; prices and percentages appear both as
 * Strings (offer_price, offer_percentage) and as floats (the free_ and normal_ fields).
 */
package com.alrovik.models;

public class Offer {
    public int id;
    public String offer_from;
    public String offer_to;
    public String offer_price;
    public String offer_percentage;
    public String first_user;
    public int resid;
    public int delivery_type;
    public int pickup_type;
    public int dinein_type;
    public String delivery_mode;
    public int status;
    public String modified;
    public String created;
    public float free_price;
    public float free_percentage;

    public float normal_price;
    public float normal_percentage;

    public String normal;
}

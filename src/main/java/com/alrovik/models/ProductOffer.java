/*
 * Mirrors PriceOffer but is tied to a menu item through menu_id and adds product_qty and
 * product_offer_type; all dates stay strings.
 */
package com.alrovik.models;

public class ProductOffer {
    public int id;
    public int menu_id;
    public int offer_qty;
    public int product_qty;
    public int product_offer_type;
    public int status;
    public int delivery_type;
    public int pickup_type;
    public int dinein_type;
    public int offer_id;
    public int resid;
    public String offer_from, offer_to;
    public String created, modified;
}

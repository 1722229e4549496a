/*
 * Holds the summary of a past order for a listing: identifiers, status, grand total, coordinates,
 * charity data, cart lines, reviews and promotions, with no behaviour of its own.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class OrderHistory {
    public int id;
    public int driver_id;
    public String order_number;
    public String payment_method;
    public String payment_status;
    public String order_type;
    public String status;
    public float order_grand_total;
    public String source_latitude;
    public String source_longitude;
    public String destination_latitude;
    public String destination_longitude;
    public String preparation;
    public float charity_amount;
    public String charity_message;
    public String created;
    public String modified;
    public ArrayList<HistoryCart> carts;
    public ArrayList<Review> reviews;
    public String complaint;
    /**
     * Unlike OrderDetail, this is the top-level Restaurant class, whose id is an int.
     */
    public Restaurant restaurant;
    public String logoUrl;
    public ArrayList<Promotion> promotionList;

    public float finalReview;
    public float rating;
}

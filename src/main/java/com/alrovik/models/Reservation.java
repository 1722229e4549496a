/*
 * Holds a table booking; its ids, dates, times and guest_count are all strings that need parsing
 * before arithmetic, and store_id is the only numeric field.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class Reservation {
    public String updated;
    public String id;
    public String customer_id;
    public String restaurant_id;
    public String booking_id;
    public String booking_date;
    public String booking_time;
    public String guest_count;
    public String status;
    public String created;
    public String booking_instruction;
    public String booking_phone;
    public String booking_email;
    public ArrayList<Promotion> promotionList;
    /**
     * The top-level Restaurant, whose id is an int while restaurant_id here is a String.
     */
    public Restaurant restaurant;
    public String customer_name;
    public String type;
    public String cancel_reason;
    public String device_type;
    public String store_name;
    public int store_id;
}

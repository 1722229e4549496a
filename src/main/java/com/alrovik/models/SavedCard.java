/*
 * Stored card record with expiry month and year as ints and Stripe ids; card_id here is a String,
 * although PaymentMethod and OrderDetail hold card_id as an int.
 */
package com.alrovik.models;

public class SavedCard {
    public int id;
    public int customer_id; // user id
    public String card_type;
    public String card_brand;
    public String card_number;
    public int exp_month, exp_year;
    public String card_id;
    public String customer_name;
    public String country;
    public String client_ip;
    public boolean status;
    public String stripe_customer_id;
    public String stripe_token_id;
    public String created;
    public String modified;
}

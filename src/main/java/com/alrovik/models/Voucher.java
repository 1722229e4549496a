package com.alrovik.models;

/** offer_mode "price", "percentage" or "free_delivery". */
public class Voucher {
    public String voucher_code, voucher_message, offer_mode;
    public float offer_value, minimum_value;
    public int delivery_type, pickup_type, dinein_type;
}

/*
 * Holds one order as a flat record of public fields: identifiers, payment and status strings,
 * source and destination coordinates, the money figures behind the total, customer contact data,
 * cart lines, reviews and a small nested view of the restaurant. It has no constructors or
 * methods, so any field left unset keeps the Java default of 0, 0.0f or null, and lists such as
 * carts may be null rather than empty.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class OrderDetail {
    public int  is_favourite;
    public int  id;
    public String order_number;
    public String order_description;
    public int restaurant_id;
    public String payment_status;
    public String payment_method;
    public String order_type;
    public String status;
    public String google_address;
    public int card_id;
    public String driver_invoice_number;
    public String driver_invoice;
    public String distance;
    /**
     * Coordinates are kept as strings, so any distance or map work must parse them first, and
     * parsing an unset null value throws.
     */
    public String destination_latitude;
    public String destination_longitude;
    public String source_latitude;
    public String source_longitude;
    public float tip_amount;
    /**
     * The tip percentage is a String, while tip_amount and the other percentages are float, so it
     * cannot enter arithmetic without parsing.
     */
    public String tip_percentage;
    public float voucher_amount;
    public float voucher_percentage;
    public String voucher_code;
    public float gratuity;
    public float tax_amount;
    public float tax_percentage;
    public String delivery_time;
    public String assoonas;
    public String delivered_time;
    public String completed_time;
    /**
     * Charges, offers, points and totals here are float, which holds decimal amounts only
     * approximately, so sums can differ in the last digits.
     */
    public float delivery_charge;
    public float driver_charge;
    public float service_charge;
    public float reward_offer_percentage;
    public float reward_offer;
    public float offer_percentage;
    public float offer_amount;
    public int driver_tip;
    public String address;
    public String ref_number;
    public float order_sub_total;
    public float order_grand_total;
    public float spent_point;
    public float order_point;
    public float wallet_amount;
    public String type;
    public String preparation;
    public String transaction_id;
    public int driver_id;
    public float cardfee_price;
    public float cardfee_percentage;
    public String delivery_instruction;
    public String delivery_time_slot;
    public int dont_bell;
    public int dont_cutlery;
    public String delivery_date;
    public String customer_name;
    public String customer_email;
    public String customer_phone;
    public int customer_id;
    public String user_type;
    public float day_offer;
    public SavedCard cardDetails;
    /**
     * Delivery or pickup lines and dine-in lines are kept in two separate lists of the same
     * HistoryCart type.
     */
    public ArrayList<HistoryCart> carts;
    public ArrayList<HistoryCart> dinein_carts;

    public String driver_deliver_date;
    public String paymentID;
    public String payerID;
    public String paymentToken;
    public String stripe_customerid;
    public String flat_no;
    public String order_proof;
    public String failed_reason;
    public String reward_used;

    public ArrayList<Review> reviews;
    /**
     * Inside OrderDetail, the name Restaurant means the nested class below, not
     * com.alrovik.models.Restaurant. Its id is a String, not an int.
     */
    public Restaurant restaurant;
    public int charity_amount;
    public String charity_message;
    public String payment_wallet;
    public String paid_full;
    public String created;
    public String payout_type;
    public float payout_amount;
    public String landmark;
    public String city_name;
    public String state_name;
    public String location_name;
    public String modified;
    public String split_payment;

    /**
     * Being a non-static inner class, it can only be created through an existing OrderDetail, as
     * in detail.new Restaurant(), and it carries just name, phone, logo and street address.
     */
    public class Restaurant {
        public String id;
        public String restaurant_name;
        public String restaurant_phone;
        public String restaurant_logo;
        public String street_address;
    }
}

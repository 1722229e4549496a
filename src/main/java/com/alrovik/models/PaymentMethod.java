/*
 * One shape serves every payment option: the trailing comments mark which fields belong to
 * external payment, wallet, card or PayPal, and nothing here enforces that only one group is
 * filled.
 */
package com.alrovik.models;

public class PaymentMethod {
    public String payment_method_name;
    public String payment_method_image;
    public int method_logo; // external payment
    public String title, subtitle; // external payment
    public float balance; // wallet
    public int card_id; // card
    public String card_name, card_brand, card_number, card_cvv; // card
    public int exp_month, exp_year; // card
    public String paypal_id, paypal_email; // paypal
    public String stripe_customer_id, stripe_token_id;
    public String type;
    public int status;
}

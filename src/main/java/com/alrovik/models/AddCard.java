/*
 * Flat string fields for a card-adding request: customer, token, card brand, expiry, number,
 * postcode and country.
 */
package com.alrovik.models;

public class AddCard {
    public String action, page, customer_id, stripe_token_id, card_brand, address_zip, exp_month, exp_year,
            card_number, customer_name, country;
}

/*
 * Holds only the name of an offer.
 */
package com.alrovik.models;

public class OfferText {
    public String offer_name;
}

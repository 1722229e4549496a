/*
 * Pairs an offer title with its description text.
 */
package com.alrovik.models;

public class OfferSimplify {
    public String title, description;

    public OfferSimplify(String title, String description) {
        this.title = title;
        this.description = description;
    }
}

/*
 * Data holder whose getProducts returns the stored offerProducts list when one is set. Otherwise
 * it builds one OfferProduct per comma-separated entry of offer_id.
 */
package com.alrovik.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiplePriceOffer {
    public String id;
    public String offer_id;
    public String resid;
    public String delivery_type;
    public String pickup_type;
    public String dinein_type;
    public String status;
    public String created;
    public String modified;
    public String offer_from;
    public String offer_to;
    public float purchase_price;
    public int offer_qty;
    public ArrayList<OfferProduct> offerProducts;


    /**
     * Splits on commas without trimming, so "3, 4" gives "3" and " 4"; a null offer_id throws.
     */
    public List<String> getOffers() {
        return Arrays.asList(offer_id.split(","));
    }

    public ArrayList<OfferProduct> getProducts() {
        if (offerProducts != null) {
            return offerProducts;
        }

        // The built list is not stored back into offerProducts, so each such call makes fresh
        // OfferProduct objects.
        ArrayList<String> offers = new ArrayList<>(getOffers());
        ArrayList<OfferProduct> products = new ArrayList<>();
        for (String offer : offers) {
            products.add(new OfferProduct(offer, false, 0));
        }
        return products;
    }
}

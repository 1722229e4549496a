/*
 * The constructor maps its camel-case customerId argument to the customer_id field; all six
 * values, coordinates included, are strings.
 */
package com.alrovik.models;

/** JSON body of the Searches call. */
public class HomeSearchParam {
    public String customer_id, postcode, cuisine, sort, latitude, longitude;

    public HomeSearchParam(String customerId, String postcode, String cuisine, String sort, String latitude, String longitude) {
        this.customer_id = customerId;
        this.postcode = postcode;
        this.cuisine = cuisine;
        this.sort = sort;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

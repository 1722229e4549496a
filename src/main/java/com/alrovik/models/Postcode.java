/*
 * Holds a postcode with street, town, locality and coordinates, all as strings.
 */
package com.alrovik.models;

public class Postcode {
    public String post_code, street, post_town, dependent_locality, latitude, longitude;
}

/*
 * Holds a restaurant's id, name, item text, image URL and float total.
 */
package com.alrovik.models;

public class RestaurantMiniSnippet {
    public int res_id;
    public String restaurantName, items, imageUrl;
    public float total;
}

/*
 * Wraps a favourite's short restaurant details: id, name, two logo strings and a float distance.
 */
package com.alrovik.models;

public class FavouriteRestaurant {
    public RestaurantMiniDetails RestaurantsDetails;

    public static class RestaurantMiniDetails {
        public int id;
        public String restaurant_name, logo_name, restaurant_logo;
        public float to_distance;
    }
}

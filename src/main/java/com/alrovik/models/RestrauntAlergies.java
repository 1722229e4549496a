/*
 * Holds one int per allergen or diet flag of a restaurant.
 */
package com.alrovik.models;

public class RestrauntAlergies {
    public int halal, vegan, vegetarian, contains_nuts, gluten_free, milk, crustaceans, molluscs, fish, sulphur_dioxide,
            eggs, sulphites;
}

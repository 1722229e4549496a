/*
 * Holds a search response: cuisine, banner and restaurant lists, plus the firstUser, banner_path
 * and FavouriteList strings.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class SearchResult {
    public String firstUser, banner_path, FavouriteList;
    public ArrayList<Cuisine> allCuisinesLists;
    public ArrayList<Banner> bannerLists;
    public ArrayList<Restaurant> restaurantLists;
}

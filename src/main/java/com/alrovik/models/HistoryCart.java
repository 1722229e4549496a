/*
 * Plain data holder with public fields and no methods: ids, a quantity, float prices, text fields
 * and two nested MenuItem objects.
 */
package com.alrovik.models;

public class HistoryCart {
    public int id;
    public MenuItem restaurant_menu;
    public MenuItem dinein_restaurant_menu;
    public int menu_id;
    public int restaurant_id;
    public int order_id;
    public int quantity;
    public float offer_price;
    public float total_price;
    public String session_id;
    public String customer_id;
    public int temp_orderid;
    public String created;
    public String updated;
    public String menu_name;
    public String menu_description;
    public String menu_image;
    public String subaddons_name;
    public String category_name;
    public float menu_price;
}

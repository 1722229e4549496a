/*
 * Order summary shown in chat: number, status, delivery date, restaurant.
 */
package com.alrovik.models;

public class ChatOrder {
    public String order_number, status, delivery_date;
    public Restaurant restaurant;
}

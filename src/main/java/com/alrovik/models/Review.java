/*
 * Order review with a float rating; the reviewer's names sit in UserMini, a non-static inner class
 * that can be created only through a Review instance.
 */
package com.alrovik.models;

public class Review {
    public String id;
    public float rating;
    public int order_id;
    public int restaurant_id;
    public int customer_id;
    public String message;
    public String responce;
    public String delete_status;
    public String status;
    public String created;
    public UserMini user;
    public String modified;
    public class UserMini {
        public String first_name;
        public String last_name;
    }
}

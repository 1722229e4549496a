/*
 * Gathers user data in one flat object: credentials and device ids, names and contact strings,
 * image paths, referral code, counts and points kept as strings, the plain text values page,
 * action, success and message, and the full account record nested in UserDetails.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class User {
    public String page;
    public String action;
    public String success;
    public String Restaurants_path_logo;
    public String username;
    public String last_name;
    public String password;
    public String device_name;
    public String device_id;
    public String phone_number;
    public String first_name;
    public String image;
    public String message;
    /**
     * Several values exist twice under different names, as first_name and firstName, last_name and
     * lastName, or customerId (int) and customer_id (String), and nothing here keeps them in step.
     */
    public String firstName;
    public String lastName;
    public String name;
    public String email;
    public UserDetails customerDetails;
    public String points;
    public String customerPhone;
    public int customerId;
    public String referral_code;
    public int is_social;
    public String first_user;
    public String orderDetailsCount;
    public String bookingDetailsCount;
    public String customer_image_path;
    public String currentPassword;
    public String oldPassword;
    public ArrayList<HistoryCart> Carts;
    public String customer_id;
    public String phone;
    public String cover_image;

    /**
     * Non-static inner class, so it can only be created through a User instance; it keeps flags
     * such as email_verify and newsletter as strings and wallet_amount as a float.
     */
    public class UserDetails {
        public int id;
        public int role_id;
        public String order_reject;
        public String image;
        public String last_name;
        public String first_name;
        public String username;
        public String password;
        public String phone_number;
        public String device_id;
        public String ip_address;
        public String social_id;
        public String status;
        public String email_verify;
        public String created;
        public String cover_image;
        public String phone_verify;
        public float wallet_amount;
        public String book_table;
        public String referral_code;
        public String important_update;
        public String book_status;
        public String device_type;
        public String modified;
        public String order_accept;
        public String order_delivered;
        public String order_place;
        public String referred_by;
        public String deleted_status;
        public String sms_permissions;
        public String address;
        public String newsletter;
        public String otp;
        public String permissions;
    }
}

/*
 * One referral entry with names, username, a float amount, status and creation text.
 */
package com.alrovik.models;

public class ReferredList {
    public String first_name, last_name;
    public float amount;
    public String status;
    public String created;
    public String username;
}

/*
 * Holds one wallet entry: two ids, amount, type, description and created text.
 */
package com.alrovik.models;

public class WalletHistory {
    public int id, order_id;
    public float amount;
    public String type, description, created;
}

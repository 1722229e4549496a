/*
 * Order history entry extended with dine-in carts, table and guest count.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class DineInOrderHistory extends OrderHistory {
    public ArrayList<HistoryCart> dinein_carts;
    public String table_no, no_of_guest;
}

/*
 * Groups a title with a list of chat orders.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class ChatMiniOrderSnippet {
    public String title;
    public ArrayList<ChatOrder> orders;

    public ChatMiniOrderSnippet(String title, ArrayList<ChatOrder> orders) {
        this.title = title;
        this.orders = orders;
    }
}

/*
 * Data holder with public fields and overloaded constructors. Each constructor sets message and
 * customer_id, and the longer ones also set admin, created and order_help in turn. Any field a
 * constructor does not take keeps its default of 0, null or false.
 */
package com.alrovik.models;

public class Message {
    public int id;
    public int customer_id;
    public int restaurant_id;
    public String message;
    public String created;
    public String modified;
    public int admin;
    public int status;
    public int order_id;
    public int is_attach;

    public boolean order_help = false;

    /**
     * Leaves every field at its default, with order_help false.
     */
    public Message() {
    }

    public Message(String message, int customer_id) {
        this.message = message;
        this.customer_id = customer_id;
    }

    public Message(String message, int customer_id, int admin) {
        this.message = message;
        this.customer_id = customer_id;
        this.admin = admin;
    }

    public Message(String message, int customer_id, int admin, String created) {
        this.message = message;
        this.customer_id = customer_id;
        this.admin = admin;
        this.created = created;
    }

    public Message(boolean order_help, String message, int customer_id, int admin, String created) {
        this.order_help = order_help;
        this.message = message;
        this.customer_id = customer_id;
        this.admin = admin;
        this.created = created;
    }
}

package com.alrovik.models;

/** Request body of MyAccount calls; the field names are the keys sent. */
public class RequestCreator {
    public String customer_id, page, action, booking_id, cancel_reason;

    public RequestCreator(String customer_id, String page, String action) {
        this.customer_id = customer_id;
        this.page = page;
        this.action = action;
    }

    public RequestCreator(String customer_id, String page, String action, String bookingId, String reason) {
        this(customer_id, page, action);
        this.booking_id = bookingId;
        this.cancel_reason = reason;
    }
}

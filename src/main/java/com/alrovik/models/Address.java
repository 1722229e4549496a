/*
 * Address record with coordinates, delivery charge and deliverability flag, plus action and page
 * fields carried alongside it.
 */
package com.alrovik.models;

public class Address {
    public int id;
    public String title, flat_no, address, zipcode, latitude, longitude, deliveryCharge;
    public String customer_id, page, action, addressAction, addressBookId, resid;
    public boolean is_deliverable;

    /**
     * Plain getter for the is_deliverable field.
     */
    public boolean isDeliverable() {
        return is_deliverable;
    }
}

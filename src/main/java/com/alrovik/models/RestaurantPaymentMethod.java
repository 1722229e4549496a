/*
 * Pairs a payment method with two status strings, one for dine-in.
 */
package com.alrovik.models;

public class RestaurantPaymentMethod {
    public PaymentMethod payment_method;
    public String android_status, dinein_android_status;
}

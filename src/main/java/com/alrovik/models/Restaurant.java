/*
 * Describes one restaurant in full: contact data, service modes, opening hours, charges, payment
 * and login options, offers, menus, reviews and promotions, all as public fields with no methods.
 * Some data sits under overlapping names, such as delivery_charge and deliveryCharge, or
 * restaurant_timings beside the per-weekday status and time strings, and nothing here keeps them
 * in step. Unset numbers read 0 and unset strings and lists read null.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class Restaurant {
    public ArrayList<RestaurantTiming> restaurant_timings;
    public String currentStatus;
    public String RTC;
    public TimeSlots delivery_time_slot;
    public TimeSlots pickup_time_slot;
    public String currency;
    public int user_id;
    public int id;
    public String status;
    public String restaurant_name;
    public String working_time;
    public String restaurant_phone;
    public String restaurant_booktable;
    public int driver_tip;
    public int service_charge_type;
    public String restaurant_delivery;
    public String restaurant_pickup;
    public String dine_in;
    public String tuesday_status;
    public String thursday_status, friday_status;
    public String sunday_status;
    public String monday_status, zipcode;
    public String wednesday_status, delivery_charge;
    public String saturday_status;
    public RestrauntAlergies alergies;
    public String contact_name;
    public String contact_phone;
    public String contact_email;
    public String contact_address;
    public String qr_code;
    public String restaurant_logo;
    public String restaurant_about;
    public float to_distance;
    public String food_rating;
    public int no_order_count;
    public int openclose;
    public String currency_code;
    public String facebook_login;
    public String twitter_login;
    public String google_login;
    public String apple_login;
    /**
     * Dine-in keeps its own service charge, charge type, commission and Stripe strings, apart from
     * service_charge and service_charge_type.
     */
    public int dinein_service_charge_type;
    public float dinein_service_charge;
    public String dinein_stripe_descriptor;
    public String dinein_stripe_description;
    public String dinein_wallet_payment;
    public float dinein_restaurant_commission;
    public String street_address;
    public ArrayList<Offer> offers;
    public float service_charge;
    public String logo_name;
    public int totalRating;
    public float finalReview;
    public String reward_option;
    public ArrayList<OfferText> offertexts;
    public String image_type;
    public int location_id;
    public String city_id;
    public int state_id;
    public int country_id;
    public ArrayList<DefaultInstructions> checkout_list;
    /**
     * paypal_minimum_order is a boxed Float, so it can be null; unboxing it into a float or
     * comparing it numerically while null throws NullPointerException, unlike minimum_order, which
     * defaults to 0.
     */
    public Float paypal_minimum_order;
    public String wallet_payment;
    public ArrayList<Voucher> voucherLists;
    public ArrayList<Category> menusDetails;
    /**
     * Delivery or pickup menus and dine-in menus are separate MenuItem lists, while menusDetails
     * groups items by Category.
     */
    public ArrayList<MenuItem> restaurant_menus;
    public ArrayList<MenuItem> dinein_restaurant_menus;
    public ArrayList<Review> reviews;
    /**
     * Dayoffer, DayProductoffer and DayPriceoffer, the last declared at the end of the class, are
     * lists separate from offers, priceoffer, productoffer and multiple_price_offer.
     */
    public ArrayList<DayOffer> Dayoffer;
    public ArrayList<DayProductOffer> DayProductoffer;
    public int payment_plan;
    public String verify_email;
    public ArrayList<MultiplePriceOffer> multiple_price_offer;
    public ArrayList<RestaurantPaymentMethod> restaurant_payments;
    public String sourcelatitude;
    public String sourcelongitude;
    public ArrayList<PriceOffer> priceoffer;
    public ArrayList<ProductOffer> productoffer;
    public ArrayList<Promotion> promotionList;
    public String deliveryCharge;
    public boolean isFavourite;
    public String close;
    public String cuisineLists;
    public String seo_url;
    /**
     * Each weekday carries a first and a second open and close time, 28 strings in all, stored
     * unparsed, so any check against the current time must parse them first.
     */
    public String monday_first_opentime, monday_first_closetime, monday_second_opentime, monday_second_closetime;
    public String tuesday_first_opentime, tuesday_first_closetime, tuesday_second_opentime, tuesday_second_closetime;
    public String wednesday_first_opentime, wednesday_first_closetime, wednesday_second_opentime, wednesday_second_closetime;
    public String thursday_first_opentime, thursday_first_closetime, thursday_second_opentime, thursday_second_closetime;
    public String friday_first_opentime, friday_first_closetime, friday_second_opentime, friday_second_closetime;
    public String saturday_first_opentime, saturday_first_closetime, saturday_second_opentime, saturday_second_closetime;
    public String sunday_first_opentime, sunday_first_closetime, sunday_second_opentime, sunday_second_closetime;
    public int servicecharge_picked, servicecharge_delivery;
    public String created;
    public String modified;
    public String gratuity;
    public float minimum_order;
    public String online_order;
    public String otp;
    public int smart_mps_id;
    public String timezone;

    public ArrayList<DayPriceOffer> DayPriceoffer;
}

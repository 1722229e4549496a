/*
 * Shared names and numbers: intent action strings, int codes 101 to 108, and sort filter ids with
 * their labels.
 */
package com.alrovik.utils;

public class Constants {
    /**
     * Intent action strings; TOAST_UPDATE and CHAT_COUNT_UPDATE go out as local broadcasts
     * carrying "message" and "count" extras.
     */
    public static final String CART_UPDATE = "com.alrovik.CART_UPDATE";
    public static final String CHAT_COUNT_UPDATE = "com.alrovik.CHAT_COUNT_UPDATE";
    public static final String TOAST_UPDATE = "com.alrovik.TOAST_UPDATE";

    /**
     * Codes 101 to 108 are all distinct, so a handler can tell which request or permission a
     * result belongs to; a new code needs an unused value.
     */
    public static final int CODE_NO_INTERNET = 101;
    public static final int CODE_REFRESH = 102;
    public static final int CODE_GOOGLE_LOGIN = 103;
    public static final int CODE_MESSAGE = 104;
    public static final int CODE_PAYPAL = 105;
    public static final int CODE_IMAGE_PICKER = 106;
    public static final int CODE_CAMERA_PICKER = 107;
    public static final int PERMISSION_CODE_STORAGE = 108;

    /**
     * Filter ids run from 0 to 8; NONE and CLEAR have no label, and the others pair by name with
     * the strings below.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_CLEAR = 1;
    public static final int FILTER_POPULAR = 2;
    public static final int FILTER_DISTANCE_HIGH_LOW = 3;
    public static final int FILTER_DISTANCE_LOW_HIGH = 4;
    public static final int FILTER_RATING_HIGH_LOW = 5;
    public static final int FILTER_RATING_LOW_HIGH = 6;
    public static final int FILTER_MIN_ORDER_HIGH_LOW = 7;
    public static final int FILTER_MIN_ORDER_LOW_HIGH = 8;

    public static final String FILTER_POPULAR_STRING = "Most popular";
    public static final String FILTER_DISTANCE_HIGH_LOW_STRING = "Distance: far to near";
    public static final String FILTER_DISTANCE_LOW_HIGH_STRING = "Distance: near to far";
    public static final String FILTER_RATING_HIGH_LOW_STRING = "Rating: high to low";
    public static final String FILTER_RATING_LOW_HIGH_STRING = "Rating: low to high";
    public static final String FILTER_MIN_ORDER_HIGH_LOW_STRING = "Minimum order: high to low";
    public static final String FILTER_MIN_ORDER_LOW_HIGH_STRING = "Minimum order: low to high";
}

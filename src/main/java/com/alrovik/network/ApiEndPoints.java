/*
 * Builds the URL strings for every backend call: two fixed paths on one host and a set of
 * endpoints under the other host's "/v5/" prefix. When the alrovik.backend system property is set,
 * it replaces both hosts. Each constant is computed once, when the class is first loaded, so the
 * property must be set before any code touches this class.
 */
package com.alrovik.network;

public class ApiEndPoints {
    public static String AUTH_API = host("https://menu-systems.example") + "/systemsApi/mobile";
    /**
     * Reads the property on every call, unlike the constants, which keep whatever value was seen
     * at class load.
     */
    public static String BASE_URL() {
        return host("https://www.food-ordering.example") + "/v5/";
    }

    public static String POSTCODE_SEARCH = host("https://menu-systems.example") + "/systemsApi/postcode";

    /** Scheme, host and port of both hosts, or the JVM system property alrovik.backend when it is set. */
    private static String host(String given) {
        return System.getProperty("alrovik.backend", given);
    }
    /**
     * Each path is appended directly after the trailing slash of BASE_URL(), so SITE_SETTINGS is
     * the chosen host followed by "/v5/siteSettings".
     */
    public static String SITE_SETTINGS = BASE_URL() + "siteSettings";
    public static String HOME_SEARCH = BASE_URL() + "Searches";
    public static String ACCOUNT = BASE_URL() + "MyAccount";
    public static String MENU_DETAILS = BASE_URL() + "MenuDetails";
    public static String SOCIAL_LOGIN = BASE_URL() + "SocialLogin";
    public static String CUSTOMER_LOGIN = BASE_URL() + "CustomerLogin";
    public static String FORGET_PASSWORD = BASE_URL() + "ForgetPassword";
    public static String CUSTOMER_SIGNUP = BASE_URL() + "CustomerSignUp";
    public static String BOOK_TABLE = BASE_URL() + "BookaTable";
    public static String CHECKOUT = BASE_URL() + "Checkout";
    public static String PLACEORDER = BASE_URL() + "PlaceOrder";
    public static String GET_REWARDS = BASE_URL() + "getRewards";
    public static String DINEINORDER = BASE_URL() + "DineinPlaceOrder";
    public static String PRODUCT_DETAILS = BASE_URL() + "ProductDetails";
    public static String DINEIN_PRODUCT_DETAILS = BASE_URL() + "DineinproductDetails";
    public static String ACCOUNT_HELP = BASE_URL() + "Accounthelp";
    public static String ACCOUNT_QUESTION = BASE_URL() + "AccountQuestion";
    /**
     * Holds the same URL as ACCOUNT.
     */
    public static String MY_ACCOUNT = BASE_URL() + "MyAccount";
    public static String DINE_IN_MENU_DETAILS = BASE_URL() + "DineinMenuDetails";
    public static String BECOMEPARTNER = BASE_URL() + "Becomepartner";
    public static String CUISINELIST = BASE_URL() + "Cuisineslist";
    public static String CHATALLCOUNT = BASE_URL() + "Chatallcounts";
    public static String SEND_OTP=BASE_URL() + "otpsend";
    public static String VERIFY_OTP=BASE_URL() + "otpverify";
}

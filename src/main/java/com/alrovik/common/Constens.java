/*
 * Server endpoint addresses as string constants, most built by appending a path to a base address.
 * SERVER_URL and LIVE_URL hold the same base, so CHECKOUT and the LIVE_URL endpoints reach one
 * server. A few constants are full addresses on a second host, or web pages, and follow neither
 * base.
 */
package com.alrovik.common;

public class Constens {
    /**
     * The base ends with a slash, so each path is appended with no separator; SERVER_URL feeds
     * only CHECKOUT here.
     */
    public static final String SERVER_URL = "https://api.foodorder.example/v2/";
    public static final String CHECKOUT = SERVER_URL + "Checkout";

    /**
     * Changing this base moves every LIVE_URL+ endpoint below. These are compile-time constants,
     * so classes that read them inline the values and must be recompiled as well.
     */
    public static final String LIVE_URL = "https://api.foodorder.example/v2/";

    public static final String MY_ACCOUNT = LIVE_URL+"MyAccount";
    public static final String PRODUCTDETAILS = LIVE_URL+"ProductDetails";
    public static final String MENU_LIST = LIVE_URL+"MenuDetails";
    public static final String DINEIN_MENU_LIST = LIVE_URL+"DineinMenuDetails";
    public static final String DRIVER_LOCATION = LIVE_URL+"DriverCurrentLocation";

    public static final String PRODUCTSUBADDON = LIVE_URL+"ProductSubAddon";
    public static final String PLACE_ORDER = LIVE_URL+"PlaceOrder";
    public static final String DINEIN_PLACE_ORDER = LIVE_URL+"DineinPlaceOrder";
    public static final String BOOKATABLE = LIVE_URL+"BookaTable";
    /**
     * Written out in full rather than built from LIVE_URL, so it stays the same if LIVE_URL
     * changes.
     */
    public static final String ADD_PLACE = "https://api.foodorder.example/v2/StoreMobileApi/requests";
    public static final String OTP_VERIFY = LIVE_URL+"otpverify";
    public static final String OTP_SEND = LIVE_URL+"otpsend";
    public static final String GET_LOCATION = LIVE_URL+"GetLocation";
    /**
     * Served from a second host, independent of the base above. The news, banner, gallery and
     * video addresses below use that host as well.
     */
    public static final String GET_ADDRESS = "https://rms.partner.example/systemsApi/postcode";
    public static final String GET_REWARD = LIVE_URL+"getRewards";
    public static final String ALL_RESTAURANT = LIVE_URL+"Allrestaurants";
    public static final String FORGET_PASSWORD = LIVE_URL+"ForgetPassword";
    public static final String REWARD_HISTORY = LIVE_URL+"rewardHistory";
    public static final String BOOKRES_LIST = LIVE_URL+"RestaurantBooking";

    public static final String SETTINGS = LIVE_URL+"siteSettings";

    public static final String LOGIN = LIVE_URL+"CustomerLogin";
    public static final String SIGNUP = LIVE_URL+"CustomerSignUp";
    public static final String STORE_LIST =LIVE_URL+"Searches";
    public static final String SOCIAL_LOGIN =LIVE_URL+"SocialLogin";
    public static final String NEWS_FEED = "https://rms.partner.example/systems/mobileApi/news";

    public static final String APP_BUTTON = "https://rms.partner.example/systemsApi/mobile";
    /**
     * These two addresses are web pages rather than API paths.
     */
    public static final String TERMS_CONDITION = "https://www.foodsite.example/pages/terms-and-conditions";
    public static final String PRIVACY_POLICY = "https://www.foodsite.example/pages/privacy-policy";
    public static final String BANNER_IMAGE = "https://rms.partner.example/systems/mobileApi/bannerImages";
    public static final String GALLERY_IMAGE = "https://rms.partner.example/systems/mobileApi/galleryImages";
    public static final String VIDEO_IMAGE = "https://rms.partner.example/systems/mobileApi/videoGallery";
}

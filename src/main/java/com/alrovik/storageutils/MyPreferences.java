/*
 * Stores app state in one private SharedPreferences file: strings as they are, other objects as
 * Gson JSON, and a few flags as booleans. Saves go through put, which removes the key when given
 * null, and reads go through get, which returns null for an absent key. Each read gives a newly
 * parsed object, so changing it alters nothing stored until it is saved again. Logout clears the
 * session keys and keeps the rest.
 */
package com.alrovik.storageutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrovik.models.Address;
import com.alrovik.models.ButtonStates;
import com.alrovik.models.MainSiteSettings;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.Postcode;
import com.alrovik.models.Restaurant;
import com.alrovik.models.SiteSettings;
import com.alrovik.models.User;
import com.google.gson.Gson;

/** App state kept across launches; objects are stored as Gson JSON. */
public class MyPreferences {
    /**
     * These values are the stored keys; changing one makes the data saved under the old key
     * unreachable.
     */
    private static final String DEVICE_ID = "device_id", LOGGED_IN_USER = "logged_in_user",
            SITE_SETTINGS = "site_settings", CURRENT_RESTAURANT = "current_restaurant",
            ORDER_RESTAURANT = "order_restaurant", CURRENT_POSTCODE = "current_postcode",
            CURRENT_ADDRESS = "current_address", DEFAULT_PAYMENT_METHOD = "default_payment_method",
            BUTTON_STATES = "button_states", REWARD_POINT = "reward_point", REFERRAL = "referral",
            REMEMBER_DETAILS = "remember_details", SELECTED_COUNTRY = "selected_country",
            WELCOMED = "welcomed", LOGIN_SKIPPED = "login_skipped", POSTCODE_SKIPPED = "postcode_skipped";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public MyPreferences(Context context) {
        preferences = context.getSharedPreferences("alrovik_preferences", Context.MODE_PRIVATE);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a get right after a
     * put sees the new value. A String is stored raw, which is what getDeviceId and
     * getSelectedCountry read back with getString.
     */
    private void put(String key, Object value) {
        if (value == null) preferences.edit().remove(key).apply();
        else preferences.edit().putString(key, value instanceof String ? (String) value : gson.toJson(value)).apply();
    }

    /**
     * Parses the stored JSON into a new instance of type; text that is not valid JSON for it makes
     * Gson throw.
     */
    private <T> T get(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) return null;
        return gson.fromJson(json, type);
    }

    public void setDeviceId(String id) {
        put(DEVICE_ID, id);
    }

    public String getDeviceId() {
        return preferences.getString(DEVICE_ID, null);
    }

    public User getLoggedInUser() {
        return get(LOGGED_IN_USER, User.class);
    }

    public void saveLoggedInUser(User user) {
        put(LOGGED_IN_USER, user);
    }

    /** Ends the session; device id, country, welcome flag and site settings stay. */
    public void logout() {
        // The current restaurant, postcode, button states, reward and referral options, remembered
        // details and the postcode-skipped flag also survive logout.
        preferences.edit().remove(LOGGED_IN_USER).remove(ORDER_RESTAURANT).remove(CURRENT_ADDRESS)
                .remove(DEFAULT_PAYMENT_METHOD).remove(LOGIN_SKIPPED).apply();
    }

    public SiteSettings getSiteSettings() {
        return get(SITE_SETTINGS, SiteSettings.class);
    }

    public void saveSiteSettings(SiteSettings siteSettings) {
        put(SITE_SETTINGS, siteSettings);
    }

    public Restaurant getCurrentRestaurant() {
        return get(CURRENT_RESTAURANT, Restaurant.class);
    }

    public void saveCurrentRestaurant(Restaurant restaurant) {
        put(CURRENT_RESTAURANT, restaurant);
    }

    public Restaurant getOrderRestaurant() {
        return get(ORDER_RESTAURANT, Restaurant.class);
    }

    public void saveOrderRestaurant(Restaurant restaurant) {
        put(ORDER_RESTAURANT, restaurant);
    }

    public void deleteOrderRestaurant() {
        // Passing null to put removes the key, so getOrderRestaurant returns null afterwards.
        put(ORDER_RESTAURANT, null);
    }

    public Postcode getCurrentPostcode() {
        return get(CURRENT_POSTCODE, Postcode.class);
    }

    public void saveCurrentPostcode(Postcode postcode) {
        put(CURRENT_POSTCODE, postcode);
    }

    public Address getCurrentAddress() {
        return get(CURRENT_ADDRESS, Address.class);
    }

    public void saveCurrentAddress(Address address) {
        put(CURRENT_ADDRESS, address);
    }

    public PaymentMethod getDefaultPaymentMethod() {
        return get(DEFAULT_PAYMENT_METHOD, PaymentMethod.class);
    }

    public void saveDefaultPaymentMethod(PaymentMethod paymentMethod) {
        put(DEFAULT_PAYMENT_METHOD, paymentMethod);
    }

    public ButtonStates getButtonStates() {
        return get(BUTTON_STATES, ButtonStates.class);
    }

    public void saveButtonStates(ButtonStates buttonStates) {
        put(BUTTON_STATES, buttonStates);
    }

    public MainSiteSettings.RewardPoint getRewardPoint() {
        return get(REWARD_POINT, MainSiteSettings.RewardPoint.class);
    }

    public void saveRewardPoint(MainSiteSettings.RewardPoint rewardPoint) {
        put(REWARD_POINT, rewardPoint);
    }

    public MainSiteSettings.Referral getReferral() {
        return get(REFERRAL, MainSiteSettings.Referral.class);
    }

    public void saveReferral(MainSiteSettings.Referral referral) {
        put(REFERRAL, referral);
    }

    /**
     * Remembered details are a User entry separate from the logged-in user, and logout does not
     * clear them.
     */
    public User getRememberDetails() {
        return get(REMEMBER_DETAILS, User.class);
    }

    public void saveRememberDetails(User user) {
        put(REMEMBER_DETAILS, user);
    }

    public void removeRememberDetails() {
        put(REMEMBER_DETAILS, null);
    }

    /** Country code chosen on the select_country screen ("IN" = India, else UK); null until chosen. */
    public String getSelectedCountry() {
        return preferences.getString(SELECTED_COUNTRY, null);
    }

    public void saveSelectedCountry(String country) {
        // A null country removes the key, so getSelectedCountry goes back to null.
        put(SELECTED_COUNTRY, country);
    }

    public boolean isWelcomed() {
        // Absent flags read as false, so a new install starts not welcomed and not skipped.
        return preferences.getBoolean(WELCOMED, false);
    }

    /**
     * Booleans are written with putBoolean rather than put, so get must not read these keys, since
     * getString throws ClassCastException for a boolean entry.
     */
    public void welcomed(boolean welcomed) {
        preferences.edit().putBoolean(WELCOMED, welcomed).apply();
    }

    public boolean isLoginSkipped() {
        return preferences.getBoolean(LOGIN_SKIPPED, false);
    }

    public void login_skipped(boolean skipped) {
        preferences.edit().putBoolean(LOGIN_SKIPPED, skipped).apply();
    }

    public boolean isPostcodeSkipped() {
        return preferences.getBoolean(POSTCODE_SKIPPED, false);
    }

    public void postcodeSkipped(boolean skipped) {
        preferences.edit().putBoolean(POSTCODE_SKIPPED, skipped).apply();
    }
}

/*
 * Factory methods that build, but do not send, requests to the endpoints in ApiEndPoints; the
 * caller executes the returned ANRequest and handles its response. Some methods send a model
 * object as a JSON body, and others send form fields. Most account and checkout methods share one
 * URL and let the server choose the operation from the "action" and "page" fields, so those two
 * values must match what the server expects. Several methods also scope the request with the
 * app-wide MyApp.RESTAURANT_ID.
 */
package com.alrovik.network;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.alrovik.MyApp;

import java.io.File;

public class ApiUtils {
    /**
     * The model object is serialized as the JSON request body, so its field names become the keys
     * the server reads; getSignup, getHome, bookATable and getAccount work the same way.
     */
    public static ANRequest getLogin(Object baseModel) {
        return AndroidNetworking.post(ApiEndPoints.CUSTOMER_LOGIN).addApplicationJsonBody(baseModel).build();
    }

    public static ANRequest getSignup(Object baseModel) {
        return AndroidNetworking.post(ApiEndPoints.CUSTOMER_SIGNUP).addApplicationJsonBody(baseModel).build();
    }

    public static ANRequest getHome(Object baseModel) {
        return AndroidNetworking.post(ApiEndPoints.HOME_SEARCH).addApplicationJsonBody(baseModel).build();
    }

    /**
     * Goes to POSTCODE_SEARCH on the other host, not under "/v5/", with a single form field.
     */
    public static ANRequest getPostcode(String postcode) {
        return AndroidNetworking.post(ApiEndPoints.POSTCODE_SEARCH).addBodyParameter("postcode", postcode).build();
    }

    /**
     * ACCOUNT request in which page "AddressBookList" with action "MyAccount" selects the
     * operation; most of the ACCOUNT methods below follow the same page/action pattern.
     */
    public static ANRequest getAddresses(String customerId) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("customer_id", customerId)
                .addBodyParameter("page", "AddressBookList")
                .addBodyParameter("action", "MyAccount")
                .build();
    }

    /**
     * The fixed tag lets callers cancel pending menu-detail requests through the library's
     * cancel-by-tag.
     */
    public static ANRequest getRestaurantDetails(String resId, String postcode) {
        return AndroidNetworking.post(ApiEndPoints.MENU_DETAILS)
                .addBodyParameter("resId", resId)
                .addBodyParameter("postcode", postcode)
                .setTag("restaurant_details")
                .build();
    }

    public static ANRequest getRestaurantDetails(String resId, String postcode, String tag) {
        // A null tag falls back to the same tag as the two-argument overload, so requests from
        // both overloads can be cancelled together.
        if (tag == null) {
            tag = "restaurant_details";
        }

        return AndroidNetworking.post(ApiEndPoints.MENU_DETAILS)
                .addBodyParameter("resId", resId)
                .addBodyParameter("postcode", postcode)
                .setTag(tag)
                .build();

    }

    /**
     * Identifies the restaurant by the scanned QR code instead of a restaurant id, and sets no
     * tag.
     */
    public static ANRequest getDineInRestaurant(String qrCode, String postcode) {
        return AndroidNetworking.post(ApiEndPoints.DINE_IN_MENU_DETAILS)
                .addBodyParameter("qr_code", qrCode)
                .addBodyParameter("postcode", postcode)
                .build();
    }

    /**
     * Adds MyApp.RESTAURANT_ID so the booking history is limited to that restaurant.
     */
    public static ANRequest getReservations(String customerId) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("customer_id", customerId)
                .addBodyParameter("page", "BookingHistory")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("restaurant_id", MyApp.RESTAURANT_ID)
                .build();
    }

    /**
     * isAdd is sent unchanged as "is_favourite", so the caller must pass the exact string value
     * the server expects for adding or removing.
     */
    public static ANRequest getFavouriteAction(String cusId, String resId, String isAdd) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("page", "restaurantfavouriteChange")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("restaurant_id", resId)
                .addBodyParameter("customer_id", cusId)
                .addBodyParameter("is_favourite", isAdd)
                .build();
    }

    public static ANRequest bookATable(Object baseModel) {
        return AndroidNetworking.post(ApiEndPoints.BOOK_TABLE).addApplicationJsonBody(baseModel).build();
    }

    public static ANRequest getAccount(Object baseModel) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT).addApplicationJsonBody(baseModel).build();
    }

    public static ANRequest saveAddress(String address,
                                        String customer_id,
                                        String flat_no, String title, String zipcode,
                                        String latitude, String longitude, String resid) {
        // Only resid is defaulted, to an empty string when null, so that field is always present;
        // every other value is passed as given.
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("page", "AddressBookAdd")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("address", address)
                .addBodyParameter("customer_id", customer_id)
                .addBodyParameter("flat_no", flat_no)
                .addBodyParameter("title", title)
                .addBodyParameter("zipcode", zipcode)
                .addBodyParameter("latitude", latitude)
                .addBodyParameter("longitude", longitude)
                .addBodyParameter("resid", resid == null ? "" : resid)
                .build();
    }

    /**
     * Editing uses page "AddressBook" with addressAction "AddressBookEdit" rather than its own
     * page, and unlike saveAddress it sends no resid.
     */
    public static ANRequest updateAddress(String addressBookId, String address,
                                          String customer_id,
                                          String flat_no, String title, String zipcode,
                                          String latitude, String longitude) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("page", "AddressBook")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("address", address)
                .addBodyParameter("addressBookId", addressBookId)
                .addBodyParameter("addressAction", "AddressBookEdit")
                .addBodyParameter("customer_id", customer_id)
                .addBodyParameter("flat_no", flat_no)
                .addBodyParameter("title", title)
                .addBodyParameter("zipcode", zipcode)
                .addBodyParameter("latitude", latitude)
                .addBodyParameter("longitude", longitude)
                .build();
    }

    /**
     * The caller supplies both action and page, so this one builder serves several history lists,
     * each scoped to MyApp.RESTAURANT_ID.
     */
    public static ANRequest getHistory(String action, String page, String customerId) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", action)
                .addBodyParameter("page", page)
                .addBodyParameter("customer_id", customerId)
                .addBodyParameter("restaurant_id", MyApp.RESTAURANT_ID)
                .build();
    }

    /**
     * The card id is sent under the key "stripeId".
     */
    public static ANRequest removeSavedCard(String customerId, String cardId) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "SavedCardDelete")
                .addBodyParameter("customer_id", customerId)
                .addBodyParameter("stripeId", cardId)
                .build();
    }

    /**
     * With no file, this matches the one-argument getAccount. With a file, it switches to a
     * multipart upload: the file goes in the "image" part and the model's fields become multipart
     * parameters instead of a JSON body.
     */
    public static ANRequest getAccount(Object baseModel, File file) {
        if (file == null) {
            return AndroidNetworking.post(ApiEndPoints.ACCOUNT).addApplicationJsonBody(baseModel).build();
        } else
            return AndroidNetworking.upload(ApiEndPoints.ACCOUNT).addMultipartFile("image", file).addMultipartParameter(baseModel).build();
    }

    /**
     * Coordinates go under "latitudeTo" and "longitudeTo".
     */
    public static ANRequest getFavouritesList(String customer_id, String latitude, String longitude) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("page", "Listfavouriterestaurant")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("customer_id", customer_id)
                .addBodyParameter("latitudeTo", latitude)
                .addBodyParameter("longitudeTo", longitude)
                .build();
    }

    /**
     * type is placed in "action", so it selects which timing lookup the checkout endpoint performs
     * for that date and restaurant.
     */
    public static ANRequest getCheckoutTiming(String resId, String date, String type) {
        return AndroidNetworking.post(ApiEndPoints.CHECKOUT)
                .addBodyParameter("action", type)
                .addBodyParameter("date", date)
                .addBodyParameter("resid", resId)
                .build();
    }

    /**
     * The restaurant id is sent as "store_id" here, although other checkout calls use "resid".
     */
    public static ANRequest applyPromoCode(String customerId, String resId, String code) {
        return AndroidNetworking.post(ApiEndPoints.CHECKOUT)
                .addBodyParameter("action", "VoucherAdded")
                .addBodyParameter("store_id", resId)
                .addBodyParameter("customer_id", customerId)
                .addBodyParameter("voucherCode", code)
                .build();
    }

    /**
     * The int ids are converted to decimal strings, so 0 is sent as "0".
     */
    public static ANRequest getCheckoutAddresses(int customerId, int resId) {
        return AndroidNetworking.post(ApiEndPoints.CHECKOUT)
                .addBodyParameter("action", "addressBookList")
                .addBodyParameter("customer_id", String.valueOf(customerId))
                .addBodyParameter("resid", String.valueOf(resId))
                .build();
    }

    /**
     * cart is a pre-serialized string, sent verbatim as "cartdetails".
     */
    public static ANRequest updateCartOnline(int customerId, String cart) {
        return AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "cartupdates")
                .addBodyParameter("customer_id", String.valueOf(customerId))
                .addBodyParameter("cartdetails", cart)
                .build();
    }
}

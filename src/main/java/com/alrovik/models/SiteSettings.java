/*
 * Holds the site-wide settings as one flat record: contact and address details, SMTP and SMS
 * credentials, payment keys, social login keys, analytics codes, notification switches, charges
 * and app version strings. It has no logic, so choosing live or test credentials, parsing numbers
 * kept as text and acting on the switch strings all fall to the code that reads it.
 */
package com.alrovik.models;

public class SiteSettings {
    public int id;
    public String contact_us_email;
    public String site_logo;
    public String site_name;
    public String smtp_username;
    public String smtp_password;
    public String default_language;
    public String multiple_language;
    public String other_language;
    public String site_timezone;
    public String site_currency;
    public float service_charge;
    public float vat_percent;
    public float card_fee;
    public String paypal_mode;
    public String vat_no;
    /**
     * Stripe keys come in live and Test pairs beside stripe_mode, and the live_clientid and
     * test_clientid pairs below likewise hold both sets at once; nothing here picks one.
     */
    public String stripe_publishkey;
    public String stripe_secretkey;
    public String stripe_publishkeyTest;
    public String stripe_secretkeyTest;
    public String stripe_mode;
    public String live_clientid;
    public String live_secretkey;
    public String test_clientid;
    public String test_secretkey;
    public String facebook_login;
    public String facebook_api_id;
    public String facebook_secret_key;
    public String google_login;
    public String google_api_id;
    public String google_secret_key;
    public String twitter_login;
    public String twitter_key;
    public String twitter_secret_key;
    public String apple_login;
    public String fcm_key;
    public String zoopim_code;
    public String woopra_analytics;
    public String google_analytics;
    public String order_email;
    public String meta_title;
    public String meta_keywords;
    public String meta_description;
    public String complaint_all;
    public String address_mode;
    public float assign_miles;
    public String search_by;
    public String getaddress_key;
    public String site_address;
    public String site_country;
    public String site_state;
    public String site_city;
    public String site_zip;
    public String created;
    public String updated;
    public String invoice_duration;
    /**
     * Five Google keys sit in numbered fields rather than a list, so adding another means adding a
     * field.
     */
    public String google_key1;
    public String google_key2;
    public String google_key3;
    public String google_key4;
    public String google_key5;
    public String contact_phone;
    public float site_mile;
    public String sms_option;
    public String sms_id;
    public String sms_token;
    public String sms_source_number;
    public String mail_option;
    public String admin_chat_all;
    public String admin_complaint_all;
    public String admin_order_all;
    public String admin_pending_order;
    public String banner_status;
    public String dine_in;
    public float charity_amount;
    public String charity_message;
    /**
     * Versions are strings; compared as text "10" sorts before "9", so numeric ordering needs each
     * part parsed.
     */
    public String android_version;
    public String ios_version;
    /**
     * pending_order_time is a float, and this class states no unit for it.
     */
    public float pending_order_time;
    public String stripe_descriptor;
    public String stripe_description;
    public String assign_status;
    public String invoice_email;
    public String smtp_host;
    /**
     * smtp_port is a String, so it must be parsed before it can be used as a port number.
     */
    public String smtp_port;
    public int user_id;
    public String admin_name;
    public String admin_email;
    public String admin_phone;
    public String chat_all;
    public String restaurant_order_all;
    public String restaurant_pending_order;
    public String sms_username;
    public String sms_password;
    public String mailchimp_key;
    public String mailchimp_list_id;
    public String pusher_key;
    public String pusher_id;
    public String pusher_secret;
    public String site_currency_code;
    public String site_fav;
    public String offline_status;
    public String offline_notes;
    public String fcm_key1;
}

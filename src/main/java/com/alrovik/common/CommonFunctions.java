/*
 * Static helpers shared across screens: the loading dialog, date reformatting between fixed server
 * patterns and display patterns, hashing, profile completeness, geocoding, connectivity and cart
 * notifications. The date helpers each build fresh SimpleDateFormat objects in the default locale.
 * On a parse failure most of them print the stack trace and return null; convertStringDateToDate
 * instead falls back to the current time, and formatTimestampAndGetMs to 0. The only shared state
 * is the df field. The cart helpers either send a fire-and-forget network update or a local
 * broadcast.
 */
package com.alrovik.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonFunctions {
    /**
     * Formats with at most two fraction digits and no trailing zeros, e.g. 3.456 becomes "3.46"
     * and 2.0 becomes "2". It is one mutable instance shared by every caller.
     */
    public static DecimalFormat df = new DecimalFormat("#.##");
    public static AlertDialog customProgressDialog(Context context, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate view
        View dialogView = inflater.inflate(R.layout.progress_dialog_layout, null);
        LottieAnimationView lottieAnimationView = dialogView.findViewById(R.id.loadingAnim);
        // KeyPath "**" matches every layer of the animation, so each layer is recoloured with
        // restaurant_primary. SRC_ATOP keeps each layer's own alpha shape.
        lottieAnimationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                return new PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.restaurant_primary),
                        PorterDuff.Mode.SRC_ATOP
                );
            }
        });
        //sets message
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);

        // A null or empty message leaves whatever text the layout itself defines.
        if (!Validators.isNullOrEmpty(message)) {
            tvMessage.setText(message);
        }

        dialogBuilder.setView(dialogView);
        // Back presses and outside taps cannot dismiss this dialog, so whoever shows it must also
        // dismiss it.
        dialogBuilder.setCancelable(false);

        AlertDialog b = dialogBuilder.create();
        // A transparent window background and zero dim show only the animation card, over a screen
        // that stays undimmed.
        b.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        b.getWindow().setDimAmount(0f);
        return b;
    }

    /**
     * Joins the parts in order with no separator. A null element is appended as the text "null",
     * e.g. ("a", null, "b") gives "anullb".
     */
    public static String StringAppender(String... strings) {
        StringBuilder result = new StringBuilder();
        for (String a : strings) {
            result.append(a);
        }
        return result.toString();
    }

    public static JSONArray convertToJSONArray(ResultSet resultSet)
            throws Exception {
        JSONArray jsonArray = new JSONArray();
        // Each row becomes one object. JDBC column indexes start at 1, hence i + 1.
        while (resultSet.next()) {
            int total_rows = resultSet.getMetaData().getColumnCount();
            JSONObject obj = new JSONObject();
            for (int i = 0; i < total_rows; i++) {
                // Labels are lower-cased to become keys, so columns whose labels match ignoring
                // case collapse to the later column's value. A SQL NULL comes back as null from
                // getObject, and org.json's put then leaves that key out.
                obj.put(resultSet.getMetaData().getColumnLabel(i + 1)
                        .toLowerCase(), resultSet.getObject(i + 1));
            }
            jsonArray.put(obj);
        }
        return jsonArray;
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes() uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String, two digits a byte
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0–255 before formatting, e.g. byte
                // -1 becomes "ff". The 16-byte digest yields 32 hex characters.
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // When MD5 is unavailable the caller gets an empty string rather than an exception.
            return "";
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flags value 0 asks for the keyboard to be hidden without the implicit-only restriction,
        // using the given view's window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Converts a yyyy-MM-dd string into a zero-padded day, a short month name and the year, e.g.
     * day 5 of March becomes "05 Mar" followed by the year. Month names follow the device locale,
     * and an unparsable input gives null.
     */
    public static String getFormattedDate(String date) {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        Date targetDate = null;
        String formattedDate = null;
        try {
            targetDate = originalFormat.parse(date);
            formattedDate = targetFormat.format(targetDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    public static Date convertStringDateToDate(String date, String format) {
        DateFormat originalFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Starts as the current time, so a failed parse returns the current time instead of null.
        Date targetDate = new Date();
        try {
            targetDate = originalFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return targetDate;
    }

    /**
     * Input must match yyyy-MM-dd HH:mm:ss. Returns null when it doesn't.
     */
    public static String getDesiredFormattedDate(String date, String format) {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Only the output pattern comes from the caller, e.g. "dd MMM" keeps just the day and
        // short month.
        DateFormat targetFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date targetDate = null;
        String formattedDate = null;
        try {
            targetDate = originalFormat.parse(date);
            formattedDate = targetFormat.format(targetDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Same as getFormattedDate but with a caller-chosen output pattern. The input stays
     * yyyy-MM-dd, and a failure gives null.
     */
    public static String formatDate(String date, String format) {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat targetFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date targetDate = null;
        String formattedDate = null;
        try {
            targetDate = originalFormat.parse(date);

            formattedDate = targetFormat.format(targetDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    // For the known target formats, the day is written with an ordinal suffix (1st, 2nd, 3rd, 4th...)
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(String date, String format, String newFormat) {
        // Parses with the caller's input pattern. The ordinal rewrite below applies only when
        // newFormat equals one of four known patterns, ignoring case; any other pattern returns
        // the plain formatted string.
        DateFormat originalFormat = new SimpleDateFormat(format, Locale.getDefault());
        DateFormat targetFormat = new SimpleDateFormat(newFormat, Locale.getDefault());
        Date targetDate = null;
        String formattedDate = null;
        try {
            targetDate = originalFormat.parse(date);

            formattedDate = targetFormat.format(targetDate);
            // The day used for the suffix comes from reparsing the formatted text. If that reparse
            // fails, the catch below returns the plain formatted string that was already computed.
            Date reparsedDate = targetFormat.parse(formattedDate);

            if (newFormat.equalsIgnoreCase("dd MMM yyyy")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(reparsedDate);
                int day = cal.get(Calendar.DATE);
                // Days 11 to 18 skip the switch and get "th". Day 19 goes through the switch, but
                // 19 % 10 = 9 also lands on "th". Otherwise the last digit decides: 1 gives "1st",
                // 22 gives "22nd", 23 gives "23rd", 31 gives "31st" and 25 gives "25th".
                if (!((day > 10 && day < 19))) {
                    switch (day % 10) {
                        case 1:
                            // The single-letter d pattern drops the leading zero, so day 01
                            // becomes "1st". The quoted suffix is literal text.
                            return new SimpleDateFormat("d'st' MMM yyyy").format(targetDate);
                        case 2:
                            return new SimpleDateFormat("d'nd' MMM yyyy").format(targetDate);
                        case 3:
                            return new SimpleDateFormat("d'rd' MMM yyyy").format(targetDate);
                        default:
                            return new SimpleDateFormat("d'th' MMM yyyy").format(targetDate);
                    }
                } else {
                    return new SimpleDateFormat("d'th' MMM yyyy").format(targetDate);
                }
            } else if (newFormat.equalsIgnoreCase("EEE dd MMM")) {
                // Same suffix rule, for the weekday, day and month pattern that has no year.
                Calendar cal = Calendar.getInstance();
                cal.setTime(reparsedDate);
                int day = cal.get(Calendar.DATE);
                if (!((day > 10 && day < 19))) {
                    switch (day % 10) {
                        case 1:
                            return new SimpleDateFormat("EEE d'st' MMM").format(targetDate);
                        case 2:
                            return new SimpleDateFormat("EEE d'nd' MMM").format(targetDate);
                        case 3:
                            return new SimpleDateFormat("EEE d'rd' MMM").format(targetDate);
                        default:
                            return new SimpleDateFormat("EEE d'th' MMM").format(targetDate);
                    }
                } else {
                    return new SimpleDateFormat("EEE d'th' MMM").format(targetDate);
                }
            } else if (newFormat.equalsIgnoreCase("EEE dd MMM, yyyy")) {
                // Same suffix rule, for the weekday pattern with a comma before the year.
                Calendar cal = Calendar.getInstance();
                cal.setTime(reparsedDate);
                int day = cal.get(Calendar.DATE);
                if (!((day > 10 && day < 19))) {
                    switch (day % 10) {
                        case 1:
                            return new SimpleDateFormat("EEE d'st' MMM, yyyy").format(targetDate);
                        case 2:
                            return new SimpleDateFormat("EEE d'nd' MMM, yyyy").format(targetDate);
                        case 3:
                            return new SimpleDateFormat("EEE d'rd' MMM, yyyy").format(targetDate);
                        default:
                            return new SimpleDateFormat("EEE d'th' MMM, yyyy").format(targetDate);
                    }
                } else {
                    return new SimpleDateFormat("EEE d'th' MMM, yyyy").format(targetDate);
                }
            } else if (newFormat.equalsIgnoreCase("EEE dd MMM 'at' hh:mm a")) {
                // Same suffix rule; the time keeps the 12-hour clock and the AM/PM marker of the
                // requested pattern.
                Calendar cal = Calendar.getInstance();
                cal.setTime(reparsedDate);
                int day = cal.get(Calendar.DATE);
                if (!((day > 10 && day < 19))) {
                    switch (day % 10) {
                        case 1:
                            return new SimpleDateFormat("EEE d'st' MMM 'at' hh:mm a").format(targetDate);
                        case 2:
                            return new SimpleDateFormat("EEE d'nd' MMM 'at' hh:mm a").format(targetDate);
                        case 3:
                            return new SimpleDateFormat("EEE d'rd' MMM 'at' hh:mm a").format(targetDate);
                        default:
                            return new SimpleDateFormat("EEE d'th' MMM 'at' hh:mm a").format(targetDate);
                    }
                } else {
                    return new SimpleDateFormat("EEE d'th' MMM 'at' hh:mm a").format(targetDate);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached for any unrecognised pattern, or when a parse fails. The result is null if the
        // input did not parse, otherwise the plain formatted string.
        return formattedDate;
    }

    public static String formatTimestamp(String date, String format) {
        // Expects a 'T'-separated timestamp whose time has no colons and whose zone is an RFC 822
        // offset, e.g. yyyy-MM-ddT143000+0100. A colon-separated time does not match and yields
        // null.
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.getDefault());
        DateFormat targetFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date targetDate = null;
        String formattedDate = null;
        try {
            targetDate = originalFormat.parse(date);

            formattedDate = targetFormat.format(targetDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    public static long formatTimestampAndGetMs(String date) {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.getDefault());
        Date targetDate = null;
        try {
            targetDate = originalFormat.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed parse returns 0, the epoch, instead of throwing.
        if (targetDate == null) {
            return 0;
        } else {
            return targetDate.getTime();
        }
    }

    public static String formatMili(long milis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // DateFormat.format accepts a Number and reads it as milliseconds since the epoch. The
        // boxed long is formatted in the default time zone.
        return sdf.format(milis);
    }

    /**
     * Each of five customer fields adds 20 when non-empty, giving 0 to 100 in steps of 20. For
     * example, with only the first name and phone set the result is 40. user and its
     * customerDetails must be non-null.
     */
    public static int getProfilePercentage(User user) {
        int percentage = 0;

        if (!Validators.isNullOrEmpty(user.customerDetails.first_name)) {
            percentage += 20;
        }
        if (!Validators.isNullOrEmpty(user.customerDetails.last_name)) {
            percentage += 20;
        }
        if (!Validators.isNullOrEmpty(user.customerDetails.phone_number)) {
            percentage += 20;
        }
        if (!Validators.isNullOrEmpty(user.customerDetails.username)) {
            percentage += 20;
        }
        if (!Validators.isNullOrEmpty(user.customerDetails.image)) {
            percentage += 20;
        }

        return percentage;
    }

    public static Address getAddressByLocation(Context context, double latitude, double longitude) {

        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Requests at most one match and returns it. An empty or null result, or an
            // IOException, gives null.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }

        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        return null;
    }

    public static void updateCartOnline(int customerId, String cartData) {
        // Fire-and-forget: the response is only logged, errors are logged without their details,
        // and nothing reaches the caller.
        ApiUtils.updateCartOnline(customerId, cartData).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        LogUtils.e("Update Cart Online: ", new Gson().toJson(response));
                    }

                    @Override
                    public void onError(ANError anError) {
                        LogUtils.e("Update cart online error: ");
                    }
                }
        );

    }

    public static String getTodayDay() {
        Calendar calendar = Calendar.getInstance();
        // Full weekday name for the current day in the default locale, e.g. "Monday" with an
        // English locale.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    public static void notifyCartCount(Context context) {
        // The local broadcast stays within the app process. Receivers of Constants.CART_UPDATE see
        // the update_cart_count flag set to true.
        Intent intent = new Intent(Constants.CART_UPDATE);
        intent.putExtra("update_cart_count", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and otherwise reports whether that
        // network is connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static Intent setMessageResult(String s) {
        // Wraps a text under the "message" key, the same key BaseActivity's toast receiver reads.
        Intent data = new Intent();
        data.putExtra("message", s);
        return data;
    }
}

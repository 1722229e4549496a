/*
 * Shows the details of the restaurant held in MyApp.openedRestaurant: delivery fee, minimum order,
 * distance, logo, about text, address, an HTML rating block, a map marker and two weekly tables of
 * delivery and pickup hours. onCreateView inflates the layout, initViews binds the views and
 * requests the map, and onViewCreated starts the map, fills the views once through updateViews,
 * then wires the click handlers. The favourite heart toggles the flag locally first, then asks the
 * server and toggles back on failure, keeping MyApp.favouriteList and
 * RestaurantDetailsActivity.openedRestaurant in step. onResume re-reads the shared restaurant to
 * refresh the heart, and the fragment's lifecycle callbacks are passed on to the map view.
 */
package com.alrovik.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.AppMapView;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantTiming;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map view set up in initViews can call onMapReady back on
 * this fragment once the map exists.
 */
public class RestaurantInfoFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Read from the static MyApp.openedRestaurant when the fragment object is built, not when its
     * view is made. updateViews, onMapReady and the click handlers use this field, and
     * updateFavouriteUI replaces it on each resume. While it is null, updateViews and onMapReady
     * change nothing.
     */
    private Restaurant restaurant = MyApp.openedRestaurant;
    /**
     * Captured at construction and read again on each favourite tap, so a login made after this
     * fragment exists is seen by the favourite button and the request.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * One time view and one label per weekday for each of the two tables. The time views get the
     * hours text or CLOSED and may turn green or red. The label views only turn green, to mark
     * today. tvRatingHeader and tvRatingInfo are shown and hidden together with the rating web
     * view.
     */
    private TextView tvMinOrder, tvDistance, tvDeliveryFee, tvAddress, tvInfo, tvMondayTime, tvTuesdayTime, tvWedTime,
            tvThursdayTime, tvFridayTime, tvSatTime, tvPickWedTimeLabel, tvPickThursdayTimeLabel, tvPickFridayTimeLabel,
            tvPickSatTimeLabel, tvPickSundayTimeLabel, tvSundayTime, tvPickMondayTime, tvPickTuesdayTime, tvPickWedTime,
            tvPickThursdayTime, tvPickFridayTime, tvPickSatTime, tvPickSundayTime, tvMondayTimeLabel, tvTuesdayTimeLabel,
            tvWedTimeLabel, tvThursdayTimeLabel, tvFridayTimeLabel, tvSatTimeLabel, tvSundayTimeLabel,
            tvPickMondayTimeLabel, tvPickTuesdayTimeLabel, tvRatingHeader, tvRatingInfo;
    /**
     * Renders the restaurant's food_rating as centred HTML, with JavaScript on. It is hidden when
     * that field is null or empty.
     */
    private WebView webView;
    private ImageView ivRestaurantLogo, ivFavourite;
    /**
     * llDeliveryTimes and llPickupTimes hold the two hour tables. llDeliveryTimesTab and
     * llPickupTimesTab are the tabs that switch between them. The fee, distance and minimum order
     * rows sit beside them.
     */
    private LinearLayout llDeliveryFee, llCallUs, llEmailUs, llDistance, llMinOrder, llDeliveryTimes, llPickupTimes,
            llDeliveryTimesTab, llPickupTimesTab;
    /**
     * Indicators set to VISIBLE or INVISIBLE, never GONE, in step with the two tables. They keep
     * their space in the layout while marking which table is in view.
     */
    private View vDelivery, vPickup;
    /**
     * cvTimes wraps both tables and is hidden only when neither schedule has a day with hours.
     * Each llDay and llPickupDay row is hidden on its own when that day has no hours.
     */
    private LinearLayout cvTimes, llMonday, llTuesday, llWed, llThursday, llFriday, llSaturday, llSunday, llPickupMonday,
            llPickupTuesday, llPickupWed, llPickupThursday, llPickupFriday, llPickupSaturday, llPickupSunday;
    /**
     * Gets onCreate, onStart, onResume, onPause, onStop and onDestroy from the matching overrides
     * of this fragment. It reports the map back through getMapAsync.
     */
    private AppMapView mapView;

    /**
     * Passes an empty Bundle. Nothing is read back from the arguments, because the restaurant
     * comes from MyApp.openedRestaurant instead.
     */
    public static RestaurantInfoFragment getInstance() {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurant_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        updateViews();
        setListener();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        tvMinOrder = rootView.findViewById(R.id.tvMinOrder);
        tvDistance = rootView.findViewById(R.id.tvDistance);
        tvDeliveryFee = rootView.findViewById(R.id.tvDeliveryFee);
        ivRestaurantLogo = rootView.findViewById(R.id.ivRestaurantLogo);
        ivFavourite = rootView.findViewById(R.id.ivFavourite);
        tvAddress = rootView.findViewById(R.id.tvAddress);
        tvInfo = rootView.findViewById(R.id.tvInfo);
        llCallUs = rootView.findViewById(R.id.llCallUs);
        llEmailUs = rootView.findViewById(R.id.llEmailUs);
        llDistance = rootView.findViewById(R.id.llDistance);
        llDeliveryFee = rootView.findViewById(R.id.llDeliveryFee);
        llMinOrder = rootView.findViewById(R.id.llMinOrder);
        llDeliveryTimes = rootView.findViewById(R.id.llOpeningTimes);
        llPickupTimes = rootView.findViewById(R.id.llPickupTimes);
        llDeliveryTimesTab = rootView.findViewById(R.id.llOpeningTimesTab);
        llPickupTimesTab = rootView.findViewById(R.id.llPickupTimesTab);
        vDelivery = rootView.findViewById(R.id.vDelivery);
        vPickup = rootView.findViewById(R.id.vPickup);
        cvTimes = rootView.findViewById(R.id.cvTimes);
        tvMondayTime = rootView.findViewById(R.id.tvMondayTime);
        tvTuesdayTime = rootView.findViewById(R.id.tvTuesdayTime);
        tvWedTime = rootView.findViewById(R.id.tvWednesdayTime);
        tvThursdayTime = rootView.findViewById(R.id.tvThursdayTime);
        tvFridayTime = rootView.findViewById(R.id.tvFridayTime);
        tvSatTime = rootView.findViewById(R.id.tvSaturdayTime);
        tvSundayTime = rootView.findViewById(R.id.tvSundayTime);
        tvPickMondayTime = rootView.findViewById(R.id.tvPickupMondayTime);
        tvPickTuesdayTime = rootView.findViewById(R.id.tvPickupTuesdayTime);
        tvPickWedTime = rootView.findViewById(R.id.tvPickupWednesdayTime);
        tvPickThursdayTime = rootView.findViewById(R.id.tvPickupThursdayTime);
        tvPickFridayTime = rootView.findViewById(R.id.tvPickupFridayTime);
        tvPickSatTime = rootView.findViewById(R.id.tvPickupSaturdayTime);
        tvPickSundayTime = rootView.findViewById(R.id.tvPickupSundayTime);
        tvMondayTimeLabel = rootView.findViewById(R.id.tvMondayTimeLabel);
        tvTuesdayTimeLabel = rootView.findViewById(R.id.tvTuesdayTimeLabel);
        tvWedTimeLabel = rootView.findViewById(R.id.tvWednesdayTimeLabel);
        tvThursdayTimeLabel = rootView.findViewById(R.id.tvThursdayTimeLabel);
        tvFridayTimeLabel = rootView.findViewById(R.id.tvFridayTimeLabel);
        tvSatTimeLabel = rootView.findViewById(R.id.tvSaturdayTimeLabel);
        tvSundayTimeLabel = rootView.findViewById(R.id.tvSundayTimeLabel);
        tvPickMondayTimeLabel = rootView.findViewById(R.id.tvPickupMondayTimeLabel);
        tvPickTuesdayTimeLabel = rootView.findViewById(R.id.tvPickupTuesdayTimeLabel);
        tvPickWedTimeLabel = rootView.findViewById(R.id.tvPickupWednesdayTimeLabel);
        tvPickThursdayTimeLabel = rootView.findViewById(R.id.tvPickupThursdayTimeLabel);
        tvPickFridayTimeLabel = rootView.findViewById(R.id.tvPickupFridayTimeLabel);
        tvPickSatTimeLabel = rootView.findViewById(R.id.tvPickupSaturdayTimeLabel);
        tvPickSundayTimeLabel = rootView.findViewById(R.id.tvPickupSundayTimeLabel);
        llMonday = rootView.findViewById(R.id.llMonday);
        llTuesday = rootView.findViewById(R.id.llTuesday);
        llWed = rootView.findViewById(R.id.llWed);
        llThursday = rootView.findViewById(R.id.llThursday);
        llFriday = rootView.findViewById(R.id.llFriday);
        llSaturday = rootView.findViewById(R.id.llSaturday);
        llSunday = rootView.findViewById(R.id.llSunday);
        llPickupMonday = rootView.findViewById(R.id.llPickupMonday);
        llPickupTuesday = rootView.findViewById(R.id.llPickupTuesday);
        llPickupWed = rootView.findViewById(R.id.llPickupWed);
        llPickupThursday = rootView.findViewById(R.id.llPickupThursday);
        llPickupFriday = rootView.findViewById(R.id.llPickupFriday);
        llPickupSaturday = rootView.findViewById(R.id.llPickupSaturday);
        llPickupSunday = rootView.findViewById(R.id.llPickupSunday);
        webView = rootView.findViewById(R.id.webView);
        tvRatingHeader = rootView.findViewById(R.id.tvRatingHeader);
        tvRatingInfo = rootView.findViewById(R.id.tvRatingInfo);
        mapView = rootView.findViewById(R.id.map);
        // Registers this fragment for the map callback, so onMapReady runs later than this
        // binding. When it runs, it reads restaurant as it is at that moment.
        mapView.getMapAsync(this);
    }

    /**
     * Fills every view from restaurant, and does nothing when restaurant is null. The steps run in
     * this order: fee row, rating, basic info, delivery table, pickup table, card, today's green
     * highlight, then red CLOSED colouring. The two colour steps read the texts set by the table
     * steps, so they must stay last.
     */
    private void updateViews() {
        if (restaurant != null) {
            // The try covers only the fee row. A delivery_charge that Float.parseFloat cannot
            // read, for example "abc", lands in the catch and hides the row.
            try {
                // Shown here first. The deliveryCharge test below then sets the final visibility,
                // unless the parse fails before that test is reached.
                llDeliveryFee.setVisibility(View.VISIBLE);
                float fee = Float.parseFloat(restaurant.delivery_charge);
                // Example: a delivery_charge of "2.5" gives fee 2.5, shown as the currency symbol,
                // then 2.5 formatted by CommonFunctions.df, then " delivery fee". "0" or any
                // negative number shows Free Delivery instead.
                if (fee > 0) {
                    tvDeliveryFee.setText(CommonFunctions.StringAppender(myApp.getCurrencySymbol(), CommonFunctions.df.format(fee), " delivery fee"));
                } else {
                    tvDeliveryFee.setText("Free Delivery");
                }
                // The row stays visible only when the separate deliveryCharge field equals yes,
                // ignoring case. Null or any other value hides the row, even when the fee parsed.
                if (restaurant.deliveryCharge != null && restaurant.deliveryCharge.equalsIgnoreCase("yes")) {
                    llDeliveryFee.setVisibility(View.VISIBLE);
                } else {
                    llDeliveryFee.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                llDeliveryFee.setVisibility(View.GONE);
            }
            if (!Validators.isNullOrEmpty(restaurant.food_rating)) {
                // Windows line breaks are removed and the text is centred in a div. It is then
                // loaded as HTML with no base URL. The header, info text and web view are shown
                // together here and hidden together in the else branch.
                String text = "<div style='text-align:center'>" + restaurant.food_rating.replace("\r\n", "") + "</div>";
                tvRatingHeader.setVisibility(View.VISIBLE);
                tvRatingInfo.setVisibility(View.VISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
                webView.setVisibility(View.VISIBLE);
            } else {
                tvRatingHeader.setVisibility(View.GONE);
                tvRatingInfo.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }
            // The currency here comes from restaurant.currency, while the fee above uses
            // myApp.getCurrencySymbol(). Minimum order and distance go through String.valueOf, so
            // they appear as stored, without the df formatting used for the fee.
            tvMinOrder.setText(CommonFunctions.StringAppender(restaurant.currency, String.valueOf(restaurant.minimum_order), " min cost"));
            tvDistance.setText(CommonFunctions.StringAppender(String.valueOf(restaurant.to_distance), " miles"));
            // Glide loads the logo into the image view. The same placeholder drawable is shown
            // while the image loads and if loading fails.
            Glide.with(getActivity())
                    .load(restaurant.restaurant_logo)
                    .placeholder(R.drawable.restaurant_logo_placeholder)
                    .error(R.drawable.restaurant_logo_placeholder)
                    .into(ivRestaurantLogo);
            tvInfo.setText(restaurant.restaurant_about);
            tvAddress.setText(restaurant.street_address);


            // Both tables start hidden, with their indicators INVISIBLE. The checks after each
            // schedule then show the delivery table by default, or the pickup table when delivery
            // has no open day.
            vDelivery.setVisibility(View.INVISIBLE);
            llDeliveryTimes.setVisibility(View.GONE);

            vPickup.setVisibility(View.INVISIBLE);
            llPickupTimes.setVisibility(View.GONE);

            // One builder per weekday collects that day's delivery hours. A builder that is still
            // empty after the day's checks means the day counts as closed.
            StringBuilder monTime = new StringBuilder();
            StringBuilder tueTime = new StringBuilder();
            StringBuilder wedTime = new StringBuilder();
            StringBuilder thuTime = new StringBuilder();
            StringBuilder friTime = new StringBuilder();
            StringBuilder satTime = new StringBuilder();
            StringBuilder sunTime = new StringBuilder();
            // Each day with no hours adds one and each day with hours subtracts one, so the count
            // reaches 7 only when all seven days are empty. Example: six empty days and one open
            // day give 6 - 1 = 5, so the delivery table is shown.
            int closeDaysCount = 0;
            // With delivery set to anything other than yes, ignoring case, the days are skipped
            // and the count is forced to 7. That hides the delivery table and its tab below.
            if (restaurant.restaurant_delivery.equalsIgnoreCase("yes")) {
                // Each day can have two slots. A slot is added only when its open and close texts
                // differ, ignoring case, so "00:00"-"00:00" is skipped. The second slot is checked
                // only when the first opening time is non-empty. It gets a ", " separator only if
                // the first slot was added. Example: 10:00-14:00 and 17:00-22:00 give
                // "10:00-14:00, 17:00-22:00".
                if (!Validators.isNullOrEmpty(restaurant.monday_first_opentime)) {
                    if (!restaurant.monday_first_opentime.equalsIgnoreCase(restaurant.monday_first_closetime)) {
                        monTime.append(restaurant.monday_first_opentime).append("-").append(restaurant.monday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.monday_second_opentime)) {
                        if (!restaurant.monday_second_opentime.equalsIgnoreCase(restaurant.monday_second_closetime)) {
                            if (!monTime.toString().isEmpty()) {
                                monTime.append(", ");
                            }
                            monTime.append(restaurant.monday_second_opentime).append("-").append(restaurant.monday_second_closetime);
                        }
                    }
                }
                // A day with no slot shows CLOSED and its row is hidden. A day with hours keeps
                // its row even when monday_status is close: the text then reads CLOSED, but the
                // day still lowers closeDaysCount as an open day.
                if (monTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvMondayTime.setText("CLOSED");
                    llMonday.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llMonday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.monday_status) && restaurant.monday_status.equalsIgnoreCase("close")) {
                        tvMondayTime.setText("CLOSED");
                    } else {
                        tvMondayTime.setText(monTime.toString());
                    }
                }

                // Tuesday to Sunday repeat Monday's steps, each with its own fields, builder and
                // views, all updating the same closeDaysCount.
                if (!Validators.isNullOrEmpty(restaurant.tuesday_first_opentime)) {
                    if (!restaurant.tuesday_first_opentime.equalsIgnoreCase(restaurant.tuesday_first_closetime)) {
                        tueTime.append(restaurant.tuesday_first_opentime).append("-").append(restaurant.tuesday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.tuesday_second_opentime)) {
                        if (!restaurant.tuesday_second_opentime.equalsIgnoreCase(restaurant.tuesday_second_closetime)) {
                            if (!tueTime.toString().isEmpty()) {
                                tueTime.append(", ");
                            }
                            tueTime.append(restaurant.tuesday_second_opentime).append("-").append(restaurant.tuesday_second_closetime);
                        }
                    }
                }
                if (tueTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvTuesdayTime.setText("CLOSED");
                    llTuesday.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llTuesday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.tuesday_status) && restaurant.tuesday_status.equalsIgnoreCase("close")) {
                        tvTuesdayTime.setText("CLOSED");
                    } else {
                        tvTuesdayTime.setText(tueTime.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(restaurant.wednesday_first_opentime)) {
                    if (!restaurant.wednesday_first_opentime.equalsIgnoreCase(restaurant.wednesday_first_closetime)) {
                        wedTime.append(restaurant.wednesday_first_opentime).append("-").append(restaurant.wednesday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.wednesday_second_opentime)) {
                        if (!restaurant.wednesday_second_opentime.equalsIgnoreCase(restaurant.wednesday_second_closetime)) {
                            if (!wedTime.toString().isEmpty()) {
                                wedTime.append(", ");
                            }
                            wedTime.append(restaurant.wednesday_second_opentime).append("-").append(restaurant.wednesday_second_closetime);
                        }
                    }
                }
                if (wedTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvWedTime.setText("CLOSED");
                    llWed.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llWed.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.wednesday_status) && restaurant.wednesday_status.equalsIgnoreCase("close")) {
                        tvWedTime.setText("CLOSED");
                    } else {
                        tvWedTime.setText(wedTime.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(restaurant.thursday_first_opentime)) {
                    if (!restaurant.thursday_first_opentime.equalsIgnoreCase(restaurant.thursday_first_closetime)) {
                        thuTime.append(restaurant.thursday_first_opentime).append("-").append(restaurant.thursday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.thursday_second_opentime)) {
                        if (!restaurant.thursday_second_opentime.equalsIgnoreCase(restaurant.thursday_second_closetime)) {
                            if (!thuTime.toString().isEmpty()) {
                                thuTime.append(", ");
                            }
                            thuTime.append(restaurant.thursday_second_opentime).append("-").append(restaurant.thursday_second_closetime);
                        }
                    }
                }
                if (thuTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvThursdayTime.setText("CLOSED");
                    llThursday.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llThursday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.thursday_status) && restaurant.thursday_status.equalsIgnoreCase("close")) {
                        tvThursdayTime.setText("CLOSED");
                    } else {
                        tvThursdayTime.setText(thuTime.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(restaurant.friday_first_opentime)) {
                    if (!restaurant.friday_first_opentime.equalsIgnoreCase(restaurant.friday_first_closetime)) {
                        friTime.append(restaurant.friday_first_opentime).append("-").append(restaurant.friday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.friday_second_opentime)) {
                        if (!restaurant.friday_second_opentime.equalsIgnoreCase(restaurant.friday_second_closetime)) {
                            if (!friTime.toString().isEmpty()) {
                                friTime.append(", ");
                            }
                            friTime.append(restaurant.friday_second_opentime).append("-").append(restaurant.friday_second_closetime);
                        }
                    }
                }
                if (friTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvFridayTime.setText("CLOSED");
                    llFriday.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llFriday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.friday_status) && restaurant.friday_status.equalsIgnoreCase("close")) {
                        tvFridayTime.setText("CLOSED");
                    } else {
                        tvFridayTime.setText(friTime.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(restaurant.saturday_first_opentime)) {
                    if (!restaurant.saturday_first_opentime.equalsIgnoreCase(restaurant.saturday_first_closetime)) {
                        satTime.append(restaurant.saturday_first_opentime).append("-").append(restaurant.saturday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.saturday_second_opentime)) {
                        if (!restaurant.saturday_second_opentime.equalsIgnoreCase(restaurant.saturday_second_closetime)) {
                            if (!satTime.toString().isEmpty()) {
                                satTime.append(", ");
                            }
                            satTime.append(restaurant.saturday_second_opentime).append("-").append(restaurant.saturday_second_closetime);
                        }
                    }
                }
                if (satTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvSatTime.setText("CLOSED");
                    llSaturday.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llSaturday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.saturday_status) && restaurant.saturday_status.equalsIgnoreCase("close")) {
                        tvSatTime.setText("CLOSED");
                    } else {
                        tvSatTime.setText(satTime.toString());
                    }
                }

                // Sunday is the last of the seven steps. After it, closeDaysCount lies between -7,
                // when every day has hours, and 7, when none does.
                if (!Validators.isNullOrEmpty(restaurant.sunday_first_opentime)) {
                    if (!restaurant.sunday_first_opentime.equalsIgnoreCase(restaurant.sunday_first_closetime)) {
                        sunTime.append(restaurant.sunday_first_opentime).append("-").append(restaurant.sunday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(restaurant.sunday_second_opentime)) {
                        if (!restaurant.sunday_second_opentime.equalsIgnoreCase(restaurant.sunday_second_closetime)) {
                            if (!sunTime.toString().isEmpty()) {
                                sunTime.append(", ");
                            }
                            sunTime.append(restaurant.sunday_second_opentime).append("-").append(restaurant.sunday_second_closetime);
                        }
                    }
                }
                if (sunTime.toString().isEmpty()) {
                    closeDaysCount++;
                    tvSundayTime.setText("CLOSED");
                    llSunday.setVisibility(View.GONE);
                } else {
                    closeDaysCount--;
                    llSunday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(restaurant.sunday_status) && restaurant.sunday_status.equalsIgnoreCase("close")) {
                        tvSundayTime.setText("CLOSED");
                    } else {
                        tvSundayTime.setText(sunTime.toString());
                    }
                }
            } else {
                // The day rows and texts keep their inflated state here, because the whole
                // delivery table and its tab are hidden below.
                closeDaysCount = 7;
            }

            // When any day has hours, this shows the delivery table, its tab and its indicator.
            // Otherwise it hides the table and tab, and vDelivery stays INVISIBLE from the step
            // above.
            if (closeDaysCount >= 7) {
                llDeliveryTimes.setVisibility(View.GONE);
                llDeliveryTimesTab.setVisibility(View.GONE);
            } else {
                llDeliveryTimes.setVisibility(View.VISIBLE);
                llDeliveryTimesTab.setVisibility(View.VISIBLE);
                vDelivery.setVisibility(View.VISIBLE);
            }

            // Counted the same way as closeDaysCount, from -7 to 7, but over the pickup fields.
            int pickCloseDaysCount = 0;
            // Only the first RestaurantTiming in the list is read. A null or empty list skips the
            // pickup days and forces the count to 7.
            if (restaurant.restaurant_timings != null && restaurant.restaurant_timings.size() > 0) {
                RestaurantTiming currentTiming = restaurant.restaurant_timings.get(0);

                StringBuilder monTimePick = new StringBuilder();
                StringBuilder tueTimePick = new StringBuilder();
                StringBuilder wedTimePick = new StringBuilder();
                StringBuilder thuTimePick = new StringBuilder();
                StringBuilder friTimePick = new StringBuilder();
                StringBuilder satTimePick = new StringBuilder();
                StringBuilder sunTimePick = new StringBuilder();

                // Pickup Monday follows the delivery pattern with pick_ fields. It takes up to two
                // slots, skips a slot whose open and close are equal, puts ", " only between two
                // added slots, and hides the row when empty. A visible row shows CLOSED when
                // pick_monday_status is close.
                if (!Validators.isNullOrEmpty(currentTiming.pick_monday_first_opentime)) {
                    if (!currentTiming.pick_monday_first_opentime.equalsIgnoreCase(currentTiming.pick_monday_first_closetime)) {
                        monTimePick.append(currentTiming.pick_monday_first_opentime).append("-").append(currentTiming.pick_monday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_monday_second_opentime)) {
                        if (!currentTiming.pick_monday_second_opentime.equalsIgnoreCase(currentTiming.pick_monday_second_closetime)) {
                            if (!monTimePick.toString().isEmpty()) {
                                monTimePick.append(", ");
                            }
                            monTimePick.append(currentTiming.pick_monday_second_opentime).append("-").append(currentTiming.pick_monday_second_closetime);
                        }
                    }
                }
                if (monTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickMondayTime.setText("CLOSED");
                    llPickupMonday.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupMonday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_monday_status) && currentTiming.pick_monday_status.equalsIgnoreCase("close")) {
                        tvPickMondayTime.setText("CLOSED");
                    } else {
                        tvPickMondayTime.setText(monTimePick.toString());
                    }
                }

                // Tuesday to Sunday repeat the pickup Monday steps on their own fields and views.
                if (!Validators.isNullOrEmpty(currentTiming.pick_tuesday_first_opentime)) {
                    if (!currentTiming.pick_tuesday_first_opentime.equalsIgnoreCase(currentTiming.pick_tuesday_first_closetime)) {
                        tueTimePick.append(currentTiming.pick_tuesday_first_opentime).append("-").append(currentTiming.pick_tuesday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_tuesday_second_opentime)) {
                        if (!currentTiming.pick_tuesday_second_opentime.equalsIgnoreCase(currentTiming.pick_tuesday_second_closetime)) {
                            if (!tueTimePick.toString().isEmpty()) {
                                tueTimePick.append(", ");
                            }
                            tueTimePick.append(currentTiming.pick_tuesday_second_opentime).append("-").append(currentTiming.pick_tuesday_second_closetime);
                        }
                    }
                }
                if (tueTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickTuesdayTime.setText("CLOSED");
                    llPickupTuesday.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupTuesday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_tuesday_status) && currentTiming.pick_tuesday_status.equalsIgnoreCase("close")) {
                        tvPickTuesdayTime.setText("CLOSED");
                    } else {
                        tvPickTuesdayTime.setText(tueTimePick.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(currentTiming.pick_wednesday_first_opentime)) {
                    if (!currentTiming.pick_wednesday_first_opentime.equalsIgnoreCase(currentTiming.pick_wednesday_first_closetime)) {
                        wedTimePick.append(currentTiming.pick_wednesday_first_opentime).append("-").append(currentTiming.pick_wednesday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_wednesday_second_opentime)) {
                        if (!currentTiming.pick_wednesday_second_opentime.equalsIgnoreCase(currentTiming.pick_wednesday_second_closetime)) {
                            if (!wedTimePick.toString().isEmpty()) {
                                wedTimePick.append(", ");
                            }
                            wedTimePick.append(currentTiming.pick_wednesday_second_opentime).append("-").append(currentTiming.pick_wednesday_second_closetime);
                        }
                    }
                }
                if (wedTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickWedTime.setText("CLOSED");
                    llPickupWed.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupWed.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_wednesday_status) && currentTiming.pick_wednesday_status.equalsIgnoreCase("close")) {
                        tvPickWedTime.setText("CLOSED");
                    } else {
                        tvPickWedTime.setText(wedTimePick.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(currentTiming.pick_thursday_first_opentime)) {
                    if (!currentTiming.pick_thursday_first_opentime.equalsIgnoreCase(currentTiming.pick_thursday_first_closetime)) {
                        thuTimePick.append(currentTiming.pick_thursday_first_opentime).append("-").append(currentTiming.pick_thursday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_thursday_second_opentime)) {
                        if (!currentTiming.pick_thursday_second_opentime.equalsIgnoreCase(currentTiming.pick_thursday_second_closetime)) {
                            if (!thuTimePick.toString().isEmpty()) {
                                thuTimePick.append(", ");
                            }
                            thuTimePick.append(currentTiming.pick_thursday_second_opentime).append("-").append(currentTiming.pick_thursday_second_closetime);
                        }
                    }
                }
                if (thuTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickThursdayTime.setText("CLOSED");
                    llPickupThursday.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupThursday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_thursday_status) && currentTiming.pick_thursday_status.equalsIgnoreCase("close")) {
                        tvPickThursdayTime.setText("CLOSED");
                    } else {
                        tvPickThursdayTime.setText(thuTimePick.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(currentTiming.pick_friday_first_opentime)) {
                    if (!currentTiming.pick_friday_first_opentime.equalsIgnoreCase(currentTiming.pick_friday_first_closetime)) {
                        friTimePick.append(currentTiming.pick_friday_first_opentime).append("-").append(currentTiming.pick_friday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_friday_second_opentime)) {
                        if (!currentTiming.pick_friday_second_opentime.equalsIgnoreCase(currentTiming.pick_friday_second_closetime)) {
                            if (!friTimePick.toString().isEmpty()) {
                                friTimePick.append(", ");
                            }
                            friTimePick.append(currentTiming.pick_friday_second_opentime).append("-").append(currentTiming.pick_friday_second_closetime);
                        }
                    }
                }
                if (friTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickFridayTime.setText("CLOSED");
                    llPickupFriday.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupFriday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_friday_status) && currentTiming.pick_friday_status.equalsIgnoreCase("close")) {
                        tvPickFridayTime.setText("CLOSED");
                    } else {
                        tvPickFridayTime.setText(friTimePick.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(currentTiming.pick_saturday_first_opentime)) {
                    if (!currentTiming.pick_saturday_first_opentime.equalsIgnoreCase(currentTiming.pick_saturday_first_closetime)) {
                        satTimePick.append(currentTiming.pick_saturday_first_opentime).append("-").append(currentTiming.pick_saturday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_saturday_second_opentime)) {
                        if (!currentTiming.pick_saturday_second_opentime.equalsIgnoreCase(currentTiming.pick_saturday_second_closetime)) {
                            if (!satTimePick.toString().isEmpty()) {
                                satTimePick.append(", ");
                            }
                            satTimePick.append(currentTiming.pick_saturday_second_opentime).append("-").append(currentTiming.pick_saturday_second_closetime);
                        }
                    }
                }
                if (satTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickSatTime.setText("CLOSED");
                    llPickupSaturday.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupSaturday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_saturday_status) && currentTiming.pick_saturday_status.equalsIgnoreCase("close")) {
                        tvPickSatTime.setText("CLOSED");
                    } else {
                        tvPickSatTime.setText(satTimePick.toString());
                    }
                }

                if (!Validators.isNullOrEmpty(currentTiming.pick_sunday_first_opentime)) {
                    if (!currentTiming.pick_sunday_first_opentime.equalsIgnoreCase(currentTiming.pick_sunday_first_closetime)) {
                        sunTimePick.append(currentTiming.pick_sunday_first_opentime).append("-").append(currentTiming.pick_sunday_first_closetime);
                    }
                    if (!Validators.isNullOrEmpty(currentTiming.pick_sunday_second_opentime)) {
                        if (!currentTiming.pick_sunday_second_opentime.equalsIgnoreCase(currentTiming.pick_sunday_second_closetime)) {
                            if (!sunTimePick.toString().isEmpty()) {
                                sunTimePick.append(", ");
                            }
                            sunTimePick.append(currentTiming.pick_sunday_second_opentime).append("-").append(currentTiming.pick_sunday_second_closetime);
                        }
                    }
                }
                if (sunTimePick.toString().isEmpty()) {
                    pickCloseDaysCount++;
                    tvPickSundayTime.setText("CLOSED");
                    llPickupSunday.setVisibility(View.GONE);
                } else {
                    pickCloseDaysCount--;
                    llPickupSunday.setVisibility(View.VISIBLE);
                    if (!Validators.isNullOrEmpty(currentTiming.pick_sunday_status) && currentTiming.pick_sunday_status.equalsIgnoreCase("close")) {
                        tvPickSundayTime.setText("CLOSED");
                    } else {
                        tvPickSundayTime.setText(sunTimePick.toString());
                    }
                }
                // When pickup has no open day, this hides the pickup table, tab and indicator.
                // When pickup has an open day, the pickup table is shown only if the delivery
                // table was hidden. With both schedules open, delivery stays the default and the
                // pickup table stays GONE until its tab is tapped.
                if (pickCloseDaysCount >= 7) {
                    llPickupTimes.setVisibility(View.GONE);
                    llPickupTimesTab.setVisibility(View.GONE);
                    vPickup.setVisibility(View.INVISIBLE);
                } else {
                    // Only the empty-delivery case is handled here. With delivery open, the pickup
                    // tab keeps its inflated visibility.
                    if (closeDaysCount >= 7) {
                        llPickupTimes.setVisibility(View.VISIBLE);
                        llPickupTimesTab.setVisibility(View.VISIBLE);
                        vPickup.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With no timing entry, the pickup table and tab are hidden. The count is set to 7
                // so the card check below treats pickup as empty.
                llPickupTimes.setVisibility(View.GONE);
                llPickupTimesTab.setVisibility(View.GONE);
                pickCloseDaysCount = 7;
            }

            // The card holding both tables is hidden only when both counts are at least 7, meaning
            // neither delivery nor pickup has a day with hours. Otherwise the card keeps its
            // inflated visibility.
            if (pickCloseDaysCount >= 7 && closeDaysCount >= 7) {
                cvTimes.setVisibility(View.GONE);
            }

            // Colours today's delivery and pickup time and label green. Today is matched, ignoring
            // case, against the day name from CommonFunctions.getTodayDay, which is fetched again
            // for each test. A value outside the seven names colours nothing.
            if (CommonFunctions.getTodayDay().equalsIgnoreCase("monday")) {
                tvMondayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvMondayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickMondayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickMondayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            } else if (CommonFunctions.getTodayDay().equalsIgnoreCase("tuesday")) {
                tvTuesdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvTuesdayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickTuesdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickTuesdayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            } else if (CommonFunctions.getTodayDay().equalsIgnoreCase("wednesday")) {
                tvWedTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvWedTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickWedTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickWedTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            } else if (CommonFunctions.getTodayDay().equalsIgnoreCase("thursday")) {
                tvThursdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvThursdayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickThursdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickThursdayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            } else if (CommonFunctions.getTodayDay().equalsIgnoreCase("friday")) {
                tvFridayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvFridayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickFridayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickFridayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            } else if (CommonFunctions.getTodayDay().equalsIgnoreCase("saturday")) {
                tvSatTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvSatTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickSatTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickSatTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            } else if (CommonFunctions.getTodayDay().equalsIgnoreCase("sunday")) {
                tvSundayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvSundayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickSundayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
                tvPickSundayTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_dark));
            }

            // Runs after the green step, so a CLOSED time turns red even on today's row, while
            // today's label stays green. The test reads the displayed text, so it catches both
            // empty days and days whose status is close.
            if (tvMondayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvMondayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvTuesdayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvTuesdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvWedTime.getText().toString().equalsIgnoreCase("closed")) {
                tvWedTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvThursdayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvThursdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvFridayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvFridayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvSatTime.getText().toString().equalsIgnoreCase("closed")) {
                tvSatTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvSundayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvSundayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }

            // The same red colouring for the pickup times. When there was no timing entry, these
            // views keep their inflated text and turn red only if that text is CLOSED.
            if (tvPickMondayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickMondayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvPickTuesdayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickTuesdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvPickWedTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickWedTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvPickThursdayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickThursdayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvPickFridayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickFridayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvPickSatTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickSatTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
            if (tvPickSundayTime.getText().toString().equalsIgnoreCase("closed")) {
                tvPickSundayTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
            }
        }
    }

    /**
     * Wires the heart, the two table tabs, and the call and email rows. It must run after
     * initViews, because it sets listeners on the bound views.
     */
    private void setListener() {
        // The user is fetched again on each tap. Without a user, the tap only opens AuthActivity
        // and the heart is left unchanged.
        ivFavourite.setOnClickListener(v -> {
            loggedInUser = myApp.getMyPreferences().getLoggedInUser();
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
            } else {
                // toggleFavourite must run before makeRestaurantFavourite, because the request
                // sends restaurant.isFavourite and so carries the new state. Example: for a
                // restaurant that is not yet a favourite, the flag becomes true, its id joins
                // MyApp.favouriteList, the icon fills, and the request sends "1".
                toggleFavourite();
                makeRestaurantFavourite();
            }
        });

        // The tabs keep the two tables exclusive: one table is VISIBLE with its indicator, and the
        // other is GONE with its indicator INVISIBLE. They do not check whether the other schedule
        // has hours; the tab of an empty schedule was already hidden in updateViews.
        llDeliveryTimesTab.setOnClickListener(v -> {
            vDelivery.setVisibility(View.VISIBLE);
            llDeliveryTimes.setVisibility(View.VISIBLE);
            vPickup.setVisibility(View.INVISIBLE);
            llPickupTimes.setVisibility(View.GONE);
        });

        llPickupTimesTab.setOnClickListener(v -> {
            vPickup.setVisibility(View.VISIBLE);
            llPickupTimes.setVisibility(View.VISIBLE);
            vDelivery.setVisibility(View.INVISIBLE);
            llDeliveryTimes.setVisibility(View.GONE);
        });

        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and does not
        // place the call. The tap does nothing when restaurant or contact_phone is null or empty.
        llCallUs.setOnClickListener(v -> {
            if (restaurant != null && !Validators.isNullOrEmpty(restaurant.contact_phone)) {
                String phoneNumber = restaurant.contact_phone;
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
            }
        });

        // ACTION_SENDTO with a mailto: URI, wrapped in a chooser titled Email us, offers only apps
        // that handle that scheme. Nothing happens without a contact_email.
        llEmailUs.setOnClickListener(v -> {
            if (restaurant != null && !Validators.isNullOrEmpty(restaurant.contact_email)) {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", restaurant.contact_email, null)), "Email us"));
            }
        });
    }

    /**
     * Sends the customer id, the restaurant id and the flag as "1" or "0" through
     * ApiUtils.getFavouriteAction, then handles the JSON reply. It reads loggedInUser and
     * restaurant directly, so the caller has to have found a user first. The local state is
     * already toggled when this starts, and each failure path toggles it once to restore it.
     */
    private void makeRestaurantFavourite() {
        ApiUtils.getFavouriteAction(String.valueOf(loggedInUser.customerId), String.valueOf(restaurant.id), restaurant.isFavourite ? "1" : "0")
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // checkErrorMessage returning null is treated as success. The reply is
                        // then logged, and the hosting activity's result is set to RESULT_OK while
                        // the fragment is still attached.
                        if (myApp.checkErrorMessage(response) == null) {
                            LogUtils.e(new Gson().toJson(response));
                            if (getActivity() != null) getActivity().setResult(Activity.RESULT_OK);
                        } else {
                            // An error reported by the server flips the flag back on both
                            // restaurant objects, the shared list and the icon.
                            toggleFavourite();
                            ToastUtils.makeToast(getActivity(), "Something went wrong!!");
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("ERROR WHILE FAVORITE :: ", anError.getErrorBody());
                        // A failure undoes the local toggle. The no-internet handling runs only
                        // when the device is offline; otherwise a message is shown.
                        toggleFavourite();
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        } else {
                            ToastUtils.makeToast(getActivity(), "Something went wrong!!");
                        }
                    }
                });
    }

    /**
     * Flips the flag and makes MyApp.favouriteList, the RestaurantDetailsActivity copy and the
     * icon follow it. A failed request calls it again to undo the tap.
     */
    private void toggleFavourite() {
        restaurant.isFavourite = !restaurant.isFavourite;
        if (restaurant.isFavourite) {
            MyApp.favouriteList.add(String.valueOf(restaurant.id));
        } else {
            MyApp.favouriteList.remove(String.valueOf(restaurant.id));
        }
        RestaurantDetailsActivity.openedRestaurant.isFavourite = restaurant.isFavourite;
        // The filled drawable marks a favourite and icon_favourite marks the other state.
        // updateFavouriteUI picks between the same two drawables.
        if (restaurant.isFavourite) {
            ivFavourite.setImageResource(R.drawable.ic_baseline_favorite_24);
        } else {
            ivFavourite.setImageResource(R.drawable.icon_favourite);
        }
    }

    /**
     * MyApp.favouriteList decides the flag: it is true only when the restaurant's id is found, since
     * indexOf returns -1 otherwise. When the list is null, the restaurant's own flag is kept. The
     * restaurant is re-read first, so a new MyApp.openedRestaurant is picked up on every resume.
     */
    private void updateFavouriteUI() {
        restaurant = MyApp.openedRestaurant;
        if (restaurant == null) {
            return;
        }
        if (MyApp.favouriteList != null) {
            // The id is turned into a string for the lookup, the same form toggleFavourite adds
            // and removes. Example: id 42 is searched as "42".
            int findId = MyApp.favouriteList.indexOf(String.valueOf(restaurant.id));
            restaurant.isFavourite = findId != -1;
        }
        if (restaurant.isFavourite) {
            ivFavourite.setImageResource(R.drawable.ic_baseline_favorite_24);
        } else {
            ivFavourite.setImageResource(R.drawable.icon_favourite);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Does nothing when restaurant is null. Otherwise the coordinates are parsed from the
        // sourcelatitude and sourcelongitude strings. Example: "51.5" and "-0.12" place one marker
        // titled with the restaurant name, and the camera moves there at zoom 15 without
        // animation.
        if (restaurant != null) {
            LatLng location = new LatLng(Double.parseDouble(restaurant.sourcelatitude), Double.parseDouble(restaurant.sourcelongitude));
            googleMap.addMarker(new MarkerOptions().position(location).title(restaurant.restaurant_name));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        }
    }

    @Override
    public void onResume() {
        // Calls super first, then the map, then the heart. updateFavouriteUI picks up favourite
        // changes made on other screens while this one was not in front.
        super.onResume();
        mapView.onResume();
        updateFavouriteUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onPause() {
        // The map is paused before super.onPause, the reverse of onResume's order. onStop follows
        // the same order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The map is destroyed after the fragment's own onDestroy has run.
        super.onDestroy();
        mapView.onDestroy();
    }
}

/*
 * Loads one restaurant by id and postcode from the server, publishes it through the static fields
 * before building the three tabs, and restores the restaurant that was open before when the screen
 * finishes. The earlier restaurant is captured when the object is built and kept across recreation
 * in the saved state, so nested detail screens each hand back the right one. When the device is
 * offline, a failed load opens the offline screen for a result, and a retry there runs the fetch
 * again.
 */
package com.alrovik.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.ViewpagerAdapter;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.fragment.RestaurantInfoFragment;
import com.alrovik.fragment.RestaurantOffersFragment;
import com.alrovik.fragment.RestaurantReviewsFragment;
import com.alrovik.models.Postcode;
import com.alrovik.models.Restaurant;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One restaurant (extra resId): loads it and shows its Info, Offers and Reviews. The tabs read
 * MyApp.openedRestaurant, so it points at this restaurant until the screen finishes.
 */
public class RestaurantDetailsActivity extends BaseActivity {
    /**
     * Set from each successful response and reset in finish, in step with MyApp.openedRestaurant.
     */
    public static Restaurant openedRestaurant;
    public static boolean isDineIn;
    /**
     * Read while the object is being built, before onCreate and before this screen's own fetch
     * replaces MyApp.openedRestaurant, so it holds whatever restaurant the opener had.
     */
    private Restaurant previousRestaurant = MyApp.openedRestaurant;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the initializer above would read MyApp.openedRestaurant as it is now,
        // which may already be this screen's restaurant, so the saved copy takes precedence.
        if (savedInstanceState != null) {
            previousRestaurant = new Gson().fromJson(savedInstanceState.getString("previous_restaurant"), Restaurant.class);
        }
        setContentView(R.layout.activity_restaurant_details);
        initViews();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("res_name"));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // Favourites may change here, so the opener always refreshes.
        setResult(RESULT_OK);
        fetchRestaurant();
    }

    private void fetchRestaurant() {
        progressDialog.show();
        Postcode postcode = myApp.getMyPreferences().getCurrentPostcode();
        // A missing resId extra is sent as "0", and with no saved postcode an empty string is
        // sent.
        ApiUtils.getRestaurantDetails(String.valueOf(getIntent().getIntExtra("resId", 0)), postcode != null ? postcode.post_code : "")
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // A non-null message means the server reported an error, so the tabs are
                        // never built and the screen stays on its toolbar title.
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage != null) {
                            ToastUtils.makeToast(RestaurantDetailsActivity.this, errorMessage);
                            return;
                        }
                        try {
                            // The restaurant sits at result.restDetails; if either key is absent,
                            // getJSONObject throws and its message is shown instead.
                            openedRestaurant = new Gson().fromJson(response.getJSONObject("result").getJSONObject("restDetails").toString(), Restaurant.class);
                        } catch (JSONException e) {
                            ToastUtils.makeToast(RestaurantDetailsActivity.this, e.getLocalizedMessage());
                            return;
                        }
                        // Must happen before setUpTabs, because the tab fragments read
                        // MyApp.openedRestaurant rather than receiving arguments.
                        MyApp.openedRestaurant = openedRestaurant;
                        toolbar.setTitle(openedRestaurant.restaurant_name);
                        setUpTabs();
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressDialog.dismiss();
                        // Only a lost connection leads to the offline screen; its Retry returns
                        // RESULT_OK, which onActivityResult turns into another fetch.
                        if (!CommonFunctions.isConnected(RestaurantDetailsActivity.this)) {
                            startActivityForResult(new Intent(RestaurantDetailsActivity.this, NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                        } else {
                            ToastUtils.makeToast(RestaurantDetailsActivity.this, "Something went wrong!!");
                        }
                    }
                });
    }

    private void setUpTabs() {
        // With this behaviour, only the tab on screen reaches the resumed state; the others stop
        // at started.
        ViewpagerAdapter adapter = new ViewpagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment(RestaurantInfoFragment.getInstance(), "Info");
        adapter.addFragment(RestaurantOffersFragment.getInstance(), "Offers");
        adapter.addFragment(RestaurantReviewsFragment.getInstance(), "Reviews");
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result, such as Back from the offline screen, leaves the
        // screen as it is.
        if (requestCode == Constants.CODE_NO_INTERNET && resultCode == RESULT_OK) fetchRestaurant();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON so onCreate can rebuild it after the activity is recreated.
        outState.putString("previous_restaurant", new Gson().toJson(previousRestaurant));
    }

    @Override
    public void finish() {
        // Done in finish, so the toolbar arrow, Back and any other call to finish all restore the
        // previous restaurant.
        MyApp.openedRestaurant = previousRestaurant;
        openedRestaurant = previousRestaurant;
        super.finish();
    }
}

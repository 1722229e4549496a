/*
 * Runs at startup. It authenticates the app with an API key, caches button states, banners and
 * gallery items from the reply, and checks whether the server asks for a newer version. It then
 * loads site settings, the logged-in user's profile and the current restaurant before it opens the
 * next screen. Control passes through chained network callbacks: authenticateRestaurant, then
 * fetchSiteSettings or showUpdateVersion, then handleNavigation, fetchProfile when a user is
 * stored, and checkPostCodeAndOpenMainActivity, which may call fetchRestaurant and loop back.
 * State is shared through myApp's preferences and static collections on MyApp, and a failed
 * request while offline usually opens NoInternetActivity, whose result restarts the chain from
 * authentication.
 */
package com.alrovik.activity;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.ButtonStates;
import com.alrovik.models.MainSiteSettings;
import com.alrovik.models.Postcode;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantGallery;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Read once when the activity is constructed; fetchRestaurant sends its post_code, or an empty
     * string when no postcode is stored.
     */
    Postcode currentPostcode = myApp.getMyPreferences().getCurrentPostcode();
    /**
     * Read again in onCreate; the navigation checks below read the restaurant from preferences
     * each time instead of from this field.
     */
    Restaurant currentRestaurant = myApp.getMyPreferences().getCurrentRestaurant();

    /**
     * Shown only while fetchRestaurant waits for a reply, and tinted in initViews.
     */
    LottieAnimationView loadingAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initViews();
        currentRestaurant = myApp.getMyPreferences().getCurrentRestaurant();
        // A user who has not been welcomed skips every network call and is sent to the country
        // selection screen; the clear-task flags set in openActivity remove the splash from the
        // back stack.
        if (!myApp.getMyPreferences().isWelcomed()) {
            Bundle bundle = new Bundle();
            bundle.putString("destination", "select_country");
            bundle.putBoolean("hideToolbar", true);
            bundle.putBoolean("finish", true);
            openActivity(TransportActivity.class, bundle);
        } else {
            authenticateRestaurant();
        }
    }

    /**
     * Starts the chain. Navigation only goes on when the reply has success set to true; a false
     * flag shows a toast, and a JSONException is only logged, so in both cases the splash stays on
     * screen.
     */
    private void authenticateRestaurant() {
        LogUtils.e("AUTH");
        AndroidNetworking.post(ApiEndPoints.AUTH_API)
                .addBodyParameter("apikey", getString(R.string.restaurant_api_key))
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.e("AUTH DONE");
                LogUtils.e("AUTH::", new Gson().toJson(response));


                try {
                    if (response.has("success") && response.getBoolean("success")) {
                        JSONArray resultArray = response.getJSONArray("result");
                        // The gallery and the banners are cleared before they are rebuilt, so
                        // calls made again after returning from NoInternetActivity start fresh.
                        MyApp.restaurantGallery.clear();
                        MyApp.postcodeBanner.clear();

                        // Accumulates over all result entries, so an appVersion in any entry can
                        // force the update.
                        boolean forceUpdate = false;
                        // Each entry may carry buttonState, appVersion or bannerImages; they are
                        // read here, while galleryImages and videoGallery are read afterwards in
                        // setupGallery.
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject object = resultArray.getJSONObject(i);
                            if (object.has("buttonState")) {
                                // The button states sit one level deeper, under a key with the
                                // same name, as object.buttonState.buttonState.
                                JSONObject jsonObject = object.getJSONObject("buttonState");
                                if (jsonObject.has("buttonState")) {
                                    JSONObject buttonState = jsonObject.getJSONObject("buttonState");
                                    myApp.getMyPreferences().saveButtonStates(new Gson().fromJson(buttonState.toString(), ButtonStates.class));
                                }
                            }
                            if (object.has("appVersion")) {
                                JSONObject jsonObject = object.getJSONObject("appVersion");
                                if (jsonObject.has("appVersion")) {
                                    JSONObject currentVersionObject = jsonObject.getJSONObject("appVersion");
                                    try {
                                        // Versions are compared part by part as integers, so
                                        // "7.10" is newer than "7.9" and "7.0.1" is newer than
                                        // "7.0". A non-numeric part throws, is caught and leaves
                                        // forceUpdate false.
                                        String app_version = currentVersionObject.getString("android_app_version");
                                        String current_app_version = "7.0";
                                        // For example, a server value of "7.1" against "7.0"
                                        // returns a positive number and forces the update, while
                                        // "7.0" or "6.9" does not.
                                        if (compareVersions(app_version, current_app_version) > 0) {
                                            forceUpdate = true;
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (object.has("bannerImages")) {
                                JSONArray bannerImages = object.getJSONArray("bannerImages");
                                for (int j = 0; j < bannerImages.length(); j++) {
                                    JSONObject bannerObject = bannerImages.getJSONObject(j);
                                    String post_code_text = bannerObject.getString("image_path");
                                    MyApp.postcodeBanner.add(post_code_text);
                                }
                            }
                        }
                        // Runs after the loop because setupGallery reads the button states saved
                        // at the top of it to decide whether images and videos are shown.
                        setupGallery(resultArray);
                        // When an update is forced, the settings, profile and restaurant fetches
                        // are all skipped.
                        if (!forceUpdate) {
                            fetchSiteSettings();
                        } else {
                            showUpdateVersion();
                        }

                    } else {
                        ToastUtils.makeToast(SplashActivity.this, "Invalid authentication");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                // While online, an error is only logged and the splash stays where it is.
                if (!CommonFunctions.isConnected(SplashActivity.this)) {
                    startActivityForResult(new Intent(SplashActivity.this, NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                }
            }
        });
    }

    /**
     * Opens the update screen and finishes the splash so the back button cannot return to it.
     */
    private void showUpdateVersion() {
        startActivity(new Intent(this, TransportActivity.class)
                .putExtra("destination", "app_update")
                .putExtra("hideToolbar", true)
                .putExtra("finish", true)
        );
        finish();
    }

    /**
     * Returns a negative, zero or positive value like Integer.compare. Missing parts count as 0:
     * for "7.0.1" against "7.0", parts 7 and 0 match, then 1 against 0 returns a positive value,
     * and "7.0" against "7" returns 0. An empty or non-numeric part makes parseInt throw
     * NumberFormatException.
     */
    private static int compareVersions(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Adds image paths as non-video items (false) and video urls as video items (true) to the
     * shared gallery. Each kind is added only when button states are saved and the matching flag
     * equals "show", ignoring case.
     */
    private void setupGallery(JSONArray resultArray) {
        for (int i = 0; i < resultArray.length(); i++) {
            // The try block wraps each entry, so a JSONException skips the rest of that entry,
            // including its videos, and the loop goes on with the next entry.
            try {
                JSONObject object = resultArray.getJSONObject(i);
                if (object.has("galleryImages")) {
                    if (myApp.getMyPreferences().getButtonStates() != null) {
                        if (myApp.getMyPreferences().getButtonStates().gallery.equalsIgnoreCase("show")) {
                            JSONArray galleryImages = object.getJSONArray("galleryImages");
                            for (int j = 0; j < galleryImages.length(); j++) {
                                JSONObject jsonObject = galleryImages.getJSONObject(j);
                                String image_path = jsonObject.getString("image_path");
                                MyApp.restaurantGallery.add(new RestaurantGallery(false, image_path));
                            }
                        }
                    }
                }


                if (object.has("videoGallery")) {
                    if (myApp.getMyPreferences().getButtonStates() != null) {
                        if (myApp.getMyPreferences().getButtonStates().video.equalsIgnoreCase("show")) {
                            JSONArray galleryImages = object.getJSONArray("videoGallery");
                            for (int j = 0; j < galleryImages.length(); j++) {
                                JSONObject jsonObject = galleryImages.getJSONObject(j);
                                String image_path = jsonObject.getString("url");
                                MyApp.restaurantGallery.add(new RestaurantGallery(true, image_path));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores site settings, reward points and referral data, then always goes on to navigation,
     * whether or not they were saved.
     */
    private void fetchSiteSettings() {
        AndroidNetworking.post(ApiEndPoints.SITE_SETTINGS)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null message is treated as success; any message skips saving but still
                // navigates.
                String errorMessage = myApp.checkErrorMessage(response);
                // Dismissed on the UI thread because the callback may not run on it.
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                });
                if (errorMessage == null) {
                    try {
                        MainSiteSettings settings = new Gson().fromJson(response.getJSONObject("result").toString(), MainSiteSettings.class);
                        myApp.getMyPreferences().saveSiteSettings(settings.sitesettings);
                        myApp.getMyPreferences().saveRewardPoint(settings.rewardPoint);
                        myApp.getMyPreferences().saveReferral(settings.referrals);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached even when parsing failed, so a bad settings reply does not block
                // startup.
                handleNavigation();
            }

            @Override
            public void onError(ANError error) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                });
                error.printStackTrace();
                LogUtils.e(error.getErrorDetail());
                // When offline, NoInternetActivity is opened instead, and its result restarts
                // authentication. Otherwise navigation goes on.
                if (!CommonFunctions.isConnected(SplashActivity.this)) {
                    startActivityForResult(new Intent(SplashActivity.this, NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                } else {
                    handleNavigation();
                }
            }
        });
    }

    /**
     * A stored user has the profile refreshed first; without one, the screen choice is made
     * straight away.
     */
    private void handleNavigation() {
        LogUtils.e("INTO NAVIGATION");
        if (myApp.getMyPreferences().getLoggedInUser() == null) {
            checkPostCodeAndOpenMainActivity();
        } else {
            fetchProfile();
        }
    }

    /**
     * Sends the stored user's customer id with the action and page values this request carries,
     * and stores the returned user over the old one.
     */
    private void fetchProfile() {
        LogUtils.e("FETCH PROFILE");
        User user1 = new User();
        user1.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        user1.action = "MyAccount";
        user1.page = "CustomerDetails";
        ApiUtils.getAccount(user1).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.e("FETCH PROFILE DONE");
                String errorMessage = myApp.checkErrorMessage(response);
                // A JSONException while parsing keeps the previously stored user but still moves
                // on to the screen choice.
                if (errorMessage == null) {
                    try {
                        User user = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkPostCodeAndOpenMainActivity();
                } else {
                    // An error message in the reply logs the user out instead of continuing.
                    myApp.logout(SplashActivity.this);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e(anError.getErrorDetail());
                // As in authenticateRestaurant, an error while online leaves the splash showing.
                if (!CommonFunctions.isConnected(SplashActivity.this)) {
                    startActivityForResult(new Intent(SplashActivity.this, NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                }
            }
        });
    }

    /**
     * Runs on a new background thread. The checks go in order: the postcode screen when delivery
     * is "yes", postcode entry was not skipped and no postcode is stored; otherwise the login
     * screen when login was not skipped and no user is stored; otherwise MainActivity.
     */
    private void checkPostCodeAndOpenMainActivity() {
        LogUtils.e("CHECKING POSTCODE");
        new Thread(() -> {
            if (myApp.getMyPreferences().getCurrentRestaurant() != null) {
                if (!myApp.getMyPreferences().isPostcodeSkipped() && myApp.getMyPreferences().getCurrentRestaurant().restaurant_delivery.equalsIgnoreCase("yes") && myApp.getMyPreferences().getCurrentPostcode() == null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("destination", "postcode");
                    bundle.putBoolean("hideToolbar", true);
                    bundle.putBoolean("finish", true);
                    // The clear-task flags drop the splash from the task here, without a call to
                    // finish.
                    startActivity(new Intent(this, TransportActivity.class)
                            .putExtras(bundle)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else if (!myApp.getMyPreferences().isLoginSkipped() && myApp.getMyPreferences().getLoggedInUser() == null) {
                    // Posted to the UI thread because openActivity creates a Handler on the
                    // calling thread, and this background thread has no Looper.
                    runOnUiThread(() -> openActivity(AuthActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
            } else {
                // With no stored restaurant, it is fetched first, and fetchRestaurant calls back
                // into this method when it has stored a restaurant.
                fetchRestaurant();
            }
        }).start();
    }

    /**
     * Fetches the restaurant for MyApp.RESTAURANT_ID, storing it in preferences, in
     * MyApp.openedRestaurant and with its menu image path, and shows the loading animation while
     * the request runs.
     */
    private void fetchRestaurant() {
        LogUtils.e("FETCH REST");
        runOnUiThread(() -> loadingAnim.setVisibility(View.VISIBLE));
        ApiUtils.getRestaurantDetails(MyApp.RESTAURANT_ID, currentPostcode != null ? currentPostcode.post_code : "")
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        runOnUiThread(() -> loadingAnim.setVisibility(View.GONE));
                        String errorMessage = myApp.checkErrorMessage(response);
                        LogUtils.e("FETCH REST DONE");
                        if (errorMessage == null) {
                            try {
                                // The restaurant is read from result.restDetails, while the menu
                                // image path sits directly under result.
                                Restaurant restaurant = new Gson().fromJson(String.valueOf(response.getJSONObject("result").getJSONObject("restDetails")), Restaurant.class);
                                myApp.getMyPreferences().saveCurrentRestaurant(restaurant);
                                MyApp.openedRestaurant = restaurant;
                                MyApp.menu_image_path = response.getJSONObject("result").getString("menu_image");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.e(e.getLocalizedMessage());
                            }
                        } else {
                            LogUtils.e(errorMessage);
                        }
                        // Re-enters checkPostCodeAndOpenMainActivity only when a restaurant is now
                        // stored; without one, that method would call fetchRestaurant again and
                        // loop, so the flow stops here instead.
                        if (myApp.getMyPreferences().getCurrentRestaurant() != null) {
                            checkPostCodeAndOpenMainActivity();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        runOnUiThread(() -> loadingAnim.setVisibility(View.GONE));
                        LogUtils.e("1:: " + anError.getErrorBody());
                        // A restaurant already stored lets navigation go on despite the error;
                        // without one, the choice falls to connectivity: offline opens
                        // NoInternetActivity, online shows a toast and stops.
                        if (myApp.getMyPreferences().getCurrentRestaurant() != null) {
                            handleNavigation();
                        } else if (!CommonFunctions.isConnected(SplashActivity.this)) {
                            startActivityForResult(new Intent(SplashActivity.this, NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                        } else {
                            ToastUtils.makeToast(SplashActivity.this, "Unknown error");
                        }
                    }
                });
    }

    /**
     * Posts the start 100 ms later on the calling thread's Looper, so it must be called from a
     * thread that has one. The flags clear the task, so the splash leaves the back stack.
     */
    private void openActivity(Class destination) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, destination)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }, 100);
    }

    /**
     * Same as the other overload, but copies the given bundle into the intent as extras.
     */
    private void openActivity(Class destination, Bundle bundle) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, destination)
                        .putExtras(bundle)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        loadingAnim = findViewById(R.id.loadingAnim);
        // The "**" key path matches every layer, so the whole animation is drawn in
        // restaurant_primary with SRC_ATOP. The filter is rebuilt each time Lottie asks for the
        // value.
        loadingAnim.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                return new PorterDuffColorFilter(ContextCompat.getColor(SplashActivity.this, R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from NoInternetActivity restarts from authentication, whatever the result
        // code, so the caches are rebuilt from scratch.
        if (requestCode == Constants.CODE_NO_INTERNET) {
            authenticateRestaurant();
        }
    }
}

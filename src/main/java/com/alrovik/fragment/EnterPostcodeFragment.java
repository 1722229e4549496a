/*
 * Collects a delivery postcode, either typed in or taken from the device location, looks it up on
 * the server and restarts the app flow once a match is found. setListeners and setUpData read
 * fields that only initViews assigns, including the pager adapter, so initViews must run before
 * them. The confirm button, the search icon and the enter key share one guard-then-search path,
 * and each starts searchPostcode on a new thread. A found record is saved to preferences and the
 * task is cleared into SplashActivity. The location icon goes through the permission check,
 * reverse-geocodes a fix and then presses confirm in code, while skipping routes by the saved
 * restaurant and login state.
 */
package com.alrovik.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.SplashActivity;
import com.alrovik.adapters.EnterPostCodeViewPagerAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.MyLocation;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Postcode;
import com.alrovik.models.PostcodeViewPager;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class EnterPostcodeFragment extends BaseFragment {
    private EditText etPostcode;
    private Button btnConfirm;
    private ImageView ivCurrentLocation;
    private ViewPager viewPager;
    /**
     * The pager adapter is built with this list while it is still empty, and setUpData fills it
     * afterwards, so the pages appear only through notifyDataSetChanged.
     */
    private ArrayList<PostcodeViewPager> postcodearraylist = new ArrayList<>();
    private EnterPostCodeViewPagerAdapter viewPagerAdapter;
    private ScrollingPagerIndicator dotsIndicator;
    private ImageView ivSearch;
    private TextView tvSkip;
    private LinearLayout llBanner;

    /**
     * When the dialog is dismissed, this opens MainActivity and finishes the host activity so that
     * back does not return here; the data argument is ignored.
     */
    private DialogDismissListener addAddressDialogDismissListener = data -> {
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    };

    public static EnterPostcodeFragment getInstance() {
        return new EnterPostcodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_postcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListeners();
        setUpData();
    }

    /**
     * Builds the three intro pages in display order (menu, order, delivery) and appends them to
     * the adapter's list. viewPagerAdapter must already exist, which is why this runs after
     * initViews.
     */
    private void setUpData() {
        PostcodeViewPager menuPage = new PostcodeViewPager();
        menuPage.image = R.drawable.info_icon_addmenu;
        menuPage.title = "CHOOSE YOUR MENU";
        menuPage.subtitle = "Select your favourite dishes";
        postcodearraylist.add(menuPage);

        PostcodeViewPager orderPage = new PostcodeViewPager();
        orderPage.image = R.drawable.info_icon_placeorder;
        orderPage.title = "PLACE ORDER";
        orderPage.subtitle = "Pay by card or cash";
        postcodearraylist.add(orderPage);

        PostcodeViewPager deliveryPage = new PostcodeViewPager();
        deliveryPage.image = R.drawable.info_icon_delivery;
        deliveryPage.title = "GET DELIVERED";
        deliveryPage.subtitle = "And enjoy";
        postcodearraylist.add(deliveryPage);

        viewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the views and attaches the adapter and the dots indicator to the pager; the page list
     * is empty at this point and setUpData fills it later.
     */
    @Override
    protected void initViews(View v) {
        super.initViews(v);
        etPostcode = v.findViewById(R.id.etPostcode);
        btnConfirm = v.findViewById(R.id.btnConfirm);
        ivCurrentLocation = v.findViewById(R.id.ivCurrentLocation);
        viewPager = v.findViewById(R.id.viewPager);
        dotsIndicator = v.findViewById(R.id.dotsIndicator);
        ivSearch = v.findViewById(R.id.ivSearch);
        tvSkip = v.findViewById(R.id.tvSkip);
        llBanner = v.findViewById(R.id.llBanner);
        viewPagerAdapter = new EnterPostCodeViewPagerAdapter(getActivity(), postcodearraylist);
        viewPager.setAdapter(viewPagerAdapter);
        dotsIndicator.attachToPager(viewPager);
    }

    /**
     * Each of the confirm, search and enter paths checks for an empty field first and shows a
     * toast instead of searching, so searchPostcode never runs with blank text from these
     * triggers.
     */
    private void setListeners() {
        tvSkip.setOnClickListener(v -> {
            // The skip is stored before routing, so it is recorded whichever activity is opened
            // next.
            myApp.getMyPreferences().postcodeSkipped(true);
            checkPostCodeAndOpenMainActivity();
        });
        etPostcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables confirm whenever the field is non-empty and re-checks on every edit; for
                // example, deleting the last character disables the button again.
                btnConfirm.setEnabled(isValid());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnConfirm.setOnClickListener(v -> {
            if (Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                ToastUtils.makeToast(getActivity(), "Please enter postcode");
            } else {
                // The lookup starts off the UI thread; searchPostcode posts its own progress
                // dialog changes back to the UI thread.
                new Thread(this::searchPostcode).start();
            }
        });

        ivCurrentLocation.setOnClickListener(v -> {
            // When the permission is not yet granted, this returns false after asking for it, and
            // the location service is then started from onRequestPermissionsResult if the user
            // grants it.
            if (checkLocationPermission()) {
                startLocationService();
            }
        });

        ivSearch.setOnClickListener(view -> {
            if (Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                ToastUtils.makeToast(getActivity(), "Please enter postcode");
            } else {
                new Thread(this::searchPostcode).start();
            }
        });

        // Non-down key events are consumed; back closes the screen, enter starts the search
        etPostcode.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                getActivity().onBackPressed();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                    ToastUtils.makeToast(getActivity(), "Please enter postcode");
                } else {
                    new Thread(this::searchPostcode).start();
                }
            }
            // Returning false for down events leaves them unconsumed, so typed characters still
            // reach the field even after back or enter has been handled.
            return false;
        });
    }

    /**
     * With a saved current restaurant, a user who is logged in or who skipped login goes to
     * MainActivity and anyone else goes to AuthActivity; with no saved restaurant, the user goes
     * to SplashActivity. Each intent clears the task, so this screen cannot be returned to, and
     * the preferences are read on a worker thread.
     */
    private void checkPostCodeAndOpenMainActivity() {
        LogUtils.e("CHECKING POSTCODE");
        new Thread(() -> {
            if (myApp.getMyPreferences().getCurrentRestaurant() != null) {
                if (myApp.getMyPreferences().isLoginSkipped() || myApp.getMyPreferences().getLoggedInUser() != null) {
                    startActivity(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    getActivity().runOnUiThread(() ->
                            startActivity(new Intent(getActivity(), AuthActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    );
                }
            } else {
                startActivity(new Intent(getActivity(), SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }).start();
    }

    private boolean isValid() {
        return !Validators.isNullOrEmpty(etPostcode.getText().toString());
    }

    /**
     * Runs on a worker thread, so the progress dialog is shown through runOnUiThread before the
     * request is sent with the field's current text.
     */
    private void searchPostcode() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(progressDialog::show);
        }

        ApiUtils.getPostcode(etPostcode.getText().toString())
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) {
                            CommonFunctions.hideKeyboard(getActivity(), etPostcode);
                        }

                        try {
                            // A response without a success key does nothing. success false shows
                            // the invalid-postcode toast, and success true without result or
                            // record is only logged; for example, {"success":true,"result":{}}
                            // reaches the RECORD NOT FOUND log.
                            if (response.has("success")) {
                                if (response.getBoolean("success")) {
                                    if (response.has("result")) {
                                        final JSONObject result = response.getJSONObject("result");
                                        if (result.has("record")) {
                                            // The record is serialised back to a string so that
                                            // Gson can map it onto Postcode. It is saved before
                                            // the restart so the stored postcode is in place when
                                            // the new task begins.
                                            Postcode pt = new Gson().fromJson(result.getJSONObject("record").toString(), Postcode.class);
                                            myApp.getMyPreferences().saveCurrentPostcode(pt);

                                            startActivity(new Intent(getActivity(), SplashActivity.class)
                                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                                        } else {
                                            LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                        }
                                    } else {
                                        LogUtils.e("RESULT NOT FOUND: ", response.toString());
                                    }
                                } else {
                                    ToastUtils.makeToast(getActivity(), "Invalid postcode, please enter valid postcode");
                                }
                            }
                        } catch (JSONException e) {
                            // A wrongly typed field, such as a result that is not an object, ends
                            // up here with no message to the user, and only the dialog dismissal
                            // below follows.
                            e.printStackTrace();
                        }

                        // This sits after the try block, so the dialog is dismissed on every parse
                        // outcome.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.hide());
                        }

                        // The no-internet prompt appears only when the device is offline; other
                        // request errors leave just the stack trace.
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission, first through an explanatory dialog when the system says a rationale should be
     * shown, and returns false. Request code 99 ties the answer to onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location permission required")
                        .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialog, which) -> {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                        })
                        .setNegativeButton("DENY", (dialog, which) -> dialog.dismiss())
                        .create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles request 99 only. A grant is checked once more before the location service starts. A
     * denial for which no rationale should be shown, as after a permanent denial, offers the app's
     * system settings page, because the runtime prompt cannot appear again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationService();
                } else {
                    ToastUtils.makeToast(getActivity(), "Permission denied.");
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Location permission required")
                            .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                            .setPositiveButton("ALLOW", (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package URI names this app, so the settings screen opens on
                                // this app's details page.
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }).setNegativeButton("DENY", (dialog, which) -> dialog.dismiss()).create().show();
                } else {
                    ToastUtils.makeToast(getActivity(), "Permission denied.");
                }
            }
        }
    }

    /**
     * Shows the progress dialog and waits for a fix from MyLocation. The callback dismisses the
     * dialog on the UI thread and turns the coordinates into an address.
     */
    private void startLocationService() {
        MyLocation myLocation = new MyLocation();
        progressDialog.show();
        myLocation.getLocation(getActivity(), new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                Address addressByLocation = CommonFunctions.getAddressByLocation(getActivity(), location.getLatitude(), location.getLongitude());
                // If the address is null or its postal code is empty, the field stays untouched
                // and no message is shown.
                if (addressByLocation != null) {
                    String zipcode = addressByLocation.getPostalCode();
                    LogUtils.e("Location::", new Gson().toJson(location));
                    LogUtils.e("Zipcode::", zipcode);

                    if (!Validators.isNullOrEmpty(zipcode)) {
                        etPostcode.setText(zipcode);
                        btnConfirm.setEnabled(isValid());
                        // The programmatic click reuses the confirm handler, so the located
                        // postcode goes through the same empty check and threaded searchPostcode
                        // as typed input.
                        btnConfirm.performClick();
                    }
                }
            }
        });
    }
}

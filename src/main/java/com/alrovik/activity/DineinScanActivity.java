/*
 * Lets a guest start a dine-in order by scanning a restaurant QR code or typing the code, then
 * choosing a guest count and a table before going on to the menu. A scanned or typed code is split
 * into a restaurant code and an optional table number. The restaurant code is posted to the
 * dine-in menu details endpoint, and the returned restaurant is accepted only when its id matches
 * MyApp.RESTAURANT_ID. On acceptance updateUi swaps the scan panel for the confirm panel, and
 * btnConfirm hands the restaurant, code, guest count and table to TransportActivity.
 */
package com.alrovik.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.Restaurant;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DineinScanActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private CodeScannerView scannerView;
    private CodeScanner codeScanner;
    private EditText etCode, etTableNumber;
    private Button btnSubmitCode, btnConfirm;
    private LinearLayout llBeforeScan, llAfterScan, llLoading, llTableNumber;

    private TextView tvGuestCount, tvRestaurant, tvDineInInfo, tvTableNumber, tvSubtitle2;
    private ImageView ivDecrease, ivIncrease;
    /**
     * Starts at 1, and the decrease button never takes it below 1. btnConfirm sends it as the
     * "guests" extra.
     */
    private int guestCount = 1;
    private Restaurant currentRestaurant;
    /**
     * Replaced by every parsed lookup response, including one later rejected for a foreign id.
     * btnConfirm reads its id and name.
     */
    private Restaurant restaurant;
    String codeResult;
    /**
     * Reset to null before each parse, so a table number from an earlier code never carries over
     * to a code without one.
     */
    String tableNumber;
    /**
     * Restaurant part of the last code, which btnConfirm forwards as the "qr_code" extra.
     */
    String restQrNumber;
    private LottieAnimationView animationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentRestaurant = myApp.getMyPreferences().getCurrentRestaurant();
        setContentView(R.layout.activity_dinein);
        initViews();
        // initViews must run first, because the listeners attach to the views and to the
        // codeScanner it creates.
        setListeners();
        // Opening this screen empties the dine-in cart table, except for a re-order, which has just
        // filled it. The database call runs on its own thread, away from the UI thread.
        if (!getIntent().getBooleanExtra("reorder", false))
            new Thread(() -> myApp.getAppDatabase().dineinCartItemDao().nukeTable()).start();
    }

    @Override
    protected void initViews() {
        super.initViews();
        scannerView = findViewById(R.id.scanner_view);
        etCode = findViewById(R.id.etCode);
        btnSubmitCode = findViewById(R.id.btnCodeSubmit);
        ivBack = findViewById(R.id.ivBackArrow);
        tvTitle = findViewById(R.id.tvTitle);
        tvSubtitle2 = findViewById(R.id.tvSubtitle2);
        tvTitle.setText("Dining In at " + getString(R.string.app_name) + "?");
        tvSubtitle2.setText("Easily order from our menu in the app so you don't have to leave your seat!");

        etTableNumber = findViewById(R.id.etTableNumber);

        llBeforeScan = findViewById(R.id.llBeforeScan);
        llAfterScan = findViewById(R.id.llAfterScan);
        llTableNumber = findViewById(R.id.llTableNumber);

        tvDineInInfo = findViewById(R.id.tvDineInInfo);
        tvGuestCount = findViewById(R.id.tvGuestCount);
        tvRestaurant = findViewById(R.id.tvRestaurant);
        tvTableNumber = findViewById(R.id.tvTableNumber);
        ivDecrease = findViewById(R.id.ivDecrease);
        ivIncrease = findViewById(R.id.ivIncrease);
        btnConfirm = findViewById(R.id.btnConfirm);

        // Created here so setListeners can attach the decode callback. The preview itself starts
        // in onResume.
        codeScanner = new CodeScanner(this, scannerView);

        llLoading = findViewById(R.id.llLoading);
        animationView = findViewById(R.id.animation_view);
    }

    private void setListeners() {
        // A code may carry the table number after a comma: "<restaurant code>,<table number>"
        codeScanner.setDecodeCallback(result -> {
            codeResult = result.getText();
            tableNumber = null;
            // Worked example: "R12,7" gives restQrNumber "R12" and tableNumber "7", and "R12,7,x"
            // ignores the third part. "R12," splits to one element because trailing empty strings
            // are dropped, so no table number is taken from it.
            if (result.getText().contains(",")) {
                String[] qrNumbers = result.getText().split(",");
                if (qrNumbers.length > 1) {
                    tableNumber = qrNumbers[1];
                }
                restQrNumber = qrNumbers[0];
            } else {
                restQrNumber = codeResult;
            }
            // The camera is released before the lookup so it stops decoding while the request
            // runs. It starts again on resume, when the loading animation ends, or when the
            // lookup does not accept the code.
            codeScanner.releaseResources();
            fetchDineInMenuDetails(restQrNumber);
        });

        // Manual entry uses the same comma split as the scan callback. An empty field sends no
        // request.
        btnSubmitCode.setOnClickListener(view -> {
            codeScanner.releaseResources();
            if (!etCode.getText().toString().isEmpty()) {
                tableNumber = null;
                if (etCode.getText().toString().contains(",")) {
                    String[] qrNumbers = etCode.getText().toString().split(",");
                    if (qrNumbers.length > 1) {
                        tableNumber = qrNumbers[1];
                    }
                    restQrNumber = qrNumbers[0];
                } else {
                    restQrNumber = etCode.getText().toString();
                }
                fetchDineInMenuDetails(restQrNumber);
            }
        });

        ivBack.setOnClickListener(view -> onBackPressed());

        ivIncrease.setOnClickListener(view -> {
            guestCount++;
            tvGuestCount.setText(String.valueOf(guestCount));
        });

        ivDecrease.setOnClickListener(view -> {
            if (guestCount > 1) {
                guestCount--;
                tvGuestCount.setText(String.valueOf(guestCount));
            }
        });

        // The table number always comes from etTableNumber. updateUi fills it, hidden, when the
        // code carried a table number, and otherwise the guest types it; an empty field stops
        // here.
        btnConfirm.setOnClickListener(view -> {
            if (etTableNumber.getText().toString().isEmpty()) {
                ToastUtils.makeToast(DineinScanActivity.this, "Please enter table number");
                return;
            }
            startActivity(new Intent(DineinScanActivity.this,
                    TransportActivity.class).putExtra("hideToolbar", true)
                    .putExtra("destination", "dinein_menu")
                    .putExtra("is_dinein", true).putExtra("qr_code", restQrNumber)
                    .putExtra("resId", restaurant.id).putExtra("res_name",
                            restaurant.restaurant_name)
                    .putExtra("guests", guestCount)
                    .putExtra("table_number", etTableNumber.getText().toString()));
            // Finishing removes the scanner from the back stack, so going back from the menu does
            // not return to this screen.
            finish();
        });

        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the loading animation ends, the overlay is hidden and camera decoding
                // resumes.
                llLoading.setVisibility(View.GONE);
                codeScanner.startPreview();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Posts qrCode as the "qr_code" body field. A progress dialog covers the request and is
     * dismissed both on a response and on an error.
     */
    private void fetchDineInMenuDetails(String qrCode) {
        runOnUiThread(() -> progressDialog.show());
        AndroidNetworking.post(ApiEndPoints.DINE_IN_MENU_DETAILS)
                .addBodyParameter("qr_code", qrCode).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // checkErrorMessage gives null when the response carries no error.
                        // Otherwise its message is toasted and scanning restarts.
                        String errorMessage = myApp.checkErrorMessage(response);
                        runOnUiThread(() -> progressDialog.dismiss());

                        if (errorMessage == null) {
                            try {

                                // Gson builds the Restaurant from result.restDetails. If either
                                // key is missing, getJSONObject throws JSONException, which is
                                // only printed, and the screen stays on the scan panel.
                                restaurant = new Gson().fromJson(response.getJSONObject("result")
                                                .getJSONObject("restDetails").toString(),
                                        Restaurant.class);

                                // The id is compared as text, ignoring case: an id of 42 becomes
                                // "42" and must equal RESTAURANT_ID. Any other value is treated as
                                // another restaurant's code, shown as a toast, and the preview
                                // restarts.
                                if (!String.valueOf(restaurant.id).equalsIgnoreCase(MyApp.RESTAURANT_ID)) {
                                    ToastUtils.makeToast(DineinScanActivity.this, "It seems the QR code you are scanning is not for " + getString(R.string.app_name) + ". Please try again with correct QR code.");
                                    codeScanner.startPreview();
                                } else {
                                    restQrNumber = qrCode;
                                    updateUi();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getApplicationContext(), errorMessage);
                            codeScanner.startPreview();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a failed request the preview restarts, and the no-internet handler
                        // runs only when the device reports no connection.
                        anError.printStackTrace();
                        runOnUiThread(() -> progressDialog.dismiss());
                        codeScanner.startPreview();
                        if (!CommonFunctions.isConnected(DineinScanActivity.this)) {
                            myApp.noInternet(DineinScanActivity.this);
                        }
                    }

                });
    }

    /**
     * Shows the confirm panel for the accepted restaurant and chooses how the table number is
     * gathered. Nothing changes while restaurant is null.
     */
    private void updateUi() {
        if (restaurant != null) {
            llAfterScan.setVisibility(View.VISIBLE);
            llBeforeScan.setVisibility(View.GONE);
            tvRestaurant.setText(restaurant.restaurant_name);
            tvDineInInfo.setVisibility(View.GONE);
            tvDineInInfo.setText("Would you like to dine in at " + restaurant.restaurant_name);

            // With a table number from the code, such as "7", the label reads "Table no.7" and the
            // hidden field holds "7" for btnConfirm. Without one, the field is shown so the guest
            // can type it.
            if (!Validators.isNullOrEmpty(tableNumber)) {
                llTableNumber.setVisibility(View.VISIBLE);
                etTableNumber.setText(tableNumber);
                etTableNumber.setVisibility(View.GONE);
                tvTableNumber.setText("Table no." + tableNumber);
            } else {
                llTableNumber.setVisibility(View.GONE);
                etTableNumber.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts on every resume, and onPause releases the camera before
        // super.onPause, so the camera is held only while the screen is in the foreground.
        codeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        codeScanner.releaseResources();
        super.onPause();
    }
}

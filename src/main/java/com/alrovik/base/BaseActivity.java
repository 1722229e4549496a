/*
 * Shared base for the app's activities. It fetches the application singleton when constructed, and
 * initViews builds a loading dialog. updateUserName greets the logged-in user in tvUserName. A
 * broadcast message appears in an in-screen toast card that hides itself after 2500 ms. Subclasses
 * must assign tvUserName, llToastLayout and tvToastMessage first, because updateUserName and the
 * toast handler skip their work while those views are null.
 */
package com.alrovik.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.activity.TransportActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.RequestResponse;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    protected TextView tvUserName;
    protected AlertDialog progressDialog;
    protected MyApp myApp;
    protected TextView tvToastMessage;
    protected CardView llToastLayout;
    protected BroadcastReceiver toastReceiver;
    /**
     * Hides the toast card. It is kept as a single field so that removeCallbacks can match and
     * cancel a hide posted earlier; it is posted on llToastLayout, so it only runs once that view
     * is set.
     */
    private final Runnable hideToast = () -> llToastLayout.setVisibility(View.GONE);

    public BaseActivity() {
        myApp = MyApp.getInstance();
    }

    protected void initViews() {
        progressDialog = CommonFunctions.customProgressDialog(this, "Loading...");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is handled as a back press before the default handling runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Maps a server reply to a user-facing text: no result object gives "No results found", a
     * success flag other than 1 gives the server's message (or that same fallback when the message
     * is null), and a success flag of 1 gives "No data found".
     */
    protected String checkErrorMessage(JSONObject response) {
        RequestResponse requestResponse = new Gson().fromJson(response.toString(), RequestResponse.class);
        if (requestResponse.result == null) {
            return "No results found";
        }
        if (requestResponse.result.success != 1) {
            return requestResponse.result.message != null ? requestResponse.result.message : "No results found";
        }
        return "No data found";
    }

    protected void updateUserName() {
        if (tvUserName != null) {
            if (myApp.getMyPreferences().getLoggedInUser() != null) {
                tvUserName.setText(String.format("Hi, %s", myApp.getMyPreferences().getLoggedInUser().customerDetails.first_name));
                tvUserName.setOnClickListener(v -> startActivity(new Intent(BaseActivity.this, TransportActivity.class)
                        .putExtra("destination", "profile_edit")
                        .putExtra("name", "Profile")));

                // Registers this method as the profile-change callback, so an edited name re-runs
                // it and refreshes the greeting.
                myApp.setProfileChangeListener(this::updateUserName);
            } else {
                // With nobody logged in, the greeting is reset to a generic text and the view is
                // hidden.
                tvUserName.setText("Hi, User");
                tvUserName.setVisibility(View.GONE);
            }
        }
    }

    protected void toastListener() {
        // This method only builds the receiver and stores it in toastReceiver; it gets no
        // broadcasts until it is registered.
        toastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // View changes are made through runOnUiThread. A broadcast with no extras, or with
                // an empty or missing "message", hides the card instead of showing it.
                runOnUiThread(() -> {
                    if (llToastLayout != null && tvToastMessage != null) {
                        if (intent != null && intent.getExtras() != null) {
                            String message = intent.getStringExtra("message");
                            if (!Validators.isNullOrEmpty(message)) {
                                llToastLayout.setVisibility(View.VISIBLE);
                                tvToastMessage.setText(message);
                            } else {
                                llToastLayout.setVisibility(View.GONE);
                            }
                        } else {
                            llToastLayout.setVisibility(View.GONE);
                        }
                        // Every broadcast schedules its own hide after 2500 ms, and earlier
                        // pending hides are removed first, so each message stays its full time.
                        llToastLayout.removeCallbacks(hideToast);
                        llToastLayout.postDelayed(hideToast, 2500);
                    }

                });
            }
        };
    }
}

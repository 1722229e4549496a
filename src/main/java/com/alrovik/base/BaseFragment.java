/*
 * Fragment counterpart of the activity base class. It holds the application singleton, and once
 * the view exists it runs initViews and then the greeting update. A subclass that sets tvUserName
 * inside its initViews override therefore gets the greeting filled in automatically. It also turns
 * a failed server reply into a message string.
 */
package com.alrovik.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.activity.TransportActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.RequestResponse;

import org.json.JSONObject;

public class BaseFragment extends Fragment {
    protected AlertDialog progressDialog;
    protected TextView tvUserName;
    protected MyApp myApp;

    public BaseFragment() {
        myApp = MyApp.getInstance();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews must assign tvUserName first, or updateUserName finds it null
        // and does nothing.
        initViews(view);
        updateUserName();
    }

    protected void initViews(View view) {
        // The progress dialog is built against the host activity, as returned by getActivity().
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
    }

    private void updateUserName() {

        if (tvUserName != null) {
            if (myApp.getMyPreferences().getLoggedInUser() != null) {
                tvUserName.setText(String.format("Hi, %s", myApp.getMyPreferences().getLoggedInUser().customerDetails.first_name));
                tvUserName.setOnClickListener(v -> {
                    startActivity(new Intent(getActivity(), TransportActivity.class)
                            .putExtra("destination", "profile_edit")
                            .putExtra("name", "Profile"));
                });
                // Registers this method as the profile-change callback, so a profile edit re-runs
                // it and updates the shown name.
                myApp.setProfileChangeListener(this::updateUserName);
            } else {
                tvUserName.setText("Hi, User");
                tvUserName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same mapping as the activity's version, except that a successful reply yields null, so null
     * means no error. For example, success 1 gives null, and success 0 with no message gives "No
     * results found".
     */
    protected String checkErrorMessage(JSONObject response) {
        RequestResponse requestResponse = new Gson().fromJson(response.toString(), RequestResponse.class);

        if (requestResponse.result == null) {
            return "No results found";
        }
        if (requestResponse.result.success != 1) {
            return requestResponse.result.message != null ? requestResponse.result.message : "No results found";
        }
        return null;
    }
}

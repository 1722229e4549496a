/*
 * Shows the welcome screen and, once the user taps next, records in preferences that the welcome
 * was seen, posts to the site-settings endpoint, and restarts the app at SplashActivity. A
 * successful response with no error message has its "result" object parsed with Gson, and its site
 * settings, reward point and referral parts are saved to preferences. Every outcome ends in the
 * same navigation, so the welcome screen is left whether or not the settings arrived. The progress
 * dialog is shown and dismissed through runOnUiThread, and only while the fragment still has an
 * activity.
 */
package com.alrovik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.activity.SplashActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.MainSiteSettings;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends BaseFragment {

    /**
     * Bound in initViews; it must be assigned before setListeners runs, or setOnClickListener
     * throws a NullPointerException.
     */
    private RelativeLayout rlNext;

    public static WelcomeFragment getInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListeners();
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
        rlNext = view.findViewById(R.id.rlnext);
    }

    private void setListeners() {
        rlNext.setOnClickListener(v -> {
            // The welcomed flag is written before the request, so it stays set even if the
            // settings call fails.
            myApp.getMyPreferences().welcomed(true);
            fetchSiteSettings();
        });
    }

    private void fetchSiteSettings() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AndroidNetworking.post(ApiEndPoints.SITE_SETTINGS)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a null result leads to parsing; a non-null message skips all saving
                        // but still reaches handleNavigation below.
                        String errorMsg = myApp.checkErrorMessage(response);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }

                        if (errorMsg == null) {
                            try {
                                // If "result" is missing, getJSONObject throws JSONException,
                                // which is caught below, and none of the three saves run.
                                MainSiteSettings settings = new Gson().fromJson(response.getJSONObject("result").toString(), MainSiteSettings.class);
                                myApp.getMyPreferences().saveSiteSettings(settings.sitesettings);
                                myApp.getMyPreferences().saveRewardPoint(settings.rewardPoint);
                                myApp.getMyPreferences().saveReferral(settings.referrals);

                                // A non-numeric android_version raises NumberFormatException; it
                                // is caught here so the outer handler is not involved and
                                // navigation still happens.
                                try {
                                    float currentVer = Float.parseFloat(settings.sitesettings.android_version);
                                    float myVer = Float.parseFloat("7.0");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs after an error message, a parse failure or a full save alike.
                        handleNavigation();
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        anError.printStackTrace();
                        LogUtils.e(anError.getErrorDetail());
                        // Navigation comes before the connectivity check, which only adds the
                        // no-internet handling when the device is offline.
                        handleNavigation();
                        if (!CommonFunctions.isConnected(myApp)) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    private void handleNavigation() {
        if (getActivity() != null) {
            // NEW_TASK combined with CLEAR_TASK clears the current task, so SplashActivity becomes
            // its root and Back cannot return to this screen.
            startActivity(new Intent(getActivity(), SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}

/*
 * Loads the logged-in customer's referral history from the account endpoint and lists it. The
 * inherited progress dialog is shown during loading, and a no-data view appears on failures.
 * initViews, the base class hook, binds the views, reads the user and attaches the adapter to
 * referredLists; onViewCreated then starts the first load. getData runs fetchRefers on a new
 * thread, so every view change inside it is posted back with runOnUiThread. The list is refilled
 * in place because the adapter holds referredLists.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.R;
import com.alrovik.adapters.FaqAdapter;
import com.alrovik.adapters.ReferredAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.models.ReferredList;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralHistoryFragment extends BaseFragment {

    private RecyclerView rvReferHistory, rvHelp;
    private LinearLayout llNodata;
    private FaqAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private User loggedInUser;

    private String account_id;

    private ReferredAdapter referredAdapter;
    private ArrayList<ReferredList> referredLists = new ArrayList<>();

    public static ReferralHistoryFragment getInstance() {
        return new ReferralHistoryFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Taken from the arguments only when they exist; without arguments it stays null.
            account_id = getArguments().getString("account_id");
        }
        return inflater.inflate(R.layout.fragment_referral_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getData();
        // The refresh listener reuses getData, but the layout is disabled right after, so a pull
        // gesture does not start a reload.
        swipeRefreshLayout.setOnRefreshListener(this::getData);
        swipeRefreshLayout.setEnabled(false);
    }

    private void getData() {
        // Each call starts its own thread. The network call itself is asynchronous, so the thread
        // only posts the loading state and queues the request.
        new Thread(this::fetchRefers).start();
    }


    private void fetchRefers() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
                // The no-data view is hidden while loading and shown again only on a server error
                // message, a response without the referred list, or a network failure.
                llNodata.setVisibility(View.GONE);
            });

        // Requests the ReferHistory page of the account action for the current customer id;
        // loggedInUser must already be set by initViews.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "ReferHistory")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });

                // A non-null message means the server reported an error. The list is left
                // unchanged and only the no-data view is shown.
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    Type listType = new TypeToken<List<ReferredList>>() {
                    }.getType();

                    // Cleared before parsing, so a response without result or referredList leaves
                    // the list empty, which the notify in the catch block then displays.
                    referredLists.clear();
                    try {
                        referredLists.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("referredList").toString(), listType));
                        referredAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                        referredAdapter.notifyDataSetChanged();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> llNodata.setVisibility(View.VISIBLE));
                    }
                } else {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> llNodata.setVisibility(View.VISIBLE));
                }

            }

            @Override
            public void onError(ANError anError) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        llNodata.setVisibility(View.VISIBLE);
                    });
            }
        });
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Read here rather than at construction, so the request uses whoever is logged in when the
        // view is built.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        llNodata = view.findViewById(R.id.llNoData);
        rvHelp = view.findViewById(R.id.rvHelp);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        rvReferHistory = view.findViewById(R.id.rvReferHistory);

        // The adapter holds referredLists itself, which is why fetchRefers clears and refills it
        // instead of replacing it.
        referredAdapter = new ReferredAdapter(getActivity(), referredLists);
        rvReferHistory.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvReferHistory.setAdapter(referredAdapter);

    }
}

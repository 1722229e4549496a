/*
 * Builds the main help screen: FAQ categories from the account-help endpoint, followed by two
 * header rows for chat and contact that carry message counts. The list is fetched when the view is
 * created, on pull-to-refresh, and in every onResume. Since onResume follows onViewCreated, the
 * first display sends two requests. Each fetch replaces the contents of objects, the list the
 * FaqAdapter was built with, and then notifies the adapter. Tapping a category opens the FAQ
 * screen for that category, and the header rows send logged-out users to sign in first.
 */
package com.alrovik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.adapters.FaqAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.FAQCategory;
import com.alrovik.models.Header;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpMainFragment extends BaseFragment {
    private RecyclerView rvHelp;
    private FaqAdapter adapter;
    private ArrayList<Object> objects = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    public static HelpMainFragment getInstance() {
        return new HelpMainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetchData();
        swipeRefreshLayout.setOnRefreshListener(this::fetchData);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        rvHelp = view.findViewById(R.id.rvHelp);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        rvHelp.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Anything that is not a FAQCategory is cast to Header, so the list must hold only these
        // two types. fetchCategories adds nothing else.
        adapter = new FaqAdapter(objects, (i, model) -> {
            if (model instanceof FAQCategory) {

                FAQCategory category = (FAQCategory) model;
                startActivity(new Intent(getActivity(), TransportActivity.class)
                        .putExtra("destination", "faq")
                        .putExtra("name", category.name)
                        .putExtra("account_id", category.id));
            } else {
                Header header = (Header) model;
                // Either header needs a logged-in user. Without one, the sign-in screen opens and
                // nothing else happens.
                if (myApp.getMyPreferences().getLoggedInUser() == null) {
                    startActivity(new Intent(getActivity(), AuthActivity.class));
                } else {
                    // fetchCategories gives the "Chat" header addonId 0, so tapping it shows the
                    // recent-orders sheet. The "Contact Alrovik" header has 1 and opens the chat
                    // window with the toolbar hidden.
                    if (header.addonId == 0) {
                        RecentOrdersBottomsheetFragment.getInstance().show(getActivity().getSupportFragmentManager(), "show_recent_orders");
                    } else {
                        startActivity(new Intent(getActivity(), TransportActivity.class)
                                .putExtra("destination", "alrovik_chat_window")
                                .putExtra("name", "Chat")
                                .putExtra("hideToolbar", true));
                    }
                }
            }
        });
        rvHelp.setAdapter(adapter);
    }


    private void fetchData() {
        new Thread(this::fetchCategories).start();
    }

    private void fetchCategories() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(true));
        AndroidNetworking.post(ApiEndPoints.ACCOUNT_HELP)
                .addBodyParameter("page", "Accounthelp")
                .addBodyParameter("restaurant_id", MyApp.RESTAURANT_ID)
                .addBodyParameter("customer_id", myApp.getMyPreferences().getLoggedInUser() == null ? "" : String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            Type type = new TypeToken<List<FAQCategory>>() {
                            }.getType();
                            objects.clear();
                            try {
                                objects.addAll((Collection) new Gson().fromJson(response.getJSONObject("result").getJSONArray("Accounthelp").toString(), type));
                                // Both counts come from the same result object. If either key is
                                // missing, getInt throws and the two headers are not added, but
                                // the categories already added stay and the adapter is still
                                // notified.
                                int message_count = response.getJSONObject("result").getInt("message_count");
                                int alrovik_message_count = response.getJSONObject("result").getInt("tiffinchat_message_count");
                                // Headers are added after the categories, so they always sit at
                                // the end of the list in this order: "Chat", then "Contact
                                // Alrovik".
                                objects.add(new Header("Chat", 0, message_count));
                                objects.add(new Header("Contact Alrovik", 1, alrovik_message_count));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            // On a server-reported error the message is only logged, and the list
                            // keeps its previous contents.
                            LogUtils.e(errorMessage);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    /**
     * Fetching again on every resume refreshes the categories and the message counts after
     * returning from the chat or FAQ screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchData();
    }
}

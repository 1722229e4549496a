/*
 * Lists the questions of one help account, fetched from the account-question endpoint with the
 * account_id from the fragment arguments, and opens a question-and-answer dialog when one is
 * tapped. onViewCreated starts a fetch and makes pull-to-refresh repeat it. Each fetch runs on a
 * new thread, turns the refresh spinner on, and on success replaces the contents of objects, the
 * same list the adapter was built with, before notifying the adapter. Errors stop the spinner and,
 * when the device is offline, hand over to the app's no-internet handling.
 */
package com.alrovik.fragment;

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
import com.alrovik.R;
import com.alrovik.adapters.FaqAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.FAQ;
import com.alrovik.network.ApiEndPoints;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpFAQFragment extends BaseFragment {
    private RecyclerView rvHelp;
    private FaqAdapter adapter;
    private ArrayList<Object> objects = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays null when the fragment has no arguments, and it is sent to the endpoint as is.
     */
    private String account_id;

    public static HelpFAQFragment getInstance() {
        return new HelpFAQFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read in onCreateView so it is set before onViewCreated triggers the first fetch.
        if (getArguments() != null) {
            account_id = getArguments().getString("account_id");
        }
        return inflater.inflate(R.layout.fragment_help_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getData();
        swipeRefreshLayout.setOnRefreshListener(this::getData);
    }

    private void getData() {
        new Thread(this::fetchCategories).start();
    }

    private void fetchCategories() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(true));
        AndroidNetworking.post(ApiEndPoints.ACCOUNT_QUESTION)
                .addBodyParameter("page", "AccountQuestion")
                .addBodyParameter("account_id", account_id)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                        String errorMessage = myApp.checkErrorMessage(response);
                        // When the server reports an error, nothing here changes, so the list
                        // keeps whatever entries the previous fetch left.
                        if (errorMessage == null) {
                            // The TypeToken carries the generic List<FAQ> type, so Gson builds FAQ
                            // objects rather than generic maps.
                            Type type = new TypeToken<List<FAQ>>() {
                            }.getType();
                            // The list is cleared before parsing. If the result or AccountQuestion
                            // lookup throws, the list stays empty and the adapter is still
                            // notified, so old entries disappear instead of lingering.
                            objects.clear();
                            try {
                                objects.addAll((Collection) new Gson().fromJson(response.getJSONObject("result").getJSONArray("AccountQuestion").toString(), type));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            adapter.notifyDataSetChanged();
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

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        rvHelp = view.findViewById(R.id.rvHelp);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        rvHelp.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Taps on items that are not FAQ objects are ignored. A FAQ tap passes its question and
        // answer to the dialog fragment.
        adapter = new FaqAdapter(objects, (i, model) -> {
            if (model instanceof FAQ) {

                FAQ category = (FAQ) model;
                FAQQuestionAnswerFragment.getInstance(category.question, category.answer).show(getChildFragmentManager(), "question_answer");
            }
        });
        rvHelp.setAdapter(adapter);
    }
}

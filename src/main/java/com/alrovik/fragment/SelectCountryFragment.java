package com.alrovik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.base.BaseFragment;

/**
 * Destination "select_country": stores the country code ("IN" India, "GB" UK). On first launch
 * (argument "finish") the welcome screen follows; otherwise the login screen is shown again with
 * the new country.
 */
public class SelectCountryFragment extends BaseFragment {

    public static SelectCountryFragment getInstance() {
        return new SelectCountryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_country, container, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        view.findViewById(R.id.llIndia).setOnClickListener(v -> select("IN"));
        view.findViewById(R.id.llUk).setOnClickListener(v -> select("GB"));
    }

    private void select(String country) {
        myApp.getMyPreferences().saveSelectedCountry(country);
        if (getArguments() != null && getArguments().getBoolean("finish")) {
            getParentFragmentManager().beginTransaction().replace(getId(), WelcomeFragment.getInstance()).commit();
        } else {
            // AuthActivity reads the country only when created, so it is brought back afresh.
            startActivity(new Intent(getActivity(), AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            getActivity().finish();
        }
    }
}

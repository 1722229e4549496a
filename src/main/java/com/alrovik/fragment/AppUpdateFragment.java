/*
 * Screen with one button that opens the Play Store listing for the running package. The link is
 * built from getPackageName, so it follows whatever application id the app was built with.
 */
package com.alrovik.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alrovik.R;

/** Destination "app_update": the installed version is too old; the button opens the store page. */
public class AppUpdateFragment extends Fragment {

    public static AppUpdateFragment getInstance() {
        return new AppUpdateFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_update, container, false);
        // The package name is read when the button is tapped. ACTION_VIEW on this https link lets
        // the system choose the store app or a browser.
        view.findViewById(R.id.btnUpdate).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + requireContext().getPackageName()))));
        return view;
    }
}

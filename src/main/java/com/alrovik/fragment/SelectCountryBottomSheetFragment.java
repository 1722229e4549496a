/*
 * Country picker built on OptionsBottomSheetFragment. Each row's value is its name, and the row
 * exactly equal to selected (case-sensitive) is highlighted.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Card country picker; the listener gets the country name. */
public class SelectCountryBottomSheetFragment extends OptionsBottomSheetFragment {

    public static SelectCountryBottomSheetFragment getInstance(String selected) {
        return (SelectCountryBottomSheetFragment) new SelectCountryBottomSheetFragment().withCurrent(selected);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rows appear in this fixed order, which is the same whatever the current selection.
        showOptions(view, "Select country", "United Kingdom", "India", "Ireland", "United States");
    }
}

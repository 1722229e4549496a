/*
 * Subject picker built on OptionsBottomSheetFragment. Each row's value is its own label, and the
 * row equal to the current subject is highlighted.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Feedback subject picker; "Other" lets FeedbackFragment take a typed subject. */
public class FeedbackSubjectBottomSheetFragment extends OptionsBottomSheetFragment {

    public static FeedbackSubjectBottomSheetFragment getInstance(String current) {
        // The cast holds because withCurrent returns this.
        return (FeedbackSubjectBottomSheetFragment) new FeedbackSubjectBottomSheetFragment().withCurrent(current);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onCreateView has set llOptions, which addOption fills.
        showOptions(view, "Feedback subject", "App suggestion", "Order problem", "Payment problem", "Other");
    }
}

/*
 * A subclass factory calls withCurrent, and the subclass's onViewCreated calls showOptions;
 * onCreateView must run first so llOptions exists. Each tap goes through pick, which closes the
 * sheet before the listener runs.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alrovik.R;
import com.alrovik.interfaces.DialogDismissListener;

/**
 * Base of the pick-one sheets: a title over a list of rows. Tapping a row closes the sheet and
 * hands the row's value to the dismiss listener.
 */
public abstract class OptionsBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Kept only in a field and not in the arguments, so a sheet recreated by the system reports
     * picks to no one.
     */
    private DialogDismissListener dialogDismissListener;
    /**
     * Null until onCreateView has run.
     */
    protected LinearLayout llOptions;

    public void setDialogDismissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options, container, false);
        llOptions = view.findViewById(R.id.llOptions);
        return view;
    }

    /** Keeps the current choice as argument "current"; showOptions marks it. */
    protected OptionsBottomSheetFragment withCurrent(String current) {
        // Replaces any arguments set earlier with a new bundle.
        Bundle bundle = new Bundle();
        bundle.putString("current", current);
        setArguments(bundle);
        return this;
    }

    protected void showOptions(View view, String title, String... options) {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        // Without arguments current is null, and equals(null) is false, so no row is marked.
        String current = getArguments() != null ? getArguments().getString("current") : null;
        // The label is also the value. If two labels are equal, both rows are marked and both
        // report the same value.
        for (String option : options) addOption(option, option, option.equals(current));
    }

    /** A null value gives a row that only informs. */
    protected void addOption(String label, Object value, boolean selected) {
        // Inflated without attaching so the row takes its layout params from llOptions, then added
        // explicitly.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_option, llOptions, false);
        row.setText(label);
        if (selected) row.setTextColor(ContextCompat.getColor(requireContext(), R.color.restaurant_primary));
        // Rows with a null value get no click listener.
        if (value != null) row.setOnClickListener(v -> pick(value));
        llOptions.addView(row);
    }

    protected void pick(Object value) {
        // Dismissed before the callback, so the listener runs with the sheet already closing.
        dismiss();
        if (dialogDismissListener != null) dialogDismissListener.onDialogDismiss(value);
    }
}

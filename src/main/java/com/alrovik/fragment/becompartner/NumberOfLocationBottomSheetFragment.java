/*
 * Bottom-sheet picker with four fixed location-count ranges. The picked string is stored on the
 * shared partner form before the parent handles the pick.
 */
package com.alrovik.fragment.becompartner;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alrovik.MyApp;
import com.alrovik.fragment.OptionsBottomSheetFragment;

/** Number of locations picker of the partner form; the choice goes to MyApp.becomePartner.no_of_location. */
public class NumberOfLocationBottomSheetFragment extends OptionsBottomSheetFragment {

    public static NumberOfLocationBottomSheetFragment getInstance() {
        return new NumberOfLocationBottomSheetFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The labels are also the stored values; "2-5" is saved as that exact text.
        showOptions(view, "Number of locations", "1", "2-5", "6-10", "More than 10");
    }

    @Override
    protected void pick(Object value) {
        // Writes the shared form before super.pick runs the parent's handling.
        MyApp.becomePartner.no_of_location = (String) value;
        super.pick(value);
    }
}

/*
 * Bottom-sheet yes/no picker for the partner form. The picked label is stored on the shared
 * partner form before the parent handles the pick.
 */
package com.alrovik.fragment.becompartner;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alrovik.MyApp;
import com.alrovik.fragment.OptionsBottomSheetFragment;

/** Delivery picker of the partner form; the choice goes to MyApp.becomePartner.deliver. */
public class ProvideDeliveryBottomSheet extends OptionsBottomSheetFragment {

    public static ProvideDeliveryBottomSheet getInstance() {
        return new ProvideDeliveryBottomSheet();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The values stored are the literal strings "Yes" and "No".
        showOptions(view, "Do you provide delivery?", "Yes", "No");
    }

    @Override
    protected void pick(Object value) {
        // Writes the shared form before super.pick runs the parent's handling.
        MyApp.becomePartner.deliver = (String) value;
        super.pick(value);
    }
}

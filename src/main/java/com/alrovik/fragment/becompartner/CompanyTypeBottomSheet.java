/*
 * Bottom-sheet picker with three fixed company types. The picked string is stored on the shared
 * partner form before the parent handles the pick.
 */
package com.alrovik.fragment.becompartner;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alrovik.MyApp;
import com.alrovik.fragment.OptionsBottomSheetFragment;

/** Company type picker of the partner form; the choice goes to MyApp.becomePartner.company_type. */
public class CompanyTypeBottomSheet extends OptionsBottomSheetFragment {

    public static CompanyTypeBottomSheet getInstance() {
        return new CompanyTypeBottomSheet();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes first, followed by the option labels; pick receives the value and casts
        // it to String.
        showOptions(view, "Type of company", "Sole trader", "Partnership", "Limited company");
    }

    @Override
    protected void pick(Object value) {
        // Writes the shared form before super.pick runs the parent's handling.
        MyApp.becomePartner.company_type = (String) value;
        super.pick(value);
    }
}

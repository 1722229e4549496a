/*
 * Partner-form step that requires one payment option to be checked before moving on. It stores
 * that option's visible label on the shared form, then opens the company step in a new
 * TransportActivity.
 */
package com.alrovik.fragment.becompartner;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.utils.ToastUtils;

/** Destination "receivingorder": how the partner is paid (BecomePartner.payment), then the company step. */
public class ReceivingOrderFragment extends Fragment {

    public static ReceivingOrderFragment getInstance() {
        return new ReceivingOrderFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receiving_order, container, false);
        // The group's checked id is read only when Next is pressed, so changing the choice before
        // that costs nothing.
        RadioGroup rgPayment = view.findViewById(R.id.rgPayment);
        view.findViewById(R.id.btnBack).setOnClickListener(v -> getActivity().onBackPressed());
        view.findViewById(R.id.btnNext).setOnClickListener(v -> {
            // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById returns
            // null, which triggers the toast below.
            RadioButton checked = view.findViewById(rgPayment.getCheckedRadioButtonId());
            if (checked == null) {
                ToastUtils.makeToast(getActivity(), "Please select how you want to be paid");
                return;
            }
            // The button's displayed text is what gets saved, so changing its wording in the
            // layout changes the stored value.
            MyApp.becomePartner.payment = checked.getText().toString();
            // Each step runs in its own TransportActivity, chosen by the "destination" extra, so
            // Back returns to this step.
            startActivity(new Intent(getActivity(), TransportActivity.class)
                    .putExtra("destination", "company_details").putExtra("name", "Become a Partner"));
        });
        return view;
    }
}

/*
 * Dialog that edits the contact fields of a Reservation passed in as JSON. Save writes the three
 * fields into the copy decoded from the arguments, closes the dialog, and then passes that copy to
 * the listener. The caller's own object is never changed, because Gson builds a new instance. The
 * listener lives only in a field, so a dialog recreated by the system saves nothing back.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Reservation;

/** Edits the booking's contact name, email and phone; Save hands the Reservation back. */
public class ChangeReservationDetailsFragment extends DialogFragment {
    /**
     * Set by the caller after getInstance. It is not kept in the arguments, so it is null after
     * recreation.
     */
    private DialogDismissListener dialogDismissListener;

    public static ChangeReservationDetailsFragment getInstance(Reservation reservation) {
        ChangeReservationDetailsFragment fragment = new ChangeReservationDetailsFragment();
        Bundle bundle = new Bundle();
        // JSON lets the Reservation travel in the Bundle without being Parcelable.
        bundle.putString("reservation", new Gson().toJson(reservation));
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_reservation, container, false);
        // The arguments are present only when the dialog was built through getInstance.
        Reservation reservation = new Gson().fromJson(getArguments().getString("reservation"), Reservation.class);
        EditText etName = view.findViewById(R.id.etName);
        EditText etEmail = view.findViewById(R.id.etEmail);
        EditText etPhone = view.findViewById(R.id.etPhone);
        etName.setText(reservation.customer_name);
        etEmail.setText(reservation.booking_email);
        etPhone.setText(reservation.booking_phone);
        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            // The values are stored exactly as typed, with no trimming or validation.
            reservation.customer_name = etName.getText().toString();
            reservation.booking_email = etEmail.getText().toString();
            reservation.booking_phone = etPhone.getText().toString();
            // The dialog is dismissed before the listener gets the edited copy.
            dismiss();
            if (dialogDismissListener != null) dialogDismissListener.onDialogDismiss(reservation);
        });
        return view;
    }
}

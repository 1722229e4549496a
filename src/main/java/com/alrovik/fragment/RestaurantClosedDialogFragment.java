/*
 * Dialog that shows a message from its arguments. OK only dismisses; reporting happens in
 * onDismiss, so back and outside taps report as well. The listener receives the same message
 * string, not a user choice.
 */
package com.alrovik.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alrovik.R;
import com.alrovik.interfaces.DialogDismissListener;

/** Shows why the restaurant cannot take the order; the listener fires whenever it closes. */
public class RestaurantClosedDialogFragment extends DialogFragment {
    /**
     * Kept only in a field, so it is lost if the system recreates the dialog.
     */
    private DialogDismissListener dialogDismissListener;

    public static RestaurantClosedDialogFragment getInstance(String message) {
        RestaurantClosedDialogFragment fragment = new RestaurantClosedDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_restaurant_closed, container, false);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(getArguments().getString("message"));
        view.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The value passed back is the message given to getInstance.
        if (dialogDismissListener != null) dialogDismissListener.onDialogDismiss(getArguments().getString("message"));
    }
}

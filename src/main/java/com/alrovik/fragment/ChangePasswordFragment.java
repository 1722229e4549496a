/*
 * Shows a bottom sheet for setting a new password, which works in one of two modes fixed by its
 * arguments. With the change flag set, the first field asks for the current password; without it,
 * the same field asks for an OTP. Both factories store the user id. isValid checks the three
 * fields, and changePassword then posts them to the account API. In either mode, the first field's
 * text is sent as oldPassword.
 */
package com.alrovik.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends BottomSheetDialogFragment {
    private AlertDialog progressDialog;
    private MyApp myApp = MyApp.getInstance();
    private EditText etOldPassword, etNewPassword, etConfirmNewPassword;
    private String userId;
    private Button btnUpdate;
    private String otp;
    private TextView tvOldPassLabel;
    private boolean isChangePass = false;

    /**
     * Leaves isChangePass unset, so getBoolean reads false in onCreateView and the sheet opens in
     * OTP mode.
     */
    public static ChangePasswordFragment getInstance(String userId, String otp) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        bundle.putString("otp", otp);
        changePasswordFragment.setArguments(bundle);
        return changePasswordFragment;
    }

    /**
     * Leaves otp unset, so onCreateView reads null for it; the mode comes only from the flag.
     */
    public static ChangePasswordFragment getInstance(String userId, boolean isChangePass) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        bundle.putBoolean("isChangePass", isChangePass);
        changePasswordFragment.setArguments(bundle);
        return changePasswordFragment;
    }

    @Override
    public int getTheme() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            return R.style.BottomSheetDialogTheme;
        return super.getTheme();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments are read here, before onViewCreated calls initViews, because initViews
        // picks its labels from isChangePass.
        if (getArguments() != null) {
            userId = getArguments().getString("user_id");
            otp = getArguments().getString("otp");
            isChangePass = getArguments().getBoolean("isChangePass");
        }
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListener();
    }

    private void initViews(View view) {
        progressDialog = CommonFunctions.customProgressDialog(getContext(), "Loading...");

        etConfirmNewPassword = view.findViewById(R.id.etConfirmNewPassword);
        etOldPassword = view.findViewById(R.id.etOldPassword);
        etNewPassword = view.findViewById(R.id.etNewPassword);
        btnUpdate = view.findViewById(R.id.btnUpdate);
        tvOldPassLabel = view.findViewById(R.id.tvOldPassLabel);

        // Only the label and hint change between modes; the field and the request key stay the
        // same.
        if (isChangePass) {
            tvOldPassLabel.setText("Old password");
            etOldPassword.setHint("Old password");
        } else {
            tvOldPassLabel.setText("OTP");
            etOldPassword.setHint("OTP");
        }
    }

    private void setListener() {
        btnUpdate.setOnClickListener(v -> {
            if (isValid()) {
                changePassword();
            }
        });
    }

    /**
     * Errors from an earlier attempt are cleared first, so only the current failure is marked. The
     * new password is checked only for being non-empty, and the confirmation must equal it
     * exactly, so "abc" against "abc " fails.
     */
    private boolean isValid() {
        etOldPassword.setError(null);
        etNewPassword.setError(null);
        etConfirmNewPassword.setError(null);

        if (Validators.isNullOrEmpty(etOldPassword.getText().toString())) {
            if (isChangePass) {
                etOldPassword.setError("Please enter current password");
            } else {
                etOldPassword.setError("Please enter otp");
            }

            etOldPassword.requestFocus();
            return false;
        } else if (Validators.isNullOrEmpty(etNewPassword.getText().toString())) {
            etNewPassword.setError("Please enter new password");
            etNewPassword.requestFocus();
            return false;
        } else if (!etConfirmNewPassword.getText().toString().equals(etNewPassword.getText().toString())) {
            etConfirmNewPassword.setError("Confirm password does not match");
            etConfirmNewPassword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Sends the user id, the new password and the first field's text as a flat map. The progress
     * dialog is dismissed on both response and error.
     */
    private void changePassword() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("action", "MyAccount");
        data.put("page", "ChangePassword");
        data.put("customer_id", userId);
        data.put("password", etNewPassword.getText().toString());
        data.put("oldPassword", etOldPassword.getText().toString());
        ApiUtils.getAccount(data).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                String message = myApp.checkErrorMessage(response);
                // The sheet closes only when the success message can be read. If "result.message"
                // is missing, the JSONException is printed and the sheet stays open with no toast.
                if (message == null) {
                    try {
                        ToastUtils.makeToast(getActivity(), response.getJSONObject("result").getString("message"));
                        dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.makeToast(getActivity(), message);
                }
            }

            @Override
            public void onError(ANError anError) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                anError.printStackTrace();
                // Connectivity is checked only after a failure: offline devices get the app's
                // no-internet handling, and other failures get a short message.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                } else {
                    ToastUtils.makeToast(getActivity(), "Unable to update password. Please try again.");
                }
            }
        });
    }
}

/*
 * Sends a one-time code to a customer's phone or email and then checks the code the user types
 * back, all inside a bottom sheet. getInstance packs phone, id, email and type into the fragment
 * arguments, onCreateView reads them into fields, and onViewCreated finds the views, wires the
 * clicks and sets the labels. The send button posts SEND_OTP and, on a success flag of "1",
 * reveals the code-entry area. Resend posts the same endpoint again, and verify posts VERIFY_OTP,
 * passing a successful response to the dismiss listener before closing. Each request carries
 * customerId and type, and any error string from checkErrorMessage is shown as a toast.
 */
package com.alrovik.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneOrEmailVerificationBottomsheet extends BottomSheetDialogFragment {
    private DialogDismissListener dialogDismissListener;
    private AlertDialog progressDialog;
    private EditText etOtp, etType;
    private Button btnVerify, btnSend;
    /**
     * A separate MyApp instance, used here only to call checkErrorMessage on each response.
     */
    private MyApp myApp = new MyApp();
    private String customerPhone, customerEmail;
    private User loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();

    /**
     * In updateViews, "email" (any case) selects the email labels and any other non-empty value
     * selects the phone labels; after a send, only "phone" selects the phone wording.
     */
    private String type;
    private int customerId;
    private TextView tvResedOtp, tvTitle, tvInfo, tvLabel;
    private LinearLayout llAfterOtpSend;

    /**
     * The bundle keys, spaces included, must match the ones read in onCreateView. Keeping the
     * values in arguments rather than fields means Android hands them back when it recreates the
     * fragment.
     */
    public static PhoneOrEmailVerificationBottomsheet getInstance(String customerPhone, int customerId, String customerEmail, String type) {
        PhoneOrEmailVerificationBottomsheet phoneOrEmailVerificationBottomsheet = new PhoneOrEmailVerificationBottomsheet();
        Bundle bundle = new Bundle();
        bundle.putString("customer phone", customerPhone);
        bundle.putInt("customer id", customerId);
        bundle.putString("customer email", customerEmail);
        bundle.putString("type", type);
        phoneOrEmailVerificationBottomsheet.setArguments(bundle);
        return phoneOrEmailVerificationBottomsheet;
    }

    /**
     * Optional; if it is never set, a successful verification still closes the sheet, but nobody
     * receives the response.
     */
    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // The comparison is strict, so API 22 and above get the custom theme and API 21 falls back
        // to the default.
        if (Build.VERSION.SDK_INT > 21) {
            return R.style.BottomSheetDialogTheme;
        }
        return super.getTheme();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Read before inflation so the fields are set by the time onViewCreated runs updateViews.
        // Without arguments the fields stay null and 0, so every request would send user_id "0".
        if (getArguments() != null) {
            customerPhone = getArguments().getString("customer phone");
            customerId = getArguments().getInt("customer id");
            customerEmail = getArguments().getString("customer email");
            type = getArguments().getString("type");
        }
        return inflater.inflate(R.layout.fragment_verify_phone_email, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must come first because setListeners and updateViews both use the view fields
        // it assigns. updateViews then overwrites the phone text that initViews placed in etType.
        initViews(view);
        setListeners();
        updateViews();
    }

    private void updateViews() {
        // A null or empty type skips this block, leaving the phone number from initViews and the
        // layout's own title and label texts.
        if (!Validators.isNullOrEmpty(type)) {
            if (type.equalsIgnoreCase("email")) {
                etType.setText(customerEmail);
                tvTitle.setText("Verify Email");
                tvLabel.setText("Email");
                tvInfo.setText("A verification code will be sent to this email");
            } else {
                tvInfo.setText("A verification code will be sent to this phone number");
                etType.setText(customerPhone);
                tvTitle.setText("Verify Phone Number");
                tvLabel.setText("Phone number");
            }
        }
    }

    /**
     * Sends the code exactly as typed, with no trimming. Only a success value of "1" shows the
     * message and closes the sheet; any other value leaves the sheet open with no toast.
     */
    private void verifyOtp() {
        AndroidNetworking.post(ApiEndPoints.VERIFY_OTP)
                .addBodyParameter("user_id", String.valueOf(customerId))
                .addBodyParameter("type", type)
                .addBodyParameter("otp", etOtp.getText().toString())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(@NonNull JSONObject jsonObject) {
                        String error = myApp.checkErrorMessage(jsonObject);
                        if (error == null) {
                            try {
                                // Android's JSONObject.getString turns a numeric 1 into "1", so
                                // the comparison below works whether the server sends a string or
                                // a number.
                                String success = jsonObject.getJSONObject("result").getString("success");
                                if (success.equalsIgnoreCase("1")) {
                                    String msg = jsonObject.getJSONObject("result").getString("message");
                                    ToastUtils.makeToast(getActivity(), msg);
                                    if (dialogDismissListener != null) {
                                        dialogDismissListener.onDialogDismiss(jsonObject);
                                    }
                                    // Runs after the listener call, so the listener handles the
                                    // response before the sheet goes away.
                                    dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getActivity(), error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network failures are logged and a toast is shown.
                        anError.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "Could not verify the code. Please try again");
                    }
                });
    }

    private void setListeners() {
        // Nothing is sent unless isValid passes, so an empty code never reaches VERIFY_OTP.
        btnVerify.setOnClickListener(view -> {
            if (isValid()) {
                verifyOtp();
            }
        });
        // The code field is cleared on resend so an old code is not submitted alongside the newly
        // sent one.
        tvResedOtp.setOnClickListener(view -> {
            resendOtp();
            etOtp.setText("");
        });
        // Passes the type field, so this call uses the same type as resend and verify.
        btnSend.setOnClickListener(view -> {
            verifyCustomerPhoneOrEmail(type);
        });
    }

    /**
     * Uses the same endpoint and body as the first send, but shows no progress dialog, changes no
     * views and shows the message without checking the success flag.
     */
    private void resendOtp() {
        //send otp
        AndroidNetworking.post(ApiEndPoints.SEND_OTP)
                .addBodyParameter("user_id", String.valueOf(customerId))
                .addBodyParameter("type", type)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(@NonNull JSONObject jsonObject) {
                        String error = myApp.checkErrorMessage(jsonObject);
                        if (error == null) {
                            try {
                                String msg = jsonObject.getJSONObject("result").getString("message");
                                ToastUtils.makeToast(getActivity(), msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getActivity(), error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "Could not resend the code. Please try again");
                    }
                });
    }

    /**
     * Old errors are cleared first so a corrected field loses its mark. Checking stops at the
     * first failure, so only one field is flagged at a time. Because etType is disabled, it can
     * only be empty if the arguments supplied an empty value.
     */
    private boolean isValid() {
        etType.setError(null);
        etOtp.setError(null);
        if (Validators.isNullOrEmpty(etType.getText().toString())) {
            etType.setError("Please enter phone number");
            etType.requestFocus();
            return false;
        }
        if (Validators.isNullOrEmpty(etOtp.getText().toString())) {
            etOtp.setError("Please enter verification code");
            etOtp.requestFocus();
            return false;
        }
        return true;
    }

    private void initViews(View view) {
        // Built once here; it is shown and dismissed only inside verifyCustomerPhoneOrEmail.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "");
        etType = view.findViewById(R.id.etPhoneNumber);
        etOtp = view.findViewById(R.id.etOtp);
        btnVerify = view.findViewById(R.id.btnVerify);
        tvResedOtp = view.findViewById(R.id.tvResendOtp);
        tvTitle = view.findViewById(R.id.tvTitile);
        tvLabel = view.findViewById(R.id.tvLabel);
        llAfterOtpSend = view.findViewById(R.id.llAfterOtpSend);
        tvInfo = view.findViewById(R.id.tvInfo);
        btnSend = view.findViewById(R.id.btnSend);

        // Disabled so the user cannot change the send target; its text comes only from the
        // fragment arguments.
        etType.setEnabled(false);
        etType.setText(customerPhone);
    }

    /**
     * The parameter shadows the type field, and setListeners passes that same field in. Each UI
     * step is guarded by a getActivity null check, so a detached fragment skips the dialog and
     * view changes.
     */
    private void verifyCustomerPhoneOrEmail(String type) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());
        // Sends the customerId argument, as resend and verify do.
        AndroidNetworking.post(ApiEndPoints.SEND_OTP)
                .addBodyParameter("user_id", String.valueOf(customerId))
                .addBodyParameter("type", type)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(@NonNull JSONObject jsonObject) {
                        String error = myApp.checkErrorMessage(jsonObject);
                        // The dialog is closed before parsing, so it goes away whether the
                        // response reports an error or a success.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());

                        if (error == null) {
                            try {
                                String success = jsonObject.getJSONObject("result").getString("success");
                                // Showing llAfterOtpSend and hiding the send button switches the
                                // sheet from the send step to the code-entry step. This happens
                                // only on "1", so the user stays on the send step otherwise.
                                if (success.equalsIgnoreCase("1")) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            llAfterOtpSend.setVisibility(View.VISIBLE);
                                            btnSend.setVisibility(View.GONE);
                                            // Matches "phone" in any case; every other type,
                                            // including "email", gets the email wording.
                                            if (type.equalsIgnoreCase("phone")) {
                                                tvInfo.setText("A verification code has been sent to this phone number");
                                            } else {
                                                tvInfo.setText("A verification code has been sent to this email");
                                            }
                                        });

                                    }
                                }
                                // The message is shown even when success is not "1". A missing
                                // result or message key throws JSONException, which is logged, so
                                // no toast appears.
                                String msg = jsonObject.getJSONObject("result").getString("message");
                                ToastUtils.makeToast(getActivity(), msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getActivity(), error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Unlike the other two requests, this one shows no toast on a network
                        // failure and only closes the progress dialog.
                        anError.printStackTrace();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                    }
                });

    }
}

/*
 * Collects a feedback subject and message and posts them to the account endpoint together with the
 * logged-in customer's id. Tapping the subject row opens a bottom sheet, and its dismiss callback
 * feeds getSubject, which stores the choice in subjectData and either shows a free-text subject
 * field for "other" or copies the choice into that field. A text watcher keeps a live character
 * counter against the 300 limit, and the send button runs isValid before disabling itself and
 * starting sendFeedback on a new thread. sendFeedback reads both edit texts for the request body,
 * so the subject sent is always etFeedbackSubject's text, however it was filled. setListner
 * dereferences the view fields, so initViews must have bound them before onViewCreated runs.
 */
package com.alrovik.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.alrovik.R;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.ToastUtils;

import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {
    private EditText etFeedback, etFeedbackSubject;
    private TextView tvWordcounter;
    private RelativeLayout rlTextview, rlEditText;
    /**
     * Read once, when the fragment object is constructed. Its customerId becomes the customer_id
     * body parameter in sendFeedback.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    private TextView tvSend, tvSubject;
    /**
     * Last value returned by the subject bottom sheet. It is null until a choice is made, and it
     * is passed back into the sheet each time the sheet reopens.
     */
    private String subjectData;
    private Button btnSend;
    protected AlertDialog progressDialog;


    public static FeedbackFragment getInstance() {
        return new FeedbackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListner();
    }

    private void setListner() {
        // The current subjectData goes into the new sheet. The dismiss listener is attached after
        // show, and the chosen value comes back through getSubject.
        rlTextview.setOnClickListener(view -> {
            FeedbackSubjectBottomSheetFragment instance = FeedbackSubjectBottomSheetFragment.getInstance(subjectData);
            instance.show(getChildFragmentManager(), "feedback subject");
            instance.setDialogDismissListener(this::getSubject);
        });

        etFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts characters, not words. For example, 301 characters shows "301/300" in
                // red, while 300 stays black. This matches isValid, which rejects only lengths
                // above 300.
                int textlength = etFeedback.length();
                tvWordcounter.setText(textlength + "/300");
                if (textlength > 300) {
                    tvWordcounter.setTextColor(getResources().getColor(R.color.red));
                } else {
                    tvWordcounter.setTextColor(getResources().getColor(R.color.black));
                }
            }
        });
        btnSend.setOnClickListener(v -> {
            if (isValid()) {
                // The button is disabled before the worker thread starts, so repeated taps cannot
                // queue a second request while one is in flight. Both response callbacks turn it
                // back on.
                btnSend.setEnabled(false);
                new Thread(this::sendFeedback).start();
            }
        });
    }

    /**
     * The checks run in a fixed order: subject chosen, then the free-text subject when "other" is
     * chosen, then an empty message, then message length. Each returns on its first failure, so
     * only one error is shown at a time. Old field errors are cleared first so a now-valid field
     * loses its stale mark.
     */
    private boolean isValid() {
        etFeedbackSubject.setError(null);
        etFeedback.setError(null);
        // The subject check looks at tvSubject's label, which getSubject fills, not at subjectData
        // itself.
        if (Validators.isNullOrEmpty(tvSubject.getText().toString())){
            ToastUtils.makeToast(getActivity(),"Please select feedback subject");
            return false;
        }  if (!Validators.isNullOrEmpty(subjectData)) {
            if (subjectData.equalsIgnoreCase("other")) {
                if (Validators.isNullOrEmpty(etFeedbackSubject.getText().toString())) {
                    etFeedbackSubject.setError("Please enter Feedback Subject");
                    etFeedbackSubject.requestFocus();
                    return false;
                }
            }
        }
        if (Validators.isNullOrEmpty(etFeedback.getText().toString())) {
            etFeedback.setError("Please enter your Feedback");
            etFeedback.requestFocus();
            return false;
        }else if (etFeedback.getText().toString().length() > 300){
            etFeedback.setError("Character should be less then 300.");
            return false;
        }


        return true;
    }


    /**
     * The object from the dismiss listener is cast to String. For "other", the free-text field is
     * shown and cleared so the user types their own subject. For any other choice, the field is
     * hidden but still given the choice, because sendFeedback sends etFeedbackSubject's text as
     * the subject.
     */
    private void getSubject(Object object) {
        subjectData = (String) object;
        if (subjectData.equalsIgnoreCase("other")) {
            tvSubject.setText(subjectData);
            rlEditText.setVisibility(View.VISIBLE);
            etFeedbackSubject.setText("");
            etFeedbackSubject.requestFocus();
        } else {
            rlEditText.setVisibility(View.GONE);
            etFeedbackSubject.setText(subjectData);
            tvSubject.setText(subjectData);

        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        etFeedbackSubject = view.findViewById(R.id.etFeedbackSubject);
        etFeedback = view.findViewById(R.id.etFeedbackProblem);
        tvWordcounter = view.findViewById(R.id.tvWordCounter);
        tvSend = view.findViewById(R.id.tvSend);
        tvSubject = view.findViewById(R.id.tvFeedbackSubject);
        rlTextview = view.findViewById(R.id.rlTextSubject);
        rlEditText = view.findViewById(R.id.rlEditextSubject);
        btnSend = view.findViewById(R.id.btnSend);
        // Created once per view and shown, then hidden or dismissed, by every sendFeedback call.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
    }

    /**
     * Runs on the worker thread started by the send button, so showing the dialog must be posted
     * to the UI thread.
     */
    private void sendFeedback() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
            });

        AndroidNetworking.post(ApiEndPoints.MY_ACCOUNT)
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("page", "AppFeedback")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("subject", etFeedbackSubject.getText().toString())
                .addBodyParameter("message", etFeedback.getText().toString())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed and the button re-enabled before the body is
                        // inspected, so this happens on success and on a server-reported error
                        // alike. checkErrorMessage returning null is treated as success.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                progressDialog.dismiss();
                                btnSend.setEnabled(true);
                            });
                        String errorMessage = myApp.checkErrorMessage(response);

                        if (errorMessage == null) {
                            if (getActivity() != null) {
                                // On success the activity gets RESULT_OK with a message result,
                                // the screen is left through onBackPressed, and then a snack
                                // message is shown.
                                getActivity().setResult(Activity.RESULT_OK, CommonFunctions.setMessageResult("Feedback posted successfully"));
                                getActivity().onBackPressed();
                                ToastUtils.makeSnackToast(getActivity(), "Feedback posted successfully");
                            }
                        } else {
                            ToastUtils.makeSnackToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Only hide() is guarded by the activity check. The button is re-enabled
                        // and the toast shown either way, and the no-internet handling follows
                        // only when the device is offline.
                        if (getActivity() != null)
                            progressDialog.hide();
                        btnSend.setEnabled(true);
                        ToastUtils.makeToast(getActivity(), "Something went wrong");
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }
}

/*
 * Implements the account sign-up screen. It enables the sign-up button only while the required
 * fields are filled, and validates them on click. It then posts the form to the signup endpoint,
 * stores the returned user in preferences, and fetches the full profile. Based on the saved
 * restaurant and postcode state, it then routes to the postcode screen, the main screen or the
 * splash screen. The steps run in a fixed order: signup response, save the user, then the profile
 * fetch, which reads that saved user's customer id. The progress dialog from the base activity is
 * shown and dismissed around each request.
 */
package com.alrovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up screen that collects name, email, phone, password with confirmation and an optional
 * referral code, registers the account and then loads the new customer's profile before leaving
 * the screen.
 */
public class SignupActivity extends BaseActivity {

    /**
     * View references are bound in initViews and used by the listeners, validation and request
     * building.
     */
    private ImageView ivBackArrow;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPhone;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etReferralCode;
    private TextView tvSignIn;
    private Button btnSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, because findViewById only finds views in the
        // inflated content. setListeners must follow initViews because it dereferences the bound
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
        setListeners();
        updateViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The dialog is created here so it exists before doSignUp or fetchProfile call show on it.
        progressDialog = CommonFunctions.customProgressDialog(this, "Loading...");
        ivBackArrow = findViewById(R.id.ivBackArrow);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        etReferralCode = findViewById(R.id.etReferral);
        etPhone = findViewById(R.id.etMobile);
        tvSignIn = findViewById(R.id.tvSignin);
        btnSignup = findViewById(R.id.btnSignup);
    }

    private void setListeners() {
        // NEW_TASK together with CLEAR_TASK makes the sign-in screen the only activity in a fresh
        // task, so back does not return to this form.
        tvSignIn.setOnClickListener(view -> {startActivity(new Intent(SignupActivity.this, AuthActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));});
        // The six required fields each get the same watcher, which recomputes the button's enabled
        // state on every edit. The referral field has no watcher, so it never affects the button.
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSignup.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSignup.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSignup.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSignup.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSignup.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnSignup.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Validation runs on the UI thread because it sets errors and focus. Only the request
        // building and network call run on a separate thread.
        btnSignup.setOnClickListener(view -> {
            if (isValid()) {
                new Thread(this::doSignUp).start();
            }
        });
        ivBackArrow.setOnClickListener(view -> onBackPressed());
    }

    /**
     * This is a cheaper check than isValid: it only requires all six required fields to be
     * non-empty. It does not check email format or whether the passwords match. For example, "a@b"
     * with mismatched passwords still enables the button, and isValid rejects it on click.
     */
    private boolean isFilledData() {
        return !Validators.isNullOrEmpty(etFirstName.getText().toString())
                && !Validators.isNullOrEmpty(etLastName.getText().toString())
                && !Validators.isNullOrEmpty(etEmail.getText().toString())
                && !Validators.isNullOrEmpty(etPhone.getText().toString())
                && !Validators.isNullOrEmpty(etPassword.getText().toString())
                && !Validators.isNullOrEmpty(etConfirmPassword.getText().toString());
    }

    /**
     * Stale errors from earlier attempts are cleared first. The checks then run top to bottom and
     * stop at the first failure, which gets an error message and focus. The referral code is never
     * checked. An empty confirmation with a filled password fails the equality test and shows
     * "Password does not match".
     */
    private boolean isValid() {
        etFirstName.setError(null);
        etLastName.setError(null);
        etPhone.setError(null);
        etEmail.setError(null);
        etPassword.setError(null);
        etConfirmPassword.setError(null);
        if (Validators.isNullOrEmpty(etFirstName.getText().toString())) {
            etFirstName.setError("Please enter first name");
            etFirstName.requestFocus();
            return false;
        } else if (Validators.isNullOrEmpty(etLastName.getText().toString())) {
            etLastName.setError("Please enter last name");
            etLastName.requestFocus();
            return false;
        } else if (Validators.isNullOrEmpty(etEmail.getText().toString())) {
            etEmail.setError("Please enter email");
            etEmail.requestFocus();
            return false;
        } else if (!Validators.isEmail(etEmail.getText().toString())) {
            etEmail.setError("Please enter valid email");
            etEmail.requestFocus();
            return false;
        } else if (Validators.isNullOrEmpty(etPhone.getText().toString())) {
            etPhone.setError("Please enter mobile number");
            etPhone.requestFocus();
            return false;
        } else if (Validators.isNullOrEmpty(etPassword.getText().toString())) {
            etPassword.setError("Please enter password");
            etPassword.requestFocus();
            return false;
        } else if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
            etConfirmPassword.setError("Password does not match");
            etConfirmPassword.requestFocus();
            return false;
        }
        return true;
    }

    private void doSignUp() {
        // The method runs off the UI thread, so showing the dialog has to be posted back to the UI
        // thread.
        runOnUiThread(() -> progressDialog.show());
        User user = new User();
        user.first_name = etFirstName.getText().toString();
        user.last_name = etLastName.getText().toString();
        user.password = etPassword.getText().toString();
        user.phone_number = etPhone.getText().toString();
        // The email address is sent as the username field.
        user.username = etEmail.getText().toString();
        user.referral_code = etReferralCode.getText().toString();
        // The device name is a fixed label, and the device id comes from stored preferences.
        user.device_name = "ANDROID";
        user.device_id = myApp.getMyPreferences().getDeviceId();

        ApiUtils.getSignup(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null result means the response carries no error. The dialog is dismissed
                // before branching so that it closes on both paths, and fetchProfile shows it
                // again.
                String error = myApp.checkErrorMessage(response);
                runOnUiThread(() -> progressDialog.dismiss());
                if (error == null) {
                    try {
                        // The "result" object is mapped onto User through Gson. It must be saved
                        // before fetchProfile, which reads the customer id back from preferences.
                        JSONObject data = response.getJSONObject("result");
                        User userData = new Gson().fromJson(data.toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(userData);
                        fetchProfile();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(SignupActivity.this, e.getLocalizedMessage());
                    }
                } else {
                    ToastUtils.makeToast(SignupActivity.this, error);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                // A transport or HTTP failure logs the error body and shows a generic toast. The
                // no-internet handler is called only when the device is actually offline.
                LogUtils.e("SIGNUP ERROR:", anError.getErrorBody());
                ToastUtils.makeToast(SignupActivity.this, "Something went wrong!!");
                runOnUiThread(() -> progressDialog.dismiss());
                if (!CommonFunctions.isConnected(SignupActivity.this)) {
                    myApp.noInternet(SignupActivity.this);
                }
            }
        });
    }

    private void fetchProfile() {
        runOnUiThread(() -> progressDialog.show());
        User user = new User();
        // This depends on the user saved from the signup response. The numeric customerId is sent
        // as a string.
        user.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        // The action and page values select which account data the endpoint returns.
        user.action = "MyAccount";
        user.page = "CustomerDetails";

        ApiUtils.getAccount(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                if (error == null) {
                    try {
                        JSONObject data = response.getJSONObject("result");
                        User profile = new Gson().fromJson(data.toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(profile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Routing: with a current restaurant but no postcode and no skip, go to
                    // TransportActivity with destination "postcode" and the toolbar hidden. With a
                    // restaurant otherwise, go to MainActivity. Without a restaurant, go to
                    // SplashActivity. All three clear the task.
                    if (myApp.getMyPreferences().getCurrentRestaurant() != null) {
                        if (!myApp.getMyPreferences().isPostcodeSkipped() && myApp.getMyPreferences().getCurrentPostcode() == null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("destination", "postcode");
                            bundle.putBoolean("hideToolbar", true);
                            startActivity(new Intent(SignupActivity.this, TransportActivity.class).putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        } else {
                            startActivity(new Intent(SignupActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }
                    } else {
                        startActivity(new Intent(SignupActivity.this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                } else {
                    // The account exists, but its profile could not be loaded. The error is shown
                    // and the session is handed to the app's logout.
                    ToastUtils.makeToast(SignupActivity.this, error);
                    myApp.logout(SignupActivity.this);
                }
                // The dismiss call is posted after the navigation calls, so it covers the success
                // and error branches alike.
                runOnUiThread(() -> progressDialog.dismiss());
            }

            @Override
            public void onError(ANError anError) {
                // On a failed profile request, the user saved from signup stays stored and the
                // screen stays open. Nothing is shown unless the device is offline, in which case
                // the no-internet handler runs.
                anError.printStackTrace();
                LogUtils.e("SIGNUP PROFILE FETCH ERROR: ", anError.getErrorBody());
                runOnUiThread(() -> progressDialog.dismiss());
                if (!CommonFunctions.isConnected(SignupActivity.this)) {
                    myApp.noInternet(SignupActivity.this);
                }
            }
        });
    }

    private void updateViews() {

    }
}

/*
 * Runs the sign-in screen, which offers email and password login, Google and Facebook login, a
 * forgot-password dialog, a country picker and a skip option. Each login path posts to the server
 * and saves the returned user in preferences. It then calls fetchProfile, which reloads the
 * account by customer id and restarts the app at SplashActivity in a cleared task. Skip jumps
 * straight to that restart. The social buttons appear only when MyApp.openedRestaurant enables
 * them. Each request shows progressDialog, and its callbacks dismiss it.
 */
package com.alrovik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.fragment.ChangePasswordFragment;
import com.alrovik.models.CartItem;
import com.alrovik.models.FavouriteRestaurant;
import com.alrovik.models.HistoryCart;
import com.alrovik.models.Restaurant;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * myApp, progressDialog and initViews are not declared here, so they come from BaseActivity; every
 * request below relies on progressDialog already existing.
 */
public class AuthActivity extends BaseActivity {

    private TextView tvOr;
    private TextView tvSkip;
    private EditText etEmail;
    private EditText etPassword;
    private Button btnSignIn;
    private CheckBox cbRemember;
    private Button signupButton;
    private TextView tvForgotPass;
    /**
     * fbButton is the styled button the user taps; it only forwards the tap to btnFacebook, the
     * SDK LoginButton that runs the Facebook flow.
     */
    private RelativeLayout fbButton;
    /**
     * Receives the results that onActivityResult forwards for non-Google request codes; without
     * that forwarding the callback registered on btnFacebook never fires.
     */
    private CallbackManager fbCallbackManager;
    private LoginButton btnFacebook;
    RelativeLayout gplusButton;
    /**
     * Built only in initGoogleSignIn, which runs when Google login is enabled; otherwise
     * gplusButton is GONE, so its click listener that uses this client cannot be tapped.
     */
    GoogleSignInClient mGoogleSignInClient;

    private LinearLayout llCountry;
    private TextView tvSelectedCountry;
    private ImageView ivMap;

    /**
     * The Graph request in the Facebook callback reads the email field, which needs the email
     * permission requested here.
     */
    List<String> fbPermissions = Arrays.asList("email", "public_profile");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // initViews must run first, because setListeners attaches to the views it finds and
        // updateViews writes into them.
        initViews();
        setListeners();
        updateViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        tvOr = findViewById(R.id.tvOr);
        tvSkip = findViewById(R.id.tvSkip);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);

        btnSignIn = findViewById(R.id.btnSignin);
        cbRemember = findViewById(R.id.cvRemember);

        signupButton = findViewById(R.id.signupButton);
        tvForgotPass = findViewById(R.id.tvForgotPass);

        fbButton = findViewById(R.id.fbButton);
        btnFacebook = findViewById(R.id.btnFacebook);
        // Permissions are set on the SDK button before any tap can reach it through fbButton.
        btnFacebook.setPermissions(fbPermissions);
        fbCallbackManager = CallbackManager.Factory.create();

        gplusButton = findViewById(R.id.gplusButton);

        llCountry = findViewById(R.id.llCountry);
        tvSelectedCountry = findViewById(R.id.tvCountry);
        ivMap = findViewById(R.id.ivMap);

        // Google login shows only when the opened restaurant has google_login equal to "y" in any
        // letter case; a null openedRestaurant hides both social buttons.
        if (MyApp.openedRestaurant != null && MyApp.openedRestaurant.google_login.equalsIgnoreCase("y")) {
            gplusButton.setVisibility(View.VISIBLE);
            initGoogleSignIn();
        } else {
            gplusButton.setVisibility(View.GONE);
        }

        if (MyApp.openedRestaurant != null && MyApp.openedRestaurant.facebook_login.equalsIgnoreCase("y")) {
            fbButton.setVisibility(View.VISIBLE);
        } else {
            fbButton.setVisibility(View.GONE);
        }

        // The "or" separator is hidden only when both social buttons are GONE, so it never sits
        // next to nothing.
        if (gplusButton.getVisibility() == View.GONE && fbButton.getVisibility() == View.GONE) {
            tvOr.setVisibility(View.GONE);
        } else {
            tvOr.setVisibility(View.VISIBLE);
        }
    }

    private void initGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void updateViews() {
        // Restores the username and password that doLogin saved when Remember me was ticked, and
        // re-ticks the box so the next login keeps them.
        if (myApp.getMyPreferences().getRememberDetails() != null) {
            User user = myApp.getMyPreferences().getRememberDetails();
            etEmail.setText(user.username);
            etPassword.setText(user.password);
            cbRemember.setChecked(true);
        }

        // updateViews is private and only onCreate calls it, so a country chosen in the picker
        // shows here only after the activity is created again.
        if (myApp.getMyPreferences().getSelectedCountry() != null) {
            tvSelectedCountry.setText(myApp.getMyPreferences().getSelectedCountry());
            // A stored code of "IN" shows the India map; any other stored code shows the UK map;
            // nothing changes when no country is stored.
            if (tvSelectedCountry.getText().toString().equalsIgnoreCase("IN")) {
                ivMap.setImageResource(R.drawable.country_india_filled);
            } else {
                ivMap.setImageResource(R.drawable.country_uk_filled);
            }
        }
    }

    private void setListeners() {
        tvSkip.setOnClickListener(view -> {
            // The skip flag is stored before the restart so the splash flow can tell the user
            // chose not to sign in.
            myApp.getMyPreferences().login_skipped(true);
            checkPostCodeAndOpenMainActivity();
        });

        tvForgotPass.setOnClickListener(view -> openForgotPasswordDialog());

        btnSignIn.setOnClickListener(view -> {
            if (isValid()) {
                // doLogin runs on a new thread, which is why it shows and hides progressDialog
                // through runOnUiThread.
                new Thread(this::doLogin).start();
            }
        });

        signupButton.setOnClickListener(view -> startActivity(new Intent(this, SignupActivity.class)));

        gplusButton.setOnClickListener(view -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The sign-in result comes back through onActivityResult with CODE_GOOGLE_LOGIN, which
            // hands it to handleSignInResult.
            startActivityForResult(signInIntent, Constants.CODE_GOOGLE_LOGIN);
        });

        fbButton.setOnClickListener(view -> {
            // Delegates to the SDK button so the SDK runs its login and reports to the
            // FacebookCallback registered just below.
            btnFacebook.performClick();
        });

        btnFacebook.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Asks the Graph "me" endpoint for first_name, last_name and email. getString
                // throws JSONException when a field is absent, for example when email was not
                // granted, and that case shows the permissions toast instead of logging in.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        (object, response) -> {
                            LogUtils.e(":::FB RESPONSE:::");
                            LogUtils.e(new Gson().toJson(object));

                            try {
                                String email = object.getString("email");
                                String first_name = object.getString("first_name");
                                String last_name = object.getString("last_name");
                                String id = object.getString("id");
                                performSocialLogin(first_name, last_name, email, id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.e("Please allow required permissions to continue using app.");
                                ToastUtils.makeToast(AuthActivity.this, "Please allow required permissions to continue using app.");
                            }
                            // Logs out of Facebook after every Graph response, success or failure,
                            // so the next tap starts a new Facebook login.
                            LoginManager.getInstance().logOut();
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });

        // The country picker is TransportActivity routed by the "destination" extra, with its
        // toolbar hidden.
        llCountry.setOnClickListener(v -> startActivity(new Intent(AuthActivity.this, TransportActivity.class)
                .putExtra("destination", "select_country").putExtra("hideToolbar", true)));
    }

    private void openForgotPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AuthActivity.this);
        AlertDialog dialog = builder.create();
        // The transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_forgot_password, null);
        TextView tvSubmit = dialogLayout.findViewById(R.id.tvSubmit);
        TextView tvCancel = dialogLayout.findViewById(R.id.tvCancel);
        EditText etDialogEmail = dialogLayout.findViewById(R.id.etDialogEmail);

        tvSubmit.setOnClickListener(v -> {
            etDialogEmail.setError(null);
            // An invalid email keeps the dialog open with an error on the field; a valid one
            // closes the dialog before the request starts.
            if (Validators.isEmail(etDialogEmail.getText().toString()))
            {
                dialog.dismiss();
                forgotPassword(etDialogEmail.getText().toString());
            }
            else {
                etDialogEmail.requestFocus();
                etDialogEmail.setError("Please enter valid email address");
            }
        });

        tvCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.setView(dialogLayout);
        // Not cancelable, so only Submit with a valid email or Cancel can close it.
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Posts action ForgetPassword with the email as username. On success, result.password is
     * passed as the OTP together with result.customerId to ChangePasswordFragment, which continues
     * the reset.
     */
    private void forgotPassword(String username) {
        runOnUiThread(() -> progressDialog.show());

        AndroidNetworking.post(ApiEndPoints.FORGET_PASSWORD)
                .addBodyParameter("action", "ForgetPassword")
                .addBodyParameter("username", username)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Every callback here treats a null from checkErrorMessage as success and
                        // shows any non-null value as a toast.
                        String error = myApp.checkErrorMessage(response);
                        runOnUiThread(() -> progressDialog.dismiss());

                        if (error == null) {
                            try {
                                String otp = response.getJSONObject("result")
                                        .getString("password");
                                String customerId = response.getJSONObject("result")
                                        .getString("customerId");
                                LogUtils.e("customerId ", customerId);

                                ChangePasswordFragment tFragment = ChangePasswordFragment
                                        .getInstance(customerId, otp);
                                tFragment.show(getSupportFragmentManager(), "change_password");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.makeToast(AuthActivity.this, e.getLocalizedMessage());
                            }
                        } else {
                            ToastUtils.makeToast(AuthActivity.this, error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        runOnUiThread(() -> progressDialog.dismiss());
                        anError.printStackTrace();
                        // On a request failure the user sees a message only when the device is
                        // offline; otherwise the error is only printed.
                        if (!CommonFunctions.isConnected(AuthActivity.this)) {
                            myApp.noInternet(AuthActivity.this);
                        }
                    }
                });
    }

    /**
     * Shared by the Google and Facebook paths, with the provider's email as username and the
     * provider account id as social_id. On success it saves the user and then calls fetchProfile.
     */
    private void performSocialLogin(String firstName, String lastName, String username, String socialId) {
        runOnUiThread(() -> progressDialog.show());
        AndroidNetworking.post(ApiEndPoints.SOCIAL_LOGIN)
                .addBodyParameter("action", "SocialLogin")
                .addBodyParameter("page", "CustomerDetails")
                .addBodyParameter("first_name", firstName)
                .addBodyParameter("last_name", lastName)
                .addBodyParameter("username", username)
                .addBodyParameter("device_id", myApp.getMyPreferences().getDeviceId())
                .addBodyParameter("social_id", socialId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String error = myApp.checkErrorMessage(response);
                        runOnUiThread(() -> progressDialog.dismiss());

                        if (error == null) {
                            try {
                                User user = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);
                                // Saving must come before fetchProfile, because fetchProfile reads
                                // customerId from the saved logged-in user.
                                myApp.getMyPreferences().saveLoggedInUser(user);
                                fetchProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.makeToast(AuthActivity.this, e.getLocalizedMessage());
                            }
                        } else {
                            ToastUtils.makeToast(AuthActivity.this, error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        runOnUiThread(() -> progressDialog.dismiss());
                        anError.printStackTrace();
                        if (!CommonFunctions.isConnected(AuthActivity.this)) {
                            myApp.noInternet(AuthActivity.this);
                        }
                    }
                });
    }

    /**
     * Clears old errors, then checks that the email is present, that it is a valid email, and that
     * the password is present, in that order. It stops at the first failure and focuses that
     * field.
     */
    private boolean isValid() {
        etEmail.setError(null);
        etPassword.setError(null);

        if (Validators.isNullOrEmpty(etEmail.getText().toString())) {
            etEmail.setError("Please enter email");
            etEmail.requestFocus();
            return false;
        }

        if (!Validators.isEmail(etEmail.getText().toString())) {
            etEmail.setError("Please enter valid email");
            etEmail.requestFocus();
            return false;
        }

        if (Validators.isNullOrEmpty(etPassword.getText().toString())) {
            etPassword.setError("Please enter password");
            etPassword.requestFocus();
            return false;
        }

        return true;
    }

    private void doLogin() {
        runOnUiThread(() -> progressDialog.show());
        // toSend is also what gets stored for Remember me, so the remembered values are exactly
        // the typed username and password.
        User toSend = new User();
        toSend.username = etEmail.getText().toString();
        toSend.password = etPassword.getText().toString();
        toSend.device_name = "ANDROID";
        toSend.device_id = myApp.getMyPreferences().getDeviceId();
        ApiUtils.getLogin(toSend).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                runOnUiThread(() -> progressDialog.dismiss());

                if (error == null) {
                    try {
                        User user = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);

                        ToastUtils.makeToast(AuthActivity.this, "Welcome Back");

                        // The Restaurants block is optional, and a JSON null counts as absent, so
                        // plain logins skip restoring the restaurant and cart.
                        if (response.getJSONObject("result").has("Restaurants") &&
                                !response.getJSONObject("result").isNull("Restaurants")) {
                            FavouriteRestaurant.RestaurantMiniDetails Restaurants = new Gson()
                                    .fromJson(response.getJSONObject("result")
                                                    .getJSONObject("Restaurants")
                                                    .toString(),
                                            FavouriteRestaurant.RestaurantMiniDetails.class);
                            if (Restaurants != null) {
                                // The server id is compared as text with MyApp.RESTAURANT_ID, so
                                // an id of 42 matches "42". The order restaurant is saved and
                                // carts are restored only when they match.
                                if (String.valueOf(Restaurants.id).equals(MyApp.RESTAURANT_ID)) {
                                    Restaurant restaurant = new Restaurant();
                                    restaurant.id = Restaurants.id;
                                    restaurant.restaurant_name = Restaurants.restaurant_name;

                                    // The logo URL is path, "/", id, "/storeLogo/", logo name;
                                    // with path "logos", id 42 and logo "a.png" it becomes
                                    // "logos/42/storeLogo/a.png". An empty path leaves both logo
                                    // fields unset.
                                    if (!Validators.isNullOrEmpty(user.Restaurants_path_logo)) {
                                        String restaurantLogo = new StringBuilder()
                                                .append(user.Restaurants_path_logo)
                                                .append("/")
                                                .append(Restaurants.id)
                                                .append("/storeLogo/")
                                                .append(Restaurants.logo_name)
                                                .toString();

                                        restaurant.restaurant_logo = restaurantLogo;
                                        restaurant.logo_name = Restaurants.logo_name;
                                    }

                                    myApp.getMyPreferences().saveOrderRestaurant(restaurant);

                                    if (user.Carts != null && user.Carts.size() > 0) {
                                        for (HistoryCart item : user.Carts) {

                                            // Free offer items are not restored into the local cart
                                            if (item.total_price != 0 || !item.subaddons_name.equalsIgnoreCase("offer")) {
                                                LogUtils.e(item.menu_name);
                                                // An item is skipped only when both its total is 0
                                                // and its addon name is "offer": a total of 0 with
                                                // addon "cheese" is restored, and so is a priced
                                                // item named "offer".
                                                CartItem toInsert = new CartItem();

                                                toInsert.menu_id = item.menu_id;
                                                toInsert.Addon_name = item.subaddons_name;
                                                toInsert.menu_name = item.menu_name;
                                                toInsert.res_id = item.restaurant_id;
                                                toInsert.Menu_price = item.menu_price;
                                                toInsert.quantity = item.quantity;
                                                toInsert.Total = item.total_price;
                                                if (item.restaurant_menu != null) {
                                                    toInsert.menu_type = item.restaurant_menu.menu_type;
                                                }

                                                // Each cart item is inserted on a new thread of its
                                                // own, so the inserts run apart from each other and
                                                // from the rest of this callback.
                                                new Thread(() -> myApp.getAppDatabase()
                                                        .cartDao().insertAll(toInsert)).start();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Unticking Remember me also removes any details stored by an earlier
                        // login.
                        if (cbRemember.isChecked()) {
                            myApp.getMyPreferences().saveRememberDetails(toSend);
                        } else {
                            myApp.getMyPreferences().removeRememberDetails();
                        }

                        // Saved before fetchProfile, which builds its request from this user's
                        // customerId.
                        myApp.getMyPreferences().saveLoggedInUser(user);

                        fetchProfile();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(AuthActivity.this, e.getLocalizedMessage());
                    }
                } else {
                    ToastUtils.makeToast(AuthActivity.this, error);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                runOnUiThread(() -> progressDialog.dismiss());
                if (!CommonFunctions.isConnected(AuthActivity.this)) {
                    myApp.noInternet(AuthActivity.this);
                }
            }
        });
    }

    private void fetchProfile() {
        runOnUiThread(() -> progressDialog.show());
        User account = new User();
        // The id comes from the user the login callbacks just saved, so fetchProfile must run only
        // after a saveLoggedInUser.
        account.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        account.action = "MyAccount";
        account.page = "CustomerDetails";
        ApiUtils.getAccount(account).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                if (error == null) {
                    try {
                        User user = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The restart happens even when parsing the profile fails; the user saved at
                    // login then stays in place.
                    checkPostCodeAndOpenMainActivity();
                } else {
                    ToastUtils.makeToast(AuthActivity.this, error);
                    // A server error on the profile fetch logs the user out instead of continuing
                    // with the login response.
                    myApp.logout(AuthActivity.this);
                }

                // The dialog is dismissed after both branches, including after the restart has
                // been requested.
                runOnUiThread(() -> progressDialog.dismiss());
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("SIGNUP PROFILE FETCH ERROR: ", anError.getErrorBody());
                runOnUiThread(() -> progressDialog.dismiss());
                if (!CommonFunctions.isConnected(AuthActivity.this)) {
                    myApp.noInternet(AuthActivity.this);
                }
            }
        });
    }

    /**
     * Clearing the task finishes this screen and everything under it, so SplashActivity starts as
     * the only activity.
     */
    private void checkPostCodeAndOpenMainActivity() {
        // Restart from the splash screen in a fresh task
        startActivity(new Intent(this, SplashActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * getResult throws ApiException when the Google sign-in failed or was cancelled. On success
     * the full display name is sent as the first name with an empty last name. The client signs
     * out either way, so the next tap shows the account choice again.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String personName = account.getDisplayName();
            String lastName = "";
            String email = account.getEmail();
            String id = account.getId();

            performSocialLogin(personName, lastName, email, id);

            mGoogleSignInClient.signOut();

        } catch (ApiException e) {
            mGoogleSignInClient.signOut();
            e.printStackTrace();
            LogUtils.e("" + e.getStatusCode());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent is ignored for both providers; any request code other than
        // CODE_GOOGLE_LOGIN goes to the Facebook callback manager.
        if (data != null) {
            if (requestCode == Constants.CODE_GOOGLE_LOGIN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

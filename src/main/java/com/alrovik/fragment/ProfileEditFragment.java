/*
 * Lets the signed-in customer edit their name and phone, change or remove the profile photo, and
 * start phone or email verification. The cached user from preferences fills the views, and three
 * text watchers plus the chosen photo decide whether Update is enabled. Photo picking first goes
 * through the runtime permission check, then the picker result comes back in onActivityResult.
 * Each change is sent over the network, and a successful save, removal or verification triggers
 * fetchProfile, which stores the fresh user, notifies the app and redraws the views.
 */
package com.alrovik.fragment;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.activity.NoInternetActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.ToastUtils;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends BaseFragment {

    private RelativeLayout rlEditUser;
    private EditText etFirstName, etLastName, etEmail, etPassword, etPhone;
    private Button btnUpdate;
    private TextView tvChangePassword, tvProfileCompletion, tvUserNameSub, tvVerifyPhone, tvVerifyEmail;
    private ProgressBar imgPdLoading;
    private ImageView ivUser;
    private User loggedInUser;
    private User user;
    /**
     * Storage read, camera and storage write; the picker is opened only once every one of these is
     * granted.
     */
    private String[] requiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * First URI returned by the photo picker, shown in the preview before upload.
     */
    Uri fileUri;
    ArrayList<Uri> files;
    /**
     * Photo waiting to be uploaded with the next update; while it is non-null, isFilledData can
     * enable Update even when no text field changed.
     */
    File userImageFile;
    /**
     * Set to "phone" or "email" by the verify click listeners before the bottom sheet opens.
     */
    String type = null;

    /**
     * Factory that attaches an empty argument bundle, so the fragment takes no parameters.
     */
    public static ProfileEditFragment getInstance() {
        ProfileEditFragment fragment = new ProfileEditFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls read the views and loggedInUser assigned in initViews, so they depend on it
        // having run first.
        updateViews();
        setListeners();
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        // Snapshot of the cached user; fetchProfile and removeProfileImage replace or edit it
        // later, and every form comparison is made against it.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        rlEditUser = root.findViewById(R.id.rlUSerImage);
        etFirstName = root.findViewById(R.id.etFirstName);
        etLastName = root.findViewById(R.id.etLastName);
        etEmail = root.findViewById(R.id.etEmail);
        etPassword = root.findViewById(R.id.etPassword);
        btnUpdate = root.findViewById(R.id.btnUpdate);
        etPhone = root.findViewById(R.id.etPhone);
        imgPdLoading = root.findViewById(R.id.pbPercentage);
        tvChangePassword = root.findViewById(R.id.tvChangePassword);
        tvProfileCompletion = root.findViewById(R.id.tvProfileCompletion);
        tvUserName = root.findViewById(R.id.tvUserName);
        tvUserNameSub = root.findViewById(R.id.tvUserNameSub);
        ivUser = root.findViewById(R.id.ivUserImage);
        tvVerifyPhone = root.findViewById(R.id.tvVerifyPhone);
        tvVerifyEmail = root.findViewById(R.id.tvVerifyEmail);
        // Email is display-only; isValid still checks its format, but the update request never
        // includes it.
        etEmail.setEnabled(false);
    }

    /**
     * Redraws every field from loggedInUser, and is called again after each refresh or removal;
     * when loggedInUser is null nothing is touched.
     */
    private void updateViews() {
        if (loggedInUser != null) {
            imgPdLoading.setProgress(CommonFunctions.getProfilePercentage(loggedInUser));
            tvProfileCompletion.setText("Profile is " + CommonFunctions.getProfilePercentage(loggedInUser) + "% completed");

            tvUserNameSub.setText("Hi, " + loggedInUser.firstName + " " + loggedInUser.lastName);
            etFirstName.setText(loggedInUser.firstName);
            etLastName.setText(loggedInUser.lastName);
            etEmail.setText(loggedInUser.email);
            etPhone.setText(loggedInUser.customerPhone);
            // Moves the cursor to the end of each prefilled field so typing appends instead of
            // inserting at the start.
            etFirstName.setSelection(etFirstName.getText().length());
            etLastName.setSelection(etLastName.getText().length());
            etPhone.setSelection(etPhone.getText().length());
            // Right after prefilling, all fields equal the stored values, so this is false unless
            // a photo is already pending.
            btnUpdate.setEnabled(isFilledData());
            if (!Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                // Full image URL is the server path prefix joined to the stored file name; both
                // the placeholder and the error fallback show the default avatar.
                Glide.with(getActivity())
                        .load(loggedInUser.customer_image_path + loggedInUser.customerDetails.image)
                        .placeholder(R.drawable.user_profile_image_placeholder)
                        .error(R.drawable.user_profile_image_placeholder)
                        .into(ivUser);
            } else {
                ivUser.setImageResource(R.drawable.user_profile_image_placeholder);
            }
            // Accounts with is_social equal to 1 have no local password, so the change-password
            // link is hidden for them.
            if (loggedInUser.is_social == 1) {
                tvChangePassword.setVisibility(View.GONE);
            } else {
                tvChangePassword.setVisibility(View.VISIBLE);
            }
            // A flag of "0" means unverified and is shown in red; any other value counts as
            // verified.
            if (loggedInUser.customerDetails.email_verify.equalsIgnoreCase("0")) {
                tvVerifyEmail.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                tvVerifyEmail.setText("Not Verified");
            } else {
                tvVerifyEmail.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_dark));
                tvVerifyEmail.setText("Verified");
            }
            if (loggedInUser.customerDetails.phone_verify.equalsIgnoreCase("0")) {
                tvVerifyPhone.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                tvVerifyPhone.setText("Not Verified");
            } else {
                tvVerifyPhone.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_dark));
                tvVerifyPhone.setText("Verified");
            }
        }
    }

    private void setListeners() {
        // Only unverified channels react to a tap; a verified one ignores it.
        tvVerifyPhone.setOnClickListener(view -> {
            if (loggedInUser.customerDetails.phone_verify.equalsIgnoreCase("0")) {
                type = "phone";
                openPhoneOrEmailVerificationBottomSheet("phone");
            }
        });
        tvVerifyEmail.setOnClickListener(view -> {
            if (loggedInUser.customerDetails.email_verify.equalsIgnoreCase("0")) {
                type = "email";
                openPhoneOrEmailVerificationBottomSheet("email");
            }
        });
        // Each of the three watchers recomputes the Update state on every keystroke, so the button
        // tracks the live form contents.
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnUpdate.setEnabled(isFilledData());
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
                btnUpdate.setEnabled(isFilledData());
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
                btnUpdate.setEnabled(isFilledData());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnUpdate.setOnClickListener(view -> {
            if (isValid()) {
                updateProfile();
            }
        });

        // With no stored photo the picker opens straight away, or a permission request is made
        // first; with a photo the user chooses between edit and remove.
        rlEditUser.setOnClickListener(view -> {
            if (Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                // Returns false whenever a request or rationale dialog was shown; the picker is
                // then opened from onRequestPermissionsResult once access is granted.
                if (checkGallaryPermission()) {
                    pickImage();
                }
            } else {
                showEditRemoveProfile();
            }
        });
        // Passes the customer id as a string and true to the change-password dialog, shown as a
        // child of this fragment.
        tvChangePassword.setOnClickListener(view -> ChangePasswordFragment.getInstance(String.valueOf(loggedInUser.customerId), true)
                .show(getChildFragmentManager(), "change_password"));
    }

    /**
     * Dialog offering to replace or remove the current photo; the tapped index follows the order
     * of the items array.
     */
    private void showEditRemoveProfile() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final String[] items = {"Edit profile picture", "Remove profile picture"};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        adapter.add(items[1]);
        adapter.add(items[0]);
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Index 0 is "Edit profile picture", which follows the same
                    // permission-then-picker path as a first upload.
                    case 0:
                        if (checkGallaryPermission()) {
                            pickImage();
                        }
                        break;
                    case 1:
                        removeProfileImage();
                        break;
                }
            }
        });
        b.show();
    }

    /**
     * Asks the account endpoint to delete the stored photo for this customer.
     */
    private void removeProfileImage() {
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("page", "ProfileremoveImage")
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorResponseMessage = myApp.checkErrorMessage(response);
                        // An empty or null error message means success; the image name is then
                        // cleared locally and saved, so updateViews shows the placeholder and the
                        // next photo tap opens the picker directly.
                        if (Validators.isNullOrEmpty(errorResponseMessage)) {
                            ToastUtils.makeSnackToast(getActivity(), "Profile picture removed");
                            loggedInUser.customerDetails.image = null;
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                            myApp.profileChanged();
                            updateViews();
                        } else {
                            ToastUtils.makeSnackToast(getActivity(), errorResponseMessage);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network failures are only logged; the user gets no message here.
                        anError.printStackTrace();
                    }
                });
    }

    /**
     * Requests an OTP for the given channel ("phone" or "email") and shows the progress dialog
     * until the call ends.
     */
    private void verifyCustomerPhoneOrEmail(String type) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AndroidNetworking.post(ApiEndPoints.SEND_OTP)
                .addBodyParameter("user_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("type", type)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorResponseMessage = myApp.checkErrorMessage(response);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        // The verification sheet opens only when result.success is "1", but
                        // result.message is shown either way; a missing key lands in the catch and
                        // only logs.
                        if (errorResponseMessage == null) {
                            try {
                                if (response.getJSONObject("result").getString("success").equalsIgnoreCase("1")) {
                                    openPhoneOrEmailVerificationBottomSheet(type);
                                }
                                String message = response.getJSONObject("result").getString("message");
                                ToastUtils.makeSnackToast(getActivity(), message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeSnackToast(getActivity(), errorResponseMessage);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }
                });
    }

    /**
     * Opens the verification sheet with the current phone, id and email; when it is dismissed,
     * fetchProfile reloads the user so the verify labels change colour if verification went
     * through.
     */
    private void openPhoneOrEmailVerificationBottomSheet(String verifyType) {
        PhoneOrEmailVerificationBottomsheet verificationBottomsheet = PhoneOrEmailVerificationBottomsheet
                .getInstance(loggedInUser.customerPhone, loggedInUser.customerId, loggedInUser.email, verifyType);
        verificationBottomsheet.show(getChildFragmentManager(), "verify phone");
        verificationBottomsheet.setDialogDismissListener(dialog -> fetchProfile());
    }

    /**
     * Grouping is A && B && C && ((D && anyChanged) || photoPending): first name, last name and
     * phone must all be non-empty. Then either email is non-empty and at least one of the four
     * fields differs from loggedInUser, or a photo is pending. Example: names and phone unchanged,
     * no photo, gives false; editing the last name, or picking a photo, gives true.
     */
    private boolean isFilledData() {
        return !Validators.isNullOrEmpty(etFirstName.getText().toString()) && !Validators.isNullOrEmpty(etLastName.getText().toString()) && !Validators.isNullOrEmpty(etPhone.getText().toString())
                && ((!Validators.isNullOrEmpty(etEmail.getText().toString()) && (!etFirstName.getText().toString().equals(loggedInUser.firstName) || !etLastName.getText().toString().equals(loggedInUser.lastName) || !etPhone.getText().toString().equals(loggedInUser.customerPhone) || !etEmail.getText().toString().equals(loggedInUser.email))) || userImageFile != null);
    }

    /**
     * Gathers every permission not yet granted, and separately those for which Android suggests
     * showing a rationale. If any needs a rationale, an explanation dialog is shown and ALLOW
     * requests the whole ungranted list. Otherwise, if anything is missing, the request is made
     * directly. Returns true only when nothing is missing. Example: camera denied once before, so
     * its rationale flag is true and the dialog appears first.
     */
    private boolean checkGallaryPermission() {
        List<String> permissionsList = new ArrayList<>();
        List<String> permissionsNeeded = new ArrayList<>();
        for (String p : requiredPermissions) {
            int result = ActivityCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(p);
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), p)) {
                    permissionsNeeded.add(p);
                }
            }
        }
        if (permissionsNeeded.size() > 0) {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle("Storage permission required")
                    .setMessage("To access your photo we required storage permission, Please allow to continue.")
                    .setPositiveButton("ALLOW", (dialog, which) -> requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), Constants.PERMISSION_CODE_STORAGE))
                    .setNegativeButton("DENY", (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
            return false;
        } else if (permissionsList.size() > 0) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), Constants.PERMISSION_CODE_STORAGE);
            return false;
        }
        return true;
    }

    /**
     * Opens the picker for a single photo with the camera offered. It reuses the storage request
     * code, but the result arrives in onActivityResult, not in the permission callback, so the two
     * do not clash.
     */
    private void pickImage() {
        FilePickerBuilder.getInstance()
                .setMaxCount(1)
                .enableImagePicker(true)
                .enableCameraSupport(true)
                .pickPhoto(this, Constants.PERMISSION_CODE_STORAGE);
    }


    /**
     * Stops at the first failing check, shows an inline error and focuses that field. On success
     * it builds the request object that updateProfile sends, so it must run right before it. Phone
     * is not checked here because isFilledData already requires it.
     */
    private boolean isValid() {
        if (Validators.isNullOrEmpty(etFirstName.getText().toString())) {
            etFirstName.setError("Please enter first name");
            etFirstName.requestFocus();
            return false;
        }
        if (Validators.isNullOrEmpty(etLastName.getText().toString())) {
            etLastName.setError("Please enter last name");
            etLastName.requestFocus();
            return false;
        }
        if (!Validators.isEmail(etEmail.getText().toString())) {
            etEmail.setError("Please enter email address");
            etEmail.requestFocus();
            return false;
        }

        user = new User();
        user.first_name = etFirstName.getText().toString();
        user.last_name = etLastName.getText().toString();
        user.phone = etPhone.getText().toString();
        user.action = "MyAccount";
        user.page = "ProfileUpdate";
        // Server expects the customer id as a string, so the numeric id is converted.
        user.customer_id = String.valueOf(loggedInUser.customerId);
        return true;
    }

    private void updateProfile() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        // Sends the form fields together with the pending photo, which may be null when only text
        // changed.
        ApiUtils.getAccount(user, userImageFile).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorResponseMessage = myApp.checkErrorMessage(response);
                if (errorResponseMessage == null) {
                    String message;
                    try {
                        // Falls back to a fixed success text if the response lacks result.message;
                        // the save still counts as successful.
                        message = response.getJSONObject("result").getString("message");
                        ToastUtils.makeSnackToast(getActivity(), message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeSnackToast(getActivity(), "Your details have been updated");
                    }
                    // Clears the pending photo before reloading, so the next isFilledData call
                    // does not treat the same photo as still unsaved.
                    userImageFile = null;
                    fetchProfile();
                } else {
                    ToastUtils.makeSnackToast(getActivity(), errorResponseMessage);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                // Only when there is no connection does it open the offline screen; its result
                // code brings control back to onActivityResult, which reloads the profile.
                if (!CommonFunctions.isConnected(getActivity())) {
                    startActivityForResult(new Intent(getActivity(), NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                }
            }
        });
    }

    /**
     * Reloads the full customer record and replaces both the cached user and this fragment's copy.
     * The id comes from preferences, not from the field, so the call also works after the field
     * was edited locally.
     */
    private void fetchProfile() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        User user = new User();
        user.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        user.action = "MyAccount";
        user.page = "CustomerDetails";
        ApiUtils.getAccount(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorResponseMessage = myApp.checkErrorMessage(response);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                if (errorResponseMessage == null) {
                    try {
                        // The local variable hides the field, so the field is assigned through
                        // ProfileEditFragment.this after the saved copy is read back from
                        // preferences.
                        User loggedInUser = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                        ProfileEditFragment.this.loggedInUser = myApp.getMyPreferences().getLoggedInUser();
                        myApp.profileChanged();
                        updateViews();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Server errors are shown as a toast here, while the other calls in this class
                    // use a snackbar.
                    ToastUtils.makeToast(getActivity(), errorResponseMessage);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the picker's request code; a cancelled pick or an empty selection changes
        // nothing.
        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Picker returns its choices under "SELECTED_PHOTOS"; with a maximum of one,
                    // only the first is used.
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                    if (uris != null && uris.size() > 0) {
                        files = new ArrayList<>();
                        files.addAll(uris);
                        fileUri = files.get(0);
                        ivUser.setImageURI(fileUri);
                        String path = getPath(fileUri);
                        // Resolves the URI to a file path and passes that file through
                        // createAndSaveFile. If no path can be found, no photo is queued even
                        // though the preview already shows it.
                        userImageFile = path != null ? myApp.createAndSaveFile(new File(path)) : null;
                        btnUpdate.setEnabled(isFilledData());
                    }
                }
            }
        }
        // Coming back from the offline screen with either result reloads the profile.
        if (requestCode == Constants.CODE_NO_INTERNET) {
            fetchProfile();
        }
    }

    /**
     * Looks up the media DATA column for the URI through the content resolver and reads the first
     * row; returns null when the query gives no cursor.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks each requested permission again, instead of trusting the grant results array.
        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            List<String> permissionsNeeded = new ArrayList<>();
            List<String> permissionsList = new ArrayList<>();
            for (String permission : permissions) {
                int result = ActivityCompat.checkSelfPermission(getActivity(), permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // A denial that still allows a rationale goes into permissionsList, meaning it
                    // can be asked for again. A denial without one goes into permissionsNeeded,
                    // which leads to the settings dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        permissionsList.add(permission);
                    } else {
                        permissionsNeeded.add(permission);
                    }
                }
            }
            // All granted leads straight to the picker; any denial without a rationale offers the
            // app's system settings page; rationale-only denials just show a toast.
            if (permissionsNeeded.size() == 0 && permissionsList.size() == 0) {
                pickImage();
            } else if (permissionsNeeded.size() > 0) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Some permissions required")
                        .setMessage("To access your photo we require storage and camera permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialog, which) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Builds a package: URI from this app's package name so the settings
                            // screen opens on this app's details.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                        .setNegativeButton("DENY", (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            } else {
                ToastUtils.makeToast(getActivity(), "Permission denied");
            }
        }
    }
}

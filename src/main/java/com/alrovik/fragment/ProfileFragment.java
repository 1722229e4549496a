/*
 * Shows the signed-in customer's profile screen and lets them change or remove their avatar.
 * fetchProfile asks the account endpoint for customer details, stores the result in preferences
 * and then calls updateViews, which fills the header, completion bar, wallet, points and avatar
 * and rebuilds the menu list. Tapping a menu row opens another screen, chosen by the row's title.
 * An avatar change runs through a permission check, then a camera or gallery pick, then
 * onActivityResult, which turns the pick into a file that updateProfile uploads before fetching
 * the profile again. The filePicker flag is shared by these steps and onResume, so coming back
 * from the picker does not start an extra fetch.
 */
package com.alrovik.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AddressesActivity;
import com.alrovik.activity.ReservationHistoryActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.adapters.ProfileMenuAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.FileUtil;
import com.alrovik.common.Validators;
import com.alrovik.models.ProfileMenu;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    private CircularProgressIndicator circularProgressIndicator;

    /**
     * Backing list handed to the adapter when it is built; setUpMenu clears and refills this same
     * instance, so the adapter's reference stays valid.
     */
    private ArrayList<ProfileMenu> profileMenus = new ArrayList<>();
    private RecyclerView rvProfile;
    private ProfileMenuAdapter adapter;
    private ImageView ivUserImage;
    private TextView tvEditProfile;
    private LinearLayout llLoading;
    private ProgressBar pbLoading;
    /**
     * Local copy of the stored user; it is read in initViews, replaced after each successful
     * fetch, and changed and saved again when the picture is removed.
     */
    private User loggedInUser;
    private LinearLayout llEditProfile;
    private TextView tvScreenTitle;

    private TextView tvCompleteProfile;
    private TextView tvProfileCompletion;
    private TextView tvUserProfilename;
    private TextView tvPoints, tvCurrency;
    /**
     * Bound to R.id.pbTime; updateViews sets its progress to the profile completion percentage.
     */
    private ProgressBar imgpdloding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Factory that sets an empty argument bundle.
     */
    public static ProfileFragment getInstance() {
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        profileFragment.setArguments(bundle);
        return profileFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setListners uses rvProfile, tvCompleteProfile and llEditProfile, so those views must
        // already be bound when it runs.
        setListners();
        // onResume also calls fetchProfile whenever filePicker is false.
        fetchProfile();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // The stored user is read before the first fetch, so the avatar click handler has
        // customerDetails to check right away.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        llLoading = rootView.findViewById(R.id.llLoading);
        pbLoading = rootView.findViewById(R.id.pbLoading);
        tvUserName = rootView.findViewById(R.id.tvUserName);
        tvProfileCompletion = rootView.findViewById(R.id.tvProfileCompletion);
        ivUserImage = rootView.findViewById(R.id.ivUserImage);
        imgpdloding = rootView.findViewById(R.id.pbTime);
        rvProfile = rootView.findViewById(R.id.rvProfile);
        tvEditProfile = rootView.findViewById(R.id.tvEditProfile);
        tvCurrency = rootView.findViewById(R.id.tvCurrency);
        tvPoints = rootView.findViewById(R.id.tvPoints);
        tvScreenTitle = rootView.findViewById(R.id.tvScreenTitle);
        tvUserProfilename = rootView.findViewById(R.id.tvUserProfilename);
        tvCompleteProfile = rootView.findViewById(R.id.tvCompleteProfile);
        llEditProfile = rootView.findViewById(R.id.ll_EditProfile);
        LottieAnimationView lodingView = rootView.findViewById(R.id.lodingView);
        // The "**" key path matches every layer, so the whole loading animation is tinted with
        // restaurant_primary; SRC_ATOP keeps each shape's alpha and replaces only its colour.
        lodingView.addValueCallback(new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });
    }

    private void setListners() {
        // The adapter starts with the empty list; setUpMenu fills it later. The click lambda
        // ignores the position and passes only the item to manageProfileClick.
        adapter = new ProfileMenuAdapter(getActivity(), profileMenus, (position, item) -> manageProfileClick(item));
        rvProfile.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is turned off so the list does not scroll on its own inside a scrolling
        // parent.
        rvProfile.setNestedScrollingEnabled(false);
        rvProfile.setAdapter(adapter);
        tvCompleteProfile.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "profile_edit").putExtra("name", "Profile"));
        });
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvScreenTitle.setText("Profile");
        llEditProfile.setOnClickListener(v -> {
            // With no stored image the tap goes straight to the picker flow; with an image the
            // user first chooses between edit and remove.
            if (Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                // The flag is set before the permission check, so the onResume that follows a
                // permission prompt or the picker skips the refetch.
                filePicker = true;
                if (checkGallaryPermission())
                    pickImage();
            } else {
                showEditRemoveProfile();
            }
        });
    }

    /**
     * Both storage permissions and the camera permission are requested together, so either picker
     * route works after a single grant.
     */
    private String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true only when every required permission is already granted. Otherwise it starts a
     * request and returns false, and pickImage is then called from onRequestPermissionsResult.
     */
    private boolean checkGallaryPermission() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        ArrayList<String> permissionsWithRationale = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    permissionsWithRationale.add(permission);
                }
            }
        }

        // If any denied permission needs an explanation, a dialog comes first. ALLOW then requests
        // every denied permission, not only those that needed the explanation. For example, if the
        // camera is denied and storage is granted, only the camera is requested.
        if (permissionsWithRationale.size() > 0) {
            new AlertDialog.Builder(getActivity()).setTitle("Storage permission required")
                    .setMessage("To access your photo we required storage permission, Please allow to continue.")
                    .setPositiveButton("ALLOW", (dialog, which) -> {
                        requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), Constants.PERMISSION_CODE_STORAGE);
                    }).setNegativeButton("DENY", (dialog, which) -> { filePicker = false; dialog.dismiss(); }).create().show();
            return false;
        } else if (permissionsToRequest.size() > 0) {
            // No explanation is needed, either on a first request or after "don't ask again". The
            // request goes out directly, and anything still denied is handled in
            // onRequestPermissionsResult.
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), Constants.PERMISSION_CODE_STORAGE);
            return false;
        }
        return true;
    }

    private void showEditRemoveProfile() {
        final String options[] = new String[]{"Edit profile picture", "Remove profile picture"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        adapter.add("Remove profile picture");
        adapter.add("Edit profile picture");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index follows the options array: 0 is "Edit profile picture" and 1 is
                // "Remove profile picture". Edit uses the same permission-then-pick path as a
                // first upload.
                switch (which) {
                    case 0:
                        filePicker = true;
                        if (checkGallaryPermission())
                            pickImage();
                        break;
                    case 1:
                        removeProfileImage();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Posts a form request with page ProfileremoveImage for the stored customer id; no image file
     * is sent.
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
                        String error = myApp.checkErrorMessage(response);
                        // Here both a null and an empty message from checkErrorMessage count as
                        // success.
                        if (Validators.isNullOrEmpty(error)) {
                            ToastUtils.makeSnackToast(getActivity(), "Profile picture removed");
                            // Clearing the image name makes updateViews show the placeholder and
                            // makes the next avatar tap go straight to the picker.
                            loggedInUser.customerDetails.image = null;
                            // The changed user is saved before profileChanged, so anything that
                            // reads preferences on that notification sees the removal.
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                            myApp.profileChanged();
                            updateViews();
                        } else {
                            ToastUtils.makeSnackToast(getActivity(), error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        ToastUtils.makeSnackToast(getActivity(), "Unable to remove profile picture");
                    }
                });
    }

    /**
     * Uploads userImageFile with page ProfileUpdate. The stored first name, last name and phone
     * are sent unchanged, so only the picture is new. The request model is kept in the user field.
     */
    private void updateProfile() {
        // runOnUiThread is used to show the dialog, and this is skipped when the fragment is no
        // longer attached to an activity.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
            });
        user = new User();
        user.first_name = loggedInUser.firstName;
        user.last_name = loggedInUser.lastName;
        user.phone = loggedInUser.customerPhone;
        user.action = "MyAccount";
        user.page = "ProfileUpdate";
        user.customer_id = String.valueOf(loggedInUser.customerId);
        ApiUtils.getAccount(user, userImageFile).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                LogUtils.e(new Gson().toJson(response));
                // The picker round trip is over once the server answers, so the flag is cleared
                // whatever the outcome.
                filePicker = false;
                // Success here needs checkErrorMessage to return exactly null.
                if (error == null) {
                    try {
                        // The server's result.message is shown; if result or message is missing,
                        // the JSONException branch shows a fixed success text instead.
                        ToastUtils.makeSnackToast(getActivity(), response.getJSONObject("result").getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeSnackToast(getActivity(), "Profile updated successfully");
                    }
                    // Fetches the profile again so the avatar and completion figures come from the
                    // server's saved state.
                    fetchProfile();
                } else {
                    ToastUtils.makeSnackToast(getActivity(), error);
                }
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });

            }

            @Override
            public void onError(ANError error) {
                error.printStackTrace();
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                // The no-internet handler runs only when the device is offline; any other failure
                // is only logged, after the dialog is dismissed.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }


    /**
     * Options are matched by their text, so renaming an entry in the array also needs the matching
     * comparison changed below.
     */
    private void pickImage() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals("Take Photo")) {
                    filePicker = true;
                    dispatchTakePictureIntent();
                } else if (options[which].equals("Choose from Gallery")) {
                    filePicker = true;
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The gallery result comes back to onActivityResult under CODE_IMAGE_PICKER.
                    startActivityForResult(pickPhoto, Constants.CODE_IMAGE_PICKER);
                } else if (options[which].equals("Cancel")) {
                    filePicker = false;
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent is sent only if some camera app can handle it; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws; the content URI lets the camera app write into this app's private
                // pictures folder.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.alrovik.mygrill.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The photo is written to photoFile rather than returned in the intent, which is
                // why currentPhotoPath is kept.
                startActivityForResult(takePictureIntent, Constants.CODE_CAMERA_PICKER);
            }
        }
    }

    /**
     * Absolute path of the file made by the last createImageFile call; the camera branch of
     * onActivityResult reads it.
     */
    String currentPhotoPath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The folder is this app's external Pictures directory.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the captured photo can be read in onActivityResult
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Compares the tapped row's title, ignoring case, with each label that setUpMenu adds. A match
     * opens its screen, and a title with no match does nothing, so menu labels and these strings
     * must be kept in step. Screens routed through TransportActivity receive a destination key and
     * the title to show.
     */
    private void manageProfileClick(Object o) {
        ProfileMenu profileMenu = (ProfileMenu) o;
        if (profileMenu.title.equalsIgnoreCase("reservation history")) {
            startActivity(new Intent(getActivity(), ReservationHistoryActivity.class));
        }
        if (profileMenu.title.equalsIgnoreCase("address book")) {
            startActivity(new Intent(getActivity(), AddressesActivity.class));
        }
        if (profileMenu.title.equalsIgnoreCase("my details")) {
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "profile_edit").putExtra("name", "My Details"));
        }
        if (profileMenu.title.equalsIgnoreCase("wallet")) {
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "wallet").putExtra("name", "Wallet"));
        }
        if (profileMenu.title.equalsIgnoreCase("rewards")) {
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "rewards").putExtra("name", "Rewards"));
        }
        if (profileMenu.title.equalsIgnoreCase("credit")) {
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "credits").putExtra("name", "Credit"));
        }

        if (profileMenu.title.equalsIgnoreCase("order history")) {
            // Only order history asks TransportActivity to hide its toolbar.
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "orders").putExtra("name", "Order History").putExtra("hideToolbar", true));
        }

        if (profileMenu.title.equalsIgnoreCase("dine in history")) {
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "dinein_history").putExtra("name", "Dine in History"));
        }
    }

    /**
     * Hides the loader on the UI thread, then fills the header from loggedInUser. The completion
     * percentage comes from CommonFunctions.getProfilePercentage.
     */
    private void updateViews() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.GONE);
            });
        if (loggedInUser != null) {
            imgpdloding.setProgress(CommonFunctions.getProfilePercentage(loggedInUser));
            tvUserProfilename.setText("Hi, " + loggedInUser.firstName + " " + loggedInUser.lastName);
            tvProfileCompletion.setText("Profile is " + CommonFunctions.getProfilePercentage(loggedInUser) + "% completed");
            // The wallet amount is formatted with MyApp.df and prefixed with the app's currency
            // symbol.
            tvCurrency.setText(myApp.getCurrencySymbol() + MyApp.df.format(loggedInUser.customerDetails.wallet_amount));
            // Appending "" turns points into a String, so setText shows it as text and not as a
            // resource id.
            tvPoints.setText(loggedInUser.points + "");
            // At exactly 100 percent the "complete profile" link is hidden.
            if (CommonFunctions.getProfilePercentage(loggedInUser) == 100) {
                tvCompleteProfile.setVisibility(View.GONE);
            }
            if (!Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                // The avatar URL is the user's image base path followed by the stored file name.
                // The placeholder shows while it loads and if it fails, and Glide is skipped when
                // the fragment has no activity.
                if (getActivity() != null)
                    Glide.with(getActivity()).load(loggedInUser.customer_image_path + loggedInUser.customerDetails.image)
                            .placeholder(R.drawable.user_profile_image_placeholder)
                            .error(R.drawable.user_profile_image_placeholder)
                            .into(ivUserImage);
            } else {
                ivUserImage.setImageResource(R.drawable.user_profile_image_placeholder);
            }
        }
        // The menu is rebuilt even when loggedInUser is null.
        setUpMenu();
    }

    /**
     * Rebuilds the rows in a fixed order, with three optional rows. Dine in History needs the
     * opened restaurant's dine_in to be "1". Reservation History needs restaurant_booktable to be
     * "yes". Rewards needs a stored referral whose referral_option is "yes". For example, with
     * dine_in "1", booking "no" and no referral the list is My Details, Order History, Dine in
     * History, Address Book, Wallet, Credit: six rows.
     */
    private void setUpMenu() {
        profileMenus.clear();
        profileMenus.add(new ProfileMenu("My Details", R.drawable.icon_profile));
        profileMenus.add(new ProfileMenu("Order History", R.drawable.icon_order_history));
        if (MyApp.openedRestaurant != null && MyApp.openedRestaurant.dine_in.equalsIgnoreCase("1")) {
            profileMenus.add(new ProfileMenu("Dine in History", R.drawable.icon_dinein_history));
        }

        if (MyApp.openedRestaurant != null && MyApp.openedRestaurant.restaurant_booktable.equalsIgnoreCase("yes")) {
            profileMenus.add(new ProfileMenu("Reservation History", R.drawable.icon_reservation));
        }

        profileMenus.add(new ProfileMenu("Address Book", R.drawable.icon_address_book));
        if (myApp.getMyPreferences().getReferral() != null && myApp.getMyPreferences().getReferral().referral_option.equalsIgnoreCase("yes")) {
            profileMenus.add(new ProfileMenu("Rewards", R.drawable.icon_rewards));
        }
        profileMenus.add(new ProfileMenu("Wallet", R.drawable.icon_wallet));
        profileMenus.add(new ProfileMenu("Credit", R.drawable.ic_credit));
        // The whole list is refreshed because its contents were replaced in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the loader, requests CustomerDetails for the stored customer id and, on success,
     * replaces the stored user and redraws.
     */
    private void fetchProfile() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.VISIBLE);
            });
        User user = new User();
        // The id is read from preferences, not from the loggedInUser field.
        user.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        user.action = "MyAccount";


        user.page = "CustomerDetails";
        ApiUtils.getAccount(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                if (error == null) {
                    try {
                        // The result object is parsed into a new User, saved, and then read back,
                        // so loggedInUser holds the stored copy and not the parsed instance.
                        User user = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(user);
                        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
                        // The app is told about the change after saving and before the screen
                        // redraws.
                        myApp.profileChanged();
                        updateViews();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed result only hides the loader; the previous data stays on
                        // screen.
                        llLoading.setVisibility(View.GONE);
                    }
                } else {
                    ToastUtils.makeToast(getActivity(), error);
                    llLoading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ANError error) {
                error.printStackTrace();
                // On a network error the loader is hidden and the old values stay.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                    });

                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * File to upload, set from either picker result before updateProfile runs.
     */
    File userImageFile;
    /**
     * Request model built by updateProfile.
     */
    private User user;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery branch needs RESULT_OK and a non-null intent. FileUtil.from turns the
        // content Uri into a File, and the upload starts only if that file exists.
        if (requestCode == Constants.CODE_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {

            if (data != null) {

                try {
                    Uri selectedImage = data.getData();
                    userImageFile = FileUtil.from(getActivity(), selectedImage);
                    if (userImageFile != null && userImageFile.exists()) {
                        updateProfile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // The camera branch is entered for any result code. It uploads only when
        // saveScaledPhotoToFile returns a file that exists.
        if (requestCode == Constants.CODE_CAMERA_PICKER) {
            // The gallery is refreshed for the captured path, and the full photo is decoded so it
            // can be scaled down before upload.
            FileUtil.refreshGallery(getActivity(), currentPhotoPath);
            final Bitmap bmp = BitmapFactory.decodeFile(currentPhotoPath);
            userImageFile = FileUtil.saveScaledPhotoToFile(getActivity(), bmp, currentPhotoPath);
            if (userImageFile != null && userImageFile.exists()) {
                updateProfile();
            }
        }

    }

    Uri fileUri;


    /**
     * Refetches on resume unless a picker or permission step just ran. The flag is reset on every
     * resume, so only one resume is skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!filePicker)
            fetchProfile();
        filePicker = false;
    }


    /**
     * True while the user is in the permission or picker flow for the avatar; it is set by the
     * avatar and picker choices and cleared by cancel, DENY, an upload response and onResume.
     */
    private boolean filePicker;

    ArrayList<Uri> files;

    /**
     * Checks the current state of each requested permission instead of reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            ArrayList<String> permissionsToRequest = new ArrayList<>();
            ArrayList<String> permissionsDenied = new ArrayList<>();
            // A denied permission that still shows an explanation can be asked for again. A denied
            // one without an explanation has been refused for good and can only be turned on in
            // settings.
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        permissionsToRequest.add(permission);
                    } else {
                        permissionsDenied.add(permission);
                    }
                }
            }

            // Everything granted opens the picker. A refusal for good takes priority and leads to
            // the settings dialog. Otherwise only a toast is shown. For example, if the camera was
            // refused for good and storage was merely declined, the settings dialog appears.
            if (permissionsDenied.size() == 0 && permissionsToRequest.size() == 0) {
                pickImage();
            } else if (permissionsDenied.size() > 0) {
                new AlertDialog.Builder(getActivity()).setTitle("Some permissions required")
                        .setMessage("To access your photo we require storage and camera permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialog, which) -> {
                            Intent intent = new Intent();
                            // Opens this app's details page in system settings, where the user can
                            // grant the refused permissions by hand.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }).setNegativeButton("DENY", (dialog, which) -> dialog.dismiss()).create().show();
            } else {
                ToastUtils.makeToast(getActivity(), "Permission denied");
            }

        }
    }
}

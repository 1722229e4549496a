/*
 * Shows an expanded bottom sheet where the user chooses a location in one of three ways: tapping a
 * saved address, typing a postcode to look up, or letting the device location fill in the postcode
 * and look it up. For a logged-in user, saved addresses are fetched into the addresses list that
 * backs the AddressAdapter. Postcode lookups go through searchPostcode, which stores the returned
 * Postcode in preferences. The address and postcode paths save their result, pass it to the
 * DialogDismissListener and dismiss the sheet. Network calls start on new threads, and their
 * callbacks post view changes to the UI thread with runOnUiThread while the fragment is attached.
 * Location use is gated by checkLocationPermission and onRequestPermissionsResult through request
 * code 99.
 */
package com.alrovik.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.AddressAdapter;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.MyLocation;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;
import com.alrovik.models.Postcode;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSelectionBottomSheetFragment extends BottomSheetDialogFragment {

    private MyApp myApp = MyApp.getInstance();

    private ImageView ivClose, ivSearch;
    private EditText etSearch;
    private RecyclerView rvAddress;
    private AddressAdapter addressAdapter;
    private ProgressBar pbLoading;
    private TextView tvSavedAddress, tvCurrentLocation;
    private DialogDismissListener dialogDismissListener;
    /**
     * Created in initViews, shown during postcode lookups and location fixes, and closed again in
     * onDismiss.
     */
    private AlertDialog progressDialog;
    private LottieAnimationView lodingView;

    /**
     * The same list instance is given to the adapter. fetchAddress clears it and refills it in
     * place, so the adapter sees the new items after it is notified.
     */
    private ArrayList<Address> addresses = new ArrayList<>();

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // The custom theme applies only from API 22 up, because the comparison is strictly greater
        // than LOLLIPOP.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return R.style.BottomSheetDialogTheme;
        } else {
            return super.getTheme();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the dialog is shown, its design_bottom_sheet container is looked up and forced to
        // the expanded state, so the list opens at full height instead of peeking. The null check
        // covers a missing container.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListeners();
        // The address fetch runs only for a logged-in user, because fetchAddress reads customerId
        // from that user.
        if (myApp.getMyPreferences().getLoggedInUser() != null)
            new Thread(this::fetchAddress).start();
    }

    private void initViews(@NonNull View view) {
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
        ivClose = view.findViewById(R.id.ivClose);
        ivSearch = view.findViewById(R.id.ivSearch);
        etSearch = view.findViewById(R.id.etPincode);
        pbLoading = view.findViewById(R.id.pbLoading);
        rvAddress = view.findViewById(R.id.rvAddress);
        tvSavedAddress = view.findViewById(R.id.tvSavedAddress);
        tvCurrentLocation = view.findViewById(R.id.tvCurrentLocation);
        lodingView = view.findViewById(R.id.lodingView);

        // The "**" key path matches every layer of the animation, so each layer is tinted with
        // restaurant_primary using SRC_ATOP. This needs an attached activity to resolve the color.
        lodingView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
            }
        });

        // A tap saves the address as current, reports it and dismisses only when a listener is
        // set. Without a listener, tapping an address does nothing.
        addressAdapter = new AddressAdapter(getActivity(), addresses, (position, item) -> {
            if (dialogDismissListener != null) {
                myApp.getMyPreferences().saveCurrentAddress((Address) item);
                dialogDismissListener.onDialogDismiss(item);
                dismiss();
            }
        });

        rvAddress.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvAddress.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvAddress.setAdapter(addressAdapter);
        etSearch.clearFocus();
    }

    private void setListeners() {
        ivClose.setOnClickListener(view -> dismiss());

        // A lookup starts only when the field is non-empty, and it runs on a new thread.
        ivSearch.setOnClickListener(view -> {
            if (getActivity() == null) return;
            if (isValid()) {
                new Thread(this::searchPostcode).start();
            }
        });
        // Only key events for ENTER with ACTION_DOWN trigger a search. Calls with a null event are
        // ignored. Returning false leaves the editor action to its default handling.
        etSearch.setOnEditorActionListener((textView, actionId, event) -> {
            if (event != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (getActivity() == null) return false;
                    if (isValid()) {
                        new Thread(this::searchPostcode).start();
                    }
                }
            }
            return false;
        });

        // Starts location at once only if permission is already granted. Otherwise the request
        // started by checkLocationPermission continues in onRequestPermissionsResult.
        tvCurrentLocation.setOnClickListener(view -> {
            if (checkLocationPermission()) {
                startLocationService();
            }
        });
    }

    /**
     * Rejects null or empty text via Validators, shows an error on the field and focuses it. Any
     * non-empty text passes, and the server decides whether it is a real postcode.
     */
    private boolean isValid() {
        if (Validators.isNullOrEmpty(etSearch.getText().toString())) {
            etSearch.setError("Please enter valid post code");
            etSearch.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * On a response with success true, result.record is parsed with Gson into a Postcode, saved,
     * reported and the sheet dismissed. With success false, the result text is toasted. Missing
     * keys are only logged. Every onResponse path ends by dismissing the progress dialog, and
     * onError hides it.
     */
    private void searchPostcode() {
        // The dialog is shown via the UI thread because this method runs on a background thread or
        // in the location callback.
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        ApiUtils.getPostcode(etSearch.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If "success" is absent, no branch runs and only the progress dialog is
                    // closed below.
                    if (response.has("success")) {
                        if (response.getBoolean("success")) {
                            if (response.has("result")) {
                                JSONObject result = response.getJSONObject("result");
                                if (result.has("record")) {
                                    Postcode postcode = new Gson().fromJson(result.getJSONObject("record").toString(), Postcode.class);
                                    myApp.getMyPreferences().saveCurrentPostcode(postcode);
                                    // The keyboard is hidden using ivSearch as the view that
                                    // supplies the window token.
                                    if (getActivity() != null)
                                        CommonFunctions.hideKeyboard(getActivity(), ivSearch);
                                    if (dialogDismissListener != null) {
                                        dialogDismissListener.onDialogDismiss(postcode);
                                    }
                                    dismiss();
                                } else {
                                    LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                }
                            } else {
                                LogUtils.e("RESULT NOT FOUND: ", response.toString());
                            }
                        } else {
                            // The failure message is shown on the UI thread because a toast needs
                            // it, and the JSON read is repeated inside that runnable, so it has
                            // its own catch.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        if (response.has("result")) {
                                            ToastUtils.makeToast(getActivity(), response.getString("result"));
                                        } else {
                                            LogUtils.e("RESULT IS NO SUCCESS: ", response.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after both the success and failure branches and after a caught
                // JSONException, so the progress dialog never stays open after a response.
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.hide());
            }
        });
    }

    /**
     * Shows the loading animation and requests the address book for the logged-in customerId. When
     * checkErrorMessage returns null, the list is replaced with result.addressBook, the adapter is
     * notified and the saved-address heading is shown. The loading animation is hidden after any
     * response or error.
     */
    private void fetchAddress() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> lodingView.setVisibility(View.VISIBLE));
        ApiUtils.getAddresses(String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId)).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMsg = myApp.checkErrorMessage(response);
                if (errorMsg == null) {
                    Type type = new TypeToken<List<Address>>() {
                    }.getType();
                    try {
                        addresses.clear();
                        // Clearing first means a repeated fetch replaces entries rather than
                        // appending duplicates.
                        addresses.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("addressBook").toString(), type));
                        addressAdapter.notifyDataSetChanged();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> tvSavedAddress.setVisibility(View.VISIBLE));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e("JSON EXCEPTION ", e.getLocalizedMessage());
                    }
                } else {
                    LogUtils.e(errorMsg);
                }
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it shows a rationale
     * dialog whose ALLOW requests permission, or it requests directly, and returns false either
     * way, so callers wait for onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Location permission required")
                        .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                        .setPositiveButton("ALLOW", (dialog, id) -> {
                            // The fragment's requestPermissions is used so that the result comes
                            // back to this fragment's onRequestPermissionsResult with code 99.
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                        })
                        .setNegativeButton("DENY", (dialog, id) -> {
                            dialog.dismiss();
                        })
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * If permission is granted, the grant is checked again and location starts. If it is denied
     * and Android will no longer show a rationale, a dialog offers the app's system settings
     * screen, where the user can grant it by hand. Otherwise a toast reports the denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 99) {
            // An empty grantResults array, which arrives when the request is interrupted, counts
            // as a denial.
            if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    startLocationService();
                } else {
                    ToastUtils.makeToast(getActivity(), "Permission denied.");
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("Location permission required")
                            .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                            .setPositiveButton("ALLOW", (dialog, id) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .setNegativeButton("DENY", (dialog, id) -> {
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                } else {
                    ToastUtils.makeToast(getActivity(), "Permission denied.");
                }
            }
        }
    }

    /**
     * One MyLocation instance is reused for every location request made from this sheet.
     */
    MyLocation myLocation = new MyLocation();

    /**
     * Shows progress and asks MyLocation for a fix. The callback closes the progress dialog and
     * reverse-geocodes the coordinates. If a non-empty postal code comes back, it fills the search
     * field and calls searchPostcode directly. With no address or an empty postal code, nothing
     * further happens.
     */
    private void startLocationService() {
        progressDialog.show();
        myLocation.getLocation(getActivity(), new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                android.location.Address address = CommonFunctions.getAddressByLocation(getActivity(), location.getLatitude(), location.getLongitude());
                if (address != null) {
                    String zipcode = address.getPostalCode();
                    LogUtils.e("Location::", new Gson().toJson(location));
                    LogUtils.e("Zipcode::", zipcode);
                    if (!Validators.isNullOrEmpty(zipcode)) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> etSearch.setText(zipcode));
                        // searchPostcode reads etSearch, and the setText above is only posted to
                        // the UI thread. The lookup may therefore read the field before the new
                        // postal code is in it.
                        searchPostcode();
                    }
                }
            }
        });
    }

    //FOR ADD ADDRESS DIALOG APP FRAGMENT
    private DialogDismissListener addAddressDialogDismissListener = (result) -> {
        // Forwards the result to the outer listener when one is set, and dismisses this sheet
        // either way.
        if (dialogDismissListener != null) {
            dialogDismissListener.onDialogDismiss(result);
        }
        dismiss();
    };

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The progress dialog is closed together with the sheet so it is not left showing after
        // the sheet goes away. The null check covers a dismissal before initViews has run.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDismiss(dialog);
    }
}

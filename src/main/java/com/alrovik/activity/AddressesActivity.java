/*
 * Address book screen for the logged-in customer. onCreate finds the views, builds the adapter
 * over the addresses list, shows the current postcode, and then loads addresses, or sends the user
 * to AuthActivity and closes when no one is logged in. Adding and editing both open
 * DeliverableChangeAddressDialog and refetch the list when it is dismissed. Deleting asks for
 * confirmation, posts a delete request, and refetches on success. fetchAddress clears and refills
 * the same list object in place, then notifies the adapter.
 */
package com.alrovik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.R;
import com.alrovik.adapters.AddressBookAdapter;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.fragment.DeliverableChangeAddressDialog;
import com.alrovik.models.Address;
import com.alrovik.models.Postcode;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressesActivity extends BaseActivity {

    private TextView tvScreenName, tvAddAddress, tvSavedLocations;
    private LinearLayout cvCurrentLocation, llBackArrow;
    private RecyclerView rvAddress;
    private ProgressBar pbLoading;
    /**
     * This list object is handed to the adapter in setAdapter, so it is cleared and refilled but
     * never reassigned.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private AddressBookAdapter addressAdapter;
    private boolean withCard = true;
    /**
     * Captured once when the activity object is built, and used by deleteCard. fetchAddress reads
     * the user from preferences again on each call.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    private ImageView ivBackArrow;
    private TextView tv_CurrentLocation;
    private LottieAnimationView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);
        initViews();
        updateUserName();
        updateCurrentLocation();
        // This runs after initViews, so the views exist. When no one is logged in, the activity
        // starts the login screen and finishes, but the title and listeners below are still set
        // before it closes.
        if (myApp.getMyPreferences().getLoggedInUser() != null) {
            fetchAddress();
        } else {
            startActivity(new Intent(AddressesActivity.this, AuthActivity.class));
            finish();
            ToastUtils.makeToast(AddressesActivity.this, "Please login first");
        }
        tvScreenName.setText("Address Book");
        tvScreenName.setVisibility(View.VISIBLE);

        setListener();
    }

    private void updateCurrentLocation() {
        // Without a saved postcode the current-location card is hidden. Otherwise it shows the
        // street and post code separated by a comma.
        Postcode currentPostcode = myApp.getMyPreferences().getCurrentPostcode();
        if (currentPostcode == null) {
            cvCurrentLocation.setVisibility(View.GONE);
        } else {
            cvCurrentLocation.setVisibility(View.VISIBLE);
            tv_CurrentLocation.setText(currentPostcode.street + ", " + currentPostcode.post_code);
        }
    }

    private void setListener() {
        llBackArrow.setOnClickListener(view -> onBackPressed());
        tvAddAddress.setOnClickListener(v -> {
            // Opened without an address, unlike the edit path in setAdapter. Dismissing the dialog
            // reloads the list.
            DeliverableChangeAddressDialog dialog = DeliverableChangeAddressDialog.getInstance(true);
            dialog.show(getSupportFragmentManager(), "dialog");
            dialog.setDialogDismissListener(o -> fetchAddress());
        });
    }

    @Override
    protected void initViews() {
        // Must run before any view access. setAdapter is called last because it needs rvAddress.
        super.initViews();

        cvCurrentLocation = findViewById(R.id.cvCurrentLocation);
        rvAddress = findViewById(R.id.rvAddress);
        pbLoading = findViewById(R.id.pbLoading);
        tvScreenName = findViewById(R.id.tvScreenTitle);
        tvUserName = findViewById(R.id.tvUserName);
        ivBackArrow = findViewById(R.id.ivBackArrow);
        llBackArrow = findViewById(R.id.llBackArrow);
        tv_CurrentLocation = findViewById(R.id.tvCurrentLocation);
        tvAddAddress = findViewById(R.id.tvAddAddress);
        loadingView = findViewById(R.id.lodingView);
        tvSavedLocations = findViewById(R.id.tvSavedLocations);

        // The "**" key path matches every layer, so the whole loading animation is tinted with
        // restaurant_primary using SRC_ATOP.
        loadingView.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(AddressesActivity.this, R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );

        setAdapter();
    }


    /**
     * Shows the loader and requests the customer's addresses. On success the list is refilled from
     * result.addressBook and the saved-locations label is shown. clear runs before the JSON is
     * read, so a parse failure or a server error leaves the list empty and the label hidden. Every
     * response path, and onError, hides the loader. On a network error the list is left unchanged,
     * and the no-internet screen opens only when the device is offline.
     */
    private void fetchAddress() {
        runOnUiThread(() -> {
            loadingView.setVisibility(View.VISIBLE);
        });
        ApiUtils.getAddresses(String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId))
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            Type addressType = new TypeToken<List<Address>>() {
                            }.getType();
                            try {
                                addresses.clear();
                                addresses.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("addressBook").toString(), addressType));
                                addressAdapter.notifyDataSetChanged();
                                tvSavedLocations.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addressAdapter.notifyDataSetChanged();
                                tvSavedLocations.setVisibility(View.INVISIBLE);
                                LogUtils.e("JSON EXCEPTION ", e.getLocalizedMessage());
                            }
                        } else {
                            addresses.clear();
                            addressAdapter.notifyDataSetChanged();
                            LogUtils.e(errorMessage);
                            tvSavedLocations.setVisibility(View.INVISIBLE);
                        }
                        runOnUiThread(() -> {
                            loadingView.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        runOnUiThread(() -> {
                            loadingView.setVisibility(View.GONE);
                        });
                        if (!CommonFunctions.isConnected(AddressesActivity.this)) {
                            myApp.noInternet(AddressesActivity.this);
                        }
                    }
                });
    }

    private void setAdapter() {
        // The first callback does nothing. The second opens the dialog for editing that address
        // and refetches on dismiss. The third asks before deleting.
        addressAdapter = new AddressBookAdapter(AddressesActivity.this, addresses, (position, o) -> {

        }, (position, o) -> {
            DeliverableChangeAddressDialog dialog = DeliverableChangeAddressDialog.getInstance(true, (Address) o);
            dialog.show(getSupportFragmentManager(), "dialog");
            dialog.setDialogDismissListener(o1 -> fetchAddress());
        }, (position, o) -> deleteConfirmation((Address) o));
        rvAddress.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvAddress.setAdapter(addressAdapter);
    }

    private void deleteConfirmation(Address address) {
        // The transparent ColorDrawable(0) background lets the custom layout's own shape show.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_remove_card, null);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText("Are you sure you want to remove this address?");
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        TextView tvConfirm = view.findViewById(R.id.tvConfirm);
        // Sends the delete request, then immediately clears the saved current address if its id
        // matches, without waiting for the server. Example: with current address 5, deleting 5
        // clears it even if the request later fails.
        tvConfirm.setOnClickListener(view1 -> {
            deleteCard(address);
            Address current = myApp.getMyPreferences().getCurrentAddress();
            if (current != null) {
                if (current.id == address.id) {
                    myApp.getMyPreferences().saveCurrentAddress(null);
                }
            }
            alertDialog.dismiss();
        });
        tvCancel.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(view);
        // Non-cancelable, so only the two buttons close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows the progress dialog and posts the delete to the account endpoint, using the page and
     * action fields together with the customer and address ids. On success it toasts the server
     * message and refetches. A server error toasts that message without a refetch. Every outcome
     * dismisses the progress dialog.
     */
    private void deleteCard(Address address) {
        runOnUiThread(() -> progressDialog.show());
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "AddressBook")
                .addBodyParameter("addressAction", "AddressBookDelete")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("addressBookId", String.valueOf(address.id))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            try {
                                ToastUtils.makeToast(AddressesActivity.this, response.getJSONObject("result").getString("message"));
                                fetchAddress();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // When the success message cannot be read, the fallback toast is
                                // shown and the list is still refetched.
                                ToastUtils.makeToast(AddressesActivity.this, "Address deleted successfully");
                                fetchAddress();

                            }
                        } else {
                            ToastUtils.makeToast(AddressesActivity.this, errorMessage);
                        }
                        runOnUiThread(() -> progressDialog.dismiss());
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network error dismisses the progress dialog and opens the no-internet
                        // screen only when the device is offline. No toast is shown.
                        runOnUiThread(() -> progressDialog.dismiss());
                        anError.printStackTrace();
                        if (!CommonFunctions.isConnected(AddressesActivity.this)) {
                            myApp.noInternet(AddressesActivity.this);
                        }
                    }
                });
    }
}

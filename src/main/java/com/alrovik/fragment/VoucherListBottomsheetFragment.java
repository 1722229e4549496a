/*
 * Shows a bottom sheet where the user either picks one of the restaurant's listed vouchers or
 * types a promo code that the server checks, and hands the chosen Voucher to a
 * DialogDismissListener before closing. The restaurant travels as a Gson JSON string in the
 * fragment arguments and is decoded in onViewCreated before initViews reads its voucher list. A
 * promo request sends the logged-in customer's id, and a progress dialog covers the request until
 * a response or a network error arrives.
 */
package com.alrovik.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.VoucherListAdapter;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Restaurant;
import com.alrovik.models.User;
import com.alrovik.models.Voucher;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherListBottomsheetFragment extends BottomSheetDialogFragment {

    private EditText etPromocode;
    private TextView tvAvailableVouchers, tvApply;
    private RecyclerView rvVoucherList;
    private AlertDialog progressDialog;

    private VoucherListAdapter voucherListAdapter;
    private Restaurant restaurant;
    private DialogDismissListener dialogDismissListener;
    /**
     * Read once from preferences when the fragment object is constructed and never reassigned
     * here, so a later login change is not picked up; its customerId goes with every promo
     * request.
     */
    private User loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();
    private MyApp myApp = MyApp.getInstance();

    /**
     * Stores the restaurant as JSON under the key "restaurant" so it survives in the arguments
     * Bundle; onViewCreated reads the same key back with Gson.
     */
    public static VoucherListBottomsheetFragment getInstance(Restaurant restaurant) {
        VoucherListBottomsheetFragment bottomsheetFragment = new VoucherListBottomsheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("restaurant", new Gson().toJson(restaurant));
        bottomsheetFragment.setArguments(bundle);
        return bottomsheetFragment;
    }

    /**
     * A voucher tapped in the list is only delivered, and the sheet only closed, when this
     * listener is set; a valid promo code closes the sheet whether or not it is set.
     */
    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // API levels above 21 get the custom bottom sheet theme; level 21 and below keep the base
        // class theme.
        return Build.VERSION.SDK_INT > 21 ? R.style.BottomSheetDialogTheme : super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Once shown, the sheet is forced fully expanded instead of stopping at its peek height;
        // if the Material container id is not found, the sheet keeps its default state.
        bottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d
                    .findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behaviour = BottomSheetBehavior.from(bottomSheet);
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return bottomSheetDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voucher_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decoding has to happen before initViews, which reads restaurant.voucherLists.
        if (getArguments() != null) {
            restaurant = new Gson().fromJson(getArguments().getString("restaurant"), Restaurant.class);
        }

        initViews(view);
        setListeners();
    }

    private void setListeners() {
        tvApply.setOnClickListener(view -> {
            if (!Validators.isNullOrEmpty(etPromocode.getText().toString())) {
                applyPromocode();
            }
        });
    }

    private void initViews(View view) {
        progressDialog = CommonFunctions.customProgressDialog(getContext(), "");
        etPromocode = view.findViewById(R.id.etPromocode);
        tvApply = view.findViewById(R.id.tvApply);
        rvVoucherList = view.findViewById(R.id.rvVouchers);
        tvAvailableVouchers = view.findViewById(R.id.tvAvailableVouchers);

        ArrayList<Voucher> vouchers = new ArrayList<>();
        // A null voucher list falls back to the empty list so the adapter always receives a list.
        if (restaurant.voucherLists != null) {
            vouchers = restaurant.voucherLists;
        }

        voucherListAdapter = new VoucherListAdapter(vouchers, (position, object) -> {
            // Only Voucher objects are passed on; any other clicked object is ignored.
            if (object instanceof Voucher) {
                if (dialogDismissListener != null) {
                    dialogDismissListener.onDialogDismiss(object);
                    dismiss();
                }
            }
        });
        rvVoucherList.setAdapter(voucherListAdapter);
        rvVoucherList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
    }

    private void applyPromocode() {
        if (getActivity() != null) {
            // Showing the progress and hiding the keyboard are posted to the UI thread, and the
            // request below starts without waiting for them.
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
                CommonFunctions.hideKeyboard(getActivity(), etPromocode);
            });
        }
        // Sends customer id, restaurant id and the typed code as strings; the click handler has
        // already skipped empty input.
        ApiUtils.applyPromoCode(String.valueOf(loggedInUser.customerId), String.valueOf(restaurant.id), etPromocode.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String message = myApp.checkErrorMessage(response);
                // A null message from checkErrorMessage counts as success, and the voucher is read
                // from result.voucherDetails.
                if (message == null) {
                    try {
                        JSONObject voucherObject = response.getJSONObject("result").getJSONObject("voucherDetails");
                        Voucher voucher = new Gson().fromJson(voucherObject.toString(), Voucher.class);
                        if (dialogDismissListener != null) {
                            dialogDismissListener.onDialogDismiss(voucher);
                        }
                        dismiss();
                    } catch (JSONException e) {
                        // A success response lacking result or voucherDetails is shown to the user
                        // as an invalid code and the sheet stays open.
                        e.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "Invalid code");
                    }
                } else {
                    ToastUtils.makeToast(getActivity(), message);
                    LogUtils.e("APPLY PROMOCODE RESPONSE ERROR");
                    LogUtils.e(new Gson().toJson(response));
                }
                // Runs after both branches, so the progress dialog closes whatever the server
                // answered.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("APPLY PROMO ANERROR");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels any pending request tagged "recent_orders" before the normal dismissal runs.
        AndroidNetworking.cancel("recent_orders");
        super.onDismiss(dialog);
    }
}

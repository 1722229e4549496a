/*
 * Shows the logged-in customer's reservations for one tab and lets the user cancel or rebook them;
 * the tab is chosen by the "status" argument. fetchReservations loads every booking from the
 * server into main_reservations. filterList then copies the bookings that match the tab into
 * reservations, which is the list the adapter displays. To cancel, showCancellationDialog stores
 * the row position and booking id in fields, and cancelReservation reads and clears them when its
 * response arrives. A local broadcast receiver is registered in onResume and removed in onStop; it
 * refetches when a "pushNotification" broadcast carries refresh=true.
 */
package com.alrovik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.adapters.ReservationsAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.RequestCreator;
import com.alrovik.models.Reservation;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsFragment extends BaseFragment {

    /**
     * Filtered list backing the adapter. The same instance is handed to ReservationsAdapter, so it
     * is changed in place and each change must be followed by a notify call.
     */
    private ArrayList<Reservation> reservations = new ArrayList<>();
    private User loggedInUser;
    /**
     * Together with reason and bookingId, carries the pending cancellation from the dialog to
     * cancelReservation's callback; it is reset to -1 after a response.
     */
    private int position;
    private String reason;
    private String bookingId;
    private ReservationsAdapter reservationsAdapter;
    private ProgressBar pbLoading;
    private LottieAnimationView lodingView;
    private RecyclerView rvReservations;
    private LinearLayout llNoData;
    private TextView tvMessage;
    /**
     * Tab filter taken from the "status" argument; filterList recognises only "upcoming" and
     * "previous", case-insensitively.
     */
    private String reservationStatus;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Unfiltered bookings from the last successful fetch, kept so filterList can rebuild
     * reservations from them.
     */
    private ArrayList<Reservation> main_reservations = new ArrayList<>();

    public ReservationsFragment() {
    }

    /**
     * Passes the tab status through the arguments Bundle so it survives fragment recreation;
     * onViewCreated reads it back under the same "status" key.
     */
    public static ReservationsFragment getInstance(String status) {
        ReservationsFragment reservationsFragment = new ReservationsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        reservationsFragment.setArguments(bundle);
        return reservationsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reservations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The status is read before the first fetch because filterList depends on it when the
        // response arrives.
        if (getArguments() != null) {
            reservationStatus = getArguments().getString("status");
        }
        super.onViewCreated(view, savedInstanceState);

        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        fetchReservations();
        // The receiver is only created here; onResume registers it, so broadcasts sent before the
        // first resume are not received.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to false when missing, so a broadcast without refresh=true
                // does nothing.
                boolean shouldRefresh = intent.getBooleanExtra("refresh", false);
                if (shouldRefresh) {
                    fetchReservations();
                }
            }
        };
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        pbLoading = view.findViewById(R.id.pbLoading);
        lodingView = view.findViewById(R.id.lodingView);
        // KeyPath "**" matches every layer of the animation, and SRC_ATOP repaints each drawn
        // pixel in the primary colour while keeping its alpha.
        lodingView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });
        llNoData = view.findViewById(R.id.llNoData);
        tvMessage = view.findViewById(R.id.tvMessage);
        rvReservations = view.findViewById(R.id.rvReservations);
        // Row clicks open rebooking, and the second callback opens the cancel-reason dialog for
        // that row.
        reservationsAdapter = new ReservationsAdapter(getActivity(), reservations, (position, item) -> reservationClick(position, item), (position, item) -> showCancellationDialog(position, item));
        rvReservations.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvReservations.setAdapter(reservationsAdapter);
    }

    private void showCancellationDialog(int position, Object item) {
        // Stored in fields because the network callback in cancelReservation runs later and needs
        // both the booking to cancel and the row to remove.
        this.position = position;
        this.bookingId = ((Reservation) item).id;
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_reservation_cancel_reason_, null);

        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        EditText etReason = dialogView.findViewById(R.id.etReason);
        tvConfirm.setOnClickListener(view -> {
            // Confirm only proceeds with a non-empty reason. Otherwise the dialog stays open and
            // an inline error is shown on the field.
            if (!Validators.isNullOrEmpty(etReason.getText().toString())) {
                reason = etReason.getText().toString();
                cancelReservation();
                alertDialog.dismiss();
            } else {
                etReason.requestFocus();
                etReason.setError("Please enter cancellation reason");
            }
        });

        tvCancel.setOnClickListener(view -> alertDialog.dismiss());
        alertDialog.setView(dialogView);
        // Not cancelable, so the two buttons are the only way to close it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Takes a reason delivered as a dialog result and cancels the booking whose id is currently
     * stored in bookingId.
     */
    private DialogDismissListener reservationCancelReasonDialogDismissListener = result -> {
        reason = (String) result;
        cancelReservation();
    };

    /**
     * Reloads the list from the server after the make-reservation sheet is dismissed, so a new
     * booking appears.
     */
    private DialogDismissListener reservationBookListener = result -> fetchReservations();

    private void cancelReservation() {
        progressDialog.show();
        // The request carries the customer id, the action "CancelBooking", the section
        // "MyAccount", the stored booking id and the typed reason.
        ApiUtils.getAccount(new RequestCreator(String.valueOf(loggedInUser.customerId), "CancelBooking", "MyAccount", bookingId, reason)).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = myApp.checkErrorMessage(response);
                // A null result from checkErrorMessage is treated as success.
                if (errorMessage == null) {
                    ToastUtils.makeToast(getActivity(), "Booking cancelled successfully");
                    // Removes the row at the stored adapter position: cancelling the third row
                    // removes index 2 and animates only that row out, without a refetch.
                    // main_reservations still holds the booking until the next fetch.
                    reservations.remove(position);
                    reservationsAdapter.notifyItemRemoved(position);
                } else {
                    ToastUtils.makeToast(getActivity(), errorMessage);
                }
                progressDialog.dismiss();
                // Clearing the state after a response keeps a later cancellation from reusing this
                // position or booking id.
                reason = null;
                bookingId = null;
                position = -1;
            }

            @Override
            public void onError(ANError anError) {
                progressDialog.dismiss();
                anError.printStackTrace();
                // The no-internet notice appears only when there is no connection; other errors
                // are only printed.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    private void fetchReservations() {
        // getActivity() is checked because the fragment may be detached when a refresh arrives; in
        // that case the request still runs but no loader is shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                lodingView.setVisibility(View.VISIBLE);
                llNoData.setVisibility(View.GONE);
            });
        }
        ApiUtils.getReservations(String.valueOf(loggedInUser.customerId)).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Reservation>>() {
                        }.getType();
                        // Cleared before adding so each fetch replaces the bookings rather than
                        // appending to them.
                        main_reservations.clear();
                        // The bookings array is nested under "result", and Gson needs the
                        // TypeToken to know the element type of the generic list.
                        main_reservations.addAll(gson.fromJson(response.getJSONObject("result").getJSONArray("bookings").toString(), type));
                        filterList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                    }
                }
                // Runs after both the success path and the server-error path. After a server error
                // reservations keeps its previous content, so whether the empty message shows
                // depends on what was loaded before.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (reservations.size() == 0) {
                            llNoData.setVisibility(View.VISIBLE);
                            tvMessage.setText("Seems like you don't have any reservations yet.");
                        } else {
                            llNoData.setVisibility(View.GONE);
                        }
                        lodingView.setVisibility(View.GONE);
                    });
                }
            }

            @Override
            public void onError(ANError anError) {
                if (getActivity() != null) {
                    // On a network error both the loader and the empty-state panel are hidden,
                    // leaving whatever rows were already in the list.
                    getActivity().runOnUiThread(() -> {
                        lodingView.setVisibility(View.GONE);
                        llNoData.setVisibility(View.GONE);
                    });
                }
                anError.printStackTrace();
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Rebuilds the adapter's list from main_reservations. "upcoming" keeps only "pending" bookings
     * and "previous" keeps all others. For example, statuses pending, confirmed and cancelled give
     * one upcoming row and two previous rows. Any other tab value yields an empty list.
     */
    private void filterList() {
        reservations.clear();
        for (Reservation reservation : main_reservations) {
            if (reservationStatus.equalsIgnoreCase("upcoming")) {
                if (reservation.status.equalsIgnoreCase("pending")) {
                    reservations.add(reservation);
                }
            } else if (reservationStatus.equalsIgnoreCase("previous")) {
                if (!reservation.status.equalsIgnoreCase("pending")) {
                    reservations.add(reservation);
                }
            }
        }
        // The whole list was replaced, so the adapter is refreshed entirely rather than per item.
        reservationsAdapter.notifyDataSetChanged();
        if (reservations.size() == 0) {
            llNoData.setVisibility(View.VISIBLE);
        } else {
            llNoData.setVisibility(View.GONE);
        }
    }

    private void reservationClick(int position, Object item) {
        if (item instanceof Reservation) {
            // Without a logged-in user, the auth screen opens instead of the booking sheet.
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
            } else {
                MakeReservationBottomSheetFragment makeReservationBottomSheetFragment = MakeReservationBottomSheetFragment
                        .getInstance(((Reservation) item).restaurant.id);
                makeReservationBottomSheetFragment.show(getChildFragmentManager(), "make_reservation");
                // The listener set here triggers a refetch through reservationBookListener when
                // the sheet closes.
                makeReservationBottomSheetFragment.setDialogDismissListener(reservationBookListener);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && broadcastReceiver != null) {
            // Unregistering first keeps the receiver registered only once, even if onResume runs
            // again without an onStop in between.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(broadcastReceiver, new IntentFilter("pushNotification"));
        }
    }

    @Override
    public void onStop() {
        // Unregistering here stops broadcasts from triggering fetches while the fragment is
        // stopped; onResume registers the receiver again.
        if (getActivity() != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        super.onStop();
    }
}

/*
 * Collects a table reservation in an expanded bottom sheet and posts it to the server. The sheet
 * shows the logged-in user's contact details, lets the user pick a date, fetches that date's time
 * slots, and lets the user pick a slot in a child sheet. One shared Reservation object collects
 * the data: the date picker, the slot sheet, the change-details dialog and isValid each fill in
 * fields before bookATable sends it. Picking a date clears any chosen time and triggers
 * fetchTimeSlots. A successful booking calls the dismiss listener with null and closes the sheet.
 */
package com.alrovik.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.MenuVariantAdapter;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Reservation;
import com.alrovik.models.TimeSlot;
import com.alrovik.models.User;
import com.alrovik.models.Variant;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogDismissListener so ChangeReservationDetailsFragment can hand edited contact
 * details back through onDialogDismiss.
 */
public class MakeReservationBottomSheetFragment extends BottomSheetDialogFragment implements DialogDismissListener {

    private MyApp myApp = MyApp.getInstance();
    private ImageView ivItem, ivBasket, ivPlus, ivMinus;
    private TextView tvChange, tvEmail, tvName, tvPhone, tvReservationDate, tvReservationTime;
    private AlertDialog progressDialog;
    private ArrayList<Variant> variants = new ArrayList<>();
    private MenuVariantAdapter addOnAdapter;
    private Button btnConfirm;
    private LinearLayout llDate, llTime;
    private RadioGroup rgNumberOfPeople;
    private EditText etInstructions;
    private User loggedInCustomer;
    private Reservation reservation;
    private DatePickerDialog datepicker;
    private TimePickerDialog timePickerDialog;
    /**
     * Passed back into the slot sheet so the current choice appears selected; reset to null
     * whenever a new date is picked, because slots belong to one date.
     */
    private TimeSlot selectedTimeSlot;
    /**
     * Set from the arguments in onCreateView and sent as store_id and as resid; stays 0 when no
     * arguments were given.
     */
    private int rest_id = 0;
    /**
     * Raw "timeList" string from the server for the chosen date; null or empty means no slots are
     * loaded, which makes the time row open the date picker instead.
     */
    private String restaurantTimeSlots;
    /**
     * Set when the time row is tapped before slots exist; fetchTimeSlots checks it to reopen the
     * slot sheet by itself once the slots arrive.
     */
    private boolean moveNext = false;
    private DialogDismissListener dialogDismissListener;

    /**
     * Stores the restaurant id in the fragment arguments rather than a field, so it is still there
     * when the framework recreates the fragment.
     */
    public static MakeReservationBottomSheetFragment getInstance(int rest_id) {
        MakeReservationBottomSheetFragment fragment = new MakeReservationBottomSheetFragment();
        Bundle b = new Bundle();
        b.putInt("rest_id", rest_id);
        fragment.setArguments(b);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // The custom bottom-sheet style is applied only above API 21; older devices keep the
        // default dialog theme.
        if (Build.VERSION.SDK_INT > 21) {
            return R.style.BottomSheetDialogTheme;
        }
        return super.getTheme();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On show, the sheet is forced fully open so the whole form is visible without the user
        // dragging it up.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here, before onViewCreated runs, so rest_id is set before any request
        // that uses it.
        if (getArguments() != null) {
            rest_id = getArguments().getInt("rest_id");
        }
        return inflater.inflate(R.layout.fragment_make_reservation, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because setListeners and updateViews use the views and pickers
        // it assigns.
        initViews(view);
        setListeners();
        updateViews();
    }


    private void initViews(View view) {
        // A fresh Reservation is made each time the view is built, so values from an earlier view
        // are not kept.
        reservation = new Reservation();
        if (myApp.getMyPreferences().getLoggedInUser() != null)
            loggedInCustomer = myApp.getMyPreferences().getLoggedInUser();
        // One progress dialog is shared by the booking and slot requests; each request shows it
        // and dismisses it in both its success and error paths.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
        progressDialog.getWindow().setDimAmount(0.5f);
        tvChange = view.findViewById(R.id.tvChange);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvName = view.findViewById(R.id.tvName);
        tvPhone = view.findViewById(R.id.tvPhone);
        tvReservationDate = view.findViewById(R.id.tvReservationDate);
        tvReservationTime = view.findViewById(R.id.tvReservationTime);
        rgNumberOfPeople = view.findViewById(R.id.rgNumberOfPeople);
        etInstructions = view.findViewById(R.id.etInstructions);
        llDate = view.findViewById(R.id.llReservationDate);
        llTime = view.findViewById(R.id.llReservationTime);
        btnConfirm = view.findViewById(R.id.btnConfirm);

        // Both pickers start at the current date and time.
        final Calendar c = Calendar.getInstance();
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mMonth = c.get(Calendar.MONTH);
        int mYear = c.get(Calendar.YEAR);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);


        // Builds the date as dd-MM-yyyy with zero padding; the picker's month is zero-based, so
        // day 5 and month 2 give "05-03-" followed by the year. Clearing the time and slot here
        // stops a slot from another date from being booked.
        datepicker = new DatePickerDialog(getActivity(), (view1, year, month, dayOfMonth) -> {
            reservation.booking_date = String.format("%02d", dayOfMonth) + "-" + String.format("%02d", month + 1) + "-" + year;
            tvReservationDate.setText(reservation.booking_date);
            tvReservationTime.setText("");
            selectedTimeSlot = null;
            reservation.booking_time = null;
            fetchTimeSlots();
        }, mYear, mMonth, mDay);


        timePickerDialog = new TimePickerDialog(getActivity(), (view12, hourOfDay, minute) -> {

            reservation.booking_time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
            tvReservationTime.setText(reservation.booking_time);
        }, mHour, mMinute, false);
    }

    /**
     * If no user is stored, the fields stay blank and isValid will reject the booking until
     * details are entered through the change dialog.
     */
    private void updateViews() {
        if (loggedInCustomer != null) {
            tvName.setText(loggedInCustomer.firstName + " " + loggedInCustomer.lastName);
            tvEmail.setText(loggedInCustomer.email);
            tvPhone.setText(loggedInCustomer.customerPhone);
        }
    }

    private void setListeners() {


        // The bounds are recomputed on every tap, so the range always runs from the current moment
        // to four calendar months ahead.
        llDate.setOnClickListener(view -> {
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, 4);
            datepicker.getDatePicker().setMinDate(System.currentTimeMillis());
            datepicker.getDatePicker().setMaxDate(c.getTimeInMillis());
            datepicker.show();

        });

        // Opens the slot sheet only when slots for the chosen date are loaded; otherwise it goes
        // through the date picker first.
        llTime.setOnClickListener(view -> {
            if (!Validators.isNullOrEmpty(restaurantTimeSlots)) {
                ShowTimeSlotBottomSheetFragment fragment = ShowTimeSlotBottomSheetFragment.getInstance(restaurantTimeSlots, true, selectedTimeSlot);
                fragment.show(getChildFragmentManager(), "timeslots");
                // The returned object is cast to TimeSlot; its time value is what gets sent, and
                // its name is only what the user sees.
                fragment.setDialogDismissListener(o -> {
                    selectedTimeSlot = (TimeSlot) o;
                    reservation.booking_time = selectedTimeSlot.time;
                    tvReservationTime.setText(selectedTimeSlot.name);
                });
            } else {
                // No slots loaded yet: pick a date first, then reopen the time slots
                moveNext = true;
                llDate.performClick();
            }
        });

        btnConfirm.setOnClickListener(view -> {
            if (isValid()) {
                bookATable();
            }
        });

        // Copies the shown details into the reservation first so the change dialog opens with the
        // current values; edits come back through onDialogDismiss on this fragment.
        tvChange.setOnClickListener(view -> {
            reservation.booking_email = tvEmail.getText().toString();
            reservation.booking_phone = tvPhone.getText().toString();
            reservation.customer_name = tvName.getText().toString();
            ChangeReservationDetailsFragment fragment = ChangeReservationDetailsFragment.getInstance(reservation);
            fragment.show(getChildFragmentManager(), "change_details");
            fragment.setDialogDismissListener(this);
        });
    }

    /**
     * Checks run in order and stop at the first failure with a toast. The guest count and contact
     * fields are written into the reservation only while validating, so the request always carries
     * what is on screen at confirm time.
     */
    private boolean isValid() {

        if (Validators.isNullOrEmpty(reservation.booking_date)) {
            ToastUtils.makeToast(getActivity(), "Please select reservation date");
            return false;
        }
        if (Validators.isNullOrEmpty(reservation.booking_time)) {
            ToastUtils.makeToast(getActivity(), "Please select reservation time");
            return false;
        }
        if (Validators.isNullOrEmpty(tvName.getText().toString())) {
            ToastUtils.makeToast(getActivity(), "Please enter name");
            return false;
        }
        if (Validators.isNullOrEmpty(tvEmail.getText().toString())) {
            ToastUtils.makeToast(getActivity(), "Please enter email");
            return false;
        }
        if (Validators.isNullOrEmpty(tvPhone.getText().toString())) {
            ToastUtils.makeToast(getActivity(), "Please enter phone number");
            return false;
        }
        // Each radio button maps to a fixed count; the six-plus option is sent as "6".
        if (rgNumberOfPeople.getCheckedRadioButtonId() == R.id.rbOne) {
            reservation.guest_count = "1";
        }
        if (rgNumberOfPeople.getCheckedRadioButtonId() == R.id.rbTwo) {
            reservation.guest_count = "2";
        }
        if (rgNumberOfPeople.getCheckedRadioButtonId() == R.id.rbThree) {
            reservation.guest_count = "3";
        }
        if (rgNumberOfPeople.getCheckedRadioButtonId() == R.id.rbFour) {
            reservation.guest_count = "4";
        }
        if (rgNumberOfPeople.getCheckedRadioButtonId() == R.id.rbFive) {
            reservation.guest_count = "5";
        }
        if (rgNumberOfPeople.getCheckedRadioButtonId() == R.id.rbSixPlus) {
            reservation.guest_count = "6";
        }

        // Still empty on the first attempt if no guest button is checked, which blocks the
        // booking.
        if (Validators.isNullOrEmpty(reservation.guest_count)) {
            ToastUtils.makeToast(getActivity(), "Please select number of guests");
            return false;
        }
        reservation.customer_name = tvName.getText().toString();
        reservation.booking_email = tvEmail.getText().toString();
        reservation.booking_phone = tvPhone.getText().toString();
        reservation.booking_instruction = etInstructions.getText().toString();
        reservation.store_id = rest_id;
        reservation.customer_id = String.valueOf(loggedInCustomer.customerId);
        reservation.device_type = "ANDROID";
        return true;
    }


    /**
     * Shows the shared progress dialog, then posts the whole reservation through ApiUtils; the
     * result arrives asynchronously in one of the two callbacks.
     */
    private void bookATable() {
        getActivity().runOnUiThread(() -> {

            progressDialog.show();
        });
        ApiUtils.bookATable(reservation).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                // A null result from checkErrorMessage means the server reported success; any
                // other value is the message shown to the user.
                String errorResponse = myApp.checkErrorMessage(response);
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());

                if (errorResponse == null) {

                    try {
                        // Shows the server's own confirmation message; if "result" or "message" is
                        // missing, it still counts as a success and a fixed text is shown instead.
                        JSONObject jsonObject = response.getJSONObject("result");
                        ToastUtils.makeToast(getActivity(), jsonObject.getString("message"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                        ToastUtils.makeToast(getActivity(), "Booking Successful");
                    }
                    // The listener gets null, so callers only learn that a booking was made, not
                    // its details.
                    if (dialogDismissListener != null) {

                        dialogDismissListener.onDialogDismiss(null);
                    }
                    dismiss();


                } else {
                    ToastUtils.makeToast(getActivity(), errorResponse);
                }
            }

            @Override
            public void onError(ANError anError) {
                // A failed request keeps the sheet open so the user can retry; the no-internet
                // handler runs only when the device reports it has no connection.
                anError.printStackTrace();
                ToastUtils.makeToast(getActivity(), "Error during reserving table");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
                if (getActivity() != null && !CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());
            }
        });
    }


    /**
     * Posts the selected date and restaurant id with the "restaurantBookingTiming" action.
     * booking_date must already be set, which the date picker callback ensures before calling
     * this.
     */
    private void fetchTimeSlots() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());
        AndroidNetworking.post(ApiEndPoints.CHECKOUT)
                .addBodyParameter("action", "restaurantBookingTiming")
                .addBodyParameter("date", reservation.booking_date)
                .addBodyParameter("resid", String.valueOf(rest_id))
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }

                String errorResponse = myApp.checkErrorMessage(response);
                // On success the slots are stored, and if the user had tapped the time row first,
                // that click is replayed. It now finds slots and opens the sheet, and the flag is
                // cleared so later date changes do not pop the sheet.
                if (Validators.isNullOrEmpty(errorResponse)) {

                    try {
                        JSONObject jsonObject = response.getJSONObject("result");
                        restaurantTimeSlots = jsonObject.getString("timeList");
                        if (moveNext) {
                            llTime.performClick();
                            moveNext = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        restaurantTimeSlots = null;
                        reservation.booking_date = null;
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> tvReservationDate.setText(null));
                    }

                } else {
                    restaurantTimeSlots = null;
                    reservation.booking_date = null;
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> tvReservationDate.setText(null));
                    ToastUtils.makeToast(getActivity(), errorResponse);
                }
            }

            @Override
            public void onError(ANError anError) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
                // A network failure clears the loaded slots and the chosen date, the same as a
                // server error.
                restaurantTimeSlots = null;
                reservation.booking_date = null;
                tvReservationDate.setText(null);
                anError.printStackTrace();
            }
        });
    }

    /**
     * Only a Reservation result updates the shown details; isValid later copies these field values
     * into the reservation that is sent.
     */
    @Override
    public void onDialogDismiss(Object o) {
        if (o instanceof Reservation) {
            tvName.setText(((Reservation) o).customer_name);
            tvEmail.setText(((Reservation) o).booking_email);
            tvPhone.setText(((Reservation) o).booking_phone);
        }

    }

    /**
     * Closes the progress dialog along with the sheet so it does not stay on screen after the
     * sheet is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDismiss(dialog);
    }
}

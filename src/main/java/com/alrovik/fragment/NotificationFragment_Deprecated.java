/*
 * Displays and edits, for the logged-in user, which of three channels (push, SMS, email) deliver
 * each of seven notification events, and sends the choice to the account endpoint. Each event's
 * choice is held as one digit string from "0" to "7" in the user's customerDetails, where push
 * adds 1, SMS adds 2 and email adds 4. updateViews decodes those digits into seven rows of three
 * checkboxes, and getSettingsValues encodes the rows back into the same digits. Each channel also
 * has a master switch kept in step with its seven boxes by listeners, with a per-channel flag
 * telling the switch whether a change came from a box or from the user. Pressing the update button
 * encodes the boxes, posts them, and on success writes the new digits into the stored user and
 * finishes the host activity.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.alrovik.R;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.ToastUtils;

import org.json.JSONObject;

/**
 * setListner and updateViews read the widget fields directly, so they rely on initViews having
 * assigned every one of them before onViewCreated calls them.
 */
public class NotificationFragment_Deprecated extends BaseFragment {

    /**
     * Push checkbox per event: index n is the row that updateViews fills from the n-th
     * customerDetails field and getSettingsValues reads back, from order_place at 1 to
     * important_update at 7.
     */
    private CheckBox cbPush1, cbPush2, cbPush3, cbPush4, cbPush5, cbPush6, cbPush7;
    /**
     * Master push switch: turning it on checks all seven push boxes, and the box listeners turn it
     * on or off as the boxes change.
     */
    private SwitchCompat switchPush;

    /**
     * SMS boxes, indexed by event in the same order as the push boxes.
     */
    private CheckBox cbSms1, cbSms2, cbSms3, cbSms4, cbSms5, cbSms6, cbSms7;
    /**
     * Master SMS switch, bound to the seven SMS boxes the same way switchPush is bound to the push
     * boxes.
     */
    private SwitchCompat switchSms;

    /**
     * Email boxes, indexed by event in the same order as the push boxes.
     */
    private CheckBox cbEmail1, cbEmail2, cbEmail3, cbEmail4, cbEmail5, cbEmail6, cbEmail7;
    /**
     * Master email switch, bound to the seven email boxes.
     */
    private SwitchCompat switchEmail;

    private Button btnUpdate;
    /**
     * Read from preferences once, when the fragment object is built, not on each view creation.
     * The success callback changes this same object and saves it back, so it is both the source
     * for updateViews and the record of the last successful update.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * Encoded digits for the seven events, filled by getSettingsValues at each button press, sent
     * as request parameters, and read again in the success callback when copying into
     * customerDetails.
     */
    String order_place, order_accept, order_reject, order_delivered, book_table, book_status, important_update;
    /**
     * A box listener sets its channel's flag to true just before it changes that channel's switch,
     * so the switch listener can tell such a change from a user toggle. Each switch listener
     * clears its own flag at its end.
     */
    private boolean pushManual = false, smsManual = false, emailManual = false;

    /**
     * Factory taking no arguments: nothing is put in a Bundle, so all shown state comes from the
     * stored user.
     */
    public static NotificationFragment_Deprecated getInstance() {
        return new NotificationFragment_Deprecated();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_notification_deprecated, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached before updateViews applies the saved digits, so checking boxes
        // there fires them. When all seven boxes of a channel end up checked, the box listener
        // turns that channel's switch on, so the switches start in step with the loaded state.
        // Swapping these two calls would leave each switch at its layout default.
        setListner();
        updateViews();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // The dialog is created once here, then shown by updateSettings and dismissed by its
        // response and error callbacks.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Updating...");

        //push notification checkboxes
        cbPush1 = rootView.findViewById(R.id.cbPushPlaced);
        cbPush2 = rootView.findViewById(R.id.cbPushAccepted);
        cbPush3 = rootView.findViewById(R.id.cbPushRejected);
        cbPush4 = rootView.findViewById(R.id.cbPushDelivered);
        cbPush5 = rootView.findViewById(R.id.cbPushBooked);
        cbPush6 = rootView.findViewById(R.id.cbPushReservation);
        cbPush7 = rootView.findViewById(R.id.cbPushUpdate);
        // Each switch pairs with the seven boxes of its channel above; the binding between them is
        // set up in the switch...Listner methods.
        switchPush = rootView.findViewById(R.id.switchPush);

        //sms notification checkbox
        cbSms1 = rootView.findViewById(R.id.cbSmsPlaced);
        cbSms2 = rootView.findViewById(R.id.cbSmsAccepted);
        cbSms3 = rootView.findViewById(R.id.cbSmsRejected);
        cbSms4 = rootView.findViewById(R.id.cbSmsDeliverd);
        cbSms5 = rootView.findViewById(R.id.cbSmsBooked);
        cbSms6 = rootView.findViewById(R.id.cbSmsResevration);
        cbSms7 = rootView.findViewById(R.id.cbSmsUpdate);
        switchSms = rootView.findViewById(R.id.switchSms);

        //email notification checkbox
        cbEmail1 = rootView.findViewById(R.id.cbEmailplaced);
        cbEmail2 = rootView.findViewById(R.id.cbEmailAccepted);
        cbEmail3 = rootView.findViewById(R.id.cbEmailRejected);
        cbEmail4 = rootView.findViewById(R.id.cbEmailDelivered);
        cbEmail5 = rootView.findViewById(R.id.cbEmailBooked);
        cbEmail6 = rootView.findViewById(R.id.cbEmailReservation);
        cbEmail7 = rootView.findViewById(R.id.cbEmailUpdate);
        switchEmail = rootView.findViewById(R.id.switchEmail);

        btnUpdate = rootView.findViewById(R.id.btnUpdate);

    }

    /**
     * Decodes each customerDetails digit into its row of three boxes: push is bit 1, SMS bit 2,
     * email bit 4, so "5" = 1 + 4 checks push and email and clears SMS. A value outside "0" to "7"
     * matches no case and leaves that row as it was. A null field would make the String switch
     * throw NullPointerException, so all seven fields must be set.
     */
    private void updateViews() {

        // order_place drives row 1: cbPush1, cbSms1 and cbEmail1.
        switch (loggedInUser.customerDetails.order_place) {
            // No channel for this event, so all three boxes are cleared.
            case "0": {
                cbPush1.setChecked(false);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(false);
                break;
            }
            // Bit 1 only: push on, the other two off.
            case "1": {
                cbPush1.setChecked(true);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(false);
                break;
            }
            // Bit 2 only: SMS on.
            case "2": {
                cbPush1.setChecked(false);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(false);
                break;
            }
            // "3" = 1 + 2: push and SMS on, email off.
            case "3": {
                cbPush1.setChecked(true);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(false);
                break;
            }
            // Bit 4 only: email on.
            case "4": {
                cbPush1.setChecked(false);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(true);
                break;
            }
            // "5" = 1 + 4: push and email on, SMS off.
            case "5": {
                cbPush1.setChecked(true);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(true);
                break;
            }
            // "6" = 2 + 4: SMS and email on, push off.
            case "6": {
                cbPush1.setChecked(false);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(true);
                break;
            }
            // "7" = 1 + 2 + 4: every channel on.
            case "7": {
                cbPush1.setChecked(true);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(true);
                break;
            }
        }

        // Row 2 from order_accept, same bit layout; e.g. "3" checks cbPush2 and cbSms2 and clears
        // cbEmail2.
        switch (loggedInUser.customerDetails.order_accept) {
            case "0": {
                cbPush2.setChecked(false);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(false);
                break;
            }
            case "1": {
                cbPush2.setChecked(true);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(false);
                break;
            }
            case "2": {
                cbPush2.setChecked(false);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(false);
                break;
            }
            case "3": {
                cbPush2.setChecked(true);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(false);
                break;
            }
            case "4": {
                cbPush2.setChecked(false);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(true);
                break;
            }
            case "5": {
                cbPush2.setChecked(true);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(true);
                break;
            }
            case "6": {
                cbPush2.setChecked(false);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(true);
                break;
            }
            case "7": {
                cbPush2.setChecked(true);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(true);
                break;
            }
        }

        // Row 3 from order_reject; e.g. "6" = 2 + 4 leaves cbPush3 off and checks cbSms3 and
        // cbEmail3.
        switch (loggedInUser.customerDetails.order_reject) {
            case "0": {
                cbPush3.setChecked(false);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(false);
                break;
            }
            case "1": {
                cbPush3.setChecked(true);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(false);
                break;
            }
            case "2": {
                cbPush3.setChecked(false);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(false);
                break;
            }
            case "3": {
                cbPush3.setChecked(true);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(false);
                break;
            }
            case "4": {
                cbPush3.setChecked(false);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(true);
                break;
            }
            case "5": {
                cbPush3.setChecked(true);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(true);
                break;
            }
            case "6": {
                cbPush3.setChecked(false);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(true);
                break;
            }
            case "7": {
                cbPush3.setChecked(true);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(true);
                break;
            }
        }

        // Row 4 from order_delivered; e.g. "4" checks only cbEmail4.
        switch (loggedInUser.customerDetails.order_delivered) {
            case "0": {
                cbPush4.setChecked(false);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(false);
                break;
            }
            case "1": {
                cbPush4.setChecked(true);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(false);
                break;
            }
            case "2": {
                cbPush4.setChecked(false);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(false);
                break;
            }
            case "3": {
                cbPush4.setChecked(true);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(false);
                break;
            }
            case "4": {
                cbPush4.setChecked(false);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(true);
                break;
            }
            case "5": {
                cbPush4.setChecked(true);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(true);
                break;
            }
            case "6": {
                cbPush4.setChecked(false);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(true);
                break;
            }
            case "7": {
                cbPush4.setChecked(true);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(true);
                break;
            }
        }

        // Row 5 from book_table; e.g. "1" checks only cbPush5.
        switch (loggedInUser.customerDetails.book_table) {
            case "0": {
                cbPush5.setChecked(false);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(false);
                break;
            }
            case "1": {
                cbPush5.setChecked(true);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(false);
                break;
            }
            case "2": {
                cbPush5.setChecked(false);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(false);
                break;
            }
            case "3": {
                cbPush5.setChecked(true);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(false);
                break;
            }
            case "4": {
                cbPush5.setChecked(false);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(true);
                break;
            }
            case "5": {
                cbPush5.setChecked(true);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(true);
                break;
            }
            case "6": {
                cbPush5.setChecked(false);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(true);
                break;
            }
            case "7": {
                cbPush5.setChecked(true);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(true);
                break;
            }
        }

        // Row 6 from book_status; e.g. "2" checks only cbSms6.
        switch (loggedInUser.customerDetails.book_status) {
            case "0": {
                cbPush6.setChecked(false);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(false);
                break;
            }
            case "1": {
                cbPush6.setChecked(true);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(false);
                break;
            }
            case "2": {
                cbPush6.setChecked(false);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(false);
                break;
            }
            case "3": {
                cbPush6.setChecked(true);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(false);
                break;
            }
            case "4": {
                cbPush6.setChecked(false);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(true);
                break;
            }
            case "5": {
                cbPush6.setChecked(true);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(true);
                break;
            }
            case "6": {
                cbPush6.setChecked(false);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(true);
                break;
            }
            case "7": {
                cbPush6.setChecked(true);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(true);
                break;
            }
        }

        // Row 7 from important_update. Because the listeners are already attached, checking the
        // last missing box of a channel here turns that channel's switch on; e.g. six push digits
        // with bit 1 set plus "7" here leaves switchPush on.
        switch (loggedInUser.customerDetails.important_update) {
            case "0": {
                cbPush7.setChecked(false);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(false);
                break;
            }
            case "1": {
                cbPush7.setChecked(true);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(false);
                break;
            }
            case "2": {
                cbPush7.setChecked(false);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(false);
                break;
            }
            case "3": {
                cbPush7.setChecked(true);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(false);
                break;
            }
            case "4": {
                cbPush7.setChecked(false);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(true);
                break;
            }
            case "5": {
                cbPush7.setChecked(true);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(true);
                break;
            }
            case "6": {
                cbPush7.setChecked(false);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(true);
                break;
            }
            case "7": {
                cbPush7.setChecked(true);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(true);
                break;
            }
        }
    }

    /**
     * Attaches the three channel bindings and the update action; it must run after initViews has
     * assigned the widgets, and before updateViews so that loading fires the box listeners.
     */
    private void setListner() {
        switchPushListner();

        switchSmsListner();

        switchEmailListner();

        // The button only triggers updateSettings; the boxes are encoded inside it, at press time.
        btnUpdate.setOnClickListener(view -> updateSettings());
    }

    /**
     * Keeps switchEmail in step with the seven email boxes in both directions. Each box listener
     * tests whether all seven are now on: if so it turns the switch on, otherwise it turns the
     * switch off only when it is on. In both cases it sets emailManual first so the switch
     * listener knows the change came from a box.
     */
    private void switchEmailListner() {
        cbEmail1.setOnCheckedChangeListener((compoundButton, b) -> {
            // Reads the current state of all seven boxes rather than the changed one, so the same
            // test gives the same answer whichever box fired.
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                // Reached when a box is off while the switch is on. E.g. with all seven on,
                // clearing cbEmail3 lands here and turns the switch off with emailManual set, so
                // the other six stay checked.
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        // The remaining six box listeners repeat the same test word for word; a change to the rule
        // has to be made in all seven to keep the rows alike.
        cbEmail2.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        cbEmail3.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        cbEmail4.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        cbEmail5.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        cbEmail6.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        cbEmail7.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });
        // Switch listener: on checks every email box; off clears all seven only when emailManual
        // is false, that is when the user flipped the switch rather than a box listener turning it
        // off.
        switchEmail.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                cbEmail1.setChecked(true);
                cbEmail2.setChecked(true);
                cbEmail3.setChecked(true);
                cbEmail4.setChecked(true);
                cbEmail5.setChecked(true);
                cbEmail6.setChecked(true);
                cbEmail7.setChecked(true);
            } else if (!emailManual) {
                // Without the emailManual check, clearing one box would turn the switch off, and
                // this branch would then clear the other six as well.
                cbEmail1.setChecked(false);
                cbEmail2.setChecked(false);
                cbEmail3.setChecked(false);
                cbEmail4.setChecked(false);
                cbEmail5.setChecked(false);
                cbEmail6.setChecked(false);
                cbEmail7.setChecked(false);
            }
            // Reset on every switch change, so the next user toggle to off clears all boxes again.
            emailManual = false;
        });
    }

    /**
     * Same two-way binding as for email, applied to the seven push boxes, switchPush and
     * pushManual.
     */
    private void switchPushListner() {
        cbPush1.setOnCheckedChangeListener((compoundButton, b) -> {
            // Example: with six push boxes on, checking cbPush4 makes this true, so switchPush is
            // turned on with pushManual set; its listener then checks boxes that are already on
            // and clears the flag.
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                // E.g. unchecking cbPush2 while switchPush is on turns only the switch off;
                // pushManual stops its listener from clearing the other six.
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        cbPush2.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        cbPush3.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        cbPush4.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        cbPush5.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        cbPush6.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        cbPush7.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });
        // Turning switchPush on checks all seven. Each newly checked box fires its own listener
        // above, which may flip the switch while this runs, but after the seventh box all seven
        // are on and the switch is on.
        switchPush.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                cbPush1.setChecked(true);
                cbPush2.setChecked(true);
                cbPush3.setChecked(true);
                cbPush4.setChecked(true);
                cbPush5.setChecked(true);
                cbPush6.setChecked(true);
                cbPush7.setChecked(true);
            } else if (!pushManual) {
                // User toggle to off: every push box is cleared, which through the box listeners
                // leaves the switch off.
                cbPush1.setChecked(false);
                cbPush2.setChecked(false);
                cbPush3.setChecked(false);
                cbPush4.setChecked(false);
                cbPush5.setChecked(false);
                cbPush6.setChecked(false);
                cbPush7.setChecked(false);
            }
            pushManual = false;
        });
    }

    /**
     * Same two-way binding for the seven SMS boxes, switchSms and smsManual.
     */
    private void switchSmsListner() {
        cbSms1.setOnCheckedChangeListener((compoundButton, b) -> {
            // Example: cbSms7 checked as the last missing SMS box turns switchSms on, with
            // smsManual set so its listener does not treat it as a user toggle.
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                // Clearing any one SMS box while the switch is on lands here; only the switch goes
                // off, because smsManual tells its listener to keep the other boxes.
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        cbSms2.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        cbSms3.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        cbSms4.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        cbSms5.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        cbSms6.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        cbSms7.setOnCheckedChangeListener((compoundButton, b) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });
        // On checks all SMS boxes; off clears them only on a user toggle, when smsManual is false.
        switchSms.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                cbSms1.setChecked(true);
                cbSms2.setChecked(true);
                cbSms3.setChecked(true);
                cbSms4.setChecked(true);
                cbSms5.setChecked(true);
                cbSms6.setChecked(true);
                cbSms7.setChecked(true);
            } else if (!smsManual) {
                cbSms1.setChecked(false);
                cbSms2.setChecked(false);
                cbSms3.setChecked(false);
                cbSms4.setChecked(false);
                cbSms5.setChecked(false);
                cbSms6.setChecked(false);
                cbSms7.setChecked(false);
            }
            smsManual = false;
        });
    }

    /**
     * Sends the seven encoded digits for this customer to the account endpoint as form body
     * parameters and handles the JSON reply. The progress dialog is shown through runOnUiThread,
     * and both the response and error paths dismiss it the same way.
     */
    private void updateSettings() {
        // getActivity() returns null once the fragment is detached, so the UI calls are guarded.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }

        // Must run before the request is built: the addBodyParameter calls read the digit fields
        // as the builder chain runs, so leaving this out would send null or the values from an
        // earlier press.
        getSettingsValues();

        // page and action select the operation on the shared account endpoint; customer_id comes
        // from the stored user.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("page", "ProfileStatusUpdate")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("order_place", order_place)
                .addBodyParameter("order_accept", order_accept)
                .addBodyParameter("order_reject", order_reject)
                .addBodyParameter("order_delivered", order_delivered)
                .addBodyParameter("book_table", book_table)
                .addBodyParameter("book_status", book_status)
                .addBodyParameter("important_update", important_update)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null result means success; any other value is taken as the message
                        // shown to the user.
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        if (errorMessage == null) {
                            ToastUtils.makeToast(getActivity(), "Notification settings updated successfully");
                            // Only a successful reply updates the local user, so a rejected or
                            // failed request leaves the stored digits, and what updateViews will
                            // show next time, unchanged.
                            loggedInUser.customerDetails.order_place = order_place;
                            loggedInUser.customerDetails.order_accept = order_accept;
                            loggedInUser.customerDetails.order_reject = order_reject;
                            loggedInUser.customerDetails.order_delivered = order_delivered;
                            loggedInUser.customerDetails.book_table = book_table;
                            loggedInUser.customerDetails.book_status = book_status;
                            loggedInUser.customerDetails.important_update = important_update;
                            // Saves the changed user through the same preferences object it was
                            // first read from.
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                            if (getActivity() != null) {
                                // Closes the screen after a successful save; on an error reply the
                                // screen stays open with the boxes as the user left them.
                                getActivity().finish();
                            }
                        } else {
                            // The screen stays open so the user can press update again with the
                            // same boxes.
                            ToastUtils.makeToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Request failures arrive here; nothing is written to the stored user and
                        // the boxes keep their current state.
                        anError.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        ToastUtils.makeToast(getActivity(), "Something went wrong!!");
                    }
                });
    }

    /**
     * Encodes each row of three boxes into one digit, the inverse of updateViews: push counts 1,
     * SMS 2, email 4, summed. The all-on case is tested first, and all seven non-zero combinations
     * are listed, so the final else of each row is reached only when all three boxes are off,
     * which gives "0".
     */
    private void getSettingsValues() {
        // Example: push on, SMS off, email on fails the first four tests and matches the fifth,
        // giving "5" = 1 + 4.
        if (cbPush1.isChecked() && cbSms1.isChecked() && cbEmail1.isChecked()) {
            order_place = "7";
        } else if (cbPush1.isChecked() && !cbSms1.isChecked() && !cbEmail1.isChecked()) {
            order_place = "1";
        } else if (!cbPush1.isChecked() && cbSms1.isChecked() && !cbEmail1.isChecked()) {
            order_place = "2";
        } else if (cbPush1.isChecked() && cbSms1.isChecked() && !cbEmail1.isChecked()) {
            order_place = "3";
        } else if (!cbPush1.isChecked() && !cbSms1.isChecked() && cbEmail1.isChecked()) {
            order_place = "4";
        } else if (cbPush1.isChecked() && !cbSms1.isChecked() && cbEmail1.isChecked()) {
            order_place = "5";
        } else if (!cbPush1.isChecked() && cbSms1.isChecked() && cbEmail1.isChecked()) {
            order_place = "6";
        } else {
            order_place = "0";
        }

        // Row 2; e.g. only cbSms2 checked matches the third test and gives "2".
        if (cbPush2.isChecked() && cbSms2.isChecked() && cbEmail2.isChecked()) {
            order_accept = "7";
        } else if (cbPush2.isChecked() && !cbSms2.isChecked() && !cbEmail2.isChecked()) {
            order_accept = "1";
        } else if (!cbPush2.isChecked() && cbSms2.isChecked() && !cbEmail2.isChecked()) {
            order_accept = "2";
        } else if (cbPush2.isChecked() && cbSms2.isChecked() && !cbEmail2.isChecked()) {
            order_accept = "3";
        } else if (!cbPush2.isChecked() && !cbSms2.isChecked() && cbEmail2.isChecked()) {
            order_accept = "4";
        } else if (cbPush2.isChecked() && !cbSms2.isChecked() && cbEmail2.isChecked()) {
            order_accept = "5";
        } else if (!cbPush2.isChecked() && cbSms2.isChecked() && cbEmail2.isChecked()) {
            order_accept = "6";
        } else {
            order_accept = "0";
        }

        // Row 3; push and SMS checked with email off gives "3".
        if (cbPush3.isChecked() && cbSms3.isChecked() && cbEmail3.isChecked()) {
            order_reject = "7";
        } else if (cbPush3.isChecked() && !cbSms3.isChecked() && !cbEmail3.isChecked()) {
            order_reject = "1";
        } else if (!cbPush3.isChecked() && cbSms3.isChecked() && !cbEmail3.isChecked()) {
            order_reject = "2";
        } else if (cbPush3.isChecked() && cbSms3.isChecked() && !cbEmail3.isChecked()) {
            order_reject = "3";
        } else if (!cbPush3.isChecked() && !cbSms3.isChecked() && cbEmail3.isChecked()) {
            order_reject = "4";
        } else if (cbPush3.isChecked() && !cbSms3.isChecked() && cbEmail3.isChecked()) {
            order_reject = "5";
        } else if (!cbPush3.isChecked() && cbSms3.isChecked() && cbEmail3.isChecked()) {
            order_reject = "6";
        } else {
            order_reject = "0";
        }

        // Row 4; only cbEmail4 checked gives "4".
        if (cbPush4.isChecked() && cbSms4.isChecked() && cbEmail4.isChecked()) {
            order_delivered = "7";
        } else if (cbPush4.isChecked() && !cbSms4.isChecked() && !cbEmail4.isChecked()) {
            order_delivered = "1";
        } else if (!cbPush4.isChecked() && cbSms4.isChecked() && !cbEmail4.isChecked()) {
            order_delivered = "2";
        } else if (cbPush4.isChecked() && cbSms4.isChecked() && !cbEmail4.isChecked()) {
            order_delivered = "3";
        } else if (!cbPush4.isChecked() && !cbSms4.isChecked() && cbEmail4.isChecked()) {
            order_delivered = "4";
        } else if (cbPush4.isChecked() && !cbSms4.isChecked() && cbEmail4.isChecked()) {
            order_delivered = "5";
        } else if (!cbPush4.isChecked() && cbSms4.isChecked() && cbEmail4.isChecked()) {
            order_delivered = "6";
        } else {
            order_delivered = "0";
        }

        // Row 5; SMS and email checked with push off gives "6" = 2 + 4.
        if (cbPush5.isChecked() && cbSms5.isChecked() && cbEmail5.isChecked()) {
            book_table = "7";
        } else if (cbPush5.isChecked() && !cbSms5.isChecked() && !cbEmail5.isChecked()) {
            book_table = "1";
        } else if (!cbPush5.isChecked() && cbSms5.isChecked() && !cbEmail5.isChecked()) {
            book_table = "2";
        } else if (cbPush5.isChecked() && cbSms5.isChecked() && !cbEmail5.isChecked()) {
            book_table = "3";
        } else if (!cbPush5.isChecked() && !cbSms5.isChecked() && cbEmail5.isChecked()) {
            book_table = "4";
        } else if (cbPush5.isChecked() && !cbSms5.isChecked() && cbEmail5.isChecked()) {
            book_table = "5";
        } else if (!cbPush5.isChecked() && cbSms5.isChecked() && cbEmail5.isChecked()) {
            book_table = "6";
        } else {
            book_table = "0";
        }

        // Row 6; all three checked matches the first test and gives "7".
        if (cbPush6.isChecked() && cbSms6.isChecked() && cbEmail6.isChecked()) {
            book_status = "7";
        } else if (cbPush6.isChecked() && !cbSms6.isChecked() && !cbEmail6.isChecked()) {
            book_status = "1";
        } else if (!cbPush6.isChecked() && cbSms6.isChecked() && !cbEmail6.isChecked()) {
            book_status = "2";
        } else if (cbPush6.isChecked() && cbSms6.isChecked() && !cbEmail6.isChecked()) {
            book_status = "3";
        } else if (!cbPush6.isChecked() && !cbSms6.isChecked() && cbEmail6.isChecked()) {
            book_status = "4";
        } else if (cbPush6.isChecked() && !cbSms6.isChecked() && cbEmail6.isChecked()) {
            book_status = "5";
        } else if (!cbPush6.isChecked() && cbSms6.isChecked() && cbEmail6.isChecked()) {
            book_status = "6";
        } else {
            book_status = "0";
        }

        // Row 7; with no box checked every test fails and the else gives "0".
        if (cbPush7.isChecked() && cbSms7.isChecked() && cbEmail7.isChecked()) {
            important_update = "7";
        } else if (cbPush7.isChecked() && !cbSms7.isChecked() && !cbEmail7.isChecked()) {
            important_update = "1";
        } else if (!cbPush7.isChecked() && cbSms7.isChecked() && !cbEmail7.isChecked()) {
            important_update = "2";
        } else if (cbPush7.isChecked() && cbSms7.isChecked() && !cbEmail7.isChecked()) {
            important_update = "3";
        } else if (!cbPush7.isChecked() && !cbSms7.isChecked() && cbEmail7.isChecked()) {
            important_update = "4";
        } else if (cbPush7.isChecked() && !cbSms7.isChecked() && cbEmail7.isChecked()) {
            important_update = "5";
        } else if (!cbPush7.isChecked() && cbSms7.isChecked() && cbEmail7.isChecked()) {
            important_update = "6";
        } else {
            important_update = "0";
        }
    }
}

/*
 * Shows a grid of check boxes, seven rows by three columns (push, SMS, email), loads it from the
 * stored logged-in user, and posts the edited choices back to the account endpoint. updateViews
 * decodes each row's stored string into three boxes, and getSettingsValues encodes each row back
 * into a string in the same 0 to 7 scheme. One master switch per column stays in step with its
 * boxes: turning it on checks all seven, and turning it off by hand clears them. The pushManual,
 * smsManual and emailManual flags let box changes move the switch without the switch then clearing
 * the column. onViewCreated attaches listeners before filling the boxes, and a successful update
 * copies the encoded strings into the shared user object, saves it to preferences and finishes the
 * host activity.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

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

public class EmailNotificationFragment extends BaseFragment {

    /**
     * Read once, when the fragment object is constructed and before any view exists. updateViews
     * decodes from this object, and the success callback in updateSettings writes the new strings
     * into this same object before saving it.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * Push column, one box per row; bit value 1 in every setting string.
     */
    private CheckBox cbPush1, cbPush2, cbPush3, cbPush4, cbPush5, cbPush6, cbPush7;
    /**
     * SMS column, same row order as the push boxes; bit value 2 in every setting string.
     */
    private CheckBox cbSms1, cbSms2, cbSms3, cbSms4, cbSms5, cbSms6, cbSms7;
    /**
     * Email column, same row order; bit value 4 in every setting string.
     */
    private CheckBox cbEmail1, cbEmail2, cbEmail3, cbEmail4, cbEmail5, cbEmail6, cbEmail7;
    /**
     * Master switches, one per column; their listeners check or clear all seven boxes of that
     * column.
     */
    private SwitchCompat switchPush, switchSms, switchEmail;
    /**
     * Raised by a push box listener just before it changes switchPush itself, so the switch
     * listener can tell that change from a direct toggle and leave the boxes alone; the switch
     * listener lowers it again at the end of each call.
     */
    private boolean pushManual = false;
    /**
     * Same role as pushManual, for switchSms and the SMS boxes.
     */
    private boolean smsManual = false;
    /**
     * Same role as pushManual, for switchEmail and the email boxes.
     */
    private boolean emailManual = false;
    /**
     * Sends the current grid through updateSettings; its click listener is attached in setListner.
     */
    private Button btnUpdate;
    /**
     * Encoded values for the seven settings, filled by getSettingsValues just before the request.
     * The response callback reads these fields again when it copies them into the user, rather
     * than keeping the values that were sent.
     */
    String order_place, order_accept, order_reject, order_delivered,
            book_table, book_status, important_update;


    /**
     * Public no-argument constructor, which Android needs to re-create a fragment; it adds
     * nothing, though the field initializer above still reads the logged-in user at this point.
     */
    public EmailNotificationFragment() {
    }

    /**
     * Returns a fresh instance with no arguments bundle, so every call reads the logged-in user
     * anew.
     */
    public static EmailNotificationFragment getInstance() {
        return new EmailNotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_email_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The widgets used below are bound in initViews; setListner dereferences every box and
        // switch, so that binding has to be done before this point.
        super.onViewCreated(view, savedInstanceState);
        // Listeners go on before the boxes are filled, so every setChecked call in updateViews
        // fires them. When a column loads fully checked, the listener of the box that completes it
        // turns that column's switch on, which is how the switches come to reflect the saved
        // state.
        setListner();
        updateViews();
    }

    @Override
    protected void initViews(View view) {
        // Base setup runs first; every widget bound below is dereferenced later without null
        // checks, so each id has to exist in the layout.
        super.initViews(view);

        // Built here but only shown and dismissed around the network call in updateSettings.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Updating...");
        // The row order below is shared by all three columns, by updateViews and by
        // getSettingsValues: 1 placed, 2 accepted, 3 rejected, 4 delivered, 5 booked, 6
        // reservation, 7 update.
        cbPush1 = view.findViewById(R.id.cbPushPlaced);
        cbPush2 = view.findViewById(R.id.cbPushAccepted);
        cbPush3 = view.findViewById(R.id.cbPushRejected);
        cbPush4 = view.findViewById(R.id.cbPushDelivered);
        cbPush5 = view.findViewById(R.id.cbPushBooked);
        cbPush6 = view.findViewById(R.id.cbPushReservation);
        cbPush7 = view.findViewById(R.id.cbPushUpdate);

        // The switch for the push column is bound between the push and SMS boxes; its listener is
        // set in switchPushListner.
        switchPush = view.findViewById(R.id.switchPush);

        cbSms1 = view.findViewById(R.id.cbSmsPlaced);
        cbSms2 = view.findViewById(R.id.cbSmsAccepted);
        cbSms3 = view.findViewById(R.id.cbSmsRejected);
        cbSms4 = view.findViewById(R.id.cbSmsDeliverd);
        cbSms5 = view.findViewById(R.id.cbSmsBooked);
        cbSms6 = view.findViewById(R.id.cbSmsResevration);
        cbSms7 = view.findViewById(R.id.cbSmsUpdate);

        switchSms = view.findViewById(R.id.switchSms);

        cbEmail1 = view.findViewById(R.id.cbEmailplaced);
        cbEmail2 = view.findViewById(R.id.cbEmailAccepted);
        cbEmail3 = view.findViewById(R.id.cbEmailRejected);
        cbEmail4 = view.findViewById(R.id.cbEmailDelivered);
        cbEmail5 = view.findViewById(R.id.cbEmailBooked);
        cbEmail6 = view.findViewById(R.id.cbEmailReservation);
        cbEmail7 = view.findViewById(R.id.cbEmailUpdate);

        switchEmail = view.findViewById(R.id.switchEmail);

        // The update button is the only control here that starts a network call.
        btnUpdate = view.findViewById(R.id.btnUpdate);

    }

    // Each setting value is a bitmask: 1 = push, 2 = SMS, 4 = email
    private void updateViews() {
        // Each switch below decodes one stored string into one row of three boxes. Example: "5" is
        // 1 + 4, so push and email are checked and SMS is cleared; "6" is 2 + 4, so SMS and email.
        // A string outside "0" to "7" matches no case and leaves that row as it was.
        switch (loggedInUser.customerDetails.order_place) {
            // No bits set, so all three channels are off for this row.
            case "0":
                cbPush1.setChecked(false);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(false);
                break;

            // Bit 1 alone: only push.
            case "1":
                cbPush1.setChecked(true);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(false);
                break;

            // Bit 2 alone: only SMS.
            case "2":
                cbPush1.setChecked(false);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(false);
                break;

            // 1 + 2: push and SMS, no email.
            case "3":
                cbPush1.setChecked(true);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(false);
                break;

            // Bit 4 alone: only email.
            case "4":
                cbPush1.setChecked(false);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(true);
                break;

            // 1 + 4: push and email.
            case "5":
                cbPush1.setChecked(true);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(true);
                break;

            // 2 + 4: SMS and email.
            case "6":
                cbPush1.setChecked(false);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(true);
                break;

            // 1 + 2 + 4: every channel on.
            case "7":
                cbPush1.setChecked(true);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(true);
                break;
        }

        // Row 2 uses the same decoding as row 1, driven by order_accept and the second box of each
        // column.
        switch (loggedInUser.customerDetails.order_accept) {
            case "0":
                cbPush2.setChecked(false);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(false);
                break;

            case "1":
                cbPush2.setChecked(true);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(false);
                break;

            case "2":
                cbPush2.setChecked(false);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(false);
                break;

            case "3":
                cbPush2.setChecked(true);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(false);
                break;

            case "4":
                cbPush2.setChecked(false);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(true);
                break;

            case "5":
                cbPush2.setChecked(true);
                cbSms2.setChecked(false);
                cbEmail2.setChecked(true);
                break;

            case "6":
                cbPush2.setChecked(false);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(true);
                break;

            case "7":
                cbPush2.setChecked(true);
                cbSms2.setChecked(true);
                cbEmail2.setChecked(true);
                break;
        }

        // Row 3, driven by order_reject.
        switch (loggedInUser.customerDetails.order_reject) {
            case "0":
                cbPush3.setChecked(false);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(false);
                break;

            case "1":
                cbPush3.setChecked(true);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(false);
                break;

            case "2":
                cbPush3.setChecked(false);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(false);
                break;

            case "3":
                cbPush3.setChecked(true);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(false);
                break;

            case "4":
                cbPush3.setChecked(false);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(true);
                break;

            case "5":
                cbPush3.setChecked(true);
                cbSms3.setChecked(false);
                cbEmail3.setChecked(true);
                break;

            case "6":
                cbPush3.setChecked(false);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(true);
                break;

            case "7":
                cbPush3.setChecked(true);
                cbSms3.setChecked(true);
                cbEmail3.setChecked(true);
                break;
        }

        // Row 4, driven by order_delivered.
        switch (loggedInUser.customerDetails.order_delivered) {
            case "0":
                cbPush4.setChecked(false);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(false);
                break;

            case "1":
                cbPush4.setChecked(true);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(false);
                break;

            case "2":
                cbPush4.setChecked(false);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(false);
                break;

            case "3":
                cbPush4.setChecked(true);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(false);
                break;

            case "4":
                cbPush4.setChecked(false);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(true);
                break;

            case "5":
                cbPush4.setChecked(true);
                cbSms4.setChecked(false);
                cbEmail4.setChecked(true);
                break;

            case "6":
                cbPush4.setChecked(false);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(true);
                break;

            case "7":
                cbPush4.setChecked(true);
                cbSms4.setChecked(true);
                cbEmail4.setChecked(true);
                break;
        }

        // Row 5, driven by book_table.
        switch (loggedInUser.customerDetails.book_table) {
            case "0":
                cbPush5.setChecked(false);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(false);
                break;

            case "1":
                cbPush5.setChecked(true);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(false);
                break;

            case "2":
                cbPush5.setChecked(false);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(false);
                break;

            case "3":
                cbPush5.setChecked(true);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(false);
                break;

            case "4":
                cbPush5.setChecked(false);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(true);
                break;

            case "5":
                cbPush5.setChecked(true);
                cbSms5.setChecked(false);
                cbEmail5.setChecked(true);
                break;

            case "6":
                cbPush5.setChecked(false);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(true);
                break;

            case "7":
                cbPush5.setChecked(true);
                cbSms5.setChecked(true);
                cbEmail5.setChecked(true);
                break;
        }

        // Row 6, driven by book_status.
        switch (loggedInUser.customerDetails.book_status) {
            case "0":
                cbPush6.setChecked(false);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(false);
                break;

            case "1":
                cbPush6.setChecked(true);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(false);
                break;

            case "2":
                cbPush6.setChecked(false);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(false);
                break;

            case "3":
                cbPush6.setChecked(true);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(false);
                break;

            case "4":
                cbPush6.setChecked(false);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(true);
                break;

            case "5":
                cbPush6.setChecked(true);
                cbSms6.setChecked(false);
                cbEmail6.setChecked(true);
                break;

            case "6":
                cbPush6.setChecked(false);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(true);
                break;

            case "7":
                cbPush6.setChecked(true);
                cbSms6.setChecked(true);
                cbEmail6.setChecked(true);
                break;
        }

        // Row 7 is filled last, so a column whose seven saved bits are all set is completed here
        // and its box listener switches that column's switch on.
        switch (loggedInUser.customerDetails.important_update) {
            case "0":
                cbPush7.setChecked(false);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(false);
                break;

            case "1":
                cbPush7.setChecked(true);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(false);
                break;

            case "2":
                cbPush7.setChecked(false);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(false);
                break;

            case "3":
                cbPush7.setChecked(true);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(false);
                break;

            case "4":
                cbPush7.setChecked(false);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(true);
                break;

            case "5":
                cbPush7.setChecked(true);
                cbSms7.setChecked(false);
                cbEmail7.setChecked(true);
                break;

            case "6":
                cbPush7.setChecked(false);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(true);
                break;

            case "7":
                cbPush7.setChecked(true);
                cbSms7.setChecked(true);
                cbEmail7.setChecked(true);
                break;
        }
    }

    /**
     * Attaches all column listeners and the update button; it needs the widgets bound in initViews
     * and must run before updateViews for the switches to follow the loaded values.
     */
    private void setListner() {
        switchPushListner();
        switchSmsListner();
        switchEmailListner();
        // A tap encodes the grid as it stands at that moment and posts it.
        btnUpdate.setOnClickListener(view -> updateSettings());
    }

    private void switchEmailListner() {
        // Same rule on each email box: if the change leaves all seven checked, turn the switch on;
        // otherwise, if the switch is on, turn it off. emailManual is raised first because the
        // switch listener runs inside setChecked and must leave the other boxes as they are.
        // Example: with all seven checked and the switch on, unchecking box 3 turns the switch
        // off, while boxes 1, 2 and 4 to 7 stay checked.
        cbEmail1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // All seven are read fresh here, so the result does not depend on which box fired.
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                // Turning the switch off here calls the switch listener at once; because the flag
                // is already raised, that listener keeps the boxes and lowers the flag again.
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail3.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail4.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail5.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail6.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail7.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked() && cbEmail4.isChecked()
                    && cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked())){
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()){
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        // Turning the switch on checks every email box, and each of those calls fires the box
        // listeners above. Trace with every box clear: checking box 1 finds the switch on but the
        // column incomplete, so it raises emailManual and turns the switch off, and the nested
        // switch call keeps the boxes and lowers the flag. Boxes 2 to 6 then change while the
        // switch is off and do nothing, and box 7 completes the column and turns the switch back
        // on. The end state is all seven checked with the switch on.
        switchEmail.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                cbEmail1.setChecked(true);
                cbEmail2.setChecked(true);
                cbEmail3.setChecked(true);
                cbEmail4.setChecked(true);
                cbEmail5.setChecked(true);
                cbEmail6.setChecked(true);
                cbEmail7.setChecked(true);

            } else {
                // A box listener raises the flag before turning the switch off, so only a direct
                // toggle of the switch clears the column; without this check, unchecking one box
                // would clear all seven.
                if (!emailManual) {
                    cbEmail1.setChecked(false);
                    cbEmail2.setChecked(false);
                    cbEmail3.setChecked(false);
                    cbEmail4.setChecked(false);
                    cbEmail5.setChecked(false);
                    cbEmail6.setChecked(false);
                    cbEmail7.setChecked(false);
                }
            }
            // Lowered on every call, on or off, so a flag raised by a box listener is consumed by
            // the switch change that listener caused.
            emailManual = false;
        });
    }

    /**
     * Push column, wired the same way as the email column but with pushManual and switchPush; see
     * switchEmailListner for the trace of how the box and switch listeners call each other.
     */
    private void switchPushListner() {
        // All-checked turns switchPush on; anything else turns it off if it is on, with pushManual
        // raised first so the other push boxes keep their state.
        cbPush1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush3.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush4.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush5.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush6.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush7.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() && cbPush4.isChecked()
                    && cbPush5.isChecked() && cbPush6.isChecked() && cbPush7.isChecked())){
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()){
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        // On checks all seven push boxes, and those calls re-enter the box listeners as traced for
        // the email switch; off clears them only for a direct toggle.
        switchPush.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                cbPush1.setChecked(true);
                cbPush2.setChecked(true);
                cbPush3.setChecked(true);
                cbPush4.setChecked(true);
                cbPush5.setChecked(true);
                cbPush6.setChecked(true);
                cbPush7.setChecked(true);

            } else {
                // pushManual is raised only by a push box listener, so a change that one box
                // caused never wipes the rest of the column.
                if (!pushManual) {
                    cbPush1.setChecked(false);
                    cbPush2.setChecked(false);
                    cbPush3.setChecked(false);
                    cbPush4.setChecked(false);
                    cbPush5.setChecked(false);
                    cbPush6.setChecked(false);
                    cbPush7.setChecked(false);
                }
            }
            // Lowering the flag here keeps a raised flag from affecting the next toggle the user
            // makes.
            pushManual = false;
        });
    }

    /**
     * SMS column, wired the same way as the email column but with smsManual and switchSms.
     */
    private void switchSmsListner() {
        // All-checked turns switchSms on; anything else turns it off if it is on, with smsManual
        // raised first so the other SMS boxes keep their state.
        cbSms1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms3.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms4.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms5.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms6.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms7.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if ((cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked() && cbSms4.isChecked()
                    && cbSms5.isChecked() && cbSms6.isChecked() && cbSms7.isChecked())){
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()){
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        // On checks all seven SMS boxes, re-entering the box listeners as traced for the email
        // switch; off clears them only when smsManual is not raised.
        switchSms.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                cbSms1.setChecked(true);
                cbSms2.setChecked(true);
                cbSms3.setChecked(true);
                cbSms4.setChecked(true);
                cbSms5.setChecked(true);
                cbSms6.setChecked(true);
                cbSms7.setChecked(true);

            } else {
                // Skipped when a box listener turned the switch off, so only that one box changes.
                if (!smsManual) {
                    cbSms1.setChecked(false);
                    cbSms2.setChecked(false);
                    cbSms3.setChecked(false);
                    cbSms4.setChecked(false);
                    cbSms5.setChecked(false);
                    cbSms6.setChecked(false);
                    cbSms7.setChecked(false);
                }
            }
            // The flag lasts for exactly this switch call.
            smsManual = false;
        });
    }

    /**
     * Shows the progress dialog, encodes the grid, and posts all seven values with customer_id to
     * the account endpoint; the anonymous listener handles the reply. The dialog calls go through
     * runOnUiThread so they run on the main thread whichever thread invokes them.
     */
    private void updateSettings() {
        // getActivity() is null once the fragment is detached; the dialog is then skipped, but the
        // request below is still sent.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());

        // Must run before the builder below, which reads the seven fields as it builds; the
        // callback later reads the same fields to update the user.
        getSettingsValues();
        // page and action name the server operation; every value is sent as a form string,
        // customer_id included.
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
                    // Receives the parsed JSON body; a reply here can still report a failure,
                    // which the next line checks.
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // A null result is treated as success; any other value is shown to the
                        // user as it stands.
                        String message = myApp.checkErrorMessage(jsonObject);
                        // Dismissed before the branch, so the dialog closes on success and on a
                        // server-reported error alike.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());

                        // Only this branch changes local state; an error message leaves the user
                        // object, the preferences and the grid as they were.
                        if (message == null) {
                            ToastUtils.makeToast(getActivity(), "Notification settings updated successfully");
                            // The user object is updated only after the server accepts the values,
                            // so the stored settings and the server agree.
                            loggedInUser.customerDetails.order_place = order_place;
                            loggedInUser.customerDetails.order_accept = order_accept;
                            loggedInUser.customerDetails.order_reject = order_reject;
                            loggedInUser.customerDetails.order_delivered = order_delivered;
                            loggedInUser.customerDetails.book_table = book_table;
                            loggedInUser.customerDetails.book_status = book_status;
                            loggedInUser.customerDetails.important_update = important_update;

                            // Persists the same object this fragment read at construction, so
                            // later reads of the logged-in user see the new settings.
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                            // Closes the host activity after success; on a server error the screen
                            // stays open with the user's edits in place.
                            if (getActivity() != null)
                                getActivity().finish();
                        } else
                            ToastUtils.makeToast(getActivity(), message);
                    }

                    // Network and parse failures arrive here; the user object and preferences are
                    // left untouched.
                    @Override
                    public void onError(ANError anError) {
                        // Only prints the stack trace; nothing is retried.
                        anError.printStackTrace();
                        // Dismissed before any toast so the dialog never stays up after a failure.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());

                        // The generic toast always appears; the offline handler below runs in
                        // addition only when there is no connection.
                        ToastUtils.makeToast(getActivity(), "Something went wrong!!");
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Encodes each row of three boxes into its setting string, the inverse of updateViews: push
     * adds 1, SMS 2, email 4. Each chain tests all three checked first, then the six mixed
     * combinations, and reaches "0" only when none is checked, so each of the eight combinations
     * maps to exactly one value. Example: push and email checked with SMS clear gives "5"; SMS
     * alone gives "2". The results overwrite the shared fields from any earlier tap.
     */
    private void getSettingsValues() {
        //order placed
        if (cbPush1.isChecked() && cbSms1.isChecked() && cbEmail1.isChecked())
            order_place = "7";
        else if (cbPush1.isChecked() && !cbSms1.isChecked() && !cbEmail1.isChecked())
            order_place = "1";
        else if (!cbPush1.isChecked() && cbSms1.isChecked() && !cbEmail1.isChecked())
            order_place = "2";
        else if (cbPush1.isChecked() && cbSms1.isChecked() && !cbEmail1.isChecked())
            order_place = "3";
        else if (!cbPush1.isChecked() && !cbSms1.isChecked() && cbEmail1.isChecked())
            order_place = "4";
        else if (cbPush1.isChecked() && !cbSms1.isChecked() && cbEmail1.isChecked())
            order_place = "5";
        else if (!cbPush1.isChecked() && cbSms1.isChecked() && cbEmail1.isChecked())
            order_place = "6";
        else
            order_place = "0";

        //order accept
        if (cbPush2.isChecked() && cbSms2.isChecked() && cbEmail2.isChecked())
            order_accept = "7";
        else if (cbPush2.isChecked() && !cbSms2.isChecked() && !cbEmail2.isChecked())
            order_accept = "1";
        else if (!cbPush2.isChecked() && cbSms2.isChecked() && !cbEmail2.isChecked())
            order_accept = "2";
        else if (cbPush2.isChecked() && cbSms2.isChecked() && !cbEmail2.isChecked())
            order_accept = "3";
        else if (!cbPush2.isChecked() && !cbSms2.isChecked() && cbEmail2.isChecked())
            order_accept = "4";
        else if (cbPush2.isChecked() && !cbSms2.isChecked() && cbEmail2.isChecked())
            order_accept = "5";
        else if (!cbPush2.isChecked() && cbSms2.isChecked() && cbEmail2.isChecked())
            order_accept = "6";
        else
            order_accept = "0";

        //order rejected
        if (cbPush3.isChecked() && cbSms3.isChecked() && cbEmail3.isChecked())
            order_reject = "7";
        else if (cbPush3.isChecked() && !cbSms3.isChecked() && !cbEmail3.isChecked())
            order_reject = "1";
        else if (!cbPush3.isChecked() && cbSms3.isChecked() && !cbEmail3.isChecked())
            order_reject = "2";
        else if (cbPush3.isChecked() && cbSms3.isChecked() && !cbEmail3.isChecked())
            order_reject = "3";
        else if (!cbPush3.isChecked() && !cbSms3.isChecked() && cbEmail3.isChecked())
            order_reject = "4";
        else if (cbPush3.isChecked() && !cbSms3.isChecked() && cbEmail3.isChecked())
            order_reject = "5";
        else if (!cbPush3.isChecked() && cbSms3.isChecked() && cbEmail3.isChecked())
            order_reject = "6";
        else
            order_reject = "0";

        //order delivered
        if (cbPush4.isChecked() && cbSms4.isChecked() && cbEmail4.isChecked())
            order_delivered = "7";
        else if (cbPush4.isChecked() && !cbSms4.isChecked() && !cbEmail4.isChecked())
            order_delivered = "1";
        else if (!cbPush4.isChecked() && cbSms4.isChecked() && !cbEmail4.isChecked())
            order_delivered = "2";
        else if (cbPush4.isChecked() && cbSms4.isChecked() && !cbEmail4.isChecked())
            order_delivered = "3";
        else if (!cbPush4.isChecked() && !cbSms4.isChecked() && cbEmail4.isChecked())
            order_delivered = "4";
        else if (cbPush4.isChecked() && !cbSms4.isChecked() && cbEmail4.isChecked())
            order_delivered = "5";
        else if (!cbPush4.isChecked() && cbSms4.isChecked() && cbEmail4.isChecked())
            order_delivered = "6";
        else
            order_delivered = "0";

        //table book
        if (cbPush5.isChecked() && cbSms5.isChecked() && cbEmail5.isChecked())
            book_table = "7";
        else if (cbPush5.isChecked() && !cbSms5.isChecked() && !cbEmail5.isChecked())
            book_table = "1";
        else if (!cbPush5.isChecked() && cbSms5.isChecked() && !cbEmail5.isChecked())
            book_table = "2";
        else if (cbPush5.isChecked() && cbSms5.isChecked() && !cbEmail5.isChecked())
            book_table = "3";
        else if (!cbPush5.isChecked() && !cbSms5.isChecked() && cbEmail5.isChecked())
            book_table = "4";
        else if (cbPush5.isChecked() && !cbSms5.isChecked() && cbEmail5.isChecked())
            book_table = "5";
        else if (!cbPush5.isChecked() && cbSms5.isChecked() && cbEmail5.isChecked())
            book_table = "6";
        else
            book_table = "0";

        //reservation status
        if (cbPush6.isChecked() && cbSms6.isChecked() && cbEmail6.isChecked())
            book_status = "7";
        else if (cbPush6.isChecked() && !cbSms6.isChecked() && !cbEmail6.isChecked())
            book_status = "1";
        else if (!cbPush6.isChecked() && cbSms6.isChecked() && !cbEmail6.isChecked())
            book_status = "2";
        else if (cbPush6.isChecked() && cbSms6.isChecked() && !cbEmail6.isChecked())
            book_status = "3";
        else if (!cbPush6.isChecked() && !cbSms6.isChecked() && cbEmail6.isChecked())
            book_status = "4";
        else if (cbPush6.isChecked() && !cbSms6.isChecked() && cbEmail6.isChecked())
            book_status = "5";
        else if (!cbPush6.isChecked() && cbSms6.isChecked() && cbEmail6.isChecked())
            book_status = "6";
        else
            book_status = "0";

        //important update
        if (cbPush7.isChecked() && cbSms7.isChecked() && cbEmail7.isChecked())
            important_update = "7";
        else if (cbPush7.isChecked() && !cbSms7.isChecked() && !cbEmail7.isChecked())
            important_update = "1";
        else if (!cbPush7.isChecked() && cbSms7.isChecked() && !cbEmail7.isChecked())
            important_update = "2";
        else if (cbPush7.isChecked() && cbSms7.isChecked() && !cbEmail7.isChecked())
            important_update = "3";
        else if (!cbPush7.isChecked() && !cbSms7.isChecked() && cbEmail7.isChecked())
            important_update = "4";
        else if (cbPush7.isChecked() && !cbSms7.isChecked() && cbEmail7.isChecked())
            important_update = "5";
        else if (!cbPush7.isChecked() && cbSms7.isChecked() && cbEmail7.isChecked())
            important_update = "6";
        else
            important_update = "0";

    }
}

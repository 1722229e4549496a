/*
 * Shows a grid of notification preferences, seven events by three channels (push, SMS, email),
 * filled from the stored user and sent back to the server. onViewCreated installs the listeners
 * first and then decodes seven strings from the user's customer details into the checkboxes. Each
 * channel's switch is kept in step with its seven boxes, and a per-channel flag tells the switch
 * listener when a box caused the change. The update button encodes each row into one string, posts
 * all seven with the customer id, and on success saves them into the stored user and finishes the
 * activity.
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

public class SmsNotificationFragment extends BaseFragment {

    /**
     * The numbers 1 to 7 on each checkbox group follow the seven settings in order: order_place,
     * order_accept, order_reject, order_delivered, book_table, book_status, important_update. The
     * three boxes sharing a number form one row, and that row is decoded from and encoded back
     * into a single setting string.
     */
    private CheckBox cbPush1, cbPush2, cbPush3, cbPush4, cbPush5, cbPush6, cbPush7;
    /**
     * Turned on whenever all seven push boxes are checked and off as soon as one is cleared.
     * Turning it on by hand checks all seven boxes, and turning it off by hand clears them.
     */
    private SwitchCompat switchPush;

    private CheckBox cbSms1, cbSms2, cbSms3, cbSms4, cbSms5, cbSms6, cbSms7;
    /**
     * Coupled to cbSms1..cbSms7 in the same way as switchPush, through switchSmsListner and the
     * smsManual flag.
     */
    private SwitchCompat switchSms;

    private CheckBox cbEmail1, cbEmail2, cbEmail3, cbEmail4, cbEmail5, cbEmail6, cbEmail7;
    /**
     * Coupled to cbEmail1..cbEmail7 in the same way as switchPush, through switchEmailListner and
     * the emailManual flag.
     */
    private SwitchCompat switchEmail;

    /**
     * Its click handler, set in setListner, is the only path that calls updateSettings.
     */
    private Button btnUpdate;

    /**
     * Read once, when the fragment instance is constructed. updateViews decodes from this object,
     * and after a successful update the same object is changed and saved again, so the stored copy
     * matches what was sent.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();

    // Set when a checkbox changes the switch, so the switch listener leaves the checkboxes alone
    private boolean pushManual = false, smsManual = false, emailManual = false;

    /**
     * Filled by getSettingsValues just before the request. The success callback copies these
     * fields, not the checkboxes, into the user, so the saved values are the ones that were posted
     * even if boxes change while the request is in flight.
     */
    String order_place, order_accept, order_reject, order_delivered, book_table, book_status, important_update;

    /**
     * Returns a new fragment with no arguments; everything it shows comes from the stored user.
     */
    public static SmsNotificationFragment getInstance() {
        return new SmsNotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.fragment_sms_notification, container, false);
    }

    /**
     * setListner and updateViews use fields assigned in initViews, so those views must already be
     * bound when this runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners go in before updateViews, so each setChecked call made while decoding fires
        // the box listeners. A channel's switch therefore ends up on when all seven of its boxes
        // are restored as checked.
        setListner();
        updateViews();
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // The dialog is built once here and reused: updateSettings shows it, and both request
        // callbacks dismiss it.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Updating...");

        cbPush1 = view.findViewById(R.id.cbPushPlaced);
        cbPush2 = view.findViewById(R.id.cbPushAccepted);
        cbPush3 = view.findViewById(R.id.cbPushRejected);
        cbPush4 = view.findViewById(R.id.cbPushDelivered);
        cbPush5 = view.findViewById(R.id.cbPushBooked);
        cbPush6 = view.findViewById(R.id.cbPushReservation);
        cbPush7 = view.findViewById(R.id.cbPushUpdate);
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

        btnUpdate = view.findViewById(R.id.btnUpdate);
    }

    /**
     * Each setting is a string "0" to "7" giving the sum of its enabled channels. For example, "6"
     * is 2 + 4, meaning SMS and email on and push off. Any other value matches no case and leaves
     * that row as it was. A null field would throw, because a switch on a null String raises
     * NullPointerException.
     */
    private void updateViews() {

        // Row 1 (the Placed boxes) comes from order_place. The other six switch statements below
        // repeat this decoding for rows 2 to 7.
        switch (loggedInUser.customerDetails.order_place) {
            case "0":
                cbPush1.setChecked(false);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(false);

                break;
            case "1":
                cbPush1.setChecked(true);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(false);

                break;
            case "2":
                cbPush1.setChecked(false);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(false);
                break;
            // "3" is 1 + 2: push and SMS on, email off.
            case "3":
                cbPush1.setChecked(true);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(false);
                break;
            case "4":
                cbPush1.setChecked(false);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(true);
                break;
            // "5" is 1 + 4: push and email on, SMS off.
            case "5":
                cbPush1.setChecked(true);
                cbSms1.setChecked(false);
                cbEmail1.setChecked(true);
                break;
            case "6":
                cbPush1.setChecked(false);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(true);
                break;
            case "7":
                cbPush1.setChecked(true);
                cbSms1.setChecked(true);
                cbEmail1.setChecked(true);
                break;
        }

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


        // The last row, important_update, drives box 7 of each channel. Setting box 7 is often the
        // change that completes a set of seven, which is when the switch for that channel turns
        // on.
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
     * Wires each channel's box listeners and switch listener, then the button. A channel's
     * listeners only touch that channel's boxes, switch and flag, so the three channels never
     * affect each other.
     */
    private void setListner() {
        switchPushListner();
        switchSmsListner();
        switchEmailListner();
        btnUpdate.setOnClickListener(view -> updateSettings());
    }

    /**
     * Links the seven email boxes and switchEmail in both directions. A box change can flip the
     * switch, and a switch change can set every box.
     */
    private void switchEmailListner() {
        // The isChecked argument is ignored and all seven boxes are read, so any box can complete
        // or break the full set whichever one changed.
        cbEmail1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                // The flag must be set before setChecked, because setChecked calls the switch
                // listener at once and that listener reads the flag; setting it afterwards would
                // be too late.
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                // This branch runs only while the switch is on. If the flag were set while the
                // switch was already off, setChecked(false) would not notify, emailManual would
                // stay true, and the next time the user turned the switch off the boxes would not
                // be cleared.
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        cbEmail7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbEmail1.isChecked() && cbEmail2.isChecked() && cbEmail3.isChecked()
                    && cbEmail4.isChecked() && cbEmail5.isChecked() && cbEmail6.isChecked()
                    && cbEmail7.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(true);
            } else if (switchEmail.isChecked()) {
                emailManual = true;
                switchEmail.setChecked(false);
            }
        });

        // Turning the switch on checks all seven boxes, and turning it off clears them, unless the
        // box listeners caused the change. In that case the flag is set and the other boxes keep
        // their state, so clearing one box does not wipe the rest.
        switchEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbEmail1.setChecked(true);
                cbEmail2.setChecked(true);
                cbEmail3.setChecked(true);
                cbEmail4.setChecked(true);
                cbEmail5.setChecked(true);
                cbEmail6.setChecked(true);
                cbEmail7.setChecked(true);
            } else if (!emailManual) {
                // Reached only when the user turned the switch off, because the box listeners
                // always set emailManual before turning it off.
                cbEmail1.setChecked(false);
                cbEmail2.setChecked(false);
                cbEmail3.setChecked(false);
                cbEmail4.setChecked(false);
                cbEmail5.setChecked(false);
                cbEmail6.setChecked(false);
                cbEmail7.setChecked(false);
            }
            // The flag is reset on every switch change, so it affects only the one change it was
            // set for.
            emailManual = false;
        });
    }

    /**
     * Push listeners, with the same structure as switchEmailListner, using pushManual.
     */
    private void switchPushListner() {
        // Example with all push boxes clear: checking box 1 leaves the set incomplete and the
        // switch off, so nothing happens. Checking the seventh box completes the set and turns the
        // switch on.
        cbPush1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                // Setting the flag first means that, once the switch listener checks all seven
                // boxes, those boxes are already checked. Their setChecked(true) calls then change
                // nothing and do not notify again.
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        cbPush7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbPush1.isChecked() && cbPush2.isChecked() && cbPush3.isChecked() &&
                    cbPush4.isChecked() && cbPush5.isChecked() && cbPush6.isChecked() &&
                    cbPush7.isChecked()) {
                pushManual = true;
                switchPush.setChecked(true);
            } else if (switchPush.isChecked()) {
                pushManual = true;
                switchPush.setChecked(false);
            }
        });

        // Trace when the user turns this on with every box clear. Setting cbPush1 fires its
        // listener, which sees an incomplete set with the switch on, so it sets pushManual and
        // turns the switch off. The nested switch call keeps the boxes because of the flag, then
        // resets it. Boxes 2 to 6 find the switch off and do nothing. Box 7 completes the set and
        // turns the switch back on, so the switch and all seven boxes end up checked.
        switchPush.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbPush1.setChecked(true);
                cbPush2.setChecked(true);
                cbPush3.setChecked(true);
                cbPush4.setChecked(true);
                cbPush5.setChecked(true);
                cbPush6.setChecked(true);
                cbPush7.setChecked(true);
            } else if (!pushManual) {
                // Clearing the boxes one by one fires each box listener, but the switch is already
                // off, so those listeners do nothing.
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
     * SMS listeners, with the same structure as switchEmailListner, using smsManual.
     */
    private void switchSmsListner() {
        cbSms1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                // As in the other channels, the flag is raised before setChecked because the
                // switch listener runs inside that call.
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        cbSms7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cbSms1.isChecked() && cbSms2.isChecked() && cbSms3.isChecked()
                    && cbSms4.isChecked() && cbSms5.isChecked() && cbSms6.isChecked()
                    && cbSms7.isChecked()) {
                smsManual = true;
                switchSms.setChecked(true);
            } else if (switchSms.isChecked()) {
                smsManual = true;
                switchSms.setChecked(false);
            }
        });

        // Same rules as the push and email switch listeners: set all boxes on check, clear them
        // only on a user uncheck, and always reset smsManual.
        switchSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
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
     * Shows the progress dialog, encodes the checkboxes into the setting fields, and posts them.
     * The result is handled asynchronously in the listener below.
     */
    private void updateSettings() {
        // getActivity() is null once the fragment is detached. Each UI call through it is guarded,
        // and the dialog is driven on the UI thread.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());
        // Must run before the request is built, because each addBodyParameter call reads the
        // setting fields at that moment.
        getSettingsValues();
        // Sends the seven codes as form fields, with fixed page and action values and the customer
        // id turned into a string from loggedInUser.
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
                        // A null result from checkErrorMessage is treated as success; any other
                        // string is shown to the user as the error.
                        String error = myApp.checkErrorMessage(response);
                        // The dialog is dismissed before branching, so it closes on both the
                        // success path and the error-message path.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        if (error == null) {
                            ToastUtils.makeToast(getActivity(), "Notification settings updated successfully");
                            //Update into session
                            loggedInUser.customerDetails.order_place = order_place;
                            // The settings are copied from the fields that were posted, not read
                            // again from the checkboxes.
                            loggedInUser.customerDetails.order_accept = order_accept;
                            loggedInUser.customerDetails.order_reject = order_reject;
                            loggedInUser.customerDetails.order_delivered = order_delivered;
                            loggedInUser.customerDetails.book_table = book_table;
                            loggedInUser.customerDetails.book_status = book_status;
                            loggedInUser.customerDetails.important_update = important_update;
                            // Persisting the changed user means a later instance of this fragment
                            // reads the new codes in its field initializer and decodes them in
                            // updateViews.
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                            // The host activity closes only on success; after an error message it
                            // stays open so the user can change the boxes and retry.
                            if (getActivity() != null)
                                getActivity().finish();
                        } else {
                            ToastUtils.makeToast(getActivity(), error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network or parse failure leaves the stored user untouched, so its
                        // settings keep their earlier values.
                        anError.printStackTrace();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        // One fixed message is shown for every failure, whatever anError holds.
                        ToastUtils.makeToast(getActivity(), "Something went wrong!!");
                    }
                });
    }

    // Each value encodes the enabled channels: push = 1, sms = 2, email = 4
    private void getSettingsValues() {

        // The first seven tests cover every combination except all three boxes clear, so the final
        // else is reached only for that case and gives "0". Example: push off, SMS on, email on
        // fails every test until the "6" branch, because 2 + 4 = 6.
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

        // Row 2 feeds order_accept through the same series of tests. Example: push only passes the
        // second test and gives "1".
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


        // Example for row 3: push and email checked with SMS clear fails the tests for 7, 1, 2, 3
        // and 4, and reaches "5" (1 + 4).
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


        // Example for row 4: push and SMS checked with email clear gives "3" (1 + 2); only email
        // checked gives "4".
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

        // Row 5 (the Booked boxes) becomes book_table, which is decoded back into the same row by
        // updateViews.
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

        // Row 6 becomes book_status. The boxes are read as they stand at this moment, after any
        // switch-driven changes have already been applied.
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

        // Row 7 becomes important_update, the last of the seven fields that updateSettings posts
        // and the success callback saves.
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

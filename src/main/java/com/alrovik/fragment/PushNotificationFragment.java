/*
 * Lets the logged-in customer choose which of three channels (push, SMS, email) deliver each of
 * seven kinds of notification, and sends that choice to the account endpoint. Each event is held
 * as a string digit from "0" to "7" that packs the channels as bits: 1 for push, 2 for SMS, 4 for
 * email. updateViews unpacks the cached User's digits into a grid of 21 checkboxes. Three master
 * switches tick or clear a whole channel column, and box listeners keep each switch in step with
 * its column, using per-channel flags to tell box-driven switch changes from user taps. On the
 * update button, getSettingsValues packs the grid back into seven string fields, updateSettings
 * posts them, and on success writes them into the cached User, saves it and closes the activity.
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

public class PushNotificationFragment extends BaseFragment {


    /**
     * Push column. The suffix 1 to 7 is the event row, bound in initViews to the placed, accepted,
     * rejected, delivered, booked, reservation and update boxes. The SMS and email boxes use the
     * same numbering, so box N of each channel together forms row N.
     */
    private CheckBox cbPush1, cbPush2, cbPush3, cbPush4, cbPush5, cbPush6, cbPush7;
    /**
     * Master for the push column. Turning it on ticks all seven push boxes, and the box listeners
     * turn it on when all seven are checked and off when any one is cleared.
     */
    private SwitchCompat switchPush;
    private CheckBox cbSms1, cbSms2, cbSms3, cbSms4, cbSms5, cbSms6, cbSms7;
    private SwitchCompat switchSms;
    private CheckBox cbEmail1, cbEmail2, cbEmail3, cbEmail4, cbEmail5, cbEmail6, cbEmail7;
    private SwitchCompat switchEmail;
    private Button btnUpdate;

    /**
     * Packed channel digits, one per event row in the order of the box suffixes. getSettingsValues
     * fills them just before the request, and the success callback reads them again to update the
     * cached User, so they hold nothing until the first tap on update.
     */
    String order_place, order_accept, order_reject, order_delivered,
            book_table, book_status, important_update;

    /**
     * Cached account read from preferences when the fragment object is built. updateViews reads
     * its customerDetails, and a successful update writes the new digits into it and saves it back
     * through the same preferences object.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * Per-channel flags that a box listener sets just before it changes that channel's master
     * switch, so the switch listener knows the change came from a box and must not clear the whole
     * column. Each switch listener resets its own flag to false at the end of every run.
     */
    private boolean pushManual = false,smsManual = false,emailManual = false;
    /**
     * Builds a fragment with no arguments; everything it shows comes from the cached User and the
     * layout.
     */
    public static PushNotificationFragment getInstance() {
        return new PushNotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_push_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are set before the boxes are filled on purpose. Each box that updateViews
        // changes then runs its listener, so a master switch comes up checked when its loaded
        // column is fully ticked. Both calls use the views bound in initViews, so those must
        // already be bound here.
        setListner();
        updateViews();
    }



    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // One dialog per view: updateSettings shows it, and whichever request callback runs
        // dismisses it.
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
        // View IDs such as cbSmsDeliverd, cbSmsResevration and cbEmailplaced must stay spelled
        // exactly as in the layout, or findViewById returns null here.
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
     * Unpacks each of the seven stored digits into its row of three boxes. Each switch spells out
     * all eight combinations; for example "6" = 2 + 4 ticks SMS and email and clears push. A value
     * outside "0" to "7" matches no case and leaves that row unchanged. A null value makes the
     * String switch throw NullPointerException, so every field must be set.
     */
    private void updateViews(){

        // Row 1: placed-order boxes, from order_place.
        switch (loggedInUser.customerDetails.order_place){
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

        // Row 2: accepted-order boxes, from order_accept.
        switch (loggedInUser.customerDetails.order_accept){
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

        // Row 3: rejected-order boxes, from order_reject.
        switch (loggedInUser.customerDetails.order_reject){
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

        // Row 4: delivered-order boxes, from order_delivered.
        switch (loggedInUser.customerDetails.order_delivered){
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

        // Row 5: booked-table boxes, from book_table.
        switch (loggedInUser.customerDetails.book_table){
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

        // Row 6: reservation boxes, from book_status.
        switch (loggedInUser.customerDetails.book_status){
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

        // Row 7: important-update boxes, from important_update. This row-to-field pairing must
        // match the one in getSettingsValues, or a saved choice reloads into the wrong row.
        switch (loggedInUser.customerDetails.important_update){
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
     * Wires the three channel groups independently; each group touches only its own boxes, switch
     * and flag. The button is wired last.
     */
    private void setListner() {

        switchPushListner();
        switchSmsListner();
        switchEmailListner();

        // The boxes are read at click time, so whatever the grid shows when the user taps is what
        // gets packed and sent.
        btnUpdate.setOnClickListener(view -> updateSettings());
    }

    /**
     * All seven email box listeners apply the same rule. If the whole column is now checked, the
     * switch goes on. If not, and the switch is on, it goes off without clearing the other boxes.
     */
    private void switchEmailListner(){
        cbEmail1.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // The check reads all seven boxes, not just isChecked, because the switch state
            // depends on the whole column and not only on the box that changed.
            if (

                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                // The flag is set before setChecked because the switch listener runs inside that
                // call and reads the flag right away. In the on branch the flag has no effect on
                // the boxes, and the listener's closing reset clears it.
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                // The flag is raised only when the switch is actually on. setChecked(false) on an
                // unchecked switch does not notify, so a flag raised here would never be reset by
                // the listener. It would then stop the user's next switch-off from clearing the
                // column.
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }


        });

        cbEmail2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }

        });

        cbEmail3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }

        });

        cbEmail4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }

        });

        cbEmail5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }

        });

        cbEmail6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }

        });

        cbEmail7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbEmail1.isChecked() && cbEmail2.isChecked() &&
                            cbEmail3.isChecked() && cbEmail4.isChecked() &&
                            cbEmail5.isChecked() && cbEmail6.isChecked() && cbEmail7.isChecked()
            ){
                emailManual = true;
                switchEmail.setChecked(true);
            }else {
                if (switchEmail.isChecked()) {
                    emailManual = true;
                    switchEmail.setChecked(false);
                }
            }

        });

        // On: ticks all seven email boxes; boxes already checked do not notify again. Off from a
        // user tap, where the flag is false: clears all seven. Off from a box listener, where the
        // flag is true: leaves the boxes, so unchecking one box while the switch is on removes
        // only that box.
        switchEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                cbEmail1.setChecked(true);
                cbEmail2.setChecked(true);
                cbEmail3.setChecked(true);
                cbEmail4.setChecked(true);
                cbEmail5.setChecked(true);
                cbEmail6.setChecked(true);
                cbEmail7.setChecked(true);
            }else {
                // Example: with all seven email boxes on, the user clears box 3. Its listener
                // raises the flag and turns the switch off, and this test then skips the loop, so
                // boxes 1, 2 and 4 to 7 stay ticked.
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
            // Reset after both branches so the next user tap on the switch is treated as a tap and
            // not as a box-driven change.
            emailManual = false;
        });
    }

    /**
     * Same rule as the email group, for the push column, its switch and pushManual.
     */
    private void switchPushListner(){
        cbPush1.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Push column fully ticked means the master should show on; otherwise a checked master
            // is switched off while the other boxes keep their state.
            if (

                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                // Guarded for the same reason as the email group: an unchecked switch gives no
                // callback that would reset pushManual.
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }


        });

        cbPush2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }

        });

        cbPush3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }

        });

        cbPush4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }

        });

        cbPush5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }

        });

        cbPush6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }

        });

        cbPush7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbPush1.isChecked() && cbPush2.isChecked() &&
                            cbPush3.isChecked() &&cbPush4.isChecked() &&
                            cbPush5.isChecked() &&cbPush6.isChecked() &&cbPush7.isChecked()
            ){
                pushManual = true;
                switchPush.setChecked(true);
            }else {
                if (switchPush.isChecked()) {
                    pushManual = true;
                    switchPush.setChecked(false);
                }
            }

        });

        // When the user turns this on with some boxes clear, ticking them one by one runs the box
        // listeners. The first still-clear box may switch the master back off with pushManual
        // raised, so nothing is cleared. The box that completes the column switches it on again,
        // so the column ends fully ticked with the switch on. The closing reset leaves pushManual
        // false.
        switchPush.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                cbPush1.setChecked(true);
                cbPush2.setChecked(true);
                cbPush3.setChecked(true);
                cbPush4.setChecked(true);
                cbPush5.setChecked(true);
                cbPush6.setChecked(true);
                cbPush7.setChecked(true);
            }else {
                // pushManual true means a single box was just cleared, so the remaining push boxes
                // keep their state.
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
            pushManual = false;
        });
    }

    /**
     * Same rule as the email group, for the SMS column, its switch and smsManual.
     */
    private void switchSmsListner(){
        cbSms1.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // SMS column fully ticked turns the master on; any gap turns a checked master off
            // without touching the other boxes.
            if (

                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                // Only raise smsManual when there will be a switch callback to reset it, which
                // means the switch must currently be on.
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }


        });

        cbSms2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }

        });

        cbSms3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }

        });

        cbSms4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }

        });

        cbSms5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }

        });

        cbSms6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }

        });

        cbSms7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (
                    cbSms1.isChecked() && cbSms2.isChecked() &&
                            cbSms3.isChecked() &&cbSms4.isChecked() &&
                            cbSms5.isChecked() &&cbSms6.isChecked() &&cbSms7.isChecked()
            ){
                smsManual = true;
                switchSms.setChecked(true);
            }else {
                if (switchSms.isChecked()) {
                    smsManual = true;
                    switchSms.setChecked(false);
                }
            }

        });

        // On ticks every SMS box. Off clears them only when the user toggled the switch, not when
        // a single box listener turned it off.
        switchSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                cbSms1.setChecked(true);
                cbSms2.setChecked(true);
                cbSms3.setChecked(true);
                cbSms4.setChecked(true);
                cbSms5.setChecked(true);
                cbSms6.setChecked(true);
                cbSms7.setChecked(true);
            }else {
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
            smsManual = false;
        });
    }

    /**
     * Shows the progress dialog, packs the grid into the seven digit fields, and posts them as
     * form parameters. The response callbacks dismiss the dialog, then either save and close on
     * success or toast and stay on failure.
     */
    private void updateSettings() {
        // getActivity is null once the fragment is detached, so the dialog is only shown while an
        // activity is attached.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());
        // Must run before the request is built, because addBodyParameter reads the digit fields at
        // that moment. Without it the first update would send null values.
        getSettingsValues();

        // page and action are fixed markers sent with the form body. customer_id comes from the
        // cached User, and the seven event fields carry digits from "0" to "7" under the same
        // names the cached customerDetails uses.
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
                    public void onResponse(JSONObject jsonObject) {
                        // A null result is treated below as success; any other value is shown to
                        // the user as the failure text.
                        String errorMessage = myApp.checkErrorMessage(jsonObject);

                        // The dialog is dismissed before either branch, so it closes whether the
                        // server accepts or rejects the change.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());

                        if (errorMessage == null) {
                            ToastUtils.makeToast(getActivity(), "Notification settings updated successfully");

                            // The digits just sent are copied into the cached User so the next
                            // updateViews shows them without a refetch. saveLoggedInUser then
                            // persists that copy to preferences.
                            loggedInUser.customerDetails.order_place = order_place;
                            loggedInUser.customerDetails.order_accept = order_accept;
                            loggedInUser.customerDetails.order_reject = order_reject;
                            loggedInUser.customerDetails.order_delivered = order_delivered;
                            loggedInUser.customerDetails.book_table = book_table;
                            loggedInUser.customerDetails.book_status = book_status;
                            loggedInUser.customerDetails.important_update = important_update;
                            myApp.getMyPreferences().saveLoggedInUser(loggedInUser);
                            // Closes the hosting activity after a successful save; on a server
                            // error the screen stays open so the user can change the boxes and tap
                            // update again.
                            if(getActivity() != null)
                                getActivity().finish();
                        } else {
                            ToastUtils.makeToast(getActivity(),errorMessage);
                        }
                    }

                    // Transport or parse failure: the cached User is left untouched, so the stored
                    // digits still match the last successful save.
                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        ToastUtils.makeToast(getActivity(),"Something went wrong!!");

                        // The no-internet handling runs only when CommonFunctions reports no
                        // connection, in addition to the generic toast shown above.
                        if(!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });

    }

    /**
     * Packs each row of three boxes into one digit as push 1 + SMS 2 + email 4, the inverse of
     * updateViews. Example: push and email checked, SMS clear gives 1 + 4 = "5". The seven if/else
     * chains name every combination except all-clear, which falls through to the final else as
     * "0".
     */
    private void getSettingsValues(){
        //1 for push notification
        //2 for sms
        //4 for email
        if (cbPush1.isChecked() && cbSms1.isChecked() && cbEmail1.isChecked()){
            // All three ticked: 1 + 2 + 4 = "7". Because this test comes first, the later branches
            // can each assume at least one box is clear.
            order_place = "7";
        }else if (cbPush1.isChecked() && !cbSms1.isChecked() && !cbEmail1.isChecked()){
            order_place = "1";
        }else if (!cbPush1.isChecked() && cbSms1.isChecked() && !cbEmail1.isChecked()){
            order_place = "2";
        }else if (cbPush1.isChecked() && cbSms1.isChecked() && !cbEmail1.isChecked()){
            order_place = "3";
        }else if (!cbPush1.isChecked() && !cbSms1.isChecked() && cbEmail1.isChecked()){
            order_place = "4";
        }else if (cbPush1.isChecked() && !cbSms1.isChecked() && cbEmail1.isChecked()){
            order_place = "5";
        }else if (!cbPush1.isChecked() && cbSms1.isChecked() && cbEmail1.isChecked()){
            order_place = "6";
        }else {
            // Reached only when push, SMS and email are all clear for row 1.
            order_place = "0";
        }

        // Row 2 (accepted boxes) packs into order_accept with the same table.
        if (cbPush2.isChecked() && cbSms2.isChecked() && cbEmail2.isChecked()){
            order_accept = "7";
        }else if (cbPush2.isChecked() && !cbSms2.isChecked() && !cbEmail2.isChecked()){
            order_accept = "1";
        }else if (!cbPush2.isChecked() && cbSms2.isChecked() && !cbEmail2.isChecked()){
            order_accept = "2";
        }else if (cbPush2.isChecked() && cbSms2.isChecked() && !cbEmail2.isChecked()){
            order_accept = "3";
        }else if (!cbPush2.isChecked() && !cbSms2.isChecked() && cbEmail2.isChecked()){
            order_accept = "4";
        }else if (cbPush2.isChecked() && !cbSms2.isChecked() && cbEmail2.isChecked()){
            order_accept = "5";
        }else if (!cbPush2.isChecked() && cbSms2.isChecked() && cbEmail2.isChecked()){
            order_accept = "6";
        }else {
            order_accept = "0";
        }

        // Row 3 (rejected boxes) packs into order_reject.
        if (cbPush3.isChecked() && cbSms3.isChecked() && cbEmail3.isChecked()){
            order_reject = "7";
        }else if (cbPush3.isChecked() && !cbSms3.isChecked() && !cbEmail3.isChecked()){
            order_reject = "1";
        }else if (!cbPush3.isChecked() && cbSms3.isChecked() && !cbEmail3.isChecked()){
            order_reject = "2";
        }else if (cbPush3.isChecked() && cbSms3.isChecked() && !cbEmail3.isChecked()){
            order_reject = "3";
        }else if (!cbPush3.isChecked() && !cbSms3.isChecked() && cbEmail3.isChecked()){
            order_reject = "4";
        }else if (cbPush3.isChecked() && !cbSms3.isChecked() && cbEmail3.isChecked()){
            order_reject = "5";
        }else if (!cbPush3.isChecked() && cbSms3.isChecked() && cbEmail3.isChecked()){
            order_reject = "6";
        }else {
            order_reject = "0";
        }

        // Row 4 (delivered boxes) packs into order_delivered.
        if (cbPush4.isChecked() && cbSms4.isChecked() && cbEmail4.isChecked()){
            order_delivered = "7";
        }else if (cbPush4.isChecked() && !cbSms4.isChecked() && !cbEmail4.isChecked()){
            order_delivered = "1";
        }else if (!cbPush4.isChecked() && cbSms4.isChecked() && !cbEmail4.isChecked()){
            order_delivered = "2";
        }else if (cbPush4.isChecked() && cbSms4.isChecked() && !cbEmail4.isChecked()){
            order_delivered = "3";
        }else if (!cbPush4.isChecked() && !cbSms4.isChecked() && cbEmail4.isChecked()){
            order_delivered = "4";
        }else if (cbPush4.isChecked() && !cbSms4.isChecked() && cbEmail4.isChecked()){
            order_delivered = "5";
        }else if (!cbPush4.isChecked() && cbSms4.isChecked() && cbEmail4.isChecked()){
            order_delivered = "6";
        }else {
            order_delivered = "0";
        }

        // Row 5 (booked boxes) packs into book_table.
        if (cbPush5.isChecked() && cbSms5.isChecked() && cbEmail5.isChecked()){
            book_table = "7";
        }else if (cbPush5.isChecked() && !cbSms5.isChecked() && !cbEmail5.isChecked()){
            book_table = "1";
        }else if (!cbPush5.isChecked() && cbSms5.isChecked() && !cbEmail5.isChecked()){
            book_table = "2";
        }else if (cbPush5.isChecked() && cbSms5.isChecked() && !cbEmail5.isChecked()){
            book_table = "3";
        }else if (!cbPush5.isChecked() && !cbSms5.isChecked() && cbEmail5.isChecked()){
            book_table = "4";
        }else if (cbPush5.isChecked() && !cbSms5.isChecked() && cbEmail5.isChecked()){
            book_table = "5";
        }else if (!cbPush5.isChecked() && cbSms5.isChecked() && cbEmail5.isChecked()){
            book_table = "6";
        }else {
            book_table = "0";
        }

        // Row 6 (reservation boxes) packs into book_status, matching the row that updateViews
        // fills from book_status.
        if (cbPush6.isChecked() && cbSms6.isChecked() && cbEmail6.isChecked()){
            book_status = "7";
        }else if (cbPush6.isChecked() && !cbSms6.isChecked() && !cbEmail6.isChecked()){
            book_status = "1";
        }else if (!cbPush6.isChecked() && cbSms6.isChecked() && !cbEmail6.isChecked()){
            book_status = "2";
        }else if (cbPush6.isChecked() && cbSms6.isChecked() && !cbEmail6.isChecked()){
            book_status = "3";
        }else if (!cbPush6.isChecked() && !cbSms6.isChecked() && cbEmail6.isChecked()){
            book_status = "4";
        }else if (cbPush6.isChecked() && !cbSms6.isChecked() && cbEmail6.isChecked()){
            book_status = "5";
        }else if (!cbPush6.isChecked() && cbSms6.isChecked() && cbEmail6.isChecked()){
            book_status = "6";
        }else {
            book_status = "0";
        }

        // Row 7 (update boxes) packs into important_update. Example: only SMS ticked matches the
        // "2" branch, since push and email are both clear.
        if (cbPush7.isChecked() && cbSms7.isChecked() && cbEmail7.isChecked()){
            important_update = "7";
        }else if (cbPush7.isChecked() && !cbSms7.isChecked() && !cbEmail7.isChecked()){
            important_update = "1";
        }else if (!cbPush7.isChecked() && cbSms7.isChecked() && !cbEmail7.isChecked()){
            important_update = "2";
        }else if (cbPush7.isChecked() && cbSms7.isChecked() && !cbEmail7.isChecked()){
            important_update = "3";
        }else if (!cbPush7.isChecked() && !cbSms7.isChecked() && cbEmail7.isChecked()){
            important_update = "4";
        }else if (cbPush7.isChecked() && !cbSms7.isChecked() && cbEmail7.isChecked()){
            important_update = "5";
        }else if (!cbPush7.isChecked() && cbSms7.isChecked() && cbEmail7.isChecked()){
            important_update = "6";
        }else {
            important_update = "0";
        }

    }
}

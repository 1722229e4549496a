/*
 * Shows a bottom-sheet form that creates a new address from a postcode lookup, or edits a saved
 * address, and sends it to the server. A factory method stores a Postcode or Address as JSON in
 * the arguments; onViewCreated parses it, then initViews, updateUi and setListeners run in that
 * order. Search runs ApiUtils.getPostcode on a new thread, keeps the record in searchedPostcode
 * and in preferences, and refreshes the form through updateUi. Submit runs isValid, then
 * saveAddress posts a save or update request; on success it stores the address as current, passes
 * it to the dismiss listener and closes the sheet.
 */
package com.alrovik.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;
import com.alrovik.models.Postcode;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private MyApp myApp;
    private TextView tvAddress;
    private EditText etHouseNumber, etPostcode;
    private RadioGroup rgAddressTitle;
    private RadioButton rbHome, rbWork, rbOther;
    private Button btnSubmit, btnSearch;
    private AlertDialog progressDialog;
    private User loggedInUser;
    /**
     * Record from the last successful search, or from the factory argument. It is cleared when the
     * postcode text stops matching it, and a new address cannot be submitted while it is null.
     */
    private Postcode searchedPostcode;
    /**
     * When non-null the form is in edit mode: it is prefilled, its postcode is locked and submit
     * sends an update instead of a save.
     */
    private Address savedAddress;
    /**
     * Receives the resulting Address only after a save or update the server accepts; failures
     * never reach it.
     */
    private DialogDismissListener dialogDismissListener;
    private TextView tvTitle;
    private ArrayList<Address> addresses = new ArrayList<>();

    /**
     * The logged-in user is read once, when the fragment is built, and its customerId is later
     * sent as customer_id with every save or update.
     */
    public AddAddressBottomSheetDialogFragment() {
        myApp = MyApp.getInstance();
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    }

    /**
     * Use this method to get the instance of {@link AddAddressBottomSheetDialogFragment}
     *
     * @return instance of {@link AddAddressBottomSheetDialogFragment}
     */
    public static AddAddressBottomSheetDialogFragment getInstance() {
        return new AddAddressBottomSheetDialogFragment();
    }

    /**
     * Use this method to get the instance of {@link AddAddressBottomSheetDialogFragment}
     *
     * @param postcode The searched {@link Postcode} to prefill the address with
     * @return instance of {@link AddAddressBottomSheetDialogFragment}
     */
    public static AddAddressBottomSheetDialogFragment getInstance(Postcode postcode) {
        AddAddressBottomSheetDialogFragment fragment = new AddAddressBottomSheetDialogFragment();
        Bundle args = new Bundle();
        // The postcode travels as a JSON string under "postcode" so it can be put into the
        // arguments Bundle; onViewCreated reads the same key back with Gson.
        args.putString("postcode", new Gson().toJson(postcode));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use ths method to get the instance of {@link AddAddressBottomSheetDialogFragment}
     *
     * @param savedAddress The saved {@link Address} to edit
     * @return instance of {@link AddAddressBottomSheetDialogFragment}
     */
    public static AddAddressBottomSheetDialogFragment getInstance(Address savedAddress) {
        AddAddressBottomSheetDialogFragment fragment = new AddAddressBottomSheetDialogFragment();
        Bundle args = new Bundle();
        // Stored under the "savedAddress" key, whose presence switches the form into edit mode in
        // onViewCreated.
        args.putString("savedAddress", new Gson().toJson(savedAddress));
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // Above API 21 the custom BottomSheetDialogTheme is used; on older versions the default
        // theme applies.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? R.style.BottomSheetDialogTheme : super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Once shown, the sheet is forced to the expanded state so the whole form appears at once
        // instead of at the collapsed peek height.
        bottomSheetDialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null)
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_address, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If both keys were present, both would be parsed, and updateUi applies the postcode first
        // and then the saved address, so the saved address's values win.
        if (getArguments() != null) {
            String postcode = getArguments().getString("postcode");
            String savedAddress = getArguments().getString("savedAddress");
            if (postcode != null) {
                searchedPostcode = new Gson().fromJson(postcode, Postcode.class);
            }
            if (savedAddress != null) {
                this.savedAddress = new Gson().fromJson(savedAddress, Address.class);
            }
        }

        // The views must be looked up before updateUi writes to them. Listeners are attached
        // afterwards, so prefilling the postcode does not pass through the text watcher.
        initViews(view);
        updateUi();
        setListeners();
    }

    private void initViews(View view) {
        // A single progress dialog is shared by search and save, and onDismiss closes it.
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
        tvTitle = view.findViewById(R.id.tvTitle);
        tvAddress = view.findViewById(R.id.etAddress);
        etHouseNumber = view.findViewById(R.id.etFlatNo);
        etPostcode = view.findViewById(R.id.etPostcode);
        rgAddressTitle = view.findViewById(R.id.rgAddressTitle);
        rbHome = view.findViewById(R.id.rbHome);
        rbWork = view.findViewById(R.id.rbWork);
        rbOther = view.findViewById(R.id.rbOther);
        btnSubmit = view.findViewById(R.id.btnConfirm);
        btnSearch = view.findViewById(R.id.btnSearch);
    }

    private void setListeners() {
        // Validation runs on the click itself; only when it passes does the network request start,
        // on a new thread.
        btnSubmit.setOnClickListener(v -> {
            if (isValid()) {
                new Thread(this::saveAddress).start();
            }
        });

        btnSearch.setOnClickListener(v -> {
            // The previous error is cleared first so that a corrected field stops showing the old
            // message.
            etPostcode.setError(null);
            if (!Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                new Thread(this::searchPostcode).start();
            } else {
                etPostcode.setError("Please enter postcode");
            }
        });

        // The Enter key starts the same search as the button. It reacts only to ACTION_DOWN, so
        // the matching key-up does not start a second search; IME actions that arrive with a null
        // event are ignored.
        etPostcode.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && getActivity() != null) {
                    etPostcode.setError(null);
                    if (!Validators.isNullOrEmpty(etPostcode.getText().toString())) {
                        new Thread(this::searchPostcode).start();
                    } else {
                        etPostcode.setError("Please enter postcode");
                    }
                }
            }
            // Returning false leaves the event to the default editor handling.
            return false;
        });

        etPostcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the postcode invalidates the previous search result
                if (searchedPostcode != null) {
                    // For example, after a search for "X1 1AA", typing "x1 1aa" keeps the result
                    // because the match ignores case. Typing "X1 1A" clears it, and isValid then
                    // refuses to submit a new address until the user searches again.
                    if (!searchedPostcode.post_code
                            .equalsIgnoreCase(s.toString())) {
                        searchedPostcode = null;
                    }
                }
            }
        });
    }

    private void saveAddress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        // The request fields start in add mode, with page "AddressBookAdd", and are switched to
        // edit mode below when a saved address exists.
        Address addAddress = new Address();
        addAddress.action = "MyAccount";
        addAddress.page = "AddressBookAdd";
        // In edit mode the postcode and coordinates come from the saved address, because updateUi
        // hides search and locks the postcode field. In add mode they come from searchedPostcode,
        // which isValid has required to be non-null.
        if (savedAddress != null) {
            addAddress.page = "AddressBook";
            addAddress.addressAction = "AddressBookEdit";
            addAddress.addressBookId = String.valueOf(savedAddress.id);
            addAddress.zipcode = savedAddress.zipcode;
            addAddress.latitude = savedAddress.latitude;
            addAddress.longitude = savedAddress.longitude;
        } else {
            addAddress.zipcode = searchedPostcode.post_code;
            addAddress.latitude = searchedPostcode.latitude;
            addAddress.longitude = searchedPostcode.longitude;
        }
        addAddress.address = tvAddress.getText().toString();
        addAddress.customer_id = String.valueOf(loggedInUser.customerId);
        addAddress.flat_no = etHouseNumber.getText().toString();
        // Only one button in the group can be checked, so at most one branch sets a title. If none
        // is checked, this code leaves title unset.
        if (rgAddressTitle.getCheckedRadioButtonId() == R.id.rbHome)
            addAddress.title = "Home";
        if (rgAddressTitle.getCheckedRadioButtonId() == R.id.rbWork)
            addAddress.title = "Work";
        if (rgAddressTitle.getCheckedRadioButtonId() == R.id.rbOther)
            addAddress.title = "Other";

        ANRequest request;
        // A new address goes to saveAddress with a trailing null argument. An edit goes to
        // updateAddress, which also carries addressBookId built from the saved id.
        if (savedAddress == null) {
            request = ApiUtils.saveAddress(addAddress.address, addAddress.customer_id,
                    addAddress.flat_no, addAddress.title,
                    addAddress.zipcode, addAddress.latitude,
                    addAddress.longitude, null);
        } else {
            request = ApiUtils.updateAddress(addAddress.addressBookId, addAddress.address, addAddress.customer_id,
                    addAddress.flat_no, addAddress.title, addAddress.zipcode,
                    addAddress.latitude, addAddress.longitude);
        }
        // The response listener falls back to this locally built address when the server's reply
        // lacks an address object.
        Address finalAddAddress = addAddress;
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null result from checkErrorMessage is treated as success; any other value is
                // shown to the user and the sheet stays open.
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    Address customerAddress = null;
                    try {
                        // The server's message is toasted, and the Address it returns under
                        // result.Address becomes both the current address and the value handed to
                        // the listener. A missing key throws JSONException and switches to the
                        // local copy below.
                        ToastUtils.makeToast(getActivity(), response.getJSONObject("result")
                                .getString("message"));
                        Address address = new Gson().fromJson(response
                                .getJSONObject("result").getJSONObject("Address").toString(), Address.class);
                        customerAddress = address;
                        myApp.getMyPreferences().saveCurrentAddress(address);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        customerAddress = finalAddAddress;
                        myApp.getMyPreferences().saveCurrentAddress(finalAddAddress);
                    }
                    if (getActivity() != null) {
                        CommonFunctions.hideKeyboard(getActivity(), etHouseNumber);
                    }
                    if (dialogDismissListener != null) {
                        dialogDismissListener.onDialogDismiss(customerAddress);
                    }
                    // Dismissing also runs onDismiss, which closes the progress dialog; the
                    // dismiss call below then closes it again.
                    dismiss();
                } else {
                    LogUtils.e("ERROR MESSAGE IN SAVE ADDRESS::", new Gson().toJson(response));
                    ToastUtils.makeToast(getActivity(), errorMessage);
                }
                // This runs for both success and error responses, so the progress dialog never
                // stays up after the server has replied.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                // On a network failure nothing is shown to the user; the progress dialog is hidden
                // and the form stays filled so submit can be pressed again.
                anError.printStackTrace();
                LogUtils.e("::SAVE ADDRESS ANERROR::");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.hide());
                }
            }
        });
    }

    private boolean isValid() {
        // Errors from an earlier attempt are cleared before the fields are checked again.
        etHouseNumber.setError(null);
        etPostcode.setError(null);
        tvAddress.setError(null);
        // A new address needs a searched postcode because it supplies the zipcode and coordinates.
        // An edit reuses the saved address's values, so this check does not apply to it.
        if (savedAddress == null && searchedPostcode == null) {
            ToastUtils.makeToast(getActivity(), "Please enter valid postcode or " +
                    "search postcode again");
            return false;
        }
        // The house number or name is the only text field required here; the postcode text and the
        // address line are not checked.
        if (Validators.isNullOrEmpty(etHouseNumber.getText().toString())) {
            etHouseNumber.setError("Please enter house number/name");
            etHouseNumber.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * This method calls {@link ApiUtils#getPostcode} to
     * search for a valid location
     */
    private void searchPostcode() {
        if (getActivity() != null) {
            // The progress dialog stays up until one of the response callbacks closes it.
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        ApiUtils.getPostcode(etPostcode.getText().toString())
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Two reply shapes are handled. With success true, result.record holds
                            // the postcode record. With success false, result is a plain message
                            // that is toasted. If the success key is missing, nothing is done
                            // apart from closing the progress dialog.
                            if (response.has("success")) {
                                if (response.getBoolean("success")) {
                                    if (response.has("result")) {
                                        JSONObject result = response.getJSONObject("result");
                                        if (result.has("record")) {
                                            searchedPostcode = new Gson().fromJson(result.getJSONObject("record").toString(), Postcode.class);
                                            // The record is also saved as the current postcode, so
                                            // it remains stored in preferences even if no address
                                            // is submitted.
                                            myApp.getMyPreferences().saveCurrentPostcode(searchedPostcode);
                                            updateUi();
                                        } else {
                                            LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                        }
                                    } else {
                                        LogUtils.e("RESULT NOT FOUND: ", response.toString());
                                    }
                                } else {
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
                        // Reached after every branch, including a JSONException, so the progress
                        // dialog always closes once a reply arrives.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null) {
                            // A failed request shows nothing to the user and keeps the previous
                            // searchedPostcode.
                            getActivity().runOnUiThread(() -> progressDialog.hide());
                        }
                    }
                });
    }

    private void updateUi() {
        // The address line always starts with street, followed by dependent_locality and post_town
        // when each is non-empty, joined by ", ". For example, a street "High St", an empty
        // locality and the town "Town" give "High St, Town".
        if(searchedPostcode != null) {
            StringBuilder address = new StringBuilder();
            address.append(searchedPostcode.street);
            if (!Validators.isNullOrEmpty(searchedPostcode.dependent_locality)) {
                address.append(", ").append(searchedPostcode.dependent_locality);
            }
            if (!Validators.isNullOrEmpty(searchedPostcode.post_town)) {
                address.append(", ").append(searchedPostcode.post_town);
            }
            tvAddress.setText(address.toString());
            // Writing the record's own post_code leaves the text watcher's comparison equal, so
            // searchedPostcode is kept. Focus then moves to the house number, the next field the
            // user must fill.
            etPostcode.setText(searchedPostcode.post_code);
            etHouseNumber.requestFocus();
        }
        // Edit mode hides search and makes the postcode non-focusable, so the zipcode sent by
        // saveAddress cannot drift from the saved one.
        if(savedAddress != null) {
            etPostcode.setText(savedAddress.zipcode);
            tvAddress.setText(savedAddress.address);
            etHouseNumber.setText(savedAddress.flat_no);
            btnSearch.setVisibility(View.GONE);
            etPostcode.setFocusable(false);
            // The title is matched ignoring case: "home" and "work" select their buttons, and any
            // other value, null included, selects Other.
            if("home".equalsIgnoreCase(savedAddress.title)) {
                rbHome.setChecked(true);
            } else if("work"
                    .equalsIgnoreCase(savedAddress.title)) {
                rbWork.setChecked(true);
            } else {
                rbOther.setChecked(true);
            }
            tvTitle.setText("Edit address");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The progress dialog is closed with the sheet so it does not stay on screen after the
        // sheet is gone.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDismiss(dialog);
    }
}

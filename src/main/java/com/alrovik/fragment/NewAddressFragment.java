/*
 * Lets a user enter or edit a delivery address in a dialog. A postcode is looked up on the server,
 * its street, locality and town are shown, and the user adds a house number and a Home/Work/Other
 * title. onViewCreated rebuilds the passed Address and res_id from the arguments, fills the form
 * and wires the listeners. Confirm either saves at once or first searches the postcode, setting
 * moveNext so that updateUi goes on into saveAddress. Requests start on new threads, UI changes
 * are posted with runOnUiThread, and the outcome goes back through the DialogDismissListener.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.R;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;
import com.alrovik.models.Postcode;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressFragment extends BaseFragment {

    private Button btnSearch;
    private TextView tvAddress, tvCancel, tvConfirm;
    private EditText etFlatNo, etPostcode;
    private RadioGroup rgAddressTitle;
    private RadioButton rbHome, rbWork, rbOther;
    /**
     * postcode holds the latest search result, or the stored current postcode, and the text
     * watcher clears it once the postcode text differs; currentPostcode is the value read from
     * preferences at construction.
     */
    private Postcode postcode, currentPostcode;
    private ArrayList<Address> addresses;
    private User loggedInUser;
    private Address savedAddress;
    private DialogDismissListener dialogDismissListener;
    /**
     * Set true only by Confirm when a lookup must come first; updateUi clears it and starts
     * saveAddress, so a lookup from Search never saves.
     */
    private boolean moveNext;
    /**
     * When non-empty, a new address is sent with it, and afterwards the address is checked against
     * the checkout addresses for it; that check parses it with Integer.parseInt.
     */
    private String res_id;


    /**
     * Reads the stored postcode and the logged-in user once, when the fragment is created, so
     * later changes to those preferences are not seen by this instance.
     */
    public NewAddressFragment(){
        currentPostcode = myApp.getMyPreferences().getCurrentPostcode();
        addresses = new ArrayList<>();
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        moveNext = false;
    }

    /**
     * The bundle holds only strings, so the Address travels as Gson JSON and is rebuilt in
     * onViewCreated.
     */
    public static NewAddressFragment getInstance(Address address,String res_id){
        NewAddressFragment fragment = new NewAddressFragment();
        Bundle bundle = new Bundle();
        bundle.putString("saved_address", new Gson().toJson(address));
        bundle.putString("res_id", res_id);
        fragment.setArguments(bundle);
        return fragment;
    }


    public void setDialogDismissListener(DialogDismissListener listener){
        this.dialogDismissListener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_addnew_address, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // currentPostcode is copied into postcode only when arguments exist, so a fragment built
        // without getInstance starts with no postcode.
        if(getArguments() != null){
            if(currentPostcode != null){
                postcode=currentPostcode;
            }

            res_id = getArguments().getString("res_id");
            String savedAddressGson = getArguments().getString("saved_address");

            if(savedAddressGson != null){
                savedAddress = new Gson().fromJson(savedAddressGson,Address.class);
            }
        }

        // The order matters: updateUi fills the form from the postcode and setListeners installs
        // the watcher before updateAddress writes the saved zipcode, so a saved zipcode that
        // differs from the stored postcode clears postcode through afterTextChanged.
        updateUi();
        setListeners();
        updateAddress();
    }


    /**
     * Does nothing for a new address; the title is matched case-insensitively, and any other
     * value, null included, checks Other.
     */
    private void updateAddress() {
        if(savedAddress != null){
            etPostcode.setText(savedAddress.zipcode);
            etFlatNo.setText(savedAddress.flat_no);
            tvAddress.setText(savedAddress.address);
            // Puts the cursor after the prefilled house number so typing appends to it.
            etFlatNo.setSelection(etFlatNo.getText().length());

            if("home".equalsIgnoreCase(savedAddress.title)){
                rbHome.setChecked(true);
            }else if("work".equalsIgnoreCase(savedAddress.title)){
                rbWork.setChecked(true);
            }else{
                rbOther.setChecked(true);
            }
        }
    }


    @Override
    protected void initViews(View v) {
        super.initViews(v);
        progressDialog = CommonFunctions.customProgressDialog(getActivity(),"Loading...");
        progressDialog.getWindow().setDimAmount(0.5f);

        tvAddress = v.findViewById(R.id.etAddress);
        etFlatNo = v.findViewById(R.id.etFlatNo);
        etPostcode = v.findViewById(R.id.etPostcode);
        rgAddressTitle = v.findViewById(R.id.rgAddressTitle);
        rbHome = v.findViewById(R.id.rbHome);
        rbWork = v.findViewById(R.id.rbWork);
        rbOther = v.findViewById(R.id.rbOther);
        btnSearch = v.findViewById(R.id.btnSearch);
        tvCancel = v.findViewById(R.id.tvCancel);
        tvConfirm = v.findViewById(R.id.tvConfirm);
    }

    private void setListeners() {

        // Resets moveNext so this lookup only refreshes the form; an empty postcode shows an error
        // on the field and sends no request.
        btnSearch.setOnClickListener(v -> {
            moveNext = false;
            etPostcode.setError(null);
            if(!Validators.isNullOrEmpty(etPostcode.getText().toString())){
                new Thread(this::searchPostcode).start();
            }else{
                etPostcode.setError("Please enter postcode");
            }
        });

        // Only an ENTER key-down event triggers a search; an editor action that arrives with a
        // null event is ignored. Returning false leaves the default handling in place.
        etPostcode.setOnEditorActionListener((v, actionId, event) -> {
            if(event != null){
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    if(getActivity() != null){
                        moveNext = false;
                        etPostcode.setError(null);
                        if(!Validators.isNullOrEmpty(etPostcode.getText().toString())){
                            new Thread(this::searchPostcode).start();
                        }else{
                            etPostcode.setError("Please enter postcode");
                        }
                    }
                }
            }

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
                // Forget the searched postcode once the user edits it
                if(postcode != null){
                    // The comparison ignores case, so "ab1 2cd" keeps a postcode stored as "AB1
                    // 2CD", and the setText in updateUi also leaves it intact.
                    if(!postcode.post_code.equalsIgnoreCase(s.toString())){
                        postcode = null;
                    }
                }
            }
        });

        tvCancel.setOnClickListener(v -> {
            if(dialogDismissListener != null){
                dialogDismissListener.onDialogDismiss(null);
            }
        });

        // After validation, a lookup comes first when an edited address's postcode text differs
        // from its zipcode (for example "AB1 2CD" against "AB1 2CE"), or when a new address has no
        // searched postcode; otherwise saving starts directly.
        tvConfirm.setOnClickListener(v -> {
            if(isValid()){
                // Look the postcode up first if it changed or was never searched, then save
                if((savedAddress != null && !savedAddress.zipcode.equalsIgnoreCase(etPostcode.getText().toString())) ||
                        (savedAddress == null && postcode == null)){
                    moveNext = true;
                    new Thread(this::searchPostcode).start();
                }else{
                    new Thread(this::saveAddress).start();
                }
            }
        });
    }


    /**
     * Runs on a worker thread and gathers the form values into an Address whose fields are then
     * passed to the add or update call.
     */
    private void saveAddress() {
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());

        Address body = new Address();
        body.action = "MyAccount";
        body.page = "AddressBookAdd";

        // An edit takes its zipcode and coordinates from savedAddress, which searchPostcode
        // refreshes after a lookup. A new address reads them from postcode, which Confirm makes
        // sure was searched before this runs.
        if(savedAddress != null){
            body.page = "AddressBook";
            body.addressAction = "AddressBookEdit";
            body.addressBookId = String.valueOf(savedAddress.id);
            body.zipcode = savedAddress.zipcode;
            body.latitude = savedAddress.latitude;
            body.longitude = savedAddress.longitude;

            // resid is copied from the saved address only when this dialog was opened with a
            // res_id.
            if(res_id != null){
                body.resid = savedAddress.resid;
            }
        }else{
            body.zipcode = postcode.post_code;
            body.latitude = postcode.latitude;
            body.longitude = postcode.longitude;
        }

        body.address = tvAddress.getText().toString();
        body.customer_id = String.valueOf(loggedInUser.customerId);
        body.flat_no = etFlatNo.getText().toString();

        // Each check is separate; if no button is checked, title stays unset in the request.
        if(rgAddressTitle.getCheckedRadioButtonId() == R.id.rbHome) {
            body.title = "Home";
        }

        if(rgAddressTitle.getCheckedRadioButtonId() == R.id.rbWork) {
            body.title = "Work";
        }

        if(rgAddressTitle.getCheckedRadioButtonId() == R.id.rbOther) {
            body.title = "Other";
        }

        ANRequest addressRequest;
        // The add call carries res_id; the update call identifies the entry by addressBookId
        // instead.
        if(savedAddress == null){
            addressRequest = ApiUtils.saveAddress(body.address,body.customer_id,body.flat_no,body.title,body.zipcode,body.latitude,body.longitude,res_id);
        }else{
            addressRequest = ApiUtils.updateAddress(body.addressBookId,body.address,body.customer_id,body.flat_no,body.title,body.zipcode,body.latitude,body.longitude);
        }

        addressRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null result from checkErrorMessage is handled as success, and anything else is
                // shown as a toast.
                String otherError = myApp.checkErrorMessage(response);

                if(getActivity() != null){
                    CommonFunctions.hideKeyboard(getActivity(),etFlatNo);
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }

                if(otherError == null){
                    Address addedAddress;
                    try {
                        // The saved address is read from result.Address. With a res_id, the
                        // deliverability check decides how the dialog closes; otherwise the
                        // server's message is shown. If parsing fails, the request body stands in
                        // as the added address and is also stored as the current address.
                        addedAddress = new Gson().fromJson(response.getJSONObject("result").getJSONObject("Address").toString(),Address.class);
                        if(!Validators.isNullOrEmpty(res_id)){
                            checkWithDeliverableAddresses(addedAddress);
                        }else{
                            ToastUtils.makeSnackToast(getActivity(),response.getJSONObject("result").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        addedAddress = body;
                        myApp.getMyPreferences().saveCurrentAddress(body);
                    }

                    // With a res_id, the dialog is closed by checkWithDeliverableAddresses
                    // instead, so it is not closed twice here.
                    if(Validators.isNullOrEmpty(res_id) && dialogDismissListener != null){
                        dialogDismissListener.onDialogDismiss(addedAddress);
                    }
                }else {
                    LogUtils.e("ERROR MESSAGE IN SAVE ADDRESS::",new Gson().toJson(response));
                    ToastUtils.makeToast(getActivity(),otherError);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("::SAVE ADDRESS ANERROR::");
                if(getActivity() != null){
                    getActivity().runOnUiThread(() -> progressDialog.hide());
                }

                if(!CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());
            }
        });
    }


    /**
     * Loads the customer's checkout addresses for res_id. If the new address's id appears in
     * outOfDelivery, the dialog closes with null and a not-deliverable message is shown; otherwise
     * it closes with the new address.
     */
    private void checkWithDeliverableAddresses(Address currentAddress) {
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());

        ArrayList<Address> nonDeliverableAddresses = new ArrayList<>();

        ApiUtils.getCheckoutAddresses(loggedInUser.customerId,Integer.parseInt(res_id)).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if(getActivity() != null)
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());

                String otherError = myApp.checkErrorMessage(response);
                if(otherError == null){
                    Type addressType = new TypeToken<List<Address>>(){}.getType();

                    try {
                        // Both lists are cleared before filling, so repeated checks do not pile up
                        // entries.
                        addresses.clear();
                        nonDeliverableAddresses.clear();
                        addresses.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("addressList").toString(),addressType));
                        nonDeliverableAddresses.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("outOfDelivery").toString(),addressType));

                        if(nonDeliverableAddresses.size() > 0){

                            for(Address address : nonDeliverableAddresses){
                                // Ids are compared with ==, so a match needs the id in
                                // outOfDelivery to equal the id the save response returned.
                                if(address.id == currentAddress.id){
                                    if(dialogDismissListener != null){
                                        dialogDismissListener.onDialogDismiss(null);
                                    }

                                    ToastUtils.makeSnackToast(getActivity(),"Sorry, entered address is not deliverable");
                                    return;
                                }
                            }
                        }

                        if(dialogDismissListener != null){
                            dialogDismissListener.onDialogDismiss(currentAddress);
                        }

                        ToastUtils.makeSnackToast(getActivity(),"Address added");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e("JSON EXCEPTION ",e.getLocalizedMessage());
                    }
                }else {
                    LogUtils.e(otherError);
                }

                // Reached after success, an error message or a parse failure, but not after the
                // not-deliverable return. When addressList is empty or was cleared before a parse
                // failure, the shared dialog pager moves to page index 1.
                if(addresses.size() == 0){
                    DeliverableChangeAddressDialog.viewPager.setCurrentItem(1);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if(getActivity() != null)
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());

                if(!CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());
            }
        });
    }


    /**
     * Old errors are cleared first so they do not linger after a fix. An empty postcode gives a
     * toast, an empty house number gives a field error with focus, and the address text is not
     * checked.
     */
    private boolean isValid() {
        etFlatNo.setError(null);
        etPostcode.setError(null);
        tvAddress.setError(null);

        if(Validators.isNullOrEmpty(etPostcode.getText().toString())){
            ToastUtils.makeToast(getActivity(),"Please enter postcode");
            return false;
        }

        if(Validators.isNullOrEmpty(etFlatNo.getText().toString())){
            etFlatNo.setError("Please enter house number/name");
            etFlatNo.requestFocus();
            return false;
        }

        return true;
    }


    /**
     * Sends the typed postcode. On success with result.record, the postcode is stored in the field
     * and in preferences, copied into an edited address, and shown through updateUi, which may go
     * on to save. If success is false, the result string is shown as a toast; a response without
     * success changes nothing.
     */
    private void searchPostcode(){
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> progressDialog.show());

        ApiUtils.getPostcode(etPostcode.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.has("success")){
                        if(response.getBoolean("success")){
                            if(response.has("result")){
                                JSONObject result = response.getJSONObject("result");

                                if(result.has("record")){
                                    // Stored in preferences as well, so the next new-address
                                    // dialog starts from this postcode.
                                    postcode = new Gson().fromJson(result.getJSONObject("record").toString(),Postcode.class);
                                    myApp.getMyPreferences().saveCurrentPostcode(postcode);

                                    if(savedAddress != null){
                                        savedAddress.zipcode = postcode.post_code;
                                        savedAddress.latitude = postcode.latitude;
                                        savedAddress.longitude = postcode.longitude;
                                    }
                                    updateUi();
                                }else{
                                    LogUtils.e("RECORD NOT FOUND: ",response.toString());
                                }
                            }else{
                                LogUtils.e("RESULT NOT FOUND: ",response.toString());
                            }
                        }else {
                            if(getActivity() != null){
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        if(response.has("result")){
                                            ToastUtils.makeToast(getActivity(),response.getString("result"));
                                        }else{
                                            LogUtils.e("RESULT IS NO SUCCESS: ",response.toString());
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

                // Dismisses the progress dialog after every response branch, including a JSON
                // failure.
                if(getActivity() != null){
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if(getActivity() != null)
                    getActivity().runOnUiThread(() -> progressDialog.hide());

                if(!CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());
            }
        });

    }

    /**
     * Joins street, dependent locality and post town with ", ", skipping empty parts. For example,
     * street "Mill Lane", an empty locality and town "Northby" give "Mill Lane, Northby". With no
     * postcode, the form is left as it is.
     */
    private void updateUi(){
        if(postcode != null){
            StringBuilder finalAddress = new StringBuilder();
            finalAddress.append(postcode.street);

            if(!Validators.isNullOrEmpty(postcode.dependent_locality)){
                finalAddress.append(", ");
                finalAddress.append(postcode.dependent_locality);
            }

            if(!Validators.isNullOrEmpty(postcode.post_town)){
                finalAddress.append(", ");
                finalAddress.append(postcode.post_town);
            }

            tvAddress.setText(finalAddress.toString());
            // This setText passes through the text watcher, but the text equals post_code, so
            // postcode is kept.
            etPostcode.setText(postcode.post_code);
            etFlatNo.requestFocus();

            // moveNext is cleared before saving, so each Confirm that needed a lookup saves once.
            if(moveNext){
                moveNext = false;
                new Thread(this::saveAddress).start();
            }
        }
    }
}

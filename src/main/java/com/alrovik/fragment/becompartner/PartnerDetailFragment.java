/*
 * Collects the business, address and contact details for the become-a-partner form and copies them
 * into the shared MyApp.becomePartner object before opening the next step. The postcode lookup
 * runs on a background thread, asks the postcode API, and keeps the parsed record in
 * searchPostcode; validation will not pass until that field is non-null. Cuisine, location count,
 * delivery and company type are picked in bottom sheets, and each sheet's dismiss callback
 * refreshes its summary label. The Next button validates every field and the shared choices in a
 * fixed order, then calls goNext on a new thread.
 */
package com.alrovik.fragment.becompartner;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.Validators;
import com.alrovik.fragment.CuisineBottomSheetFragment;
import com.alrovik.models.BecomePartner;
import com.alrovik.models.Cuisine;
import com.alrovik.models.Postcode;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static com.alrovik.common.Validators.isNullOrEmpty;
import static com.alrovik.utils.ToastUtils.makeToast;

public class PartnerDetailFragment extends BaseFragment {
    private EditText etBussinessName, etBuildingNo, etPostcode;
    private Button btnNext, btnBack, btnLookup;
    private EditText etFirstName, etSurname, etEmail, etPhoneNumber;
    /**
     * Result of the last postcode lookup. It is set only when the response has success true and a
     * result.record object, and it is cleared on every other response and on error.
     */
    private Postcode searchPostcode;
    private LinearLayout ll_Cuisine, ll_location, ll_delivery, ll_Address, ll_Company;
    /**
     * The cuisines chosen in the last cuisine sheet. The list is passed back into the sheet so the
     * previous choice is shown again.
     */
    private ArrayList<Cuisine> selectedCuisines = new ArrayList<>();
    private TextView tvCuisines, tvLocation, tvDeliver, tvAddress, tvCompany;
    /**
     * Comma-joined ids and names of selectedCuisines, rebuilt from scratch each time the cuisine
     * sheet is dismissed.
     */
    private StringBuilder cusisineId = new StringBuilder(), cusisineName = new StringBuilder();
    private String strLocation;
    private EditText etBussinessPostcard;
    private AppCompatSpinner spinnerAddress;

    public static PartnerDetailFragment getInstance() {
        PartnerDetailFragment fragment = new PartnerDetailFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_becomepartner_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new shared BecomePartner is assigned before updateView reads it, so the form shows
        // whatever a freshly built object holds, not values from an earlier visit.
        MyApp.becomePartner = new BecomePartner();
        setListners();
        updateView();
    }

    private void setListners() {
        // Each sheet's dismiss listener is attached right after show(), and the matching get...
        // method updates the label for that choice.
        ll_Cuisine.setOnClickListener(view -> {
            CuisineBottomSheetFragment fragment = CuisineBottomSheetFragment.getInstance(selectedCuisines);
            fragment.show(getChildFragmentManager(), "cuisine types");
            fragment.setDialogDismissListener(o -> getDataFromCuisine(o));
        });

        // The location, delivery and company handlers take their label text from
        // MyApp.becomePartner, not from the object the sheet passes back; that object is only
        // logged.
        ll_location.setOnClickListener(view -> {
            NumberOfLocationBottomSheetFragment fragment = NumberOfLocationBottomSheetFragment.getInstance();
            fragment.show(getChildFragmentManager(), "location");
            fragment.setDialogDismissListener(o -> getNoOfLocation(o));
        });

        ll_delivery.setOnClickListener(view -> {
            ProvideDeliveryBottomSheet fragment = ProvideDeliveryBottomSheet.getInstance();
            fragment.show(getChildFragmentManager(), "deliver");
            fragment.setDialogDismissListener(o -> getDeliver(o));
        });

        ll_Company.setOnClickListener(view -> {
            CompanyTypeBottomSheet fragment = CompanyTypeBottomSheet.getInstance();
            fragment.show(getChildFragmentManager(), "company");
            fragment.setDialogDismissListener(o -> getCompanyType(o));
        });
        // Only when every check in isValid passes is a worker thread started; goNext then reads
        // the EditTexts and starts the activity from that thread.
        btnNext.setOnClickListener(view -> {
            if (isValid())
                new Thread(this::goNext).start();
        });
        btnBack.setOnClickListener(view -> getActivity().onBackPressed());
        // The lookup needs only the business name, building number and postcode, so the contact
        // fields may still be empty at this point.
        btnLookup.setOnClickListener(view -> {
            if (isValidBussiness())
                new Thread(this::fetchPostCode).start();
        });
    }

    /**
     * Calls from a worker thread, so showing the progress dialog is posted to the UI thread. The
     * API request itself is asynchronous, and its result comes back through the listener.
     */
    private void fetchPostCode() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
            });
        }
        ApiUtils.getPostcode(etPostcode.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.e("PostCode::", new Gson().toJson(response));
                // Any earlier match is dropped first, so a later response without a usable record
                // leaves the form needing a new lookup.
                searchPostcode = null;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
                try {
                    // A missing "success" key skips every branch: searchPostcode stays null and
                    // the address row keeps its current visibility.
                    if (response.has("success")) {
                        if (response.getBoolean("success")) {
                            if (response.has("result")) {
                                JSONObject jsonObject = response.getJSONObject("result");
                                if (jsonObject.has("record")) {
                                    searchPostcode = new Gson().fromJson(jsonObject.getJSONObject("record").toString(), Postcode.class);
                                    ll_Address.setVisibility(View.VISIBLE);
                                    // The address line is the typed building number plus the
                                    // record's street, for example "12" and "High Street" give
                                    // "12, High Street".
                                    tvAddress.setText(new StringBuilder(etBuildingNo.getText().toString()).append(", ").append(searchPostcode.street));
                                } else {
                                    LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                    ll_Address.setVisibility(View.GONE);
                                }
                            } else {
                                LogUtils.e("RESULT NOT FOUND: ", response.toString());
                                ll_Address.setVisibility(View.GONE);
                            }
                        } else {
                            // With success false, "result" is taken as a message to show to the
                            // user. This branch runs on the UI thread because it shows a toast.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        if (response.has("result")) {
                                            makeToast(getActivity(), response.getString("result"));
                                            ll_Address.setVisibility(View.GONE);
                                        } else {
                                            LogUtils.e("RESULT IS NO SUCCESS: ", response.toString());
                                            ll_Address.setVisibility(View.GONE);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });

                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The dialog was already dismissed near the top of onResponse; this second dismiss
                // covers the path through the parsing code as well.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                // A failed request also clears the match and hides the address row, so isValid
                // will demand a new lookup.
                searchPostcode = null;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
                ll_Address.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Clears old errors first, then flags and focuses only the first empty field in the order
     * name, building number, postcode, so only one error shows at a time.
     */
    private boolean isValidBussiness() {
        etBussinessName.setError(null);
        etBuildingNo.setError(null);
        etPostcode.setError(null);

        if (isNullOrEmpty(etBussinessName.getText().toString())) {
            etBussinessName.setError("Please enter business name");
            etBussinessName.requestFocus();
            return false;
        } else if (isNullOrEmpty(etBuildingNo.getText().toString())) {
            etBuildingNo.setError("Please enter building number");
            etBuildingNo.requestFocus();
            return false;
        } else if (isNullOrEmpty(etPostcode.getText().toString())) {
            etPostcode.setError("Please enter postcode");
            etPostcode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The object from the sheet is only logged; the label comes from the shared company_type
     * field.
     */
    private void getCompanyType(Object o) {
        LogUtils.e("COMAPNY::", o.toString());
        tvCompany.setText(MyApp.becomePartner.company_type);
    }

    private void getDeliver(Object o) {
        LogUtils.e("DELIVER::", o.toString());
        tvDeliver.setText(MyApp.becomePartner.deliver);
    }

    private void getNoOfLocation(Object o) {
        LogUtils.e("LOCATION::", o.toString());
        // The label shows the shared no_of_location value in brackets, for example "Number of
        // location (2)".
        tvLocation.setText("Number of location (" + MyApp.becomePartner.no_of_location + ")");
    }

    /**
     * Expects the sheet to pass back an ArrayList of Cuisine; any other type fails the cast here.
     * Ids and names are joined with commas and no separator after the last item, so ids 3 and 7
     * named Thai and Indian give "3,7" and "Types of Cuisines (Thai,Indian)". An empty selection
     * stores an empty string as restaurant_cuisine.
     */
    private void getDataFromCuisine(Object o) {
        LogUtils.e("CUISINEDATA::", new Gson().toJson(o));
        selectedCuisines.clear();
        selectedCuisines.addAll((ArrayList<Cuisine>) o);
        cusisineName = new StringBuilder();
        cusisineId = new StringBuilder();
        for (int i = 0; i < selectedCuisines.size(); i++) {
            cusisineId.append(selectedCuisines.get(i).id);
            cusisineName.append(selectedCuisines.get(i).cuisine_name);
            if (i < (selectedCuisines.size() - 1)) {
                cusisineId.append(",");
                cusisineName.append(",");
            }
        }
        MyApp.becomePartner.restaurant_cuisine = cusisineId.toString();
        tvCuisines.setText("Types of Cuisines (" + cusisineName.toString() + ")");
        LogUtils.e("CUISINEID::", cusisineId.toString());
    }


    /**
     * Clears the contact-field errors, then checks in order: business fields, a successful lookup,
     * first name, surname, email format, phone, then the four bottom-sheet choices. It stops at
     * the first failure, with either a field error and focus or a toast.
     */
    private boolean isValid() {
        etFirstName.setError(null);
        etSurname.setError(null);
        etEmail.setError(null);
        etPhoneNumber.setError(null);
        if (!isValidBussiness()) {
            return false;
        } else if (searchPostcode == null) {
            makeToast(getActivity(), "Please lookup business address");
            return false;
        } else if (isNullOrEmpty(etFirstName.getText().toString())) {
            etFirstName.setError("Please enter your first name");
            etFirstName.requestFocus();
            return false;
        } else if (isNullOrEmpty(etSurname.getText().toString())) {
            etSurname.setError("Please enter your surname");
            etSurname.requestFocus();
            return false;
        } else if (!Validators.isEmail(etEmail.getText().toString())) {
            etEmail.setError("Please enter valid email");
            etEmail.requestFocus();
            return false;
        } else if (isNullOrEmpty(etPhoneNumber.getText().toString())) {
            etPhoneNumber.setError("Please enter your phone number");
            etPhoneNumber.requestFocus();
            return false;
        } else if (isNullOrEmpty(MyApp.becomePartner.company_type)) {
            makeToast(getActivity(), "Please Select company type ");
            return false;
        } else if (isNullOrEmpty(MyApp.becomePartner.restaurant_cuisine)) {
            makeToast(getActivity(), "Please Select cuisines ");
            return false;
        } else if (isNullOrEmpty(MyApp.becomePartner.no_of_location)) {
            makeToast(getActivity(), "Please Select numbers of location ");
            return false;
        } else if (isNullOrEmpty(MyApp.becomePartner.deliver)) {
            makeToast(getActivity(), "Please Select delivers ");
            return false;
        }
        return true;
    }

    /**
     * Runs on a worker thread. Recreates the shared object only if it is null, so choices already
     * saved by the bottom sheets are kept, and then writes in the typed fields.
     */
    private void goNext() {
        if (MyApp.becomePartner == null)
            MyApp.becomePartner = new BecomePartner();
        MyApp.becomePartner.restaurant_name = etBussinessName.getText().toString();
        MyApp.becomePartner.building_no = etBuildingNo.getText().toString();
        // Both the parsed lookup record and the raw postcode text are stored; the agreement step
        // reads the record's street to build the address.
        MyApp.becomePartner.postcode = searchPostcode;
        MyApp.becomePartner.restaurant_postcode = etPostcode.getText().toString();
        MyApp.becomePartner.first_name = etFirstName.getText().toString();
        MyApp.becomePartner.surname = etSurname.getText().toString();
        MyApp.becomePartner.email = etEmail.getText().toString();
        MyApp.becomePartner.phone = etPhoneNumber.getText().toString();

        // TransportActivity is told which screen to show through the "destination" extra, here
        // "receivingorder", and gets a "name" extra holding the title text.
        startActivity(new Intent(getActivity(), TransportActivity.class)
                .putExtra("destination", "receivingorder")
                .putExtra("name", "Become a Partner"));
    }

    /**
     * Binds every view that the listeners and validation use; each of those fields must be set
     * here before setListners runs in onViewCreated.
     */
    protected void initViews(View view) {
        super.initViews(view);
        btnBack = view.findViewById(R.id.btnBack);
        btnNext = view.findViewById(R.id.btnNext);
        ll_Cuisine = view.findViewById(R.id.llCuisine);
        ll_location = view.findViewById(R.id.llLocationCount);
        ll_delivery = view.findViewById(R.id.llDelivery);
        etBussinessName = view.findViewById(R.id.etBussinessName);
        etBuildingNo = view.findViewById(R.id.etBuldingNumber);
        etPostcode = view.findViewById(R.id.etPostcode);
        etFirstName = view.findViewById(R.id.etFirstName);
        etSurname = view.findViewById(R.id.etSurname);
        etEmail = view.findViewById(R.id.etEmail);
        etPhoneNumber = view.findViewById(R.id.etPhoneNumber);
        tvCuisines = view.findViewById(R.id.tvTypeOfCuisine);
        tvLocation = view.findViewById(R.id.tvNumberOfLocation);
        tvDeliver = view.findViewById(R.id.tvIsDeliver);
        btnLookup = view.findViewById(R.id.btnLookup);
        ll_Address = view.findViewById(R.id.llAddress);
        tvAddress = view.findViewById(R.id.tvAddress);
        ll_Company = view.findViewById(R.id.llCompany);
        tvCompany = view.findViewById(R.id.tvComapnyType);
    }

    /**
     * Copies the shared object's text fields into the inputs; the bottom-sheet labels are not
     * refreshed here.
     */
    private void updateView() {
        if (MyApp.becomePartner != null) {
            etBussinessName.setText(MyApp.becomePartner.restaurant_name);
            etBuildingNo.setText(MyApp.becomePartner.building_no);
            etPostcode.setText(MyApp.becomePartner.restaurant_postcode);

            etFirstName.setText(MyApp.becomePartner.first_name);
            etSurname.setText(MyApp.becomePartner.surname);
            etEmail.setText(MyApp.becomePartner.email);
            etPhoneNumber.setText(MyApp.becomePartner.phone);
        }
    }
}

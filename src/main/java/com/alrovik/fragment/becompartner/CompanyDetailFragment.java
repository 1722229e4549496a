/*
 * First step of the become-a-partner form, collecting a company name, building number and
 * postcode. Lookup validates the three fields and then requests the postcode record on a
 * background thread. A found record is kept in searchPostcode, with the postcode text it was
 * fetched for, and the building number and street are shown as the address. Next passes only when
 * that lookup matches the postcode currently typed; it then writes the fields and the record into
 * the static MyApp.becomePartner and opens TransportActivity. updateView refills the fields from
 * that shared model, so entries survive leaving and returning to the screen.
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

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.BecomePartner;
import com.alrovik.models.Postcode;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailFragment extends BaseFragment {
    private Button btnNext, btnBack, btnLookup;
    private EditText et_CompanyName, et_BuildingNo, et_Postcode;
    private LinearLayout ll_Address;
    private TextView tvAddress;

    /**
     * Record from the last successful lookup; null before any lookup and after any response that
     * did not contain a record.
     */
    private Postcode searchPostcode;
    /**
     * Set only on a successful lookup and never cleared; it matters only while searchPostcode is
     * non-null.
     */
    private String searchedPostcode;

    public static CompanyDetailFragment getInstance() {
        return new CompanyDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_company_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListner();
        updateView();
    }

    private void setListner() {

        btnBack.setOnClickListener(v -> getActivity().onBackPressed());

        btnNext.setOnClickListener(v -> {
            if (isValid()) {
                // Validation runs on the UI thread; only goNext moves to a new thread.
                new Thread(() -> goNext()).start();
            }
        });

        btnLookup.setOnClickListener(v -> {
            if (isValidDetails()) {
                // Validation happens before the thread starts, so a lookup is never sent with an
                // empty field.
                new Thread(() -> {
                    fetchPostcode();
                }).start();
            }
        });

    }

    /**
     * Creates the shared model on first use. company_postcode takes the field text as it is now,
     * which isValid has checked matches the postcode that searchPostcode was fetched for.
     */
    private void goNext() {

        if (MyApp.becomePartner == null) {
            MyApp.becomePartner = new BecomePartner();
        }
        MyApp.becomePartner.comapnyPostcode = searchPostcode;
        MyApp.becomePartner.company_name = et_CompanyName.getText().toString();
        MyApp.becomePartner.company_buldingno = et_BuildingNo.getText().toString();
        MyApp.becomePartner.company_postcode = et_Postcode.getText().toString();

        // The form data travels through the static shared model; the intent carries only the two
        // string extras.
        startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "menu&logo").putExtra("name", "Become a Partner"));
    }

    private void fetchPostcode() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }

        // Captured before the request so that searchedPostcode records the text actually looked
        // up, even if the field is edited while the request is running.
        String postcode = et_Postcode.getText().toString();
        ApiUtils.getPostcode(postcode).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtils.e("CompanyPostCode::", new Gson().toJson(response));
                // Reset first, so every path except a found record leaves Next blocked.
                searchPostcode = null;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                try {
                    // A response without a "success" key changes nothing beyond the reset and the
                    // dialog dismissal.
                    if (response.has("success")) {
                        if (response.getBoolean("success")) {
                            if (response.has("result")) {
                                JSONObject jsonObject = response.getJSONObject("result");
                                if (jsonObject.has("record")) {
                                    searchPostcode = new Gson().fromJson(jsonObject.getJSONObject("record").toString(), Postcode.class);
                                    searchedPostcode = postcode;
                                    ll_Address.setVisibility(View.VISIBLE);
                                    // Joins the building number and the street, e.g. "12" and
                                    // "High St" give "12, High St".
                                    tvAddress.setText(new StringBuilder(et_BuildingNo.getText().toString()).append(", ").append(searchPostcode.street));
                                } else {
                                    LogUtils.e("RECORD NOT FOUND: ", response.toString());
                                    ll_Address.setVisibility(View.GONE);
                                }
                            } else {
                                LogUtils.e("RESULT NOT FOUND: ", response.toString());
                                ll_Address.setVisibility(View.GONE);
                            }
                        } else {
                            // When success is false, the "result" string is shown as the error
                            // toast, on the UI thread.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        if (response.has("result")) {
                                            ToastUtils.makeToast(getActivity(), response.getString("result"));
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
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached even after a caught JSONException, so the dialog is dismissed on every
                // response path.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                // searchPostcode is reset on this path too, so Next stays blocked until another
                // lookup succeeds.
                searchPostcode = null;
                ll_Address.setVisibility(View.GONE);
                // Checked only after the UI is reset, to add the no-internet handling when the
                // device is offline.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Shared by Lookup and Next. Old errors are cleared first; the checks then run in field order,
     * and the first empty field alone gets the error and focus.
     */
    private boolean isValidDetails() {
        et_CompanyName.setError(null);
        et_BuildingNo.setError(null);
        et_Postcode.setError(null);
        if (Validators.isNullOrEmpty(et_CompanyName.getText().toString())) {
            et_CompanyName.setError("Please enter registered company name");
            et_CompanyName.requestFocus();
            return false;
        }
        if (Validators.isNullOrEmpty(et_BuildingNo.getText().toString())) {
            et_BuildingNo.setError("Please enter registered building number");
            et_BuildingNo.requestFocus();
            return false;
        }
        if (Validators.isNullOrEmpty(et_Postcode.getText().toString())) {
            et_Postcode.setError("Please enter registered postcode");
            et_Postcode.requestFocus();
            return false;
        }
        return true;
    }

    private boolean isValid() {
        if (!isValidDetails()) {
            return false;
        }
        // Exact string match: after a lookup for "AB1 2CD", editing the field to "AB12CD" or "ab1
        // 2cd" fails this test, and the address must be looked up again.
        if (searchPostcode == null || !et_Postcode.getText().toString().equals(searchedPostcode)) {
            ToastUtils.makeToast(getActivity(), "Please lookup business address");
            return false;
        }
        return true;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        btnNext = view.findViewById(R.id.btnNext);
        btnBack = view.findViewById(R.id.btnBack);
        et_CompanyName = view.findViewById(R.id.etCompanyName);
        et_BuildingNo = view.findViewById(R.id.etBuldingNumber);
        et_Postcode = view.findViewById(R.id.etRegisterdPostcode);
        btnLookup = view.findViewById(R.id.btnLookup);
        ll_Address = view.findViewById(R.id.llAddress);
        tvAddress = view.findViewById(R.id.tvAddress);
    }

    /**
     * Fields stay empty when no model exists yet; searchPostcode is not restored from the model,
     * so Next still requires a lookup in this instance.
     */
    private void updateView() {
        if (MyApp.becomePartner != null) {
            et_CompanyName.setText(MyApp.becomePartner.company_name);
            et_BuildingNo.setText(MyApp.becomePartner.company_buldingno);
            et_Postcode.setText(MyApp.becomePartner.company_postcode);
        }
    }
}

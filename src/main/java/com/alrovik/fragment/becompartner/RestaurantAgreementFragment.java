/*
 * Last step of the become-partner flow: the user must tick the agreement box before Next sends the
 * form. fetchData builds a multipart request from the shared MyApp.becomePartner object filled in
 * by earlier steps, and attaches the menu images and logo when they are present. If
 * myApp.checkErrorMessage finds no error in the response, it opens the thank-you screen in a fresh
 * task.
 */
package com.alrovik.fragment.becompartner;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class RestaurantAgreementFragment extends BaseFragment {

    private Button btnNext, btnBack;
    private CheckBox cbAgree;
    /**
     * Filled with the menu image list when images exist.
     */
    private ArrayList<ArrayList<File>> files;

    public static RestaurantAgreementFragment getInstance() {
        RestaurantAgreementFragment fragment = new RestaurantAgreementFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restraunt_agreement, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListners();
    }

    private void setListners() {
        // Next sends the form only when the box is ticked; otherwise the checkbox is recoloured
        // red with white text, and nothing here sets those colours back.
        btnNext.setOnClickListener(view -> {
            if (cbAgree.isChecked()) {
                fetchData();
            } else {
                cbAgree.setBackgroundColor(getResources().getColor(R.color.red));
                cbAgree.setTextColor(getResources().getColor(R.color.white));
            }
        });
        btnBack.setOnClickListener(view -> {
            getActivity().onBackPressed();
        });
        // Only ever sets the button clickable; unticking the box does not disable it, so the check
        // in the Next handler is what blocks sending.
        cbAgree.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (cbAgree.isChecked()) {
                btnNext.setClickable(true);
            }
        });
    }


    /**
     * Reads straight from MyApp.becomePartner. Both postcode and comapnyPostcode must be non-null,
     * because street is read from each to build the two address lines, for example "12, High
     * Street". Both city fields are always sent empty.
     */
    private void fetchData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
            });
        }
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(ApiEndPoints.BECOMEPARTNER)
                .addMultipartParameter("restaurant_name", MyApp.becomePartner.restaurant_name)
                .addMultipartParameter("restaurant_address", MyApp.becomePartner.building_no +
                        ", " + MyApp.becomePartner.postcode.street)
                .addMultipartParameter("restaurant_city", "")
                .addMultipartParameter("restaurant_postcode", MyApp.becomePartner.restaurant_postcode)
                .addMultipartParameter("first_name", MyApp.becomePartner.first_name)
                .addMultipartParameter("surname", MyApp.becomePartner.surname)
                .addMultipartParameter("email", MyApp.becomePartner.email)
                .addMultipartParameter("phone", MyApp.becomePartner.phone)
                .addMultipartParameter("restaurant_cuisine", MyApp.becomePartner.restaurant_cuisine)
                .addMultipartParameter("no_of_location", MyApp.becomePartner.no_of_location)
                .addMultipartParameter("deliver", MyApp.becomePartner.deliver)
                .addMultipartParameter("company_type", MyApp.becomePartner.company_type)
                .addMultipartParameter("payment", MyApp.becomePartner.payment)
                .addMultipartParameter("company_name", MyApp.becomePartner.company_name)
                .addMultipartParameter("company_first_address", MyApp.becomePartner.company_buldingno +
                        ", " + MyApp.becomePartner.comapnyPostcode.street)
                .addMultipartParameter("company_city", "")
                .addMultipartParameter("company_postcode", MyApp.becomePartner.company_postcode);
        // With at least one menu image, the files go as a list under "menu_image[]"; with a null
        // or empty list, an empty "menu_image" text part is sent instead.
        if (MyApp.becomePartner.menu_images != null && MyApp.becomePartner.menu_images.size() > 0) {
            files = new ArrayList<>();
            files.add(MyApp.becomePartner.menu_images);
            builder = builder.addMultipartFileList("menu_image[]", MyApp.becomePartner.menu_images);
        } else builder.addMultipartParameter("menu_image", "");
        // A missing logo is sent as an empty text part under the same "logo" key.
        if (MyApp.becomePartner.logo != null) {
            builder.addMultipartFile("logo", MyApp.becomePartner.logo);
        } else {
            builder.addMultipartParameter("logo", "");
        }
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {

                // A null result from checkErrorMessage is treated as success. The clear-task flags
                // then start TransportActivity in a new task, so Back cannot return to the form.
                if (myApp.checkErrorMessage(response) == null) {
                    LogUtils.e(new Gson().toJson(response));
                    startActivity(new Intent(getActivity(), TransportActivity.class)
                            .putExtra("destination", "thankyou")
                            .putExtra("name", "Become a Partner")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    // Any error result shows only a generic toast; the response details are not
                    // shown.
                    ToastUtils.makeToast(getActivity(), "Something goes wrong!");
                }
                // The dialog is dismissed on both branches, after navigation has been started.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
            }

            // A network failure only dismisses the dialog; nothing is shown to the user.
            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
            }
        });
    }

    /**
     * Binds the two buttons and the checkbox that setListners needs; they must be bound before
     * onViewCreated attaches the listeners.
     */
    protected void initViews(View view) {
        super.initViews(view);
        btnBack = view.findViewById(R.id.btnBack);
        btnNext = view.findViewById(R.id.btnNext);
        cbAgree = view.findViewById(R.id.cbAgreed);

    }
}

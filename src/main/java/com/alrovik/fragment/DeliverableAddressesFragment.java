/*
 * Lists the logged-in customer's addresses, split into those the restaurant in the cart can
 * deliver to and those out of delivery range, and reports the user's choice through a
 * DialogDismissListener. onViewCreated reads the restaurant id on a background thread and then
 * requests the checkout addresses, and the response fills one mixed feed shared with the adapter.
 * Tapping a row passes the item the adapter reports, Cancel passes null, and Confirm passes the
 * stored current address only if it is among the deliverable ones.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.CheckoutEligibleAddressAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;
import com.alrovik.models.Header;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliverableAddressesFragment extends BaseFragment {

    private RecyclerView rvAddress;
    /**
     * Mixed list the adapter renders: deliverable addresses, then a Header marker, then
     * out-of-delivery addresses.
     */
    private ArrayList<Object> feed;
    private ArrayList<Address> addresses;
    private ArrayList<Address> nonDeliverableAddress;
    private CheckoutEligibleAddressAdapter addressAdapter;
    private TextView tvCancel, tvConfirm;
    private DialogDismissListener dialogDismissListener;
    private int res_id;
    private User loggedInUser;

    public DeliverableAddressesFragment() {
        feed = new ArrayList<>();
        addresses = new ArrayList<>();
        nonDeliverableAddress = new ArrayList<>();
        // The user is captured at construction, and fetchAddress later reads customerId from this
        // field.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    }

    public static DeliverableAddressesFragment getInstance() {
        return new DeliverableAddressesFragment();
    }

    public void setDialogDismissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_addresslist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This login check reads preferences again rather than using the field set in the
        // constructor.
        if (myApp.getMyPreferences().getLoggedInUser() != null) {
            // The restaurant id is read from the cart DAO on a background thread before the fetch.
            new Thread(() -> {
                // res_id must be set before fetchAddress builds the request, so both run in order
                // on the same thread.
                res_id = myApp.getAppDatabase().cartDao().getRestaurantId();
                fetchAddress();
            }).start();
        } else {
            ToastUtils.makeToast(getActivity(), "Please login first");
        }
        // Runs at once, regardless of the fetch. tvCancel and tvConfirm must already be bound by
        // initViews.
        setListeners();
    }

    private void setListeners() {
        tvCancel.setOnClickListener(v -> {
            if (dialogDismissListener != null)
                dialogDismissListener.onDialogDismiss(null);
        });

        tvConfirm.setOnClickListener(v -> {

            // Matches by id against the deliverable list only. For example, a current address with
            // id 7 and deliverable ids 3 and 7 passes that address; with deliverable ids 3 and 5
            // the listener gets null.
            Address address = MyApp.getInstance().getMyPreferences().getCurrentAddress();
            boolean isAvailable = false;
            if (address != null) {
                for (Address allAddresses : addresses) {
                    if (allAddresses.id == address.id) {
                        isAvailable = true;
                        break;
                    }
                }
            }

            if (!isAvailable)
                address = null;

            if (dialogDismissListener != null)
                dialogDismissListener.onDialogDismiss(address);
        });
    }

    private void fetchAddress() {

        ApiUtils.getCheckoutAddresses(loggedInUser.customerId, res_id)
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errmsg = myApp.checkErrorMessage(response);
                        if (errmsg == null) {

                            Type type = new TypeToken<List<Address>>() {
                            }.getType();

                            try {
                                addresses.clear();
                                nonDeliverableAddress.clear();
                                addresses.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("addressList").toString(), type));
                                nonDeliverableAddress.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("outOfDelivery").toString(), type));
                                feed.clear();
                                // For example, two deliverable addresses and one out-of-range
                                // address give a four-row feed: A, B, Header, C. With no
                                // out-of-range addresses, no Header is added.
                                feed.addAll(addresses);

                                if (nonDeliverableAddress.size() > 0) {
                                    feed.add(new Header());
                                    feed.addAll(nonDeliverableAddress);
                                }

                                addressAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.e("JSON EXCEPTION ", e.getLocalizedMessage());
                            }
                        } else {
                            LogUtils.e(errmsg);
                        }
                        // Checked on every response, including error ones where the lists keep
                        // their earlier contents. With no deliverable addresses, the static view
                        // pager in DeliverableChangeAddressDialog moves to page index 1.
                        if (addresses.size() == 0) {
                            DeliverableChangeAddressDialog.viewPager.setCurrentItem(1);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        // The no-internet notice appears only when the device reports no
                        // connectivity; other failures are just printed.
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        rvAddress = view.findViewById(R.id.rvAddress);
        tvCancel = view.findViewById(R.id.tvCancel);
        tvConfirm = view.findViewById(R.id.tvConfirm);
        // Any row tap forwards the item the adapter reports straight to the dismiss listener.
        addressAdapter = new CheckoutEligibleAddressAdapter(feed, true, (position, item) -> {
            if (dialogDismissListener != null) {
                dialogDismissListener.onDialogDismiss(item);
            }
        });
        rvAddress.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvAddress.setAdapter(addressAdapter);
    }
}

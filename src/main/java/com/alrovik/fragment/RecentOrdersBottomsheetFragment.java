/*
 * Shows the logged-in customer's recent orders for the app's restaurant id in an expanded bottom
 * sheet, filters them by restaurant name, and opens a chat screen for a tapped order.
 * onViewCreated binds the views and adapter, starts the order request, then attaches the search
 * listeners. The request fills orders with the full server result and searchedOrders with the
 * visible subset. searchOrder derives the subset from orders and the search text, and its result
 * is copied into searchedOrders in place because the adapter holds that list. The request is
 * tagged so onDismiss can cancel it.
 */
package com.alrovik.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.adapters.RecentOrdersAdapter;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentOrdersBottomsheetFragment extends BottomSheetDialogFragment {
    private ProgressBar pbLoading;
    private EditText etSearch;
    private RecyclerView rvOrders;
    private RecentOrdersAdapter orderHistoryAdapter;
    /**
     * Read once, when the fragment is constructed. fetchOrders dereferences it for customerId, so
     * a user must be logged in by then.
     */
    private User loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();
    private MyApp myApp = MyApp.getInstance();

    /**
     * Full, unfiltered result of the last successful parse; searchOrder always filters from this
     * list.
     */
    private ArrayList<OrderHistory> orders = new ArrayList<>();
    /**
     * Backing list of the adapter, so it is cleared and refilled rather than reassigned. After
     * loading it equals orders; after a search it holds only the matches.
     */
    private ArrayList<OrderHistory> searchedOrders = new ArrayList<>();

    private LottieAnimationView lodingView;

    private TextView tvRecentOrders;

    public static RecentOrdersBottomsheetFragment getInstance() {
        RecentOrdersBottomsheetFragment fragment = new RecentOrdersBottomsheetFragment();
        return fragment;
    }

    @Override
    public int getTheme() {
        // API levels above LOLLIPOP use the app's bottom sheet style, while LOLLIPOP and older
        // fall back to the dialog fragment's default theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return R.style.BottomSheetDialogTheme;
        } else {
            return super.getTheme();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Once shown, the sheet is forced fully open and the collapsed state is skipped, so
        // dragging down hides it instead of stopping at a peek height. The container is looked up
        // by the Material library's bottom sheet id and left alone if it is missing.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews creates lodingView and the adapter that fetchOrders and its
        // callbacks touch, and setListeners needs etSearch to be bound.
        initViews(view);
        fetchOrders();
        setListeners();
    }

    private void setListeners() {

        // Only Back and Enter are marked as handled, and the keyboard is hidden after either.
        // Enter arrives as both key down and key up, so the filter runs twice
        // with the same result.
        etSearch.setOnKeyListener((v, keyCode, event) -> {
            // Dismissing only on key up keeps one Back press from acting on both its down and up
            // events.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                searchedOrders.clear();
                searchedOrders.addAll(searchOrder());
                orderHistoryAdapter.notifyDataSetChanged();
            } else {
                return false;
            }
            if (getActivity() != null) {
                CommonFunctions.hideKeyboard(getActivity(), etSearch);
            }
            return true;
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the search field restores the full list
                if (s.toString().length() == 0) {
                    searchedOrders.clear();
                    searchedOrders.addAll(searchOrder());
                    orderHistoryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initViews(View view) {
        etSearch = view.findViewById(R.id.etSearch);
        rvOrders = view.findViewById(R.id.rvRecentOrders);

        tvRecentOrders = view.findViewById(R.id.tvRecentOrders);

        pbLoading = view.findViewById(R.id.pbLoading);
        lodingView = view.findViewById(R.id.lodingView);

        // The "**" key path matches every layer, so the whole animation is tinted with
        // restaurant_primary. SRC_ATOP keeps each shape's alpha and replaces its color.
        lodingView.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });

        // The adapter gets searchedOrders by reference. A tap on an order serializes it with Gson
        // into the order_history extra, opens TransportActivity at the restaurant_chat destination
        // with its toolbar hidden, and closes the sheet. Items that are not OrderHistory are
        // ignored.
        orderHistoryAdapter = new RecentOrdersAdapter(searchedOrders, (position, item) -> {
            if (item instanceof OrderHistory) {
                startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "restaurant_chat")
                        .putExtra("name", "Chat").putExtra("order_history", new Gson().toJson(item)).putExtra("hideToolbar", true));
                dismiss();
            }
        });
        rvOrders.setAdapter(orderHistoryAdapter);
        rvOrders.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    private void fetchOrders() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.VISIBLE));
        }
        // Posts to the account endpoint for the OrderList page with the restaurant and customer
        // ids; the recent_orders tag is what onDismiss cancels.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT).addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "OrderList").addBodyParameter("restaurant_id", MyApp.RESTAURANT_ID).
                addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId)).setTag("recent_orders").build().
                getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));
                        }
                        // checkErrorMessage returns null when the response is usable. Otherwise
                        // its message is shown as a toast and both lists keep their previous
                        // contents.
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            Type listType = new TypeToken<List<OrderHistory>>() {
                            }.getType();
                            // searchedOrders is cleared before parsing, so if result or orderLists
                            // is missing the list shows empty while orders keeps its earlier
                            // contents.
                            searchedOrders.clear();
                            try {
                                searchedOrders.addAll(new Gson()
                                        .fromJson(response.getJSONObject("result").getJSONArray("orderLists").toString(), listType));
                                orders.clear();
                                // Any text already in the search field is not applied here; the
                                // freshly loaded list is shown unfiltered until the next search.
                                orders.addAll(searchedOrders);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.e(e.getLocalizedMessage());
                            }
                            orderHistoryAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.makeToast(getActivity(), errorMessage);
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // The heading depends on orders, not on the visible list, so it
                                // stays visible when a search matches nothing.
                                if (orders.size() == 0)
                                    tvRecentOrders.setVisibility(View.GONE);
                                else
                                    tvRecentOrders.setVisibility(View.VISIBLE);
                            });
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));
                        }
                        LogUtils.e("ORDER LIST ERROR");
                        // Only a lost connection triggers the no-internet handling. Other failures
                        // are just logged and the list is left as it was.
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Returns a new list and leaves orders untouched. An empty query copies every order. Otherwise
     * the match is a case-insensitive substring test on the restaurant name, and orders with no
     * name are skipped. For example, the query "cafe" keeps an order from "Sun Cafe" and drops one
     * from "Blue Grill".
     */
    private ArrayList<OrderHistory> searchOrder() {
        ArrayList<OrderHistory> fOrders = new ArrayList<>();
        String search = etSearch.getText().toString();
        if (search.isEmpty()) {
            fOrders.addAll(orders);
        } else {
            for (OrderHistory orderHistory : orders) {
                if (orderHistory.restaurant.restaurant_name != null && orderHistory.restaurant.restaurant_name.toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {
                    fOrders.add(orderHistory);
                }
            }
        }
        return fOrders;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Cancelling by tag stops a still-running order request when the sheet closes, before the
        // dialog fragment's own dismiss handling runs.
        AndroidNetworking.cancel("recent_orders");
        super.onDismiss(dialog);
    }
}

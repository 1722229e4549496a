/*
 * Shows one tab of a customer's order history. A background thread requests the full order list,
 * and the response listener parses it into orders. filterOrders then copies the entries that match
 * this fragment's status into feed, which backs the RecyclerView adapter. Adapter callbacks lead
 * to reordering, which may first clear an existing cart after confirmation, then writes cart rows
 * and opens MainActivity. They also lead to rating an order, which posts a review and reloads the
 * list. Swipe-to-refresh and a local "pushNotification" broadcast carrying refresh=true both
 * trigger the same reload.
 */
package com.alrovik.fragment;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.R;
import com.alrovik.activity.MainActivity;
import com.alrovik.adapters.OrderHistoryAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.CartItem;
import com.alrovik.models.HistoryCart;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends BaseFragment {
    private LinearLayout llNoData;
    private TextView tvMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvOrders;
    /**
     * The subset of orders that passes filterOrders for this tab's status. It is the list handed
     * to the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<Object> feed = new ArrayList<>();
    /**
     * Holds every order parsed from the last successful response, before filtering. It is cleared
     * at the start of each successful parse.
     */
    private ArrayList<OrderHistory> orders = new ArrayList<>();
    private OrderHistoryAdapter orderHistoryAdapter;
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * The tab key taken from the arguments ("upcoming" or "previous" as the tabs screen passes
     * them). It decides which order states filterOrders keeps and fills in the empty-state
     * message.
     */
    private String status;
    /**
     * Created in setListener; it is registered in onResume and unregistered in onStop.
     */
    private BroadcastReceiver broadcastReceiver;

    public OrderHistoryFragment() {
    }

    /**
     * Stores status in the arguments under "status" so it survives recreation. onCreateView reads
     * it back before the view is built.
     */
    public static OrderHistoryFragment getInstance(String status) {
        OrderHistoryFragment fragment = new OrderHistoryFragment();
        Bundle arguments = new Bundle();
        arguments.putString("status", status);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            status = getArguments().getString("status");
        }
        return inflater.inflate(R.layout.fragment_order_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both calls use swipeRefreshLayout and the adapter set up in initViews. setListener must
        // also run before onResume, because onResume skips registration while broadcastReceiver is
        // still null.
        fetchData();
        setListener();
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);

        llNoData = v.findViewById(R.id.llNoData);
        tvMessage = v.findViewById(R.id.tvMessage);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        rvOrders = v.findViewById(R.id.rvOrders);

        // Each adapter callback receives the clicked position and item, and is routed to
        // viewReceipt, reOrder or openRatingDialog.
        orderHistoryAdapter = new OrderHistoryAdapter(getActivity(), feed, this::viewReceipt, this::reOrder, this::openRatingDialog);

        rvOrders.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvOrders.setAdapter(orderHistoryAdapter);
    }

    private void setListener() {
        swipeRefreshLayout.setOnRefreshListener(this::fetchData);

        // Reloads only when the broadcast carries refresh=true; any other pushNotification
        // broadcast is ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("refresh", false)) {
                    fetchData();
                }
            }
        };
    }

    private void viewReceipt(int position, Object data) {

    }

    /**
     * Only OrderHistory items are handled; anything else is ignored. The cart lookup runs on a new
     * thread, and the warning dialog is posted back to the UI thread.
     */
    private void reOrder(int position, Object object) {
        if (object instanceof OrderHistory) {
            OrderHistory orderHistory = (OrderHistory) object;
            new Thread(() -> {
                // A positive restaurant id means the cart already holds items, so the user must
                // agree to clear it first. An id of 0 or less counts as an empty cart, which is
                // filled directly on this worker thread.
                if (myApp.getAppDatabase().cartDao().getRestaurantId() > 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() ->
                                showOtherRestaurantCartWarning(orderHistory)
                        );
                    }
                } else {
                    addItemsInCart(orderHistory);
                }
            }).start();
        }
    }

    /**
     * Asks before replacing a non-empty cart. Cancel just closes the dialog and leaves the cart as
     * it was.
     */
    private void showOtherRestaurantCartWarning(OrderHistory orderHistory) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogLayout = layoutInflater.inflate(R.layout.dialog_remove_card, null);

        TextView tvTitle = alertDialogLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = alertDialogLayout.findViewById(R.id.tvMessage);

        TextView tvCancel = alertDialogLayout.findViewById(R.id.tvCancel);
        TextView tvConfirm = alertDialogLayout.findViewById(R.id.tvConfirm);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Start new basket?");
        tvMessage.setText("Your basket already contains some items. Do you wish to clear the basket and add this order instead?");

        tvConfirm.setOnClickListener(v -> {
            // The stored order restaurant and all cart rows are removed before the reorder's items
            // go in, in sequence on the same worker thread, so new rows never mix with old ones.
            new Thread(() -> {
                myApp.getMyPreferences().deleteOrderRestaurant();
                myApp.getAppDatabase().cartDao().nukeTable();
                addItemsInCart(orderHistory);
            }).start();
            // The badge is reset right away on the UI thread, without waiting for the worker to
            // finish.
            MainActivity.tvCartItemsCountBadge.setText("0");
            MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);
            alertDialog.dismiss();
        });
        tvCancel.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(alertDialogLayout);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Copies the order's lines into cart rows. Each row is inserted on the calling worker thread.
     */
    private void addItemsInCart(OrderHistory orderHistory) {

        ArrayList<CartItem> items = new ArrayList<>();
        for (HistoryCart historyCart : orderHistory.carts) {
            // Lines whose total_price is 0 are skipped. For example, an order with line totals of
            // 12.5, 0 and 3 yields two cart rows.
            if (historyCart.total_price != 0) {
                LogUtils.e(historyCart.menu_name);
                CartItem cartItem = new CartItem();
                cartItem.menu_id = historyCart.menu_id;
                cartItem.Addon_name = historyCart.subaddons_name;
                cartItem.menu_name = historyCart.menu_name;
                cartItem.res_id = historyCart.restaurant_id;
                cartItem.Menu_price = historyCart.menu_price;
                cartItem.quantity = historyCart.quantity;
                cartItem.Total = historyCart.total_price;
                // menu_type is copied only when the nested menu is present; otherwise the CartItem
                // keeps its default.
                if (historyCart.restaurant_menu != null)
                    cartItem.menu_type = historyCart.restaurant_menu.menu_type;

                items.add(cartItem);

                myApp.getAppDatabase().cartDao().insertAll(cartItem);
            }
        }
        // MainActivity is opened with the restaurant id and name only if at least one row was
        // added. If every line had a zero total, nothing visible happens.
        if (items.size() > 0) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("resId", orderHistory.restaurant.id);
            intent.putExtra("res_name", orderHistory.restaurant.restaurant_name);
            startActivityForResult(intent, Constants.CODE_REFRESH);
        }
    }

    /**
     * Every reload path goes through here: first load, swipe, broadcast, and after a review. This
     * means fetchOrders always starts on a fresh thread.
     */
    private void fetchData() {
        new Thread(this::fetchOrders).start();
    }

    private void fetchOrders() {
        // Shows the spinner and hides the empty state before the request, posting through the UI
        // thread because this runs on a worker.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(true);
                llNoData.setVisibility(View.GONE);
            });
        }
        // Requests the customer's order list with action MyAccount and page OrderList.
        ApiUtils.getHistory("MyAccount", "OrderList", String.valueOf(loggedInUser.customerId)).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                            swipeRefreshLayout.setRefreshing(false)
                    );
                }
                // A null result from checkErrorMessage means success. When there is an error
                // message, the previous orders and feed stay as they were.
                String errorMsg = myApp.checkErrorMessage(jsonObject);
                if (errorMsg == null) {
                    Type type = new TypeToken<List<OrderHistory>>() {
                    }.getType();
                    // If the JSON lacks result.orderLists, the JSONException leaves orders empty.
                    // filterOrders then produces an empty feed and the no-data view appears.
                    orders.clear();
                    try {
                        orders.addAll(new Gson().fromJson(jsonObject.getJSONObject("result").getJSONArray("orderLists").toString(), type));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                    }
                    filterOrders();
                }
                // Runs after filtering. With status "upcoming" and no matches, the message reads
                // "Seems like you don't have any upcoming orders."
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (feed.size() == 0) {
                            llNoData.setVisibility(View.VISIBLE);
                            tvMessage.setText(String.format("Seems like you don't have any %s orders.", status));
                        } else {
                            llNoData.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        llNoData.setVisibility(View.VISIBLE);
                        tvMessage.setText(String.format("Seems like you don't have any %s orders.", status));
                    });
                }
                LogUtils.e("ORDER HISTORY ERROR");
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Rebuilds feed from orders by a case-insensitive status match. The "previous" tab keeps
     * delivered and failed orders; the "upcoming" tab keeps accepted, pending, waiting, driver
     * accepted and collected. A status in neither group, such as "cancelled", shows in no tab. A
     * tab status other than these two leaves feed empty.
     */
    private void filterOrders() {
        feed.clear();
        for (OrderHistory orderHistory : orders) {
            if (status.equalsIgnoreCase("previous")) {
                if (orderHistory.status.equalsIgnoreCase("delivered") || orderHistory.status.equalsIgnoreCase("failed")) {
                    feed.add(orderHistory);
                }
            } else if (status.equalsIgnoreCase("upcoming")) {
                if (orderHistory.status.equalsIgnoreCase("accepted") || orderHistory.status.equalsIgnoreCase("pending")
                        || orderHistory.status.equalsIgnoreCase("waiting") || orderHistory.status.equalsIgnoreCase("driver accepted") || orderHistory.status.equalsIgnoreCase("collected")) {
                    feed.add(orderHistory);
                }
            }
        }
        // After feed is rebuilt, the adapter is notified on the UI thread and the no-data view is
        // toggled to match the feed's size.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                orderHistoryAdapter.notifyDataSetChanged();

                if (feed.size() == 0) {
                    llNoData.setVisibility(View.VISIBLE);
                } else {
                    llNoData.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The dialog stays open until a rating of at least 1 is chosen; confirming with 0 stars only
     * shows a toast. Cancel discards the input without sending anything.
     */
    private void openRatingDialog(int position, Object object) {
        OrderHistory orderHistory = (OrderHistory) object;
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogLayout = layoutInflater.inflate(R.layout.dialog_write_review, null);

        SimpleRatingBar rating = alertDialogLayout.findViewById(R.id.rating);
        EditText et_Reviewtext = alertDialogLayout.findViewById(R.id.et_Reviewtext);
        TextView tvCancel = alertDialogLayout.findViewById(R.id.tvCancel);
        TextView tvConfirm = alertDialogLayout.findViewById(R.id.tvConfirm);
        TextView tvInfo = alertDialogLayout.findViewById(R.id.tvInfo);

        tvConfirm.setOnClickListener(v -> {
            String message = et_Reviewtext.getText().toString();
            float rate = rating.getRating();
            CommonFunctions.hideKeyboard(getActivity(), et_Reviewtext);
            if (rate < 1) {
                ToastUtils.makeToast(getActivity(), "Please enter rating");
            } else {
                alertDialog.dismiss();
                sendrating(object, rate, message);
            }
        });
        tvCancel.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(alertDialogLayout);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Posts the review as form fields to the MY_ACCOUNT endpoint with page OrderReview. The float
     * rating is turned into text by string concatenation, so 4 stars is sent as "4.0". The
     * progress dialog shown here is hidden in both callbacks.
     */
    private void sendrating(Object o, float rate, String message) {
        progressDialog.show();
        AndroidNetworking.post(ApiEndPoints.MY_ACCOUNT)
                .addBodyParameter("order_id", ((OrderHistory) o).id + "")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "OrderReview")
                .addBodyParameter("rating", rate + "")
                .addBodyParameter("message", message)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                            progressDialog.hide()
                    );
                }
                String errorMsg = myApp.checkErrorMessage(jsonObject);
                if (errorMsg == null) {
                    // The success dialog is shown only while the fragment is attached to an
                    // activity, because it needs that activity to build and inflate the dialog.
                    if (getActivity() != null) showReviewDone();
                } else {
                    ToastUtils.makeSnackToast(getActivity(), errorMsg);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    progressDialog.hide();
                }
                ToastUtils.makeSnackToast(getActivity(), "Something went wrong");
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Plays the review_star animation in a non-cancelable dialog. When the animation ends, the
     * dialog is dismissed and the order list is reloaded from the server.
     */
    private void showReviewDone() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogLayout = layoutInflater.inflate(R.layout.dialog_order_placed, null);

        LottieAnimationView animationView = alertDialogLayout.findViewById(R.id.animation_view);
        TextView tvMessage = alertDialogLayout.findViewById(R.id.tvMessage);

        animationView.setAnimation(R.raw.review_star);
        tvMessage.setText("Review submitted successfully");
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Dismiss and reload run 10 ms later on the looper of the thread that delivered
                // onAnimationEnd. fetchData starts its own worker, so the outer thread only hands
                // off to it.
                new Handler(Looper.myLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                                new Thread(() -> {
                                    fetchData();
                                }).start();
                            }
                        }, 10L);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        alertDialog.setView(alertDialogLayout);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps repeated resumes from registering the same receiver twice,
        // which would trigger one reload per registration.
        if (getActivity() != null && broadcastReceiver !=null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((broadcastReceiver), new IntentFilter("pushNotification"));
        }

    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, so broadcasts that arrive while the fragment is
        // stopped cause no reloads; onResume registers it again.
        if (getActivity() != null && broadcastReceiver !=null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver((broadcastReceiver));
        super.onStop();
    }
}

/*
 * Shows the receipt for one order and lets the customer rate it. onCreateView reads the order id,
 * the dine-in flag and the rating flag from the arguments. onViewCreated then calls updateViews,
 * which does nothing until data exists, starts fetchData and wires the refresh, back and review
 * listeners. fetchOrderDetails posts the request on a worker thread, parses result.OrderDetail
 * into orderDetails and calls updateViews, which fills each label and hides rows that don't apply.
 * A review that succeeds, or a "pushNotification" local broadcast carrying refresh=true received
 * between onResume and onStop, triggers another fetch.
 */
package com.alrovik.fragment;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.OrderHistoryCartAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.HistoryCart;
import com.alrovik.models.OrderDetail;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderReceiptFragment extends BaseFragment {
    private TextView tvTitle, tvOrderId, tvSubTotal, tvTotal, tvDeliveryFee, tvDiscount, tvAddress, tvCardDetails,
            tvScreenTitle, tvTipAmount, tvCharityAmount, tvWalletAmount,
            tvRewardDiscount, tvServiceCharge, tvInstructionTitle,
            tvOrderType, tvOrderStatus, tvAddReview, tvFailedReason, tvFailedReasonLabel;
    private RecyclerView rvCartItems;
    /**
     * The adapter built in initViews holds this same list, so updateViews clears and refills it in
     * place instead of replacing it.
     */
    private ArrayList<HistoryCart> carts = new ArrayList<>();
    private OrderHistoryCartAdapter cartAdapter;
    private DecimalFormat df_2 = new DecimalFormat("#.##");
    private ImageView ivMethod, ivBackArrow;
    /**
     * Null until the first fetch parses successfully; updateViews returns without touching any
     * view while it is null.
     */
    private OrderDetail orderDetails;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView nestedScrollView;
    private LinearLayout cvInstructions, cvFailedReason;
    private LinearLayout llBackArrow;
    /**
     * Read once when the fragment object is constructed; its customerId is sent with both the
     * detail request and the review request.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    private TextView tvInstructions;
    private String orderId;
    /**
     * Selects the dine-in page names for both requests, the dinein_carts list instead of carts,
     * and the gratuity row instead of the delivery fee and address rows.
     */
    private boolean isDineIn = false;
    private BroadcastReceiver broadcastReceiver;
    /**
     * firstTime stays true until the first successful parse, so a true shouldRate opens the review
     * dialog automatically only once, not on each refresh.
     */
    private boolean shouldRate, firstTime = true;

    /**
     * The bundle starts empty; callers must add "order_id" as a decimal integer string, because
     * both requests pass it through Integer.parseInt. "is_dinein" and "shouldRate" are optional.
     */
    public static OrderReceiptFragment getInstance() {
        OrderReceiptFragment f = new OrderReceiptFragment();
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundle.getBoolean returns false for a missing key, so a caller that omits the flags gets
        // a delivery-style receipt with no automatic review prompt.
        if (getArguments() != null) {
            orderId = getArguments().getString("order_id");
            isDineIn = getArguments().getBoolean("is_dinein");
            shouldRate = getArguments().getBoolean("shouldRate");
        }
        return inflater.inflate(R.layout.fragment_order_receipt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvScreenTitle.setText("Receipt");
        tvScreenTitle.setVisibility(View.VISIBLE);
        // On a fresh fragment this paints nothing. If orderDetails still holds an earlier
        // response, the cached receipt shows at once while the new fetch runs.
        updateViews();
        fetchData();
        setListners();
        // Pull-to-refresh reuses the same background fetch path as the initial load.
        swipeRefreshLayout.setOnRefreshListener(() -> fetchData());
        llBackArrow.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });
    }

    /**
     * Only creates the receiver. onResume registers it and onStop removes it, and the non-null
     * check there passes because onViewCreated runs before the first resume.
     */
    private void setListners() {
        tvAddReview.setOnClickListener(view -> {
            openReviewDialog();
        });
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents on this action without refresh=true are ignored.
                if (intent.getBooleanExtra("refresh", false)) fetchData();
            }
        };
    }

    /**
     * Builds a non-cancelable review dialog with a transparent window background, so only the
     * Cancel or Confirm buttons close it.
     */
    private void openReviewDialog() {
        AlertDialog myalert = new AlertDialog.Builder(getActivity()).create();
        myalert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myview = inflater.inflate(R.layout.dialog_write_review, null);

        SimpleRatingBar ratingBar = myview.findViewById(R.id.rating);
        EditText reviewText = myview.findViewById(R.id.et_Reviewtext);
        TextView tvCancel = myview.findViewById(R.id.tvCancel);
        TextView tvConfirm = myview.findViewById(R.id.tvConfirm);
        TextView tvInfo = myview.findViewById(R.id.tvInfo);
        tvConfirm.setOnClickListener(view -> {

            String review = reviewText.getText().toString();
            float rating = ratingBar.getRating();
            // A rating below 1, including the 0 of a bar that was never touched, keeps the dialog
            // open with a toast. The review text may be empty.
            if (rating < 1) {
                ToastUtils.makeToast(getActivity(), "Please enter rating");
            } else {
                // The dialog closes before the request finishes. sendrating's callbacks report the
                // result.
                sendrating(rating, review);
                myalert.dismiss();
            }

        });
        tvCancel.setOnClickListener(view -> {
            myalert.dismiss();
        });
        myalert.setView(myview);
        myalert.setCancelable(false);
        myalert.show();
    }

    /**
     * Posts the rating and message to MY_ACCOUNT, using page DineinOrderReview or OrderReview. The
     * shared progressDialog is shown here and hidden in both callbacks, and a null from
     * checkErrorMessage counts as success.
     */
    private void sendrating(float rating, String review) {
        progressDialog.show();
        AndroidNetworking.post(ApiEndPoints.MY_ACCOUNT)
                .addBodyParameter("order_id", String.valueOf(Integer.parseInt(orderId)))
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", isDineIn ? "DineinOrderReview" : "OrderReview")
                .addBodyParameter("rating", "" + rating)
                .addBodyParameter("message", review)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog is hidden on the UI thread, and only while the
                        // fragment is still attached to an activity.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.hide());
                        String errorMessage = myApp.checkErrorMessage(response);

                        if (errorMessage == null) {
                            // The confirmation dialog refetches when its animation ends.
                            // updateViews can then hide the review button once the new review
                            // shows up under the current customer.
                            showReviewDone();
                        } else {
                            ToastUtils.makeToast(getActivity(), errorMessage);
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (getActivity() != null)
                            progressDialog.hide();
                        ToastUtils.makeToast(getActivity(), "Something went wrong");
                        // After the generic toast, the app's no-internet handling also runs when
                        // the device is offline.
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Plays the review_star animation in a non-cancelable dialog. The dialog closes only when the
     * animation-end callback dismisses it.
     */
    private void showReviewDone() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myview = inflater.inflate(R.layout.dialog_order_placed, null);
        LottieAnimationView animationView = myview.findViewById(R.id.animation_view);
        TextView tvMessage = myview.findViewById(R.id.tvMessage);
        animationView.setAnimation(R.raw.review_star);
        tvMessage.setText("Review submitted successfully");
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The runnable is posted 10 ms after the animation ends, on the looper of the
                // thread delivering that callback. It dismisses the dialog and then refetches the
                // order.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        // fetchData already starts its own thread, so this outer thread only wraps
                        // that start.
                        new Thread(() -> fetchData()).start();
                    }
                }, 10);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        alertDialog.setView(myview);
        alertDialog.setCancelable(false);
        alertDialog.show();

    }


    /**
     * Each caller (first load, pull-to-refresh, broadcast, post-review) starts a new thread
     * running fetchOrderDetails. Calls are not merged, so each one issues its own request.
     */
    private void fetchData() {
        new Thread(this::fetchOrderDetails).start();
    }

    /**
     * Repaints the receipt from orderDetails. The tip, charity, wallet and address rows are only
     * ever set to GONE here, never back to VISIBLE, so their shown state comes from the layout
     * until a response hides them.
     */
    private void updateViews() {
        if (orderDetails != null) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.type = orderDetails.payment_method;
            // The header shows the creation time only when a restaurant name is present. Colons
            // are stripped from created before formatTimestamp applies the pattern: day, short
            // month, year, "at", 12-hour time with AM/PM.
            if (orderDetails.restaurant != null && orderDetails.restaurant.restaurant_name != null) {
                tvTitle.setText(String.format(CommonFunctions.formatTimestamp(orderDetails.created.replace(":", ""), "dd MMM yyyy 'at' hh:mm a")));
            }
            tvOrderId.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvOrderId.setText("Order #" + orderDetails.order_number);
            if (!Validators.isNullOrEmpty(orderDetails.order_type)) {
                // Capitalises the first letter, e.g. "delivery" becomes "Delivery". A null or
                // empty order_type shows "Dinein".
                tvOrderType.setText(orderDetails.order_type.substring(0, 1).toUpperCase() + orderDetails.order_type.substring(1));
            } else {
                tvOrderType.setText("Dinein");
            }
            // Same capitalisation, but without the empty check, so status must be a non-empty
            // string.
            tvOrderStatus.setText(orderDetails.status.substring(0, 1).toUpperCase() + orderDetails.status.substring(1));
            carts.clear();
            // Only one of the two cart lists is copied, chosen by the dine-in flag. A null list
            // leaves the receipt with no items.
            if (isDineIn) {
                if (orderDetails.dinein_carts != null)
                    carts.addAll(orderDetails.dinein_carts);
            } else {
                if (orderDetails.carts != null)
                    carts.addAll(orderDetails.carts);
            }
            cartAdapter.notifyDataSetChanged();
            tvSubTotal.setText(String.format("Subtotal: %s%s", myApp.getCurrencySymbol(),
                    MyApp.df.format(orderDetails.order_sub_total)));
            // The total adds charity on top of the grand total, e.g. 20.00 + 1.00 passes 21.00 to
            // MyApp.df.
            tvTotal.setText(String.format("Total: %s%s", myApp.getCurrencySymbol(),
                    MyApp.df.format(orderDetails.order_grand_total + orderDetails.charity_amount)));

            // Voucher and offer amounts are combined into one negative line, e.g. 2.50 + 1.00
            // shows as minus 3.50. The line is hidden when their sum is not positive.
            if (orderDetails.offer_amount + orderDetails.voucher_amount > 0) {
                tvDiscount.setText(String.format("Discount: -%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.voucher_amount + orderDetails.offer_amount)));
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }

            // reward_used counts as set for "yes" or "y" in any case, and must be non-null. The %%
            // in the format prints a literal percent sign after the percentage.
            if (orderDetails.reward_used.equalsIgnoreCase("yes") || orderDetails.reward_used.equalsIgnoreCase("y")) {
                tvRewardDiscount.setVisibility(View.VISIBLE);
                tvRewardDiscount.setText(String.format("Reward discount(%s%%): -%s%s", MyApp.df.format(orderDetails.reward_offer_percentage), myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.reward_offer)));
            } else {
                tvRewardDiscount.setVisibility(View.GONE);
            }

            tvServiceCharge.setText(String.format("Service charge: %s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.service_charge)));

            // Every branch below reports grand total plus charity minus wallet credit, e.g. 20.00
            // + 1.00 - 5.00 = 16.00. A null payment_method, or one matching none of stripe,
            // paypal, cod, wallet or credit, leaves tvCardDetails unchanged.
            if ("stripe".equalsIgnoreCase(orderDetails.payment_method)) {
                if (orderDetails.cardDetails != null && !Validators.isNullOrEmpty(orderDetails.cardDetails.card_brand)) {
                    paymentMethod.card_brand = orderDetails.cardDetails.card_brand;
                    tvCardDetails.setText(String.format("Your card **** %s was charged %s%s",
                            orderDetails.cardDetails.card_number,
                            myApp.getCurrencySymbol(), MyApp.df.format((orderDetails.order_grand_total + orderDetails.charity_amount) - orderDetails.wallet_amount)));
                } else {
                    tvCardDetails.setText(String.format("Your card was charged %s%s", myApp.getCurrencySymbol(),
                            MyApp.df.format((orderDetails.order_grand_total + orderDetails.charity_amount) - orderDetails.wallet_amount)));
                }
            } else if ("paypal".equalsIgnoreCase(orderDetails.payment_method)) {
                tvCardDetails.setText(String.format("Your paypal account was charged %s%s",
                        myApp.getCurrencySymbol(), MyApp.df.format((orderDetails.order_grand_total + orderDetails.charity_amount) - orderDetails.wallet_amount)));

            } else if ("cod".equalsIgnoreCase(orderDetails.payment_method)) {
                tvCardDetails.setText(String.format("You paid %s%s cash", myApp.getCurrencySymbol(),
                        MyApp.df.format((orderDetails.order_grand_total + orderDetails.charity_amount) - orderDetails.wallet_amount)));

            } else if ("wallet".equalsIgnoreCase(orderDetails.payment_method) || "credit".equalsIgnoreCase(orderDetails.payment_method)) {
                tvCardDetails.setText(String.format("%s%s paid via Credit", myApp.getCurrencySymbol(),
                        MyApp.df.format((orderDetails.order_grand_total + orderDetails.charity_amount) - orderDetails.wallet_amount)));
            }

            // Dine-in receipts drop the address, delivery fee and review button, and label any
            // positive gratuity in the tip row.
            if (isDineIn) {
                tvAddress.setVisibility(View.GONE);
                tvDeliveryFee.setVisibility(View.GONE);
                tvAddReview.setVisibility(View.GONE);

                if (orderDetails.gratuity > 0) {
                    tvTipAmount.setText(String.format("Gratuity: %s%s", myApp.getCurrencySymbol(),
                            MyApp.df.format(orderDetails.gratuity)));
                } else {
                    tvTipAmount.setVisibility(View.GONE);
                }
            } else {
                tvDeliveryFee.setText(String.format("Delivery fee: %s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.delivery_charge)));
                // Only delivery orders show an address. The wording switches to "Delivered to"
                // once the status is delivered.
                if (!Validators.isNullOrEmpty(orderDetails.order_type) && orderDetails.order_type.equalsIgnoreCase("delivery")) {
                    if (orderDetails.status.equalsIgnoreCase("delivered")) {
                        tvAddress.setText(String.format("Delivered to %s ", orderDetails.address));
                    } else {
                        tvAddress.setText(String.format("Address: %s ", orderDetails.address));
                    }
                } else {
                    tvAddress.setVisibility(View.GONE);
                }

                if (orderDetails.driver_tip > 0) {
                    tvTipAmount.setText(String.format("Tip Amount: %s%s", myApp.getCurrencySymbol(),
                            MyApp.df.format(orderDetails.driver_tip)));
                } else {
                    tvTipAmount.setVisibility(View.GONE);
                }
            }


            // Runs after the dine-in branch, so its result overrides the earlier hiding of the
            // review button. The button shows only for delivered orders that have an order_type.
            if (orderDetails.status.equalsIgnoreCase("delivered") && !Validators.isNullOrEmpty(orderDetails.order_type)) {
                if (orderDetails.reviews != null && orderDetails.reviews.size() > 0) {
                    // Only the first review is compared. The current customer is read fresh from
                    // preferences here rather than from loggedInUser.
                    if (orderDetails.reviews.get(0).customer_id == MyApp.getInstance().getMyPreferences().getLoggedInUser().customerId) {
                        tvAddReview.setVisibility(View.GONE);
                    } else {
                        tvAddReview.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvAddReview.setVisibility(View.VISIBLE);
                }
            } else {
                tvAddReview.setVisibility(View.GONE);
            }

            // The failed-reason card and its label appear only when the status is failed and a
            // reason text exists.
            if (orderDetails.status.equalsIgnoreCase("failed") && !Validators.isNullOrEmpty(orderDetails.failed_reason)) {
                cvFailedReason.setVisibility(View.VISIBLE);
                tvFailedReasonLabel.setVisibility(View.VISIBLE);
                tvFailedReason.setText(orderDetails.failed_reason);
            } else {
                cvFailedReason.setVisibility(View.GONE);
                tvFailedReasonLabel.setVisibility(View.GONE);
            }

            if (orderDetails.charity_amount > 0) {
                // The label of the charity row comes from the server's charity_message.
                tvCharityAmount.setText(String.format("%s: %s%s", orderDetails.charity_message,
                        myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.charity_amount)));
            } else {
                tvCharityAmount.setVisibility(View.GONE);
            }

            if (orderDetails.wallet_amount > 0) {
                tvWalletAmount.setText(String.format("Credit Amount: %s%s", myApp.getCurrencySymbol(),
                        MyApp.df.format(orderDetails.wallet_amount)));
            } else {
                tvWalletAmount.setVisibility(View.GONE);
            }

            // paymentMethod carries the order's method type and, for stripe with a brand,
            // card_brand. myApp maps it to the logo resource.
            ivMethod.setImageResource(myApp.paymentMethodLogo(paymentMethod));
            // fetchOrderDetails clears firstTime only after this call returns, so the first
            // successful paint can still open the dialog.
            if (firstTime && shouldRate) {
                openReviewDialog();
            }

            if (Validators.isNullOrEmpty(orderDetails.order_description)) {
                tvInstructionTitle.setVisibility(View.GONE);
                cvInstructions.setVisibility(View.GONE);
            } else {
                tvInstructionTitle.setVisibility(View.VISIBLE);
                cvInstructions.setVisibility(View.VISIBLE);
                tvInstructions.setText(orderDetails.order_description);
            }

        }
    }

    /**
     * Binds each view and sets up the item list. Nested scrolling is turned off so the
     * NestedScrollView scrolls the whole receipt as one piece.
     */
    @Override
    protected void initViews(View view) {
        super.initViews(view);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvScreenTitle = view.findViewById(R.id.tvScreenTitle);
        ivBackArrow = view.findViewById(R.id.ivBackArrow);
        llBackArrow = view.findViewById(R.id.llBackArrow);
        rvCartItems = view.findViewById(R.id.rvCartItems);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvOrderId = view.findViewById(R.id.tvOrderId);
        tvSubTotal = view.findViewById(R.id.tvSubTotal);
        tvServiceCharge = view.findViewById(R.id.tvServiceFee);
        tvDeliveryFee = view.findViewById(R.id.tvDeliveryFee);
        tvDiscount = view.findViewById(R.id.tvDiscount);
        tvTotal = view.findViewById(R.id.tvTotal);
        tvAddress = view.findViewById(R.id.tvAddress);
        tvCardDetails = view.findViewById(R.id.tvCardDetails);
        ivMethod = view.findViewById(R.id.ivMethod);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);

        tvTipAmount = view.findViewById(R.id.tvTipAmount);
        tvRewardDiscount = view.findViewById(R.id.tvRewardDiscount);
        tvCharityAmount = view.findViewById(R.id.tvCharityAmount);
        tvWalletAmount = view.findViewById(R.id.tvWalletAmount);

        tvOrderType = view.findViewById(R.id.tvOrderType);
        tvOrderStatus = view.findViewById(R.id.tvOrderStatus);
        tvAddReview = view.findViewById(R.id.tvAddReview);

        tvInstructionTitle = view.findViewById(R.id.tvInstructionsTitle);
        cvInstructions = view.findViewById(R.id.cvInstruction);
        tvInstructions = view.findViewById(R.id.tvInstructions);

        rvCartItems.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The adapter keeps a reference to carts, which is why updateViews mutates that list and
        // then calls notifyDataSetChanged.
        cartAdapter = new OrderHistoryCartAdapter(carts);
        rvCartItems.setNestedScrollingEnabled(false);
        rvCartItems.setAdapter(cartAdapter);

        tvFailedReason = view.findViewById(R.id.tvFailedReason);
        tvFailedReasonLabel = view.findViewById(R.id.tvFailedReasonLabel);
        cvFailedReason = view.findViewById(R.id.cvFailedReason);
    }

    /**
     * Runs on the thread started by fetchData, so its view changes are posted with runOnUiThread.
     * The content hides behind the refresh spinner while loading, and both callbacks restore it.
     */
    private void fetchOrderDetails() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(true);
                nestedScrollView.setVisibility(View.GONE);
            });

        // Fetches DineinOrderDetail or OrderDetail for this order id and the logged-in customer.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", isDineIn ? "DineinOrderDetail" : "OrderDetail")
                .addBodyParameter("orderId", String.valueOf(Integer.parseInt(orderId)))
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                                nestedScrollView.setVisibility(View.VISIBLE);
                            });
                        String errorMessage = myApp.checkErrorMessage(response);

                        if (errorMessage == null) {
                            try {
                                // Gson maps result.OrderDetail onto OrderDetail. A missing key
                                // throws JSONException, which is only printed, leaving the
                                // previous orderDetails and firstTime unchanged.
                                orderDetails = new Gson().fromJson(response.getJSONObject("result")
                                        .getJSONObject("OrderDetail").toString(), OrderDetail.class);
                                updateViews();
                                // Cleared only after a successful parse and paint, so failed
                                // fetches keep the automatic review prompt pending.
                                firstTime = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("ERROR IN ORDER VIEW");
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                                nestedScrollView.setVisibility(View.VISIBLE);
                            });
                        // This path shows no toast. Only an offline device triggers the app's
                        // no-internet handling.
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first ensures that repeated resumes never leave the same receiver
        // registered twice.
        if (getActivity() != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(broadcastReceiver, new IntentFilter("pushNotification"));
        }
    }

    @Override
    public void onStop() {
        // Pairs with onResume. Broadcasts sent while the fragment is stopped are missed, and the
        // next resume re-registers the receiver without refetching.
        if (getActivity() != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        super.onStop();
    }
}

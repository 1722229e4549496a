/*
 * Shows the live status, price breakdown and items of one order, and lets the customer rate it
 * once it is delivered. The fragment arguments supply the order id and the dine-in and auto-rate
 * flags. fetchData runs fetchOrder on a new thread, and fetchOrder posts to the account endpoint
 * and parses result.OrderDetail into orderDetails. updateViews then fills the price rows, cart
 * list and status text, and calls setUpStepperAndAnimation for the step indicator, the Lottie
 * status animation and the sliding background. Pull-to-refresh, a local "pushNotification"
 * broadcast and a submitted review (openReviewDialog, sendrating, showReviewDone) all lead back to
 * fetchData.
 */
package com.alrovik.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.alrovik.activity.MainActivity;
import com.alrovik.adapters.OrderHistoryCartAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.indicator.IndicatorView;
import com.alrovik.models.HistoryCart;
import com.alrovik.models.OrderDetail;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * myApp, progressDialog and tvUserName are used here without being declared in this class, so they
 * come from BaseFragment or its ancestors.
 */
public class TrackOrderFragment extends BaseFragment {

    /**
     * Read from the "order_id" argument. fetchOrder sends it as is, while sendrating parses it as
     * an int, so it must be numeric for a review to be posted.
     */
    private String orderId;
    private ImageView ivBackArrow;
    private TextView tvDiscount,tvRewardDiscount,tvRewardDiscountLabel;
    private TextView tvTitle, tvOrderThankyouMessage;
    private LinearLayout llBackArrow;
    private RecyclerView rvCartItems;
    /**
     * The last successfully parsed response, replaced as a whole on each fetch. It is null until
     * the first load, and updateViews and setUpStepperAndAnimation do nothing while it is null.
     */
    private OrderDetail orderDetails;
    private LinearLayout llHome,llAddReview;
    /**
     * Taken from the "shouldRate" argument. Together with firstTime it opens the review dialog
     * automatically, and only after the first successful load.
     */
    private boolean shouldRate;
    private TextView tvPaymentMethodName, tvCardDetails;
    private TextView tvScreenTitle;
    private ImageView ivMethod,ivFirst,ivSecond;
    private LottieAnimationView order_StatusView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView nestedScrollView;
    private LinearLayout llRewardDiscount;
    /**
     * True from construction until the first response that parses. It is cleared after updateViews
     * runs, so later refreshes do not reopen the review dialog.
     */
    private boolean firstTime;
    private TextView tvSubTotal,tvTipAmount, tvServiceFee, tvTotal;
    private FrameLayout flBike;
    /**
     * Step indicator whose labels and current step are rebuilt on every load by
     * setUpStepperAndAnimation, from the order type and status.
     */
    private IndicatorView stateProgressBar;
    private TextView tvInstructions,tvInstructionTitle;
    private LinearLayout cvInstructions, ll_Charity, ll_DeliveryFee,ll_ServiceFee,ll_TipAmount,ll_DiscountAmount,ll_SubTotal;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept as a field so the previous animator can be cancelled before a new one starts, and so
     * onDestroyView can stop it.
     */
    private ValueAnimator valueAnimator;

    private OrderHistoryCartAdapter cartAdapter;
    /**
     * Backing list shared with cartAdapter. updateViews clears and refills this same instance
     * rather than replacing it, so the adapter keeps reading the current items.
     */
    private ArrayList<HistoryCart> carts = new ArrayList<>();
    private TextView tvDeliveryfee, tvCharityAmount, tvCharityMessage;
    private ArrayList<String> stateDescriptionData;
    /**
     * Chooses both the request page ("DineinOrderDetail" or "OrderDetail") and which cart list of
     * the response is displayed.
     */
    private boolean isDineIn;
    /**
     * Read once in the constructor. Its customerId goes into both the order fetch and the review
     * request.
     */
    private User loggedInUser;
    private TextView tvWalletAmount;
    private LinearLayout ll_WalletAmount;
    private DecimalFormat df_2 = new DecimalFormat("#.##");
    /**
     * Returns a fresh instance with no arguments. Callers must set "order_id" and the flags
     * themselves, otherwise orderId stays null and both flags stay false.
     */
    public static TrackOrderFragment getInstance() {
        TrackOrderFragment historyFragment=new TrackOrderFragment();
        return historyFragment;
    }
    /**
     * Reads the logged-in user through myApp at construction time, so myApp must already be usable
     * when the fragment is created.
     */
    public TrackOrderFragment(){
        this.loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        firstTime = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read here, before onViewCreated calls fetchData, which needs orderId
        // and isDineIn. Missing keys give null for the id and false for the booleans.
        if (getArguments() != null) {
            orderId = getArguments().getString("order_id");
            isDineIn = getArguments().getBoolean("is_dinein");
            shouldRate=getArguments().getBoolean("shouldRate");
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_track_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first request goes out before the listeners are attached. The response handlers
        // reach the views, so initViews must have bound swipeRefreshLayout and nestedScrollView by
        // this point.
        fetchData();
        MyApp.isDineInOpen = false;
        swipeRefreshLayout.setOnRefreshListener(() -> fetchData());
        llBackArrow.setOnClickListener(v -> getActivity().onBackPressed());
        llAddReview.setOnClickListener(v -> openReviewDialog());
        // Starts MainActivity as the root of a new task and clears the existing back stack, so
        // pressing Back from home does not return to this screen.
        llHome.setOnClickListener(v -> startActivity(new Intent(getActivity(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)));

        // The receiver is only created here. It is registered in onStart and unregistered in
        // onStop, and it refetches only when the intent's "refresh" extra is true.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean refresh = intent.getBooleanExtra("refresh", false);
                if (refresh) fetchData();
            }
        };
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // tvUserName is bound here even though the field is declared outside this class.
        tvUserName = view.findViewById(R.id.tvUserName);
        tvScreenTitle = view.findViewById(R.id.tvScreenTitle);
        ivBackArrow = view.findViewById(R.id.ivBackArrow);
        llBackArrow = view.findViewById(R.id.llBackArrow);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        tvTotal = view.findViewById(R.id.tvTotal);
        tvInstructions=view.findViewById(R.id.tvInstructions);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvOrderThankyouMessage = view.findViewById(R.id.tvOrderThankYouMessage);
        tvPaymentMethodName = view.findViewById(R.id.tvPaymentMethodName);
        tvCardDetails = view.findViewById(R.id.tvCardDetails);
        ivMethod = view.findViewById(R.id.ivMethod);
        llHome = view.findViewById(R.id.llHome);
        llAddReview = view.findViewById(R.id.llAddReview);
        stateProgressBar = view.findViewById(R.id.stateProgressBar);
        flBike = view.findViewById(R.id.flBike);
        ivFirst = view.findViewById(R.id.first);
        ivSecond = view.findViewById(R.id.second);

        order_StatusView = view.findViewById(R.id.order_statusView);
      rvCartItems = view.findViewById(R.id.rvCartItems);
        // Nested scrolling is off so the list moves with the enclosing NestedScrollView and does
        // not scroll on its own.
        rvCartItems.setNestedScrollingEnabled(false);
        rvCartItems.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The adapter gets the carts instance itself, which is why updateViews refills that list
        // in place and then notifies the adapter.
        cartAdapter = new OrderHistoryCartAdapter(carts, true);
        rvCartItems.setAdapter(cartAdapter);

        tvSubTotal = view.findViewById(R.id.tvSubtotal);
        tvServiceFee = view.findViewById(R.id.tvServiceFee);
        tvDiscount = view.findViewById(R.id.tvDiscount);
        ll_DiscountAmount = view.findViewById(R.id.ll_Discount);

        tvRewardDiscount = view.findViewById(R.id.tvRewardDiscount);
        tvRewardDiscountLabel = view.findViewById(R.id.tvRewardDiscountLabel);
        llRewardDiscount = view.findViewById(R.id.llRewardDiscount);
        tvDeliveryfee = view.findViewById(R.id.tvDeliveryFee);
        tvCharityAmount = view.findViewById(R.id.tvCharityAmount);
        tvCharityMessage = view.findViewById(R.id.tvCharityMessage);
        tvTipAmount = view.findViewById(R.id.tvTipAmount);
        ll_ServiceFee = view.findViewById(R.id.ll_ServiceCharge);
        ll_DeliveryFee = view.findViewById(R.id.ll_Delivery);
        ll_TipAmount = view.findViewById(R.id.ll_TipAmount);
        ll_Charity = view.findViewById(R.id.ll_CharityAmount);
        tvInstructionTitle = view.findViewById(R.id.tvInstructionsTitle);
        cvInstructions = view.findViewById(R.id.cvInstruction);
        ll_WalletAmount = view.findViewById(R.id.ll_WalletAmount);
        tvWalletAmount = view.findViewById(R.id.tvWalletAmount);
    }

    /**
     * Every refresh path calls this: the first view, the swipe gesture, the broadcast and the
     * review flow. It runs fetchOrder on a new thread, and fetchOrder sends each view change back
     * to the UI thread.
     */
    private void fetchData() {
        new Thread(() -> fetchOrder()).start();
    }

    private void fetchOrder() {
        // Once the fragment is detached, getActivity() returns null and the spinner update is
        // skipped, but the request below is still sent.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(true);
                nestedScrollView.setVisibility(View.GONE);
            });
        }
        // Five body parameters are sent, and only page changes with isDineIn. The order id and
        // customer id are sent as strings.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", isDineIn ? "DineinOrderDetail" : "OrderDetail")
                .addBodyParameter("orderId", orderId)
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner stops and the content becomes visible before the result is
                        // checked, so an error response leaves whatever content was there before.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                                nestedScrollView.setVisibility(View.VISIBLE);
                            });
                        }
                        // checkErrorMessage returns null on success. Any other value is shown as a
                        // toast, and the views keep their current values.
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            try {
                                // Only result.OrderDetail is parsed. A missing key throws
                                // JSONException, which is printed and leaves both orderDetails and
                                // firstTime unchanged.
                                orderDetails = new Gson().fromJson(response.getJSONObject("result").getJSONObject("OrderDetail").toString(), OrderDetail.class);
                                updateViews();
                                // Cleared only after updateViews, so the auto-review check inside
                                // updateViews still sees true on the first successful load.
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
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                            });
                        }
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    /**
     * The paid line uses order_grand_total + charity_amount − wallet_amount. For example, 20 + 1 −
     * 5 = 16 is shown as paid, while the Total row shows 20 + 1 = 21 without the wallet deduction.
     */
    private void updateViews() {
        if (orderDetails != null) {
            // This PaymentMethod is built only to choose the logo at the end of the method, from
            // the method type and, for card payments, the brand.
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.type = orderDetails.payment_method;
            // Card details are hidden by default and become visible only for "stripe" orders that
            // have a non-empty card brand.
            tvCardDetails.setVisibility(View.GONE);
            // The other branches put the literal first, so a null payment_method falls through
            // every branch, and the label then keeps whatever text it had.
            if (orderDetails.payment_method != null && orderDetails.payment_method.equalsIgnoreCase("stripe")) {
                if (orderDetails.cardDetails != null && !Validators.isNullOrEmpty(orderDetails.cardDetails.card_brand)) {
                    paymentMethod.card_brand = orderDetails.cardDetails.card_brand;
                    // Shows "**** " followed by the card_number value exactly as the server sends
                    // it.
                    tvCardDetails.setText(String.format("**** %s", orderDetails.cardDetails.card_number));
                    tvCardDetails.setVisibility(View.VISIBLE);
                } else
                    tvCardDetails.setVisibility(View.GONE);

                tvPaymentMethodName.setText(String.format("%s%s Paid via Credit/Debit card", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.order_grand_total +orderDetails.charity_amount - orderDetails.wallet_amount)));
            } else if ("paypal".equalsIgnoreCase(orderDetails.payment_method)) {
                tvPaymentMethodName.setText(String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.order_grand_total +orderDetails.charity_amount - orderDetails.wallet_amount) + " Paid via Paypal"));
            } else if ("cod".equalsIgnoreCase(orderDetails.payment_method)) {
                tvPaymentMethodName.setText(String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.order_grand_total +orderDetails.charity_amount - orderDetails.wallet_amount) + " Paid via Cash"));
            } else if ("wallet".equalsIgnoreCase(orderDetails.payment_method) || "credit".equalsIgnoreCase(orderDetails.payment_method)) {
                tvPaymentMethodName.setText(String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.order_grand_total +orderDetails.charity_amount - orderDetails.wallet_amount) + " Paid via Credit"));
            }


            tvSubTotal.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.order_sub_total))));
            tvServiceFee.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.service_charge))));
            // The discount row appears only when voucher_amount + offer_amount is above zero. Its
            // text is set in both cases.
            if((orderDetails.voucher_amount+orderDetails.offer_amount)>0)ll_DiscountAmount.setVisibility(View.VISIBLE);
            else ll_DiscountAmount.setVisibility(View.GONE);
            tvDiscount.setText(String.format("-%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.voucher_amount+orderDetails.offer_amount)));
            // reward_used counts as set when it is "yes" or "y", in any letter case. In the label,
            // %% prints a literal percent sign after the formatted percentage.
            if(orderDetails.reward_used.equalsIgnoreCase("yes") || orderDetails.reward_used.equalsIgnoreCase("y")){
                llRewardDiscount.setVisibility(View.VISIBLE);
                tvRewardDiscountLabel.setText(String.format("Reward discount (%s%%)",MyApp.df.format(orderDetails.reward_offer_percentage)));
                tvRewardDiscount.setText(String.format("-%s%s", myApp.getCurrencySymbol(),MyApp.df.format(orderDetails.reward_offer)));
            }else{
                llRewardDiscount.setVisibility(View.GONE);
            }

            // This is an exact, case-sensitive match. Tip and delivery fee rows apply only to
            // delivery orders, and the tip row is hidden when the tip is zero or less.
            if (orderDetails.order_type.equals("delivery")) {
                if(orderDetails.tip_amount>0){
                    tvTipAmount.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.tip_amount))));
                }else{
                    ll_TipAmount.setVisibility(View.GONE);
                }
                tvDeliveryfee.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.delivery_charge))));
            }else{
                ll_TipAmount.setVisibility(View.GONE);
                ll_DeliveryFee.setVisibility(View.GONE);
            }


            // The charity row shows the amount and the server's message only for a positive
            // amount.
            if (orderDetails.charity_amount > 0) {
                tvCharityAmount.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.charity_amount))));
                tvCharityMessage.setText((orderDetails.charity_message));
            }else {
                ll_Charity.setVisibility(View.GONE);

            }

            // The wallet row shows only when part of the order was paid from the wallet.
            if (orderDetails.wallet_amount > 0) {
                tvWalletAmount.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.wallet_amount))));

            }else {
                ll_WalletAmount.setVisibility(View.GONE);
            }


            // The Total row adds charity to the grand total but does not subtract the wallet
            // amount, unlike the paid line above.
            tvTotal.setText((String.format("%s%s", myApp.getCurrencySymbol(), MyApp.df.format(orderDetails.order_grand_total+orderDetails.charity_amount))));

            // The instructions title and card are hidden together when order_description is null
            // or empty.
            if(Validators.isNullOrEmpty(orderDetails.order_description)){
                tvInstructionTitle.setVisibility(View.GONE);
                cvInstructions.setVisibility(View.GONE);
            }else{
                tvInstructionTitle.setVisibility(View.VISIBLE);
                cvInstructions.setVisibility(View.VISIBLE);
                tvInstructions.setText(orderDetails.order_description);
            }
            ivMethod.setImageResource(myApp.paymentMethodLogo(paymentMethod));


            // The list is refilled from dinein_carts or carts depending on isDineIn, and
            // notifyDataSetChanged redraws it.
            carts.clear();
            if (isDineIn)
                carts.addAll(orderDetails.dinein_carts);
            else
                carts.addAll(orderDetails.carts);
            cartAdapter.notifyDataSetChanged();


            // These are separate ifs on a case-insensitive status. A status that matches none of
            // them leaves the title unchanged and the message empty, and an empty message hides
            // the text view.
            String message = "";
            if (orderDetails.status.equalsIgnoreCase("pending")) {
                tvTitle.setText("Your order has been placed");
               // $order_type is a placeholder that is replaced just before the message is shown.
               message = "Thank you, your order has been successfully placed. Please wait for the restaurant to confirm your order and $order_type time. ";
            }

            if (orderDetails.status.equalsIgnoreCase("accepted")) {
                tvTitle.setText("Your order has been accepted");
                message = "Your order has been accepted, please wait while they prepare your food.";
            }

            if (orderDetails.status.equalsIgnoreCase("waiting") || orderDetails.status.equalsIgnoreCase("driver accepted")) {
                tvTitle.setText("Your order is getting prepared");
                message = "Your meal is being cooked up by the chef.  ";
            }

            if (orderDetails.status.equalsIgnoreCase("collected")) {
                tvTitle.setText("Your order is on the way");
                message = "Sit tight, your meal is on its way to you. ";
            }

            if (orderDetails.status.equalsIgnoreCase("delivered")) {
                if (orderDetails.order_type.equals("delivery"))
                    tvTitle.setText("Your order has been delivered");
                else
                    tvTitle.setText("Your order has been collected");

                message = "Enjoy your meal. Remember to leave a review once your finished.";
            }

            // Cancelled, rejected and failed orders change only the title. The message stays empty
            // and is hidden.
            if (orderDetails.status.equalsIgnoreCase("cancel") || orderDetails.status.equalsIgnoreCase("rejected") || orderDetails.status.equalsIgnoreCase("failed")) {
                tvTitle.setText("We are sorry but, your order has been rejected");
            }

            if (message.isEmpty()) tvOrderThankyouMessage.setVisibility(View.GONE);
            else tvOrderThankyouMessage.setVisibility(View.VISIBLE);
            // Any order_type other than "delivery" becomes "pickup". For example, a "collection"
            // order reads "...confirm your order and pickup time."
            tvOrderThankyouMessage.setText(message.replace("$order_type", !orderDetails.order_type.equalsIgnoreCase("delivery") ? "pickup" : "delivery"));
            // Runs after the texts are set and rebuilds the stepper and animation for the same
            // orderDetails.
            setUpStepperAndAnimation();
            // Opens the dialog automatically only on the first successful load of a fragment
            // created with shouldRate true.
            if (firstTime && shouldRate) {
                openReviewDialog();
            }

            // The review button shows only for delivered orders with a non-empty order_type and no
            // reviews. When reviews exist, the branch ends with the button hidden.
            if (orderDetails.status.equalsIgnoreCase("delivered") && !Validators.isNullOrEmpty(orderDetails.order_type)) {
                if (orderDetails.reviews != null && orderDetails.reviews.size() > 0) {
                    if(orderDetails.reviews.get(0).customer_id==MyApp.getInstance().getMyPreferences().getLoggedInUser().customerId){
                        llAddReview.setVisibility(View.GONE);
                    }else{
                        llAddReview.setVisibility(View.VISIBLE);
                    }
                    llAddReview.setVisibility(View.GONE);
                } else
                    llAddReview.setVisibility(View.VISIBLE);
            } else
                llAddReview.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the step labels: five for delivery, three for other order types and one message for
     * failed orders. The setCurrentItem calls here number the steps from 1.
     */
    private void setUpStepperAndAnimation() {
        if (orderDetails != null) {
            stateProgressBar.setVisibility(View.VISIBLE);
            String[] data = {"Order\nPlaced", "Order has\nbeen accepted", "Preparing", "On the way", "Delivered"};
            String[] optionC = {"Order\nPlaced", "Order has\nbeen accepted", "Collected"};
            // This label is built for every status and reads restaurant.restaurant_name, so
            // orderDetails.restaurant must be present.
            String[] optionD = {"Sorry, but your order from "+orderDetails.restaurant.restaurant_name+"\n cannot be accepted at the moment"};

            if (orderDetails.order_type.equalsIgnoreCase("delivery")) {

                // For statuses from pending through driver accepted, step 3 reads "Preparing \nDue
                // " plus the preparation value. After collected or delivered it reads "Prepared".
                // With an empty preparation it stays "Preparing".
                if (!Validators.isNullOrEmpty(orderDetails.preparation) &&
                        (orderDetails.status.equalsIgnoreCase("pending") ||
                                orderDetails.status.equalsIgnoreCase("accepted") ||
                                orderDetails.status.equalsIgnoreCase("waiting") ||
                                orderDetails.status.equalsIgnoreCase("driver accepted"))) {
                    data[2] = "Preparing \nDue " + orderDetails.preparation;
                } else if (!Validators.isNullOrEmpty(orderDetails.preparation) && (orderDetails.status.equalsIgnoreCase("collected") ||
                        orderDetails.status.equalsIgnoreCase("delivered"))) {
                    data[2] = "Prepared";
                }
                stateDescriptionData = new ArrayList<String>(Arrays.asList(data));
                stateProgressBar.setTexts(stateDescriptionData);
            } else {
                // Non-delivery orders get three labels with step 3 selected here, and the status
                // blocks below may override that step.
                stateDescriptionData = new ArrayList<String>(Arrays.asList(optionC));
                stateProgressBar.setTexts(stateDescriptionData);
                stateProgressBar.setCurrentItem(3);
            }


            // Each status block sets both the step and the Lottie resource. They are independent
            // ifs, so the last block that matches wins.
            if (orderDetails.status.equalsIgnoreCase("pending")) {
                stateProgressBar.setCurrentItem(1);
                order_StatusView.setAnimation(R.raw.order_waiting);
            }

            if (orderDetails.status.equalsIgnoreCase("accepted")) {
                stateProgressBar.setCurrentItem(2);
                order_StatusView.setAnimation(R.raw.order_placed);
            }

            if (orderDetails.status.equalsIgnoreCase("waiting") || orderDetails.status.equalsIgnoreCase("driver accepted")) {
                stateProgressBar.setCurrentItem(3);
                order_StatusView.setAnimation(R.raw.preparing_food);
            }

            if (orderDetails.status.equalsIgnoreCase("collected")) {
                stateProgressBar.setCurrentItem(4);
                order_StatusView.setAnimation(R.raw.on_the_way_order);
            }

            if (orderDetails.status.equalsIgnoreCase("delivered")) {
                // A delivered delivery order ends on step 5, and other order types end on step 3,
                // the last of their three labels.
                if(orderDetails.order_type.equalsIgnoreCase("delivery"))stateProgressBar.setCurrentItem(5);else
                    stateProgressBar.setCurrentItem(3);
                order_StatusView.setAnimation(R.raw.food_delivered);
            }

            // This block runs last, so for cancelled, rejected or failed orders it replaces any
            // labels set above with the single apology at step 1.
            if (orderDetails.status.equalsIgnoreCase("cancel") || orderDetails.status.equalsIgnoreCase("rejected") || orderDetails.status.equalsIgnoreCase("failed")) {
                order_StatusView.setAnimation(R.raw.order_rejected);
                stateDescriptionData = new ArrayList<String>(Arrays.asList(optionD));
                stateProgressBar.setTexts(stateDescriptionData);
                stateProgressBar.setCurrentItem(1);
            }

            // Plays whichever resource was set above. For a status no block matches, it plays the
            // animation set on an earlier load, if there was one.
            order_StatusView.playAnimation();

            // Endlessly slides the two background images one width across
            if (valueAnimator != null) valueAnimator.cancel();
            // The old animator is cancelled just above so refreshes do not stack animators. This
            // one runs from 0 to 1 over nine seconds, linearly, and repeats forever.
            valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(9000L);
            // A one-element array so the anonymous listener can write the value.
            final float[] translationX = {0f};
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    // The width is read on every frame, so before layout (width 0) both images
                    // stay at 0. For example, with progress 0.25 and width 400, ivFirst moves to
                    // 100 and ivSecond to −300, and the pair wraps back without a gap when
                    // progress returns to 0.
                    float width = ivFirst.getWidth();
                    translationX[0] = progress * width;
                    ivFirst.setTranslationX(translationX[0]);
                    ivSecond.setTranslationX(translationX[0] - width);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, with a transparent window so only the inflated
     * layout shows. Only Cancel or a valid submit closes it.
     */
    private void openReviewDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_write_review, null);

        SimpleRatingBar simpleRatingBar=dialogLayout.findViewById(R.id.rating);
        EditText editText=dialogLayout.findViewById(R.id.et_Reviewtext);

        TextView cancel = dialogLayout.findViewById(R.id.tvCancel);
        TextView verify = dialogLayout.findViewById(R.id.tvConfirm);
        TextView tvInfo=dialogLayout.findViewById(R.id.tvInfo);
        verify.setOnClickListener(v -> {
            String review=editText.getText().toString();
            float rating=simpleRatingBar.getRating();
            // The keyboard is hidden before validation, so it also closes when the rating is
            // rejected.
            CommonFunctions.hideKeyboard(getActivity(),editText);
            // A rating below 1 shows a toast and keeps the dialog open for another try.
            if(rating<1){
                ToastUtils.makeToast(getActivity(),"Please enter rating");
            }else{
                // The dialog closes right away without waiting for the server. The outcome is
                // shown by sendrating's callbacks.
                sendrating(rating,review);
                alertDialog.dismiss();
            }
        });

        cancel.setOnClickListener(v -> {
            alertDialog.dismiss();

        });

        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Posts the review. Integer.parseInt normalizes the id ("0042" becomes "42") and throws
     * NumberFormatException when the id is not numeric. The rating is sent as a float string, for
     * example "4.0".
     */
    private void sendrating(float rating, String review) {

        // The progress dialog stays up until one of the two callbacks hides it.
        progressDialog.show();
        AndroidNetworking.post(ApiEndPoints.MY_ACCOUNT)
                .addBodyParameter("order_id", String.valueOf(Integer.parseInt(orderId)))
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "OrderReview")
                .addBodyParameter("rating", ""+rating)
                .addBodyParameter("message", review)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            progressDialog.hide();

                        });
                        // On success the confirmation dialog is shown, and on failure the server's
                        // message appears as a snackbar.
                        String message = myApp.checkErrorMessage(response);
                        if (message == null) {
                            showReviewDone();
                        } else {
                            ToastUtils.makeSnackToast(getActivity(), message);
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        // The progress dialog is hidden only while the fragment is attached. The
                        // no-internet handling runs only when the device is offline.
                        if (getActivity() != null) progressDialog.hide();
                        ToastUtils.makeSnackToast(getActivity(), "Something went wrong");
                        if (!CommonFunctions.isConnected(getActivity())) myApp.noInternet(getActivity());
                    }
                });
    }

    /**
     * Shows a star animation with a fixed message. When the animation ends, the dialog closes and
     * the order is fetched again, so the review button can refresh.
     */
    private void showReviewDone(){
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_order_placed, null);
        LottieAnimationView order_statusView = layout.findViewById(R.id.animation_view);
        TextView tv_Message = layout.findViewById(R.id.tvMessage);
        order_statusView.setAnimation(R.raw.review_star);
        tv_Message.setText("Review submitted successfully");
        order_statusView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits 10 ms on the looper of the thread running this callback, then dismisses
                // the dialog and refetches.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        // fetchData starts its own thread as well, so the request runs two threads
                        // away from this callback.
                        new Thread(() -> fetchData()).start();

                    }
                }, 10);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        alertDialog.setView(layout);
        // This dialog cannot be cancelled, so the end of the animation is the only thing that
        // closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    @Override
    public void onStart() {
        super.onStart();
        // The receiver is created in onViewCreated, so the null check skips registration when that
        // has not run yet. This registration is paired with the unregister in onStop.
        if (getActivity() != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                    new IntentFilter("pushNotification"));
        }
    }

    @Override
    public void onStop() {
        if (getActivity() != null && broadcastReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancels the endless animator, which would otherwise keep moving ivFirst and ivSecond
        // after their view is destroyed.
        if (valueAnimator != null) valueAnimator.cancel();
        super.onDestroyView();
    }
}

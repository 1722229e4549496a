/*
 * Runs the checkout screen for the restaurant whose items are in the local cart database. It loads
 * that restaurant from the server, chooses delivery or collection and a time slot, shows cart rows
 * with suggestions and free offer items, and prices the order. Control starts in onViewCreated and
 * goes through firstMethod and fetchRestaurantDetails to validateRestaurantOpeningAndClosing and
 * continueSetupCheckoutScreen; fetchCartSummary then feeds checkAndGetRewards, applyRewards,
 * validateVoucher and updateCartTotal. The cart* float fields and the voucher, offer and reward
 * state are shared by all of these, rewritten by cartCalculations and read back by getCartTotal
 * and generateOrderParams. Placing an order passes isValidOrder, then createOrder routes to a
 * Stripe confirmation, a PayPal web view, the wallet or cash, and the successful paths end in
 * placeOrder. Work is spread over worker threads, network callbacks and the UI thread, so view
 * changes are posted through runOnUiThread.
 */
package com.alrovik.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.activity.WebViewActivity;
import com.alrovik.adapters.CartBasketItemsAdapter;
import com.alrovik.adapters.DefaultInstructionsAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.Address;
import com.alrovik.models.CartItem;
import com.alrovik.models.CartSummary;
import com.alrovik.models.DayOffer;
import com.alrovik.models.DayPriceOffer;
import com.alrovik.models.DayProductOffer;
import com.alrovik.models.DefaultInstructions;
import com.alrovik.models.Header;
import com.alrovik.models.MenuItem;
import com.alrovik.models.Offer;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.Postcode;
import com.alrovik.models.PriceOffer;
import com.alrovik.models.ProductOffer;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantPaymentMethod;
import com.alrovik.models.Rewards;
import com.alrovik.models.TimeSlot;
import com.alrovik.models.TimeSlots;
import com.alrovik.models.User;
import com.alrovik.models.Variant;
import com.alrovik.models.Voucher;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that keeps both the screen's views and its checkout state in plain fields.
 * setListeners, called from onViewCreated, dereferences views that initViews looks up, so
 * initViews has to have run before that point or the listener setup throws a NullPointerException.
 */
public class CartCheckoutFragment_Dedicated extends BaseFragment {

    /**
     * Receives the Stripe PaymentIntent outcome that onActivityResult forwards after
     * confirmPayment. It holds the fragment only through a WeakReference, so a callback still
     * pending after the fragment is gone does not keep it reachable; each callback checks for null
     * first.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull private final WeakReference<CartCheckoutFragment_Dedicated> activityRef;

        PaymentResultCallback(
                @NonNull CartCheckoutFragment_Dedicated activity) {
            // The reference is read back straight away, so current is the same object as activity
            // and is non-null here; the progress dialog is shown while Stripe finishes processing
            // the result.
            activityRef = new WeakReference<>(activity);
            CartCheckoutFragment_Dedicated current = activityRef.get();
            // The dialog is shown only while the host activity exists and is not finishing,
            // because showing a dialog on a finishing window fails.
            if (activity.getActivity() != null && !activity.getActivity().isFinishing()) {
                current.progressDialog.show();
            }
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            // A null referent means the fragment has been garbage collected, and then the result
            // is dropped without placing an order.
            final CartCheckoutFragment_Dedicated activity = activityRef.get();
            if (activity == null) {
                return;
            }
            PaymentIntent paymentIntent = result.getIntent();
            // managePaymentResponse decides from the intent status whether to place the order or
            // to ask the user to retry the card.
            activity.managePaymentResponse(paymentIntent);
        }

        @Override
        public void onError(@NonNull Exception e) {
            final CartCheckoutFragment_Dedicated activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.getActivity() != null && !activity.getActivity().isFinishing()) {
                // Closes the dialog opened in the constructor; on this path no order request is
                // sent and the cart stays as it is.
                activity.progressDialog.dismiss();
            }
            ToastUtils.makeToast(activity.getActivity(), "Payment request failed");
        }
    }

    /**
     * Read once from preferences when the fragment is built; firstMethod sends the user to
     * AuthActivity when this is null, and validatePaymentMethod reloads it so the wallet balance
     * used in split-payment checks is the latest saved value.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * Used by updateAddress for the address block and the map marker while no deliverable address
     * has been chosen yet.
     */
    Postcode defaultPostCode = myApp.getMyPreferences().getCurrentPostcode();
    private RecyclerView rvCartItems;
    private LinearLayout llData, llLoading, llAddress, llPaymentMethod, llPlaceOrder, llCustomDelivery, llCustomPickup, llTopCustomDelivery, llTopCustomPickup, llDeliveryDate, llDeliveryInstructions;
    private LinearLayout llDeliveryFee, llDiscount;
    private ProgressBar pbAddress;
    private RelativeLayout rlNoData;
    /**
     * Backing list of the cart adapter, mixing database CartItem rows, a Header, suggested
     * MenuItems and zero-priced CartItems marked "Offer" that applyOffers adds and removeFreeItem
     * strips; cartItems holds only the database rows.
     */
    private ArrayList<Object> feed = new ArrayList<>();
    private ArrayList<CartItem> cartItems = new ArrayList<>();
    private TextView tvDeliveryDate, tvChangeAddress, tvNotDeliverable, tvAddressUsername, tvAddress, tvZipcode, tvOrderTotal;
    private TextView tvCustomPickup, tvCustomDelivery, tvCustomSubPickup, tvCustomSubDelivery;
    private TextView tvDeliveryInstructions, tvOrderDateLabel, tvSubtotal, tvServiceFee, tvDeliveryFee, tvTotal, tvPaymentMethodName, tvDiscount;

    private EditText etDeliveryInstructions, etPromocode, etOrderInstruction;
    private Button btnApplyPromocode;
    private ImageView ivRestaurantLogo, ivCustomPickup, ivCustomDelivery;

    private Restaurant restaurant;
    private ImageView ivPaymentMethod;
    private CartSummary cartSummary;
    private Address defaultAddress, deliverableAddress;
    private CartBasketItemsAdapter cartBasketItemsAdapter;
    private SupportMapFragment mapFragment = null;
    private GoogleMap userMap;
    MarkerOptions markerOptions;
    Marker m;
    private boolean isToday = true;
    private int today_day, today_month, today_year, today_hour, today_minute, today_second;
    /**
     * Date sent with the order; the month is 1-based, unlike Calendar.MONTH, and is set from today
     * in initViews, from getFirstSlot, or from a slot picked in the bottom sheet.
     */
    private int delivery_date, delivery_month, delivery_year;
    Calendar calendar = Calendar.getInstance();

    /**
     * orderType is 0 when no mode is available, 1 for delivery and 2 for collection; res_id stays
     * -1 until the background read started in onCreateView stores the cart's restaurant id.
     */
    private int orderType = 0, res_id = -1;
    private LinearLayout llBackArrow;
    private ImageView ivBackArrow;
    private TextView tvScreenTitle;

    /**
     * Currency symbol captured once and prefixed to every amount this screen formats through
     * currency.
     */
    private String currency = myApp.getCurrencySymbol();
    private RadioGroup rgTip;
    private RadioButton rbNo, rb1, rb2, rbCustom, rbEdit;

    /**
     * Shared money state: cartSubtotal comes from the cart summary, cartTip from the tip buttons,
     * cartCharity from the charity checkbox, cartOffer from applyOffers, and cartCalculations
     * derives service fee, delivery fee, discount and total from the rest.
     */
    private float cartSubtotal = 0f, cartServiceFee = 0f, cartDeliveryFee = 0f, cartDiscount = 0f, cartTotal = 0f, cartTip = 0f, cartCharity = 0f, cartOffer = 0f;
    /**
     * Discount in currency units from the applied promo code; validateVoucher resets it to 0
     * before recomputing it.
     */
    private float voucherDiscount;
    private CheckBox cbCharity;
    private LinearLayout llCharity;
    private TextView tvCharity;
    /**
     * While true, cartCalculations skips applyOffers and zeroes cartOffer, so a promo code and an
     * automatic restaurant offer are not both counted in the discount.
     */
    private boolean voucherApplied = false;
    private Voucher appliedVoucher;
    private Rewards appliedRewards;
    private ArrayList<DefaultInstructions> defaultInstructions = new ArrayList<>();
    private DefaultInstructionsAdapter defaultInstructionsAdapter;
    /**
     * Rebuilt by the instructions adapter callback and joined into order_description when the
     * order is sent.
     */
    private ArrayList<DefaultInstructions> selectedDeliveryInstructions = new ArrayList<>();
    /**
     * Set only by a free_delivery voucher and cleared at the start of validateVoucher; while true
     * cartCalculations forces the delivery fee to 0.
     */
    private boolean freeDelivery;
    /**
     * Static, so the values are shared by all instances of this fragment; onViewCreated resets
     * them to empty strings. selectedTimeSlot ends up as "ASAP", a day-prefixed label from
     * getFirstSlot, or a slot time from the bottom sheet, and generateOrderParams sends it.
     */
    public static String selectedTimeSlot, pickupTimeSlot, deliveryTimeSlot;
    /**
     * Last slot picked for each mode, kept so switching between delivery and collection restores
     * that mode's label instead of recomputing the first slot.
     */
    private TimeSlot selectedDeliveryTimeSlot, selectedPickupTimeSlot;
    private boolean dineIn = false;
    private LottieAnimationView animationRedeemLoading;
    private TextView tvEarn, tvRedeemPoints;
    private LinearLayout llRedeem, llEarn, llServiceCharge;
    private CheckBox cbRedeem;
    /**
     * cartEarn holds the points the order will earn; cartRedeem is the reward amount, counted in
     * the discount only while cbRedeem is checked.
     */
    private float cartEarn = 0f, cartRedeem = 0f;

    /**
     * Last confirmed custom tip, shown on rbCustom and pre-filled when the tip dialog opens again.
     */
    private float customTipAmount = 0f;
    /**
     * True from the start of getRewards until its response or error arrives; isValidOrder refuses
     * to continue while it is set.
     */
    private boolean isRewardsLoading;
    /**
     * Set when isValidOrder opens the payment picker because no method is chosen; the picker's
     * dismiss listener and cartCalculations then retry createOrder and clear it.
     */
    private boolean moveToNext;
    private TextView tvWalletSplitName, tvSplitWalletInfo;
    private PaymentMethod paymentMethod;
    private Stripe stripe;
    /**
     * Stripe PaymentIntent id or the last path segment of the PayPal return URL, sent as
     * transaction_id for those two methods.
     */
    private String transactionId;
    private float offerPercentage;
    private float offerAmount;
    /**
     * split is set when the chosen method is wallet or credit; paidFull turns false when the
     * wallet balance is below the total, leaving the remainder to another method, and both are
     * sent with the order.
     */
    boolean paidFull = true;
    boolean split = false;
    private LinearLayout llSplitWalletMethod;
    private ImageView ivCloseSplit;
    private TextView tvEditOrder;


    /**
     * Factory returning the fragment with an empty argument Bundle; no arguments are read back,
     * since the restaurant comes from the cart database.
     */
    public static CartCheckoutFragment_Dedicated getInstance() {
        CartCheckoutFragment_Dedicated fragment = new CartCheckoutFragment_Dedicated();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Switches the window to resize for the keyboard so the instruction and promo fields stay
     * visible, and starts reading the cart's restaurant id on a separate thread; firstMethod reads
     * res_id after a short delay.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        new Thread(() -> res_id = myApp.getAppDatabase().cartDao().getRestaurantId()).start();
        return inflater.inflate(R.layout.fragment_cart_checkout, container, false);
    }

    private RecyclerView rvInstructions;
    private LinearLayout llTip;

    /**
     * Reads the cart summary off the main thread, stores its total as cartSubtotal, refreshes the
     * cart badge, then calls checkAndGetRewards, which recalculates the totals either directly
     * through validateVoucher or after the rewards response arrives.
     */
    private void fetchCartSummary() {
        new Thread(() -> {
            cartSummary = myApp.getAppDatabase().cartDao().getCartSummary();
            cartSubtotal = cartSummary.total;
            CommonFunctions.notifyCartCount(getContext());
            checkAndGetRewards();
        }).start();
    }

    /**
     * Resets the static slot labels left over from any earlier checkout and starts with no order
     * mode, which stays 0 until the restaurant details decide delivery or collection.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedTimeSlot = pickupTimeSlot = deliveryTimeSlot = "";
        orderType = 0;
        setListeners();
        firstMethod();

    }

    /**
     * Runs 10 ms later on a Handler: a missing login opens AuthActivity and finishes this
     * activity, a restaurant id of 0 or -1 shows the empty cart, and otherwise restaurant details
     * are fetched and the map is set up.
     */
    private void firstMethod() {
        new Handler().postDelayed(() -> {
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
                getActivity().finish();
                return;
            }
            if (res_id == 0 || res_id == -1) {
                showEmptyCartUi();
            } else {
                fetchData();
                loadGoogleMap();
            }
        }, 10);
    }

    /**
     * Creates the map fragment at most once and adds it into R.id.map; when the map is ready it
     * keeps the GoogleMap for updateAddress and marks the saved default address at zoom 15.
     */
    private void loadGoogleMap() {
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            mapFragment.getMapAsync(googleMap -> {
                if (getActivity() != null) {
                    userMap = googleMap;
                    if (defaultAddress != null) {
                        // Coordinates are stored as strings; Double.parseDouble throws
                        // NumberFormatException for a blank or non-numeric value.
                        LatLng latLng = new LatLng(Double.parseDouble(defaultAddress.latitude), Double.parseDouble(defaultAddress.longitude));
                        googleMap.addMarker(new MarkerOptions().position(latLng).title(defaultAddress.flat_no + ", " + defaultAddress.address));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    }
                }
            });

            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map, mapFragment)
                    .commit();
        }
    }

    /**
     * Switches to the no-data layout on the UI thread, refreshes the cart badge, and passes an
     * empty cart string for the customer to CommonFunctions.updateCartOnline on a worker thread.
     */
    private void showEmptyCartUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llData.setVisibility(View.GONE);
                llLoading.setVisibility(View.GONE);
                rlNoData.setVisibility(View.VISIBLE);
                CommonFunctions.notifyCartCount(getContext());
            });
        }
        new Thread(() -> CommonFunctions.updateCartOnline(loggedInUser.customerId, "")).start();
    }

    /**
     * Looks up every view used later and prepares the adapters, the date defaults, the tip labels
     * and the charity row; the listeners wired in setListeners depend on these lookups.
     */
    @Override
    protected void initViews(View view) {
        super.initViews(view);
        LottieAnimationView loadingAnim = view.findViewById(R.id.loadingAnim);
        // KeyPath("**") matches every layer of the animation, so the whole loader is tinted with
        // restaurant_primary using SRC_ATOP.
        loadingAnim.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
            }
        });
        tvScreenTitle = view.findViewById(R.id.tvScreenTitle);
        ivBackArrow = view.findViewById(R.id.ivBackArrow);
        llBackArrow = view.findViewById(R.id.llBackArrow);
        ivBackArrow.setVisibility(View.GONE);
        llBackArrow.setClickable(false);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvScreenTitle.setText("Checkout");
        tvScreenTitle.setVisibility(View.VISIBLE);

        rlNoData = view.findViewById(R.id.llNoData);
        llLoading = view.findViewById(R.id.llLoading);
        llData = view.findViewById(R.id.llData);

        pbAddress = view.findViewById(R.id.pbAddress);
        llAddress = view.findViewById(R.id.llAddressBlock);
        tvNotDeliverable = view.findViewById(R.id.tvNotDeliverable);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvAddressUsername = view.findViewById(R.id.tvAddressUsername);
        tvAddress = view.findViewById(R.id.tvAddress);
        tvZipcode = view.findViewById(R.id.tvZipcode);
        tvChangeAddress = view.findViewById(R.id.tvChangeLocation);

        ivRestaurantLogo = view.findViewById(R.id.ivRestaurantLogo);
        rvCartItems = view.findViewById(R.id.rvCartItems);

        tvDeliveryDate = view.findViewById(R.id.tvDeliveryDate);
        llDeliveryInstructions = view.findViewById(R.id.llDeliveryInstructions);
        llDeliveryDate = view.findViewById(R.id.llDeliveryDate);

        llCustomDelivery = view.findViewById(R.id.llLeft);
        llCustomPickup = view.findViewById(R.id.llRight);

        llTopCustomDelivery = view.findViewById(R.id.topLeft);
        llTopCustomPickup = view.findViewById(R.id.topRight);

        tvCustomDelivery = view.findViewById(R.id.title1);
        tvCustomPickup = view.findViewById(R.id.title2);

        tvCustomSubDelivery = view.findViewById(R.id.subtitle1);
        tvCustomSubPickup = view.findViewById(R.id.subtitle2);

        ivCustomDelivery = view.findViewById(R.id.icon1);
        ivCustomPickup = view.findViewById(R.id.icon2);

        tvDeliveryInstructions = view.findViewById(R.id.tvDeliveryInstructions);
        etDeliveryInstructions = view.findViewById(R.id.etDeliveryInstructions);
        etDeliveryInstructions.clearFocus();

        etPromocode = view.findViewById(R.id.etPromocode);
        btnApplyPromocode = view.findViewById(R.id.btnPromoApply);

        tvOrderDateLabel = view.findViewById(R.id.tvOrderDateLabel);
        tvSubtotal = view.findViewById(R.id.tvSubtotal);
        tvDeliveryFee = view.findViewById(R.id.tvDeliveryFee);
        tvServiceFee = view.findViewById(R.id.tvServiceFee);

        llServiceCharge = view.findViewById(R.id.ll_ServiceCharge);
        llDeliveryFee = view.findViewById(R.id.ll_Delivery);
        llDiscount = view.findViewById(R.id.ll_Discount);
        tvDiscount = view.findViewById(R.id.tvDiscount);


        tvTotal = view.findViewById(R.id.tvTotal);
        tvOrderTotal = view.findViewById(R.id.tvOrderTotal);

        llPaymentMethod = view.findViewById(R.id.llPaymentMethod);
        tvPaymentMethodName = view.findViewById(R.id.tvPaymentMethodName);
        ivPaymentMethod = view.findViewById(R.id.ivPaymentMethod);

        tvWalletSplitName = view.findViewById(R.id.tvWalletSplitName);
        llSplitWalletMethod = view.findViewById(R.id.llWalletSplit);
        tvSplitWalletInfo = view.findViewById(R.id.tvWalletSplitInfo);
        ivCloseSplit = view.findViewById(R.id.ivCloseSplit);

        etOrderInstruction = view.findViewById(R.id.etOrderInstruction);

        llPlaceOrder = view.findViewById(R.id.llPlaceOrder);

        llTip = view.findViewById(R.id.llTip);
        llCharity = view.findViewById(R.id.llCharity);
        tvCharity = view.findViewById(R.id.tvCharityAmount);
        cbCharity = view.findViewById(R.id.cbCharity);

        llRedeem = view.findViewById(R.id.llRedeem);
        cbRedeem = view.findViewById(R.id.cbRedeem);
        tvRedeemPoints = view.findViewById(R.id.tvRedeemPoints);
        animationRedeemLoading = view.findViewById(R.id.animationRedeemLoading);
        tvEarn = view.findViewById(R.id.tvEarn);
        llEarn = view.findViewById(R.id.llEarn);

        rgTip = view.findViewById(R.id.rgTip);
        rbNo = view.findViewById(R.id.rbNo);
        rb1 = view.findViewById(R.id.rb1);
        rb2 = view.findViewById(R.id.rb2);
        rbCustom = view.findViewById(R.id.rbCustom);
        rbEdit = view.findViewById(R.id.rbEdit);
        tvEditOrder = view.findViewById(R.id.tvEditOrder);

        rvInstructions = view.findViewById(R.id.rvDeliveryInstructions);
        rvInstructions.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        // The callback receives the adapter's full list and rebuilds the selection from every
        // entry flagged isSelected, so the result does not depend on the order in which chips were
        // tapped.
        defaultInstructionsAdapter = new DefaultInstructionsAdapter(defaultInstructions, (position, data) -> {
            selectedDeliveryInstructions.clear();
            for (DefaultInstructions d : (ArrayList<DefaultInstructions>) data) {
                if (d.isSelected) {
                    selectedDeliveryInstructions.add(d);
                }
            }
        });
        rvInstructions.setAdapter(defaultInstructionsAdapter);

        rvCartItems.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // First listener: a cart row is incremented; a suggested MenuItem with multiple prices or
        // addons opens the detail sheet so the user picks options, and a plain one is added
        // directly. Second listener: only cart rows are decremented, so headers and suggestions
        // ignore it.
        cartBasketItemsAdapter = new CartBasketItemsAdapter(getActivity(), feed, (position, data) -> {
            if (data instanceof CartItem)
                incrementQuantity(position, data);
            else {
                if (data instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) data;
                    if (menuItem.price_option.equalsIgnoreCase("multiple") || menuItem.menu_addon.equalsIgnoreCase("yes")) {
                        MenuItemDetailBottomsheetFragment menuItemDetailBottomsheetFragment = MenuItemDetailBottomsheetFragment.getInstance((MenuItem) data);
                        menuItemDetailBottomsheetFragment.show(getChildFragmentManager(), "addon");
                        menuItemDetailBottomsheetFragment.setDialogDismissListener(addItemCartDialogListener);
                    } else
                        addItemToCart(menuItem, position);
                }
            }
        }, (position, data) -> {
            if (data instanceof CartItem)
                decrementQuantity(position, data);
        });
        rvCartItems.setAdapter(cartBasketItemsAdapter);


        animationRedeemLoading.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });

        // Today's date and time are captured from the calendar created with the fragment, so they
        // reflect construction time rather than the moment of checkout.
        today_day = calendar.get(Calendar.DAY_OF_MONTH);
        today_month = calendar.get(Calendar.MONTH);
        today_year = calendar.get(Calendar.YEAR);
        today_hour = calendar.get(Calendar.HOUR_OF_DAY);
        today_minute = calendar.get(Calendar.MINUTE);
        today_second = calendar.get(Calendar.SECOND);

        // Calendar.MONTH is 0-based, so 1 is added to match the 1-based month sent in
        // delivery_date.
        delivery_month = today_month + 1;
        delivery_year = today_year;
        delivery_date = today_day;

        tvDeliveryDate.setText("Select date: Today");


        // Saved address used for the first map marker in loadGoogleMap; the address dialog's
        // listener later replaces it.
        defaultAddress = myApp.getMyPreferences().getCurrentAddress();

        // These labels match the fixed amounts 1f and 2f set by the rgTip listener for rb1 and
        // rb2.
        rb1.setText(myApp.getCurrencySymbol() + "1.00");
        rb2.setText(myApp.getCurrencySymbol() + "2.00");

        // The charity row is shown only when the site setting amount is above zero; the amount is
        // added to the total when cbCharity is checked.
        if (myApp.getMyPreferences().getSiteSettings().charity_amount > 0f) {
            tvCharity.setText(currency + MyApp.df.format(myApp.getMyPreferences().getSiteSettings().charity_amount));
            cbCharity.setText(myApp.getMyPreferences().getSiteSettings().charity_message);
            llCharity.setVisibility(View.VISIBLE);
        } else {
            llCharity.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        // Selecting collection: pickupType(1) sets orderType to 2, and the delivery option is
        // drawn as unselected only if it is still enabled, so an unavailable mode keeps its
        // disabled look.
        llCustomPickup.setOnClickListener(v -> {
            pickupType(1);
            if (llCustomDelivery.isEnabled()) {
                deliveryType(2);
            }

            // Restores the last collection slot picked, or asks getFirstSlot for the earliest one,
            // which also rewrites selectedTimeSlot.
            if (selectedPickupTimeSlot != null) {
                tvDeliveryDate.setText(selectedPickupTimeSlot.name);
            } else {
                tvDeliveryDate.setText(getFirstSlot(restaurant.pickup_time_slot));
            }
            // The voucher is revalidated because its applicability and free delivery depend on
            // orderType; without a voucher only the totals are recomputed.
            if (voucherApplied) {
                validateVoucher(false);
            } else {
                updateCartTotal();
            }
        });

        // Mirror of the collection handler: deliveryType(1) sets orderType to 1, the collection
        // option is reset only while enabled, and the delivery slot label and totals are
        // refreshed.
        llCustomDelivery.setOnClickListener(v -> {
            deliveryType(1);
            if (llCustomPickup.isEnabled()) {
                pickupType(2);
            }

            if (selectedDeliveryTimeSlot != null) {
                tvDeliveryDate.setText(selectedDeliveryTimeSlot.name);
            } else {
                tvDeliveryDate.setText(getFirstSlot(restaurant.delivery_time_slot));
            }
            if (voucherApplied) {
                validateVoucher(false);
            } else {
                updateCartTotal();
            }
        });

        // The large buttons forward to the smaller ones when that mode is enabled; otherwise a
        // closed message is shown whose dismissal does not leave the screen.
        llTopCustomDelivery.setOnClickListener(v -> {
            if (llCustomDelivery.isEnabled()) {
                llCustomDelivery.performClick();
            } else {
                showRestaurantIsClosed(restaurant.restaurant_name + " is not providing delivery at the moment", false);
            }
        });

        llTopCustomPickup.setOnClickListener(v -> {
            if (llCustomPickup.isEnabled()) {
                llCustomPickup.performClick();
            } else {
                showRestaurantIsClosed(restaurant.restaurant_name + " is not providing collections at the moment", false);
            }
        });

        // Opens the slot picker for the current mode and does nothing while orderType is 0;
        // without a remembered slot object, a temporary TimeSlot carrying the current label is
        // passed as the selection.
        tvDeliveryDate.setOnClickListener(v -> {
            TimeSlots timeSlots = null;
            TimeSlot currentTimeSlot;

            if (orderType == 1) {
                timeSlots = restaurant.delivery_time_slot;
                currentTimeSlot = selectedDeliveryTimeSlot;
            } else if (orderType == 2) {
                timeSlots = restaurant.pickup_time_slot;
                currentTimeSlot = selectedPickupTimeSlot;
            } else {
                return;
            }

            if (currentTimeSlot == null) {
                currentTimeSlot = new TimeSlot();
                currentTimeSlot.name = selectedTimeSlot;
            }

            ShowTimeSlotBottomSheetFragment showTimeSlotBottomSheetFragment = ShowTimeSlotBottomSheetFragment.getInstance(timeSlots, currentTimeSlot);
            showTimeSlotBottomSheetFragment.show(getChildFragmentManager(), "timeslots");
            showTimeSlotBottomSheetFragment.setDialogDismissListener(selectedTimeSlotResult -> {
                TimeSlot selTimeSlot = (TimeSlot) selectedTimeSlotResult;
                // The picked slot becomes the label, the mode's remembered slot and the time
                // string sent with the order.
                tvDeliveryDate.setText(selTimeSlot.name);
                if (orderType == 1) {
                    selectedDeliveryTimeSlot = selTimeSlot;
                    selectedTimeSlot = deliveryTimeSlot = selTimeSlot.time;
                }
                if (orderType == 2) {
                    selectedPickupTimeSlot = selTimeSlot;
                    selectedTimeSlot = pickupTimeSlot = selTimeSlot.time;
                }

                // The delivery date is today plus the slot's plusDay; Calendar.add rolls months
                // and years, so one day added to 31 December gives day 1, month 1 of the next
                // year.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, selTimeSlot.plusDay);

                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);
            });
        });

        llPaymentMethod.setOnClickListener(v -> selectPaymentMethod());

        // The button toggles: with a voucher applied it removes it and lets validateVoucher,
        // seeing no voucher, zero the discount and recompute; otherwise a non-empty code is sent
        // from a worker thread and an empty field only shows a toast.
        btnApplyPromocode.setOnClickListener(v -> {
            if (voucherApplied) {
                voucherApplied = false;
                appliedVoucher = null;
                validateVoucher(false);
                ToastUtils.makeToast(getActivity(), "Promo code removed");
            } else {
                if (!Validators.isNullOrEmpty(etPromocode.getText().toString())) {
                    new Thread(this::applyPromocode).start();
                } else {
                    ToastUtils.makeToast(getActivity(), "Please enter promo code first");
                }
            }
        });

        tvChangeAddress.setOnClickListener(v -> openDeliveryAddressDialog(true));

        // isValidOrder may open the address or payment dialogs instead of returning true, and
        // createOrder runs only when every check passes.
        llPlaceOrder.setOnClickListener(v -> {
            if (isValidOrder())
                createOrder();
        });

        // Closing the split panel recomputes totals, hides the panel and returns to a single full
        // payment.
        ivCloseSplit.setOnClickListener(view -> {
            updateCartTotal();
            llSplitWalletMethod.setVisibility(View.GONE);
            split = false;
            paidFull = true;
        });

        // Fixed buttons set the tip directly and rbCustom reuses the last custom amount; rbEdit
        // opens the tip dialog, whose confirm recomputes again, so the recompute here still uses
        // the previous tip. The tip counts only in delivery totals.
        rgTip.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbNo) {
                cartTip = 0f;
            } else if (checkedId == R.id.rb1) {
                cartTip = 1f;
            } else if (checkedId == R.id.rb2) {
                cartTip = 2f;
            } else if (checkedId == R.id.rbCustom) {
                cartTip = customTipAmount;
            } else if (checkedId == R.id.rbEdit) {
                showEditTip();
            }
            updateCartTotal();
        });

        // The charity amount comes from site settings and is added to both delivery and collection
        // totals.
        cbCharity.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                cartCharity = myApp.getMyPreferences().getSiteSettings().charity_amount;
            } else {
                cartCharity = 0f;
            }
            updateCartTotal();
        });

        // Returns to the restaurant menu with its id and name and finishes this activity, so the
        // checkout is rebuilt when the user comes back.
        tvEditOrder.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), MainActivity.class)
                    .putExtra("resId", res_id)
                    .putExtra("res_name", restaurant.restaurant_name));
            if (getActivity() != null)
                getActivity().finish();
        });
    }

    /**
     * Starts the restaurant details request from a worker thread; fetchRestaurantDetails switches
     * to the UI thread for its view changes.
     */
    private void fetchData() {
        new Thread(this::fetchRestaurantDetails).start();
    }

    /**
     * Shows the loader, requests details for the cart's restaurant and the current postcode, and
     * on success parses result.restDetails into restaurant, saves it as the order restaurant and
     * stores the menu image path globally before deciding the order mode. The loader is hidden on
     * every response and on error.
     */
    private void fetchRestaurantDetails() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.VISIBLE);
                llData.setVisibility(View.GONE);
            });
        }

        // The request tag "cart_restaurant_details" is the one onStop cancels through
        // AndroidNetworking, so a pending request is dropped when the screen stops.
        ApiUtils.getRestaurantDetails(String.valueOf(res_id), myApp.getMyPreferences().getCurrentPostcode().post_code, "cart_restaurant_details").getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    try {
                        restaurant = new Gson().fromJson(String.valueOf(response.getJSONObject("result").getJSONObject("restDetails")), Restaurant.class);
                        myApp.getMyPreferences().saveOrderRestaurant(restaurant);
                        MyApp.menu_image_path = response.getJSONObject("result").getString("menu_image");
                        if (getActivity() != null) {
                            validateRestaurantOpeningAndClosing();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                        ToastUtils.makeToast(getActivity(), e.getLocalizedMessage());
                    }
                } else {
                    LogUtils.e(errorMessage);
                    ToastUtils.makeToast(getActivity(), errorMessage);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                        llData.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                        llData.setVisibility(View.VISIBLE);
                    });
                }
                LogUtils.e("FETCH RESTAURANT FROM CART:::::", anError.getErrorBody());
                // A no-connection check after a failure lets myApp show its offline handling
                // rather than just the log entry.
                if (!CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());
            }
        });
    }

    /**
     * Chooses the order mode: status "0" or both modes set to "no" shows the closed dialog that
     * leaves the screen; otherwise delivery wins when it is "yes" and has slots, collection is the
     * fallback, and a mode without slots is disabled.
     */
    private void validateRestaurantOpeningAndClosing() {
        if (restaurant.status.equalsIgnoreCase("0") || (restaurant.restaurant_delivery.equalsIgnoreCase("no") && restaurant.restaurant_pickup.equalsIgnoreCase("no"))) {
            showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", true);
            deliveryType(0);
            pickupType(0);
            orderType = 0;
            llDeliveryDate.setVisibility(View.GONE);
        } else {
            // Example: delivery "yes" with only tomorrow's slots and collection with no slots
            // selects delivery with the first tomorrow label and disables collection.
            if (restaurant.restaurant_delivery.equalsIgnoreCase("yes") && isSlotsAvailable(restaurant.delivery_time_slot)) {
                deliveryType(1);
                orderType = 1;
                llDeliveryDate.setVisibility(View.VISIBLE);
                tvDeliveryDate.setText(getFirstSlot(restaurant.delivery_time_slot));
                if (!isSlotsAvailable(restaurant.pickup_time_slot)) {
                    pickupType(0);
                }


            } else {
                deliveryType(0);
                orderType = 0;
                if (restaurant.restaurant_pickup.equalsIgnoreCase("yes") && isSlotsAvailable(restaurant.pickup_time_slot)) {
                    pickupType(1);
                    tvDeliveryDate.setText(getFirstSlot(restaurant.pickup_time_slot));
                    orderType = 2;
                    llDeliveryDate.setVisibility(View.VISIBLE);
                } else {
                    pickupType(0);
                    orderType = 0;
                    llDeliveryDate.setVisibility(View.GONE);
                }
            }

        }
        // Setup continues in every case, so the cart, address and payment views fill in even when
        // no mode is available; orderType 0 then brings up the closed dialog, which finishes the
        // screen on dismiss.
        continueSetupCheckoutScreen();
        if (orderType == 0) {
            showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", true);
        }
    }

    /**
     * True when any of the three day strings is non-empty; timeSlots itself must be non-null or
     * this throws a NullPointerException.
     */
    private boolean isSlotsAvailable(TimeSlots timeSlots) {
        return !Validators.isNullOrEmpty(timeSlots.today) || !Validators.isNullOrEmpty(timeSlots.tomorrow) || !Validators.isNullOrEmpty(timeSlots.dayaftertomorrow);
    }

    /**
     * Shows the closed dialog; with finishActivityOnDialogDismiss its dismissal calls
     * onBackPressed on the host activity, otherwise the user stays on checkout.
     */
    private void showRestaurantIsClosed(String message, boolean finishActivityOnDialogDismiss) {
        RestaurantClosedDialogFragment restaurantClosedDialogFragment = RestaurantClosedDialogFragment.getInstance(message);
        restaurantClosedDialogFragment.show(getChildFragmentManager(), "restaurant_closed");
        restaurantClosedDialogFragment.setDialogDismissListener(dialogResult -> {
            if (finishActivityOnDialogDismiss) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
    }

    /**
     * Runs the remaining setup on the UI thread in order: address, cart list, payment display, the
     * cart summary (which ends in the total recalculation) and the tip row.
     */
    private void continueSetupCheckoutScreen() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                updateAddress();
                updateCartAdapterAndAmount();
                displayPaymentMethod();
                fetchCartSummary();
                updateTipLayoutVisibility();
            });
        }
    }

    /**
     * The tip row is shown only for delivery when the restaurant's driver_tip is 1, with the
     * button matching cartTip checked; otherwise it is hidden and cartTip zeroed so no tip is
     * charged. Checking a button that was not already checked fires the rgTip listener, which
     * recomputes totals.
     */
    private void updateTipLayoutVisibility() {
        if (restaurant != null) {
            if (orderType == 1 && restaurant.driver_tip == 1) {
                llTip.setVisibility(View.VISIBLE);

                if (cartTip == 0f) {
                    rbNo.setChecked(true);
                } else if (cartTip == 1f) {
                    rb1.setChecked(true);
                } else if (cartTip == 2f) {
                    rb2.setChecked(true);
                } else {
                    if (customTipAmount > 0) {
                        rbCustom.setChecked(true);
                    }
                }
            } else {
                llTip.setVisibility(View.GONE);
                cartTip = 0f;
            }
        }
    }

    /**
     * Draws the delivery option in one of three states: 0 unavailable and disabled with its
     * subtitle shown, 1 selected with instructions and address change visible and orderType set to
     * 1, 2 unselected but still enabled. The tip row is updated last because it depends on
     * orderType.
     */
    private void deliveryType(int type) {
        if (type == 0) {
            llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_normal);
            ivCustomDelivery.setImageResource(R.drawable.icon_delivery);
            tvCustomDelivery.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubDelivery.setVisibility(View.VISIBLE);
            llCustomDelivery.setEnabled(false);
            llDeliveryInstructions.setVisibility(View.GONE);
            tvChangeAddress.setVisibility(View.GONE);
        }
        if (type == 1) {
            llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_selected);
            ivCustomDelivery.setImageResource(R.drawable.icon_delivery_white);
            tvCustomDelivery.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvCustomSubDelivery.setVisibility(View.GONE);
            tvOrderDateLabel.setText("Delivery date & time");
            llDeliveryInstructions.setVisibility(View.VISIBLE);
            etDeliveryInstructions.clearFocus();
            tvChangeAddress.setVisibility(View.VISIBLE);
            orderType = 1;
        }
        if (type == 2) {
            llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_normal);
            ivCustomDelivery.setImageResource(R.drawable.icon_delivery);
            tvCustomDelivery.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubDelivery.setVisibility(View.GONE);
            llDeliveryInstructions.setVisibility(View.GONE);
        }

        updateTipLayoutVisibility();
    }

    /**
     * Same three states for collection: 0 disabled, 1 selected with orderType set to 2 and the
     * address change hidden, 2 unselected but enabled; the tip row follows because collection
     * hides it.
     */
    private void pickupType(int type) {
        if (type == 0) {
            llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_normal);
            ivCustomPickup.setImageResource(R.drawable.icon_pickup);
            tvCustomPickup.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubPickup.setVisibility(View.VISIBLE);
            llCustomPickup.setEnabled(false);
        }
        if (type == 1) {
            llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_selected);
            ivCustomPickup.setImageResource(R.drawable.icon_pickup_white);
            tvCustomPickup.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvCustomSubPickup.setVisibility(View.GONE);
            tvOrderDateLabel.setText("Collection date & time");
            tvChangeAddress.setVisibility(View.GONE);
            orderType = 2;
        }
        if (type == 2) {
            llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_normal);
            ivCustomPickup.setImageResource(R.drawable.icon_pickup);
            tvCustomPickup.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubPickup.setVisibility(View.GONE);
        }

        updateTipLayoutVisibility();
    }

    /**
     * Returns the label of the earliest slot from comma-separated "hh:mm a" times, checking today,
     * then tomorrow, then the day after, and stores it in selectedTimeSlot. A list of only commas
     * splits to no entries, so that day falls through to "Closed" without the later days being
     * checked.
     */
    private String getFirstSlot(TimeSlots timeSlots) {
        if (!Validators.isNullOrEmpty(timeSlots.today)) {
            String[] times = timeSlots.today.split(",");
            if (times.length > 0) {
                // Confirming ASAP Available?
                for (String s : times) {
                    String timeAndDate = CommonFunctions.formatMili(System.currentTimeMillis(), "dd-MM-yyyy") + " " + s;
                    String inputFormat = "dd-MM-yyyy hh:mm a";
                    if (CommonFunctions.convertStringDateToDate(timeAndDate, inputFormat).before(new Date())) {
                        selectedTimeSlot = "ASAP";

                        if (orderType == 1) {
                            deliveryTimeSlot = selectedTimeSlot;
                        }
                        if (orderType == 2) {
                            pickupTimeSlot = selectedTimeSlot;
                        }
                        return selectedTimeSlot;
                    }
                }

                // Confirming Today Available
                selectedTimeSlot = times[0];
                // Otherwise the first time is relabelled in 24-hour form, so "07:30 PM" becomes
                // "Today: 19:30".
                selectedTimeSlot = CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm");
                selectedTimeSlot = String.format("Today: %s", selectedTimeSlot);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);

                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);

                return selectedTimeSlot;
            }
        } else if (!Validators.isNullOrEmpty(timeSlots.tomorrow)) {
            String[] times = timeSlots.tomorrow.split(",");
            if (times.length > 0) {
                // Tomorrow's first time gives a label such as "Tomorrow: 09:00" for "09:00 AM",
                // and the delivery date becomes today plus one day.
                selectedTimeSlot = times[0];
                selectedTimeSlot = CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm");
                selectedTimeSlot = String.format("Tomorrow: %s", selectedTimeSlot);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);

                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);

                return selectedTimeSlot;
            }
        } else if (!Validators.isNullOrEmpty(timeSlots.dayaftertomorrow)) {
            String[] times = timeSlots.dayaftertomorrow.split(",");
            if (times.length > 0) {
                selectedTimeSlot = times[0];
                selectedTimeSlot = CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm");
                selectedTimeSlot = String.format("%d/%d/%d: %s", delivery_date, delivery_month, delivery_year, selectedTimeSlot);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 2);

                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);

                return selectedTimeSlot;
            }
        }
        // Returned when no day has a non-empty slot string; setListeners and
        // validateRestaurantOpeningAndClosing show it as the slot label.
        return "Closed";
    }

    /**
     * Loads the restaurant logo with a placeholder, then shows the saved default payment method
     * only if the restaurant accepts it, otherwise the "Select payment method" prompt.
     */
    private void displayPaymentMethod() {
        Glide.with(getActivity()).load(restaurant.restaurant_logo).placeholder(R.drawable.restaurant_logo_placeholder).error(R.drawable.restaurant_logo_placeholder).into(ivRestaurantLogo);

        paymentMethod = myApp.getMyPreferences().getDefaultPaymentMethod();
        if (paymentMethod != null) {
            // Wallet and credit are accepted when wallet_payment is "yes" (or when dineIn is set
            // and the dine-in wallet flag is "yes"); an empty wallet_payment skips this check and
            // goes straight to the method list.
            if (!Validators.isNullOrEmpty(restaurant.wallet_payment)) {
                boolean isWalletEnabled = false;
                if (dineIn && restaurant.dinein_wallet_payment.equalsIgnoreCase("yes")) {
                    isWalletEnabled = true;
                }
                if (restaurant.wallet_payment.equalsIgnoreCase("yes")) {
                    isWalletEnabled = true;
                }

                if (isWalletEnabled && (paymentMethod.type.equalsIgnoreCase("wallet") || (isWalletEnabled && paymentMethod.type.equalsIgnoreCase("credit")))) {
                    displayDefaultPayment();
                    return;
                } else {
                    displaySelectPaymentMethod();
                }
            }

            // Each listed method is matched by name against the saved type and counts as enabled
            // when android_status is "y"; a non-matching entry shows the prompt but the loop keeps
            // going, and the first match shows the default and returns.
            for (RestaurantPaymentMethod restaurantPaymentMethod : restaurant.restaurant_payments) {

                if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("cod")) {
                    boolean isCodEnabled = false;
                    if (dineIn && restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y")) {
                        isCodEnabled = true;
                    }
                    if (restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {
                        isCodEnabled = true;
                    }

                    if (isCodEnabled && paymentMethod.type.equalsIgnoreCase("cod")) {
                        displayDefaultPayment();
                        return;
                    } else {
                        displaySelectPaymentMethod();
                    }
                } else if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("stripe")) {
                    boolean isStripeEnabled = false;
                    if (dineIn && restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y")) {
                        isStripeEnabled = true;
                    }
                    if (restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {
                        isStripeEnabled = true;
                    }

                    if (isStripeEnabled && paymentMethod.type.equalsIgnoreCase("stripe")) {
                        displayDefaultPayment();
                        return;
                    } else {
                        displaySelectPaymentMethod();
                    }
                } else if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("paypal")) {
                    boolean isPaypalEnabled = false;
                    if (dineIn && restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y")) {
                        isPaypalEnabled = true;
                    }
                    if (restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {
                        isPaypalEnabled = true;
                    }

                    if (isPaypalEnabled && paymentMethod.type.equalsIgnoreCase("paypal")) {
                        displayDefaultPayment();
                        return;
                    } else {
                        displaySelectPaymentMethod();
                    }
                }
            }
        } else {
            displaySelectPaymentMethod();
        }
    }

    /**
     * Clearing the text lets the hint act as the prompt and hides the method logo.
     */
    private void displaySelectPaymentMethod() {
        ivPaymentMethod.setVisibility(View.GONE);
        tvPaymentMethodName.setText(null);
        tvPaymentMethodName.setHint("Select payment method");
    }

    private void displayDefaultPayment() {
        ivPaymentMethod.setVisibility(View.VISIBLE);
        tvPaymentMethodName.setHint(null);
        // A result of -1 means myApp has no drawable for this method; the logo view then turns
        // INVISIBLE, keeping its space in the row.
        int resId = myApp.paymentMethodLogo(paymentMethod);
        if (resId != -1) {
            ivPaymentMethod.setImageResource(resId);
        } else {
            ivPaymentMethod.setVisibility(View.INVISIBLE);
        }
        tvPaymentMethodName.setText(paymentMethod.title);
    }

    /**
     * Reloads every cart row from the database on a worker thread and rebuilds feed from scratch;
     * an empty cart switches to the empty layout, otherwise the list is redrawn and
     * showSuggestions appends suggestions.
     */
    private void updateCartAdapterAndAmount() {
        new Thread(() -> {
            feed.clear();
            cartItems.clear();
            cartItems.addAll(myApp.getAppDatabase().cartDao().getAll());
            if (cartItems.size() == 0) {
                showEmptyCartUi();
            } else {
                feed.addAll(cartItems);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> cartBasketItemsAdapter.notifyDataSetChanged());
                }
                showSuggestions();
            }
        }).start();
    }

    /**
     * Fills the address block and map marker: without a deliverable address it shows the current
     * postcode; with one it shows that address, revalidates the payment method, recomputes totals
     * with its delivery charge and hides the spinner and the not-deliverable text.
     */
    private void updateAddress() {
        // Set Address
        if (deliverableAddress == null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    tvAddressUsername.setText(loggedInUser.firstName + " " + loggedInUser.lastName);
                    tvAddress.setText(defaultPostCode.street);
                    tvZipcode.setText(defaultPostCode.post_code);
                    llAddress.setVisibility(View.VISIBLE);

                    if (userMap != null) {
                        LatLng latLng = new LatLng(Double.parseDouble(defaultPostCode.latitude), Double.parseDouble(defaultPostCode.longitude));
                        // One marker is reused, moved when it already exists, so repeated address
                        // changes do not stack markers; without a ready map nothing is drawn.
                        if (m == null) {
                            markerOptions = new MarkerOptions().position(latLng).title(defaultPostCode.street + ", " + defaultPostCode.post_code);
                            m = userMap.addMarker(markerOptions);
                        } else {
                            m.setPosition(latLng);
                        }
                        userMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    }
                });
            }
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                tvAddressUsername.setText(loggedInUser.firstName + " " + loggedInUser.lastName);
                tvAddress.setText(deliverableAddress.flat_no + ", " + deliverableAddress.address);
                tvZipcode.setText(deliverableAddress.zipcode);
                if (userMap != null) {
                    LatLng latLng = new LatLng(Double.parseDouble(deliverableAddress.latitude), Double.parseDouble(deliverableAddress.longitude));
                    if (m == null) {
                        markerOptions = new MarkerOptions().position(latLng).title(deliverableAddress.flat_no + ", " + deliverableAddress.address);
                        m = userMap.addMarker(markerOptions);
                    } else {
                        m.setPosition(latLng);
                    }
                    userMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                }

                validatePaymentMethod();
                updateCartTotal();

                pbAddress.setVisibility(View.GONE);
                llAddress.setVisibility(View.VISIBLE);
                tvNotDeliverable.setVisibility(View.GONE);

            });
        }
    }

    /**
     * Opens the address chooser for this restaurant; isValidOrder passes false so the dialog
     * cannot be cancelled until an address is chosen, and the choice arrives through
     * deliverableAddressSelectListener.
     */
    private void openDeliveryAddressDialog(boolean cancelable) {
        DeliverableChangeAddressDialog deliverableChangeAddressDialog = DeliverableChangeAddressDialog.getInstance(String.valueOf(res_id));
        deliverableChangeAddressDialog.show(getChildFragmentManager(), "dialog");
        deliverableChangeAddressDialog.setCancelable(cancelable);
        deliverableChangeAddressDialog.setDialogDismissListener(deliverableAddressSelectListener);

    }

    /**
     * Passes the restaurant's methods and wallet flags to the picker, with an empty PaymentMethod
     * when none is chosen yet; the choice arrives through paymentMethodSelectListener.
     */
    private void selectPaymentMethod() {
        PaymentMethodsFragment paymentMethodsDialog = PaymentMethodsFragment.getInstance(dineIn, restaurant.restaurant_payments, restaurant.wallet_payment, restaurant.dinein_wallet_payment, paymentMethod == null ? new PaymentMethod() : paymentMethod);
        paymentMethodsDialog.show(getChildFragmentManager(), "select_payment_method");
        paymentMethodsDialog.setDialogDismissListener(paymentMethodSelectListener);
    }

    /**
     * Dialog for a custom tip: it is not cancelable, so only Confirm or Cancel closes it, and an
     * existing custom amount is pre-filled with the cursor at the end.
     */
    private void showEditTip() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = layoutInflater.inflate(R.layout.dialog_edit_fund, null);
        TextView tvHeading = dialogView.findViewById(R.id.tvHeading);
        TextView tvInfo = dialogView.findViewById(R.id.tvInfo);
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        EditText etFundAmount = dialogView.findViewById(R.id.etFundAmount);

        tvHeading.setText("Leave a tip");
        tvInfo.setVisibility(View.VISIBLE);
        etFundAmount.setHint("Enter tip amount");

        if (customTipAmount > 0) {
            etFundAmount.setText(MyApp.df.format(customTipAmount));
            etFundAmount.setSelection(etFundAmount.getText().toString().length());
        }

        tvConfirm.setOnClickListener(view -> {
            // Only a non-empty value above 0 is accepted, for example "3.5" sets the custom tip
            // and cartTip to 3.5 and relabels rbCustom; text that is not a number such as "."
            // makes Float.parseFloat throw NumberFormatException.
            if (!etFundAmount.getText().toString().isEmpty() && Float.parseFloat(etFundAmount.getText().toString()) > 0) {
                CommonFunctions.hideKeyboard(getActivity(), etFundAmount);
                customTipAmount = Float.parseFloat(etFundAmount.getText().toString());
                cartTip = customTipAmount;
                rbCustom.setText(myApp.getCurrencySymbol() + MyApp.df.format(customTipAmount));
                rbCustom.setChecked(true);
                rbCustom.setVisibility(View.VISIBLE);
                alertDialog.dismiss();
                updateCartTotal();
            } else {
                ToastUtils.makeToast(getActivity(), "Please enter valid amount");
            }
        });

        // Cancel rechecks the button matching the current tip so rbEdit is not left selected, for
        // instance back to rb1 when cartTip is 1.
        tvCancel.setOnClickListener(view -> {
            if (cartTip == 0f) {
                rbNo.setChecked(true);
            } else if (cartTip == 1f) {
                rb1.setChecked(true);
            } else if (cartTip == 2f) {
                rb2.setChecked(true);
            } else {
                if (customTipAmount > 0) {
                    rbCustom.setChecked(true);
                }
            }
            alertDialog.dismiss();
        });

        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Adds a suggested item with no options on a worker thread, keyed by menu id and first variant
     * name: a new row gets quantity 1 at the variant's original price, an existing row is
     * incremented and repriced. Items without variants are not added; the summary is refreshed
     * afterwards.
     */
    private void addItemToCart(MenuItem menuItem, int position) {
        new Thread(() -> {
            String menuSubname = menuItem.menu_details != null && menuItem.menu_details.size() > 0 ? menuItem.menu_details.get(0).sub_name : null;
            CartItem cartItem = myApp.getAppDatabase().cartDao().getCartMenuItem(menuItem.id, menuSubname);
            if (cartItem == null) {
                // Menu not in cart
                cartItem = new CartItem();
                if (menuItem.menu_details != null && menuItem.menu_details.size() > 0) {
                    Variant variant = menuItem.menu_details.get(0);
                    cartItem.quantity = 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.menu_id = variant.menu_id;
                    cartItem.id = variant.id;
                    cartItem.menu_name = menuItem.menu_name;
                    // menu_size stays blank when the variant shares the item's name, so the size
                    // is not repeated beside the name.
                    cartItem.menu_size = menuItem.menu_name.equalsIgnoreCase(variant.sub_name) ? "" : variant.sub_name;
                    cartItem.res_id = menuItem.restaurant_id;
                    cartItem.menu_type = menuItem.menu_type;
                    cartItem.Addon_name = "";
                    cartItem.Addon_price = 0;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().cartDao().insertAll(cartItem);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateCartAdapterAndAmount());
                    }
                }
            } else {
                // Menu in cart
                if (menuItem.menu_details != null && menuItem.menu_details.size() > 0) {
                    Variant variant = menuItem.menu_details.get(0);
                    // Total is quantity times unit plus addon price, for example a row at 4.50
                    // with quantity 2 becomes quantity 3 and Total 13.50.
                    cartItem.quantity = cartItem.quantity + 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().cartDao().update(cartItem);
                }
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> fetchCartSummary());
            }
        }).start();
    }

    /**
     * Re-reads the row by cartItemId before changing it, since it may have been removed elsewhere;
     * a missing row is dropped from the list at its position and an empty list shows the empty
     * layout, otherwise quantity and Total are raised and saved.
     */
    private void incrementQuantity(int position, Object object) {
        CartItem cartItem = (CartItem) object;
        new Thread(() -> {
            boolean removeFromCart = false;
            CartItem dbCartItem = MyApp.getInstance().getAppDatabase().cartDao().getCartItem(cartItem.cartItemId);
            if (dbCartItem == null) {
                ToastUtils.makeToast(getActivity(), "Item already removed");
                removeFromCart = true;
            } else {
                // Example: quantity 1 with price 5 and addon 1 becomes quantity 2 and Total 12.
                cartItem.quantity = cartItem.quantity + 1;
                cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                MyApp.getInstance().getAppDatabase().cartDao().update(cartItem);
            }

            boolean finalRemoveFromCart = removeFromCart;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (finalRemoveFromCart) {
                        feed.remove(position);
                        cartBasketItemsAdapter.notifyItemRemoved(position);
                        if (feed.size() == 0) {
                            ToastUtils.makeToast(getActivity(), "Cart is empty");
                            showEmptyCartUi();
                        }
                    } else {
                        cartBasketItemsAdapter.notifyDataSetChanged();
                    }
                });
            }
            fetchCartSummary();
        }).start();
    }

    /**
     * A quantity of 1 or less deletes the row, otherwise the quantity drops by one and Total is
     * recomputed; a removal rebuilds the whole list, which also refreshes suggestions, while a
     * change only redraws it.
     */
    private void decrementQuantity(int position, Object object) {
        CartItem cartItem = (CartItem) object;
        new Thread(() -> {
            boolean removeFromCart = false;
            CartItem dbCartItem = MyApp.getInstance().getAppDatabase().cartDao().getCartItem(cartItem.cartItemId);
            if (dbCartItem == null) {
                ToastUtils.makeToast(getActivity(), "Item already removed");
                removeFromCart = true;
            } else if (cartItem.quantity <= 1) {
                MyApp.getInstance().getAppDatabase().cartDao().delete(cartItem);
                removeFromCart = true;
                ToastUtils.makeToast(getActivity(), "Item removed");
            } else {
                cartItem.quantity = cartItem.quantity - 1;
                cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                MyApp.getInstance().getAppDatabase().cartDao().update(cartItem);
            }

            boolean finalRemoveFromCart1 = removeFromCart;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (finalRemoveFromCart1)
                        updateCartAdapterAndAmount();
                    else
                        cartBasketItemsAdapter.notifyDataSetChanged();
                });
            }
            fetchCartSummary();
        }).start();
    }


    /**
     * Stores the chosen method and re-runs the wallet and split checks; when the picker was opened
     * by Place Order, the order is retried right away. Dismissals without a PaymentMethod leave
     * moveToNext set.
     */
    private DialogDismissListener paymentMethodSelectListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object data) {
            if (data instanceof PaymentMethod) {
                paymentMethod = (PaymentMethod) data;
                validatePaymentMethod();
                if (moveToNext) {
                    if (isValidOrder())
                        createOrder();
                }
                moveToNext = false;
            }
        }
    };
    /**
     * After the item detail sheet closes, the list and summary are reloaded because the sheet may
     * have added rows to the database.
     */
    private DialogDismissListener addItemCartDialogListener = data -> {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                updateCartAdapterAndAmount();
                fetchCartSummary();
            });
        }
    };

    /**
     * Runs on a worker thread; shows progress and clears the field, posts the customer, restaurant
     * and code, and on success parses result.voucherDetails and validates it with a toast. A
     * response without that object shows "Invalid code", and progress is dismissed on every
     * outcome.
     */
    private void applyPromocode() {
        // Read the code before the field is cleared on the UI thread
        String promoCode = etPromocode.getText().toString();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
                etPromocode.setText("");
                CommonFunctions.hideKeyboard(getActivity(), etPromocode);
            });
        }
        ApiUtils.applyPromoCode(String.valueOf(loggedInUser.customerId), String.valueOf(res_id), promoCode).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    // Success
                    try {
                        appliedVoucher = new Gson().fromJson(response.getJSONObject("result").getJSONObject("voucherDetails").toString(), Voucher.class);
                        validateVoucher(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "Invalid code");
                    }
                } else {
                    ToastUtils.makeToast(getActivity(), errorMessage);
                    LogUtils.e("APPLY PROMOCODE RESPONSE ERROR");
                    LogUtils.e(new Gson().toJson(response));
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("APPLY PROMO ANERROR");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        });
    }

    /**
     * Decides whether appliedVoucher fits the cart and mode and sets voucherDiscount,
     * voucherApplied and freeDelivery, then recomputes the totals on the paths that apply or drop
     * the voucher; a voucher that fails its rules is discarded.
     */
    private void validateVoucher(boolean showToast) {
        freeDelivery = false;
        if (appliedVoucher != null) {
            voucherDiscount = 0;

            // A free delivery voucher is ignored for non-delivery orders
            if (orderType == 1 || !appliedVoucher.offer_mode.equalsIgnoreCase("free_delivery")) {
                String toastMessage = "Promo code applied successfully";
                // The minimum counts when it equals the subtotal; with a minimum of 15 and a
                // subtotal of 12 the voucher is dropped and the message shows the raw float, 15.0.
                if (appliedVoucher.minimum_value <= cartSubtotal) {
                    if (appliedVoucher.offer_mode.equalsIgnoreCase("price")) {
                        voucherApplied = true;
                        // Flat vouchers apply when both mode flags are 1, or when the single
                        // enabled flag matches orderType; any other combination, dine-in only
                        // included, removes the voucher.
                        if (appliedVoucher.delivery_type == 1 && appliedVoucher.pickup_type == 1) {
                            voucherDiscount = appliedVoucher.offer_value;
                        } else if (appliedVoucher.pickup_type == 0 && appliedVoucher.delivery_type == 1 && orderType == 1) { // Delivery
                            voucherDiscount = appliedVoucher.offer_value;
                        } else if (appliedVoucher.delivery_type == 0 && appliedVoucher.pickup_type == 1 && orderType == 2) { // Pickup
                            voucherDiscount = appliedVoucher.offer_value;
                        } else {
                            // DINEIN
                            if (appliedVoucher.delivery_type == 0 && appliedVoucher.pickup_type == 0 && appliedVoucher.dinein_type == 1) {
                                // NOT APPLICABLE
                                LogUtils.e("DINEIN VOUCHER");
                            } else {
                                LogUtils.e("CONDITIONS NOT SATISFIED");
                                LogUtils.e(new Gson().toJson(appliedVoucher));
                            }
                            voucherDiscount = 0;
                            voucherApplied = false;
                            appliedVoucher = null;
                            toastMessage = "Promo code is not applicable";
                        }
                        updateCartTotal();
                    } else if (appliedVoucher.offer_mode.equalsIgnoreCase("percentage")) {
                        voucherApplied = true;
                        if (appliedVoucher.delivery_type == 1 && appliedVoucher.pickup_type == 1) {
                            // Percentage vouchers use the same mode rules, for example 10 on a
                            // subtotal of 20.00 gives a discount of 2.00.
                            voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100f);
                        } else if (appliedVoucher.pickup_type == 0 && appliedVoucher.delivery_type == 1 && orderType == 1) { // Delivery
                            voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100f);
                        } else if (appliedVoucher.delivery_type == 0 && appliedVoucher.pickup_type == 1 && orderType == 2) { // Pickup
                            voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100f);
                        } else {

                            if (appliedVoucher.delivery_type == 0 && appliedVoucher.pickup_type == 0 && appliedVoucher.dinein_type == 1) {
                                // NOT APPLICABLE
                                LogUtils.e("DINEIN VOUCHER");
                            } else {
                                LogUtils.e("CONDITIONS NOT SATISFIED");
                                LogUtils.e(new Gson().toJson(appliedVoucher));
                            }
                            voucherDiscount = 0;
                            voucherApplied = false;
                            appliedVoucher = null;
                            toastMessage = "Promo code is not applicable";
                        }
                        updateCartTotal();
                    } else if (appliedVoucher.offer_mode.equalsIgnoreCase("free_delivery")) {
                        // Free delivery adds no discount but sets freeDelivery, which keeps the
                        // delivery fee at 0 in cartCalculations.
                        voucherDiscount = 0f;
                        cartDeliveryFee = 0f;
                        voucherApplied = true;
                        freeDelivery = true;
                        updateCartTotal();
                    } else {
                        // An unknown offer mode leaves the voucher in place without discount and
                        // clears the toast text.
                        toastMessage = "";
                    }
                } else {
                    toastMessage = "Minimum order value is " + currency + appliedVoucher.minimum_value;
                    appliedVoucher = null;
                    voucherApplied = false;
                    updateCartTotal();
                }

                if (showToast) {
                    ToastUtils.makeToast(getActivity(), toastMessage);
                }
            }
        } else {
            // With no voucher, the flag and discount are reset and totals recomputed; the remove
            // button and the rewards path rely on this branch.
            LogUtils.e("PROMOCODE IS NULL");
            voucherApplied = false;
            voucherDiscount = 0;
            updateCartTotal();
        }
    }

    /**
     * Off the main thread, collects menu items flagged is_suggest that have no cart count and
     * appends them to feed after a Header, then redraws the list; nothing is appended when none
     * qualify.
     */
    private void showSuggestions() {
        if (restaurant != null && restaurant.restaurant_menus != null) {
            new Thread(() -> {
                ArrayList<MenuItem> suggestionItems = new ArrayList<>();
                for (MenuItem menuItem : restaurant.restaurant_menus) {
                    if (menuItem.is_suggest == 1) {
                        if (myApp.getAppDatabase().cartDao().getMenuItemCartCounts(menuItem.id) == 0) {
                            suggestionItems.add(menuItem);
                        }
                    }
                }

                if (suggestionItems.size() > 0) {
                    ArrayList<Object> suggestions = new ArrayList<>();
                    suggestions.add(new Header());
                    suggestions.addAll(suggestionItems);
                    feed.addAll(suggestions);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            cartBasketItemsAdapter.notifyDataSetChanged();
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Rewards are used only when both the user's reward setting and the restaurant's reward_option
     * are "yes"; then toggling redeem recomputes totals and the rewards request starts. Otherwise
     * the reward rows are hidden, redeem is cleared and the voucher and totals are recalculated
     * directly.
     */
    private void checkAndGetRewards() {
        if (myApp.getMyPreferences().getRewardPoint() != null && myApp.getMyPreferences().getRewardPoint().reward_option.equalsIgnoreCase("yes") && restaurant != null && restaurant.reward_option.equalsIgnoreCase("yes")) {
            cbRedeem.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateCartTotal();
            });
            getRewards();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    llEarn.setVisibility(View.GONE);
                    cbRedeem.setOnCheckedChangeListener(null);
                    cbRedeem.setChecked(false);
                    cartRedeem = 0;
                    llRedeem.setVisibility(View.GONE);
                    animationRedeemLoading.setVisibility(View.GONE);
                });
            }
            validateVoucher(false);
        }
    }

    /**
     * Marks rewards as loading, shows the loader only when the redeem row is hidden, and posts
     * subtotal, the current cartTotal, restaurant and customer; success goes to applyRewards, and
     * a server error hides redeem and clears its amount.
     */
    private void getRewards() {
        isRewardsLoading = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (llRedeem.getVisibility() == View.GONE)
                    animationRedeemLoading.setVisibility(View.VISIBLE);
            });
        }
        AndroidNetworking.post(ApiEndPoints.GET_REWARDS).addBodyParameter("subTotal", MyApp.df.format(cartSubtotal)).addBodyParameter("grandTotal", MyApp.df.format(cartTotal)).addBodyParameter("resid", String.valueOf(res_id)).addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId)).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null && progressDialog != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                isRewardsLoading = false;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> animationRedeemLoading.setVisibility(View.GONE));
                }
                String errorMessage = myApp.checkErrorMessage(response);
                LogUtils.e(new Gson().toJson(response));
                if (errorMessage == null) {
                    try {
                        appliedRewards = new Gson().fromJson(response.getJSONObject("result").toString(), Rewards.class);
                        applyRewards();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.e(":::ERROR MESSAGE:::");
                    LogUtils.e(errorMessage);
                    ToastUtils.makeToast(getActivity(), errorMessage);
                    appliedRewards = null;
                    llRedeem.setVisibility(View.GONE);
                    cartRedeem = 0;
                    cbRedeem.setChecked(false);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                isRewardsLoading = false;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> animationRedeemLoading.setVisibility(View.GONE));
                }
                LogUtils.e("GET REWARD  ERROR");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }
        });
    }

    /**
     * Shows the earn line when earn_point is above 0 and offers redemption only when the subtotal
     * reaches minimum_order and rewardPercentage is above 0, using rewardAmount as the redeemable
     * value. It always finishes with validateVoucher, which recomputes and redisplays the
     * discount.
     */
    private void applyRewards() {
        if (appliedRewards != null) {
            if (appliedRewards.earn_point > 0) {
                llEarn.setVisibility(View.VISIBLE);
                tvEarn.setText(String.format("You will earn %d points", appliedRewards.earn_point));
            } else {
                llEarn.setVisibility(View.GONE);
            }
            cartEarn = appliedRewards.earn_point;
            if (appliedRewards.minimum_order > cartSubtotal) {
                appliedRewards = null;
                cartRedeem = 0f;
                cbRedeem.setChecked(false);
                llRedeem.setVisibility(View.GONE);
            } else {
                if (appliedRewards.rewardPercentage > 0f) {
                    cartRedeem = appliedRewards.rewardAmount;

                    if (cbRedeem.isChecked()) {
                        if (appliedRewards != null) {
                            cartDiscount = voucherDiscount + cartOffer + cartRedeem;
                        } else {
                            cartDiscount = voucherDiscount + cartOffer;
                        }
                    } else {
                        cartDiscount = voucherDiscount + cartOffer;
                    }

                    if (cartDiscount > 0f) {
                        tvDiscount.setText("-" + currency + MyApp.df.format(cartDiscount));
                    } else {
                        tvDiscount.setText(currency + MyApp.df.format(cartDiscount));
                    }
                    llRedeem.setVisibility(View.VISIBLE);
                    tvRedeemPoints.setText(myApp.getCurrencySymbol() + MyApp.df.format(cartRedeem));
                    // "#.##" drops trailing zeros and %% prints a literal percent sign, so 12.5
                    // shows "Redeem amount (12.5%)" and 10.0 shows "(10%)".
                    cbRedeem.setText(String.format("Redeem amount (%s%%)", new DecimalFormat("#.##").format(appliedRewards.rewardPercentage)));
                } else {
                    llRedeem.setVisibility(View.GONE);
                    cbRedeem.setChecked(false);
                }
            }
        } else {
            llRedeem.setVisibility(View.GONE);
            llEarn.setVisibility(View.GONE);
            cbRedeem.setChecked(false);
        }

        validateVoucher(false);
        LogUtils.e("is Reward Loading??: ", String.valueOf(isRewardsLoading));
    }

    /**
     * Recomputes the figures, then on the UI thread writes every amount, hides the discount and
     * delivery rows when they are 0, and locks the promo field with a Remove button while a
     * voucher is applied.
     */
    private void updateCartTotal() {
        cartCalculations();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                tvSubtotal.setText(currency + MyApp.df.format(cartSubtotal));
                tvServiceFee.setText(currency + MyApp.df.format(cartServiceFee));

                tvDeliveryFee.setText(currency + MyApp.df.format(cartDeliveryFee));

                tvDiscount.setText("-" + currency + MyApp.df.format(cartDiscount));
                if (cartDiscount > 0) {
                    llDiscount.setVisibility(View.VISIBLE);
                } else {
                    llDiscount.setVisibility(View.GONE);
                }
                if (cartDeliveryFee > 0) {
                    llDeliveryFee.setVisibility(View.VISIBLE);
                } else {
                    llDeliveryFee.setVisibility(View.GONE);
                }

                tvTotal.setText(currency + MyApp.df.format(cartTotal));

                tvOrderTotal.setText("Total: " + currency + MyApp.df.format(cartTotal));

                if (voucherApplied) {
                    etPromocode.setEnabled(false);
                    btnApplyPromocode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
                    btnApplyPromocode.setText("Remove");
                    etPromocode.setHint(appliedVoucher.voucher_code);
                } else {
                    etPromocode.setEnabled(true);
                    etPromocode.setText("");
                    btnApplyPromocode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    btnApplyPromocode.setText("Apply");
                    etPromocode.setHint("Promo code... ");
                }
            });
        }
    }

    /**
     * Derives fees, offer, discount and total from the shared fields for the current mode, then
     * clears a wallet or credit method that cannot cover the total, retries a pending order and
     * revalidates payment; with orderType 0 the fees keep their previous values.
     */
    private void cartCalculations() {
        if (orderType == 1) {
            // Delivery Selected

            if (restaurant.servicecharge_delivery == 1) {
                // service_charge_type 0 means a percentage of the subtotal, any other value a flat
                // amount: with charge 5 and subtotal 20, type 0 gives 1.00 and type 1 gives 5.00.
                if (restaurant.service_charge_type == 0) {
                    cartServiceFee = cartSubtotal * (restaurant.service_charge / 100f);
                } else {
                    cartServiceFee = restaurant.service_charge;
                }
            } else {
                cartServiceFee = 0f;
            }

            if (!freeDelivery) {
                // The delivery fee comes from the chosen address's deliveryCharge string; without
                // an address or with a blank charge it is 0, and a non-numeric charge makes
                // Float.parseFloat throw.
                if (deliverableAddress != null && !Validators.isNullOrEmpty(deliverableAddress.deliveryCharge)) {
                    cartDeliveryFee = Float.parseFloat(deliverableAddress.deliveryCharge);
                } else {
                    cartDeliveryFee = 0f;
                }
            } else cartDeliveryFee = 0f;

        } else if (orderType == 2) {
            // Pickup Selected

            if (restaurant.servicecharge_picked == 1) {
                if (restaurant.service_charge_type == 0) {
                    cartServiceFee = cartSubtotal * (restaurant.service_charge / 100f);
                } else {
                    cartServiceFee = restaurant.service_charge;
                }

                // Only collection toggles the service charge row here; delivery leaves its
                // visibility as it was.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llServiceCharge.setVisibility(View.VISIBLE);
                    });
                }

            } else {
                cartServiceFee = 0f;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llServiceCharge.setVisibility(View.GONE);
                    });
                }
            }

            cartDeliveryFee = 0f;
        }

        // Automatic offers run only without a voucher, and the list is redrawn because applyOffers
        // may have added or removed free item rows.
        if (!voucherApplied) {
            applyOffers();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> cartBasketItemsAdapter.notifyDataSetChanged());
            }
        } else {
            cartOffer = 0f;
        }


        // The reward amount joins the discount only when redeem is checked and rewards were
        // loaded.
        if (cbRedeem.isChecked()) {
            if (appliedRewards != null) {
                cartDiscount = voucherDiscount + cartOffer + cartRedeem;
            } else {
                cartDiscount = voucherDiscount + cartOffer;
            }
        } else {
            cartDiscount = voucherDiscount + cartOffer;
        }

        // Tip and delivery fee count only for delivery: subtotal 20, tip 1, delivery 2.50, service
        // 1, discount 3 and charity 0.50 give 22.00, while the same cart for collection gives
        // 18.50.
        if (orderType == 1) {
            cartTotal = cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount + cartCharity;
        } else {
            cartTotal = cartSubtotal + cartServiceFee - cartDiscount + cartCharity;
        }

        // A wallet or credit method is cleared when the balance is below the total, so
        // validatePaymentMethod below shows the select prompt and the user must pick another
        // method.
        if (loggedInUser.customerDetails.wallet_amount < cartTotal) {
            if (paymentMethod != null) {
                if (paymentMethod.type.equalsIgnoreCase("credit") || paymentMethod.type.equalsIgnoreCase("wallet")) {
                    paymentMethod = null;
                }
            }
        }

        if (moveToNext) {
            if (isValidOrder()) {
                moveToNext = false;
                createOrder();
            }
        }

        validatePaymentMethod();
    }

    /**
     * Builds the form sent to PLACEORDER from the current state; paymentMethod must be non-null
     * and, for delivery, deliverableAddress too, which isValidOrder checks before createOrder
     * runs.
     */
    private HashMap<String, String> generateOrderParams() {

        HashMap<String, String> map = new HashMap<>();

        map.put("customer_id", String.valueOf(loggedInUser.customerId));
        map.put("resid", String.valueOf(res_id));

        map.put("action", "CheckOut");
        map.put("page", "ConformOrder");
        map.put("device_type", "Android");
        map.put("customer_phone", loggedInUser.customerPhone);
        map.put("is_favourite", "0");


        // Each selected instruction is followed by ", " and the typed note goes first, so "No
        // onions" with "Leave at door" becomes "No onions, Leave at door, ".
        StringBuilder instructionStringBuilder = new StringBuilder();
        if (selectedDeliveryInstructions.size() > 0) {
            for (DefaultInstructions d : selectedDeliveryInstructions) {
                if (d.isSelected) {
                    instructionStringBuilder.append(d.message);
                    instructionStringBuilder.append(", ");
                }
            }
        }

        if (etOrderInstruction.getText().toString().isEmpty()) {
            map.put("order_description", instructionStringBuilder.toString());
        } else {
            map.put("order_description", etOrderInstruction.getText().toString() + ", " + instructionStringBuilder.toString());
        }


        // Reward fields default to blank with reward_used "No" and are filled only when redeem is
        // checked and rewards exist.
        map.put("order_point", "");
        map.put("spent_point", "");
        map.put("rewardPoint", "");
        map.put("rewardPercentage", "");
        map.put("reward_used", "No");

        if (cbRedeem.isChecked()) {
            if (appliedRewards != null) {
                map.put("order_point", MyApp.df.format(appliedRewards.earn_point));
                map.put("spent_point", MyApp.df.format(appliedRewards.rewardPoint));
                map.put("rewardPoint", MyApp.df.format(appliedRewards.rewardAmount));
                map.put("rewardPercentage", MyApp.df.format(appliedRewards.rewardPercentage));
                map.put("reward_used", "Yes");
            }
        }

        map.put("cartdetails", getCartDetails());
        // The amount to pay is the recomputed total; when charity is checked it is replaced
        // further down by the total minus the charity, which is sent separately.
        map.put("ordertotalprice", MyApp.df.format(getCartTotal()));  // What is to be paid by user
        map.put("order_sub_total", MyApp.df.format(cartSubtotal));
        map.put("service_charge", MyApp.df.format(cartServiceFee));
        map.put("payment_method", paymentMethod.type); // Selected payment method (wallet, credit, cod, paypal, stripe)
        // In a split payment the current wallet balance and whether it covers the whole total are
        // sent alongside the other method.
        if (split) {
            map.put("payment_name", "Yes");
            if (paidFull) {
                map.put("paidFull", "Yes");
            } else {
                map.put("paidFull", "No");
            }
            map.put("wallet_amount", MyApp.df.format(loggedInUser.customerDetails.wallet_amount));
        } else {
            map.put("payment_name", "");
            map.put("paidFull", "");
        }

        if (paymentMethod.type.equalsIgnoreCase("stripe")) {
            map.put("credit_card_choose", String.valueOf(paymentMethod.card_id)); // Only needed if payment method is stripe
            map.put("card_id", String.valueOf(paymentMethod.card_id));
        }

        if (paymentMethod.type.equalsIgnoreCase("stripe") || paymentMethod.type.equalsIgnoreCase("paypal")) {
            map.put("transaction_id", transactionId);
        }

        if (orderType == 1) {
            // DELIVERY
            map.put("order_type", "delivery");
            map.put("delivery_id", String.valueOf(deliverableAddress.id));
            map.put("delivery_charge", String.valueOf(cartDeliveryFee));
            map.put("driver_tip", String.valueOf(cartTip));

            map.put("delivery_instruction", etDeliveryInstructions.getText().toString());
        } else if (orderType == 2) {
            // PICKUP
            map.put("order_type", "pickup");
            map.put("delivery_id", "");
            map.put("delivery_charge", "");
            map.put("delivery_instruction", "");
        }

        map.put("dont_bell", "0");

        // The date is year-month-day without zero padding, so month 3 and day 7 are sent as 3 and
        // 7.
        map.put("delivery_date", String.format("%d-%d-%d", delivery_year, delivery_month, delivery_date));
        // ASAP orders are sent as "Now" with the current clock time in "hh:mm a"; any other slot
        // is sent as "Later" with the stored slot string.
        if (selectedTimeSlot.equalsIgnoreCase("asap")) {
            map.put("assoonas", "Now");
            map.put("delivery_time", CommonFunctions.formatMili(System.currentTimeMillis(), "hh:mm a"));
        } else {
            map.put("assoonas", "Later");
            map.put("delivery_time", selectedTimeSlot);
        }

        map.put("tax_amount", "0");
        map.put("tax_percentage", "0");
        map.put("voucher_code", "");
        map.put("voucher_amount", "0.0");
        map.put("voucher_percentage", "0.0");
        // Voucher fields default to empty and zero, and an applied voucher sends its code, the
        // computed discount and, for percentage vouchers only, the percentage.
        if (voucherApplied) {
            map.put("voucher_code", appliedVoucher.voucher_code);
            map.put("voucher_amount", String.valueOf(voucherDiscount));
            map.put("voucher_percentage", appliedVoucher.offer_mode.equals("percentage") ? String.valueOf(appliedVoucher.offer_value) : "0");
        }

        map.put("offer_amount", "0");
        map.put("offer_percentage", "0");
        if (offerApplied) {
            map.put("offer_amount", MyApp.df.format(cartOffer));
            map.put("offer_percentage", MyApp.df.format(offerPercentage));
        }

        map.put("charity_message", "");
        map.put("charity_amount", "0");
        // With charity checked, the charity message and amount are sent and ordertotalprice is
        // lowered by it, so total 21.50 with charity 0.50 sends 21.00.
        if (cbCharity.isChecked()) {
            map.put("charity_message", cbCharity.getText().toString());
            map.put("charity_amount", MyApp.df.format(cartCharity));
            map.put("ordertotalprice", MyApp.df.format(getCartTotal() - cartCharity));
        }


        LogUtils.e(new Gson().toJson(map));

        return map;
    }

    /**
     * Serialises the database rows plus the free "Offer" rows from feed as one JSON array for the
     * cartdetails field.
     */
    private String getCartDetails() {
        ArrayList<CartItem> allCartItems = new ArrayList<>();
        allCartItems.addAll(cartItems);
        for (Object object : feed) {
            if (object instanceof CartItem) {
                CartItem cartItem = (CartItem) object;
                if (cartItem.Addon_name.equalsIgnoreCase("offer")) {
                    allCartItems.add(cartItem);
                }
            }
        }
        return new Gson().toJson(allCartItems);
    }

    /**
     * Checks in order and stops at the first failure: a mode is available, the restaurant minimum
     * is met, delivery has an address, a slot is chosen, a payment method is chosen and rewards
     * are not loading. The address and payment failures open their pickers, and the payment one
     * sets moveToNext so the order resumes after a choice.
     */
    private boolean isValidOrder() {
        if (orderType == 0) {
            showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", true);
            return false;
        } else if (restaurant.minimum_order > cartSubtotal) {
            ToastUtils.makeToast(getActivity(), "Minimum order value is " + myApp.getCurrencySymbol() + MyApp.df.format(restaurant.minimum_order));
            return false;
        } else if (orderType == 1 && deliverableAddress == null) {
            openDeliveryAddressDialog(false);
            return false;
        } else if (Validators.isNullOrEmpty(selectedTimeSlot)) {
            if (orderType == 1) {
                ToastUtils.makeToast(getActivity(), "Please select delivery slot");
            } else {
                ToastUtils.makeToast(getActivity(), "Please select collection slot");
            }
            return false;
        } else if (paymentMethod == null) {
            moveToNext = true;
            selectPaymentMethod();
            return false;
        } else if (isRewardsLoading) {
            ToastUtils.makeToast(getActivity(), "Please wait rewards are loading");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Routes by method type: Stripe creates a PaymentIntent first, PayPal opens the web view for
     * the amount due, the wallet pays only when its balance covers the whole total, and cash
     * places the order at once.
     */
    private void createOrder() {
        if (paymentMethod.type.equalsIgnoreCase("stripe")) {
            createPaymentIntent();
        } else if (paymentMethod.type.equalsIgnoreCase("paypal")) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("res_id", String.valueOf(res_id));
            intent.putExtra("customer_id", String.valueOf(loggedInUser.customerId));
            // In a split payment only the part above the wallet balance is charged, so a total of
            // 25 with a wallet of 10 asks PayPal for 15.00.
            if (split) {
                intent.putExtra("amount", MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount));
            } else {
                intent.putExtra("amount", MyApp.df.format(getCartTotal()));
            }
            startActivityForResult(intent, Constants.CODE_PAYPAL);
        } else if (paymentMethod.type.equalsIgnoreCase("wallet")) {
            if (loggedInUser.customerDetails.wallet_amount >= getCartTotal()) {
                placeOrder();
            } else {
                ToastUtils.makeToast(getActivity(), "Insufficient credit in wallet");
            }
        } else if (paymentMethod.type.equalsIgnoreCase("cod")) {
            placeOrder();
        }
    }

    /**
     * Parameters for the server call that creates the Stripe PaymentIntent, with the same split
     * rule as PayPal for the amount and the saved card's id.
     */
    private HashMap<String, String> generatePaymentIntentParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("page", "createpaymentintent");
        map.put("customer_id", String.valueOf(loggedInUser.customerId));
        map.put("action", "MyAccount");
        map.put("resid", String.valueOf(res_id));

        if (split) {
            map.put("amount", MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount));
        } else {
            map.put("amount", MyApp.df.format(getCartTotal()));
        }

        map.put("card_id", String.valueOf(paymentMethod.card_id));
        LogUtils.e("Payment Params: ", new Gson().toJson(map));
        return map;
    }

    /**
     * Posts the intent request and passes result.paymentintent to performStripePayment; a response
     * without it or an error toasts, and an error while offline triggers the no-internet handling.
     */
    private void createPaymentIntent() {
        LogUtils.e("INTENT CREATE KARO BHAI");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AndroidNetworking.post(ApiEndPoints.ACCOUNT).addBodyParameter(generatePaymentIntentParams()).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                String errorMessage = myApp.checkErrorMessage(response);
                LogUtils.e(new Gson().toJson(response));
                if (errorMessage == null) {
                    try {
                        String paymentIntent = response.getJSONObject("result").getString("paymentintent");
                        performStripePayment(paymentIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "Something went wrong!");
                    }
                } else {
                    LogUtils.e(":::ERROR MESSAGE:::");
                    LogUtils.e(errorMessage);
                    ToastUtils.makeToast(getActivity(), errorMessage);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("GENERATE PAYMENT INTENT ERROR");
                ToastUtils.makeToast(getActivity(), "Something went wrong!");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                if (!CommonFunctions.isConnected(getActivity())) myApp.noInternet(getActivity());
            }
        });
    }

    /**
     * Confirms the intent with the saved Stripe payment method id, using the server value as the
     * client secret; Stripe may open its own authentication screen and the outcome comes back
     * through onActivityResult.
     */
    private void performStripePayment(String paymentIntent) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }

        ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethod.stripe_token_id, paymentIntent);

        // The Stripe instance is kept in a field because onActivityResult needs the same object to
        // call onPaymentResult.
        stripe = new Stripe(getContext(), myApp.getStripePublishKey());
        stripe.confirmPayment(this, confirmPaymentIntentParams);
    }

    /**
     * Posts the order form; on success the order id is stripped to its digits, so "ORD-1024"
     * becomes "1024", before the confirmation dialog. A success response without an order id still
     * shows a success toast but no tracking screen.
     */
    private void placeOrder() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AndroidNetworking.post(ApiEndPoints.PLACEORDER).addBodyParameter(generateOrderParams()).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null && progressDialog != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                String errorMessage = myApp.checkErrorMessage(response);
                LogUtils.e(new Gson().toJson(response));
                if (errorMessage == null) {
                    // Order placed successfully
                    try {
                        String orderid = response.getJSONObject("result").getString("order_id").replaceAll("[^0-9]", "");
                        showOrderPlacedDialog(orderid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "You order placed successfully");
                    }
                } else {
                    LogUtils.e(":::ERROR MESSAGE  PLACEORDER() :::");
                    LogUtils.e(errorMessage);
                    ToastUtils.makeToast(getActivity(), errorMessage);
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("PLACE ORDER ERROR");
                ToastUtils.makeToast(getActivity(), "Something went wrong!");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                if (!CommonFunctions.isConnected(getActivity())) myApp.noInternet(getActivity());
            }
        });
    }

    /**
     * Shows a non-cancelable confirmation animation; once it ends, the dialog closes, the saved
     * order restaurant and every cart row are deleted on a worker thread, order tracking opens and
     * this activity finishes.
     */
    private void showOrderPlacedDialog(String orderId) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_order_placed, null);
        LottieAnimationView animationView = view.findViewById(R.id.animation_view);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();

                        new Thread(() -> {
                            myApp.getMyPreferences().deleteOrderRestaurant();
                            myApp.getAppDatabase().cartDao().nukeTable();
                            CommonFunctions.notifyCartCount(getContext());
                        }).start();

                        startActivity(new Intent(getActivity(), TransportActivity.class)
                                .putExtra("destination", "trackOrder")
                                .putExtra("order_id", orderId)
                                .putExtra("hideToolbar", true));
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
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
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Reloads the user for a current wallet balance, then on the UI thread updates the payment
     * row: wallet and credit turn split on, and a balance below the total clears the method and
     * shows the split panel with the remainder; other methods just show their title and logo.
     */
    private void validatePaymentMethod() {
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (paymentMethod != null) {
                    if (paymentMethod.type.equalsIgnoreCase("wallet") || paymentMethod.type.equalsIgnoreCase("credit")) {
                        split = true;

                        // Example: wallet 10 and total 25 show "Total: 15.00", "Credit (10.00)"
                        // and ask for another method to pay the remaining 15.00.
                        if (loggedInUser.customerDetails.wallet_amount < getCartTotal()) {
                            paymentMethod = null;
                            paidFull = false;
                            llSplitWalletMethod.setVisibility(View.VISIBLE);
                            tvOrderTotal.setText(String.format("Total: %s%s", currency, MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount)));
                            tvSplitWalletInfo.setText(String.format("To pay remaining %s%s, Please select another payment method", currency, MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount)));
                            tvWalletSplitName.setText(String.format("Credit (%s%s)", currency, MyApp.df.format(loggedInUser.customerDetails.wallet_amount)));
                            displaySelectPaymentMethod();
                        } else {
                            paidFull = true;
                            llSplitWalletMethod.setVisibility(View.GONE);
                        }

                        if (paidFull) {
                            tvPaymentMethodName.setText(paymentMethod.title);
                            int resId = myApp.paymentMethodLogo(paymentMethod);
                            if (resId != -1) {
                                ivPaymentMethod.setImageResource(resId);
                                ivPaymentMethod.setVisibility(View.VISIBLE);
                            } else {
                                ivPaymentMethod.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        tvPaymentMethodName.setText(paymentMethod.title);
                        int resId = myApp.paymentMethodLogo(paymentMethod);
                        if (resId != -1) {
                            ivPaymentMethod.setImageResource(resId);
                            ivPaymentMethod.setVisibility(View.VISIBLE);
                        } else {
                            ivPaymentMethod.setVisibility(View.GONE);
                        }
                    }
                } else {
                    llSplitWalletMethod.setVisibility(View.GONE);
                    displaySelectPaymentMethod();
                }
            });
        }
    }

    /**
     * Same formula as cartCalculations, recomputed from the current fields, so it follows tip,
     * charity or discount changes made since the last recalculation.
     */
    private float getCartTotal() {
        if (orderType == 1) {
            return cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount + cartCharity;
        } else {
            return cartSubtotal + cartServiceFee - cartDiscount + cartCharity;
        }
    }

    /**
     * PayPal results go to managePaypalRespone and the refresh code is only logged; any other code
     * with data is handed to Stripe, which needs the instance set by performStripePayment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.CODE_PAYPAL) {
            LogUtils.e("PAYPAL RETURN");
            managePaypalRespone(data);
        } else if (requestCode == Constants.CODE_REFRESH) {
            LogUtils.e("REFRESH");
        } else {
            if (data != null)
                stripe.onPaymentResult(requestCode, data, new CartCheckoutFragment_Dedicated.PaymentResultCallback(this));
        }
    }

    /**
     * The web view returns its final URL and a success flag; on success the last path segment
     * becomes the transaction id before the order is placed, so ".../done/TX1" gives "TX1". Null
     * data counts as cancelled.
     */
    private void managePaypalRespone(Intent data) {
        if (data != null) {
            Uri uri = Uri.parse(data.getStringExtra("url"));
            if (data.getBooleanExtra("success", false)) {
                LogUtils.e("LAST::", uri.getLastPathSegment());
                ToastUtils.makeToast(getActivity(), "Payment successful");
                transactionId = uri.getLastPathSegment();
                placeOrder();
            } else {
                LogUtils.e(uri.toString());
                ToastUtils.makeToast(getActivity(), "Payment failed");
            }
        } else {
            LogUtils.e("DATA NULL");
            ToastUtils.makeToast(getActivity(), "Payment cancelled");
        }
    }

    /**
     * A succeeded intent stores its id and places the order; RequiresPaymentMethod means the card
     * failed, so the dialog closes and a retry message shows. Other statuses take neither branch.
     */
    private void managePaymentResponse(@NonNull PaymentIntent paymentIntent) {
        StripeIntent.Status status = paymentIntent.getStatus();
        if (status == StripeIntent.Status.Succeeded) {
            // Payment completed successfully

            ToastUtils.makeToast(getActivity(), "Payment successful");
            transactionId = paymentIntent.getId();
            placeOrder();

        } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
            // Payment failed
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }

            ToastUtils.makeToast(getActivity(), "Card authentication failed, Please retry");
        }
    }


    /**
     * The child map fragment gets the same lifecycle calls as this fragment, before the superclass
     * call on resume and on the way down.
     */
    @Override
    public void onResume() {
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        // The progress dialog is closed whenever the screen leaves the foreground so it does not
        // remain attached to a hidden window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapFragment != null) {
            mapFragment.onStop();
        }
        if (progressDialog != null) progressDialog.dismiss();
        // Cancels the restaurant details request by its tag so its callback does not run against a
        // stopped screen.
        AndroidNetworking.cancel("cart_restaurant_details");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Recomputes the automatic offer: earlier free rows are removed first, then day discounts, day
     * product offers, day price offers, dated percentage offers, product offers and price offers
     * are tried in that order, and the first one available returns. Free items are added to feed
     * as zero-priced rows marked "Offer".
     */
    private void applyOffers() {
        cartOffer = 0f;

        if (offerApplied) {
            removeFreeItem();
        }

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Weekday name in the default locale, such as "Monday", compared ignoring case; the date
        // is reformatted and parsed so it falls at midnight and compares cleanly with the
        // yyyy-MM-dd offer dates.
        String today_day = dayFormat.format(new Date());
        Date today_date = null;
        try {
            today_date = dateFormat.parse(dateFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (restaurant.Dayoffer != null) {
            for (DayOffer dayOffer : restaurant.Dayoffer) {

                if (today_day.equalsIgnoreCase(dayOffer.day) && dayOffer.status != 0) {

                    StringBuilder offer_text = new StringBuilder();

                    offer_text.append("Earn ");
                    if (dayOffer.day_offer_type.equalsIgnoreCase("1")) {
                        offer_text.append(dayOffer.offer_amount);
                        offer_text.append("%");
                    } else {
                        offer_text.append("Flat ");
                        offer_text.append(myApp.getCurrencySymbol());
                        offer_text.append(dayOffer.offer_amount);
                    }
                    offer_text.append(" OFF on your next purchase");

                    boolean offerAvailable = false;
                    // The subtotal must reach purchase_price and the offer must allow the current
                    // mode; collection orders need pickup_type 1 and delivery orders delivery_type
                    // 1.
                    if (cartSubtotal >= dayOffer.purchase_price) {
                        if (orderType == 1 && dayOffer.delivery_type == 1) {
                            offerAvailable = true;
                        }
                        if (orderType == 2 && dayOffer.pickup_type == 1) {
                            offerAvailable = true;
                        }
                    }

                    if (offerAvailable) {
                        offerApplied = true;
                        // Type "1" is a percentage, so amount 10 on a subtotal of 30 gives 3.00;
                        // any other type is a flat amount.
                        if (dayOffer.day_offer_type.equalsIgnoreCase("1")) {
                            cartOffer = cartSubtotal * (dayOffer.offer_amount / 100);
                            offerPercentage = dayOffer.offer_amount;
                        } else {
                            cartOffer = dayOffer.offer_amount;
                            offerAmount = dayOffer.offer_amount;
                        }
                        return;
                    }
                } else {
                    break;
                }
            }
        }

        if (restaurant.DayProductoffer != null) {
            for (DayProductOffer dayProductOffer : restaurant.DayProductoffer) {
                if (today_day.equalsIgnoreCase(dayProductOffer.day_product) && dayProductOffer.status != 0) {

                    StringBuilder offer_text = new StringBuilder();
                    StringBuilder condition_text = new StringBuilder();

                    offer_text.append("Get ").append(dayProductOffer.offer_qty).append(" FREE ").append(findMenuItemById(dayProductOffer.offer_id).menu_name);
                    condition_text.append("Offer applicable on minimum purchase of ").append(dayProductOffer.product_qty).append(" ").append(findMenuItemById(dayProductOffer.menu_id).menu_name);

                    MenuItem freeMenuItem = findMenuItemById(dayProductOffer.offer_id);

                    boolean offerAvailable = false;
                    // Product offers need the trigger item in the cart at the required quantity,
                    // for example product_qty 2 needs at least two of that menu item to add
                    // offer_qty free units of the offer item.
                    CartItem cartItem = findCartItemByMenuId(dayProductOffer.menu_id);
                    if (cartItem != null && cartItem.quantity >= dayProductOffer.product_qty) {
                        if (orderType == 1 && dayProductOffer.delivery_type == 1) {
                            offerAvailable = true;
                        }
                        if (orderType == 2 && dayProductOffer.pickup_type == 1) {
                            offerAvailable = true;
                        }
                    }

                    if (offerAvailable) {
                        if (freeMenuItem != null && freeMenuItem.menu_details != null && freeMenuItem.menu_details.size() > 0) {
                            Variant variant = freeMenuItem.menu_details.get(0);

                            // The free row costs nothing, with Total 0, so it adds no money and
                            // only appears in the list and in the cartdetails sent with the order.
                            CartItem cartFreeItem = new CartItem();
                            cartFreeItem.Menu_price = 0;
                            cartFreeItem.menu_id = variant.menu_id;
                            cartFreeItem.id = variant.id;
                            cartFreeItem.menu_name = freeMenuItem.menu_name;
                            cartFreeItem.menu_size = freeMenuItem.menu_name.equalsIgnoreCase(variant.sub_name) ? "" : variant.sub_name;
                            cartFreeItem.res_id = freeMenuItem.restaurant_id;
                            cartFreeItem.menu_type = freeMenuItem.menu_type;
                            cartFreeItem.quantity = dayProductOffer.offer_qty;
                            cartFreeItem.Addon_name = "Offer";
                            cartFreeItem.Addon_price = 0;
                            cartFreeItem.Total = 0f;

                            feed.add(cartFreeItem);

                            offerApplied = true;
                            offerAmount = 0;
                            offerPercentage = 0f;
                            cartOffer = 0f;
                        }
                        return;
                    }
                } else {
                    break;
                }
            }
        }

        if (restaurant.DayPriceoffer != null) {
            for (DayPriceOffer dayPriceOffer : restaurant.DayPriceoffer) {
                if (today_day.equalsIgnoreCase(dayPriceOffer.day) && dayPriceOffer.status != 0) {

                    StringBuilder offer_text = new StringBuilder();
                    StringBuilder condition_text = new StringBuilder();

                    offer_text.append("Get ").append(dayPriceOffer.offer_qty).append(" FREE ").append(findMenuItemById(dayPriceOffer.offer_id).menu_name);
                    condition_text.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(dayPriceOffer.purchase_price));

                    MenuItem menuItem = findMenuItemById(dayPriceOffer.offer_id);

                    boolean offerAvailable = false;
                    if (cartSubtotal >= dayPriceOffer.purchase_price) {
                        if (orderType == 1 && dayPriceOffer.delivery_type == 1) {
                            offerAvailable = true;
                        }
                        if (orderType == 2 && dayPriceOffer.pickup_type == 1) {
                            offerAvailable = true;
                        }
                    }

                    if (offerAvailable) {
                        if (menuItem != null && menuItem.menu_details != null && menuItem.menu_details.size() > 0) {
                            Variant variant = menuItem.menu_details.get(0);

                            CartItem cartItem = new CartItem();
                            cartItem.Menu_price = 0;
                            cartItem.menu_id = variant.menu_id;
                            cartItem.id = variant.id;
                            cartItem.menu_name = menuItem.menu_name;
                            cartItem.menu_size = variant.sub_name;
                            cartItem.res_id = menuItem.restaurant_id;
                            cartItem.menu_type = menuItem.menu_type;
                            cartItem.quantity = dayPriceOffer.offer_qty;
                            cartItem.Addon_name = "Offer";
                            cartItem.Addon_price = 0;
                            cartItem.Total = 0f;

                            feed.add(cartItem);

                            offerApplied = true;
                            offerAmount = 0;
                            offerPercentage = 0f;
                            cartOffer = 0f;
                        }
                        return;
                    }
                } else {
                    break;
                }
            }
        }

        if (restaurant.offers != null) {
            for (Offer offer : restaurant.offers) {

                try {
                    Date offerValidFrom = dateFormat.parse(offer.offer_from);
                    Date offerValidTo = dateFormat.parse(offer.offer_to);

                    if (today_date.after(offerValidTo)) {
                        break;
                    }

                    if (today_date.before(offerValidFrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                StringBuilder offer_text = new StringBuilder();
                StringBuilder condition_text = new StringBuilder();

                boolean offerAvailable = false;

                // FIRST USER OFFER
                if (offer.first_user.equalsIgnoreCase("y") && loggedInUser.first_user != null && loggedInUser.first_user.equalsIgnoreCase("yes")) {

                    offer_text.append("Get ");
                    offer_text.append(MyApp.df.format(offer.free_percentage));
                    offer_text.append("%");
                    offer_text.append(" OFF ");
                    offer_text.append(" on your next purchase");

                    condition_text.append("Offer applicable on minimum purchase of ");
                    condition_text.append(myApp.getCurrencySymbol());
                    condition_text.append(MyApp.df.format(offer.free_price));

                    if (cartSubtotal >= offer.free_price) {
                        if (orderType == 1 && offer.delivery_type == 1) {
                            offerAvailable = true;
                        }
                        if (orderType == 2 && offer.pickup_type == 1) {
                            offerAvailable = true;
                        }
                    }

                    if (offerAvailable) {
                        cartOffer = cartSubtotal * (offer.free_percentage / 100);
                        offerPercentage = offer.free_percentage;
                        offerAmount = 0;
                        offerApplied = true;
                        return;
                    }
                }

                // NORMAL OFFER
                if (!offerAvailable && offer.normal.equalsIgnoreCase("y")) {

                    offer_text.append("Get ");
                    offer_text.append(MyApp.df.format(offer.normal_percentage));
                    offer_text.append("%");
                    offer_text.append(" OFF ");
                    offer_text.append(" on your next purchase");

                    condition_text.append("Offer applicable on minimum purchase of ");
                    condition_text.append(myApp.getCurrencySymbol());
                    condition_text.append(MyApp.df.format(offer.normal_price));

                    if (cartSubtotal >= offer.normal_price) {
                        if (orderType == 1 && offer.delivery_type == 1) {
                            offerAvailable = true;
                        }
                        if (orderType == 2 && offer.pickup_type == 1) {
                            offerAvailable = true;
                        }
                    }

                    if (offerAvailable) {
                        offerApplied = true;
                        cartOffer = cartSubtotal * (offer.normal_percentage / 100);
                        offerPercentage = offer.free_percentage;
                        offerAmount = 0;
                        return;
                    }
                }
            }
        }

        if (restaurant.productoffer != null) {
            for (ProductOffer productOffer : restaurant.productoffer) {
                try {
                    Date offerValidFrom = dateFormat.parse(productOffer.offer_from);
                    Date offerValidTo = dateFormat.parse(productOffer.offer_to);

                    if (today_date.after(offerValidTo)) {
                        break;
                    }

                    if (today_date.before(offerValidFrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (productOffer.status == 0) {
                    break;
                }

                StringBuilder offer_text = new StringBuilder();
                StringBuilder condition_text = new StringBuilder();

                offer_text.append("Get ").append(productOffer.offer_qty).append(" FREE ").append(findMenuItemById(productOffer.offer_id).menu_name);
                condition_text.append("Offer applicable on minimum purchase of ").append(productOffer.product_qty).append(" ").append(findMenuItemById(productOffer.menu_id).menu_name);

                MenuItem freeMenuItem = findMenuItemById(productOffer.offer_id);

                boolean offerAvailable = false;
                CartItem cartItem = findCartItemByMenuId(productOffer.menu_id);
                // Same trigger rule as the day product offers: the cart row for menu_id must reach
                // product_qty in the current mode.
                if (cartItem != null && cartItem.quantity >= productOffer.product_qty) {
                    if (orderType == 1 && productOffer.delivery_type == 1) {
                        offerAvailable = true;
                    }
                    if (orderType == 2 && productOffer.pickup_type == 1) {
                        offerAvailable = true;
                    }
                }

                if (offerAvailable) {
                    if (freeMenuItem != null && freeMenuItem.menu_details != null && freeMenuItem.menu_details.size() > 0) {
                        Variant variant = freeMenuItem.menu_details.get(0);

                        CartItem cartFreeItem = new CartItem();
                        cartFreeItem.Menu_price = 0;
                        cartFreeItem.menu_id = variant.menu_id;
                        cartFreeItem.id = variant.id;
                        cartFreeItem.menu_name = freeMenuItem.menu_name;
                        cartFreeItem.menu_size = variant.sub_name;
                        cartFreeItem.res_id = freeMenuItem.restaurant_id;
                        cartFreeItem.menu_type = freeMenuItem.menu_type;
                        cartFreeItem.quantity = productOffer.offer_qty;
                        cartFreeItem.Addon_name = "Offer";
                        cartFreeItem.Addon_price = 0;
                        cartFreeItem.Total = 0f;

                        feed.add(cartFreeItem);

                        offerAmount = 0;
                        offerPercentage = 0f;
                        cartOffer = 0f;
                        offerApplied = true;
                    }
                    return;
                }
            }
        }

        if (restaurant.priceoffer != null) {
            for (PriceOffer priceOffer : restaurant.priceoffer) {

                try {
                    Date offerValidFrom = dateFormat.parse(priceOffer.offer_from);
                    Date offerValidTo = dateFormat.parse(priceOffer.offer_to);

                    if (today_date.after(offerValidTo)) {
                        break;
                    }

                    if (today_date.before(offerValidFrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (priceOffer.status == 0) {
                    break;
                }

                StringBuilder offer_text = new StringBuilder();
                StringBuilder condition_text = new StringBuilder();

                offer_text.append("Get ").append(priceOffer.offer_qty).append(" FREE ").append(findMenuItemById(priceOffer.offer_id).menu_name);
                condition_text.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(priceOffer.purchase_price));

                MenuItem menuItem = findMenuItemById(priceOffer.offer_id);

                boolean offerAvailable = false;
                // Price offers add free items once the subtotal reaches purchase_price in an
                // allowed mode.
                if (cartSubtotal >= priceOffer.purchase_price) {
                    if (orderType == 1 && priceOffer.delivery_type == 1) {
                        offerAvailable = true;
                    }
                    if (orderType == 2 && priceOffer.pickup_type == 1) {
                        offerAvailable = true;
                    }
                }

                if (offerAvailable) {
                    if (menuItem != null && menuItem.menu_details != null && menuItem.menu_details.size() > 0) {
                        Variant variant = menuItem.menu_details.get(0);

                        CartItem cartItem = new CartItem();
                        cartItem.Menu_price = 0;
                        cartItem.menu_id = variant.menu_id;
                        cartItem.id = variant.id;
                        cartItem.menu_name = menuItem.menu_name;
                        cartItem.menu_size = variant.sub_name;
                        cartItem.res_id = menuItem.restaurant_id;
                        cartItem.menu_type = menuItem.menu_type;
                        cartItem.quantity = priceOffer.offer_qty;
                        cartItem.Addon_name = "Offer";
                        cartItem.Addon_price = 0;
                        cartItem.Total = 0f;

                        feed.add(cartItem);

                        offerAmount = 0;
                        offerPercentage = 0f;
                        cartOffer = 0f;
                        offerApplied = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Removes every "Offer" row through the iterator, which avoids ConcurrentModificationException
     * while deleting during the loop, and clears offerApplied so applyOffers starts fresh.
     */
    private void removeFreeItem() {
        Iterator<Object> iterator = feed.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof CartItem) {
                CartItem cartItem = (CartItem) object;
                if (cartItem.Addon_name.equalsIgnoreCase("offer")) {
                    iterator.remove();
                }
            }
        }
        offerApplied = false;
    }

    /**
     * Finds a restaurant menu item by id through indexOf on a probe whose only set field is id, so
     * the match depends on MenuItem.equals; -1 and unknown ids return null.
     */
    private MenuItem findMenuItemById(int id) {
        if (id != -1) {
            MenuItem menuItem = new MenuItem();
            menuItem.id = id;
            int index = restaurant.restaurant_menus.indexOf(menuItem);
            if (index != -1) {
                menuItem = restaurant.restaurant_menus.get(index);
                return menuItem;
            }
        }
        return null;
    }

    /**
     * Looks only in the database rows, not in feed, through a probe with just menu_id set, so the
     * match depends on CartItem.equals; -1 and a missing item return null.
     */
    private CartItem findCartItemByMenuId(int menuId) {
        if (menuId != -1) {
            CartItem cartItem = new CartItem();
            cartItem.menu_id = menuId;
            int index = cartItems.indexOf(cartItem);
            if (index != -1) {
                cartItem = cartItems.get(index);
                return cartItem;
            }
        }
        return null;
    }

    /**
     * The chosen address becomes both the saved default and the deliverable one, and updateAddress
     * then redraws it and recomputes totals with its delivery charge.
     */
    private DialogDismissListener deliverableAddressSelectListener = data -> {
        if (data instanceof Address) {
            defaultAddress = deliverableAddress = (Address) data;
            updateAddress();
        }
    };
    /**
     * True once applyOffers has applied an offer; applyOffers strips free rows while it is set,
     * and generateOrderParams then sends the offer amount and percentage.
     */
    private boolean offerApplied = false;
}

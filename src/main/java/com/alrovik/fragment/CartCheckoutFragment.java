/*
 * Runs the checkout screen for the single restaurant whose items sit in the local cart. Cart rows
 * are read from the local database on background threads and restaurant details from the server.
 * The user then chooses delivery or collection, a time slot, an address, a tip, charity, a promo
 * code, reward redemption and a payment method. Most choices end in updateCartTotal, which
 * recomputes fees, offers and discounts in cartCalculations and then repaints the summary on the
 * UI thread. State is shared through fields: orderType (0 none, 1 delivery, 2 collection), the
 * cart amounts, the voucher, offer and reward flags, and the feed list the adapter draws. Ordering
 * runs isValidOrder, then createOrder, then a card, web or direct payment; results return through
 * onActivityResult and end in placeOrder and the order-placed dialog.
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
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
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
import com.alrovik.activity.NoInternetActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.activity.WebViewActivity;
import com.alrovik.adapters.CartBasketItemsAdapter;
import com.alrovik.adapters.DefaultInstructionsAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.interfaces.MoneyTextWatcher;
import com.alrovik.models.Address;
import com.alrovik.models.CartItem;
import com.alrovik.models.CartSummary;
import com.alrovik.models.DayOffer;
import com.alrovik.models.DayPriceOffer;
import com.alrovik.models.DayProductOffer;
import com.alrovik.models.DefaultInstructions;
import com.alrovik.models.Header;
import com.alrovik.models.MenuItem;
import com.alrovik.models.MultiplePriceOffer;
import com.alrovik.models.Offer;
import com.alrovik.models.OfferProduct;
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
 * Many fields below are written both by background threads started in this class and by UI-thread
 * or network callbacks. The order in which those runnables execute decides which values a later
 * calculation sees.
 */
public class CartCheckoutFragment extends BaseFragment {
    /**
     * The adapter draws this mixed list. It holds CartItem rows loaded from the database and
     * zero-priced free CartItems tagged with Addon_name "Offer". It can also hold a Header
     * followed by suggested MenuItems. removeFreeItem and removeSuggestedMenuItems strip the last
     * two kinds by tag and by type, so database rows are not touched by them.
     */
    private ArrayList<Object> feed = new ArrayList<>();
    private RecyclerView rvCartItems;
    private CartBasketItemsAdapter cartBasketItemsAdapter;
    /**
     * Read once when the fragment is built. validatePaymentMethod and fetchProfile reload it from
     * preferences so that the wallet balance and phone number follow the latest saved profile.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * When null, the restaurant request sends an empty postcode and the address block shows blank
     * street and zip. Otherwise its street, postcode and coordinates fill the block until a
     * deliverable address is chosen.
     */
    Postcode defaultPostCode = myApp.getMyPreferences().getCurrentPostcode();
    private TextView tvDeliveryDate, tvScreenTitle, tvAddress, tvNotDeliverable, tvAddressUsername;
    private TextView tvSubtotal, tvDeliveryFee, tvServiceFee, tvTotal, tvPaymentMethodName, tvOrderTotal, tvDiscount;
    private TextView tvOrderDateLabel, tvDeliveryInstructions, tvZipcode;
    private Button btnApplyPromocode;


    private RadioGroup rgTip;
    private RadioButton rbNo, rb1, rb2, rbCustom, rbEdit;
    private ImageView ivPaymentMethod, ivRestaurantLogo;

    private ArrayList<CartItem> cartItems = new ArrayList<>();
    private ArrayList<CartItem> freeItems = new ArrayList<>();
    private ArrayList<MenuItem> suggestedMenuItems = new ArrayList<>();
    private Address deliverableAddress;
    private Address defaultAddress;
    private GoogleMap userMap;
    Marker m;
    MarkerOptions markerOptions;

    private ImageView ivBackArrow;
    private LinearLayout llBackArrow;
    private LinearLayout llPlaceOrder;
    private TextView tvChangeAddress;
    private LinearLayout llLoading, llData, llAddress;
    private ProgressBar pbAddress;
    private RelativeLayout rlNoData;
    private LinearLayout llPaymentMethod, llTip, llCharity;
    private SupportMapFragment mapFragment = null;
    private LinearLayout llDeliveryInstructions;
    private LinearLayout llDeliveryDate;
    private LinearLayout llServiceCharge, llDeliveryFee, llDiscount;
    private TextView tvEditOrder;

    /**
     * Used only to seed today's date in initViews. Every later date choice builds its own
     * Calendar, so this instance never moves past construction time.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * today_month keeps Calendar's zero-based month, while delivery_month is stored one-based
     * (MONTH + 1). The three delivery fields are sent as year-month-day in generateOrderParams.
     */
    private int today_day, today_month, today_year;
    private int delivery_date, delivery_month, delivery_year;
    private LinearLayout llCustomDelivery, llCustomPickup, llSplitWalletMethod;
    private LinearLayout llTopCustomDelivery, llTopCustomPickup;
    private TextView tvCustomDelivery, tvCustomPickup;
    private TextView tvCustomSubDelivery, tvCustomSubPickup;
    private ImageView ivCustomDelivery, ivCustomPickup;
    private EditText etOrderInstruction, etPromocode, etDeliveryInstructions;
    private Restaurant restaurant;
    private ImageView ivCloseSplit, ivSelectProducts;
    private TextView tvWalletSplitName, tvCharity;
    /**
     * Starts at -1 and is replaced by the cart table's restaurant id on a background thread. The
     * value is sent as resid in every request and passed to the address dialog and MainActivity.
     */
    private int res_id = -1;
    /**
     * 0 means nothing can be ordered, 1 means delivery and 2 means collection. It picks the slot
     * list, the fee rules, tip visibility, which instructions apply and the order_type parameter.
     */
    private int orderType = 0;
    /**
     * These are static, so they outlive a fragment instance; onViewCreated resets all three to
     * empty. selectedTimeSlot holds the raw slot time or "ASAP" and is what gets sent as
     * delivery_time, while the other two remember the last choice per order type.
     */
    public static String pickupTimeSlot, deliveryTimeSlot, selectedTimeSlot;
    private TimeSlot selectedDeliveryTimeSlot;
    private TimeSlot selectedPickupTimeSlot;
    private String currency = myApp.getCurrencySymbol();
    /**
     * Money values kept as floats in currency units. cartSubtotal comes from the cart summary
     * query and the other amounts are derived from it in cartCalculations and validateVoucher.
     */
    private float cartSubtotal = 0;
    private float cartServiceFee = 0;
    private float cartDeliveryFee = 0;
    /**
     * Sum of voucherDiscount and cartOffer, plus cartRedeem when the redeem box is checked and
     * rewards are loaded. It is rebuilt on each recompute rather than adjusted step by step.
     */
    private float cartDiscount = 0;
    private float cartTotal = 0;
    private float cartTip = 0;
    private float cartCharity = 0;
    /**
     * Money value of a percentage or flat restaurant offer. Offers that give free items leave it
     * at 0, because their value is the zero-priced extra rows instead.
     */
    private float cartOffer = 0;
    /**
     * While true, cartCalculations skips applyOffers, strips free items and sets cartOffer to 0,
     * so the discount comes from the voucher rather than restaurant offers. updateCartTotal also
     * uses it to switch the promo button between Apply and Remove.
     */
    private boolean voucherApplied = false;
    /**
     * Set just before the rewards request and cleared in both of its callbacks. isValidOrder
     * refuses to continue while it is true, so an order is not sent with rewards half loaded.
     */
    private boolean isRewardsLoading;
    private ArrayList<DefaultInstructions> defaultInstructions = new ArrayList<>();
    private ArrayList<DefaultInstructions> selectedDeliveryInstructions = new ArrayList<>();
    private RecyclerView rvInstructions;
    private DefaultInstructionsAdapter defaultInstructionsAdapter;
    private boolean dineIn = false;
    private PaymentMethod paymentMethod;
    private TextView tvSplitWalletInfo, tvVoucherList;
    /**
     * Last confirmed custom tip. It survives switching to another tip option, so checking the
     * custom radio again restores the same amount and the edit dialog can prefill it.
     */
    private float customTipAmount = 0;
    /**
     * Set by validateVoucher. It is the flat offer_value for "price" vouchers and a share of the
     * subtotal for "percentage" vouchers; free-delivery vouchers set it to 0 and zero the delivery
     * fee instead.
     */
    private float voucherDiscount;
    private Voucher appliedVoucher;
    /**
     * Both are set by validatePaymentMethod for wallet or credit methods. split true with paidFull
     * false means the wallet covers part of the order and another method pays getCartTotal minus
     * wallet_amount. The close button on the split row sets split back to false and paidFull back
     * to true.
     */
    boolean paidFull = true;
    boolean split = false;
    private LottieAnimationView animationRedeemLoading;
    private CheckBox cbRedeem, cbCharity;
    private TextView tvRedeemPoints, tvEarn;
    private LinearLayout llEarn, llRedeem;

    private TextView tvSelectProducts;
    private LinearLayout llSelectProducts;
    /**
     * When true, a later recalculation or dialog result continues straight to createOrder if
     * isValidOrder passes. Paths that must show a dialog instead, such as the payment sheet or
     * free-product sheet, clear it first.
     */
    private boolean moveToNext;

    /**
     * The multiple price offer currently shown to the user, carrying the products and quantities
     * they picked. applyOffers keeps the same object while the offer id stays the same, so choices
     * are not lost between recomputes.
     */
    private MultiplePriceOffer appliedPriceOffer;
    private boolean offerApplied = false;
    /**
     * True when a multiple price offer exists for the current order type. isValidOrder then checks
     * the free-product choice unless the next flag says the spend threshold is not met yet.
     */
    private boolean multiplePriceOfferApplied = false;
    /**
     * True means the subtotal has not passed the offer's purchase_price, so the row only shows how
     * much to spend and is disabled. False, with the flag above set, means products must be chosen
     * before ordering.
     */
    private boolean multiplPriceOfferApplicable = false;

    /**
     * Redeem Reward Variables
     */
    private Rewards appliedRewards;
    /**
     * cartEarn mirrors the points the rewards response says this order earns. cartRedeem is the
     * money amount offered for redemption and only reaches the discount while the redeem box is
     * checked.
     */
    private float cartEarn;
    private float cartRedeem;
    /**
     * Set only by a valid free-delivery voucher and cleared at the start of each validateVoucher
     * run. While true, cartCalculations keeps the delivery fee at 0 instead of taking it from the
     * chosen address.
     */
    private boolean freeDelivery;

    /**
     * Attaches an empty arguments bundle. onViewCreated reads "show_back" from it and gets false,
     * so the back arrow stays hidden unless a caller adds that flag.
     */
    public static CartCheckoutFragment getInstance() {
        CartCheckoutFragment checkoutFragment = new CartCheckoutFragment();
        Bundle bundle = new Bundle();
        checkoutFragment.setArguments(bundle);
        return checkoutFragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the promo and instruction
        // fields near the bottom can scroll into view above it.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // res_id starts at -1 and is filled from the cart table on a background thread.
        // loadOrSignIn reads it after a 10 ms delay, and 0 or -1 there means an empty cart.
        new Thread(() -> res_id = myApp.getAppDatabase().cartDao().getRestaurantId()).start();
        return inflater.inflate(R.layout.fragment_cart_checkout, container, false);
    }

    private CartSummary cartSummary;
    private float offerAmount;
    private float offerPercentage;
    /**
     * Runs on a new thread. It reads the cart summary, takes its total as the subtotal, refreshes
     * the cart badge and then calls checkAndGetRewards. That leads to applyRewards or
     * validateVoucher, which normally end in updateCartTotal, so each cart change is followed by
     * totals recomputed against the new subtotal.
     */
    private void fetchCartSummary() {
        new Thread(() -> {
            cartSummary = myApp.getAppDatabase().cartDao().getCartSummary();
            cartSubtotal = cartSummary.total;
            CommonFunctions.notifyCartCount(getContext());
            // Rewards are fetched only after the subtotal is known, because the request sends
            // subTotal and applyRewards compares minimum_order with it.
            checkAndGetRewards();
        }).start();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getBoolean("show_back", false)) ivBackArrow.setVisibility(View.VISIBLE);
            else ivBackArrow.setVisibility(View.GONE);
        }
        // Static slot values from an earlier checkout would otherwise survive into this screen,
        // and orderType stays 0 until the restaurant data decides it.
        selectedTimeSlot = "";
        pickupTimeSlot = "";
        deliveryTimeSlot = "";
        orderType = 0;
        setListeners();
        loadOrSignIn();
    }

    /**
     * Posts to the main thread's looper after 10 ms. With no logged-in user it opens AuthActivity
     * and finishes the host activity. Otherwise res_id picks between the empty-cart screen and
     * loading restaurant details together with the map.
     */
    private void loadOrSignIn() {
        new Handler().postDelayed(() -> {
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
                getActivity().finish();
            } else {
                if (res_id == 0 || res_id == -1) {
                    showEmptyCartUi();
                } else {
                    fetchData();
                    loadGoogleMap();
                }
            }
        }, 10);
    }

    /**
     * Creates the map fragment only once. When the map is ready it keeps it in userMap and, if a
     * saved address exists, drops a marker there and zooms to level 15. This marker is not stored
     * in m, so the first updateAddress call with a ready map adds a marker of its own.
     */
    private void loadGoogleMap() {
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            mapFragment.getMapAsync(map -> {
                // The map can become ready after the fragment has left its activity, and the
                // callback does nothing then.
                if (getActivity() == null) return;
                userMap = map;
                if (defaultAddress != null) {
                    // Coordinates are stored as strings; Double.parseDouble throws
                    // NumberFormatException if one is not numeric.
                    LatLng latLng = new LatLng(
                            Double.parseDouble(defaultAddress.latitude),
                            Double.parseDouble(defaultAddress.longitude)
                    );
                    map.addMarker(new MarkerOptions().position(latLng)
                            .title(defaultAddress.flat_no + ", " + defaultAddress.address));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                }
            });
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        }
    }

    /**
     * Switches to the no-data layout and refreshes the badge on the UI thread. It can be called
     * from worker threads such as updateCartAdapterAndAmount.
     */
    private void showEmptyCartUi() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            llData.setVisibility(View.GONE);
            llLoading.setVisibility(View.GONE);
            rlNoData.setVisibility(View.VISIBLE);
            CommonFunctions.notifyCartCount(getContext());
        });
        // Sends an empty string to updateCartOnline for this customer on a background thread,
        // because the local cart has just been found empty.
        new Thread(() -> CommonFunctions.updateCartOnline(loggedInUser.customerId, "")).start();
    }

    @Override
    protected void initViews(@NonNull View view) {
        super.initViews(view);
        tvVoucherList = view.findViewById(R.id.tvVoucherLists);
        tvScreenTitle = view.findViewById(R.id.tvScreenTitle);
        ivBackArrow = view.findViewById(R.id.ivBackArrow);
        llBackArrow = view.findViewById(R.id.llBackArrow);
        // Hidden by default; onViewCreated shows the arrow only when the arguments carry show_back
        // true.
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

        llSelectProducts = view.findViewById(R.id.llSelectProducts);
        tvSelectProducts = view.findViewById(R.id.tvSelectProducts);
        ivSelectProducts = view.findViewById(R.id.ivSelectProducts);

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


        // Instruction chips scroll horizontally. defaultInstructions is the shared list that
        // setupDeliveryInstructions refills for the current order type.
        rvInstructions = view.findViewById(R.id.rvDeliveryInstructions);
        rvInstructions.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter hands back its whole list, and the selection is rebuilt from every entry
        // whose isSelected is true. Clearing first means the remove call in the else branch never
        // finds anything to remove.
        defaultInstructionsAdapter = new DefaultInstructionsAdapter(defaultInstructions, (position, data) -> {
            selectedDeliveryInstructions.clear();
            for (DefaultInstructions instruction : (ArrayList<DefaultInstructions>) data) {
                if (instruction.isSelected) selectedDeliveryInstructions.add(instruction);
                else selectedDeliveryInstructions.remove(instruction);
            }
        });
        rvInstructions.setAdapter(defaultInstructionsAdapter);

        rvCartItems.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The first listener is the plus action. A CartItem row has its quantity raised, while a
        // suggested MenuItem that has multiple prices or add-ons opens the detail sheet so the
        // user can choose; any other MenuItem is added straight to the cart. The second listener
        // is the minus action and only acts on CartItem rows.
        cartBasketItemsAdapter = new CartBasketItemsAdapter(getActivity(), feed, (position, data) -> {
            if (data instanceof CartItem) incrementQuantity(position, data);
            else if (data instanceof MenuItem) {
                MenuItem item = (MenuItem) data;
                // Both fields are compared without regard to case, so "Multiple" or "YES" also
                // route the item to the detail sheet.
                if (item.price_option.equalsIgnoreCase("multiple") || item.menu_addon.equalsIgnoreCase("yes")) {
                    MenuItemDetailBottomsheetFragment menuItemDetailBottomsheetFragment = MenuItemDetailBottomsheetFragment.getInstance(item);
                    menuItemDetailBottomsheetFragment.show(getChildFragmentManager(), "addon");
                    menuItemDetailBottomsheetFragment.setDialogDismissListener(addItemCartDialogListener);
                } else addItemToCart(item, position);
            }
        }, (position, data) -> {
            if (data instanceof CartItem) decrementQuantity(position, data);
        });
        rvCartItems.setAdapter(cartBasketItemsAdapter);

        // Today's day, month and year seed the delivery date until a slot from another day is
        // chosen.
        today_day = calendar.get(Calendar.DAY_OF_MONTH);
        today_month = calendar.get(Calendar.MONTH);
        today_year = calendar.get(Calendar.YEAR);

        // Made one-based here so it matches the later assignments that add one to Calendar.MONTH.
        delivery_month = today_month + 1;
        delivery_year = today_year;
        delivery_date = today_day;

        // Placeholder text; getFirstSlot replaces it once the restaurant and its slots load.
        tvDeliveryDate.setText("Select date: Today");
        defaultAddress = myApp.getMyPreferences().getCurrentAddress();

        // The labels must match the values the tip listener assigns: rb1 gives cartTip 1F and rb2
        // gives 2F.
        rb1.setText(myApp.getCurrencySymbol() + "1.00");
        rb2.setText(myApp.getCurrencySymbol() + "2.00");

        // The charity row appears only when the site setting amount is above 0, and its checkbox
        // text becomes the charity_message sent with the order.
        if (myApp.getMyPreferences().getSiteSettings().charity_amount > 0) {
            tvCharity.setText(currency + MyApp.df.format(myApp.getMyPreferences().getSiteSettings().charity_amount));
            cbCharity.setText(myApp.getMyPreferences().getSiteSettings().charity_message);
            llCharity.setVisibility(View.VISIBLE);
        } else llCharity.setVisibility(View.GONE);

        LottieAnimationView animation = view.findViewById(R.id.loadingAnim);
        // KeyPath "**" matches every layer, so the whole loading animation is tinted with the
        // restaurant primary colour. getValue is asked again for each frame, and getActivity must
        // be non-null when that happens.
        animation.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        animationRedeemLoading.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
    }

    /**
     * Must run after initViews has bound every view referenced here; onViewCreated calls it before
     * loadOrSignIn starts any data loading.
     */
    private void setListeners() {
        ivBackArrow.setOnClickListener(view -> getActivity().onBackPressed());
        // Collection is selected and delivery is set back to normal only if it is enabled, so a
        // disabled delivery button keeps its disabled look. The label shows the pickup slot picked
        // earlier or else the first pickup slot. With a voucher on, validateVoucher reruns so its
        // order-type rules are checked against the new type.
        llCustomPickup.setOnClickListener(view -> {
            pickupType(1);
            if (llCustomDelivery.isEnabled()) deliveryType(2);
            if (selectedPickupTimeSlot != null) {
                tvDeliveryDate.setText(selectedPickupTimeSlot.name);
            } else tvDeliveryDate.setText(getFirstSlot(restaurant.pickup_time_slot));
            if (voucherApplied) validateVoucher(false); else updateCartTotal();
        });
        llCustomDelivery.setOnClickListener(view -> {
            deliveryType(1);
            if (llCustomPickup.isEnabled()) pickupType(2);
            if (selectedDeliveryTimeSlot != null) {
                tvDeliveryDate.setText(selectedDeliveryTimeSlot.name);
            } else tvDeliveryDate.setText(getFirstSlot(restaurant.delivery_time_slot));
            if (voucherApplied) validateVoucher(false); else updateCartTotal();
        });

        // The outer tabs forward to the inner buttons. When the inner one is disabled, the closed
        // dialog appears with isFinish false, so the screen stays open.
        llTopCustomDelivery.setOnClickListener(view -> {
            if (llCustomDelivery.isEnabled()) llCustomDelivery.performClick();
            else showRestaurantIsClosed(restaurant.restaurant_name + " is not providing delivery at the moment", false);
        });
        llTopCustomPickup.setOnClickListener(view -> {
            if (llCustomPickup.isEnabled()) llCustomPickup.performClick();
            else showRestaurantIsClosed(restaurant.restaurant_name + " is not providing collections at the moment", false);
        });

        // Opens the slot picker only for delivery or collection. With no slot chosen yet for this
        // type, a placeholder TimeSlot carries the current selectedTimeSlot so the sheet can mark
        // it.
        tvDeliveryDate.setOnClickListener(view -> {
            TimeSlots timeSlots = null;
            TimeSlot timeSlot = null;
            if (orderType == 1) {
                timeSlots = restaurant.delivery_time_slot;
                timeSlot = selectedDeliveryTimeSlot;
            } else if (orderType == 2) {
                timeSlots = restaurant.pickup_time_slot;
                timeSlot = selectedPickupTimeSlot;
            } else return;
            if (timeSlot == null) {
                timeSlot = new TimeSlot();
                timeSlot.name = selectedTimeSlot;
            }
            ShowTimeSlotBottomSheetFragment timeSlotBottomSheetFragment = ShowTimeSlotBottomSheetFragment.getInstance(timeSlots, timeSlot);
            timeSlotBottomSheetFragment.show(getChildFragmentManager(), "timeslots");
            // The picked slot is stored per order type, and its time becomes the value sent as
            // delivery_time. The delivery date is today plus slot.plusDay; for example plusDay 1
            // on 31 January gives delivery_date 1 and delivery_month 2, because Calendar rolls the
            // month over and MONTH is zero-based.
            timeSlotBottomSheetFragment.setDialogDismissListener(dismissed -> {
                TimeSlot slot = (TimeSlot) dismissed;
                tvDeliveryDate.setText(slot.name);
                if (orderType == 1) {
                    selectedDeliveryTimeSlot = slot;
                    selectedTimeSlot = slot.time;
                    deliveryTimeSlot = slot.time;
                }
                if (orderType == 2) {
                    selectedPickupTimeSlot = slot;
                    selectedTimeSlot = slot.time;
                    pickupTimeSlot = slot.time;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, slot.plusDay);
                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);
            });
        });

        llPaymentMethod.setOnClickListener(view -> selectPaymentMethod());

        // The button toggles. With a voucher on, clearing both fields and calling
        // validateVoucher(false) takes the null-voucher branch, which zeroes the discount and
        // repaints. Otherwise a typed code is sent from a new thread, and applyPromocode posts its
        // own UI work.
        btnApplyPromocode.setOnClickListener(view -> {
            if (voucherApplied) {
                voucherApplied = false;
                appliedVoucher = null;
                validateVoucher(false);
                ToastUtils.makeSnackToast(getActivity(), "Promo code removed");
            } else if (!Validators.isNullOrEmpty(etPromocode.getText().toString()))
                new Thread(CartCheckoutFragment.this::applyPromocode).start();
            else ToastUtils.makeSnackToast(getActivity(), "Please enter promo code first");
        });

        // Picking a voucher from the list fills the code field and applies it at once on the UI
        // thread, without a second tap on Apply.
        tvVoucherList.setOnClickListener(view -> {
            CommonFunctions.hideKeyboard(getActivity(), etPromocode);
            VoucherListBottomsheetFragment fragment = VoucherListBottomsheetFragment.getInstance(restaurant);
            fragment.show(getActivity().getSupportFragmentManager(), "vouchers");
            fragment.setDialogDismissListener(o -> {
                if (o instanceof Voucher) {
                    Voucher v = (Voucher) o;
                    etPromocode.setText(v.voucher_code);
                    applyPromocode();
                }
            });
        });

        tvChangeAddress.setOnClickListener(view -> openDeliveryAddressDialog(true));

        llPlaceOrder.setOnClickListener(view -> {
            if (isValidOrder()) createOrder();
        });

        // Recomputes totals and then leaves split mode, so the remainder is no longer shown as
        // owed by a second method.
        ivCloseSplit.setOnClickListener(view -> {
            updateCartTotal();
            llSplitWalletMethod.setVisibility(View.GONE);
            split = false;
            paidFull = true;
        });

        // Every branch, including rbEdit, ends in updateCartTotal. rbEdit leaves cartTip unchanged
        // until the edit dialog is confirmed, and that dialog recomputes again.
        rgTip.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbNo) {
                cartTip = 0;
            } else if (checkedId == R.id.rb1) {
                cartTip = 1F;
            } else if (checkedId == R.id.rb2) {
                cartTip = 2F;
            } else if (checkedId == R.id.rbCustom) {
                cartTip = customTipAmount;
            } else if (checkedId == R.id.rbEdit) {
                showEditTip();
            }
            updateCartTotal();
        });

        // Checking adds the site charity amount to cartTotal; unchecking removes it.
        cbCharity.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) cartCharity = myApp.getMyPreferences().getSiteSettings().charity_amount;
            else cartCharity = 0;
            updateCartTotal();
        });

        // Returns to the restaurant's menu in MainActivity with its id and name, and finishes the
        // checkout activity so the cart is reloaded when checkout opens again.
        tvEditOrder.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), MainActivity.class)
                    .putExtra("resId", res_id)
                    .putExtra("res_name", restaurant.restaurant_name)
            );
            if (getActivity() != null) getActivity().finish();
        });

        // Opens the free-product sheet for the current multiple price offer; appliedPriceOffer
        // must be set, which applyOffers does whenever it shows this row.
        llSelectProducts.setOnClickListener(view -> {
            MultipleFreeItemsOfferBottomFragment offerBottomFragment =
                    MultipleFreeItemsOfferBottomFragment.getInstance(appliedPriceOffer, appliedPriceOffer.getProducts());
            offerBottomFragment.show(getChildFragmentManager(), "multiple_product_offers");
            offerBottomFragment.setDialogDismissListener(dismissed -> {
                // Runs on every dismissal, so closing the sheet without a MultiplePriceOffer
                // result also leaves no free items.
                removeFreeItem();//Remove all Offered Products first
                if (dismissed instanceof MultiplePriceOffer) {
                    appliedPriceOffer = (MultiplePriceOffer) dismissed;
                    tvSelectProducts.setText("Free product(s) selected, Click to view/change");
                    for (OfferProduct product : appliedPriceOffer.getProducts()) {
                        // Only products that are checked and have a quantity above 0 become
                        // zero-priced rows tagged "Offer"; for example two checked products with
                        // quantities 1 and 0 give one free row.
                        if (product.checked && product.quantity > 0) {
                            CartItem offerCartItem = new CartItem();
                            offerCartItem.Menu_price = 0;
                            offerCartItem.menu_id = 0;
                            offerCartItem.id = 0;
                            offerCartItem.menu_name = product.name;
                            offerCartItem.menu_size = "";
                            offerCartItem.res_id = res_id;
                            offerCartItem.menu_type = "";
                            offerCartItem.quantity = product.quantity;
                            offerCartItem.Addon_name = "Offer";
                            offerCartItem.Addon_price = 0;
                            offerCartItem.Total = 0;
                            freeItems.add(offerCartItem);
                            offerApplied = true;
                        }
                    }
                    // Appends the free rows, rebuilds suggestions after them, and continues to
                    // createOrder if the user was mid-checkout and everything is now valid.
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        feed.addAll(freeItems);
                        showSuggestions();
                        cartBasketItemsAdapter.notifyDataSetChanged();
                        if (moveToNext && isValidOrder()) createOrder();
                    });
                }
            });
        });
    }

    /**
     * Called on first load and again when NoInternetActivity returns, so the restaurant is
     * reloaded after connectivity comes back.
     */
    private void fetchData() {
        new Thread(this::fetchRestaurantDetails).start();
    }

    /**
     * Shows the loader and requests details for res_id with the tag "cart_restaurant_details". On
     * success, result.restDetails becomes the Restaurant, which is saved for the order, and the
     * menu image path is stored on MyApp. After that the order type is decided. Both outcomes hide
     * the loader and show the data layout.
     */
    private void fetchRestaurantDetails() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            llLoading.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
        });
        ANRequest req;
        // The postcode is read from preferences again on the next line; defaultPostCode only
        // decides whether one exists.
        if (defaultPostCode == null)
            req = ApiUtils.getRestaurantDetails(String.valueOf(res_id), "", "cart_restaurant_details");
        else req = ApiUtils.getRestaurantDetails(String.valueOf(res_id), myApp.getMyPreferences().getCurrentPostcode().post_code, "cart_restaurant_details");
        req.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String message = myApp.checkErrorMessage(response);
                if (message == null) {
                    try {
                        // A JSONException here, for example a missing result or restDetails key,
                        // is logged and shown, and restaurant stays as it was.
                        restaurant = new Gson().fromJson(String.valueOf(response.getJSONObject("result").getJSONObject("restDetails")), Restaurant.class);
                        myApp.getMyPreferences().saveOrderRestaurant(restaurant);
                        MyApp.menu_image_path = response.getJSONObject("result").getString("menu_image");
                        if (getActivity() != null) validateRestaurantOpeningAndClosing();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                        ToastUtils.makeSnackToast(getActivity(), e.getLocalizedMessage());
                    }
                } else {
                    LogUtils.e(message);
                    ToastUtils.makeSnackToast(getActivity(), message);
                }
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    llLoading.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    llLoading.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                });
                LogUtils.e("FETCH RESTAURANT FROM CART:::::", anError.getErrorBody());
                // When offline, NoInternetActivity is opened for a result, and onActivityResult
                // calls fetchData again with that request code.
                if (!CommonFunctions.isConnected(getActivity())) startActivityForResult(new Intent(getActivity(), NoInternetActivity.class), Constants.CODE_NO_INTERNET);
            }
        });
    }

    /**
     * Decides the order type. A status of "0", or both delivery and pickup set to "no", disables
     * both options. Otherwise delivery wins when it is "yes" and has slots, and collection is the
     * fallback. For example delivery "yes" with all slot strings empty and pickup "yes" with
     * tomorrow slots disables delivery, selects collection and labels the first tomorrow slot.
     */
    private void validateRestaurantOpeningAndClosing() {
        if (restaurant.status.equalsIgnoreCase("0")
                || (restaurant.restaurant_delivery.equalsIgnoreCase("no") && restaurant.restaurant_pickup.equalsIgnoreCase("no"))) {
            deliveryType(0); //Disabled
            pickupType(0); //Disabled
            orderType = 0;
            llDeliveryDate.setVisibility(View.GONE);
        } else {
            // deliveryType(1) sets orderType to 1 before getFirstSlot runs, which is what lets an
            // ASAP result fill deliveryTimeSlot.
            if (restaurant.restaurant_delivery.equalsIgnoreCase("yes") && isSlotsAvailable(restaurant.delivery_time_slot)) {
                deliveryType(1); //Delivery
                orderType = 1;
                llDeliveryDate.setVisibility(View.VISIBLE);
                tvDeliveryDate.setText(getFirstSlot(restaurant.delivery_time_slot));
                if (!isSlotsAvailable(restaurant.pickup_time_slot)) pickupType(0); //Disable
            } else {
                deliveryType(0); //Disable
                orderType = 0;
                // pickupType(1) sets orderType to 2 before getFirstSlot, so an ASAP result also
                // fills pickupTimeSlot.
                if (restaurant.restaurant_pickup.equalsIgnoreCase("yes") && isSlotsAvailable(restaurant.pickup_time_slot)) {
                    pickupType(1); //Collection
                    tvDeliveryDate.setText(getFirstSlot(restaurant.pickup_time_slot));
                    orderType = 2;
                    llDeliveryDate.setVisibility(View.VISIBLE);
                } else {
                    pickupType(0); //Disable
                    orderType = 0;
                    llDeliveryDate.setVisibility(View.GONE);
                }
            }
        }
        // The screen is set up even when closed, so the cart shows behind the closed dialog. With
        // isFinish true, dismissing that dialog leaves the screen through onBackPressed.
        continueSetupCheckoutScreen();
        if (orderType == 0) showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", true);
    }

    /**
     * True when any of the three comma-joined day lists is non-empty. A null TimeSlots object
     * would throw here.
     */
    private boolean isSlotsAvailable(TimeSlots slots) {
        return !Validators.isNullOrEmpty(slots.today) || !Validators.isNullOrEmpty(slots.tomorrow) || !Validators.isNullOrEmpty(slots.dayaftertomorrow);
    }

    /**
     * Dismissing the dialog leaves the screen only when isFinish is true; the tab listeners pass
     * false so the user can still use the other option.
     */
    private void showRestaurantIsClosed(String message, boolean isFinish) {
        RestaurantClosedDialogFragment closedDialogFragment = RestaurantClosedDialogFragment.getInstance(message);
        closedDialogFragment.show(getChildFragmentManager(), "restaurant_closed");
        closedDialogFragment.setDialogDismissListener(dismissed -> {
            if (isFinish && getActivity() != null) getActivity().onBackPressed();
        });
    }


    /**
     * Runs on the UI thread in this order: address (which recomputes totals when a deliverable
     * address is set), cart rows, payment display, cart summary (which leads to rewards, voucher
     * checks and totals), and the tip row.
     */
    private void continueSetupCheckoutScreen() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            updateAddress();
            updateCartAdapterAndAmount();
            displayPaymentMethod();
            fetchCartSummary();
            updateTipLayoutVisibility();
        });
    }

    /**
     * The tip row shows only for delivery at restaurants with driver_tip 1. Otherwise cartTip is
     * forced to 0, and getCartTotal leaves tips out for collection anyway. When shown, the radio
     * matching the current amount is checked, which can fire the tip listener and recompute.
     */
    private void updateTipLayoutVisibility() {
        if (restaurant == null) return; //Before restaurant data loaded, return
        if (orderType == 1 && restaurant.driver_tip == 1) {
            llTip.setVisibility(View.VISIBLE);
            // Picks the radio by value: 0 gives none, 1 and 2 the fixed options, and any other
            // amount the custom one, provided a custom tip was entered.
            if (cartTip == 0) rbNo.setChecked(true);
            else if (cartTip == 1F) rb1.setChecked(true);
            else if (cartTip == 2F) rb2.setChecked(true);
            else if (customTipAmount > 0) rbCustom.setChecked(true);
        } else {
            llTip.setVisibility(View.GONE);
            cartTip = 0;
        }
    }

    /**
     * type 0 disables delivery, 1 selects it and 2 shows it enabled but unselected. The checks are
     * separate ifs, but a single type value can only match one. Selecting sets orderType to 1 and
     * reloads instructions for delivery, and every call ends by updating the tip row.
     */
    private void deliveryType(int type) {
        if (type == 0) { //Disable Delivery
            llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_normal);
            ivCustomDelivery.setImageResource(R.drawable.icon_delivery);
            tvCustomDelivery.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubDelivery.setVisibility(View.VISIBLE);
            llCustomDelivery.setEnabled(false);
            llDeliveryInstructions.setVisibility(View.GONE);
            tvChangeAddress.setVisibility(View.GONE);
        } if (type == 1) { //Delivery Selected
            llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_selected);
            ivCustomDelivery.setImageResource(R.drawable.icon_delivery_white);
            tvCustomDelivery.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvCustomSubDelivery.setVisibility(View.GONE);
            tvOrderDateLabel.setText("Delivery date & time");
            llDeliveryInstructions.setVisibility(View.VISIBLE);
            etDeliveryInstructions.clearFocus();
            tvChangeAddress.setVisibility(View.VISIBLE);
            orderType = 1;
            setupDeliveryInstructions();
        } if (type == 2) { //Delivery  Enabled
            llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_normal);
            ivCustomDelivery.setImageResource(R.drawable.icon_delivery);
            tvCustomDelivery.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubDelivery.setVisibility(View.GONE);
            llDeliveryInstructions.setVisibility(View.GONE);
        }
        // Runs for every type, so leaving delivery also zeroes cartTip.
        updateTipLayoutVisibility();
    }

    /**
     * Mirrors deliveryType for the right-hand collection button: 0 disables it, 1 selects it and
     * sets orderType to 2, and 2 shows it enabled but unselected. Selecting hides the
     * change-address link.
     */
    private void pickupType(int type) {
        if (type == 0) { //Disable Pickup
            llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_normal);
            ivCustomPickup.setImageResource(R.drawable.icon_pickup);
            tvCustomPickup.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubPickup.setVisibility(View.VISIBLE);
            llCustomPickup.setEnabled(false);
        } if (type == 1) { //Pickup Selected
            llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_selected);
            ivCustomPickup.setImageResource(R.drawable.icon_pickup_white);
            tvCustomPickup.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvCustomSubPickup.setVisibility(View.GONE);
            tvOrderDateLabel.setText("Collection date & time");
            tvChangeAddress.setVisibility(View.GONE);
            orderType = 2;
            setupDeliveryInstructions();
        } if (type == 2) { //Pickup Enabled
            llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_normal);
            ivCustomPickup.setImageResource(R.drawable.icon_pickup);
            tvCustomPickup.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            tvCustomSubPickup.setVisibility(View.GONE);
        }
        updateTipLayoutVisibility();
    }

    /**
     * Rebuilds the instruction chips for the current order type and clears earlier selections.
     * When the restaurant has no checkout_list, it returns after clearing the selection and leaves
     * the chip list as it was.
     */
    private void setupDeliveryInstructions() {
        selectedDeliveryInstructions.clear();
        if (restaurant.checkout_list == null || restaurant.checkout_list.size() <= 0)
            return;
        defaultInstructions.clear();
        for (DefaultInstructions i : restaurant.checkout_list) {
            i.isSelected = false;
            // Keeps entries whose order_type matches the current type or is "both". For example,
            // for collection with entries pickup, delivery and both, two chips remain, and
            // isSelected is reset so old picks do not carry over.
            if (orderType == 2 && i.order_type.equalsIgnoreCase("pickup")) defaultInstructions.add(i);
            else if (orderType == 1 && i.order_type.equalsIgnoreCase("delivery")) defaultInstructions.add(i);
            else if (i.order_type.equalsIgnoreCase("both")) defaultInstructions.add(i);
        }
        // The adapter is refreshed on the UI thread because this can be reached from click
        // handlers as well as from the restaurant callback.
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            if (defaultInstructions.size() > 0) rvInstructions.setVisibility(View.VISIBLE);
            else rvInstructions.setVisibility(View.GONE);
            defaultInstructionsAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Returns the label for the earliest slot and also writes selectedTimeSlot, the per-type slot
     * for ASAP, and the delivery date fields as side effects. Today is checked first, then
     * tomorrow, then the day after. With no slots at all it returns "Closed" and changes nothing.
     */
    private String getFirstSlot(TimeSlots time_slot) {
        if (!Validators.isNullOrEmpty(time_slot.today)) {
            String[] times = time_slot.today.split(",");
            // If any of today's times has already passed, the order goes as soon as possible. That
            // branch leaves the delivery date fields as they are, which the caller set to today.
            if (isOpenNow(time_slot.today)) {
                String ASAP = "ASAP";
                selectedTimeSlot = ASAP;
                if (orderType == 1) deliveryTimeSlot = ASAP;
                if (orderType == 2) pickupTimeSlot = selectedTimeSlot;
                return ASAP;
            }
            // Otherwise the first listed time of today is used; today's list is assumed to be in
            // time order.
            selectedTimeSlot = times[0];
            String label = String.format("Today: %s", CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm"));
            Calendar calendar = Calendar.getInstance();
            delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
            delivery_month = calendar.get(Calendar.MONTH) + 1;
            delivery_year = calendar.get(Calendar.YEAR);
            return label;
        } else if (!Validators.isNullOrEmpty(time_slot.tomorrow)) {
            // Tomorrow's first time is used and the delivery date moves one day ahead, rolling
            // into the next month or year when needed.
            String[] times = time_slot.tomorrow.split(",");
            if (times.length > 0) {
                selectedTimeSlot = times[0];
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);
                return String.format("Tomorrow: %s", CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm"));
            }
        } else if (!Validators.isNullOrEmpty(time_slot.dayaftertomorrow)) {
            // Two days ahead, labelled with the numeric date instead of a word; for example on 30
            // April the label starts "2/5/" followed by the year, because the month is made
            // one-based.
            String[] times = time_slot.dayaftertomorrow.split(",");
            if (times.length > 0) {
                selectedTimeSlot = times[0];
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                delivery_date = calendar.get(Calendar.DAY_OF_MONTH);
                delivery_month = calendar.get(Calendar.MONTH) + 1;
                delivery_year = calendar.get(Calendar.YEAR);
                return String.format("%d/%d/%d: %s", delivery_date, delivery_month, delivery_year, CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm"));
            }
        }
        // Callers show this as the label when no day has slots.
        return "Closed";
    }

    /**
     * A slot of today already passed means the restaurant is open now: order as soon as possible.
     */
    static boolean isOpenNow(String todaySlots) {
        // Each listed time is joined to today's date as "dd-MM-yyyy hh:mm a" and parsed. The
        // method returns true at the first time earlier than now; for example "10:00 AM,10:30 AM"
        // at 10:15 gives true from the first entry.
        for (String time : todaySlots.split(",")) {
            Date slot = CommonFunctions.convertStringDateToDate(CommonFunctions.formatMili(System.currentTimeMillis(), "dd-MM-yyyy") + " " + time, "dd-MM-yyyy hh:mm a");
            if (slot.before(new Date())) return true;
        }
        return false;
    }

    /**
     * Checks the saved default method against what this restaurant allows. Wallet or credit is
     * shown when wallet_payment is "yes", or for dine-in when the dine-in flag is "yes". Cod,
     * stripe and paypal are each checked against the matching restaurant entry's android_status
     * "y". The first match is shown and the method returns.
     */
    private void displayPaymentMethod() {
        paymentMethod = myApp.getMyPreferences().getDefaultPaymentMethod();
        boolean is_allowed;
        if (paymentMethod != null) {
            // An empty wallet_payment skips the wallet check and goes straight to the restaurant's
            // payment list.
            if (!Validators.isNullOrEmpty(restaurant.wallet_payment)) {
                is_allowed = (dineIn && restaurant.dinein_wallet_payment.equalsIgnoreCase("yes")) || restaurant.wallet_payment.equalsIgnoreCase("yes");
                if (is_allowed && (paymentMethod.type.equalsIgnoreCase("wallet") || is_allowed && paymentMethod.type.equalsIgnoreCase("credit"))) {
                    displayDefaultPayment();
                    return;
                } else displaySelectPaymentMethod();
            }
            // Each entry that does not match the saved method sets the "Select payment method"
            // hint, which a later match replaces. Only the display changes; the paymentMethod
            // field keeps the saved default in every case.
            for (RestaurantPaymentMethod x : restaurant.restaurant_payments) {
                if (x.payment_method.payment_method_name.equalsIgnoreCase("cod")) {
                    is_allowed = (dineIn && x.dinein_android_status.equalsIgnoreCase("y")) || x.android_status.equalsIgnoreCase("y");
                    if (is_allowed && paymentMethod.type.equalsIgnoreCase("cod")) {
                        displayDefaultPayment();
                        return;
                    } else displaySelectPaymentMethod();
                } else if (x.payment_method.payment_method_name.equalsIgnoreCase("stripe")) {
                    is_allowed = (dineIn && x.dinein_android_status.equalsIgnoreCase("y")) || x.android_status.equalsIgnoreCase("y");
                    if (is_allowed && paymentMethod.type.equalsIgnoreCase("stripe")) {
                        displayDefaultPayment();
                        return;
                    } else displaySelectPaymentMethod();
                } else if (x.payment_method.payment_method_name.equalsIgnoreCase("paypal")) {
                    is_allowed = (dineIn && x.dinein_android_status.equalsIgnoreCase("y")) || x.android_status.equalsIgnoreCase("y");
                    if (is_allowed && paymentMethod.type.equalsIgnoreCase("paypal")) {
                        displayDefaultPayment();
                        return;
                    } else displaySelectPaymentMethod();
                }
            }
        } else displaySelectPaymentMethod();
    }

    /**
     * Clearing the text lets the hint show, and the icon is hidden so the row reads as unselected.
     */
    private void displaySelectPaymentMethod() {
        ivPaymentMethod.setVisibility(View.GONE);
        tvPaymentMethodName.setText(null);
        tvPaymentMethodName.setHint("Select payment method");
    }

    /**
     * Shows the chosen method's title and logo; the hint is cleared so it cannot show behind the
     * title.
     */
    private void displayDefaultPayment() {
        ivPaymentMethod.setVisibility(View.VISIBLE);
        tvPaymentMethodName.setHint(null);
        int ico = myApp.paymentMethodLogo(paymentMethod);
        // paymentMethodLogo returns -1 when there is no icon. INVISIBLE, unlike GONE, keeps the
        // icon's space so the title does not shift.
        if (ico != -1) ivPaymentMethod.setImageResource(ico);
        else ivPaymentMethod.setVisibility(View.INVISIBLE);
        tvPaymentMethodName.setText(paymentMethod.title);
    }

    /**
     * Rebuilds the list from the database on a new thread. feed.clear also drops free rows and
     * suggestions, and those come back on the next recalculation. An empty table switches to the
     * empty-cart screen.
     */
    private void updateCartAdapterAndAmount() {
        new Thread(() -> {
            feed.clear();
            cartItems.clear();
            cartItems.addAll(myApp.getAppDatabase().cartDao().getAll());
            // An empty result also tells the server copy of the cart to clear, through
            // showEmptyCartUi.
            if (cartItems.size() == 0) showEmptyCartUi();
            else {
                feed.addAll(cartItems);
                if (getActivity() != null) getActivity().runOnUiThread(() -> cartBasketItemsAdapter.notifyDataSetChanged());
            }
        }).start();
    }


    /**
     * With no deliverable address chosen, the block shows the user's name and the saved postcode's
     * street and code, or blanks when there is none. With an address chosen, it shows flat number
     * and address, moves the map, then validates payment and recomputes totals, since the delivery
     * fee comes from that address.
     */
    private void updateAddress() {
        if (deliverableAddress == null) {
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    tvAddressUsername.setText(loggedInUser.firstName + " " + loggedInUser.lastName);
                    if (defaultPostCode != null) {
                        tvAddress.setText(defaultPostCode.street);
                        tvZipcode.setText(defaultPostCode.post_code);
                        llAddress.setVisibility(View.VISIBLE);
                        // The marker needs the map to be ready. A single marker m is created on
                        // first use and only moved afterwards.
                        if (userMap != null) {
                            LatLng latLng = new LatLng(Double.parseDouble(defaultPostCode.latitude), Double.parseDouble(defaultPostCode.longitude));
                            if (m == null) {
                                markerOptions = new MarkerOptions().position(latLng).title(defaultPostCode.street + ", " + defaultPostCode.post_code);
                                m = userMap.addMarker(markerOptions);
                            } else {
                                m.setPosition(latLng);
                            }
                            userMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        }
                    } else {
                        tvAddressUsername.setText(loggedInUser.firstName + " " + loggedInUser.lastName);
                        tvAddress.setText("");
                        tvZipcode.setText("");
                        pbAddress.setVisibility(View.GONE);
                        llAddress.setVisibility(View.VISIBLE);
                        tvNotDeliverable.setVisibility(View.GONE);
                    }
                });
        } else if (getActivity() != null) getActivity().runOnUiThread(() -> {
            // This branch runs after an address is picked in the dialog, so the payment check and
            // totals here use its deliveryCharge.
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

            // Runs before the totals are recomputed, so the payment row reflects the wallet
            // balance against the previous total; cartCalculations validates again after
            // recomputing.
            validatePaymentMethod();
            updateCartTotal();

            pbAddress.setVisibility(View.GONE);
            llAddress.setVisibility(View.VISIBLE);
            tvNotDeliverable.setVisibility(View.GONE);
        });
    }


    /**
     * isValidOrder opens this with cancelable false, so a delivery order cannot go on without an
     * address; the change-address link passes true.
     */
    private void openDeliveryAddressDialog(boolean cancelable) {
        DeliverableChangeAddressDialog deliverableAddressDialog = DeliverableChangeAddressDialog.getInstance(String.valueOf(res_id));
        deliverableAddressDialog.show(getChildFragmentManager(), "dialog");
        deliverableAddressDialog.setCancelable(cancelable);
        deliverableAddressDialog.setDialogDismissListener(deliverableAddressSelectListener);
    }

    /**
     * Receives the method picked in the sheet. paypal is refused when the subtotal is below the
     * restaurant's paypal minimum, and moveToNext is cleared at the end in every case, so only one
     * automatic continuation happens.
     */
    DialogDismissListener paymentMethodSelectListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object dismissed) {
            if (dismissed instanceof PaymentMethod) {
                paymentMethod = (PaymentMethod) dismissed;
                // Example: paypal_minimum_order 10 with subtotal 8 shows the minimum message and
                // leaves no method selected.
                if (paymentMethod.type.equalsIgnoreCase("paypal") && restaurant.paypal_minimum_order > cartSubtotal) {
                    ToastUtils.makeSnackToast(getActivity(), "Paypal minimum order value is " + myApp.getCurrencySymbol() + MyApp.df.format(restaurant.paypal_minimum_order));
                    paymentMethod = null;
                    moveToNext = false;
                }
                validatePaymentMethod();
                if (moveToNext && isValidOrder()) createOrder();
            }
            moveToNext = false;
        }
    };

    /**
     * Passes the current method, or an empty PaymentMethod when none is set, so the sheet can mark
     * the selection. Wallet and dine-in flags decide which options the sheet offers.
     */
    private void selectPaymentMethod() {
        PaymentMethodsFragment bottomSheetFragment = PaymentMethodsFragment.getInstance(dineIn, restaurant.restaurant_payments, restaurant.wallet_payment, restaurant.dinein_wallet_payment, paymentMethod == null ? new PaymentMethod() : paymentMethod);
        bottomSheetFragment.show(getChildFragmentManager(), "select_payment_method");
        bottomSheetFragment.setDialogDismissListener(paymentMethodSelectListener);
    }

    /**
     * Custom-tip dialog that cannot be dismissed from outside, so the radio group is always put
     * back into a consistent state by Confirm or Cancel.
     */
    private void showEditTip() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = inflater.inflate(R.layout.dialog_edit_fund, null);

        TextView tvHeading = dialogView.findViewById(R.id.tvHeading);
        TextView tvInfo = dialogView.findViewById(R.id.tvInfo);
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        EditText etFundAmount = dialogView.findViewById(R.id.etFundAmount);

        tvHeading.setText("Leave a tip");
        tvInfo.setVisibility(View.VISIBLE);
        etFundAmount.setHint("Enter tip amount");
        // MoneyTextWatcher shapes the input as an amount, which the Float.parseFloat calls below
        // expect.
        etFundAmount.addTextChangedListener(new MoneyTextWatcher(etFundAmount));
        if (customTipAmount > 0) {
            etFundAmount.setText(MyApp.df.format(customTipAmount));
            etFundAmount.setSelection(etFundAmount.getText().toString().length());
        }

        tvConfirm.setOnClickListener(view -> {
            // Empty input or a value of 0 or less is refused. On success the tip and custom amount
            // are set together, and checking the custom radio fires the tip listener as well as
            // the explicit recompute.
            if (etFundAmount.getText().toString().isEmpty() || Float.parseFloat(etFundAmount.getText().toString()) <= 0) ToastUtils.makeSnackToast(getActivity(), "Please enter valid amount");
            else {
                CommonFunctions.hideKeyboard(getActivity(), etFundAmount);
                cartTip = Float.parseFloat(etFundAmount.getText().toString());
                customTipAmount = Float.parseFloat(etFundAmount.getText().toString());
                rbCustom.setText(myApp.getCurrencySymbol() + MyApp.df.format(customTipAmount));
                rbCustom.setChecked(true);
                rbCustom.setVisibility(View.VISIBLE);
                alertDialog.dismiss();
                updateCartTotal();
            }
        });
        // Cancel checks the radio matching the tip in force before the dialog opened; for example
        // cartTip 2 checks the second fixed option again.
        tvCancel.setOnClickListener(view -> {
            if (cartTip == 0) rbNo.setChecked(true);
            else if (cartTip == 1F) rb1.setChecked(true);
            else if (cartTip == 2F) rb2.setChecked(true);
            else if (customTipAmount > 0) rbCustom.setChecked(true);
            alertDialog.dismiss();
        });
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Adds a suggested item that needs no choices. It looks for an existing row by item id and the
     * first variant's sub_name. A new row gets quantity 1 at the first variant's price, while an
     * existing row gains one unit. Items without variants are not stored, and the cart summary is
     * refreshed afterwards in every case.
     */
    private void addItemToCart(MenuItem data, int position) {
        new Thread(() -> {
            String searchName = null;
            if (data.menu_details != null && data.menu_details.size() > 0)
                searchName = data.menu_details.get(0).sub_name;
            CartItem existingCartMenuItem = myApp.getAppDatabase().cartDao().getCartMenuItem(data.id, searchName);
            if (existingCartMenuItem == null) {
                CartItem cartItem = new CartItem();
                if (data.menu_details != null && data.menu_details.size() > 0) {
                    Variant variant = data.menu_details.get(0);
                    cartItem.quantity = 1;
                    cartItem.Menu_price = variant.orginal_price;
                    cartItem.menu_id = variant.menu_id;
                    cartItem.id = variant.id;
                    cartItem.menu_name = data.menu_name;
                    // menu_size stays empty when the variant's name equals the item name, so
                    // single-size items do not show a redundant size.
                    cartItem.menu_size = data.menu_name.equalsIgnoreCase(variant.sub_name) ? "" : variant.sub_name;
                    cartItem.res_id = data.restaurant_id;
                    cartItem.menu_type = data.menu_type;
                    cartItem.Addon_name = "";
                    cartItem.Addon_price = 0F;
                    // Example: price 4.50 with no add-on gives Total 4.50 for quantity 1.
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    myApp.getAppDatabase().cartDao().insertAll(cartItem);
                    if (getActivity() != null) getActivity().runOnUiThread(CartCheckoutFragment.this::updateCartAdapterAndAmount);
                }
            } else if (data.menu_details != null && data.menu_details.size() > 0) {
                Variant variant = data.menu_details.get(0);
                // The row is re-priced from the current first variant; for example quantity 2 at
                // 4.50 gives Total 9.00.
                existingCartMenuItem.quantity++;
                existingCartMenuItem.Menu_price = variant.orginal_price;
                existingCartMenuItem.Total = existingCartMenuItem.quantity * (existingCartMenuItem.Menu_price + existingCartMenuItem.Addon_price);
                myApp.getAppDatabase().cartDao().update(existingCartMenuItem);
            }
            if (getActivity() != null) getActivity().runOnUiThread(this::fetchCartSummary);
        }).start();
    }

    /**
     * Re-reads the row by cartItemId on a new thread. If it is gone, the stale row is removed at
     * its position, and the empty-cart screen shows when nothing is left. Otherwise the adapter's
     * own object gets one more unit and is written back.
     */
    private void incrementQuantity(int position, Object data) {
        CartItem cartItem = (CartItem) data;
        new Thread(() -> {
            // freshItem is used only to test that the row still exists; the update writes the
            // adapter's object.
            CartItem freshItem = MyApp.getInstance().getAppDatabase().cartDao().getCartItem(cartItem.cartItemId);
            boolean toRemoveItem = true;
            if (freshItem == null) ToastUtils.makeSnackToast(getActivity(), "Item already removed");
            else {
                // Example: quantity 2 at price 3.00 plus add-on 0.50 becomes quantity 3 with Total
                // 10.50.
                cartItem.quantity++;
                cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                MyApp.getInstance().getAppDatabase().cartDao().update(cartItem);
                toRemoveItem = false;
            }
            if (getActivity() != null) {
                boolean toRemove = toRemoveItem;
                getActivity().runOnUiThread(() -> {
                    // Removing by position assumes the list has not shifted since the tap.
                    if (toRemove) {
                        feed.remove(position);
                        cartBasketItemsAdapter.notifyItemRemoved(position);
                        if (feed.size() == 0) {//Cart Is Empty
                            ToastUtils.makeSnackToast(getActivity(), "Cart is empty");
                            showEmptyCartUi();
                        }
                    }
                    else cartBasketItemsAdapter.notifyDataSetChanged();
                });
            }
            // Called from the worker thread, where it starts another thread for the summary and
            // reward refresh.
            fetchCartSummary();
        }).start();
    }

    /**
     * Re-reads the row on a new thread. At quantity 1 or less the row is deleted; otherwise one
     * unit is removed and Total recomputed, for example quantity 3 at 2.00 becoming 2 with Total
     * 4.00.
     */
    private void decrementQuantity(int position, Object data) {
        CartItem cartItem = (CartItem) data;
        new Thread(() -> {
            CartItem freshItem = MyApp.getInstance().getAppDatabase().cartDao().getCartItem(cartItem.cartItemId);
            boolean toRemoveItem = true;
            if (freshItem == null) ToastUtils.makeSnackToast(getActivity(), "Item already removed");
            else {
                // Deleting reloads the whole list instead of removing one position, so free rows
                // and suggestions are rebuilt around the change.
                if (cartItem.quantity <= 1) {
                    MyApp.getInstance().getAppDatabase().cartDao().delete(cartItem);
                    ToastUtils.makeSnackToast(getActivity(), "Item removed");
                    toRemoveItem = true;
                } else {
                    cartItem.quantity--;
                    cartItem.Total = cartItem.quantity * (cartItem.Menu_price + cartItem.Addon_price);
                    MyApp.getInstance().getAppDatabase().cartDao().update(cartItem);
                    toRemoveItem = false;
                }
            }
            if (getActivity() != null) {
                boolean toRemove = toRemoveItem;
                getActivity().runOnUiThread(() -> {
                    // A missing or deleted row reloads the list from the database; a plain
                    // decrement only redraws.
                    if (toRemove) updateCartAdapterAndAmount();
                    else cartBasketItemsAdapter.notifyDataSetChanged();
                    fetchCartSummary();
                });
            }
        }).start();
    }

    /**
     * Can run on a worker thread (Apply button) or on the UI thread (voucher list), so UI work is
     * posted. The code is read from the field when the request is built, and the field is cleared
     * afterwards whatever the outcome.
     */
    private void applyPromocode() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            progressDialog.show();
            CommonFunctions.hideKeyboard(getActivity(), etPromocode);
        });
        ApiUtils.applyPromoCode(String.valueOf(loggedInUser.customerId), String.valueOf(res_id), etPromocode.getText().toString()).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String message = myApp.checkErrorMessage(response);
                if (message == null) {
                    try {
                        // result.voucherDetails becomes the voucher, and validateVoucher(true)
                        // decides whether it applies and shows the matching message.
                        appliedVoucher = new Gson().fromJson(response.getJSONObject("result").getJSONObject("voucherDetails").toString(), Voucher.class);
                        validateVoucher(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeSnackToast(getActivity(),"Invalid code");
                    }
                } else {
                    ToastUtils.makeSnackToast(getActivity(), message);
                    LogUtils.e("APPLY PROMOCODE RESPONSE ERROR");
                    LogUtils.e(new Gson().toJson(response));
                }
                // Clearing the text is posted after validateVoucher, so an applied voucher shows
                // its code only as the hint set by updateCartTotal.
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    etPromocode.setText("");
                    progressDialog.dismiss();
                });
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("APPLY PROMO ANERROR");
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    etPromocode.setText("");
                });
            }
        });
    }


    /**
     * Checks the voucher against the current order and sets the discount. A voucher is dropped,
     * with a message when show is true, if the subtotal is below minimum_value or the order type
     * does not fit. An unknown offer_mode sets an empty message and does not recompute.
     */
    private void validateVoucher(boolean show) {
        // Reset on every run, so free delivery lasts only while a valid free-delivery voucher is
        // rechecked.
        freeDelivery = false;
        if (appliedVoucher != null) {
            voucherDiscount = 0;
            //Free delivery vouchers are left untouched for collection orders
            if (orderType == 1 || !appliedVoucher.offer_mode.equalsIgnoreCase("free_delivery")) {
                String message = "Promo code applied successfully";
                // Example of the minimum check: minimum_value 15 with subtotal 12 drops the
                // voucher with "Minimum order value is " followed by the currency and 15.0, since
                // the float is concatenated as is.
                if (appliedVoucher.minimum_value <= cartSubtotal) {
                    if (appliedVoucher.offer_mode.equalsIgnoreCase("price")) {
                        voucherApplied = true;
                        // Flat vouchers apply when both types are allowed, or when the single
                        // allowed type matches orderType; dine-in-only or mismatched vouchers are
                        // dropped.
                        if (appliedVoucher.delivery_type == 1 && appliedVoucher.pickup_type == 1) voucherDiscount = appliedVoucher.offer_value;
                        else if (appliedVoucher.pickup_type == 0 && appliedVoucher.delivery_type == 1 && orderType == 1) voucherDiscount = appliedVoucher.offer_value;
                        else if (appliedVoucher.delivery_type == 0 && appliedVoucher.pickup_type == 1 && orderType == 2) voucherDiscount = appliedVoucher.offer_value;
                        else if (appliedVoucher.delivery_type == 0
                                && appliedVoucher.pickup_type == 0
                                && appliedVoucher.dinein_type == 1) {
                            LogUtils.e("DINEIN VOUCHER");
                            voucherDiscount = 0;
                            message = "Promo code is not applicable";
                            voucherApplied = false;
                            appliedVoucher = null;
                        } else {
                            LogUtils.e("CONDITIONS NOT SATISFIED");
                            voucherDiscount = 0;
                            LogUtils.e(new Gson().toJson(appliedVoucher));
                            message = "Promo code is not applicable";
                            appliedVoucher = null;
                            voucherApplied = false;
                        }
                        updateCartTotal();
                    } else if (appliedVoucher.offer_mode.equalsIgnoreCase("percentage")) {
                        voucherApplied = true;
                        // Same type rules as the flat case, but the value is a share of the
                        // subtotal; for example offer_value 10 on subtotal 25 gives 2.50.
                        if (appliedVoucher.delivery_type == 1 && appliedVoucher.pickup_type == 1)
                            voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100F);
                        else if (appliedVoucher.pickup_type == 0 && appliedVoucher.delivery_type == 1 && orderType == 1)
                            voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100F);
                        else if (appliedVoucher.delivery_type == 0 && appliedVoucher.pickup_type == 1 && orderType == 2)
                            voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100F);
                        else if (appliedVoucher.delivery_type == 0
                                && appliedVoucher.pickup_type == 0
                                && appliedVoucher.dinein_type == 1) {
                            LogUtils.e("DINEIN VOUCHER");
                            voucherDiscount = 0;
                            message = "Promo code is not applicable";
                            voucherApplied = false;
                            appliedVoucher = null;
                        } else {
                            LogUtils.e("CONDITIONS NOT SATISFIED");
                            LogUtils.e(new Gson().toJson(appliedVoucher));
                            voucherDiscount = 0;
                            message = "Promo code is not applicable";
                            voucherApplied = false;
                            appliedVoucher = null;
                        }
                        updateCartTotal();
                    } else if (appliedVoucher.offer_mode.equalsIgnoreCase("free_delivery")) {
                        voucherDiscount = 0;
                        cartDeliveryFee = 0;
                        voucherApplied = true;
                        freeDelivery = true;
                        updateCartTotal();
                    } else message = "";
                } else {
                    message = "Minimum order value is " + currency + appliedVoucher.minimum_value;
                    appliedVoucher = null;
                    voucherApplied = false;
                    updateCartTotal();
                }
                // Only the promo flows pass true; recomputes pass false so they raise no message.
                if (show) ToastUtils.makeSnackToast(getActivity(), message);
            }
        } else {
            LogUtils.e("PROMOCODE IS NULL");
            voucherApplied = false;
            voucherDiscount = 0;
            updateCartTotal();
        }
    }

    /**
     * Removes old suggestions at once, then on a new thread adds a Header and every suggested menu
     * item not yet in the cart after the rest of the list. It returns early until the restaurant
     * and its menu have loaded.
     */
    private void showSuggestions() {
        if (restaurant == null || restaurant.restaurant_menus == null) return;
        removeSuggestedMenuItems();
        new Thread(() -> {
            for (MenuItem item : restaurant.restaurant_menus) {
                if (item.is_suggest == 1) { //Add only if not already in cart
                    int cartCounts = myApp.getAppDatabase().cartDao().getMenuItemCartCounts(item.id);
                    if (cartCounts == 0) suggestedMenuItems.add(item);
                }
            }
            // The header is added only when at least one suggestion remains, so an empty section
            // never shows.
            if (suggestedMenuItems.size() > 0) {
                ArrayList<Object> items = new ArrayList<>();
                items.add(new Header());
                items.addAll(suggestedMenuItems);
                feed.addAll(items);
                if (getActivity() != null) getActivity().runOnUiThread(() -> cartBasketItemsAdapter.notifyDataSetChanged());
            }
        }).start();
    }

    /**
     * Rewards need both the user's reward_option and the restaurant's reward_option to be "yes".
     * Then the redeem box recomputes totals on toggle and rewards are fetched. Otherwise the
     * reward rows are hidden, redemption is cleared, and the voucher is rechecked so totals still
     * recompute.
     */
    private void checkAndGetRewards(){
        if (myApp.getMyPreferences().getRewardPoint() != null && myApp.getMyPreferences().getRewardPoint().reward_option.equalsIgnoreCase("yes")
                && restaurant != null && restaurant.reward_option.equalsIgnoreCase("yes")) {
            // The listener is attached only here and removed in the else branch, so unchecking in
            // that branch does not trigger a recompute.
            cbRedeem.setOnCheckedChangeListener((compoundButton, isChecked) -> updateCartTotal());
            getRewards();
        } else {
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                llEarn.setVisibility(View.GONE);
                cbRedeem.setOnCheckedChangeListener(null);
                cbRedeem.setChecked(false);
                cartRedeem = 0;
                llRedeem.setVisibility(View.GONE);
                animationRedeemLoading.setVisibility(View.GONE);
            });
            // This branch ends in validateVoucher directly, while the rewards branch reaches it
            // through applyRewards.
            validateVoucher(false);
        }

    }

    /**
     * Posts the subtotal, the last computed cartTotal, res_id and customer id, all formatted with
     * MyApp.df. On success result becomes a Rewards object and applyRewards runs. A server error
     * message hides redemption, and a network error only stops the loading state.
     */
    private void getRewards() {
        isRewardsLoading = true;
        if (getActivity() != null) getActivity().runOnUiThread(() -> animationRedeemLoading.setVisibility(View.VISIBLE));
        AndroidNetworking.post(ApiEndPoints.GET_REWARDS)
                .addBodyParameter("subTotal", MyApp.df.format(cartSubtotal))
                .addBodyParameter("grandTotal", MyApp.df.format(cartTotal))
                .addBodyParameter("resid", String.valueOf(res_id))
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null && progressDialog != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                isRewardsLoading = false;
                if (getActivity() != null) getActivity().runOnUiThread(() -> animationRedeemLoading.setVisibility(View.GONE));
                String message = myApp.checkErrorMessage(response);
                LogUtils.e(new Gson().toJson(response));
                if (message == null) try {
                    // A JSONException here leaves appliedRewards as it was and skips applyRewards.
                    appliedRewards = new Gson().fromJson(response.getJSONObject("result").toString(), Rewards.class);
                    applyRewards();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                else {
                    LogUtils.e(":::ERROR MESSAGE:::");
                    LogUtils.e(message);
                    ToastUtils.makeSnackToast(getActivity(), message);
                    // Clearing the rewards and unchecking the box keeps any earlier redemption out
                    // of the next discount.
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
                if (getActivity() != null) getActivity().runOnUiThread(() -> animationRedeemLoading.setVisibility(View.GONE));
                LogUtils.e("GET REWARD  ERROR");
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
            }
        });
    }

    /**
     * Shows points to earn, and drops the rewards when the subtotal is below minimum_order. When
     * rewardPercentage is above 0, the redeemable amount is shown and the discount label updated
     * at once. It ends with validateVoucher(false), which normally recomputes the full total.
     */
    private void applyRewards() {
        if (appliedRewards != null) {
            // earn_point is printed with %d, so it must be an integer type for this format to
            // work.
            if (appliedRewards.earn_point > 0) {
                llEarn.setVisibility(View.VISIBLE);
                tvEarn.setText(String.format("You will earn %d points", appliedRewards.earn_point));
            } else llEarn.setVisibility(View.GONE);

            cartEarn = appliedRewards.earn_point;
            // Example: minimum_order 20 with subtotal 15 removes the redeem row and unchecks the
            // box.
            if (appliedRewards.minimum_order > cartSubtotal) {
                appliedRewards = null;
                cartRedeem = 0;
                cbRedeem.setChecked(false);
                llRedeem.setVisibility(View.GONE);
            } else {
                // A rewardPercentage of 0 means nothing can be redeemed, so the row is hidden even
                // though rewards loaded.
                if (appliedRewards.rewardPercentage > 0) {
                    cartRedeem = appliedRewards.rewardAmount;
                    if (cbRedeem.isChecked() && appliedRewards != null)
                        cartDiscount = voucherDiscount + cartOffer + cartRedeem;
                    else cartDiscount = voucherDiscount + cartOffer;

                    if (cartDiscount > 0) tvDiscount.setText("-" + currency + MyApp.df.format(cartDiscount));
                    else tvDiscount.setText(currency + MyApp.df.format(cartDiscount));

                    llRedeem.setVisibility(View.VISIBLE);
                    tvRedeemPoints.setText(myApp.getCurrencySymbol() + MyApp.df.format(cartRedeem));
                    // "#.##" drops trailing zeros and %% prints a literal percent sign; for
                    // example 12.5 shows "Redeem amount (12.5%)" and 10.0 shows "(10%)".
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
        // Runs whatever the rewards outcome, so the totals pick up the new cartRedeem.
        validateVoucher(false);
        LogUtils.e("is Reward Loading??: ", String.valueOf(isRewardsLoading));
    }

    /**
     * Recalculates first, then paints on the UI thread. The discount always carries a minus sign,
     * but its row is hidden at 0, and the delivery row is hidden when the fee is 0.
     */
    private void updateCartTotal() {
        cartCalculations();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                tvSubtotal.setText(currency + MyApp.df.format(cartSubtotal));
                tvServiceFee.setText(currency + MyApp.df.format(cartServiceFee));
                tvDeliveryFee.setText(currency + MyApp.df.format(cartDeliveryFee));
                // The order total label uses getCartTotal, which uses the same formula as
                // cartTotal.
                tvDiscount.setText("-" + currency + MyApp.df.format(cartDiscount));
                if(cartDiscount > 0) llDiscount.setVisibility(View.VISIBLE);
                else llDiscount.setVisibility(View.GONE);
                if (cartDeliveryFee > 0) llDeliveryFee.setVisibility(View.VISIBLE);
                else llDeliveryFee.setVisibility(View.GONE);
                tvTotal.setText(currency + MyApp.df.format(cartTotal));
                tvOrderTotal.setText("Total: " + currency + MyApp.df.format(getCartTotal()));
                // appliedVoucher is set whenever voucherApplied is true, because validateVoucher
                // and the remove button change the two together.
                if (voucherApplied) {
                    etPromocode.setEnabled(false);
                    btnApplyPromocode.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_button_red_filled));
                    btnApplyPromocode.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    btnApplyPromocode.setText("Remove");
                    etPromocode.setHint(appliedVoucher.voucher_code);
                } else {
                    // Runs on each recompute without a voucher, so any typed but unapplied code in
                    // the field is cleared.
                    etPromocode.setEnabled(true);
                    etPromocode.setText("");
                    btnApplyPromocode.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_button_white_filled));
                    btnApplyPromocode.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    btnApplyPromocode.setText("Apply");
                    etPromocode.setHint("Promo code... ");
                }
            });
        }
    }

    /**
     * Recomputes fees, offers, discount and total from the current fields. orderType 0 leaves the
     * fees unchanged. The method then drops a wallet method that no longer covers the total, may
     * continue to createOrder, and refreshes the payment row.
     */
    private void cartCalculations() {
        //Calculate Basic Cart Fee and Rates
        if (orderType == 1) {
            // For delivery, the service charge applies only when servicecharge_delivery is 1.
            if (restaurant.servicecharge_delivery == 1) {
                // service_charge_type 0 means a percentage of the subtotal and any other value a
                // flat amount; for example 5 with type 0 on subtotal 20 gives 1.00.
                if (restaurant.service_charge_type == 0)
                    cartServiceFee = cartSubtotal * (restaurant.service_charge / 100F);
                else cartServiceFee = restaurant.service_charge;
            } else cartServiceFee = 0; //Not Applicable
            // The delivery fee comes from the chosen address's deliveryCharge string, and is 0
            // when no address is chosen yet.
            if (!freeDelivery) {//if voucher free delivery is not applied
                if (deliverableAddress != null && !Validators.isNullOrEmpty(deliverableAddress.deliveryCharge))
                    cartDeliveryFee = Float.parseFloat(deliverableAddress.deliveryCharge);
                else cartDeliveryFee = 0;
            }
            else cartDeliveryFee = 0; //Free Delivery Voucher
        } else if (orderType == 2) {
            // For collection the service-charge row is also shown or hidden, and the delivery fee
            // is always 0.
            if (restaurant.servicecharge_picked == 1) {
                if (restaurant.service_charge_type == 0)
                    cartServiceFee = cartSubtotal * (restaurant.service_charge / 100F);
                else cartServiceFee = restaurant.service_charge;
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> llServiceCharge.setVisibility(View.VISIBLE));
            } else {
                cartServiceFee = 0;
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> llServiceCharge.setVisibility(View.GONE));
            }
            cartDeliveryFee = 0;
        }

        //Apply offers
        if (!voucherApplied) {
            // runOnUiThread runs at once when already on the UI thread, as from click listeners,
            // so cartOffer is updated before the discount below. From other threads it is posted
            // and runs later.
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                applyOffers();
                feed.addAll(freeItems);
                cartBasketItemsAdapter.notifyDataSetChanged();
            });
        } else {
            // With a voucher on, restaurant offers are switched off: free rows are removed, the
            // product row is hidden and cartOffer is 0.
            offerApplied = true;
            multiplePriceOfferApplied = true;
            multiplPriceOfferApplicable = false;
            removeFreeItem();
            if (getActivity() != null) getActivity().runOnUiThread(() -> llSelectProducts.setVisibility(View.GONE));
            cartOffer = 0;
        }
        // Suggestions are rebuilt after the free rows so they stay at the end of the list.
        showSuggestions();
        // Redeem is included only when the box is checked and rewards are loaded.
        if (cbRedeem.isChecked() && appliedRewards != null)
            cartDiscount = voucherDiscount + cartOffer + cartRedeem;
        else cartDiscount = voucherDiscount + cartOffer;

        // Example for delivery: subtotal 20, tip 1, delivery 2.50, service 1, discount 2, charity
        // 0 gives 22.50. Collection leaves out the tip and delivery fee.
        if (orderType == 1)
            cartTotal = (cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount + cartCharity);
        else
            cartTotal = (cartSubtotal + cartServiceFee - cartDiscount + cartCharity);

        // A wallet or credit method is dropped when the balance is below the new total;
        // validatePaymentMethod below then shows the select hint.
        if (loggedInUser.customerDetails.wallet_amount < cartTotal && paymentMethod != null) if (paymentMethod.type.equalsIgnoreCase("credit") || paymentMethod.type.equalsIgnoreCase("wallet")) paymentMethod = null;
        // moveToNext is cleared before createOrder, so a nested recompute cannot start a second
        // order.
        if (moveToNext && isValidOrder()) {
            moveToNext = false;
            createOrder();
        }
        validatePaymentMethod();
    }


    /**
     * Builds the form fields for placing the order. It reads paymentMethod.type directly, so a
     * method must be set, which isValidOrder requires before createOrder. Reward, voucher, offer
     * and charity fields get default values first and are overwritten when each one applies.
     */
    private HashMap<String, String> generateOrderParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("resid", String.valueOf(res_id));
        params.put("action", "CheckOut");
        params.put("page", "ConformOrder");
        params.put("device_type", "Android");
        params.put("customer_phone", loggedInUser.customerPhone);
        params.put("is_favourite", "0");
        // Each selected chip is followed by ", ", and typed text comes first; for example "No
        // onions" with chip "Leave at door" gives "No onions, Leave at door, ".
        StringBuilder des = new StringBuilder();
        if(selectedDeliveryInstructions.size() > 0)
            for(DefaultInstructions instruction : selectedDeliveryInstructions) {
                if (instruction.isSelected) {
                    des.append(instruction.message);
                    des.append(", ");
                }
            }
        if(etOrderInstruction.getText().toString().isEmpty())
            params.put("order_description", des.toString());
        else params.put("order_description", etOrderInstruction.getText().toString()+", "+des.toString());
        params.put("order_point", "");
        params.put("spent_point", "");
        params.put("rewardPoint", "");
        params.put("rewardPercentage", "");
        params.put("reward_used", "No");

        // Reward fields are sent only when redemption is checked and rewards are loaded; otherwise
        // reward_used stays "No".
        if (cbRedeem.isChecked() && appliedRewards != null) {
            params.put("order_point", MyApp.df.format(appliedRewards.earn_point));
            params.put("spent_point", MyApp.df.format(appliedRewards.rewardPoint));
            params.put("rewardPoint", MyApp.df.format(appliedRewards.rewardAmount));
            params.put("rewardPercentage", MyApp.df.format(appliedRewards.rewardPercentage));
            params.put("reward_used", "Yes");
        }
        params.put("cartdetails", getCartDetails());
        params.put("ordertotalprice", MyApp.df.format(getCartTotal()));
        params.put("order_sub_total", MyApp.df.format(cartSubtotal));
        params.put("service_charge", MyApp.df.format(cartServiceFee));

        params.put("payment_method", paymentMethod.type);

        // In split mode the full wallet balance is sent, and paidFull says whether it alone
        // covered the order.
        if (split) {
            params.put("payment_name", "Yes");
            if (paidFull) params.put("paidFull", "Yes");
            else params.put("paidFull", "No");
            params.put("wallet_amount", MyApp.df.format(loggedInUser.customerDetails.wallet_amount));
        } else {
            params.put("payment_name", "");
            params.put("paidFull", "");
        }

        // Card orders send the saved card id under two keys.
        if (paymentMethod.type.equalsIgnoreCase("stripe")) {
            params.put("credit_card_choose", String.valueOf(paymentMethod.card_id));
            params.put("card_id", String.valueOf(paymentMethod.card_id));
        }
        // transactionId is set just before placeOrder from the Stripe intent id or the last
        // segment of the paypal return URL.
        if (paymentMethod.type.equalsIgnoreCase("stripe") || paymentMethod.type.equalsIgnoreCase("paypal"))
            params.put("transaction_id", transactionId);
        // Delivery orders need deliverableAddress, which isValidOrder makes sure of. The tip is
        // sent only for delivery.
        if (orderType == 1) {
            params.put("order_type", "delivery");
            params.put("delivery_id", String.valueOf(deliverableAddress.id));
            params.put("delivery_charge", String.valueOf(cartDeliveryFee));
            params.put("driver_tip", String.valueOf(cartTip));
            params.put("delivery_instruction", etDeliveryInstructions.getText().toString());
        } else if (orderType == 2) {
            params.put("order_type", "pickup");
            params.put("delivery_id", "");
            params.put("delivery_charge", "");
            params.put("delivery_instruction", "");
        }
        params.put("dont_bell", "0");
        // Not zero-padded; for example 7 March gives the year followed by "-3-7".
        params.put("delivery_date", String.format("%d-%d-%d", delivery_year, delivery_month, delivery_date));
        // ASAP orders send "Now" with the current clock time; slot orders send "Later" with the
        // raw slot time.
        if (selectedTimeSlot.equalsIgnoreCase("asap")) {
            params.put("assoonas", "Now");
            params.put("delivery_time", CommonFunctions.formatMili(System.currentTimeMillis(), "hh:mm a"));
        } else {
            params.put("assoonas", "Later");
            params.put("delivery_time", selectedTimeSlot);
        }
        params.put("tax_amount", "0");
        params.put("tax_percentage", "0");
        params.put("voucher_code", "");
        params.put("voucher_amount", "0.0");
        params.put("voucher_percentage", "0.0");
        // The percentage is sent only when offer_mode equals "percentage" exactly, since equals is
        // used here rather than the case-insensitive compare used elsewhere.
        if (voucherApplied) {
            params.put("voucher_code", appliedVoucher.voucher_code);
            params.put("voucher_amount", String.valueOf(voucherDiscount));
            params.put("voucher_percentage", appliedVoucher.offer_mode.equals("percentage") ? String.valueOf(appliedVoucher.offer_value) : "0");
        }
        params.put("offer_amount", "0");
        params.put("offer_percentage", "0");
        // offerApplied can also be true for free-item offers, which send cartOffer 0.
        if (offerApplied) {
            params.put("offer_amount", MyApp.df.format(cartOffer));
            params.put("offer_percentage", MyApp.df.format(offerPercentage));
        }

        params.put("charity_message", "");
        params.put("charity_amount", "0");
        // When charity is checked, ordertotalprice is sent without it and charity_amount carries
        // it separately; for example total 23.50 with charity 1.00 sends 22.50 and 1.00, each
        // formatted by MyApp.df.
        if (cbCharity.isChecked()) {
            params.put("charity_message", cbCharity.getText().toString());
            params.put("charity_amount", MyApp.df.format(cartCharity));
            params.put("ordertotalprice", MyApp.df.format(getCartTotal() - cartCharity));
        }
        LogUtils.e(new Gson().toJson(params));
        return params;
    }

    /**
     * Serialises the database rows plus the free "Offer" rows currently in the list, so the server
     * receives free items at price 0.
     */
    private String getCartDetails() {
        ArrayList<CartItem> basket = new ArrayList<>(cartItems);
        for(Object o : feed) if(o instanceof CartItem) if(((CartItem) o).Addon_name.equalsIgnoreCase("offer")) basket.add((CartItem) o);
        return new Gson().toJson(basket);
    }

    /**
     * Checks in order and stops at the first failure, each one showing the UI needed to fix it.
     * Phone comes first, then closed, the delivery minimum, the paypal minimum, a missing address,
     * a missing slot, the free-product count, the payment method and rewards still loading. The
     * restaurant minimum_order applies to delivery only.
     */
    private boolean isValidOrder() {
        if (Validators.isNullOrEmpty(loggedInUser.customerPhone)) {
            ToastUtils.makeSnackToast(getActivity(), "Please enter your phone number");
            openPhoneDialog();
            return false;
        } else if (orderType == 0) {
            showRestaurantIsClosed("Unfortunately, " + restaurant.restaurant_name + " is currently closed", true);
            return false;
        } else if (orderType == 1 && restaurant.minimum_order > cartSubtotal) {
            ToastUtils.makeSnackToast(getActivity(), "Minimum order value is " + myApp.getCurrencySymbol() + MyApp.df.format(restaurant.minimum_order));
            return false;
        } else if (paymentMethod != null && !Validators.isNullOrEmpty(paymentMethod.type) && paymentMethod.type.equalsIgnoreCase("paypal")
                && restaurant.paypal_minimum_order > cartSubtotal) {
            ToastUtils.makeSnackToast(getActivity(), "Paypal minimum order value is " + myApp.getCurrencySymbol() + MyApp.df.format(restaurant.paypal_minimum_order));
            return false;
        } else if (orderType == 1 && deliverableAddress == null) {
            openDeliveryAddressDialog(false);
            return false;
        } else if (Validators.isNullOrEmpty(selectedTimeSlot)) {
            if(orderType == 1) ToastUtils.makeSnackToast(getActivity(), "Please select delivery slot");
            else ToastUtils.makeSnackToast(getActivity(), "Please select collection slot");
            return false;
        }
        // When the spend threshold is met, the chosen quantities must add up to offer_qty; for
        // example offer_qty 2 with quantities 1 and 0 gives 1, so the sheet reopens.
        if (multiplePriceOfferApplied && !multiplPriceOfferApplicable && appliedPriceOffer != null) {
            int selectedCount = 0;
            for (OfferProduct product : appliedPriceOffer.getProducts()) selectedCount += product.quantity;
            if (selectedCount != appliedPriceOffer.offer_qty) {
                moveToNext = false;
                llSelectProducts.performClick();
                return false;
            }
        }
        // moveToNext is cleared before the sheet opens, so the method listener does not continue
        // to createOrder on its own.
        if (paymentMethod == null) {
            moveToNext = false;
            selectPaymentMethod();
            return false;
        } else if (isRewardsLoading) {
            ToastUtils.makeSnackToast(getActivity(),"Please wait rewards are loading");
            return false;
        }
        return true;
    }

    /**
     * Asks for a phone number before ordering. The dialog cannot be dismissed from outside, and
     * confirm requires a non-empty value. It sends a profile update carrying the current names and
     * email with the new phone.
     */
    private void openPhoneDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = inflater.inflate(R.layout.dialog_enter_phonenumber, null);
        EditText etPhoneNumber = dialogView.findViewById(R.id.etPhoneNumber);
        TextView tvConfirm = dialogView.findViewById(R.id.tvConfirm);
        tvConfirm.setOnClickListener(view -> {
            if (Validators.isNullOrEmpty(etPhoneNumber.getText().toString()))
                ToastUtils.makeSnackToast(getActivity(), "Please enter your phone number");
            else {
                User user = new User();
                user.first_name = loggedInUser.firstName;
                user.last_name = loggedInUser.lastName;
                user.email = loggedInUser.email;
                user.phone = etPhoneNumber.getText().toString();
                user.action = "MyAccount";
                user.page = "ProfileUpdate";
                user.customer_id = String.valueOf(loggedInUser.customerId);
                updateProfile(user);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Posts the profile update. On success it shows the server message and calls fetchProfile, so
     * loggedInUser gets the new phone and the next isValidOrder passes the phone check.
     */
    private void updateProfile(User user) {
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        ApiUtils.getAccount(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                if (error == null) {
                    try {
                        String message = response.getJSONObject("result").getString("message");
                        ToastUtils.makeSnackToast(getActivity(), message);
                        // If the message key is missing, a default success text is shown and the
                        // profile is not reloaded.
                        fetchProfile();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeSnackToast(getActivity(), "Phone Number updated successfully");
                    }
                } else ToastUtils.makeSnackToast(getActivity(), error);
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                if (!CommonFunctions.isConnected(getActivity())) startActivityForResult(new Intent(getActivity(), NoInternetActivity.class), Constants.CODE_NO_INTERNET);
            }
        });
    }

    /**
     * Reloads the customer from the server, saves it and re-reads loggedInUser from preferences,
     * then notifies MyApp that the profile changed.
     */
    private void fetchProfile() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        User user = new User();
        user.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        user.action = "MyAccount";
        user.page = "CustomerDetails";
        ApiUtils.getAccount(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                if (error == null) {
                    try {
                        User user = new Gson().fromJson(response.getJSONObject("result").toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(user);
                        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
                        myApp.profileChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else ToastUtils.makeSnackToast(getActivity(), error);
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
            }
        });
    }

    /**
     * Routes by method type. stripe creates a payment intent and confirms it, paypal opens
     * WebViewActivity for a result, wallet places the order only when the balance covers the
     * total, and cod places it directly. Any other type does nothing here.
     */
    private void createOrder() {
        if (paymentMethod.type.equalsIgnoreCase("stripe")) createPaymentIntent();
        else if (paymentMethod.type.equalsIgnoreCase("paypal")) {
            Intent paypalIntent = new Intent(getActivity(), WebViewActivity.class);
            paypalIntent.putExtra("res_id", String.valueOf(res_id));
            paypalIntent.putExtra("customer_id", String.valueOf(loggedInUser.customerId));
            // In split mode the wallet balance is taken off; for example total 30 with wallet 12
            // sends 18.
            if (split) paypalIntent.putExtra("amount", MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount));
            else paypalIntent.putExtra("amount", MyApp.df.format(getCartTotal()));
            startActivityForResult(paypalIntent, Constants.CODE_PAYPAL);
        } else if (paymentMethod.type.equalsIgnoreCase("wallet")) {
            // A wallet that no longer covers the total gives a message instead of an order.
            if (loggedInUser.customerDetails.wallet_amount >= getCartTotal()) placeOrder();
            else ToastUtils.makeSnackToast(getActivity(), "Insufficient credit in wallet");
        } else if (paymentMethod.type.equalsIgnoreCase("cod")) placeOrder();
    }

    /**
     * Form for the payment-intent request; the amount follows the same split rule as the paypal
     * amount.
     */
    private HashMap<String, String> generatePaymentIntentParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "createpaymentintent");
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("action", "MyAccount");
        params.put("resid", String.valueOf(res_id));
        if (split) params.put("amount", MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount));
        else params.put("amount", MyApp.df.format(getCartTotal()));
        params.put("card_id", String.valueOf(paymentMethod.card_id));
        LogUtils.e("Payment Params: ", new Gson().toJson(params));
        return params;
    }

    /**
     * Disables the place-order button to block repeat taps. The error paths here, the card-failure
     * status and PaymentResultCallback.onError enable it again. On success the intent's client
     * secret goes to performStripePayment.
     */
    private void createPaymentIntent() {
        LogUtils.e("INTENT CREATE KARO BHAI");
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            progressDialog.show();
            llPlaceOrder.setEnabled(false);
        });
        AndroidNetworking
                .post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(generatePaymentIntentParams())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        String message = myApp.checkErrorMessage(response);
                        if (message == null) {
                            try {
                                // result.paymentintent holds the client secret that confirmPayment
                                // needs.
                                String intent = response.getJSONObject("result").getString("paymentintent");
                                performStripePayment(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.makeSnackToast(getActivity(), "Something went wrong!");
                            }
                        } else {
                            LogUtils.e(":::ERROR MESSAGE:::");
                            LogUtils.e(message);
                            ToastUtils.makeSnackToast(getActivity(), message);
                            if (getActivity() != null) getActivity().runOnUiThread(() -> llPlaceOrder.setEnabled(true));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("GENERATE PAYMENT INTENT ERROR");
                        ToastUtils.makeSnackToast(getActivity(), "Something went wrong!");
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                            llPlaceOrder.setEnabled(true);
                        });
                        if (!CommonFunctions.isConnected(getActivity())) startActivityForResult(new Intent(getActivity(), NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                    }
                });
    }

    private Stripe stripe;

    /**
     * Confirms the intent with the saved stripe_token_id as the payment method. The SDK reports
     * back through onActivityResult, which hands the data to this same Stripe instance.
     */
    private void performStripePayment(String client_secret) {
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        final ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                .createWithPaymentMethodId(paymentMethod.stripe_token_id, client_secret);
        // Kept in a field so onActivityResult can reuse it; it only builds a new one when this one
        // is null.
        stripe = new Stripe(getContext(), myApp.getStripePublishKey());
        stripe.confirmPayment(this, confirmParams);
    }


    /**
     * Posts the order. On success, non-digits are stripped from order_id (for example "ORD-1042"
     * becomes "1042") and the dine-in flag is cleared before the success dialog. A server error
     * only shows its message.
     */
    private void placeOrder() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        AndroidNetworking.post(ApiEndPoints.PLACEORDER)
                .addBodyParameter(generateOrderParams())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null && progressDialog != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        String message = myApp.checkErrorMessage(response);
                        LogUtils.e(new Gson().toJson(response));
                        if (message == null) {
                            try {
                                String order_id = response.getJSONObject("result").getString("order_id").replaceAll("[^0-9]", "");
                                MyApp.isDineInOpen = false;
                                showOrderPlacedDialog(order_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.makeSnackToast(getActivity(), "You order placed successfully");
                            }
                        } else {
                            LogUtils.e(":::ERROR MESSAGE  PLACEORDER() :::");
                            LogUtils.e(message);
                            ToastUtils.makeSnackToast(getActivity(), message);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("PLACE ORDER ERROR");
                        ToastUtils.makeSnackToast(getActivity(), "Something went wrong!");
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                            llPlaceOrder.setEnabled(true);
                        });
                        if (!CommonFunctions.isConnected(getActivity())) startActivityForResult(new Intent(getActivity(), NoInternetActivity.class), Constants.CODE_NO_INTERNET);
                    }
                });
    }

    /**
     * Success dialog that cannot be dismissed from outside. When its animation ends it clears the
     * saved restaurant and the cart and moves to order tracking.
     */
    private void showOrderPlacedDialog(String order_id) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_order_placed, null);

        LottieAnimationView animationView = dialogView.findViewById(R.id.animation_view);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs on the looper of the thread ending the animation, the UI thread here, 10 ms
                // after the end.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        // The saved restaurant and the cart table are cleared on a background
                        // thread, since database access is not done on the UI thread here.
                        new Thread(() -> {
                            myApp.getMyPreferences().deleteOrderRestaurant();
                            myApp.getAppDatabase().cartDao().nukeTable();
                            CommonFunctions.notifyCartCount(getContext());
                        }).start();
                        startActivity(new Intent(getActivity(), TransportActivity.class)
                                .putExtra("destination", "trackOrder")
                                .putExtra("order_id", order_id)
                                .putExtra("hideToolbar", true));
                        // Finishing the activity keeps back navigation from returning to a
                        // checkout whose cart is now empty.
                        if (getActivity() != null) getActivity().finish();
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
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Reloads the user for the current wallet balance, then updates the payment row on the UI
     * thread. Wallet or credit turns on split mode; if the balance falls short, the method is
     * cleared and the split row shows the remainder. Other methods are shown as they are, and
     * split stays as it was, which is how a second method pays the remainder.
     */
    private void validatePaymentMethod() {
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            if (paymentMethod != null) {
                if (paymentMethod.type.equalsIgnoreCase("wallet") || paymentMethod.type.equalsIgnoreCase("credit")) {
                    split = true;
                    // Example: total 30 with wallet 12 shows "Credit (12)" and "To pay remaining
                    // 18", and asks for another method.
                    if (loggedInUser.customerDetails.wallet_amount < getCartTotal()) {
                        paymentMethod = null;
                        paidFull = false;
                        llSplitWalletMethod.setVisibility(View.VISIBLE);
                        tvOrderTotal.setText(String.format("Total: %s%s", currency, MyApp.df.format(getCartTotal())));
                        tvSplitWalletInfo.setText(String.format("To pay remaining %s%s, Please select another payment method", currency, MyApp.df.format((getCartTotal() - loggedInUser.customerDetails.wallet_amount))));
                        tvWalletSplitName.setText(String.format("Credit (%s%s)", currency, MyApp.df.format(loggedInUser.customerDetails.wallet_amount)));
                        displaySelectPaymentMethod();
                    } else {
                        paidFull = true;
                        llSplitWalletMethod.setVisibility(View.GONE);
                    }
                    // Only when the wallet covers everything is the wallet method itself shown as
                    // the selection.
                    if (paidFull) {
                        tvPaymentMethodName.setText(paymentMethod.title);
                        int ico = myApp.paymentMethodLogo(paymentMethod);
                        if (ico != -1) {
                            ivPaymentMethod.setImageResource(ico);
                            ivPaymentMethod.setVisibility(View.VISIBLE);
                        } else ivPaymentMethod.setVisibility(View.GONE);
                    }
                } else {
                    tvPaymentMethodName.setText(paymentMethod.title);
                    int ico = myApp.paymentMethodLogo(paymentMethod);
                    if (ico != -1) {
                        ivPaymentMethod.setImageResource(ico);
                        ivPaymentMethod.setVisibility(View.VISIBLE);
                    } else ivPaymentMethod.setVisibility(View.GONE);
                }
            } else {
                // With no method, the split row is hidden and the select hint shown.
                llSplitWalletMethod.setVisibility(View.GONE);
                displaySelectPaymentMethod();
            }
        });
    }

    /**
     * Computed from the current fields on each call. Example for collection: subtotal 20, service
     * 1, discount 2, charity 1 gives 20.
     */
    private float getCartTotal() {
        if (orderType == 1) return cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount + cartCharity;
        else return cartSubtotal + cartServiceFee - cartDiscount + cartCharity;
    }

    /**
     * Routes results by request code: paypal to its handler, no-internet to a reload, refresh only
     * logs. Any other code with data goes to the Stripe SDK's onPaymentResult, which reports
     * through PaymentResultCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.CODE_PAYPAL) {
            LogUtils.e("PAYPAL RETURN");
            managePaypalRespone(data);
        } else if (requestCode == Constants.CODE_REFRESH) LogUtils.e("REFRESH");
        else if(requestCode == Constants.CODE_NO_INTERNET) fetchData();
        else if (data != null) {
            // A Stripe instance is created if the fragment was rebuilt and lost the one from
            // performStripePayment.
            if (stripe == null) stripe = new Stripe(getContext(), myApp.getStripePublishKey());
            stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
        }
    }

    /**
     * WebViewActivity returns a URL and a success flag. On success the last path segment becomes
     * the transaction id and the order is placed; a URL ending in "/abc" would give "abc". Null
     * data means the flow was left without a result.
     */
    private void managePaypalRespone(Intent data) {
        if (data != null) {
            Uri url = Uri.parse(data.getStringExtra("url"));
            if (data.getBooleanExtra("success", false)) {
                LogUtils.e("LAST::", url.getLastPathSegment());
                ToastUtils.makeSnackToast(getActivity(), "Payment successful");
                transactionId = url.getLastPathSegment();
                placeOrder();
            } else {
                LogUtils.e(url.toString());
                ToastUtils.makeSnackToast(getActivity(), "Payment failed");
            }
        } else {
            LogUtils.e("DATA NULL");
            ToastUtils.makeSnackToast(getActivity(), "Payment cancelled");
        }
    }

    /**
     * Set from the paypal URL or the Stripe intent id just before placeOrder, and sent as
     * transaction_id.
     */
    private String transactionId;

    /**
     * A succeeded intent places the order with its id. RequiresPaymentMethod means the card
     * failed, so the dialog is closed and the button enabled again. Other statuses cause no change
     * here.
     */
    private void managePaymentResponse(@NonNull PaymentIntent paymentIntent) {
        StripeIntent.Status status = paymentIntent.getStatus();
        if (status == StripeIntent.Status.Succeeded) {
            ToastUtils.makeSnackToast(getActivity(), "Payment successful");
            transactionId = paymentIntent.getId();
            placeOrder();
        } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
            if (getActivity() != null && !getActivity().isFinishing()) progressDialog.dismiss();
            ToastUtils.makeSnackToast(getActivity(), "Card authentication failed, Please retry");
            llPlaceOrder.setEnabled(true);
        }
    }

    /**
     * Picks at most one restaurant offer, in this priority: multiple price offers, then day
     * offers, day product offers, day price offers, dated percentage offers, product offers and
     * price offers. The first one that applies returns. Free items go to freeItems, which the
     * caller appends to the list, and money offers set cartOffer.
     */
    private void applyOffers() {
        cartOffer = 0;
        if (offerApplied) removeFreeItem();
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");//Gives string name of current Day i.e Monday
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");//Gives string date of current Date
        // Matched against offer day strings without regard to case; the day name comes from the
        // default locale.
        String calendarDay = dayFormat.format(new Date());
        Date todayDate;
        try {
            // Formatting and then parsing trims today to midnight, so date ranges compare whole
            // days.
            todayDate = dateFormat.parse(dateFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
            todayDate = null;
        }
        // The text is reset here and only the branches below change it; any applying multiple
        // price offer returns before the later offer types.
        if(restaurant.multiple_price_offer != null && restaurant.multiple_price_offer.size() > 0) {
            multiplePriceOfferApplied = false;
            tvSelectProducts.setText("Claim your free product(s)");
            for(MultiplePriceOffer i : restaurant.multiple_price_offer) {
                boolean is_applicable = false;
                if (orderType == 1 && i.delivery_type.equalsIgnoreCase("1")) is_applicable = true;
                if (orderType == 2 && i.pickup_type.equalsIgnoreCase("1")) is_applicable = true;
                // The subtotal must be strictly above purchase_price; for example at 20 exactly
                // with purchase_price 20 the row shows "Spend ... to claim" and is disabled.
                if (is_applicable && cartSubtotal > i.purchase_price) {
                    offerApplied = true;
                    multiplePriceOfferApplied = true;
                    multiplPriceOfferApplicable = false;
                    // The same offer is kept so the user's checked products survive a recompute; a
                    // different id replaces it.
                    if (appliedPriceOffer == null) appliedPriceOffer = i;
                    else if (!appliedPriceOffer.id.equalsIgnoreCase(i.id)) appliedPriceOffer = i;
                    ivSelectProducts.setVisibility(View.VISIBLE);
                    llSelectProducts.setVisibility(View.VISIBLE);
                    tvSelectProducts.setText("Claim free product(s)");
                    llSelectProducts.setEnabled(true);
                    offerAmount = 0;
                    offerPercentage = 0;
                    cartOffer = 0;
                    // Rebuilds the free rows from the products already checked, so picks made
                    // earlier reappear after each recalculation.
                    for(OfferProduct product : appliedPriceOffer.getProducts()) {
                        if(product.checked) {
                            if (product.quantity > 0) {
                                CartItem offerCartItem = new CartItem();
                                offerCartItem.Menu_price = 0;
                                offerCartItem.menu_id = 0;
                                offerCartItem.id = 0;
                                offerCartItem.menu_name = product.name;
                                offerCartItem.menu_size = "";
                                offerCartItem.res_id = res_id;
                                offerCartItem.menu_type = "";
                                offerCartItem.quantity = product.quantity;
                                offerCartItem.Addon_name = "Offer";
                                offerCartItem.Addon_price = 0;
                                offerCartItem.Total = 0;
                                freeItems.add(offerCartItem);
                                tvSelectProducts.setText("Free product(s) selected, Click to view/change");
                            }
                        }
                    }
                    // Returns before day offers, so a claimable multiple price offer replaces
                    // every other offer.
                    return;
                } else {
                    // The offer fits the order type but the spend threshold is not met, so the row
                    // only shows how much to spend and blocks selection.
                    if (is_applicable) {
                        offerApplied = true;
                        multiplePriceOfferApplied = true;
                        multiplPriceOfferApplicable = true;
                        moveToNext = false;
                        llSelectProducts.setVisibility(View.VISIBLE);
                        ivSelectProducts.setVisibility(View.INVISIBLE);
                        tvSelectProducts.setText(String.format("Spend %s%s to claim free product(s)", myApp.getCurrencySymbol(), MyApp.df.format(i.purchase_price)));
                        llSelectProducts.setEnabled(false);
                        return;
                    }
                }
            }
        }
        // No multiple price offer fits, so its row is hidden and isValidOrder skips the
        // product-count check.
        multiplePriceOfferApplied = false;
        appliedPriceOffer = null;
        llSelectProducts.setVisibility(View.GONE);
        llSelectProducts.setEnabled(false);
        // Only entries for today that are active are considered, and the loop stops at the first
        // entry failing that, as do the day product and day price loops below.
        if (restaurant.Dayoffer != null) {
            for (DayOffer day : restaurant.Dayoffer) {
                //Day offers are only looked at until one is not for today or is inactive
                if (!calendarDay.equalsIgnoreCase(day.day) || day.status == 0) break;
                boolean is_applicable = false;
                StringBuilder o = new StringBuilder();
                o.append("Earn ");
                // day_offer_type "1" means a percentage of the subtotal, anything else a flat
                // amount; for example 10 on subtotal 30 gives cartOffer 3.
                if (day.day_offer_type.equalsIgnoreCase("1")) {
                    o.append(day.offer_amount);
                    o.append("%");
                } else {
                    o.append("Flat ");
                    o.append(myApp.getCurrencySymbol());
                    o.append(day.offer_amount);
                }
                o.append(" OFF on your next purchase");

                // Day offers need the subtotal to reach purchase_price, at or above it, and the
                // order type enabled.
                if (cartSubtotal >= day.purchase_price) {
                    if (orderType == 1) if (day.delivery_type == 1) is_applicable = true;
                    if (orderType == 2) if (day.pickup_type == 1) is_applicable = true;
                }
                if (is_applicable) {
                    offerApplied = true;
                    if (day.day_offer_type.equalsIgnoreCase("1")) {
                        cartOffer = cartSubtotal * (day.offer_amount / 100F);
                        offerPercentage = day.offer_amount;
                    } else {
                        cartOffer = day.offer_amount;
                        offerAmount = day.offer_amount;
                    }
                    return;
                }
            }
        }
        // Day product offers give free items when the cart already holds the required menu item in
        // enough quantity, for example 2 of item A for 1 free item B.
        if (restaurant.DayProductoffer != null) {
            for (DayProductOffer day : restaurant.DayProductoffer) {
                if (!calendarDay.equalsIgnoreCase(day.day_product) || day.status == 0) break;
                boolean is_applicable = false;
                StringBuilder order = new StringBuilder();
                StringBuilder offer = new StringBuilder();
                order.append("Get ")
                        .append(day.offer_qty)
                        .append(" FREE ")
                        .append(findMenuItemById(day.offer_id).menu_name);
                offer.append("Offer applicable on minimum purchase of ")
                        .append(day.product_qty)
                        .append(" ")
                        .append(findMenuItemById(day.menu_id).menu_name);
                MenuItem item = findMenuItemById(day.offer_id);
                CartItem dayProductCartItem = findCartItemByMenuId(day.menu_id); //If Items are already presents in cart with required quantity
                if (dayProductCartItem != null && dayProductCartItem.quantity >= day.product_qty) {
                    if (orderType == 1)
                        if (day.delivery_type == 1) is_applicable = true;
                    if (orderType == 2)
                        if (day.pickup_type == 1) is_applicable = true;
                }
                if (is_applicable) {
                    // The free row uses the offered item's first variant. If that item is missing
                    // from the menu no row is added, but the method still returns, so later offers
                    // are not tried.
                    if (item != null && item.menu_details != null && item.menu_details.size() > 0) {
                        Variant itemVariant = item.menu_details.get(0);
                        CartItem offerCartItem = new CartItem();
                        offerCartItem.Menu_price = 0;
                        offerCartItem.menu_id = itemVariant.menu_id;
                        offerCartItem.id = itemVariant.id;
                        offerCartItem.menu_name = item.menu_name;
                        offerCartItem.menu_size = item.menu_name.equalsIgnoreCase(itemVariant.sub_name) ? "" : itemVariant.sub_name;
                        offerCartItem.res_id = item.restaurant_id;
                        offerCartItem.menu_type = item.menu_type;
                        offerCartItem.quantity = day.offer_qty;
                        offerCartItem.Addon_name = "Offer";
                        offerCartItem.Addon_price = 0;
                        offerCartItem.Total = 0;
                        freeItems.add(offerCartItem);
                        offerApplied = true;
                        offerAmount = 0;
                        offerPercentage = 0;
                        cartOffer = 0;
                    }
                    return;
                }
            }
        }
        // Day price offers give free items once the subtotal reaches purchase_price on the day.
        if (restaurant.DayPriceoffer != null) {
            for (DayPriceOffer day : restaurant.DayPriceoffer) {
                if (!calendarDay.equalsIgnoreCase(day.day) || day.status == 0) break;
                boolean is_applicable = false;
                StringBuilder order = new StringBuilder();
                StringBuilder offer = new StringBuilder();
                order.append("Get ")
                        .append(day.offer_qty)
                        .append(" FREE ")
                        .append(findMenuItemById(day.offer_id).menu_name);
                offer.append("Offer applicable on minimum purchase of ")
                        .append(myApp.getCurrencySymbol())
                        .append(MyApp.df.format(day.purchase_price));
                MenuItem item = findMenuItemById(day.offer_id);
                // Uses at-or-above, unlike the strict above used by multiple price offers.
                if (cartSubtotal >= day.purchase_price) {
                    if (orderType == 1) if (day.delivery_type == 1) is_applicable = true;
                    if (orderType == 2) if (day.pickup_type == 1) is_applicable = true;
                }
                if (is_applicable) {
                    if (item != null && item.menu_details != null && item.menu_details.size() > 0) {
                        Variant itemVariant = item.menu_details.get(0);
                        CartItem offerCartItem = new CartItem();
                        offerCartItem.Menu_price = 0;
                        offerCartItem.menu_id = itemVariant.menu_id;
                        offerCartItem.id = itemVariant.id;
                        offerCartItem.menu_name = item.menu_name;
                        offerCartItem.menu_size = itemVariant.sub_name;
                        offerCartItem.res_id = item.restaurant_id;
                        offerCartItem.menu_type = item.menu_type;
                        offerCartItem.quantity = day.offer_qty;
                        offerCartItem.Addon_name = "Offer";
                        offerCartItem.Addon_price = 0;
                        offerCartItem.Total = 0;
                        freeItems.add(offerCartItem);
                        offerApplied = true;
                        offerAmount = 0;
                        offerPercentage = 0;
                        cartOffer = 0;
                    }
                    return;
                }
            }
        }
        // Dated percentage offers. An entry dated past its end or before its start stops the loop.
        // A ParseException skips the date check and still evaluates the entry.
        if (restaurant.offers != null) {
            for (Offer offer : restaurant.offers) {
                Date offerFromDate;
                Date offerToDate;
                try {
                    offerFromDate = dateFormat.parse(offer.offer_from);
                    offerToDate = dateFormat.parse(offer.offer_to);
                    if (todayDate.after(offerToDate)) break;
                    if (todayDate.before(offerFromDate)) break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                StringBuilder order = new StringBuilder();
                StringBuilder o = new StringBuilder();
                boolean is_applicable = false;
                // Users whose first_user is "yes" get free_percentage once the subtotal reaches
                // free_price; for example 20 percent at 50 gives 10.
                if (offer.first_user.equalsIgnoreCase("y") && loggedInUser.first_user != null && loggedInUser.first_user.equalsIgnoreCase("yes")) {
                    order.append("Get ");
                    order.append(MyApp.df.format(offer.free_percentage));
                    order.append("%");
                    order.append(" OFF ");
                    order.append(" on your next purchase");
                    o.append("Offer applicable on minimum purchase of ");
                    o.append(myApp.getCurrencySymbol());
                    o.append(MyApp.df.format(offer.free_price));
                    if (cartSubtotal >= offer.free_price) {
                        if (orderType == 1) if (offer.delivery_type == 1) is_applicable = true;
                        if (orderType == 2) if (offer.pickup_type == 1) is_applicable = true;
                    }
                    if (is_applicable) {
                        cartOffer = cartSubtotal * (offer.free_percentage / 100F);
                        offerPercentage = offer.free_percentage;
                        offerAmount = 0;
                        offerApplied = true;
                        return;
                    }
                }
                // If the first-user rate did not apply, the normal rate is tried; for example
                // normal_percentage 15 at subtotal 40 gives 6.
                if (!is_applicable && offer.normal.equalsIgnoreCase("y")) {
                    order.append("Get ");
                    order.append(MyApp.df.format(offer.normal_percentage));
                    order.append("%");
                    order.append(" OFF ");
                    order.append(" on your next purchase");
                    o.append("Offer applicable on minimum purchase of ");
                    o.append(myApp.getCurrencySymbol());
                    o.append(MyApp.df.format(offer.normal_price));
                    if (cartSubtotal >= offer.normal_price) {
                        if (orderType == 1) if (offer.delivery_type == 1) is_applicable = true;
                        if (orderType == 2) if (offer.pickup_type == 1) is_applicable = true;
                    }
                    if (is_applicable) {
                        offerApplied = true;
                        cartOffer = cartSubtotal * (offer.normal_percentage / 100F);
                        offerPercentage = offer.free_percentage;
                        offerAmount = 0;
                        return;
                    }
                }
            }
        }
        // Product offers need enough quantity of a menu item in the cart, and a date-range or
        // status miss stops the loop.
        if (restaurant.productoffer != null) {
            for (ProductOffer offer : restaurant.productoffer) {
                Date offerFromDate;
                Date offerToDate;
                try {
                    offerFromDate = dateFormat.parse(offer.offer_from);
                    offerToDate = dateFormat.parse(offer.offer_to);
                    if (todayDate.after(offerToDate)) break;
                    if (todayDate.before(offerFromDate)) break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (offer.status == 0) break;
                boolean is_applicable = false;
                StringBuilder order = new StringBuilder();
                StringBuilder o = new StringBuilder();
                order.append("Get ")
                        .append(offer.offer_qty)
                        .append(" FREE ")
                        .append(findMenuItemById(offer.offer_id).menu_name);
                o.append("Offer applicable on minimum purchase of ")
                        .append(offer.product_qty)
                        .append(" ")
                        .append(findMenuItemById(offer.menu_id).menu_name);
                MenuItem item = findMenuItemById(offer.offer_id);
                // Matches the cart row by menu_id through findCartItemByMenuId.
                CartItem cartItem = findCartItemByMenuId(offer.menu_id);
                if (cartItem != null) {
                    if (cartItem.quantity >= offer.product_qty) {
                        if (orderType == 1)
                            if (offer.delivery_type == 1) is_applicable = true;
                        if (orderType == 2)
                            if (offer.pickup_type == 1) is_applicable = true;
                    }
                }
                if (is_applicable) {
                    if (item != null && item.menu_details != null && item.menu_details.size() > 0) {
                        Variant itemVariant = item.menu_details.get(0);
                        CartItem offerCartItem = new CartItem();
                        offerCartItem.Menu_price = 0;
                        offerCartItem.menu_id = itemVariant.menu_id;
                        offerCartItem.id = itemVariant.id;
                        offerCartItem.menu_name = item.menu_name;
                        offerCartItem.menu_size = itemVariant.sub_name;
                        offerCartItem.res_id = item.restaurant_id;
                        offerCartItem.menu_type = item.menu_type;
                        offerCartItem.quantity = offer.offer_qty;
                        offerCartItem.Addon_name = "Offer";
                        offerCartItem.Addon_price = 0;
                        offerCartItem.Total = 0;
                        // This branch adds the free row straight to the list rather than to
                        // freeItems; removeFreeItem still strips it by the "Offer" tag.
                        feed.add(offerCartItem);
                        offerAmount = 0;
                        offerPercentage = 0;
                        cartOffer = 0;
                        offerApplied = true;
                    }
                    // Returns even when the free item could not be built, so the price offers
                    // below are not tried.
                    return;
                }
            }
        }
        // Price offers give free items for reaching purchase_price. Here an entry out of date
        // range or inactive ends applyOffers itself, not just the loop.
        if (restaurant.priceoffer != null) {
            for (PriceOffer offer : restaurant.priceoffer) {
                Date offerFromDate;
                Date offerToDate;
                try {
                    offerFromDate = dateFormat.parse(offer.offer_from);
                    offerToDate = dateFormat.parse(offer.offer_to);
                    if (todayDate.after(offerToDate)) return;
                    if (todayDate.before(offerFromDate)) return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (offer.status == 0) return;
                boolean is_applicable = false;
                StringBuilder order = new StringBuilder();
                StringBuilder o = new StringBuilder();
                order.append("Get ")
                        .append(offer.offer_qty)
                        .append(" FREE ")
                        .append(findMenuItemById(offer.offer_id).menu_name);
                o.append("Offer applicable on minimum purchase of ")
                        .append(myApp.getCurrencySymbol())
                        .append(MyApp.df.format(offer.purchase_price));
                MenuItem item = findMenuItemById(offer.offer_id);
                if (cartSubtotal >= offer.purchase_price) {
                    if (orderType == 1) if (offer.delivery_type == 1) is_applicable = true;
                    if (orderType == 2) if (offer.pickup_type == 1) is_applicable = true;
                }
                if (is_applicable) {
                    if (item != null && item.menu_details != null && item.menu_details.size() > 0) {
                        Variant itemVariant = item.menu_details.get(0);
                        CartItem offerCartItem = new CartItem();
                        offerCartItem.Menu_price = 0;
                        offerCartItem.menu_id = itemVariant.menu_id;
                        offerCartItem.id = itemVariant.id;
                        offerCartItem.menu_name = item.menu_name;
                        offerCartItem.menu_size = itemVariant.sub_name;
                        offerCartItem.res_id = item.restaurant_id;
                        offerCartItem.menu_type = item.menu_type;
                        offerCartItem.quantity = offer.offer_qty;
                        offerCartItem.Addon_name = "Offer";
                        offerCartItem.Addon_price = 0;
                        offerCartItem.Total = 0;
                        freeItems.add(offerCartItem);
                        offerAmount = 0;
                        offerPercentage = 0;
                        cartOffer = 0;
                        offerApplied = true;
                    }
                    return;
                }
            }
        }
    }
    /**
     * Empties freeItems and removes every "Offer" row from the list, then clears offerApplied.
     * Database rows are left alone, because only zero-priced free rows carry that add-on name.
     */
    private void removeFreeItem() {
        freeItems.clear(); //Clear Free Items before Re calculations
        // iterator.remove deletes while looping without a ConcurrentModificationException.
        Iterator<Object> iterator = feed.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (o instanceof CartItem) { //It is offer Free Item
                if (((CartItem) o).Addon_name.equalsIgnoreCase("offer")) iterator.remove();
            }
        }
        offerApplied = false;
    }

    /**
     * Removes the suggestion Header and every MenuItem from the list, leaving only CartItem rows,
     * ready for showSuggestions to add a fresh set.
     */
    private void removeSuggestedMenuItems() {
        suggestedMenuItems.clear(); //Clear Suggested Items before Re calculations
        Iterator<Object> iterator = feed.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (o instanceof Header) iterator.remove(); //It is Header So Also Remove
            if (o instanceof MenuItem) iterator.remove(); //It is Suggested MenuItem
        }
    }

    /**
     * Returns null for the -1 id. Otherwise it builds a probe with only the id and looks it up
     * with indexOf, which compares with MenuItem's equals. Callers that read menu_name from the
     * result throw NullPointerException when nothing matches.
     */
    private MenuItem findMenuItemById(int menuItemId) {
        if (menuItemId == -1) return null;
        else {
            MenuItem item = new MenuItem();
            item.id = menuItemId;
            int index = restaurant.restaurant_menus.indexOf(item);
            if (index != -1) return restaurant.restaurant_menus.get(index);
            return null;
        }
    }

    /**
     * Same probe approach on the database rows: indexOf uses CartItem's equals, so the match
     * depends on how that class compares a probe carrying only menu_id.
     */
    private CartItem findCartItemByMenuId(int menuId) {
        if (menuId == -1) return null;
        else {
            CartItem item = new CartItem();
            item.menu_id = menuId;
            int index = cartItems.indexOf(item);
            if (index != -1) return cartItems.get(index);
            return null;
        }
    }

    /**
     * After the item detail sheet closes, the list is reloaded from the database and the summary
     * refreshed, since the sheet may have added rows.
     */
    private DialogDismissListener addItemCartDialogListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object dismissed) {
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                updateCartAdapterAndAmount();
                fetchCartSummary();
            });
        }
    };

    /**
     * A chosen address becomes both the deliverable and the default address, and updateAddress
     * then recomputes totals with its delivery charge.
     */
    private DialogDismissListener deliverableAddressSelectListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object dismissed) {
            if (dismissed instanceof Address) {
                deliverableAddress = (Address) dismissed;
                defaultAddress = deliverableAddress;
                updateAddress();
            }
        }
    };

    @Override
    public void onResume() {
        if (mapFragment != null) mapFragment.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapFragment != null) mapFragment.onPause();
        // The progress dialog is closed whenever the screen pauses, stops or is destroyed, so it
        // is not left over the next screen. The map fragment's matching callback is called too
        // when it exists.
        if (progressDialog != null) progressDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapFragment != null) mapFragment.onStop();
        if (progressDialog != null) progressDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mapFragment != null) mapFragment.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Handle the result of stripe.confirmPayment
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        /**
         * A weak reference lets the fragment be collected if it goes away before Stripe reports
         * back, and each callback returns early when that has happened.
         */
        @NonNull
        private final WeakReference<CartCheckoutFragment> fragmentRef;

        /**
         * Created in onActivityResult; showing the progress dialog here covers the wait until
         * Stripe reports the result.
         */
        PaymentResultCallback(@NonNull CartCheckoutFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) fragment.progressDialog.show();
        }
        /**
         * Passes the confirmed intent to managePaymentResponse, which places the order or enables
         * the button again based on its status.
         */
        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            CartCheckoutFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            PaymentIntent paymentIntent = result.getIntent();
            fragment.managePaymentResponse(paymentIntent);
        }
        /**
         * A failed request closes the dialog if the activity is still live, shows a message and
         * enables the place-order button so the user can retry.
         */
        @Override
        public void onError(@NonNull Exception e) {
            CartCheckoutFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) fragment.progressDialog.dismiss();
            ToastUtils.makeSnackToast(fragment.getActivity(), "Payment request failed");
            fragment.llPlaceOrder.setEnabled(true);
        }
    }
}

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
import com.alrovik.activity.TransportActivity;
import com.alrovik.activity.WebViewActivity;
import com.alrovik.adapters.CartBasketItemsAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.interfaces.MoneyTextWatcher;
import com.alrovik.models.CartSummary;
import com.alrovik.models.DayOffer;
import com.alrovik.models.DayPriceOffer;
import com.alrovik.models.DayProductOffer;
import com.alrovik.models.DineinCartItem;
import com.alrovik.models.Header;
import com.alrovik.models.MenuItem;
import com.alrovik.models.MultiplePriceOffer;
import com.alrovik.models.Offer;
import com.alrovik.models.OfferProduct;
import com.alrovik.models.OfferSimplify;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.PriceOffer;
import com.alrovik.models.ProductOffer;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantPaymentMethod;
import com.alrovik.models.User;
import com.alrovik.models.Variant;
import com.alrovik.models.Voucher;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * myApp and progressDialog are used throughout but not declared here, so they come from
 * BaseFragment; the progress dialog is shown around every network call and Stripe confirmation and
 * is dismissed again in onPause, onStop and onDestroy.
 */
public class DineinCartCheckoutFragment extends BaseFragment {
    /**
     * Returns a fragment with no arguments attached; the caller must still set a bundle holding
     * "qr_code", "guests" and "table_number", because onCreateView reads all three through
     * getArguments() without a null check.
     */
    public static DineinCartCheckoutFragment getInstance() {
        DineinCartCheckoutFragment checkoutFragment = new DineinCartCheckoutFragment();
        return checkoutFragment;
    }

    /**
     * Captured once when the instance is built; null means nobody is signed in, and loadOrSignIn
     * turns that into a redirect. Later methods such as applyPromocode, cartCalculations and
     * generateOrderParams dereference it, so they are only reached after that check.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();

    private Restaurant restaurant;
    private LinearLayout llLoading, llData;
    private RelativeLayout rlNoData;
    private TextView tvVoucherList, tvAddressUsername, tvTableNumber, tvNumberOfGuests, tvSelectProducts;
    private LinearLayout llSelectProducts, llTip, llPromocode, llCharity, llPaymentMethod, llWalletSplit, llServiceCharge, llPlaceOrder;
    private RadioButton rbNo, rb1, rb2, rbEdit, rbCustom;
    private ImageView ivRestaurantLogo, ivSelectProducts, ivCloseSplit, ivPaymentMethod, ivBackArrow;
    private TextView tvEditOrder, tvWalletSplitName, tvWalletSplitInfo, tvPaymentMethodName, tvOrderTotal;
    private TextView tvDiscount, tvSubTotal, tvServicesFee, tvTotal, tvCharityAmount;
    private EditText etOrderInstruction, etPromocode;
    private Button btnPromoApply;
    private CheckBox cbCharity;
    private RecyclerView rvCartItems;
    private RadioGroup rgGratuity;
    private ProgressBar pbLoading;
    private CartBasketItemsAdapter cartBasketItemsAdapter;

    /**
     * Mixed list backing the adapter and shared with it by reference: stored cart rows,
     * zero-priced free rows whose Addon_name is "Offer", then a Header followed by suggested
     * MenuItem entries. It is changed both on worker threads and on the UI thread.
     */
    private ArrayList<Object> feed = new ArrayList<>();
    /**
     * Snapshot of the cart table, refilled by setUpAdapters; findDineInItemByMenuId searches it
     * for offer thresholds and getCartDetails sends it with the order.
     */
    private ArrayList<DineinCartItem> cartItems = new ArrayList<>();
    /**
     * Zero-priced rows built by applyOffers or by the free-product picker; removeFreeItem clears
     * this list and also strips rows marked "offer" out of feed.
     */
    private ArrayList<DineinCartItem> freeItems = new ArrayList<>();
    private ArrayList<MenuItem> suggestedMenuItems = new ArrayList<>();
    private ArrayList<OfferSimplify> offers = new ArrayList<>();

    private String currency = myApp.getCurrencySymbol();
    private CartSummary cartSummary;
    private Voucher appliedVoucher;
    /**
     * Money values in the restaurant currency, shared by cartCalculations, getCartTotal and
     * generateOrderParams. cartDiscount is voucherDiscount plus cartOffer, and the total is
     * subtotal plus service fee plus gratuity minus discount plus charity.
     */
    private float cartSubtotal = 0, cartServiceFee = 0, cartDeliveryFee = 0, cartDiscount = 0, cartTotal = 0, cartGratuity = 0, cartCharity = 0, voucherDiscount, cartOffer = 0;
    /**
     * voucherApplied is true only after validateVoucher accepted appliedVoucher against the
     * current subtotal; while it holds, cartCalculations skips the automatic offers entirely, so a
     * voucher and an offer never stack.
     */
    private boolean voucherApplied = false, multiplPriceOfferApplicable;
    /**
     * split becomes true when a wallet or credit method is validated and is set back to false only
     * by the close button on the split banner; paidFull is false when the wallet balance is below
     * the total, so the remainder must be paid by another method.
     */
    boolean paidFull = true;
    boolean split = false;
    private PaymentMethod paymentMethod;
    /**
     * Filled from the Stripe payment intent id or from the last path segment of the PayPal return
     * URL, just before placeOrder sends it as transaction_id.
     */
    private String transactionId;
    private Stripe stripe;
    private String qrCode;
    private int totalGuests;
    private String tableNumber;
    private boolean offerApplied = false;
    private boolean multiplePriceOfferApplied = false;
    /**
     * The multiple price offer currently reached; its products carry the checked flags and
     * quantities that the free-product sheet edits and that applyOffers turns back into free rows
     * on each recalculation.
     */
    private MultiplePriceOffer appliedPriceOffer;
    /**
     * offerPercentage is sent as offer_percentage when an offer applies; both are zeroed whenever
     * free items rather than a price cut are granted.
     */
    private float offerAmount, offerPercentage;
    /**
     * Checked by paymentMethodSelectListener after a method is picked: when true it validates and
     * creates the order straight away, and it is reset to false afterwards.
     */
    private boolean moveToNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        qrCode = getArguments().getString("qr_code");
        totalGuests = getArguments().getInt("guests");
        tableNumber = getArguments().getString("table_number");

        return inflater.inflate(R.layout.fragment_dine_in_checkout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // updateViews needs the arguments read in onCreateView; loading starts last so the views
        // and listeners it writes to are already in place.
        updateViews();
        setListeners();
        loadOrSignIn();
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        llLoading = v.findViewById(R.id.llLoading);
        llData = v.findViewById(R.id.llData);
        rlNoData = v.findViewById(R.id.llNoData);
        tvVoucherList = v.findViewById(R.id.tvVoucherLists);
        tvAddressUsername = v.findViewById(R.id.tvAddressUsername);
        tvTableNumber = v.findViewById(R.id.tvTableNumber);
        tvNumberOfGuests = v.findViewById(R.id.tvNumberOfGuests);
        ivRestaurantLogo = v.findViewById(R.id.ivRestaurantLogo);
        tvSelectProducts = v.findViewById(R.id.tvSelectProducts);
        llSelectProducts = v.findViewById(R.id.llSelectProducts);
        // The free-product row starts hidden and disabled; applyOffers shows it only when a
        // dine-in multiple price offer exists.
        llSelectProducts.setEnabled(false);
        llSelectProducts.setVisibility(View.GONE);
        ivSelectProducts = v.findViewById(R.id.ivSelectProducts);
        llTip = v.findViewById(R.id.llTip);
        rgGratuity = v.findViewById(R.id.rgTip);
        rbNo = v.findViewById(R.id.rbNo);
        rb1 = v.findViewById(R.id.rb1);
        rb2 = v.findViewById(R.id.rb2);
        rbEdit = v.findViewById(R.id.rbEdit);
        rbCustom = v.findViewById(R.id.rbCustom);
        rvCartItems = v.findViewById(R.id.rvCartItems);
        rvCartItems.setNestedScrollingEnabled(false);
        rvCartItems.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        llPromocode = v.findViewById(R.id.llPromocode);
        etPromocode = v.findViewById(R.id.etPromocode);
        btnPromoApply = v.findViewById(R.id.btnPromoApply);
        llCharity = v.findViewById(R.id.llCharity);
        cbCharity = v.findViewById(R.id.cbCharity);
        tvCharityAmount = v.findViewById(R.id.tvCharityAmount);
        tvSubTotal = v.findViewById(R.id.tvSubtotal);
        tvServicesFee = v.findViewById(R.id.tvServiceFee);
        tvTotal = v.findViewById(R.id.tvTotal);
        tvDiscount = v.findViewById(R.id.tvDiscount);
        llServiceCharge = v.findViewById(R.id.ll_ServiceCharge);
        tvWalletSplitName = v.findViewById(R.id.tvWalletSplitName);
        tvWalletSplitInfo = v.findViewById(R.id.tvWalletSplitInfo);
        llWalletSplit = v.findViewById(R.id.llWalletSplit);
        ivCloseSplit = v.findViewById(R.id.ivCloseSplit);
        llPaymentMethod = v.findViewById(R.id.llPaymentMethod);
        ivPaymentMethod = v.findViewById(R.id.ivPaymentMethod);
        tvPaymentMethodName = v.findViewById(R.id.tvPaymentMethodName);
        etOrderInstruction = v.findViewById(R.id.etOrderInstruction);
        tvEditOrder = v.findViewById(R.id.tvEditOrder);
        llPlaceOrder = v.findViewById(R.id.llPlaceOrder);
        tvOrderTotal = v.findViewById(R.id.tvOrderTotal);

        // The adapter holds feed itself, so notifying it shows whatever feed currently contains.
        // The first callback handles the plus action: on a cart row it raises the quantity, on a
        // suggested MenuItem it adds the item; the second callback only lowers quantities of cart
        // rows.
        cartBasketItemsAdapter = new CartBasketItemsAdapter(getActivity(), feed, true, (position, data) -> {
                    if (data instanceof DineinCartItem) {
                        incrementQuantity(position, data);
                    } else if (data instanceof MenuItem){
                        MenuItem menuItem = (MenuItem) data;
                        // Items with price_option "multiple" or with add-ons need a choice before
                        // they can be added, so they open the detail sheet; its dismissal reloads
                        // rows and totals through addItemCartDialogListener. Plain items are added
                        // from their first variant directly.
                        if (menuItem.price_option.equalsIgnoreCase("multiple") || menuItem.menu_addon.equalsIgnoreCase("yes")) {
                            MenuItemDetailBottomsheetFragment menuItemDetailBottomsheetFragment = MenuItemDetailBottomsheetFragment.getInstance(menuItem, true);
                            menuItemDetailBottomsheetFragment.show(getChildFragmentManager(), "addon");
                            menuItemDetailBottomsheetFragment.setDialogDismissListener(addItemCartDialogListener);
                        } else {
                            addItemToCart(menuItem, position);
                        }
                    }
                }, (position, data) -> {
                    if (data instanceof DineinCartItem) {
                        decrementQuantity(position, data);
                    }
                }
        );
        rvCartItems.setAdapter(cartBasketItemsAdapter);

        LottieAnimationView lottieAnimationView = v.findViewById(R.id.lodingView);
        // The "**" key path matches every layer, so the whole loading animation is tinted with
        // restaurant_primary using SRC_ATOP, which keeps the shapes and replaces their colour.
        lottieAnimationView.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });
    }

    private void setListeners() {
        // Passes the restaurant's payment list, its wallet flags and the current choice (a blank
        // PaymentMethod when none) to the picker; the selection comes back through
        // paymentMethodSelectListener. This reads restaurant, so it relies on the restaurant
        // response having arrived.
        llPaymentMethod.setOnClickListener(view -> {
            ArrayList<RestaurantPaymentMethod> restaurantPaymentMethods = restaurant.restaurant_payments;
            String walletPayment = restaurant.wallet_payment;
            String dineinWalletPayment = restaurant.dinein_wallet_payment;
            PaymentMethodsFragment paymentMethodsFragment = PaymentMethodsFragment.getInstance(true,
                    restaurantPaymentMethods,
                    walletPayment,
                    dineinWalletPayment,
                    paymentMethod == null ? new PaymentMethod() : paymentMethod);
            paymentMethodsFragment.show(getChildFragmentManager(), "select_payment_method");
            paymentMethodsFragment.setDialogDismissListener(paymentMethodSelectListener);
        });

        // The same button applies and removes: with no voucher applied it sends the typed code,
        // otherwise it drops the voucher and recalculates with the toast suppressed, then shows
        // its own removal message.
        btnPromoApply.setOnClickListener(view -> {
            if (!voucherApplied) {
                if (!Validators.isNullOrEmpty(etPromocode.getText().toString())) {
                    // The promo request is started from a new thread; applyPromocode reads the
                    // field first and posts its view changes to the UI thread.
                    new Thread(() -> applyPromocode()).start();
                } else {
                    ToastUtils.makeToast(getActivity(), "Please enter promo code first");
                }
            } else {
                voucherApplied = false;
                appliedVoucher = null;
                validateVoucher(false);
                ToastUtils.makeToast(getActivity(), "Promo code removed");
                etPromocode.setHint("Enter promo code");
            }
        });

        tvVoucherList.setOnClickListener(view -> {
            VoucherListBottomsheetFragment voucherListBottomsheetFragment = VoucherListBottomsheetFragment.getInstance(restaurant);
            voucherListBottomsheetFragment.show(getActivity().getSupportFragmentManager(), "vouchers");
            // A voucher chosen from the list fills the field and is applied at once, on the
            // calling thread rather than a new one.
            voucherListBottomsheetFragment.setDialogDismissListener(o -> {
                if (o instanceof Voucher) {
                    etPromocode.setText(((Voucher) o).voucher_code);
                    applyPromocode();
                }
            });
        });

        // Closing the split banner recalculates the totals and returns to a single payment
        // covering the whole amount.
        ivCloseSplit.setOnClickListener(view -> {
            updateCartTotal();
            llWalletSplit.setVisibility(View.GONE);
            split = false;
            paidFull = true;
        });

        // Fixed tips are 0, 1 or 2 currency units and rbCustom reuses the last confirmed custom
        // amount. rbEdit only opens the amount dialog, which sets cartGratuity itself on confirm;
        // updateCartTotal still runs here for rbEdit, so the old gratuity stays in the total until
        // the dialog is confirmed.
        rgGratuity.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.rbNo) {
                cartGratuity = 0;
            } else if (checkedId == R.id.rb1) {
                cartGratuity = 1;
            } else if (checkedId == R.id.rb2) {
                cartGratuity = 2;
            } else if (checkedId == R.id.rbCustom) {
                cartGratuity = customerTipAmount;
            } else if (checkedId == R.id.rbEdit) {
                showEditGratuity();
            }
            updateCartTotal();
        });

        // Checking adds the site-wide charity_amount from settings on top of the total; unchecking
        // removes it. generateOrderParams sends it separately from the order price.
        cbCharity.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                cartCharity = myApp.getMyPreferences().getSiteSettings().charity_amount;
            } else {
                cartCharity = 0;
            }
            updateCartTotal();
        });

        // Editing the order goes back through the activity's back handling to the previous screen.
        tvEditOrder.setOnClickListener(view -> getActivity().onBackPressed());

        llPlaceOrder.setOnClickListener(view -> {
            // isValidOrder may open the payment picker instead and stop, so a tap with no method
            // chosen only shows the picker.
            if (isValidOrder()) {
                createOrder();
            }
        });

        // Opens the picker for the products of the reached multiple price offer; it reads
        // appliedPriceOffer, which applyOffers sets only when the subtotal passed the offer
        // threshold. On dismissal the old free rows are always removed first, so any result other
        // than a MultiplePriceOffer leaves no free rows.
        llSelectProducts.setOnClickListener(view -> {
            MultipleFreeItemsOfferBottomFragment multipleFreeItemsOfferBottomFragment = MultipleFreeItemsOfferBottomFragment
                    .getInstance(appliedPriceOffer, appliedPriceOffer.getProducts());
            multipleFreeItemsOfferBottomFragment.show(getChildFragmentManager(), "multiple_product_offers");
            multipleFreeItemsOfferBottomFragment.setDialogDismissListener(o -> {
                removeFreeItem();
                if (o instanceof MultiplePriceOffer) {
                    appliedPriceOffer = (MultiplePriceOffer) o;
                    tvSelectProducts.setText("Free product(s) selected, Click to view/change");
                    // One zero-priced row is built for each product the user checked with a
                    // positive quantity; unchecked products and zero quantities add nothing.
                    for (OfferProduct offerProduct : appliedPriceOffer.getProducts()) {
                        if (offerProduct.checked && offerProduct.quantity > 0) {
                            // Free rows use id 0, menu_id 0 and price 0 and are told apart from
                            // stored rows only by Addon_name "Offer", which removeFreeItem and
                            // getCartDetails both match case-insensitively.
                            DineinCartItem dineinCartItem = new DineinCartItem();
                            dineinCartItem.Menu_price = 0;
                            dineinCartItem.menu_id = 0;
                            dineinCartItem.id = 0;
                            dineinCartItem.menu_name = offerProduct.name;
                            dineinCartItem.menu_size = "";
                            dineinCartItem.res_id = restaurant.id;
                            dineinCartItem.menu_type = "";
                            dineinCartItem.quantity = offerProduct.quantity;
                            dineinCartItem.Addon_name = "Offer";
                            dineinCartItem.Addon_price = 0;
                            dineinCartItem.Total = 0;
                            freeItems.add(dineinCartItem);
                            offerApplied = true;
                        }
                    }
                    // Free rows are appended after the cart rows; showSuggestions then removes the
                    // old suggestions at once and appends new ones later, so feed keeps the order
                    // cart rows, free rows, suggestions.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            feed.addAll(freeItems);
                            showSuggestions();
                            cartBasketItemsAdapter.notifyDataSetChanged();
                        });
                }
            });
        });

    }

    private void updateViews() {
        if (loggedInUser != null) {
            // Shows the signed-in customer's first and last name; with no user the field keeps its
            // layout text until the redirect happens.
            tvAddressUsername.setText(String.format("%s %s",
                    loggedInUser.customerDetails.first_name,
                    loggedInUser.customerDetails.last_name));
        }
        tvTableNumber.setText(String.format("Table #%s", tableNumber));
        // Singular wording for 0 or 1 guests and plural otherwise, so 3 gives "3 Guests" and 1
        // gives "1 Guest".
        if (totalGuests > 1) {
            tvNumberOfGuests.setText(String.format("%d Guests", totalGuests));
        } else {
            tvNumberOfGuests.setText(String.format("%d Guest", totalGuests));
        }

        // Labels for the fixed tips, matching the values 1 and 2 that the gratuity listener
        // applies.
        rb1.setText(currency + "1.00");
        rb2.setText(currency + "2.00");
    }

    private void loadOrSignIn() {
        // A Handler built without a looper uses the current thread's looper, here the main one.
        // After 100 ms a signed-out user is sent to sign in and the host activity is finished, so
        // going back does not return to checkout.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (loggedInUser == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
                getActivity().finish();
            } else {
                fetchDineInRestaurant();
            }
        }, 100);
    }
    private void fetchDineInRestaurant() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.VISIBLE);
                llData.setVisibility(View.GONE);
            });
        }
        // Posts the scanned QR code to the dine-in menu endpoint; on success result.restDetails
        // becomes restaurant and result.menu_image is stored in the static MyApp.menu_image_path.
        AndroidNetworking.post(ApiEndPoints.DINE_IN_MENU_DETAILS)
                .addBodyParameter("qr_code", qrCode)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null error message means the response is usable; any other value is
                        // shown as a toast and the restaurant stays unset.
                        String errorMessage = myApp.checkErrorMessage(response);

                        // The loading panel is hidden on both outcomes, so a failed request leaves
                        // an empty data panel rather than a spinner.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                llLoading.setVisibility(View.GONE);
                                llData.setVisibility(View.VISIBLE);
                            });
                        }

                        if (errorMessage == null) {
                            try {
                                restaurant = new Gson().fromJson(response.getJSONObject("result").getJSONObject("restDetails").toString(), Restaurant.class);
                                // The rest of setup is posted to the UI thread because it writes
                                // views and starts the cart load.
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(() -> checkIsDineinOpenAndContinue());

                                MyApp.menu_image_path = response.getJSONObject("result").getString("menu_image");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getActivity(), errorMessage);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        error.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                llLoading.setVisibility(View.GONE);
                                llData.setVisibility(View.VISIBLE);
                            });
                        }
                        // Only a lost connection gets extra handling, through the app's
                        // no-internet screen; other failures stay silent apart from the log.
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    private void checkIsDineinOpenAndContinue() {
        // Only a dine_in value of exactly "1" continues; any other value leaves the screen without
        // cart rows or totals.
        if (restaurant.dine_in.equals("1")) {
            continueCheckoutScreen();
        }
    }

    private void continueCheckoutScreen() {
        // setUpAdapters loads rows on its own thread while fetchCartSummary reads totals from the
        // database separately, so totals do not wait for the list. setDynamicVisibility needs
        // restaurant flags and displayPaymentMethod picks the stored default method.
        setUpAdapters(true);
        setDynamicVisibility();
        fetchCartSummary();
        displayPaymentMethod();
    }

    private void applyPromocode() {
        // The code is read before the field is cleared on the UI thread, so clearing cannot empty
        // the value sent. The progress dialog stays up until the response or error arrives.
        String code = etPromocode.getText().toString();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressDialog.show();
                etPromocode.setText("");
                CommonFunctions.hideKeyboard(getActivity(), etPromocode);
            });
        }
        // The server checks the code for this customer and restaurant; validateVoucher then checks
        // dine-in eligibility and the minimum against the current subtotal.
        ApiUtils.applyPromoCode(String.valueOf(loggedInUser.customerId),
                        String.valueOf(restaurant.id),
                        code)
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorMessage = myApp.checkErrorMessage(response);

                        if (errorMessage == null) {
                            try {
                                // The voucher details are stored and validated with a toast; a
                                // missing key shows "Invalid code" and leaves appliedVoucher as it
                                // was.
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
                            // Dismissal happens after both the success and the error branches
                            // above.
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        error.printStackTrace();
                        LogUtils.e("APPLY PROMO ANERROR");
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        // As with the restaurant request, only a lost connection gets extra
                        // handling.
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    private void showEmptyCartUi() {
        // Posts to the UI thread, so it can be called from the worker threads that discover an
        // empty cart.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llData.setVisibility(View.GONE);
                llLoading.setVisibility(View.GONE);
                rlNoData.setVisibility(View.VISIBLE);
            });
        }
    }

    private void setDynamicVisibility() {
        // The charity row appears only when site settings give a positive amount; its label and
        // amount both come from those settings.
        if (myApp.getMyPreferences().getSiteSettings().charity_amount > 0) {
            tvCharityAmount.setText(currency + MyApp.df.format(myApp.getMyPreferences().getSiteSettings().charity_amount));
            cbCharity.setText(myApp.getMyPreferences().getSiteSettings().charity_message);
            llCharity.setVisibility(View.VISIBLE);
        } else {
            llCharity.setVisibility(View.GONE);
        }

        // The tip row is shown only when restaurant.gratuity is "1", compared case-insensitively.
        if (restaurant.gratuity.equalsIgnoreCase("1")) {
            llTip.setVisibility(View.VISIBLE);
        } else {
            llTip.setVisibility(View.GONE);
        }
    }

    private void displayPaymentMethod() {
        // The logo falls back to the placeholder both while loading and when loading fails.
        Glide.with(getActivity())
                .load(restaurant.restaurant_logo)
                .placeholder(R.drawable.restaurant_logo_placeholder)
                .error(R.drawable.restaurant_logo_placeholder)
                .into(ivRestaurantLogo);
        // paymentMethod is reset to the stored default on every call, including calls made from
        // validatePaymentMethod after it cleared the field.
        paymentMethod = myApp.getMyPreferences().getDefaultPaymentMethod();
        if (paymentMethod != null) {
            // A wallet or credit default is shown only when the restaurant has a non-empty
            // wallet_payment and dinein_wallet_payment is "yes"; otherwise the hint is set and the
            // payment list below is still checked.
            if (!Validators.isNullOrEmpty(restaurant.wallet_payment)) {
                boolean isDineinWalletPayment = restaurant.dinein_wallet_payment.equalsIgnoreCase("yes") ? true : false;
                if (isDineinWalletPayment && paymentMethod.type.equalsIgnoreCase("wallet") ||
                        (isDineinWalletPayment && paymentMethod.type.equalsIgnoreCase("credit"))) {
                    displayDefaultPayment();
                    return;
                } else {
                    displaySelectPaymentMethod();
                }
            }
            // Each cod, stripe or paypal entry either shows the default (when that entry has
            // dinein_android_status "y" and the default has the same type) and returns, or sets
            // the hint. A later match overwrites an earlier hint: with cod then stripe both
            // enabled and a stripe default, cod sets the hint and stripe then shows the default.
            for (RestaurantPaymentMethod restaurantPaymentMethod : restaurant.restaurant_payments) {
                if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("cod")) {
                    if (restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") && paymentMethod.type.equalsIgnoreCase("cod")) {
                        displayDefaultPayment();
                        return;
                    } else {
                        displaySelectPaymentMethod();
                    }
                } else if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("stripe")) {
                    if (restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") && paymentMethod.type.equalsIgnoreCase("stripe")) {
                        displayDefaultPayment();
                        return;
                    } else {
                        displaySelectPaymentMethod();
                    }
                } else if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("paypal")) {
                    if (restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") && paymentMethod.type.equalsIgnoreCase("paypal")) {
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

    private void displaySelectPaymentMethod() {
        // Clears the text so the hint shows; the paymentMethod field itself is not touched here.
        ivPaymentMethod.setVisibility(View.GONE);
        tvPaymentMethodName.setText(null);
        tvPaymentMethodName.setHint("Please select payment method");
    }

    private void displayDefaultPayment() {
        ivPaymentMethod.setVisibility(View.VISIBLE);
        tvPaymentMethodName.setHint(null);
        // paymentMethodLogo returns -1 when there is no drawable for the method, in which case the
        // icon is hidden and only the title shows.
        int defaultRes = myApp.paymentMethodLogo(paymentMethod);
        if (!(defaultRes == -1)) {
            ivPaymentMethod.setImageResource(defaultRes);
            ivPaymentMethod.setVisibility(View.VISIBLE);
        } else {
            ivPaymentMethod.setVisibility(View.GONE);
        }
        tvPaymentMethodName.setText(paymentMethod.title);
    }

    private void setUpAdapters(boolean isRefresh) {
        // Clearing feed also drops free rows and suggestions; they return only on the next
        // cartCalculations or showSuggestions. The database read runs on a worker thread, and an
        // empty cart shows the empty state instead of notifying the adapter.
        llData.setVisibility(View.VISIBLE);
        new Thread(() -> {
            feed.clear();
            cartItems.clear();
            cartItems.addAll(myApp.getAppDatabase().dineinCartItemDao().getAll());
            if (cartItems.size() == 0) {
                showEmptyCartUi();
            } else {
                feed.addAll(cartItems);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> cartBasketItemsAdapter.notifyDataSetChanged());
                }
            }
        }).start();

    }

    /**
     * Runs when the item detail sheet closes, whatever it returns, and reloads rows and totals
     * whether or not anything was added.
     */
    private DialogDismissListener addItemCartDialogListener = o -> {
        if (getActivity() != null)
        getActivity().runOnUiThread(() -> {
            setUpAdapters(true);
            fetchCartSummary();
        });
    };

    private void addItemToCart(MenuItem menuItem, int position) {
            new Thread(() -> {
                // The size key is "" when the first variant's sub_name equals the item name,
                // otherwise that sub_name, and null when the item has no variants. An existing row
                // with the same menu id and size is incremented instead of duplicated.
                String menuItemSize = null;
                if (menuItem.dinein_menu_details != null && menuItem.dinein_menu_details.size() > 0) {
                    menuItemSize = menuItem.menu_name.equalsIgnoreCase(menuItem.dinein_menu_details.get(0).sub_name) ? "" : menuItem.dinein_menu_details.get(0).sub_name;
                }
                DineinCartItem cartMenuItem = myApp.getAppDatabase().dineinCartItemDao().getCartMenuItem(menuItem.id, menuItemSize);
                // New row from the first variant: Total is quantity times (Menu_price plus
                // Addon_price), so a 4.50 variant starts at 1 × (4.50 + 0) = 4.50.
                if (cartMenuItem == null) {
                    DineinCartItem dineinCartItem = new DineinCartItem();
                    if (menuItem.dinein_menu_details != null && menuItem.dinein_menu_details.size() > 0) {
                        Variant variant = menuItem.dinein_menu_details.get(0);
                        dineinCartItem.quantity = 1;
                        dineinCartItem.Menu_price = variant.orginal_price;
                        dineinCartItem.menu_id = variant.menu_id;
                        dineinCartItem.id = variant.id;
                        dineinCartItem.menu_name = menuItem.menu_name;
                        dineinCartItem.menu_size = menuItemSize;
                        dineinCartItem.res_id = menuItem.restaurant_id;
                        dineinCartItem.menu_type = menuItem.menu_type;
                        dineinCartItem.Addon_name = "";
                        dineinCartItem.Addon_price = 0;
                        dineinCartItem.Total = dineinCartItem.quantity * (dineinCartItem.Menu_price + dineinCartItem.Addon_price);
                        myApp.getAppDatabase().dineinCartItemDao().insertAll(dineinCartItem);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> setUpAdapters(false));
                        }
                    }
                } else {
                    // The price is refreshed from the variant on every add; at 4.50 a second add
                    // gives 2 × (4.50 + 0) = 9.00. With no variants nothing is written, but totals
                    // are still refreshed below.
                    if (menuItem.dinein_menu_details != null && menuItem.dinein_menu_details.size() > 0) {
                        Variant variant = menuItem.dinein_menu_details.get(0);
                        cartMenuItem.quantity = cartMenuItem.quantity + 1;
                        cartMenuItem.Menu_price = variant.orginal_price;
                        cartMenuItem.Total = cartMenuItem.quantity * (cartMenuItem.Menu_price + cartMenuItem.Addon_price);
                        myApp.getAppDatabase().dineinCartItemDao().update(cartMenuItem);
                        if (getActivity() != null) getActivity().runOnUiThread(() -> setUpAdapters(false));
                    }
                }
                // Posted after the database write on this thread, so the summary it reads already
                // includes the change.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> fetchCartSummary());
                }
            }).start();
    }

    private void incrementQuantity(int position, Object data) {
        // Looks the row up again by its local key dineInCartItemId to learn whether it was deleted
        // meanwhile; if so, the row at position is removed from feed and an emptied feed shows the
        // empty state.
        DineinCartItem dineinCartItem1 = (DineinCartItem) data;
        new Thread(() -> {
            DineinCartItem dineinCartItem = MyApp.getInstance().getAppDatabase().dineinCartItemDao().getDineinCartItem(dineinCartItem1.dineInCartItemId);
            boolean itemDeleted = false;
            if (dineinCartItem == null) {
                itemDeleted = true;
                ToastUtils.makeToast(getActivity(), "Item already removed");
            } else {
                // The adapter's own object is changed and written back, so feed and the database
                // agree: 3 × (5.00 + 1.00) gives Total 18.00.
                dineinCartItem1.quantity = dineinCartItem1.quantity + 1;
                dineinCartItem1.Total = dineinCartItem1.quantity * (dineinCartItem1.Menu_price + dineinCartItem1.Addon_price);
                MyApp.getInstance().getAppDatabase().dineinCartItemDao().update(dineinCartItem1);
            }
            boolean finalItemDeleted = itemDeleted;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (finalItemDeleted) {
                        feed.remove(position);
                        cartBasketItemsAdapter.notifyItemRemoved(position);
                        if (feed.size() == 0) {
                            ToastUtils.makeToast(getActivity(), "Cart is empty");
                            showEmptyCartUi();
                        }
                    }
                    fetchCartSummary();
                });
            }
        }).start();
    }

    private void decrementQuantity(int position, Object data) {
        DineinCartItem dineinCartItem1 = (DineinCartItem) data;
        new Thread(() -> {
            DineinCartItem dineinCartItem = MyApp.getInstance().getAppDatabase().dineinCartItemDao().getDineinCartItem(dineinCartItem1.dineInCartItemId);
            boolean itemDeleted = false;
            if (dineinCartItem == null) {
                itemDeleted = true;
                ToastUtils.makeToast(getActivity(), "Item already removed");
            } else {
                // A quantity of 1 or less deletes the row and reloads the whole list, rather than
                // removing one position, because free rows and suggestions may follow it in feed.
                if (dineinCartItem1.quantity <= 1) {
                    MyApp.getInstance().getAppDatabase().dineinCartItemDao().delete(dineinCartItem1);
                    itemDeleted = true;
                    ToastUtils.makeToast(getActivity(), "Item removed");
                } else {
                    // Otherwise the quantity drops by one and Total is recomputed the same way: 2
                    // × (5.00 + 1.00) = 12.00.
                    dineinCartItem1.quantity = dineinCartItem1.quantity - 1;
                    dineinCartItem1.Total = dineinCartItem1.quantity * (dineinCartItem1.Menu_price + dineinCartItem1.Addon_price);
                    MyApp.getInstance().getAppDatabase().dineinCartItemDao().update(dineinCartItem1);
                }
            }
            boolean finalItemDeleted = itemDeleted;
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    if (finalItemDeleted) {
                        setUpAdapters(false);
                    }
                    fetchCartSummary();
                });
        }).start();
    }

    private void fetchCartSummary() {
        new Thread(()-> {
            // The DAO summary's total is the cart subtotal; everything after this, including
            // cartCalculations and applyOffers, runs on this worker thread, and only
            // updateCartTotal's view changes are posted to the UI thread.
            cartSummary = myApp.getAppDatabase().dineinCartItemDao().getCartSummary();
            cartSubtotal = cartSummary.total;
            validateVoucher(false);
        }).start();
    }

    private void validateVoucher(boolean toast) {
        // toast is true only for a freshly applied code; recalculations pass false so the message
        // is not repeated.
        String message = "Promo code applied successfully";
        if (appliedVoucher != null) {
            voucherDiscount = 0;
            // A voucher not marked for dine-in is kept in appliedVoucher with no discount and
            // voucherApplied unchanged, and totals are not recomputed on this path.
            if (appliedVoucher.dinein_type != 1) {
                message = "Promo code is not application for dine-in orders";
            } else if (appliedVoucher.minimum_value <= cartSubtotal) {
                if (appliedVoucher.offer_mode.equalsIgnoreCase("price")) {
                    voucherApplied = true;
                    // Price mode takes offer_value as a fixed amount off.
                    voucherDiscount = appliedVoucher.offer_value;
                    updateCartTotal();
                } else if (appliedVoucher.offer_mode.equalsIgnoreCase("percentage")) {
                    voucherApplied = true;
                    // Percentage mode: a subtotal of 40.00 with offer_value 10 gives 40.00 × 0.10
                    // = 4.00 off.
                    voucherDiscount = cartSubtotal * (appliedVoucher.offer_value / 100.0F);
                    updateCartTotal();
                } else {
                    // An unknown offer_mode applies nothing and reports failure while the voucher
                    // object is kept.
                    voucherDiscount = 0;
                    cartDeliveryFee = 0;
                    updateCartTotal();
                    voucherApplied = false;
                    message = "Promo code could not applied";
                }
            } else {
                // Below the minimum the voucher is dropped, so the next recalculation treats the
                // cart as having no voucher.
                message = "Minimum order value is " + currency + appliedVoucher.minimum_value;
                appliedVoucher = null;
                voucherApplied = false;
                updateCartTotal();
            }
        } else {
            // No voucher: discount cleared, totals recomputed, and an empty message so a toast
            // would show nothing.
            LogUtils.e("PROMOCODE IS NULL");
            voucherApplied = false;
            voucherDiscount = 0;
            updateCartTotal();
            message = "";
        }
        if (toast) {
            ToastUtils.makeToast(getActivity(), message);
        }
    }

    private void updateCartTotal() {
        // The calculation runs on the caller's thread; only the view updates are posted.
        cartCalculations();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (cartServiceFee > 0) {
                    llServiceCharge.setVisibility(View.VISIBLE);
                } else {
                    llServiceCharge.setVisibility(View.GONE);
                }

                // The minus sign is added only for a positive discount, so zero shows without a
                // sign.
                if (cartDiscount > 0) {
                    tvDiscount.setText("-" + currency + MyApp.df.format(cartDiscount));
                } else {
                    tvDiscount.setText(currency + MyApp.df.format(cartDiscount));
                }
                tvSubTotal.setText(currency + MyApp.df.format(cartSubtotal));
                tvServicesFee.setText(currency + MyApp.df.format(cartServiceFee));
                tvTotal.setText(currency + MyApp.df.format(cartTotal));

                // The bottom bar uses getCartTotal, the same formula as cartTotal, from the
                // current fields.
                tvOrderTotal.setText("Total: " + currency + MyApp.df.format(getCartTotal()));

                // Applied state disables the field and turns the button into a red Remove; the
                // other branch clears the field on every recalculation and restores Apply.
                if (voucherApplied) {
                    etPromocode.setEnabled(false);
                    btnPromoApply.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_button_red_filled));
                    btnPromoApply.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    btnPromoApply.setText("Remove");
                    // The field is empty and disabled while applied, so the hint is where the code
                    // shows.
                    etPromocode.setHint(appliedVoucher.voucher_code);
                } else {
                    etPromocode.setEnabled(true);
                    etPromocode.setText("");
                    btnPromoApply.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_button_white_filled));
                    btnPromoApply.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    btnPromoApply.setText("Apply");
                    etPromocode.setHint("Promo code... ");
                }
            });
        }
    }

    private void cartCalculations() {
        // Type 0 is a percentage of the subtotal, any other type a fixed amount: a charge of 10
        // gives 5.00 on a 50.00 subtotal at type 0 and 10.00 otherwise.
        if (restaurant.dinein_service_charge_type == 0) {
            cartServiceFee = cartSubtotal * (restaurant.dinein_service_charge / 100.0F);
        } else {
            cartServiceFee = restaurant.dinein_service_charge;
        }

        // Without a voucher, applyOffers picks at most one offer and its free rows are appended to
        // feed.
        if (!voucherApplied) {
            applyOffers();
            feed.addAll(freeItems);
        } else {
            // removeFreeItem resets offerApplied to false, so with a voucher no offer amount is
            // sent with the order.
            offerApplied = true;
            multiplePriceOfferApplied = true;
            multiplPriceOfferApplicable = false;
            removeFreeItem();
            if (getActivity() != null) getActivity().runOnUiThread(() -> llSelectProducts.setVisibility(View.GONE));
            cartOffer = 0;
            // updateCartTotal's posted view update later replaces this hint with the voucher code.
            etPromocode.setHint("Promo code applied");
        }

        showSuggestions();

        cartDiscount = voucherDiscount + cartOffer;

        // Example: subtotal 50, fee 5, tip 2, voucher 4, offer 0, charity 1 gives 50 + 5 + 2 − 4 +
        // 1 = 54.
        cartTotal = (cartSubtotal + cartServiceFee + cartGratuity) - cartDiscount + cartCharity;

        // A wallet or credit choice that the balance cannot cover is dropped here, so
        // validatePaymentMethod takes its no-method branch and redisplays the default.
        if (loggedInUser.customerDetails.wallet_amount < cartTotal) {
            if (paymentMethod != null)
            if (paymentMethod.type.equalsIgnoreCase("credit") || paymentMethod.type.equalsIgnoreCase("wallet")) {
                paymentMethod = null;
            }
        }
        validatePaymentMethod();
    }

    private void showSuggestions() {
        if (restaurant != null)
            if (restaurant.dinein_restaurant_menus != null) {
                // Old suggestions are removed at once on this thread; new ones are appended later
                // by the worker thread below.
                removeSuggestedMenuItems();
                new Thread(() -> {
                    for (MenuItem menuItem : restaurant.dinein_restaurant_menus) {
                        // A suggestion needs is_suggest 1, at least one variant and no copy of the
                        // menu id already in the cart.
                        if (menuItem.is_suggest == 1 && menuItem.dinein_menu_details.size() > 0) {
                            if (myApp.getAppDatabase().dineinCartItemDao().getMenuItemCartCounts(menuItem.id) == 0) {
                                suggestedMenuItems.add(menuItem);
                            }
                        }
                    }
                    // The Header is added only when something was found, and the adapter is
                    // notified only then.
                    if (suggestedMenuItems.size() > 0) {
                        ArrayList<Object> suggestions = new ArrayList<>();
                        suggestions.add(new Header());
                        suggestions.addAll(suggestedMenuItems);

                        feed.addAll(suggestions);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> cartBasketItemsAdapter.notifyDataSetChanged());
                        }
                    }
                }).start();
            }
    }

    /**
     * Picks at most one automatic offer and returns as soon as one group decides. Groups are
     * checked in order: multiple price offers, day offers, day product offers, day price offers,
     * date-range percentage offers, product offers, price offers. cartOffer is reset first so a
     * stale discount never carries over.
     */
    private void applyOffers() {
        cartOffer = 0;

        // Free rows from the last calculation are removed before new ones may be added.
        if (offerApplied) {
            removeFreeItem();
        }

        // "EEEE" gives the full weekday name in the default locale, matched case-insensitively
        // against offer days. Formatting then parsing "yyyy-MM-dd" truncates today to midnight, so
        // an offer whose offer_to is today is still in range.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        String currentDay = sdf.format(new Date());
        try {
            date = sdf1.parse(sdf1.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The first entry with dinein_type "1" decides and returns either way, so later groups are
        // never reached while any dine-in multiple price offer exists.
        if (restaurant.multiple_price_offer != null) {
            if (restaurant.multiple_price_offer.size() > 0) {
                multiplePriceOfferApplied = false;
                for (MultiplePriceOffer multiplePriceOffer : restaurant.multiple_price_offer) {
                    boolean isDineInOffer = multiplePriceOffer.dinein_type.equalsIgnoreCase("1");
                    // The threshold is strict: with purchase_price 30 a subtotal of 30 is not
                    // enough and 30.01 is.
                    if (isDineInOffer && cartSubtotal > multiplePriceOffer.purchase_price) {
                        offerApplied = true;
                        multiplePriceOfferApplied = true;
                        multiplPriceOfferApplicable = false;
                        // The same offer id keeps the current object, so products the user already
                        // checked survive recalculation; a different id replaces it.
                        if (appliedPriceOffer == null) {
                            appliedPriceOffer = multiplePriceOffer;
                        } else if (!appliedPriceOffer.id.equalsIgnoreCase(multiplePriceOffer.id)) {
                            appliedPriceOffer = multiplePriceOffer;
                        }
                        ivSelectProducts.setVisibility(View.VISIBLE);
                        llSelectProducts.setVisibility(View.VISIBLE);
                        tvSelectProducts.setText("Claim free product(s)");
                        llSelectProducts.setEnabled(true);
                        offerAmount = 0;
                        offerPercentage = 0;
                        cartOffer = 0;
                        // Free rows are rebuilt from the products already checked, with no price
                        // cut, so cartOffer stays 0.
                        for (OfferProduct offerProduct : appliedPriceOffer.getProducts()) {
                            if (offerProduct.checked && offerProduct.quantity > 0) {
                                DineinCartItem dineinCartItem = new DineinCartItem();
                                dineinCartItem.Menu_price = 0;
                                dineinCartItem.menu_id = 0;
                                dineinCartItem.id = 0;
                                dineinCartItem.menu_name = offerProduct.name;
                                dineinCartItem.menu_size = "";
                                dineinCartItem.res_id = restaurant.id;
                                dineinCartItem.menu_type = "";
                                dineinCartItem.quantity = offerProduct.quantity;
                                dineinCartItem.Addon_name = "Offer";
                                dineinCartItem.Addon_price = 0;
                                dineinCartItem.Total = 0;
                                freeItems.add(dineinCartItem);
                            }
                        }
                        return;
                    } else if (isDineInOffer) {
                        offerApplied = true;
                        multiplePriceOfferApplied = true;
                        multiplPriceOfferApplicable = true;
                        moveToNext = false;
                        llSelectProducts.setVisibility(View.VISIBLE);
                        ivSelectProducts.setVisibility(View.INVISIBLE);
                        tvSelectProducts.setText(String.format("Spend %s%s to claim free product(s)",
                                myApp.getCurrencySymbol(),
                                MyApp.df.format(multiplePriceOffer.purchase_price)));
                        llSelectProducts.setEnabled(false);
                        return;
                    }
                }
            }
        }

        // Reached only when no dine-in multiple price offer exists: the picker is hidden and its
        // offer cleared.
        multiplePriceOfferApplied = false;
        appliedPriceOffer = null;
        llSelectProducts.setVisibility(View.GONE);
        llSelectProducts.setEnabled(false);

        // In each offer list, the first entry that does not apply ends the scan of that list
        if (restaurant.Dayoffer != null) {
            for (DayOffer dayOffer : restaurant.Dayoffer) {
                if (!currentDay.equalsIgnoreCase(dayOffer.day) || dayOffer.status == 0) {
                    break;
                }
                StringBuilder offerHeading = new StringBuilder();
                offerHeading.append("Earn ");
                // day_offer_type "1" is a percentage of the subtotal, anything else a flat amount.
                if (dayOffer.day_offer_type.equalsIgnoreCase("1")) {
                    offerHeading.append(dayOffer.offer_amount);
                    offerHeading.append("%");
                } else {
                    offerHeading.append("Flat ");
                    offerHeading.append(myApp.getCurrencySymbol());
                    offerHeading.append(dayOffer.offer_amount);
                }
                offerHeading.append(" OFF on your next purchase");

                boolean isDineInOffer = dayOffer.dinein_type == 1;
                // The minimum is inclusive here; a day offer for today that misses it lets the
                // loop try the next day offer.
                if ((cartSubtotal >= dayOffer.purchase_price && isDineInOffer)) {
                    offerApplied = true;
                    if (dayOffer.day_offer_type.equalsIgnoreCase("1")) {
                        cartOffer = cartSubtotal * (dayOffer.offer_amount / 100);
                        offerPercentage = dayOffer.offer_amount;
                    } else {
                        cartOffer = dayOffer.offer_amount;
                        offerAmount = dayOffer.offer_amount;
                    }
                    return;
                }
            }
        }

        if (restaurant.DayProductoffer != null) {
            // A day product offer needs a cart row for its menu_id with at least product_qty; it
            // then grants offer_qty of the offered item's first variant. With product_qty 2 and
            // offer_qty 1, three in the cart earns one free item.
            for (DayProductOffer dayProductOffer : restaurant.DayProductoffer) {
                if (!currentDay.equalsIgnoreCase(dayProductOffer.day_product) || dayProductOffer.status == 0) {
                    break;
                }
                StringBuilder offerHeading = new StringBuilder();
                StringBuilder offerDescription = new StringBuilder();
                offerHeading.append("Get ").append(dayProductOffer.offer_qty).append(" FREE ").append(findMenuItemById(dayProductOffer.offer_id).menu_name);
                offerDescription.append("Offer applicable on minimum purchase of ").append(dayProductOffer.product_qty).append(" ").append(findMenuItemById(dayProductOffer.menu_id).menu_name);
                MenuItem offerMenuItem = findMenuItemById(dayProductOffer.offer_id);
                // Lookup goes through cartItems.indexOf with a probe holding only menu_id, so the
                // match follows DineinCartItem.equals.
                DineinCartItem dineinCartItem = findDineInItemByMenuId(dayProductOffer.menu_id);
                boolean isDineInOffer = dayProductOffer.dinein_type == 1;
                if (dineinCartItem == null || (dineinCartItem.quantity < dayProductOffer.product_qty || !isDineInOffer)) {
                    continue;
                }
                if (offerMenuItem != null && offerMenuItem.dinein_menu_details != null && offerMenuItem.dinein_menu_details.size() > 0) {
                    Variant variant = offerMenuItem.dinein_menu_details.get(0);
                    DineinCartItem dineinCartItem1 = new DineinCartItem();
                    dineinCartItem1.Menu_price = 0;
                    dineinCartItem1.menu_id = variant.menu_id;
                    dineinCartItem1.id = variant.id;
                    dineinCartItem1.menu_name = offerMenuItem.menu_name;
                    dineinCartItem1.menu_size = variant.sub_name;
                    dineinCartItem1.res_id = offerMenuItem.restaurant_id;
                    dineinCartItem1.menu_type = offerMenuItem.menu_type;
                    dineinCartItem1.quantity = dayProductOffer.offer_qty;
                    dineinCartItem1.Addon_name = "Offer";
                    dineinCartItem1.Addon_price = 0;
                    dineinCartItem1.Total = 0;
                    freeItems.add(dineinCartItem1);
                    offerApplied = true;
                    offerAmount = 0;
                    offerPercentage = 0;
                    cartOffer = 0;
                }
                // The first qualifying entry ends the scan even when the offered item has no
                // variants, in which case no free row is added.
                return;
            }
        }

        if (restaurant.DayPriceoffer != null) {
            // A day price offer grants its free item once the subtotal reaches purchase_price,
            // inclusive.
            for (DayPriceOffer dayPriceOffer : restaurant.DayPriceoffer) {
                if (!currentDay.equalsIgnoreCase(dayPriceOffer.day) || dayPriceOffer.status == 0) {
                    break;
                }
                StringBuilder offerHeading = new StringBuilder();
                StringBuilder offerDescription = new StringBuilder();
                offerHeading.append("Get ").append(dayPriceOffer.offer_qty).append(" FREE ").append(findMenuItemById(dayPriceOffer.offer_id).menu_name);
                offerDescription.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(dayPriceOffer.purchase_price));
                MenuItem offerMenuItem = findMenuItemById(dayPriceOffer.offer_id);
                boolean isDineInOffer = dayPriceOffer.dinein_type == 1;
                if (cartSubtotal < dayPriceOffer.purchase_price || !isDineInOffer) {
                    continue;
                }
                if (offerMenuItem != null && offerMenuItem.dinein_menu_details != null && offerMenuItem.dinein_menu_details.size() > 0) {
                    Variant variant = offerMenuItem.dinein_menu_details.get(0);
                    DineinCartItem dineinCartItem1 = new DineinCartItem();
                    dineinCartItem1.Menu_price = 0;
                    dineinCartItem1.menu_id = variant.menu_id;
                    dineinCartItem1.id = variant.id;
                    dineinCartItem1.menu_name = offerMenuItem.menu_name;
                    dineinCartItem1.menu_size = variant.sub_name;
                    dineinCartItem1.res_id = offerMenuItem.restaurant_id;
                    dineinCartItem1.menu_type = offerMenuItem.menu_type;
                    dineinCartItem1.quantity = dayPriceOffer.offer_qty;
                    dineinCartItem1.Addon_name = "Offer";
                    dineinCartItem1.Addon_price = 0;
                    dineinCartItem1.Total = 0;
                    freeItems.add(dineinCartItem1);
                    offerAmount = 0;
                    offerPercentage = 0;
                    cartOffer = 0;
                    offerApplied = true;
                }
                return;
            }
        }

        // Date-range percentage offers: a user with first_user "yes" only considers entries with
        // first_user "y" and their free_price and free_percentage; other users only consider
        // entries with normal "y". A first-time user skips entries without the first-user flag.
        if (restaurant.offers != null) {
            for (Offer offer : restaurant.offers) {
                try {
                    Date offerFrom = sdf1.parse(offer.offer_from);
                    // Both range ends are inclusive because today is truncated to midnight; a date
                    // that fails to parse is logged and the entry is treated as in range.
                    if (date.after(sdf1.parse(offer.offer_to)) || date.before(offerFrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                StringBuilder offerHeading = new StringBuilder();
                StringBuilder offerDescription = new StringBuilder();
                if (loggedInUser.first_user != null && loggedInUser.first_user.equalsIgnoreCase("yes")) {
                    if (offer.first_user.equalsIgnoreCase("y")) {
                        offerHeading.append("Get ");
                        offerHeading.append(MyApp.df.format(offer.free_percentage));
                        offerHeading.append("%");
                        offerHeading.append(" OFF ");
                        offerHeading.append(" on your next purchase");
                        offerDescription.append("Offer applicable on minimum purchase of ");
                        offerDescription.append(myApp.getCurrencySymbol());
                        offerDescription.append(MyApp.df.format(offer.free_price));
                        boolean isDineInOffer = offer.dinein_type == 1;
                        if ((cartSubtotal >= offer.free_price && isDineInOffer)) {
                            // Example: subtotal 80 with free_percentage 10 and free_price 50 gives
                            // 80 × 0.10 = 8.00 off.
                            cartOffer = cartSubtotal * (offer.free_percentage / 100.0F);
                            offerPercentage = offer.free_percentage;
                            offerAmount = 0;
                            offerApplied = true;
                            return;
                        } else {
                            continue;
                        }
                    }
                } else if (offer.normal.equalsIgnoreCase("y")) {
                    offerHeading.append("Get ");
                    offerHeading.append(MyApp.df.format(offer.normal_percentage));
                    offerHeading.append("%");
                    offerHeading.append(" OFF ");
                    offerHeading.append(" on your next purchase");
                    offerDescription.append("Offer applicable on minimum purchase of ");
                    offerDescription.append(myApp.getCurrencySymbol());
                    offerDescription.append(MyApp.df.format(offer.normal_price));
                    boolean isDineInOffer = offer.dinein_type == 1;
                    // Same rule with normal_price and normal_percentage; a miss moves on to the
                    // next entry.
                    if ((cartSubtotal >= offer.normal_price && isDineInOffer)) {
                        offerApplied = true;
                        cartOffer = cartSubtotal * (offer.normal_percentage / 100.0F);
                        offerPercentage = offer.normal_percentage;
                        offerAmount = 0;
                        return;
                    } else {
                        continue;
                    }
                }
            }
        }

        // Product offers follow the day product rule within a date range, and a status of 0 also
        // ends the scan.
        if (restaurant.productoffer != null) {
            for (ProductOffer productOffer : restaurant.productoffer) {
                try {
                    Date offerFrom = sdf1.parse(productOffer.offer_from);
                    if (date.after(sdf1.parse(productOffer.offer_to)) || date.before(offerFrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (productOffer.status == 0) break;
                StringBuilder offerHeading = new StringBuilder();
                StringBuilder offerDescription = new StringBuilder();
                offerHeading.append("Get ").append(productOffer.offer_qty).append(" FREE ").append(findMenuItemById(productOffer.offer_id).menu_name);
                offerDescription.append("Offer applicable on minimum purchase of ").append(productOffer.product_qty).append(" ").append(findMenuItemById(productOffer.menu_id).menu_name);
                MenuItem offerMenuItem = findMenuItemById(productOffer.offer_id);
                DineinCartItem dineinCartItem = findDineInItemByMenuId(productOffer.menu_id);
                boolean isDineInOffer = productOffer.dinein_type == 1;
                if (dineinCartItem == null || (dineinCartItem.quantity < productOffer.product_qty || !isDineInOffer)) {
                    continue;
                }
                if (offerMenuItem != null && offerMenuItem.dinein_menu_details != null && offerMenuItem.dinein_menu_details.size() > 0) {
                    Variant variant = offerMenuItem.dinein_menu_details.get(0);
                    DineinCartItem dineinCartItem1 = new DineinCartItem();
                    dineinCartItem1.Menu_price = 0;
                    dineinCartItem1.menu_id = variant.menu_id;
                    dineinCartItem1.id = variant.id;
                    dineinCartItem1.menu_name = offerMenuItem.menu_name;
                    dineinCartItem1.menu_size = variant.sub_name;
                    dineinCartItem1.res_id = offerMenuItem.restaurant_id;
                    dineinCartItem1.menu_type = offerMenuItem.menu_type;
                    dineinCartItem1.quantity = productOffer.offer_qty;
                    dineinCartItem1.Addon_name = "Offer";
                    dineinCartItem1.Addon_price = 0;
                    dineinCartItem1.Total = 0;
                    freeItems.add(dineinCartItem1);
                    cartOffer = 0;
                    offerAmount = 0;
                    offerPercentage = 0;
                    offerApplied = true;
                }
                return;
            }
        }

        // Price offers follow the day price rule within a date range, with status 0 ending the
        // scan.
        if (restaurant.priceoffer != null) {
            for (PriceOffer priceOffer : restaurant.priceoffer) {
                try {
                    Date offerFrom = sdf1.parse(priceOffer.offer_from);
                    if (date.after(sdf1.parse(priceOffer.offer_to)) || date.before(offerFrom)) {
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (priceOffer.status == 0) break;
                StringBuilder offerHeading = new StringBuilder();
                StringBuilder offerDescription = new StringBuilder();
                offerHeading.append("Get ").append(priceOffer.offer_qty).append(" FREE ").append(findMenuItemById(priceOffer.offer_id).menu_name);
                offerDescription.append("Offer applicable on minimum purchase of ").append(myApp.getCurrencySymbol()).append(MyApp.df.format(priceOffer.purchase_price));
                MenuItem offerMenuItem = findMenuItemById(priceOffer.offer_id);
                boolean isDineInOffer = priceOffer.dinein_type == 1;
                if (cartSubtotal < priceOffer.purchase_price || !isDineInOffer) {
                    continue;
                }
                if (offerMenuItem != null && offerMenuItem.dinein_menu_details != null && offerMenuItem.dinein_menu_details.size() > 0) {
                    Variant variant = offerMenuItem.dinein_menu_details.get(0);
                    DineinCartItem dineinCartItem1 = new DineinCartItem();
                    dineinCartItem1.Menu_price = 0;
                    dineinCartItem1.menu_id = variant.menu_id;
                    dineinCartItem1.id = variant.id;
                    dineinCartItem1.menu_name = offerMenuItem.menu_name;
                    dineinCartItem1.menu_size = variant.sub_name;
                    dineinCartItem1.res_id = offerMenuItem.restaurant_id;
                    dineinCartItem1.menu_type = offerMenuItem.menu_type;
                    dineinCartItem1.quantity = priceOffer.offer_qty;
                    dineinCartItem1.Addon_name = "Offer";
                    dineinCartItem1.Addon_price = 0;
                    dineinCartItem1.Total = 0;
                    freeItems.add(dineinCartItem1);
                    cartOffer = 0;
                    offerAmount = 0;
                    offerPercentage = 0;
                    offerApplied = true;
                }
                return;
            }
        }
    }

    private void removeFreeItem() {
        // Removal goes through the iterator so entries can be dropped while walking feed; every
        // row whose Addon_name is "offer" in any case is removed, and stored rows use other add-on
        // names.
        freeItems.clear();
        Iterator<Object> i = feed.iterator();
        while (i.hasNext()) {
            Object o = i.next(); // must be called before you can call i.remove()
            if (o instanceof DineinCartItem) {
                DineinCartItem dineinCartItem = (DineinCartItem) o;
                if (dineinCartItem.Addon_name.equalsIgnoreCase("offer")) {
                    i.remove();
                }
            }
        }
        offerApplied = false;
    }

    private void removeSuggestedMenuItems() {
        // Every Header and MenuItem is removed from feed; cart rows and free rows stay.
        suggestedMenuItems.clear();
        Iterator<Object> i = feed.iterator();
        while (i.hasNext()) {
            Object o = i.next(); // must be called before you can call i.remove()
            if (o instanceof Header) {
                i.remove();
            }

            if (o instanceof MenuItem) {
                i.remove();
            }
        }
    }

    /**
     * A menuId of -1 means none. The probe holds only the id, so the match follows
     * MenuItem.equals; null is returned when the menu has no such item.
     */
    private MenuItem findMenuItemById(int menuId) {
        MenuItem menuItem = null;
        if (menuId != -1) {
            menuItem = new MenuItem();
            menuItem.id = menuId;
            int index = restaurant.dinein_restaurant_menus.indexOf(menuItem);
            if (index != -1) {
                return restaurant.dinein_restaurant_menus.get(index);
            }
        }
        return null;
    }

    /**
     * Searches cartItems, not feed, so free rows never satisfy an offer threshold; -1 and absent
     * ids both give null.
     */
    private DineinCartItem findDineInItemByMenuId(int itemId) {
        DineinCartItem dineinCartItem = null;
        if (itemId != -1) {
            dineinCartItem = new DineinCartItem();
            dineinCartItem.menu_id = itemId;
            int index = cartItems.indexOf(dineinCartItem);
            if (index != -1) {
                dineinCartItem = cartItems.get(index);
                return dineinCartItem;
            }
        }
        return null;
    }

    /**
     * Last confirmed custom tip, starting at 0; the rbCustom button reuses it when checked again.
     */
    private float customerTipAmount = 0;
    private void showEditGratuity() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.dialog_edit_fund, null);

        TextView tvHeading = view.findViewById(R.id.tvHeading);
        TextView tvInfo = view.findViewById(R.id.tvInfo);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        TextView tvConfirm = view.findViewById(R.id.tvConfirm);
        EditText etAmount = view.findViewById(R.id.etFundAmount);
        // MoneyTextWatcher formats the typed amount; a previous custom tip is prefilled with the
        // cursor placed at its end.
        etAmount.addTextChangedListener(new MoneyTextWatcher(etAmount));

        tvHeading.setText("Leave a gratuity");
        tvInfo.setVisibility(View.GONE);
        etAmount.setHint("Enter gratuity amount");
        if (customerTipAmount > 0) {
            etAmount.setText(String.valueOf(customerTipAmount));
            etAmount.setSelection(etAmount.getText().toString().length());
        }

        tvConfirm.setOnClickListener(view1 -> {
            // The text must be non-empty and parse to a positive float, so 0 is rejected with a
            // toast.
            if (!etAmount.getText().toString().isEmpty() && Float.parseFloat(etAmount.getText().toString()) > 0) {
                CommonFunctions.hideKeyboard(getActivity(), etAmount);
                customerTipAmount = Float.parseFloat(etAmount.getText().toString());
                cartGratuity = customerTipAmount;
                rbCustom.setText(myApp.getCurrencySymbol() + MyApp.df.format(customerTipAmount));
                // Checking rbCustom fires the gratuity listener, which copies customerTipAmount
                // again and recalculates; the call below recalculates once more with the same
                // value.
                rbCustom.setChecked(true);
                rbCustom.setVisibility(View.VISIBLE);
                alertDialog.dismiss();
                updateCartTotal();
            } else {
                ToastUtils.makeToast(getActivity(), "Please enter valid amount");
            }
        });

        tvCancel.setOnClickListener(view12 -> {
            // Cancel re-checks the button matching the current gratuity so rbEdit does not stay
            // selected; because 1 and 2 are tested first, a custom tip of exactly 1 re-checks rb1.
            if (cartGratuity == 0) {
                rbNo.setChecked(true);
            } else if (cartGratuity == 1) {
                rb1.setChecked(true);
            } else if (cartGratuity == 2) {
                rb2.setChecked(true);
            } else if (customerTipAmount > 0) {
                rbCustom.setChecked(true);
            }
            alertDialog.dismiss();
        });

        alertDialog.setView(view);
        // Not cancellable, so the dialog closes only through Confirm or Cancel and the radio state
        // is always restored.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    DialogDismissListener paymentMethodSelectListener = o -> {
        if (o instanceof PaymentMethod) {
            paymentMethod = (PaymentMethod) o;
            // PayPal below the restaurant's paypal_minimum_order is refused: with a minimum of 10,
            // a 9.50 subtotal clears the choice.
            if (paymentMethod.type.equalsIgnoreCase("paypal")) {
                if (restaurant.paypal_minimum_order > cartSubtotal) {
                    ToastUtils.makeToast(getActivity(), "Paypal minimum order value is "
                            + myApp.getCurrencySymbol() + MyApp.df.format(restaurant.paypal_minimum_order.floatValue()));
                    paymentMethod = null;
                    moveToNext = false;
                }
            }
            // validatePaymentMethod decides whether a wallet or credit choice needs a split before
            // any order is attempted.
            validatePaymentMethod();
            if (moveToNext) {
                if (isValidOrder()) {
                    createOrder();
                }
            }
            moveToNext = false;
        }
    };

    private HashMap<String, String> generateOrderParams() {
        HashMap<String, String> params = new HashMap<>();
        // Dine-in orders send empty delivery, reward and tax fields; paymentMethod must be set,
        // since its type is read without a check.
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("resid", String.valueOf(restaurant.id));
        params.put("action", "CheckOut");
        params.put("page", "ConformOrder");
        params.put("device_type", "Android");
        params.put("customer_phone", loggedInUser.customerPhone);
        params.put("is_favourite", "0");
        params.put("order_description", etOrderInstruction.getText().toString());
        params.put("order_point", "");
        params.put("spent_point", "");
        params.put("rewardPoint", "");
        params.put("rewardPercentage", "");
        params.put("reward_used", "No");
        params.put("cartdetails", getCartDetails());
        // ordertotalprice is formatted with MyApp.df while order_sub_total and service_charge are
        // sent as plain float strings.
        params.put("ordertotalprice", MyApp.df.format(getCartTotal()));
        params.put("order_sub_total", String.valueOf(cartSubtotal));
        params.put("service_charge", String.valueOf(cartServiceFee));
        params.put("payment_method", paymentMethod.type);
        // WALLET
        if (split) {
            // For a split payment the current wallet balance is sent, and paidFull tells whether
            // it covers the order.
            params.put("payment_name", "Yes");
            if (paidFull) {
                params.put("paidFull", "Yes");
            } else {
                params.put("paidFull", "No");
            }
            params.put("wallet_amount", MyApp.df.format(loggedInUser.customerDetails.wallet_amount));
        } else {
            params.put("payment_name", "");
            params.put("paidFull", "");
        }

        // Stripe orders also send the saved card id under both keys.
        if (paymentMethod.type.equalsIgnoreCase("stripe")) {
            params.put("credit_card_choose", String.valueOf(paymentMethod.card_id));
            params.put("card_id", String.valueOf(paymentMethod.card_id));
        }

        // Only online payments carry a transaction id, set from the Stripe intent or the PayPal
        // return.
        if (paymentMethod.type.equalsIgnoreCase("stripe") || paymentMethod.type.equalsIgnoreCase("paypal")) {
            params.put("transaction_id", transactionId);
        }

        params.put("table_no", tableNumber);
        params.put("no_of_guest", String.valueOf(totalGuests));
        params.put("driver_tip", "");
        params.put("delivery_id", "");
        params.put("delivery_charge", "");
        params.put("delivery_instruction", "");
        params.put("dont_bell", "0");
        params.put("delivery_date", "");
        params.put("assoonas", "");
        params.put("delivery_time", "");
        params.put("tax_amount", "0");
        params.put("tax_percentage", "0");
        params.put("voucher_code", "");
        params.put("voucher_amount", "0.0");
        params.put("voucher_percentage", "0.0");
        // Voucher fields default to none and are filled only while a voucher is applied; the
        // percentage is sent only for percentage vouchers.
        if (voucherApplied) {
            params.put("voucher_code", appliedVoucher.voucher_code);
            params.put("voucher_amount", String.valueOf(voucherDiscount));
            params.put("voucher_percentage", appliedVoucher.offer_mode.equals("percentage") ? String.valueOf(appliedVoucher.offer_value) : "0");
        }
        params.put("gratuity", MyApp.df.format(cartGratuity));
        params.put("offer_amount", "0");
        params.put("offer_percentage", "0");
        // Offer fields stay "0" unless an automatic offer set offerApplied.
        if (offerApplied) {
            params.put("offer_amount", MyApp.df.format(cartOffer));
            params.put("offer_percentage", MyApp.df.format(offerPercentage));
        }
        params.put("charity_message", "");
        params.put("charity_amount", "0");
        if (cbCharity.isChecked()) {
            params.put("charity_message", cbCharity.getText().toString());
            params.put("charity_amount", MyApp.df.format(cartCharity));
            // With charity, the order price excludes it because charity_amount is sent separately:
            // a total of 54 with charity 1 is sent as 53.
            params.put("ordertotalprice", MyApp.df.format(getCartTotal() - cartCharity));
        }
        LogUtils.e(new Gson().toJson(params));
        return params;
    }

    private String getCartDetails() {
        String cartItemsJson = "";
        // Stored rows come from cartItems and free rows from feed, so suggestions are never sent;
        // Gson serializes all of them as the cartdetails JSON.
        ArrayList<DineinCartItem> dineinCartItems = new ArrayList<>(cartItems);
        for (Object o: feed) {
            if (o instanceof DineinCartItem) {
                DineinCartItem dineinCartItem = (DineinCartItem) o;
                if (dineinCartItem.Addon_name.equalsIgnoreCase("offer")) {
                    dineinCartItems.add(dineinCartItem);
                }
            }
        }
        cartItemsJson = new Gson().toJson(dineinCartItems);
        return cartItemsJson;
    }

    private boolean isValidOrder() {
        // No method opens the picker and stops; a selection there continues only when moveToNext
        // is true.
        if (paymentMethod == null) {
            moveToNext = false;
            llPaymentMethod.performClick();
            return false;
        } else if (paymentMethod.type.equalsIgnoreCase("paypal")) {
            // PayPal below its minimum clears the choice and stops; wallet balance is checked
            // later in createOrder.
            if (restaurant.paypal_minimum_order > cartSubtotal) {
                ToastUtils.makeToast(getActivity(), "Paypal minimum order value is " + myApp.getCurrencySymbol() + MyApp.df.format(restaurant.paypal_minimum_order.floatValue()));
                paymentMethod = null;
                moveToNext = false;
                return false;
            }
        }
        return true;
    }

    private void createOrder() {
        // Routing by type: stripe goes through a payment intent, paypal through the web view,
        // wallet needs a balance covering the total, and cod is placed at once. Any other type,
        // including credit, starts nothing here.
        if (paymentMethod.type.equalsIgnoreCase("stripe")) {
            createPaymentIntent();
        } else if (paymentMethod.type.equalsIgnoreCase("paypal")) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("res_id", String.valueOf(restaurant.id));
            intent.putExtra("customer_id", String.valueOf(loggedInUser.customerId));
            // With a split only the part above the wallet balance is charged: a total of 54 with a
            // balance of 20 charges 34.00.
            if (split) {
                intent.putExtra("amount", MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount));
            } else {
                intent.putExtra("amount", MyApp.df.format(getCartTotal()));
            }
            // The web view result comes back to onActivityResult under CODE_PAYPAL.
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

    private HashMap<String, String> generatePaymentIntentParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "createpaymentintent");
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("action", "MyAccount");
        // The intent is created server-side for this restaurant's dine-in order, charging only the
        // remainder above the wallet balance when split.
        params.put("is_dinein", "1");
        params.put("resid", String.valueOf(restaurant.id));
        if (split) {
            params.put("amount", MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount));
        } else {
            params.put("amount", MyApp.df.format(getCartTotal()));
        }
        params.put("card_id", String.valueOf(paymentMethod.card_id));
        return params;
    }

    private void createPaymentIntent() {
        LogUtils.e("INTENT CREATE KARO BHAI");
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        // The server returns the intent's client secret under result.paymentintent; any failure
        // dismisses the dialog and stops before Stripe is contacted.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(generatePaymentIntentParams())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            try {
                                String paymentIntentClientSecret = response.getJSONObject("result").getString("paymentintent");
                                performStripePayment(paymentIntentClientSecret);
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
                        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    private void performStripePayment(String clientSecret) {
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        // Confirms with the customer's saved stripe_token_id as the payment method; passing the
        // fragment lets Stripe deliver its result to onActivityResult, and the dialog stays up
        // until that result is handled.
        ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams
                .createWithPaymentMethodId(paymentMethod.stripe_token_id, clientSecret);
        stripe = new Stripe(getContext(), myApp.getStripePublishKey());
        stripe.confirmPayment(this, confirmPaymentIntentParams);
    }

    private void placeOrder() {
        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.show());
        // Posts the full order to the dine-in order endpoint; the cart is cleared only after the
        // success dialog's animation ends.
        AndroidNetworking.post(ApiEndPoints.DINEINORDER)
                .addBodyParameter(generateOrderParams())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null && progressDialog != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        String errorMessage = myApp.checkErrorMessage(response);
                        LogUtils.e(new Gson().toJson(response));
                        if (errorMessage == null) {
                            try {
                                String orderId = response.getJSONObject("result").getString("order_id");
                                // Only digits are kept from the returned id, so "ORD-0042" becomes
                                // "0042".
                                orderId = orderId.replaceAll("[^0-9]", "");
                                showOrderPlacedDialog(orderId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing order id shows a success toast but no dialog, so the
                                // cart stays stored and the screen stays open.
                                ToastUtils.makeToast(getActivity(), "You order placed successfully");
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
                        LogUtils.e("PLACE ORDER ERROR");
                        ToastUtils.makeToast(getActivity(), "Something went wrong!");
                        if (getActivity() != null) getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        if (!CommonFunctions.isConnected(getActivity()))
                            myApp.noInternet(getActivity());
                    }
                });
    }

    private void showOrderPlacedDialog(String orderId) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.dialog_order_placed, null);

        LottieAnimationView lottieAnimationView = view.findViewById(R.id.animation_view);
        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                LogUtils.e("ANIMATION END");
                // The animation end schedules a 10 ms delayed step on the current looper that
                // closes the dialog, empties the cart table on a worker thread, opens the order
                // view for this dine-in order and finishes the host activity.
                new Handler(Looper.myLooper()).postDelayed(() -> {
                    alertDialog.dismiss();
                    new Thread(() -> myApp.getAppDatabase().dineinCartItemDao().nukeTable()).start();
                    startActivity(new Intent(getActivity(), TransportActivity.class)
                            .putExtra("destination", "orderView")
                            .putExtra("order_id", orderId)
                            .putExtra("is_dinein", true)
                            .putExtra("hideToolbar", true));
                    if (getActivity() != null)
                        getActivity().finish();
                }, 10);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        alertDialog.setView(view);
        // Not cancellable, so the user cannot leave before the animation finishes and the cart is
        // cleared.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void validatePaymentMethod() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                if (paymentMethod != null) {
                    // Wallet and credit mark the order as split; when the balance cannot cover the
                    // total the choice is cleared and the banner shows the remainder, so a total
                    // of 54 with a balance of 20 asks for 34.00 by another method.
                    if (paymentMethod.type.equalsIgnoreCase("wallet") || paymentMethod.type.equalsIgnoreCase("credit")) {
                        split = true;
                        if (loggedInUser.customerDetails.wallet_amount < getCartTotal()) {
                            paymentMethod = null;
                            paidFull = false;
                            llWalletSplit.setVisibility(View.VISIBLE);
                            tvOrderTotal.setText(String.format("Total: %s%s", currency, MyApp.df.format(getCartTotal())));
                            tvWalletSplitInfo.setText(String.format("To pay remaining %s%s, Please select another payment method",
                                    currency, MyApp.df.format(getCartTotal() - loggedInUser.customerDetails.wallet_amount)));
                            tvWalletSplitName.setText(String.format("Alrovik Credit (%s%s)", currency, MyApp.df.format(loggedInUser.customerDetails.wallet_amount)));
                            displayPaymentMethod();
                        } else {
                            // A balance that covers the total pays in full and hides the banner.
                            paidFull = true;
                            llWalletSplit.setVisibility(View.GONE);
                        }
                        if (paidFull) {
                            tvPaymentMethodName.setText(paymentMethod.title);
                            int resId = myApp.paymentMethodLogo(paymentMethod);
                            if (!(resId == -1)) {
                                ivPaymentMethod.setImageResource(resId);
                                ivPaymentMethod.setVisibility(View.VISIBLE);
                            } else {
                                ivPaymentMethod.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Any other method simply shows its title and, when paymentMethodLogo
                        // finds one, its icon.
                        tvPaymentMethodName.setText(paymentMethod.title);
                        int resId = myApp.paymentMethodLogo(paymentMethod);
                        if (!(resId == -1)) {
                            ivPaymentMethod.setImageResource(resId);
                            ivPaymentMethod.setVisibility(View.VISIBLE);
                        } else {
                            ivPaymentMethod.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // No method hides the banner and falls back to the stored default.
                    llWalletSplit.setVisibility(View.GONE);
                    displayPaymentMethod();
                }
            });
    }

    private float getCartTotal() {
        // Same formula as cartTotal in cartCalculations, but read from the current fields, so a
        // gratuity or charity changed since the last calculation is included.
        return ((cartSubtotal + cartServiceFee + cartGratuity) - cartDiscount) + cartCharity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PayPal results come back under CODE_PAYPAL, CODE_REFRESH is only logged, and any other
        // code carrying data is handed to Stripe, building the client if the fragment has none
        // yet.
        if (requestCode == Constants.CODE_PAYPAL) {
            LogUtils.e("PAYPAL RETURN");
            managePaypalRespone(data);
        } else if (requestCode == Constants.CODE_REFRESH) {
            LogUtils.e("REFRESH");
        } else if (data != null) {
            if (stripe == null) stripe = new Stripe(getContext(), myApp.getStripePublishKey());
            stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
        }
    }

    private void managePaypalRespone(Intent data) {
        if (data != null) {
            // The web view returns the final URL and a success flag; on success the last path
            // segment becomes the transaction id, so a URL ending in /XYZ gives "XYZ".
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
     * Static with a WeakReference so a pending Stripe callback does not keep the fragment alive;
     * once the fragment is gone the result is ignored. The constructor shows the progress dialog
     * while the result is processed.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<DineinCartCheckoutFragment> fragmentRef;

        PaymentResultCallback(@NonNull DineinCartCheckoutFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) fragment.progressDialog.show();
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final DineinCartCheckoutFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            PaymentIntent paymentIntent = result.getIntent();
            fragment.managePaymentResponse(paymentIntent);
        }

        @Override
        public void onError(@NonNull Exception e) {
            final DineinCartCheckoutFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Dismissal is skipped when the activity is gone or finishing, since the dialog
            // belongs to it.
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.progressDialog.dismiss();
            }

            ToastUtils.makeToast(fragment.getActivity(), "Payment request failed");
        }
    }

    private void managePaymentResponse(@NonNull PaymentIntent paymentIntent) {
        // Succeeded records the intent id and places the order; RequiresPaymentMethod dismisses
        // the dialog and asks for a retry. Other statuses take no action here.
        final StripeIntent.Status status = paymentIntent.getStatus();
        if (status == StripeIntent.Status.Succeeded) {
            ToastUtils.makeToast(getActivity(), "Payment successful");
            transactionId = paymentIntent.getId();
            placeOrder();
        } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
            ToastUtils.makeToast(getActivity(), "Card authentication failed, Please retry");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The same dismissal repeats in onStop and onDestroy so the progress dialog does not stay
        // attached once the screen leaves the foreground or goes away.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }
}

/*
 * Bottom sheet that lists the payment choices a customer can pick for an order, or mainly saved
 * cards when opened in card-only mode. Arguments from either factory are read in onCreateView.
 * onViewCreated then either loads cards directly or first refreshes the stored profile and loads
 * cards after it. The card response fills savedCards, and showMethods rebuilds paymentMethods from
 * the restaurant's enabled methods or a fixed default set, then notifies the adapter. A tapped row
 * reaches methodClick, which either opens an add-card sheet whose dismissal reloads cards, or
 * hands the chosen method to the registered listener and closes the sheet.
 */
package com.alrovik.fragment;

import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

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
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.PaymentMethodsAdapter;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.RequestCreator;
import com.alrovik.models.RestaurantPaymentMethod;
import com.alrovik.models.SavedCard;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsFragment extends BottomSheetDialogFragment {

    private RecyclerView rvMethods;
    private PaymentMethodsAdapter paymentMethodsAdapter;
    /**
     * Rows given to the adapter. showMethods clears and rebuilds this list on every card load, and
     * the "add" row is always the last entry.
     */
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    /**
     * Cleared and refilled on each card response that has no error message. An error message
     * leaves the previous cards in place.
     */
    private ArrayList<SavedCard> savedCards = new ArrayList<>();
    private MyApp myApp = MyApp.getInstance();
    /**
     * Filled only from the first factory's JSON argument. When it is empty, showMethods falls back
     * to its fixed default rows.
     */
    private ArrayList<RestaurantPaymentMethod> restaurantPaymentMethods = new ArrayList<>();
    /**
     * Decoded from the arguments. It is null when the card-only factory was used, because that key
     * is absent there.
     */
    private PaymentMethod selectedPaymentMethod;
    /**
     * False unless the card-only factory set it. It picks the fetch path and hides the cash,
     * PayPal and credit rows in the default set.
     */
    private boolean onlyCards = false;
    private User loggedInUser;
    private ProgressBar pbLoading;
    private LottieAnimationView lodingView;
    private DialogDismissListener dialogDismissListener;
    private String wallet_payment;
    private String dinein_wallet_payment;
    /**
     * Chooses dinein_android_status over android_status, dinein_wallet_payment over
     * wallet_payment, and "Pay at restaurant" over "Cash on delivery".
     */
    private boolean dineIn;

    /**
     * The list and the selection are stored as Gson JSON strings and decoded again in
     * onCreateView. "onlyCards" is not set here, so it reads back as false.
     */
    public static PaymentMethodsFragment getInstance(boolean dineIn, ArrayList<RestaurantPaymentMethod> restaurantPaymentMethods, String wallet_payment, String dinein_wallet_payment, PaymentMethod selectedPaymentMethod) {
        PaymentMethodsFragment paymentMethodsFragment = new PaymentMethodsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("restaurant_payment_methods", new Gson().toJson(restaurantPaymentMethods));
        bundle.putString("selected_payment_method", new Gson().toJson(selectedPaymentMethod));
        bundle.putString("wallet_payment", wallet_payment);
        bundle.putString("dinein_wallet_payment", dinein_wallet_payment);
        bundle.putBoolean("dineIn", dineIn);
        paymentMethodsFragment.setArguments(bundle);
        return paymentMethodsFragment;
    }

    /**
     * Only "onlyCards" is stored. dineIn reads back false, both wallet strings read back null, and
     * the restaurant list stays empty, so showMethods uses its default branch.
     */
    public static PaymentMethodsFragment getInstance(boolean onlyCards) {
        PaymentMethodsFragment paymentMethodsFragment = new PaymentMethodsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onlyCards", onlyCards);
        paymentMethodsFragment.setArguments(bundle);
        return paymentMethodsFragment;
    }

    @Override
    public int getTheme() {
        // The custom bottom sheet style is used only above API 21; older devices get the inherited
        // theme.
        return Build.VERSION.SDK_INT > 21 ? R.style.BottomSheetDialogTheme : super.getTheme();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read here, before initViews runs, so the adapter is built with the final
        // onlyCards and selectedPaymentMethod values.
        if (getArguments() != null) {
            onlyCards = getArguments().getBoolean("onlyCards");
            dineIn = getArguments().getBoolean("dineIn");
            wallet_payment = getArguments().getString("wallet_payment");
            dinein_wallet_payment = getArguments().getString("dinein_wallet_payment");
            selectedPaymentMethod = new Gson().fromJson(getArguments().getString("selected_payment_method"), PaymentMethod.class);

            // The TypeToken keeps the generic element type, so Gson builds RestaurantPaymentMethod
            // objects rather than plain maps.
            Type type = new TypeToken<List<RestaurantPaymentMethod>>() {
            }.getType();
            // The key is absent when the card-only factory was used. Without this check, Gson
            // would return null and addAll(null) would throw.
            if (getArguments().getString("restaurant_payment_methods") != null)
                restaurantPaymentMethods.addAll(new Gson().fromJson(getArguments().getString("restaurant_payment_methods"), type));
        }
        return inflater.inflate(R.layout.fragment_payment_methods, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored user is read first so that fetchCards has a customer id even when the profile
        // refresh is skipped or fails.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        initViews(view);

        // Card-only mode skips the profile request. Otherwise the profile is refreshed first so
        // the credit row shows the current wallet balance.
        if (onlyCards)
            fetchCards();
        else
            fetchProfile();
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    protected void initViews(View view) {
        rvMethods = view.findViewById(R.id.rvPaymentMethods);
        pbLoading = view.findViewById(R.id.pbLoading);
        lodingView = view.findViewById(R.id.lodingView);
        // The "**" key path matches every layer, and the callback tints each layer with
        // restaurant_primary using SRC_ATOP.
        lodingView.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });

        // The adapter is created once here. Later loads change only the contents of paymentMethods
        // and then notify it.
        paymentMethodsAdapter = new PaymentMethodsAdapter(getActivity(), paymentMethods, onlyCards, selectedPaymentMethod, this::methodClick);
        rvMethods.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvMethods.setAdapter(paymentMethodsAdapter);
    }

    private void fetchProfile() {
        // Each UI update checks getActivity() so that a response arriving after the sheet is
        // detached does not touch a missing activity.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.VISIBLE));

        // The request carries the stored customer id plus the action and page fields the account
        // endpoint expects.
        User user = new User();
        user.customer_id = String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId);
        user.action = "MyAccount";
        user.page = "CustomerDetails";

        ApiUtils.getAccount(user).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null result is treated as success; any other value is shown to the user as a
                // toast.
                String errorMessage = myApp.checkErrorMessage(response);

                if (errorMessage == null) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("result");

                        // The "result" object is mapped to a User, saved, and read back, so
                        // loggedInUser matches what is stored.
                        User user = new Gson().fromJson(jsonObject.toString(), User.class);
                        myApp.getMyPreferences().saveLoggedInUser(user);
                        loggedInUser = myApp.getMyPreferences().getLoggedInUser();

                        myApp.profileChanged();

                        // Cards are loaded after a good profile response. On an error message the
                        // loader is not hidden here and no list is built. A parse failure still
                        // loads cards with the stored profile.
                        fetchCards();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fetchCards();
                    }
                } else
                    ToastUtils.makeToast(getActivity(), errorMessage);
            }

            @Override
            public void onError(ANError error) {
                error.printStackTrace();

                // On a failed profile request the loader is hidden and cards are never requested,
                // so the list stays empty.
                if (getActivity() != null) getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));

                // The no-internet handling runs only when the device is offline. Other failures
                // are just printed.
                if (!CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());

            }
        });
    }

    private void fetchCards() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.VISIBLE));

        // Uses loggedInUser, which is either the stored profile or the one just refreshed in
        // fetchProfile.
        RequestCreator requestCreator = new RequestCreator(String.valueOf(loggedInUser.customerId), "getStripeCard", "MyAccount");

        ApiUtils.getAccount(requestCreator).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = myApp.checkErrorMessage(response);

                if (errorMessage == null) {
                    try {
                        Type type = new TypeToken<List<SavedCard>>() {
                        }.getType();

                        // The list is cleared before adding, so reloading after a new card does
                        // not duplicate rows. If "result" or "cardDetails" is missing, the
                        // exception fires after this clear, which leaves the list empty.
                        savedCards.clear();
                        savedCards.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("cardDetails").toString(), type));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                    }
                }

                // Runs even when an error message came back, so rows are built from whatever
                // savedCards holds at that point.
                showMethods();

                // The loader is hidden only after the rows are built and the adapter has been
                // notified.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));
            }

            @Override
            public void onError(ANError error) {
                // A network error hides the loader but does not rebuild the rows, so the previous
                // list stays visible.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));

                error.printStackTrace();

                if (!CommonFunctions.isConnected(getActivity()))
                    myApp.noInternet(getActivity());

            }
        });
    }

    /**
     * Builds the visible rows. With a restaurant list, only enabled methods appear, in the
     * server's order; otherwise a fixed set is used. Example: cod and stripe both enabled for
     * android, two saved cards, dineIn false and wallet_payment "no" gives Cash on delivery, two
     * card rows and the add row, four rows in all.
     */
    private void showMethods() {
        paymentMethods.clear();

        PaymentMethod paymentMethod;

        // In this branch onlyCards is not consulted, so the restaurant list alone decides which
        // rows appear.
        if (restaurantPaymentMethods.size() > 0) {
            for (RestaurantPaymentMethod restaurantPaymentMethod : restaurantPaymentMethods) {
                // Names are matched without case. Each method is shown only when the status for
                // the current channel equals "y", again ignoring case.
                if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("cod")) {
                    if (dineIn ? restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") : restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {
                        paymentMethod = new PaymentMethod();
                        paymentMethod.type = "cod";
                        if (dineIn)
                            paymentMethod.title = "Pay at restaurant";
                        else
                            paymentMethod.title = "Cash on delivery";
                        paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                        paymentMethods.add(paymentMethod);
                    }
                } else if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("stripe")) {
                    if (dineIn ? restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") : restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {
                        // Each saved card becomes its own row. If there are no saved cards, an
                        // enabled stripe entry adds no rows.
                        for (SavedCard savedCard : savedCards) {
                            paymentMethod = new PaymentMethod();
                            paymentMethod.type = "stripe";
                            paymentMethod.title = "**** " + savedCard.card_number;
                            paymentMethod.card_number = savedCard.card_number;
                            paymentMethod.card_id = savedCard.id;
                            paymentMethod.stripe_customer_id = savedCard.stripe_customer_id;
                            paymentMethod.stripe_token_id = savedCard.stripe_token_id;
                            paymentMethod.card_brand = savedCard.card_brand;
                            paymentMethod.exp_month = savedCard.exp_month;
                            paymentMethod.exp_year = savedCard.exp_year;
                            paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                            paymentMethods.add(paymentMethod);
                        }
                    }
                } else if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("paypal")) {
                    if (dineIn ? restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") : restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {
                        paymentMethod = new PaymentMethod();
                        paymentMethod.type = "paypal";
                        paymentMethod.title = "PayPal";
                        paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                        paymentMethods.add(paymentMethod);
                    }
                } else {
                    // Both "wallet" and "credit" entries produce a row of type "wallet" titled
                    // Credit, whose balance methodClick checks later.
                    if (restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("wallet") || restaurantPaymentMethod.payment_method.payment_method_name.equalsIgnoreCase("credit")) {
                        if (dineIn ? restaurantPaymentMethod.dinein_android_status.equalsIgnoreCase("y") : restaurantPaymentMethod.android_status.equalsIgnoreCase("y")) {

                            paymentMethod = new PaymentMethod();
                            paymentMethod.type = "wallet";
                            paymentMethod.title = "Credit";
                            // The subtitle is the currency symbol followed by the balance
                            // formatted with MyApp.df. The raw amount is also kept in balance for
                            // the click check.
                            paymentMethod.subtitle = "Balance " + myApp.getCurrencySymbol() + MyApp.df.format(loggedInUser.customerDetails.wallet_amount);
                            paymentMethod.balance = loggedInUser.customerDetails.wallet_amount;
                            paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                            paymentMethods.add(paymentMethod);
                        }
                    }
                }
            }

            // A null or empty wallet_payment skips this row. Otherwise the flag for the current
            // channel must equal "yes", ignoring case.
            if (!Validators.isNullOrEmpty(wallet_payment)) {
                if (dineIn ? dinein_wallet_payment.equalsIgnoreCase("yes") : wallet_payment.equalsIgnoreCase("yes")) {
                    paymentMethod = new PaymentMethod();
                    paymentMethod.type = "wallet";
                    paymentMethod.title = "Credit";
                    paymentMethod.subtitle = "Balance " + myApp.getCurrencySymbol() + MyApp.df.format(loggedInUser.customerDetails.wallet_amount);
                    paymentMethod.balance = loggedInUser.customerDetails.wallet_amount;
                    paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                    paymentMethods.add(paymentMethod);
                }
            }
        } else {
            // Default set: cash first, then cards, PayPal and credit. Example: onlyCards true with
            // two saved cards gives the two card rows plus the add row, three rows in all.
            if (!onlyCards) {
                paymentMethod = new PaymentMethod();
                paymentMethod.type = "cod";
                if (dineIn)
                    paymentMethod.title = "Pay at restaurant";
                else
                    paymentMethod.title = "Cash on delivery";
                // This branch uses fixed drawables for the cash and credit rows instead of asking
                // paymentMethodLogo.
                paymentMethod.method_logo = R.drawable.icon_cod;
                paymentMethods.add(paymentMethod);
            }

            for (SavedCard savedCard : savedCards) {
                paymentMethod = new PaymentMethod();
                paymentMethod.type = "stripe";
                paymentMethod.title = "**** " + savedCard.card_number;
                paymentMethod.card_number = savedCard.card_number;
                paymentMethod.card_id = savedCard.id;
                paymentMethod.stripe_customer_id = savedCard.stripe_customer_id;
                paymentMethod.stripe_token_id = savedCard.stripe_token_id;
                paymentMethod.card_brand = savedCard.card_brand;
                paymentMethod.exp_month = savedCard.exp_month;
                paymentMethod.exp_year = savedCard.exp_year;
                paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                paymentMethods.add(paymentMethod);
            }

            if (!onlyCards) {
                paymentMethod = new PaymentMethod();
                paymentMethod.type = "paypal";
                paymentMethod.title = "PayPal";
                paymentMethod.method_logo = myApp.paymentMethodLogo(paymentMethod);
                paymentMethods.add(paymentMethod);
            }

            if (!onlyCards) {
                paymentMethod = new PaymentMethod();
                paymentMethod.type = "wallet";
                paymentMethod.title = "Credit";
                paymentMethod.subtitle = "Balance " + myApp.getCurrencySymbol() + MyApp.df.format(loggedInUser.customerDetails.wallet_amount);
                paymentMethod.balance = loggedInUser.customerDetails.wallet_amount;
                paymentMethod.method_logo = R.drawable.ic_tiffin;
                paymentMethods.add(paymentMethod);
            }
        }

        // The add row is appended in every mode, so even an empty load shows one row.
        paymentMethod = new PaymentMethod();
        paymentMethod.type = "add";
        paymentMethod.title = "Add payment type";
        paymentMethods.add(paymentMethod);

        paymentMethodsAdapter.notifyDataSetChanged();
    }

    /**
     * After the add-card sheet closes, cards are reloaded so a new card appears. The profile is
     * not fetched again.
     */
    DialogDismissListener addCardDialogListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object object) {
            fetchCards();
        }
    };

    /**
     * Only PaymentMethod objects are handled; any other clicked object is ignored.
     */
    private void methodClick(int pos, Object object) {
        if (object instanceof PaymentMethod) {
            PaymentMethod paymentMethod = (PaymentMethod) object;

            if (paymentMethod.type.equalsIgnoreCase("add")) {
                AddCardFragment addCardBottomSheetDialog = new AddCardFragment();
                addCardBottomSheetDialog.show(getChildFragmentManager(), "add_card");
                // The listener is attached to the add-card sheet right after it is shown, under
                // this sheet's child fragment manager.
                addCardBottomSheetDialog.setDialogDismissListener(addCardDialogListener);
            } else {
                // Credit rows are accepted only with a positive balance. Example: a balance of 0.0
                // shows the insufficient-balance toast and the sheet stays open.
                if (paymentMethod.type.equalsIgnoreCase("wallet") || paymentMethod.type.equalsIgnoreCase("credit")) {
                    if (paymentMethod.balance > 0) {
                        // With no listener registered, the selection is not delivered and the
                        // sheet stays open.
                        if (dialogDismissListener != null) {
                            dialogDismissListener.onDialogDismiss(object);
                            dismiss();
                        }
                    } else
                        ToastUtils.makeToast(getActivity(), "Insufficient balance, Please select other payment method");
                } else {
                    // Cash, PayPal and card rows are delivered without any balance check.
                    if (dialogDismissListener != null) {
                        dialogDismissListener.onDialogDismiss(object);
                        dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogDismissListener != null) {
            dialogDismissListener.onDialogDismiss(null);
            dismiss();
        }
    }
}

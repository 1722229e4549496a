/*
 * Lets the user top up a wallet balance with a saved Stripe card and lists past wallet
 * transactions. The flow runs from btnAdd through isValid and createPaymentIntent, which asks the
 * server for a payment-intent client secret. performStripePayment confirms that secret with
 * Stripe, and the result comes back through onActivityResult and PaymentResultCallback into
 * managePaymentResponse. On success, addFunds tells the server to credit the wallet and then
 * reloads the history with fetchTransactions. loadAmount and savedPaymentMethod are shared across
 * the whole chain, so the amount and card sent to the server are whatever they hold when each
 * request is built.
 */
package com.alrovik.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.TransactionHistoryAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.interfaces.MoneyTextWatcher;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.RequestCreator;
import com.alrovik.models.SavedCard;
import com.alrovik.models.User;
import com.alrovik.models.WalletHistory;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsFragment extends BaseFragment {
    /**
     * Read once from preferences when the fragment is constructed; its customerId is sent with
     * every request and its wallet_amount seeds the balance text.
     */
    private User loggedInUser =
            myApp.getMyPreferences().getLoggedInUser();
    /**
     * Created in performStripePayment, or lazily in onActivityResult, so the same instance that
     * confirmed a payment can also read its result.
     */
    private Stripe stripe;
    private String transactionId;
    private Button btnAdd;

    private TextView tvBalance, tvCardNumber, tvRecentTransactionLabel;

    /**
     * Starts as the stored default method; it may be null, which is what isValid checks, and it is
     * replaced by fetchCards or by a pick from the card dialog.
     */
    private PaymentMethod savedPaymentMethod = myApp.getMyPreferences().getDefaultPaymentMethod();
    private ArrayList<SavedCard> savedCards = new ArrayList<>();
    private ArrayList<WalletHistory> transactionHistory = new ArrayList<>();
    private LinearLayout llCard, llLoading;
    private RadioGroup rgAmount;
    private RadioButton rb10, rb20, rb30, rbCustom, rbEdit;
    private RecyclerView rvTransactions;
    private TransactionHistoryAdapter historyAdapter;
    private ImageView ivMethod;
    /**
     * Amount sent in both the payment-intent and add-money requests; it defaults to 10 to match
     * the first preset option.
     */
    private float loadAmount = 10;
    /**
     * Last positive amount confirmed in the edit dialog; it stays 0 until the user confirms one.
     */
    float customAmount = 0;

    public static CreditsFragment getInstance() {
        return new CreditsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credits, container, false);
    }

    /**
     * updateViews, displayCard and setListeners all touch views bound in initViews, so they must
     * run after the superclass setup. Transactions are fetched independently of the card lookup.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateViews();
        displayCard();
        setListeners();
        fetchTransactions();
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        tvBalance = view.findViewById(R.id.tvBalance);
        llCard = view.findViewById(R.id.llCard);
        rb10 = view.findViewById(R.id.rb10);
        rb20 = view.findViewById(R.id.rb20);
        rb30 = view.findViewById(R.id.rb30);
        rbCustom = view.findViewById(R.id.rbCustom);
        rbEdit = view.findViewById(R.id.rbEdit);
        rgAmount = view.findViewById(R.id.rgAmount);
        tvCardNumber = view.findViewById(R.id.tvCardNumber);
        ivMethod = view.findViewById(R.id.ivMethod);
        tvRecentTransactionLabel = view.findViewById(R.id.tvRecentTransactionLabel);
        btnAdd = view.findViewById(R.id.btnAdd);
        llLoading = view.findViewById(R.id.llLoading);
        rvTransactions = view.findViewById(R.id.rvTransactionHistory);
        // The history list is non-nested-scrolling, so it sizes inside its parent's scroll instead
        // of scrolling on its own; the adapter shares the transactionHistory list, which the fetch
        // refills in place.
        rvTransactions.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        historyAdapter = new TransactionHistoryAdapter(getActivity(), transactionHistory, null);
        rvTransactions.setNestedScrollingEnabled(false);
        rvTransactions.setAdapter(historyAdapter);
        LottieAnimationView lodingView = view.findViewById(R.id.lodingView);
        // The "**" key path matches every layer of the loading animation, so each frame is tinted
        // with the primary color.
        lodingView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    private void updateViews() {
        // Shows the cached wallet amount at once; fetchTransactions later overwrites it with the
        // server value.
        tvBalance.setText("Balance: " + myApp.getCurrencySymbol() + MyApp.df.format(loggedInUser.customerDetails.wallet_amount));
        rb10.setText(myApp.getCurrencySymbol() + "10.00");
        rb20.setText(myApp.getCurrencySymbol() + "20.00");
        rb30.setText(myApp.getCurrencySymbol() + "30.00");
    }

    private void setListeners() {
        // Opens the card picker as a child dialog; cardSelectLister receives the chosen method
        // when it is dismissed.
        llCard.setOnClickListener(v -> {
            PaymentMethodsFragment methodsFragment = PaymentMethodsFragment.getInstance(true);
            methodsFragment.show(getChildFragmentManager(), "cards");
            methodsFragment.setDialogDismissListener(cardSelectLister);
        });

        // No request is sent unless a payment method is present.
        btnAdd.setOnClickListener(v -> {
            if (isValid()) {
                createPaymentIntent();
            }
        });

        // Preset buttons set loadAmount directly. Checking rbEdit leaves loadAmount unchanged and
        // opens the dialog, which either sets a custom amount or re-checks the previous button on
        // cancel.
        rgAmount.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb10) {
                loadAmount = 10;
            } else if (checkedId == R.id.rb20) {
                loadAmount = 20;
            } else if (checkedId == R.id.rb30) {
                loadAmount = 30;
            } else if (checkedId == R.id.rbCustom) {
                loadAmount = customAmount;
            } else if (checkedId == R.id.rbEdit) {
                showEditAmount();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog for entering a custom amount; only Confirm or Cancel can
     * close it.
     */
    private void showEditAmount() {
        androidx.appcompat.app.AlertDialog alertDialog =
                new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
        // remove default dialog background
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_edit_fund, null);
        TextView tvCancel = v.findViewById(R.id.tvCancel);
        TextView tvConfirm = v.findViewById(R.id.tvConfirm);
        EditText etFundAmount = v.findViewById(R.id.etFundAmount);
        // Formats input as money while typing, which can insert thousands separators that are
        // stripped again before parsing.
        etFundAmount.addTextChangedListener(new MoneyTextWatcher(etFundAmount));
        // Prefills the last custom amount with the cursor at the end, so reopening the dialog
        // edits rather than retypes it.
        if (customAmount > 0) {
            etFundAmount.setText(MyApp.df.format(customAmount));
            etFundAmount.setSelection(etFundAmount.getText().toString().length());
        }
        tvConfirm.setOnClickListener(v1 -> {
            // Rejects empty or non-positive input. For example, "1,250.50" becomes "1250.50" and
            // parses to 1250.5, which passes; "0.00" parses to 0 and shows the toast.
            if (!etFundAmount.getText().toString().isEmpty() && Float.parseFloat(etFundAmount.getText().toString().replace(",", "")) > 0) {
                // Both fields take the value, so later selecting rbCustom again restores this
                // amount; the custom button is shown, labelled and checked.
                loadAmount = customAmount = Float.parseFloat(etFundAmount.getText().toString().replace(",", ""));
                rbCustom.setText(myApp.getCurrencySymbol() + MyApp.df.format(customAmount));
                rbCustom.setChecked(true);
                rbCustom.setVisibility(View.VISIBLE);
                alertDialog.dismiss();
            } else {
                ToastUtils.makeToast(getActivity(), "Please enter valid amount");
            }

        });
        // Re-checks the button matching the current loadAmount so the group does not stay on
        // rbEdit. For example, with loadAmount 20 rb20 is checked; with loadAmount 12.5 and
        // customAmount 12.5 rbCustom is checked.
        tvCancel.setOnClickListener(v12 -> {
            if (loadAmount == 10) {
                rb10.setChecked(true);
            } else if (loadAmount == 20) {
                rb20.setChecked(true);
            } else if (loadAmount == 30) {
                rb30.setChecked(true);
            } else if (customAmount > 0) {
                rbCustom.setChecked(true);
            }
            alertDialog.dismiss();
        });
        alertDialog.setView(v);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Only the presence of a payment method is checked; the amount comes from the radio group.
     */
    private boolean isValid() {
        if (savedPaymentMethod == null) {
            ToastUtils.makeToast(getActivity(), "Please select card first.");
            return false;
        }
        return true;
    }

    /**
     * Only a method of type "stripe" is shown directly; a null or other method triggers a server
     * fetch, whose result calls back here.
     */
    private void displayCard() {
        // display payment method if present
        if (savedPaymentMethod != null && savedPaymentMethod.type.equals("stripe")) {
            tvCardNumber.setText("**** " + savedPaymentMethod.card_number);
            llLoading.setVisibility(View.GONE);
            ivMethod.setImageResource(myApp.paymentMethodLogo(savedPaymentMethod));
        } else {
            //fetch saved cards from server
            fetchCards();
        }
    }

    /**
     * Loads the user's saved cards and, if any exist, uses the first as the payment method.
     * Loading is shown before the request and hidden after either outcome.
     */
    private void fetchCards() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                llLoading.setVisibility(View.VISIBLE);
            });
        }
        // Every account request is built from the customer id, a page name and the "MyAccount"
        // action.
        RequestCreator mRequest = new RequestCreator(String.valueOf(loggedInUser.customerId), "getStripeCard", "MyAccount");
        ApiUtils.getAccount(mRequest).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorString = myApp.checkErrorMessage(response);
                if (errorString == null) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic List<SavedCard> type,
                        // so Gson builds SavedCard objects instead of plain maps.
                        Type placeHolderType = new TypeToken<List<SavedCard>>() {
                        }.getType();
                        // Clearing first means a repeat fetch replaces the list instead of
                        // appending duplicates.
                        savedCards.clear();
                        savedCards.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("cardDetails").toString(), placeHolderType));
                        // if payment method is not present, display card from response
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                setPaymentMethod();
                                btnAdd.setVisibility(View.VISIBLE);
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                    }
                } else {
                    // A server error means no usable card, so the add button is hidden until a
                    // card is chosen.
                    ToastUtils.makeToast(getActivity(), errorString);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            tvCardNumber.setText("No cards found!");
                            btnAdd.setVisibility(View.GONE);
                        });
                    }
                }
                // Runs for both success and error responses, so the loader is always hidden once
                // the server answers.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                    });
                }
            }

            @Override
            public void onError(ANError anError) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        llLoading.setVisibility(View.GONE);
                    });
                }
                anError.printStackTrace();
                // Network failures only show the no-internet notice when connectivity is actually
                // down; other errors are just logged.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }

            }
        });

    }

    /**
     * Builds a stripe-type PaymentMethod from the first saved card, copying the ids that addFunds
     * and Stripe confirmation need.
     */
    private void setPaymentMethod() {
        // With an empty list nothing changes and savedPaymentMethod stays null, so isValid still
        // blocks payment.
        if (savedCards.size() > 0) {
            SavedCard card = savedCards.get(0);
            savedPaymentMethod = new PaymentMethod();
            savedPaymentMethod.type = "stripe";
            savedPaymentMethod.title = "**** " + card.card_number;
            savedPaymentMethod.card_number = card.card_number;
            savedPaymentMethod.card_id = card.id;
            savedPaymentMethod.stripe_customer_id = card.stripe_customer_id;
            savedPaymentMethod.stripe_token_id = card.stripe_token_id;
            savedPaymentMethod.card_brand = card.card_brand;
            savedPaymentMethod.exp_month = card.exp_month;
            savedPaymentMethod.exp_year = card.exp_year;
            savedPaymentMethod.method_logo = myApp.paymentMethodLogo(savedPaymentMethod);
            // The new method has type "stripe", so this call takes the display branch and does not
            // fetch again.
            displayCard();
        }
    }

    /**
     * Loads the wallet balance and history in one request; it runs on view creation and again
     * after a successful top-up.
     */
    private void fetchTransactions() {
        RequestCreator mRequest = new RequestCreator(String.valueOf(loggedInUser.customerId), "MyWallet", "MyAccount");
        ApiUtils.getAccount(mRequest).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorString = myApp.checkErrorMessage(response);
                if (errorString == null) {
                    try {
                        // The server balance replaces the cached one from updateViews; it is
                        // narrowed to float for the shared formatter.
                        double walletAamount = response.getJSONObject("result").getDouble("walletAmount");
                        tvBalance.setText("Balance: " + myApp.getCurrencySymbol() + MyApp.df.format((float) walletAamount));
                        Type placeHolderType = new TypeToken<List<WalletHistory>>() {
                        }.getType();
                        // The list is refilled in place because the adapter holds this same list
                        // object; the adapter is then notified on the UI thread.
                        transactionHistory.clear();
                        transactionHistory.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("walletHistory").toString(), placeHolderType));
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> historyAdapter.notifyDataSetChanged());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                    }
                } else {
                    ToastUtils.makeToast(getActivity(), errorString);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            tvRecentTransactionLabel.setText("No transactions found!");
                        });
                    }
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                LogUtils.e("WALLET HISTORY ERROR: ", anError.getErrorBody());
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Only a PaymentMethod result is used; a dismiss with anything else keeps the current method.
     */
    private final DialogDismissListener cardSelectLister = selected -> {
        if (selected instanceof PaymentMethod) {
            savedPaymentMethod = (PaymentMethod) selected;
            displayCard();
        }
    };

    /**
     * Body parameters for creating a payment intent. The amount is the float's string form, e.g.
     * 10 gives "10.0" and 12.5 gives "12.5".
     */
    private HashMap<String, String> generatePaymentIntentParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "createpaymentintent");
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("action", "MyAccount");
        params.put("amount", String.valueOf(loadAmount));
        params.put("card_id", String.valueOf(savedPaymentMethod.card_id));
        return params;
    }

    /**
     * Shows progress, posts the intent request and, on success, passes the returned client secret
     * to Stripe. The progress dialog is dismissed on both response paths.
     */
    private void createPaymentIntent() {
        LogUtils.e("INTENT CREATE KARO BHAI");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(generatePaymentIntentParams())
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {

                    try {
                        // The client secret is read from result.paymentintent; if it is missing,
                        // the JSONException branch shows a generic error and payment stops.
                        String clientSecret =
                                response.getJSONObject("result").getString("paymentintent");
                        performStripePayment(clientSecret);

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
                LogUtils.e("PLACE ORDER ERROR");
                ToastUtils.makeToast(getActivity(), "Something went wrong!");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Confirms the payment intent with the saved card's stripe_token_id as the payment method id.
     * The result arrives later through onActivityResult, not here.
     */
    private void performStripePayment(String clientSecret) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                .createWithPaymentMethodId(savedPaymentMethod.stripe_token_id, clientSecret);
        // Stripe is given this fragment, so any follow-up screen returns its result to this
        // fragment's onActivityResult.
        stripe = new Stripe(getContext(), myApp.getStripePublishKey());
        stripe.confirmPayment(this, confirmParams);
    }

    /**
     * Hands Stripe's result data to the Stripe instance; without data there is nothing to process,
     * so only the progress dialog is closed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // If the field is still null, a new instance is built with the same publishable key so
            // the result can be read.
            if (stripe == null) {
                stripe = new Stripe(getContext(), myApp.getStripePublishKey());
            }
            // Handle the result of stripe.confirmPayment
            stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only two statuses get a message. Succeeded stores the intent id and credits the wallet;
     * RequiresPaymentMethod asks for a retry. Any other status just closes the progress dialog.
     */
    private void managePaymentResponse(PaymentIntent intent) {
        final StripeIntent.Status status = intent.getStatus();
        if (getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
        if (status == StripeIntent.Status.Succeeded) {
            // Payment completed successfully
            ToastUtils.makeToast(getActivity(), "Payment successful");
            transactionId = intent.getId();
            addFunds();
        } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
            // Payment failed - ask the user to retry
            ToastUtils.makeToast(getActivity(), "Card authentication failed, Please retry");
        }
    }

    /**
     * Tells the server to credit loadAmount to the wallet for the same card, after Stripe has
     * reported success. A successful reply reloads balance and history.
     */
    private void addFunds() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("action", "MyAccount")
                .addBodyParameter("page", "MyWalletAddMoney")
                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                .addBodyParameter("amount", String.valueOf(loadAmount))
                .addBodyParameter("card_id", String.valueOf(savedPaymentMethod.card_id))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorString = myApp.checkErrorMessage(response);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        if (errorString == null) {
                            ToastUtils.makeToast(getActivity(), "Money added successfully");
                            fetchTransactions();
                        } else {
                            ToastUtils.makeToast(getActivity(), errorString);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        error.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        LogUtils.e("ERROR IN ADD MONEY");
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Static class holding only a weak reference, so a pending Stripe callback does not keep a
     * destroyed fragment in memory. The constructor shows progress while the result is parsed.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<CreditsFragment> fragmentRef;

        PaymentResultCallback(@NonNull CreditsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.progressDialog.show();
            }
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            // A collected fragment means its screen is gone, so the result is dropped without
            // touching UI.
            final CreditsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            PaymentIntent paymentIntent = result.getIntent();
            fragment.managePaymentResponse(paymentIntent);
        }

        @Override
        public void onError(@NonNull Exception e) {
            final CreditsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // The dialog is only dismissed while the activity is alive, avoiding work on a
            // finishing window.
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.progressDialog.dismiss();
            }
            ToastUtils.makeToast(fragment.getActivity(), "Payment request failed");
        }
    }

}

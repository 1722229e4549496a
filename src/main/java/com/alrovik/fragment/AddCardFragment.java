/*
 * Collects a payment card in a bottom sheet, mirrors the typed values onto preview labels, and
 * saves the card in two network steps. Saving runs isValid, then createStripeCall, then saveCard.
 * createStripeCall asks Stripe to create a PaymentMethod and stores cardToSave and
 * paymentMethodId. saveCard reads those two fields and posts the card's metadata to the app's
 * account API. On success it notifies the dismiss listener and closes the sheet. A card scanner
 * started from the scan icon can prefill the number, holder and expiry fields through
 * onActivityResult.
 */
package com.alrovik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardMultilineWidget;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.common.ccwatchers.CreditCardEditText;
import com.alrovik.common.ccwatchers.OtherCardTextWatcher;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.AddCard;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCardFragment extends BottomSheetDialogFragment {

    /**
     * Read once in initViews from stored preferences; saveCard sends its customerId, so a
     * logged-in user must exist before saving.
     */
    private User loggedInUser;
    private MyApp myApp = MyApp.getInstance();
    private DialogDismissListener dialogDismissListener;
    private AlertDialog progressDialog;
    private Stripe stripe;
    private CardMultilineWidget card_multiline_widget;
    private CreditCardEditText etCardNumber;
    private EditText etCardName, etCvv, etPostcode;
    private EditText etExpYear;
    private TextView tvCardNumber, tvCardHolder, tvCardExpiry, tvCountryName;
    private Button btnSave;
    /**
     * Set by createStripeCall and read later by saveCard for brand, expiry and last four digits,
     * so saveCard must only run after a successful PaymentMethod creation.
     */
    Card cardToSave;
    Card.Builder cardBuilder;
    String paymentMethodId;
    private ImageView ivScan;
    final Calendar today = Calendar.getInstance();

    int selectedM = -1, selectedY = -1;
    private RelativeLayout rlCountry;
    private String selectedCountry;

    /**
     * Above Lollipop the sheet uses the app's own bottom sheet style; older versions keep the
     * default dialog theme.
     */
    @Override
    public int getTheme() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            return R.style.BottomSheetDialogTheme;
        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Once the dialog is showing, the sheet opens fully expanded and skips the collapsed
        // state, so dragging it down hides it instead of leaving it half open.
        bottomSheetDialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
            }
        });
        return bottomSheetDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListener();
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    /**
     * The Stripe client is built with the app's publishable key. The progress dialog is created
     * once here and reused by every later show and dismiss call.
     */
    private void initViews(View view) {
        stripe = new Stripe(getActivity(), myApp.getStripePublishKey());
        card_multiline_widget = view.findViewById(R.id.card_multiline_widget);
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");
        etCardName = view.findViewById(R.id.etCardHolder);
        etCardNumber = view.findViewById(R.id.etCardNumber);
        etExpYear = view.findViewById(R.id.etExpDate);
        etCvv = view.findViewById(R.id.etCvv);
        btnSave = view.findViewById(R.id.btnSave);
        tvCardNumber = view.findViewById(R.id.tvCardNumber);
        tvCardExpiry = view.findViewById(R.id.tvCardExpiry);
        tvCardHolder = view.findViewById(R.id.tvCardHolder);
        ivScan = view.findViewById(R.id.ivScan);
        etPostcode = view.findViewById(R.id.etPostcode);
        rlCountry = view.findViewById(R.id.rlCountry);
        tvCountryName = view.findViewById(R.id.tvCountryName);
    }

    private void setListener() {
        // Network calls start only when every check in isValid passes; a failed check has already
        // shown its own message.
        btnSave.setOnClickListener(v -> {
            if (isValid()) {
                createStripeCall();
            }
        });
        // Formats the expiry field as MM/YY while typing
        etExpYear.addTextChangedListener(new TextWatcher() {
            // Captured before each edit so the month check below can restore the text as it was
            // before the keystroke.
            int previousLength = 0;
            String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = etExpYear.getText().toString().length();
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "3" into an empty field gives a length of one and a value above 1, so the
                // text becomes "03/" and the cursor goes to position 3. That setText runs this
                // watcher again with "03/", which matches no branch.
                String currentText = s.toString();

                if (s.length() == 1) {
                    //Handling for numbers greater than or equal to 2
                    if (Integer.parseInt(currentText) > 1) {
                        etExpYear.setText("0" + currentText + "/");
                        etExpYear.setSelection(currentText.length() + 2);
                    } else if (currentText.length() == 2 && start == 1) {
                        etExpYear.setText(currentText + "/");
                        etExpYear.setSelection(currentText.length() + 1);

                    } else if (currentText.length() == 2 && before == 1) {
                        String firstValue = currentText.substring(0, 1);
                        etExpYear.setText(firstValue);
                        etExpYear.setSelection(firstValue.length());
                    }
                } else {
                    //Rejects months above 12, then adds or drops the slash
                    if (s.length() == 2 && Integer.parseInt(currentText) > 12) {
                        etExpYear.setText(previousText);
                        etExpYear.setSelection(etExpYear.getText().toString().length());
                        return;

                    } else if (currentText.length() == 2 && start == 1) {
                        etExpYear.setText(currentText + "/");
                        etExpYear.setSelection(currentText.length() + 1);

                    } else if (currentText.length() == 2 && before == 1) {
                        String firstValue = currentText.substring(0, 1);
                        etExpYear.setText(firstValue);
                        etExpYear.setSelection(firstValue.length());
                    }
                }
                // Five characters means a full "MM/YY", so focus moves on to the CVV field.
                if (etExpYear.getText().toString().length() == 5) {
                    etCvv.requestFocus();
                }
                tvCardExpiry.setText(etExpYear.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The number field's watcher receives the preview label and updates it as the user types.
        etCardNumber.addTextChangedListener(new OtherCardTextWatcher(etCardNumber,tvCardNumber));


        etCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvCardHolder.setText(etCardName.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The scan result returns through onActivityResult under the same request code checked
        // there.
        ivScan.setOnClickListener(v -> {
            Intent scanIntent = new ScanCardIntent.Builder(getActivity()).build();
            startActivityForResult(scanIntent, Constants.CODE_REFRESH);
        });

        rlCountry.setOnClickListener(v -> {
            SelectCountryBottomSheetFragment selectCountryBottomSheetFragment =
                    SelectCountryBottomSheetFragment.getInstance(selectedCountry);
            selectCountryBottomSheetFragment.show(getChildFragmentManager(), "country");
            // The picked country is shown and kept in selectedCountry, which preselects it the
            // next time the picker opens. saveCard sends the label's text, not this field.
            selectCountryBottomSheetFragment.setDialogDismissListener(object -> {
                tvCountryName.setText(object.toString());
                selectedCountry = object.toString();
            });
        });
    }


    /**
     * Checks run in field order and stop at the first failure with one message. Empty fields are
     * checked first, then the expiry's shape, and last Stripe's own number, expiry and CVC checks.
     */
    private boolean isValid() {
        if (Validators.isNullOrEmpty(etCardNumber.getText().toString())) {
            ToastUtils.makeToast(getActivity(), "Please enter card number");
            return false;
        }
        if (Validators.isNullOrEmpty(etCardName.getText().toString())) {
            etCardName.setError("Please enter card holder name");
            etCardName.requestFocus();
            return false;
        }

        if (Validators.isNullOrEmpty(etExpYear.getText().toString())) {
            ToastUtils.makeToast(getActivity(), "Please enter card expiry");
            return false;
        }

        String date = etExpYear.getText().toString();
        // "12/27" splits into month "12" and year "27"; text with no slash gives a single part,
        // which is reported as a missing year.
        String[] l = date.split("/");

        if (!isNumberChar(l[0])) {
            ToastUtils.makeToast(getActivity(), "Invalid expiry month");
            return false;
        }

        if (l.length == 1) {
            ToastUtils.makeToast(getActivity(), "Please enter expiry year");
            return false;
        } else if (l.length > 1) {
            if (!isNumberChar(l[1])) {
                ToastUtils.makeToast(getActivity(), "Invalid expiry year");
                return false;
            }
        }

        if (Validators.isNullOrEmpty(etCvv.getText().toString())) {
            ToastUtils.makeToast(getActivity(), "Please enter card cvv");
            return false;
        }

        // Spaces added for display are stripped so Stripe sees only the digits, for example "4242
        // 4242" becomes "42424242".
        String carNumber = etCardNumber.getText().toString();
        carNumber = carNumber.replace(" ", "");
        Card card = new Card.Builder(carNumber, Integer.valueOf(Integer.parseInt(l[0])),
                Integer.valueOf(Integer.parseInt(l[1])), etCvv.getText().toString()).build();

        if (card != null) {
            if (!card.validateNumber()) {
                ToastUtils.makeToast(getActivity(), "Invalid Card Number");
                return false;
            } else if (!card.validateExpiryDate()) {
                ToastUtils.makeToast(getActivity(), "Invalid Card Expiry");
                return false;
            } else if (!card.validateCVC()) {
                ToastUtils.makeToast(getActivity(), "Invalid Card CVV");
                return false;
            }
        } else {
            ToastUtils.makeToast(getActivity(), "Please enter card details");
            return false;
        }
        return true;
    }

    /**
     * True when the string contains at least one digit anywhere, so "1" and "a1" both pass, while
     * "" and "ab" fail.
     */
    private boolean isNumberChar(String value) {
        return value.matches(".*\\d.*");
    }

    /**
     * Re-reads and re-parses the fields instead of reusing the Card built in isValid. The progress
     * dialog shown here stays up until a Stripe callback dismisses it.
     */
    private void createStripeCall() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        String date = etExpYear.getText().toString();
        String[] l = date.split("/");
        String carNumber = etCardNumber.getText().toString();
        carNumber = carNumber.replace(" ", "");
        cardBuilder =new Card.Builder(carNumber,
                        Integer.valueOf(Integer.parseInt(l[0])),
                        Integer.valueOf(Integer.parseInt(l[1])),
                        etCvv.getText().toString());

        cardToSave = cardBuilder.build();

        // A null result means Stripe could not build creation parameters from the card, so no
        // request is sent.
        PaymentMethodCreateParams pmcp = cardToSave.toPaymentMethodsParams();

        if (pmcp == null) {
            ToastUtils.makeToast(getActivity(), "Invalid Details");
            return;
        }
        // The callbacks dismiss the dialog through runOnUiThread and skip that step when the
        // fragment is no longer attached to an activity.
        stripe.createPaymentMethod(pmcp,
                new ApiResultCallback<PaymentMethod>() {
                    @Override
                    public void onSuccess(@NonNull PaymentMethod result) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                        // The new PaymentMethod id is stored before saveCard runs, because
                        // saveCard sends it as stripe_token_id.
                        paymentMethodId = result.id;
                        LogUtils.e(paymentMethodId);
                        saveCard();
                    }

                    @Override
                    public void onError(@NonNull Exception e) {
                        e.printStackTrace();
                        LogUtils.e(e.getMessage());
                        ToastUtils.makeToast(getActivity(), e.getMessage());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }
                }
        );
    }


    /**
     * Shows the progress dialog again, because the Stripe success callback has just dismissed it.
     * The request carries the PaymentMethod id together with the card's metadata.
     */
    private void saveCard() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        AddCard addCard = new AddCard();
        addCard.action = "MyAccount";
        addCard.page = "addCard";
        addCard.customer_id = String.valueOf(loggedInUser.customerId);
        addCard.stripe_token_id = paymentMethodId;
        addCard.card_brand = cardToSave.getBrand().getDisplayName();
        addCard.address_zip = etPostcode.getText().toString();
        addCard.exp_month = String.valueOf(cardToSave.getExpMonth());
        addCard.exp_year = String.valueOf(cardToSave.getExpYear());
        // Only the last four digits of the number go to the account API; the full number went only
        // to Stripe.
        addCard.card_number = cardToSave.getLast4();
        addCard.customer_name = etCardName.getText().toString();
        addCard.country = tvCountryName.getText().toString();

        ApiUtils.getAccount(addCard).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null message from checkErrorMessage is treated as success; any other value is
                // shown as the error text.
                String message = myApp.checkErrorMessage(response);
                if (message == null) {
                    try {
                        ToastUtils.makeToast(getActivity(),
                                response.getJSONObject("result").getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(getActivity(),"Card successfully added");
                    }

                    // The listener gets null because it only needs to know that a card was added;
                    // the sheet is closed right after.
                    if (dialogDismissListener != null) {
                        dialogDismissListener.onDialogDismiss(null);
                    }
                    dismiss();
                } else {
                    ToastUtils.makeToast(getActivity(), message);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                // The no-internet screen appears only when the device is offline. Other errors
                // show a short message.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                } else {
                    ToastUtils.makeToast(getActivity(), "Unable to add card, please try again");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan is the only activity started here, so its request code identifies the scanner
        // result.
        if (requestCode == Constants.CODE_REFRESH) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns its Card under this extra key; any field it could not read
                // is left unchanged.
                cards.pay.paycardsrecognizer.sdk.Card card = data.getParcelableExtra("RESULT_PAYCARDS_CARD");
                if (card != null) {
                    if (!Validators.isNullOrEmpty(card.getCardNumber())) {
                        etCardNumber.setText(card.getCardNumber());

                    }
                    if (!Validators.isNullOrEmpty(card.getCardHolderName())) {
                        etCardName.setText(card.getCardHolderName());
                    }
                    if (!Validators.isNullOrEmpty(card.getExpirationDate())) {
                        // Setting the text runs the expiry watcher attached in setListener, which
                        // reformats the value and updates the preview label.
                        etExpYear.setText(card.getExpirationDate());
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LogUtils.e("Scan canceled");
            } else {
                LogUtils.e("Scan failed");
            }
        }
    }
}

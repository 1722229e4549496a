/*
 * Shows the user's wallet: saved cards fetched from the server, plus a default payment method
 * (cash on delivery, PayPal or card) kept in preferences. One SavedCard list feeds both a vertical
 * RecyclerView and a horizontal ViewPager; fetchCards refills it in place and notifies both
 * adapters. Each change of default ends in updateDefaultPaymentMethods, which redraws check marks
 * and default labels from the stored method. Deleting goes through a confirmation dialog, the
 * server call, clearing the default if it pointed at that card, then a fresh fetch; closing the
 * add-card dialog also refetches.
 */
package com.alrovik.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ocnyang.pagetransformerhelp.cardtransformer.AlphaAndScalePageTransformer;
import com.alrovik.R;
import com.alrovik.adapters.SaveCardsUIViewPagerAdapter;
import com.alrovik.adapters.SavedCardsAdapter;
import com.alrovik.adapters.SavedCardsUIAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.RequestCreator;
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

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class WalletFragment extends BaseFragment {
    private User loggedInUser;
    /**
     * Handed to both card adapters at construction; it is only cleared and refilled, never
     * reassigned, so that same object keeps holding the current cards.
     */
    private ArrayList<SavedCard> savedCards = new ArrayList<>();


    private ImageView ivAddCard, ivSelectCards, ivSelectCod, ivSelectPaypal, ivAddFirstCard;
    private LinearLayout llCards, llCod, llPaypal;
    private RelativeLayout rlCardLayout, rlFirstCardLayout;
    private RecyclerView rvCards;
    private TextView tvCardsLabel, tvCardDefault, tvCashDefault, tvPaypalDefault, tvSwipeRemoveCard;
    private LottieAnimationView lodingView;
    private SavedCardsAdapter savedCardsAdapter;
    private ProgressBar pbLoading;
    private SavedCardsUIAdapter savedCardsUIAdapter;
    private ViewPager vpCardsHorizontal;
    private SaveCardsUIViewPagerAdapter saveCardsUIViewPagerAdapter;
    private ScrollingPagerIndicator cardIndicator;

    /**
     * Takes no arguments; the empty Bundle only gives the fragment a non-null arguments object.
     */
    public static WalletFragment getInstance() {
        WalletFragment walletFragment = new WalletFragment();
        Bundle bundle = new Bundle();
        walletFragment.setArguments(bundle);
        return walletFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views used here are bound in initViews, which must have run by now; fetchCards
        // starts the request while updateViews sets the default marks from preferences before any
        // response arrives.
        fetchCards();
        setListener();
        updateViews();
    }

    private void updateViews() {
        updateDefaultPaymentMethods();
    }

    /**
     * Each known type ('cod', 'stripe', 'paypal', any letter case) gets the contrast check mark on
     * its own row, turns the other two rows into dots and shows only its own default label. A
     * stored type matching none of these leaves every view as it was.
     */
    private void updateDefaultPaymentMethods() {
        PaymentMethod paymentMethod = myApp.getMyPreferences().getDefaultPaymentMethod();
        if (paymentMethod != null) {
            if (paymentMethod.type.equalsIgnoreCase("cod")) {
                ivSelectCod.setImageResource(R.drawable.ic_baseline_done_24_contrast_color);
                ivSelectPaypal.setImageResource(R.drawable.dot_contrast_circle);
                ivSelectCards.setImageResource(R.drawable.dot_contrast_circle);
                tvCashDefault.setVisibility(View.VISIBLE);
                tvCardDefault.setVisibility(View.GONE);
                tvPaypalDefault.setVisibility(View.GONE);
            }
            if (paymentMethod.type.equalsIgnoreCase("stripe")) {
                ivSelectCards.setImageResource(R.drawable.ic_baseline_done_24_contrast_color);
                ivSelectPaypal.setImageResource(R.drawable.dot_contrast_circle);
                ivSelectCod.setImageResource(R.drawable.dot_contrast_circle);
                tvCardDefault.setVisibility(View.VISIBLE);
                tvCashDefault.setVisibility(View.GONE);
                tvPaypalDefault.setVisibility(View.GONE);
            }
            if (paymentMethod.type.equalsIgnoreCase("paypal"))
            {
                ivSelectPaypal.setImageResource(R.drawable.ic_baseline_done_24_contrast_color);
                ivSelectCards.setImageResource(R.drawable.dot_contrast_circle);
                ivSelectCod.setImageResource(R.drawable.dot_contrast_circle);
                tvPaypalDefault.setVisibility(View.VISIBLE);
                tvCashDefault.setVisibility(View.GONE);
                tvCardDefault.setVisibility(View.GONE);
            }
        } else {
            // With nothing stored, cash is shown as default, drawn with the plain check drawable
            // rather than the contrast-colored one.
            ivSelectCod.setImageResource(R.drawable.ic_baseline_done_24);
            ivSelectPaypal.setImageResource(R.drawable.dot_contrast_circle);
            ivSelectCards.setImageResource(R.drawable.dot_contrast_circle);
            tvCardDefault.setVisibility(View.GONE);
            tvPaypalDefault.setVisibility(View.GONE);
            tvCashDefault.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // fetchCards and deleteCard both send this user's customerId.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        llCards = view.findViewById(R.id.llCard);
        llCod = view.findViewById(R.id.llCod);
        llPaypal = view.findViewById(R.id.llPaypal);

        rvCards = view.findViewById(R.id.rvCards);

        ivSelectCards = view.findViewById(R.id.ivSelectCard);
        ivSelectCod = view.findViewById(R.id.ivSelectCod);
        ivSelectPaypal = view.findViewById(R.id.ivSelectPaypal);


        pbLoading = view.findViewById(R.id.pbLoading);

        tvCardsLabel = view.findViewById(R.id.tvCardsLabel);
        ivAddCard = view.findViewById(R.id.ivAddCard);
        vpCardsHorizontal = view.findViewById(R.id.vpHorizontalCards);
        cardIndicator = view.findViewById(R.id.dotsIndicator);
        rlCardLayout = view.findViewById(R.id.rl_Card);
        tvSwipeRemoveCard = view.findViewById(R.id.tvSwipeRemove);
        rlFirstCardLayout = view.findViewById(R.id.rl_FirstCard);
        ivAddFirstCard = view.findViewById(R.id.ivAddFirstCard);
        tvCashDefault = view.findViewById(R.id.tvCashDefault);
        tvCardDefault = view.findViewById(R.id.tvCardDefault);
        tvPaypalDefault = view.findViewById(R.id.tvPaypalDefault);

        lodingView = view.findViewById(R.id.lodingView);
        // The "**" key path matches every layer of the animation, and each frame is tinted with
        // the restaurant_primary color using SRC_ATOP, so the loader takes that color whatever
        // colors the animation file holds.
        lodingView.addValueCallback(new KeyPath("**"),
                LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return (new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP));
                    }
                });

        rvCards.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The first callback only redraws the default marks from preferences; the second takes a
        // SavedCard and opens the delete confirmation for its id, ignoring any other object.
        savedCardsAdapter = new SavedCardsAdapter(getActivity(), savedCards, 0, (position, object) -> {
            updateDefaultPaymentMethods();
        }, (position, object) -> {
            if (object instanceof SavedCard) {
                int cardId = ((SavedCard) object).id;
                deleteConfirmation(cardId);
            }
        });
        rvCards.setAdapter(savedCardsAdapter);

        // The pager only takes a delete callback, handled the same way as in the vertical list.
        saveCardsUIViewPagerAdapter = new SaveCardsUIViewPagerAdapter(getActivity(), savedCards, 0, new RecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int position, Object object) {
                if (object instanceof SavedCard) {
                    int cardId = ((SavedCard) object).id;
                    deleteConfirmation(cardId);
                }
            }
        });
        // Keeps up to three cards on each side of the current one built and leaves an 8 pixel gap
        // between pages; the transformer fades and scales pages as they move, and the indicator
        // follows the same pager.
        vpCardsHorizontal.setOffscreenPageLimit(3);
        vpCardsHorizontal.setPageMargin(8);
        vpCardsHorizontal.setAdapter(saveCardsUIViewPagerAdapter);
        vpCardsHorizontal.setPageTransformer(true, new AlphaAndScalePageTransformer());
        cardIndicator.attachToPager(vpCardsHorizontal);
    }

    private void setListener() {


        // Both add buttons open the same dialog as a child fragment; when it is dismissed,
        // addCardDialogDismissListener reloads the cards.
        ivAddCard.setOnClickListener(v -> {
            AddCardFragment addCardFragment = new AddCardFragment();
            addCardFragment.show(getChildFragmentManager(), "add_card");
            addCardFragment.setDialogDismissListener(addCardDialogDismissListener);
        });

        // Picking cash replaces any stored default, card or PayPal, with a new 'cod' method; the
        // list adapter is then notified so card rows redraw against the new default.
        llCod.setOnClickListener(v -> {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.type = "cod";
            paymentMethod.title = "Cash on delivery";
            paymentMethod.method_logo = R.drawable.icon_cod;
            myApp.getMyPreferences().saveDefaultPaymentMethod(paymentMethod);
            updateDefaultPaymentMethods();
            savedCardsAdapter.notifyDataSetChanged();
        });

        // Same flow as cash, storing a 'paypal' method as the default.
        llPaypal.setOnClickListener(v -> {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.type = "paypal";
            paymentMethod.title = "PayPal";
            paymentMethod.method_logo = R.drawable.icon_cod;
            myApp.getMyPreferences().saveDefaultPaymentMethod(paymentMethod);
            updateDefaultPaymentMethods();
            savedCardsAdapter.notifyDataSetChanged();
        });

        ivAddFirstCard.setOnClickListener(v -> {
            AddCardFragment addCardFragment = new AddCardFragment();
            addCardFragment.show(getChildFragmentManager(), "add_card");
            addCardFragment.setDialogDismissListener(addCardDialogDismissListener);
        });
    }

    /**
     * Ignores the object it receives and simply reloads the card list from the server.
     */
    private DialogDismissListener addCardDialogDismissListener = new DialogDismissListener() {
        @Override
        public void onDialogDismiss(Object object) {
            fetchCards();
        }
    };

    private void fetchCards() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                lodingView.setVisibility(View.VISIBLE);
            });
        }

        // Requests the customer's saved cards; a success response carries them in
        // result.cardDetails as a JSON array.
        ApiUtils.getAccount(new RequestCreator(String.valueOf(loggedInUser.customerId), "getStripeCard", "MyAccount")).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (myApp.checkErrorMessage(response) == null) {
                    try {
                        // The TypeToken keeps the generic List<SavedCard> type so Gson builds
                        // SavedCard elements rather than untyped maps.
                        Type listCards = new TypeToken<List<SavedCard>>() {
                        }.getType();
                        tvCardsLabel.setText("Cards");
                        // The list is refilled in place so both adapters see the new contents; an
                        // empty cardDetails array still takes this path and shows the card layout
                        // with no cards.
                        savedCards.clear();
                        savedCards.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("cardDetails").toString(), listCards));
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                rvCards.setVisibility(View.VISIBLE);
                                saveCardsUIViewPagerAdapter.notifyDataSetChanged();
                                rlCardLayout.setVisibility(View.VISIBLE);
                                rlFirstCardLayout.setVisibility(View.GONE);
                                tvSwipeRemoveCard.setVisibility(View.VISIBLE);
                                updateDefaultPaymentMethods();
                                savedCardsAdapter.notifyDataSetChanged();
                            });
                        }
                    } catch (JSONException e) {
                        // A success response without result.cardDetails is only logged; the loader
                        // is still hidden below.
                        e.printStackTrace();
                        LogUtils.e(e.getLocalizedMessage());
                    }
                } else {
                    // Any error message is treated as having no cards: the list is emptied, the
                    // first-card layout replaces the card views, and the stored default is cleared
                    // even when it was cash or PayPal, so a later updateDefaultPaymentMethods
                    // shows cash.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            tvCardsLabel.setText("No cards added");
                            savedCards.clear();
                            savedCardsAdapter.notifyDataSetChanged();
                            rvCards.setVisibility(View.GONE);
                            saveCardsUIViewPagerAdapter.notifyDataSetChanged();
                            rlCardLayout.setVisibility(View.GONE);
                            rlFirstCardLayout.setVisibility(View.VISIBLE);
                            tvSwipeRemoveCard.setVisibility(View.GONE);
                        });
                    }

                    myApp.getMyPreferences().saveDefaultPaymentMethod(null);
                }
                // Runs after either branch, so the loader is hidden whatever the server answered.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        lodingView.setVisibility(View.GONE);
                    });
                }
            }

            @Override
            public void onError(ANError anError) {
                // A network failure hides the loader and keeps the cards already shown; the app's
                // no-internet handling runs only when the device reports no connection.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        lodingView.setVisibility(View.GONE);
                    });
                }
                anError.printStackTrace();
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }


    /**
     * The transparent window background lets the dialog layout draw its own shape, and with
     * setCancelable(false) only the two buttons close it; the card is removed only on confirm.
     */
    private void deleteConfirmation(int id) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_remove_card, null);

        TextView tvCancel, tvConfirm;
        tvConfirm = dialogLayout.findViewById(R.id.tvConfirm);
        tvCancel = dialogLayout.findViewById(R.id.tvCancel);

        tvConfirm.setOnClickListener(v -> {
            deleteCard(id);
            alertDialog.dismiss();
        });
        tvCancel.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows the shared progress dialog, asks the server to remove the card by customer id and card
     * id, and dismisses the progress in every outcome.
     */
    private void deleteCard(int id) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        ApiUtils.removeSavedCard(String.valueOf(loggedInUser.customerId), String.valueOf(id)).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String error = myApp.checkErrorMessage(response);
                if (error == null) {
                    try {
                        // Order matters: the default is cleared first if it was this card, then
                        // fetchCards reloads the list and redraws the marks. If result.message is
                        // missing, the exception skips both steps, so a toast still reports
                        // removal but list and default stay as they were.
                        ToastUtils.makeToast(getActivity(), response.getJSONObject("result").getString("message"));
                        checkDefaultMethod(id);
                        fetchCards();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.makeToast(getActivity(), "Card removed successfully");
                    }
                } else {
                    // A server-reported error is only shown as a toast and the card list is left
                    // unchanged.
                    ToastUtils.makeToast(getActivity(), error);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
            }

            @Override
            public void onError(ANError anError) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> progressDialog.dismiss());
                }
                anError.printStackTrace();
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Clears the stored default only when it is a 'stripe' method whose card_id equals the removed
     * id. For example, default card 42 and deleting 42 stores null and the marks fall back to
     * cash; deleting 7 leaves it as is, as does a cash or PayPal default.
     */
    private void checkDefaultMethod(int id) {
        PaymentMethod paymentMethod = myApp.getMyPreferences().getDefaultPaymentMethod();
        if (paymentMethod != null) {
            if (paymentMethod.type.equalsIgnoreCase("stripe")) {
                if (paymentMethod.card_id == id) {
                    myApp.getMyPreferences().saveDefaultPaymentMethod(null);
                    updateDefaultPaymentMethods();
                }
            }
        }
    }
}

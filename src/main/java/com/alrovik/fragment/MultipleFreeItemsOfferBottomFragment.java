/*
 * Lets the user pick the free items for a multi-item offer in an expanded bottom sheet. The offer
 * and its candidate products are passed in the arguments as JSON strings and decoded in
 * onViewCreated before the views are set up. The adapter tracks a checked quantity against the
 * offer's quantity, and confirm is enabled only when the two are equal. Confirming attaches the
 * product list to the offer, hands it to the dismiss listener and closes the sheet.
 */
package com.alrovik.fragment;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.R;
import com.alrovik.adapters.MultipleProductOfferAdapter;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.MultiplePriceOffer;
import com.alrovik.models.OfferProduct;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MultipleFreeItemsOfferBottomFragment extends BottomSheetDialogFragment {

    private ArrayList<OfferProduct> offerProducts = new ArrayList<>();
    private DialogDismissListener dialogDismissListener;
    private MultipleProductOfferAdapter multipleProductOfferAdapter;
    private RecyclerView rvOffers;
    private MultiplePriceOffer multiplePriceOffer;
    private Button btnConfirm;
    /**
     * Gson needs this captured generic type to turn the JSON array back into a list of
     * OfferProduct rather than untyped maps.
     */
    Type type = new TypeToken<List<OfferProduct>>() {
    }.getType();
    TextView tvSubtitle;

    /**
     * Both objects are stored in the arguments as Gson JSON strings and rebuilt in onViewCreated,
     * so the fragment can be recreated from its arguments.
     */
    public static MultipleFreeItemsOfferBottomFragment getInstance(MultiplePriceOffer multiplePriceOffer, ArrayList<OfferProduct> offerProducts) {
        MultipleFreeItemsOfferBottomFragment multipleFreeItemsOfferBottomFragment = new MultipleFreeItemsOfferBottomFragment();
        Bundle args = new Bundle();
        args.putString("offers", new Gson().toJson(offerProducts));
        args.putString("offer_details", new Gson().toJson(multiplePriceOffer));
        multipleFreeItemsOfferBottomFragment.setArguments(args);
        return multipleFreeItemsOfferBottomFragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        if (Build.VERSION.SDK_INT > 21) {
            return R.style.BottomSheetDialogTheme;
        }
        return super.getTheme();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiple_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decoding must happen before initViews, which reads offer_qty and the product list.
        if (getArguments() != null) {
            multiplePriceOffer = new Gson().fromJson(getArguments().getString("offer_details"), MultiplePriceOffer.class);
            offerProducts = new Gson().fromJson(getArguments().getString("offers"), type);
        }
        initViews(view);
        setListeners();
    }


    private void initViews(View view) {
        btnConfirm = view.findViewById(R.id.btnConfirm);
        rvOffers = view.findViewById(R.id.rvOffers);
        tvSubtitle = view.findViewById(R.id.tvSubtitle);
        // Tells the user how many items the offer requires, using offer_qty from the decoded
        // offer.
        tvSubtitle.setText("Please select " + multiplePriceOffer.offer_qty + " quantity");
        // Rechecks the confirm button after every selection change in the adapter, so it turns on
        // only at an exact match with the maximum.
        multipleProductOfferAdapter = new MultipleProductOfferAdapter(offerProducts, (position, item) -> {

            btnConfirm.setEnabled(multipleProductOfferAdapter.checkedQty == multipleProductOfferAdapter.maxQty);
        });
        multipleProductOfferAdapter.maxQty = multiplePriceOffer.offer_qty;
        // Counts quantities already on the products so earlier picks count toward the total; for
        // quantities 1 and 2 with offer_qty 3, confirm starts enabled.
        int prevCount = 0;
        for (OfferProduct offerProduct : offerProducts) {
            prevCount += offerProduct.quantity;
        }
        multipleProductOfferAdapter.checkedQty = prevCount;
        btnConfirm.setEnabled(multipleProductOfferAdapter.checkedQty == multipleProductOfferAdapter.maxQty);
        rvOffers.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvOffers.setAdapter(multipleProductOfferAdapter);
    }


    private void setListeners() {
        btnConfirm.setOnClickListener(view -> {
            // The offer is returned with the product list, which now carries the user's chosen
            // quantities, so the caller gets both the offer and its selections in one object.
            multiplePriceOffer.offerProducts = offerProducts;
            if (dialogDismissListener != null) {
                dialogDismissListener.onDialogDismiss(multiplePriceOffer);
            }
            dismiss();
        });
    }
}

/*
 * Lets the user spread a limited number of free picks over an offer's products. The tick adds or
 * removes a whole product, plus adds one and minus takes one away, and each handler adjusts
 * checkedQty by the same amount as product.quantity. Every tap ends in changed(), even when the
 * limit blocked it. checkedQty is not worked out from the list, so products that arrive already
 * chosen need the caller to set it to match.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.OfferProduct;

import java.util.ArrayList;

/**
 * Free products of a multiple-price offer, each with a tick and a quantity stepper. checkedQty is
 * the sum of chosen quantities and never passes maxQty; every change is reported.
 */
public class MultipleProductOfferAdapter extends RecyclerView.Adapter<MultipleProductOfferAdapter.ProductViewHolder> {
    private ArrayList<OfferProduct> products;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    /**
     * Defaults to 0, which blocks every tick and plus until the caller sets it.
     */
    public int maxQty;
    public int checkedQty;

    public MultipleProductOfferAdapter(ArrayList<OfferProduct> products, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.products = products;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_offer_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        OfferProduct product = products.get(position);
        holder.cbProduct.setText(product.name);
        holder.cbProduct.setChecked(product.checked);
        holder.tvQuantity.setText(String.valueOf(product.quantity));
        holder.cbProduct.setOnClickListener(v -> {
            // Unticking returns the product's whole quantity to the pool. For example, with maxQty
            // 3 and this product at 2 of checkedQty 3, checkedQty drops to 1. Ticking adds exactly
            // one and is ignored once the pool is full.
            if (product.checked) {
                checkedQty -= product.quantity;
                product.quantity = 0;
                product.checked = false;
            } else if (checkedQty < maxQty) {
                checkedQty++;
                product.quantity = 1;
                product.checked = true;
            }
            changed(position, product);
        });
        holder.ivPlus.setOnClickListener(v -> {
            // Plus also ticks the product. With maxQty 3 and checkedQty 3, nothing changes, but
            // the tap is still reported.
            if (checkedQty < maxQty) {
                checkedQty++;
                product.quantity++;
                product.checked = true;
            }
            changed(position, product);
        });
        holder.ivMinus.setOnClickListener(v -> {
            // Minus at quantity 0 does nothing. Reaching 0 unticks the product, so after a minus
            // the tick always equals quantity > 0.
            if (product.quantity > 0) {
                checkedQty--;
                product.quantity--;
                product.checked = product.quantity > 0;
            }
            changed(position, product);
        });
    }

    /**
     * Called after refused taps too, so the listener should read the product's fields and not
     * assume that something changed.
     */
    private void changed(int position, OfferProduct product) {
        notifyItemChanged(position);
        if (recyclerViewItemClickListener != null)
            recyclerViewItemClickListener.onItemClick(position, product);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    protected static class ProductViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbProduct;
        private ImageView ivMinus, ivPlus;
        private TextView tvQuantity;

        public ProductViewHolder(View itemView) {
            super(itemView);
            cbProduct = itemView.findViewById(R.id.cbProduct);
            ivMinus = itemView.findViewById(R.id.ivMinus);
            ivPlus = itemView.findViewById(R.id.ivPlus);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
        }
    }
}

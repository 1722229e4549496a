/*
 * Turns HistoryCart lines into rows of row_order_cart_item. The list is kept by reference, so
 * whoever owns it must notify this adapter after changing it, as OrderHistoryAdapter does once per
 * card. The two constructors differ only in alternateStyle, which changes nothing but the price
 * colour.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.Validators;
import com.alrovik.models.HistoryCart;

import java.util.ArrayList;

/**
 * Cart lines of an order: "quantity x name", the add-on line when there is one, and the price
 * ("Free" when 0). The alternate style (tracking screen) shows prices in the primary colour.
 */
public class OrderHistoryCartAdapter extends RecyclerView.Adapter<OrderHistoryCartAdapter.CartViewHolder> {
    private ArrayList<HistoryCart> carts;
    private boolean alternateStyle;

    public OrderHistoryCartAdapter(ArrayList<HistoryCart> carts) {
        this(carts, false);
    }

    public OrderHistoryCartAdapter(ArrayList<HistoryCart> carts, boolean alternateStyle) {
        this.carts = carts;
        this.alternateStyle = alternateStyle;
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CartViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order_cart_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        HistoryCart cart = carts.get(position);
        // For example, quantity 2 and menu_name "Margherita" give "2 x Margherita".
        holder.tvName.setText(cart.quantity + " x " + cart.menu_name);
        holder.tvSubAddon.setText(cart.subaddons_name);
        // The text is set before the visibility check, and the row hides when the add-on name is
        // null or empty. So a recycled row never keeps the previous add-on showing.
        holder.tvSubAddon.setVisibility(Validators.isNullOrEmpty(cart.subaddons_name) ? View.GONE : View.VISIBLE);
        // Only a price of exactly 0 shows "Free". Any other value, such as 4.5, is formatted by
        // MyApp.df after the currency symbol. The colour is also set on every bind, so recycled
        // rows always match the style.
        holder.tvPrice.setText(cart.total_price == 0 ? "Free" : MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(cart.total_price));
        holder.tvPrice.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), alternateStyle ? R.color.restaurant_primary : R.color.text_primary));
    }

    /**
     * Returns the cart line's own id. RecyclerView uses it only when stable ids are enabled.
     */
    @Override
    public long getItemId(int position) {
        return carts.get(position).id;
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }

    protected static class CartViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvSubAddon, tvPrice;

        public CartViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvSubAddon = itemView.findViewById(R.id.tvSubAddon);
            tvPrice = itemView.findViewById(R.id.tvPrice);
        }
    }
}

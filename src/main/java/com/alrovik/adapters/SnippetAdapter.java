/*
 * Puts a mixed list of objects into two row layouts: OrderHistory items become last-order rows and
 * everything else is treated as a RestaurantMiniSnippet cart row. getItemViewType picks the type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts both the holder and
 * the object by that same type, so the list must hold only these two classes. Clicks go to the
 * optional listener, with null for a cart row and the order for an order row.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.RestaurantMiniSnippet;
import com.alrovik.models.User;

import java.util.ArrayList;

public class SnippetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Object> objects;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    private int RESTAURANT_CART_ITEM = 1, LAST_ORDER = 2;
    private User loggedInUser;

    /**
     * With this constructor the listener stays null, so row clicks do nothing.
     */
    public SnippetAdapter(ArrayList<Object> objects) {
        this.objects = objects;
    }

    public SnippetAdapter(ArrayList<Object> objects, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.objects = objects;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
        loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not an OrderHistory falls to RESTAURANT_CART_ITEM and is later cast
        // to RestaurantMiniSnippet.
        if (objects.get(position) instanceof OrderHistory)
            return LAST_ORDER;
        else
            return RESTAURANT_CART_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == LAST_ORDER) {
            return new LastOrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bottom_last_order, parent, false));
        } else {
            return new CartRestaurantViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bottom_miniview, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        if (getItemViewType(position) == RESTAURANT_CART_ITEM) {
            CartRestaurantViewHolder holder = (CartRestaurantViewHolder) h;
            RestaurantMiniSnippet snippet = (RestaurantMiniSnippet) objects.get(position);
            // Text is the app currency symbol followed by total formatted with the shared MyApp.df
            // format.
            holder.tvTotal.setText(MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(snippet.total));
            holder.itemView.setOnClickListener(v -> {
                if (recyclerViewItemClickListener != null)
                    recyclerViewItemClickListener.onItemClick(position, null);
            });
        }

        if (getItemViewType(position) == LAST_ORDER) {
            LastOrderViewHolder holder = (LastOrderViewHolder) h;
            OrderHistory orderHistory = (OrderHistory) objects.get(position);
            // The label comes from order_type, ignoring case: 'delivery' gives Delivery Order, any
            // other non-empty value gives Pickup Order, and null or empty gives Dine in Order,
            // each followed by the status, e.g. 'DELIVERY' with status 'preparing' shows 'Delivery
            // Order preparing'.
            if (!Validators.isNullOrEmpty(orderHistory.order_type)) {
                if (orderHistory.order_type.equalsIgnoreCase("delivery"))
                    holder.tvOrderStatus.setText("Delivery Order " + orderHistory.status);
                else if (orderHistory.order_type.equalsIgnoreCase("pickup"))
                    holder.tvOrderStatus.setText("Pickup Order " + orderHistory.status);
                else
                    holder.tvOrderStatus.setText("Pickup Order " + orderHistory.status);
            } else
                holder.tvOrderStatus.setText("Dine in Order " + orderHistory.status);

            // An order row needs a non-null restaurant.
            holder.tvRestaurant.setText(orderHistory.restaurant.restaurant_name);

            // This block sets the text; the visibility it sets is then overridden by the status
            // check below.
            if (!Validators.isNullOrEmpty(orderHistory.preparation)) {
                holder.tvTime.setText("Est. arrival - " + orderHistory.preparation);
                holder.tvTime.setVisibility(View.VISIBLE);
            } else {
                holder.tvTime.setText("");
                holder.tvTime.setVisibility(View.GONE);
            }

            // Final visibility depends only on status: hidden for delivered or failed in any
            // letter case, and shown otherwise, even when preparation was empty and the text was
            // cleared; status must not be null.
            if (orderHistory.status.equalsIgnoreCase("delivered") || orderHistory.status.equalsIgnoreCase("failed"))
                holder.tvTime.setVisibility(View.GONE);
            else
                holder.tvTime.setVisibility(View.VISIBLE);

            holder.tvView.setText("View");

            holder.tvView.setOnClickListener(v -> {

                if (recyclerViewItemClickListener != null)
                    recyclerViewItemClickListener.onItemClick(position, orderHistory);

            });
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    protected static class CartRestaurantViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTotal;

        public CartRestaurantViewHolder(View itemView) {
            super(itemView);
            tvTotal = itemView.findViewById(R.id.tvTotal);
        }
    }

    private static class LastOrderViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivRestaurant;
        private TextView tvOrderStatus, tvRestaurant, tvTime, tvView;

        public LastOrderViewHolder(View itemView) {
            super(itemView);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvView = itemView.findViewById(R.id.tvView);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivRestaurant = itemView.findViewById(R.id.ivRestaurantLogo);
        }
    }

}

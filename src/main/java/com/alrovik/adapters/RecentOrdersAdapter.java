/*
 * Binds a caller-owned list of OrderHistory entries to row_recent_order views and hands taps to an
 * optional listener. Each row's creation time is formatted with CommonFunctions.formatTimestamp.
 * The inflater comes from the parent's context, so the adapter holds no Activity.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.OrderHistory;

import java.util.ArrayList;

/**
 * Recent orders to ask about in chat: restaurant, order number, date and status. A tap reports
 * the OrderHistory.
 */
public class RecentOrdersAdapter extends RecyclerView.Adapter<RecentOrdersAdapter.OrderViewHolder> {
    private ArrayList<OrderHistory> orders;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public RecentOrdersAdapter(ArrayList<OrderHistory> orders, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.orders = orders;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recent_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        OrderHistory order = orders.get(position);
        // An order without a restaurant object shows an empty name instead of failing.
        holder.tvRestaurant.setText(order.restaurant != null ? order.restaurant.restaurant_name : "");
        // The number is appended as is, e.g. order_number 1042 reads "Order #1042".
        holder.tvOrderId.setText("Order #" + order.order_number);
        // Every colon is removed from created before formatting, so a time part written 12:30
        // reaches formatTimestamp as 1230; a null created leaves the date empty.
        holder.tvOrderDate.setText(order.created == null ? "" : CommonFunctions.formatTimestamp(order.created.replace(":", ""), "dd MMM yyyy, hh:mm a"));
        holder.tvOrderStatus.setText(order.status);
        // A tap reports the position captured at bind time with this order; a null listener makes
        // the row inert.
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, order);
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    protected static class OrderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRestaurant, tvOrderId, tvOrderDate, tvOrderStatus;

        public OrderViewHolder(View itemView) {
            super(itemView);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
        }
    }
}

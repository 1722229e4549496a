/*
 * Lists orders inside a chat snippet row, inflating one item_chat_order row per order that shows
 * its restaurant name, status and delivery time. A tap on a row hands the listener that row's
 * position and its order.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.ChatOrder;

import java.util.ArrayList;

public class ChatOrdersAdapter extends RecyclerView.Adapter<ChatOrdersAdapter.ChatOrderViewHolder> {

    private ArrayList<ChatOrder> chatOrders;

    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public ChatOrdersAdapter(ArrayList<ChatOrder> chatOrders, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.chatOrders = chatOrders;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public ChatOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_order, parent, false);
        return new ChatOrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ChatOrderViewHolder holder, int position) {
        // Each label is a fixed English phrase plus a field; delivery_date has its colons removed
        // before formatTimestamp renders it as weekday, day, month and 12-hour time with the
        // pattern shown.
        ChatOrder chatOrder = chatOrders.get(position);
        holder.tvTitle.setText("Order from " + chatOrder.restaurant.restaurant_name);
        holder.tvOrderStatus.setText("Your order is " + chatOrder.status);
        holder.tvOrderDate.setText("Placed on " +
                CommonFunctions.formatTimestamp(chatOrder.delivery_date.replace(":", ""), "EEE dd, MMM 'at' hh:mm aa"));
        // The click listener is replaced on every bind, so a recycled row always reports its
        // current position and order.
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null) {
                recyclerViewItemClickListener.onItemClick(position, chatOrder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return chatOrders.size();
    }

    protected static class ChatOrderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvOrderDate, tvOrderStatus;

        public ChatOrderViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
        }
    }

}

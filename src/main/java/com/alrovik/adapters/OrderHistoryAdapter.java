/*
 * Binds each OrderHistory in feed to a card that holds its own RecyclerView of cart lines. The
 * feed is typed Object, but every element is cast to OrderHistory. Each view holder owns an
 * OrderHistoryCartAdapter over its own list, which is refilled on every bind. The status and the
 * logged-in user's review decide whether Track, the review stars and Add review show. Receipt and
 * tracking go through open(), which starts TransportActivity with the order id and a destination
 * key.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.HistoryCart;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.User;
import com.bumptech.glide.Glide;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;

/**
 * Delivery and pickup orders with their cart lines. View receipt and Track open TransportActivity
 * themselves (as DineinOrderHistoryAdapter does); Re-order and Add review go to the listeners.
 */
public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.OrderViewHolder> {
    private Activity activity;
    private ArrayList<Object> feed;
    private RecyclerViewItemClickListener receiptListener, reOrderListener, addReviewListener;

    public OrderHistoryAdapter(Activity activity, ArrayList<Object> feed, RecyclerViewItemClickListener receiptListener,
                               RecyclerViewItemClickListener reOrderListener, RecyclerViewItemClickListener addReviewListener) {
        this.activity = activity;
        this.feed = feed;
        this.receiptListener = receiptListener;
        this.reOrderListener = reOrderListener;
        this.addReviewListener = addReviewListener;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_order_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        OrderHistory order = (OrderHistory) feed.get(position);
        // A missing restaurant leaves the name blank instead of failing.
        holder.tvRestaurant.setText(order.restaurant != null ? order.restaurant.restaurant_name : "");
        holder.tvOrderId.setText("Order #" + order.order_number);
        // The shown total includes the charity amount. For example, a grand total of 12.5 and
        // charity of 1.0 go through MyApp.df as the single sum 13.5.
        holder.tvTotal.setText("Total: " + MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(order.order_grand_total + order.charity_amount));
        // Colons are stripped from created before it reaches CommonFunctions.formatTimestamp, and
        // a null created leaves the date blank.
        holder.tvOrderDate.setText(order.created == null ? "" : CommonFunctions.formatTimestamp(order.created.replace(":", ""), "dd MMM yyyy 'at' hh:mm a"));
        // Any order_type other than "pickup" (case ignored), null included, is labelled Delivery.
        String type = "pickup".equalsIgnoreCase(order.order_type) ? "Pickup" : "Delivery";
        holder.tvOrderStatus.setText(type + " order - " + order.status);
        holder.ratingBar.setRating(order.rating);

        // Refilling the holder's own list and notifying its inner adapter means a recycled card
        // never shows the previous order's lines. A null carts leaves the list empty.
        holder.cartHistory.clear();
        if (order.carts != null) holder.cartHistory.addAll(order.carts);
        holder.adapter.notifyDataSetChanged();

        // Only the first promotion is used. It needs a non-empty promo_image, but base_path is
        // what Glide loads. Otherwise the placeholder is loaded on purpose, so a recycled card
        // drops the old banner.
        if (order.promotionList != null && order.promotionList.size() > 0 && !Validators.isNullOrEmpty(order.promotionList.get(0).promo_image)) {
            Glide.with(activity).load(order.promotionList.get(0).base_path).placeholder(R.drawable.restaurant_banner_placeholder)
                    .error(R.drawable.restaurant_banner_placeholder).into(holder.ivRestaurant);
        } else {
            Glide.with(activity).load(R.drawable.restaurant_banner_placeholder).into(holder.ivRestaurant);
        }

        // status is read without a null check. Track is hidden for delivered and failed orders and
        // shown for every other status.
        boolean delivered = order.status.equalsIgnoreCase("delivered");
        holder.tvTrackOrder.setVisibility(delivered || order.status.equalsIgnoreCase("failed") ? View.GONE : View.VISIBLE);

        // receiptListener is told first, and then the orderView screen opens in any case, so the
        // listener does not need to start it.
        holder.tvReceipt.setOnClickListener(v -> {
            if (receiptListener != null) receiptListener.onItemClick(position, order);
            open(order, "orderView");
        });
        // Track has no listener of its own and only opens the trackOrder destination.
        holder.tvTrackOrder.setOnClickListener(v -> open(order, "trackOrder"));
        holder.tvReOrder.setOnClickListener(v -> {
            if (reOrderListener != null) reOrderListener.onItemClick(position, order);
        });
        holder.tvAddReview.setOnClickListener(v -> {
            if (addReviewListener != null) addReviewListener.onItemClick(position, order);
        });

        // Delivered orders show the customer's own review, or Add review when there is none.
        User user = MyApp.getInstance().getMyPreferences().getLoggedInUser();
        // Only the first review is checked, and it must belong to the logged-in customer. So a
        // delivered order whose first review is someone else's, or with no one logged in, shows
        // Add review.
        boolean reviewed = order.reviews != null && order.reviews.size() > 0 && user != null && order.reviews.get(0).customer_id == user.customerId;
        // The rating is set only when there is a review, but both visibilities are set on every
        // bind, so recycled cards do not keep the previous order's state.
        if (reviewed) holder.reviewRating.setRating(order.reviews.get(0).rating);
        holder.reviewRating.setVisibility(delivered && reviewed ? View.VISIBLE : View.GONE);
        holder.tvAddReview.setVisibility(delivered && !reviewed ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the order id as a String, together with the destination key and hideToolbar true.
     */
    private void open(OrderHistory order, String destination) {
        Intent intent = new Intent(activity, TransportActivity.class);
        intent.putExtra("destination", destination);
        intent.putExtra("hideToolbar", true);
        intent.putExtra("order_id", String.valueOf(order.id));
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return feed.size();
    }

    protected static class OrderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRestaurant, tvOrderId, tvOrderDate, tvOrderStatus, tvTotal, tvReceipt, tvTrackOrder, tvReOrder, tvAddReview;
        private ImageView ivRestaurant;
        private SimpleRatingBar ratingBar, reviewRating;
        private RecyclerView rvCartHistory;
        private OrderHistoryCartAdapter adapter;
        private ArrayList<HistoryCart> cartHistory = new ArrayList<>();

        public OrderViewHolder(View itemView) {
            super(itemView);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvReceipt = itemView.findViewById(R.id.tvViewReceipt);
            tvTrackOrder = itemView.findViewById(R.id.tvTrackOrder);
            tvReOrder = itemView.findViewById(R.id.tvReOrder);
            tvAddReview = itemView.findViewById(R.id.tvAddReview);
            ivRestaurant = itemView.findViewById(R.id.ivRestaurantBanner);
            ratingBar = itemView.findViewById(R.id.rating);
            reviewRating = itemView.findViewById(R.id.userRating);
            rvCartHistory = itemView.findViewById(R.id.rvCartItems);
            // Built once per holder over the holder's cartHistory list, which onBindViewHolder
            // refills. Nested scrolling is turned off so that scroll gestures go to the outer
            // list.
            adapter = new OrderHistoryCartAdapter(cartHistory);
            rvCartHistory.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
            rvCartHistory.setNestedScrollingEnabled(false);
            rvCartHistory.setAdapter(adapter);
        }
    }
}

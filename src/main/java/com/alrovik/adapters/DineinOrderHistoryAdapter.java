/*
 * Lists dine-in order history rows showing restaurant, order number, total, date, table and guest
 * count, the ordered cart items in a nested list, a banner image and the review state.
 * DineInOrderHistory items get the order layout, and onCreateViewHolder wraps whatever it inflates
 * in an OrderViewHolder. Receipt and track-order taps open TransportActivity with a destination
 * extra and the order id. Review and re-order taps go to the listeners passed in.
 * getPercentageLeft is a standalone static helper that reports how much of the span between two
 * dates still lies ahead of now.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.DineInOrderHistory;
import com.alrovik.models.HistoryCart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class DineinOrderHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows read by position. Only DineInOrderHistory items are bound, because other items get view
     * type 0, which onCreateViewHolder would try to inflate as a layout id.
     */
    private ArrayList<Object> feed;
    private Activity activity;
    /**
     * The review and re-order listeners may be null, in which case those taps are ignored.
     */
    private RecyclerViewItemClickListener recyclerViewItemClickListenerReceipt, recyclerViewItemClickListenerReOrder, recyclerViewItemClickListenerAddReview;


    public DineinOrderHistoryAdapter(Activity activity, ArrayList<Object> feed,
                             RecyclerViewItemClickListener recyclerViewItemClickListenerReceipt,
                                     RecyclerViewItemClickListener recyclerViewItemClickListenerReOrder,
                                     RecyclerViewItemClickListener recyclerViewItemClickListenerAddReview) {
        this.feed = feed;
        this.activity = activity;
        this.recyclerViewItemClickListenerReceipt = recyclerViewItemClickListenerReceipt;
        this.recyclerViewItemClickListenerReOrder = recyclerViewItemClickListenerReOrder;
        this.recyclerViewItemClickListenerAddReview = recyclerViewItemClickListenerAddReview;
    }

    @Override
    public int getItemViewType(int position) {
        if (feed.get(position) instanceof DineInOrderHistory) {
            return R.layout.dinein_order_history_item;
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        // Every view type is wrapped in OrderViewHolder, which matches the single order layout.
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        if (getItemViewType(position) == R.layout.dinein_order_history_item) {
            /*******************************************/
            /*          Basic Order Layout             */
            /*******************************************/
            OrderViewHolder orderViewHolder = (OrderViewHolder) holder;
            DineInOrderHistory currentOrder = (DineInOrderHistory) feed.get(position);
            if (currentOrder.restaurant != null) {
                orderViewHolder.tvRestaurant.setText(currentOrder.restaurant.restaurant_name);
            }
            orderViewHolder.tvOrderId.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            orderViewHolder.tvOrderId.setText("Order #" + currentOrder.order_number);

            DecimalFormat df = new DecimalFormat("#.##");
            // The charity amount is added to the grand total before formatting with the shared
            // MyApp.df. For example, a grand total of 20.5 with a charity amount of 1 shows the
            // sum 21.5 after the app currency symbol.
            orderViewHolder.tvTotal.setText("Total: " + MyApp.getInstance().getCurrencySymbol() + MyApp.df.format((currentOrder.order_grand_total+currentOrder.charity_amount)));

            // Colons are stripped from the created string before formatTimestamp renders it as
            // day, short month and year, then 12-hour time with AM/PM. created must be non-null.
            orderViewHolder.tvOrderDate.setText(CommonFunctions.formatTimestamp(currentOrder.created.replace(":",""), "dd MMM yyyy 'at' hh:mm a"));

            orderViewHolder.ratingBar.setRating(currentOrder.rating);

            orderViewHolder.tvTableNumberAndGuests.setText("Table No " + currentOrder.table_no + ", Total Guests " + currentOrder.no_of_guest);

            // The holder owns the list backing its nested adapter. It is cleared and refilled with
            // this order's carts on each bind, otherwise carts from the previously bound order
            // would remain. dinein_carts must be non-null for addAll.
            orderViewHolder.cartHistory.clear();
            orderViewHolder.cartHistory.addAll(currentOrder.dinein_carts);
            orderViewHolder.adapter.notifyDataSetChanged();

            // A recycled holder still carries the listener from its last bind. Removing it first
            // keeps listeners from piling up on the nested list.
            if (orderViewHolder.touchListener != null) {
                orderViewHolder.rvCartHistory.removeOnItemTouchListener(orderViewHolder.touchListener);
            }
            orderViewHolder.touchListener = new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    return false;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            };
            orderViewHolder.rvCartHistory.addOnItemTouchListener(orderViewHolder.touchListener);


            // A remote banner is used only when the first promotion has a non-empty promo_image.
            // The image is loaded from that promotion's base_path, with the placeholder shown
            // while loading and on error.
            if (currentOrder.promotionList != null && currentOrder.promotionList.size()>0 && !Validators.isNullOrEmpty(currentOrder.promotionList.get(0).promo_image)) {
                String promo_url = currentOrder.promotionList.get(0).base_path;
                Glide.with(context)
                        .load(promo_url)
                        .placeholder(R.drawable.restaurant_banner_placeholder)
                        .error(R.drawable.restaurant_banner_placeholder)
                        .into(orderViewHolder.ivRestaurant);
            } else {
                // Loading the placeholder explicitly replaces any banner left over from the row's
                // previous bind.
                Glide.with(context)
                        .load(R.drawable.restaurant_banner_placeholder)
                        .into(orderViewHolder.ivRestaurant);
            }

            // The order id is sent as a string extra along with the dine-in and hide-toolbar
            // flags. The destination value selects the order details view.
            orderViewHolder.tvReceipt.setOnClickListener(v -> {
                Intent intent = new Intent(context, TransportActivity.class);
                intent.putExtra("destination","orderView");
                intent.putExtra("hideToolbar",true);
                intent.putExtra("is_dinein",true);
                intent.putExtra("order_id", String.valueOf(currentOrder.id));
                context.startActivity(intent);// show order details
            });

            // Same extras as the receipt tap, but the destination value selects order tracking.
            orderViewHolder.tvTrackOrder.setOnClickListener(v -> {
                Intent intent = new Intent(context, TransportActivity.class);
                intent.putExtra("destination","trackOrder");
                intent.putExtra("hideToolbar",true);
                intent.putExtra("is_dinein",true);
                intent.putExtra("order_id", String.valueOf(currentOrder.id));
                context.startActivity(intent);// show order tracking
            });

            // position and currentOrder are captured at bind time and passed unchanged to the
            // review listener.
            orderViewHolder.tvAddreview.setOnClickListener(v -> {
                if(recyclerViewItemClickListenerAddReview != null)
                    recyclerViewItemClickListenerAddReview.onItemClick(position, currentOrder);
            });



            orderViewHolder.tvReOrder.setOnClickListener(v -> {
                if(recyclerViewItemClickListenerReOrder != null)
                    recyclerViewItemClickListenerReOrder.onItemClick(position,currentOrder);
            });

            // show review option on delivered order
            if(currentOrder.status.equalsIgnoreCase("delivered")){
                // Review state applies only to delivered orders, and status must be non-null for
                // the comparison above. If the first review belongs to the logged-in customer, its
                // rating replaces the add-review button. Otherwise, or when there are no reviews,
                // the button shows. getLoggedInUser must be non-null here.
                if(currentOrder.reviews != null && currentOrder.reviews.size() > 0){
                    if(currentOrder.reviews.get(0).customer_id == MyApp.getInstance().getMyPreferences().getLoggedInUser().customerId){
                        orderViewHolder.reviewRating.setRating(currentOrder.reviews.get(0).rating);
                        orderViewHolder.reviewRating.setVisibility(View.VISIBLE);
                        orderViewHolder.tvAddreview.setVisibility(View.GONE);
                    }else{
                        orderViewHolder.tvAddreview.setVisibility(View.VISIBLE);
                        orderViewHolder.reviewRating.setVisibility(View.GONE);
                    }
                }else{
                    orderViewHolder.reviewRating.setVisibility(View.GONE);
                    orderViewHolder.tvAddreview.setVisibility(View.VISIBLE);
                }


            }else{
                // Both views are set on every path because holders are reused and would otherwise
                // keep the visibility from the last order.
                orderViewHolder.tvAddreview.setVisibility(View.GONE);
                orderViewHolder.reviewRating.setVisibility(View.GONE);
            }
            orderViewHolder.ratingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return feed.size();
    }

    /**
     * Views for one order row, plus the nested cart list and the touch listener that bind replaces
     * each time.
     */
    protected class OrderViewHolder extends RecyclerView.ViewHolder {
        private View vReservation;
        private TextView tvRestaurant, tvOrderId, tvReOrder, tvReceipt, tvTrackOrder, tvOrderDate, tvTableNumberAndGuests, tvTotal,tvAddreview;
        private ImageView ivRestaurant;
        private SimpleRatingBar ratingBar,reviewRating;

        private RecyclerView rvCartHistory;
        /**
         * Remembered so the next bind can remove it before adding a new one.
         */
        private RecyclerView.OnItemTouchListener touchListener;
        private OrderHistoryCartAdapter adapter;

        /**
         * Shared by reference with the nested adapter, which is why bind refills this list instead
         * of creating a new one.
         */
        private ArrayList<HistoryCart> cartHistory = new ArrayList<>();

        public OrderViewHolder(View itemView) {
            super(itemView);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            ivRestaurant = itemView.findViewById(R.id.ivRestaurantBanner);
            tvReOrder = itemView.findViewById(R.id.tvReOrder);
            tvReceipt = itemView.findViewById(R.id.tvViewReceipt);
            tvTrackOrder = itemView.findViewById(R.id.tvTrackOrder);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvTableNumberAndGuests = itemView.findViewById(R.id.tvTableNumberAndGuests);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            ratingBar = itemView.findViewById(R.id.rating);

            rvCartHistory = itemView.findViewById(R.id.rvCartItems);
            tvAddreview = itemView.findViewById(R.id.tvAddReview);
            reviewRating = itemView.findViewById(R.id.userRating);
            // Each holder gets its own view pool and a vertical, fixed-size inner list with nested
            // scrolling off, so scrolling is handled by the outer list. Stable ids rely on
            // OrderHistoryCartAdapter giving distinct item ids.
            adapter = new OrderHistoryCartAdapter(cartHistory);
            rvCartHistory.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
            rvCartHistory.setRecycledViewPool(new RecyclerView.RecycledViewPool());
            rvCartHistory.setHasFixedSize(true);
            adapter.setHasStableIds(true);
            rvCartHistory.setNestedScrollingEnabled(false);
            rvCartHistory.setAdapter(adapter);
        }
    }

    /**
     * Returns the percentage of the span from delivery to collection that is still ahead of now.
     * The result is 100 at or before the start, and 0 at or after the end or when the end is not
     * after the start. Example: start 0, end 1000, now 250 gives (1000 - 250) * 100 / 1000 = 75.
     * The long arithmetic truncates toward zero. Both dates must be non-null.
     */
    public static int getPercentageLeft(Date delivery, Date collection) {
        long now = System.currentTimeMillis();

        long start = delivery.getTime();
        long end = collection.getTime();

        if (start >= end || now >= end) {
            return 0;
        }

        if (now <= start) {
            return 100;
        }

        return (int) ((end - now) * 100 / (end - start));
    }

}

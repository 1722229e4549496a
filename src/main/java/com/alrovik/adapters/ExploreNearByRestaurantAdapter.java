/*
 * Shows nearby restaurants as cards with a name, rating and banner image, and reports card taps to
 * a listener. Each card's click listener is set once when the view holder is created, and it reads
 * the holder's current layout position when tapped, so it stays correct after the holder is
 * recycled to another row.
 */
package com.alrovik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.R;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Restaurant;

import java.util.ArrayList;

public class ExploreNearByRestaurantAdapter extends RecyclerView.Adapter<ExploreNearByRestaurantAdapter.RestaurantViewHolder> {
    /**
     * Read by position on bind and on tap. The caller's list is kept by reference.
     */
    private ArrayList<Restaurant> restaurants;
    private RecyclerViewItemClickListener restaurantClickListener;

    public ExploreNearByRestaurantAdapter(ArrayList<Restaurant> restaurants, RecyclerViewItemClickListener restaurantClickListener) {
        this.restaurants = restaurants;
        this.restaurantClickListener = restaurantClickListener;
    }

    @NonNull
    @Override
    public RestaurantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RestaurantViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_nearby_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RestaurantViewHolder holder, int position) {
        Restaurant restaurant = restaurants.get(position);
        Context context = holder.itemView.getContext();

        holder.tvRestaurant.setText(restaurant.restaurant_name);
        // The star rating comes from the restaurant's finalReview value.
        holder.ratingBar.setRating(restaurant.finalReview);

        // A remote banner is used only when the first promotion has a non-empty promo_image. It is
        // loaded from that promotion's base_path, with the placeholder shown while loading and on
        // error.
        if (restaurant.promotionList != null && restaurant.promotionList.size()>0 && !Validators.isNullOrEmpty(restaurant.promotionList.get(0).promo_image)) {
            String promo_url = restaurant.promotionList.get(0).base_path;
            Glide.with(context)
                    .load(promo_url)
                    .placeholder(R.drawable.restaurant_banner_placeholder)
                    .error(R.drawable.restaurant_banner_placeholder)
                    .into(holder.ivRestaurant);
        }
        else {
            // Loading the placeholder explicitly replaces any banner left from the holder's
            // previous restaurant.
            Glide.with(context)
                    .load(R.drawable.restaurant_banner_placeholder)
                    .into(holder.ivRestaurant);
        }
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    protected class RestaurantViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRestaurant;
        private ImageView ivRestaurant;
        private SimpleRatingBar ratingBar;

        public RestaurantViewHolder(View itemView) {
            super(itemView);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            ivRestaurant = itemView.findViewById(R.id.ivRestaurant);
            ratingBar = itemView.findViewById(R.id.rating);

            CardView cvRestaurant = itemView.findViewById(R.id.cvRestaurant);

            // The position is read when tapped rather than captured at bind, and is used both as
            // the index and to fetch the restaurant. A null listener makes taps do nothing.
            cvRestaurant.setOnClickListener(v -> {
                if(restaurantClickListener != null)
                    restaurantClickListener.onItemClick(getLayoutPosition(), restaurants.get(getLayoutPosition()));
            });
        }
    }
}

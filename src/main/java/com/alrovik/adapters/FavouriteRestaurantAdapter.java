/*
 * Lists FavouriteRestaurant entries, each showing the name, distance and logo from its nested
 * RestaurantsDetails. The heart icon and the card have separate handlers that report the same
 * position and object to two different callbacks. The list is the caller's reference, so after a
 * removal the caller has to notify this adapter itself. Either listener may be null, and then that
 * tap does nothing.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.FavouriteRestaurant;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Favourite restaurants with a filled heart. The heart reports to favouriteClickListener (the
 * caller removes the row), the card to restaurantClickListener.
 */
public class FavouriteRestaurantAdapter extends RecyclerView.Adapter<FavouriteRestaurantAdapter.RestaurantViewHolder> {
    private Activity activity;
    private ArrayList<FavouriteRestaurant> restaurants;
    private RecyclerViewItemClickListener favouriteClickListener, restaurantClickListener;

    public FavouriteRestaurantAdapter(Activity activity, ArrayList<FavouriteRestaurant> restaurants,
                                      RecyclerViewItemClickListener favouriteClickListener, RecyclerViewItemClickListener restaurantClickListener) {
        this.activity = activity;
        this.restaurants = restaurants;
        this.favouriteClickListener = favouriteClickListener;
        this.restaurantClickListener = restaurantClickListener;
    }

    @NonNull
    @Override
    public RestaurantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RestaurantViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_favourite_restaurant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RestaurantViewHolder holder, int position) {
        FavouriteRestaurant favourite = restaurants.get(position);
        // RestaurantsDetails is read without a null check, so every favourite needs its details
        // filled in before binding.
        FavouriteRestaurant.RestaurantMiniDetails details = favourite.RestaurantsDetails;
        holder.tvRestaurant.setText(details.restaurant_name);
        // to_distance goes into the text as is, with no rounding, so a value of 1.5 shows as "1.5
        // miles".
        holder.tvDistance.setText(details.to_distance + " miles");
        // Glide shows the placeholder while loading and the same drawable again if the load fails,
        // so a row never stays empty.
        Glide.with(activity).load(details.restaurant_logo).placeholder(R.drawable.restaurant_logo_placeholder)
                .error(R.drawable.restaurant_logo_placeholder).into(holder.ivRestaurantLogo);
        // Each handler passes the position and FavouriteRestaurant captured at bind time, so a
        // listener can act on the object without indexing back into the list.
        holder.ivFavourite.setOnClickListener(v -> {
            if (favouriteClickListener != null) favouriteClickListener.onItemClick(position, favourite);
        });
        holder.cvRestaurant.setOnClickListener(v -> {
            if (restaurantClickListener != null) restaurantClickListener.onItemClick(position, favourite);
        });
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    protected static class RestaurantViewHolder extends RecyclerView.ViewHolder {
        private CardView cvRestaurant;
        private ImageView ivRestaurantLogo, ivFavourite;
        private TextView tvRestaurant, tvDistance;

        public RestaurantViewHolder(View itemView) {
            super(itemView);
            cvRestaurant = itemView.findViewById(R.id.cvRestaurant);
            ivRestaurantLogo = itemView.findViewById(R.id.ivRestaurantLogo);
            ivFavourite = itemView.findViewById(R.id.ivFavourite);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvDistance = itemView.findViewById(R.id.tvDistance);
        }
    }
}

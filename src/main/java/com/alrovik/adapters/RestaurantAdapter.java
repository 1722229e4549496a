/*
 * Binds a list of Restaurant models into home-screen cards. Each card shows the name, delivery
 * fee, minimum order, distance, open/closed/preorder labels, logo, promo banner, joined offer
 * names and a favourite heart. onCreateViewHolder inflates the row and the holder caches its views
 * once; onBindViewHolder then fills those views from the model at each position. A tap on the card
 * goes to restaurantClickListener, and a tap on the heart flips the model's isFavourite before
 * reaching favouriteClickListener. The adapter keeps the caller's list object, so later changes to
 * it appear only after the usual RecyclerView notify calls.
 */
package com.alrovik.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Restaurant;

import java.util.ArrayList;

public class RestaurantAdapter extends RecyclerView.Adapter<RestaurantAdapter.RestaurantViewHolder> {

    /**
     * Reassigned from the parent or item view on every create and bind, then used by Glide and to
     * start AuthActivity from the heart tap.
     */
    private Context activity;
    /**
     * The empty initializer is replaced by the constructor argument, so the adapter and its caller
     * share one list.
     */
    private ArrayList<Restaurant> restaurants = new ArrayList<>();
    /**
     * Either listener may be null; both tap handlers check before calling.
     */
    private RecyclerViewItemClickListener favouriteClickListener;
    private RecyclerViewItemClickListener restaurantClickListener;

    public RestaurantAdapter(ArrayList<Restaurant> restaurants, RecyclerViewItemClickListener favouriteClickListener, RecyclerViewItemClickListener restaurantClickListener) {
        this.restaurants = restaurants;
        this.favouriteClickListener = favouriteClickListener;
        this.restaurantClickListener = restaurantClickListener;
    }


    @NonNull
    @Override
    public RestaurantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        activity = parent.getContext();
        View rowItem = LayoutInflater.from(activity).inflate(R.layout.home_restaurant_item, parent, false);
        return new RestaurantViewHolder(rowItem);
    }

    @Override
    public void onBindViewHolder(@NonNull RestaurantViewHolder holder, int position) {
        activity = holder.itemView.getContext();
        Restaurant r = restaurants.get(position);

        holder.tvRestaurant.setText(r.restaurant_name);

        // delivery_charge arrives as a string and must parse as a float: parseFloat throws
        // NumberFormatException on non-numeric text and NullPointerException on null. For example
        // "2.5" gives the currency symbol + df.format(2.5) + " Del Fee", while "0" or any negative
        // value gives "Free Del".
        float deliveryFee = Float.parseFloat(r.delivery_charge);

        if (deliveryFee > 0) {
            holder.tvDeliveryFee.setText(CommonFunctions.StringAppender(MyApp.getInstance().getCurrencySymbol(), CommonFunctions.df.format(deliveryFee), " Del Fee"));
        } else {
            holder.tvDeliveryFee.setText("Free Del");
        }

        // This uses the separate deliveryCharge flag, not the fee above; "yes" in any letter case
        // shows the row. INVISIBLE rather than GONE keeps the row's space, so cards line up either
        // way.
        if (r.deliveryCharge != null && r.deliveryCharge.equalsIgnoreCase("yes")) {
            holder.llFreeDelivery.setVisibility(View.VISIBLE);
        } else {
            holder.llFreeDelivery.setVisibility(View.INVISIBLE);
        }

        holder.tvMinOrder.setText(CommonFunctions.StringAppender(MyApp.getInstance().getCurrencySymbol(), CommonFunctions.df.format(r.minimum_order), " min cost"));
        holder.tvDistance.setText(CommonFunctions.StringAppender(String.valueOf(r.to_distance), " miles"));

        // currentStatus must be non-null, and matching ignores case. Closed and preorder rows
        // shrink the name to 20sp beside their labels, while open rows use 24sp.
        if (r.currentStatus.equalsIgnoreCase("closed")) {
            holder.tvClosed.setVisibility(View.VISIBLE);
            holder.tvPreorder.setVisibility(View.GONE);
            holder.tvRestaurant.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else if (r.currentStatus.equalsIgnoreCase("open")) {
            holder.tvClosed.setVisibility(View.GONE);
            holder.tvPreorder.setVisibility(View.GONE);
            holder.tvRestaurant.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        } else if (r.currentStatus.equalsIgnoreCase("preorder") || r.currentStatus.equalsIgnoreCase("pre-order")) {
            holder.tvClosed.setVisibility(View.VISIBLE);
            holder.tvPreorder.setVisibility(View.VISIBLE);
            holder.tvRestaurant.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        } else {
            holder.tvClosed.setVisibility(View.GONE);
            holder.tvPreorder.setVisibility(View.GONE);
        }

        // The placeholder shows while loading and also replaces a logo that fails to load.
        Glide.with(activity).load(r.restaurant_logo).placeholder(R.drawable.restaurant_logo_placeholder).error(R.drawable.restaurant_logo_placeholder).into(holder.ivRestaurantLogo);
        holder.ratingBar.setRating(r.finalReview);

        // The banner needs a first promotion with a non-empty promo_image. The image actually
        // loaded is that promotion's base_path.
        if (r.promotionList != null && r.promotionList.size() > 0 && !Validators.isNullOrEmpty(r.promotionList.get(0).promo_image)) {

            String path = r.promotionList.get(0).base_path;
            Glide.with(activity).load(path).placeholder(R.drawable.restaurant_banner_placeholder).error(R.drawable.restaurant_banner_placeholder).into(holder.ivRestaurantBanner);
        } else {
            // Loading the placeholder through Glide replaces any banner a recycled holder still
            // shows.
            Glide.with(activity).load(R.drawable.restaurant_banner_placeholder).into(holder.ivRestaurantBanner);
        }

        // Offers are shown only for open restaurants, joined with ", " and no trailing separator;
        // for example ["10% off", "Free drink"] becomes "10% off, Free drink".
        if (r.offertexts != null && r.offertexts.size() > 0) {
            if (r.currentStatus.equalsIgnoreCase("open")) {

                StringBuilder offerTexts = new StringBuilder();
                for (int i = 0; i < r.offertexts.size(); i++) {
                    offerTexts.append(r.offertexts.get(i).offer_name);

                    if(i != (r.offertexts.size() - 1))
                        offerTexts.append(", ");
                }

                holder.tvDiscount.setSelected(true);
                holder.tvDiscount.setText(offerTexts.toString());
                holder.tvDiscount.setVisibility(View.VISIBLE);
            } else {
                holder.tvDiscount.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.tvDiscount.setSelected(false);
            holder.tvDiscount.setVisibility(View.INVISIBLE);
        }

        // The heart is set from the model on every bind because the holder may have shown another
        // restaurant before.
        if (r.isFavourite) {
            holder.ivFavouriteImage.setImageResource(R.drawable.ic_baseline_favorite_24);
        } else {
            holder.ivFavouriteImage.setImageResource(R.drawable.ic_baseline_favorite_border_24);
        }

        // A logged-out user is sent to AuthActivity and the flag stays unchanged. Otherwise
        // r.isFavourite is flipped in place before the listener runs, so the listener sees the new
        // value along with the adapter position read at tap time.
        holder.ivFavouriteImage.setOnClickListener(view -> {
            if (MyApp.getInstance().getMyPreferences().getLoggedInUser() == null) {
                activity.startActivity(new Intent(activity, AuthActivity.class));
            } else {
                r.isFavourite = !r.isFavourite;
                if (r.isFavourite) {
                    holder.ivFavourite.playAnimation();
                    holder.ivFavouriteImage.setImageResource(R.drawable.ic_baseline_favorite_24);
                } else {
                    holder.ivFavourite.pauseAnimation();
                    holder.ivFavouriteImage.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                }
                if (favouriteClickListener != null) {
                    favouriteClickListener.onItemClick(holder.getAdapterPosition(), r);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    /**
     * This is an inner, non-static class so its card tap handler can read the adapter's
     * restaurants list and restaurantClickListener.
     */
    protected class RestaurantViewHolder extends RecyclerView.ViewHolder {

        private TextView tvRestaurant, tvMinOrder, tvDeliveryFee, tvDistance, tvDiscount, tvClosed, tvPreorder;
        private ImageView ivRestaurantBanner, ivRestaurantLogo, ivFavouriteImage;
        private LottieAnimationView ivFavourite;
        private SimpleRatingBar ratingBar;
        private CardView cvRestaurant;
        private LinearLayout llDistance, llFreeDelivery, llMinOrder;

        public RestaurantViewHolder(@NonNull View itemView) {
            super(itemView);

            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvClosed = itemView.findViewById(R.id.tvClosed);
            tvPreorder = itemView.findViewById(R.id.tvPreOrder);
            tvDiscount = itemView.findViewById(R.id.tvDiscount);
            tvMinOrder = itemView.findViewById(R.id.tvMinOrder);
            tvDistance = itemView.findViewById(R.id.tvDistance);
            tvDeliveryFee = itemView.findViewById(R.id.tvDeliveryFee);
            ratingBar = itemView.findViewById(R.id.rating);
            ivFavourite = itemView.findViewById(R.id.ivFavourite);
            ivFavouriteImage = itemView.findViewById(R.id.ivFavouriteImage);
            ivRestaurantBanner = itemView.findViewById(R.id.ivRestaurantBanner);
            ivRestaurantLogo = itemView.findViewById(R.id.ivRestaurantLogo);
            cvRestaurant = itemView.findViewById(R.id.cvRestaurant);
            llDistance = itemView.findViewById(R.id.llDistance);
            llFreeDelivery = itemView.findViewById(R.id.llDeliveryFee);
            llMinOrder = itemView.findViewById(R.id.llMinOrder);

            // The handler is set once per holder. It resolves the row at tap time through
            // getLayoutPosition, so a recycled holder reports the restaurant it currently shows.
            cvRestaurant.setOnClickListener(v -> {
                if (restaurantClickListener != null) {
                    restaurantClickListener.onItemClick(getLayoutPosition(), restaurants.get(getLayoutPosition()));
                }
            });

        }
    }
}

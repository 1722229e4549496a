/*
 * Binds each Review to a row that shows its text, rating, date, the author's name when a user is
 * attached, and the restaurant's reply when there is one. Rows are inflated from the activity
 * passed in, and the click listener given to the constructor is only stored.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Review;

import java.util.ArrayList;

public class RestaurantReviewsAdapter extends RecyclerView.Adapter<RestaurantReviewsAdapter.RestaurantViewHolder> {

    private Activity activity;
    private ArrayList<Review> reviews = new ArrayList<>();
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public RestaurantReviewsAdapter(Activity activity, ArrayList<Review> reviews, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.reviews = reviews;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public RestaurantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RestaurantViewHolder(LayoutInflater.from(activity).inflate(R.layout.restaurant_review_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RestaurantViewHolder holder, int position) {
        Review review = reviews.get(position);
        holder.tvReview.setText(review.message);

        // Visibility is set in both branches so that a recycled row that showed a reply hides it
        // for a review without one.
        if (!Validators.isNullOrEmpty(review.responce)) {
            holder.llRestaurantReply.setVisibility(View.VISIBLE);
            holder.tvRestaurantReply.setText(review.responce);
        } else {
            holder.llRestaurantReply.setVisibility(View.GONE);
        }

        if (review.user != null) {
            holder.tvRatingUserName.setVisibility(View.VISIBLE);
            // First and last name are joined with one space; a null part shows as the text null,
            // since Java string concatenation renders null that way.
            holder.tvRatingUserName.setText(review.user.first_name + " " + review.user.last_name);
        } else
            holder.tvRatingUserName.setVisibility(View.GONE);

        // The rating is set on every bind, so a recycled row never keeps the previous review's
        // stars.
        holder.userRating.setRating(review.rating);

        // Every colon is removed from created before formatting, so '12:30:00' becomes '123000';
        // created must not be null.
        holder.tvDate.setText(CommonFunctions.formatTimestamp(review.created.replace(":", ""),"dd/MM/yyyy"));

    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    protected class RestaurantViewHolder extends RecyclerView.ViewHolder {

        private SimpleRatingBar userRating;
        private TextView tvRestaurantReply, tvRatingUserName, tvReview, tvDate;
        private LinearLayout llRestaurantReply;

        public RestaurantViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvReviewDate);
            tvRestaurantReply = itemView.findViewById(R.id.tvRestaurantReply);
            tvReview = itemView.findViewById(R.id.tvReview);
            tvRatingUserName = itemView.findViewById(R.id.tvRatingUserName);
            llRestaurantReply = itemView.findViewById(R.id.llRestaurantReply);
            userRating = itemView.findViewById(R.id.userRating);
        }

    }
}

/*
 * Lists the reviews of the restaurant held in MyApp.openedRestaurant and shows their average as
 * text and on a star bar. The constructor captures the restaurant. initViews finds the views and
 * binds the adapter to the shared reviews list. onViewCreated then calls updateViews, which copies
 * the reviews in and fills the summary.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.RestaurantReviewsAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.models.Restaurant;
import com.alrovik.models.Review;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RestaurantReviewsFragment extends BaseFragment {

    private RecyclerView rvReviews;
    private RestaurantReviewsAdapter reviewsAdapter;
    private ArrayList<Review> reviews = new ArrayList<>();
    private Restaurant restaurant;
    private TextView tvAverageRating, tvRatingInfo;
    private SimpleRatingBar ratingBar;

    public RestaurantReviewsFragment() {
        // Read once when the object is built, so the static restaurant must be set before the
        // fragment is created.
        restaurant = MyApp.openedRestaurant;
    }

    public static RestaurantReviewsFragment getInstance() {
        RestaurantReviewsFragment fragment = new RestaurantReviewsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reviews, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateViews uses the adapter and text views assigned in initViews, so those must be set
        // before it runs.
        updateViews();
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        rvReviews = rootView.findViewById(R.id.rvNearBy);
        tvAverageRating = rootView.findViewById(R.id.tvAverageRating);
        tvRatingInfo = rootView.findViewById(R.id.tvRatingInfo);
        ratingBar = rootView.findViewById(R.id.rating);
        reviewsAdapter = new RestaurantReviewsAdapter(getActivity(), reviews, (pos, obj) -> reviewClick(pos, obj));
        rvReviews.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvReviews.setAdapter(reviewsAdapter);
    }

    private void updateViews() {
        // Nothing changes when there is no restaurant or no reviews list; the summary views keep
        // whatever the layout gave them.
        if (restaurant != null && restaurant.reviews != null) {
            reviews.clear();
            // The adapter holds this list, so it is refilled in place rather than replaced.
            reviews.addAll(restaurant.reviews);
            reviewsAdapter.notifyDataSetChanged();
            DecimalFormat df = new DecimalFormat("#.#");
            // #.# keeps at most one decimal and drops a trailing zero, so 4.0 shows as 4/5 and 3.5
            // as 3.5/5.
            tvAverageRating.setText(df.format(restaurant.finalReview) + "/5");
            ratingBar.setRating(restaurant.finalReview);
            if (restaurant.reviews != null) {
                // %d takes the list size; for example, 12 reviews read Based on 12 reviews from
                // customers.
                tvRatingInfo.setText(String.format("Based on %d reviews from customers", restaurant.reviews.size()));
            } else {
                tvRatingInfo.setText("No rating yet");
            }
        }

    }

    private void reviewClick(int pos, Object obj) {
    }
}

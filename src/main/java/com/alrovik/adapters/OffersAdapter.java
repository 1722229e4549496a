/*
 * Binds the title and description of each OfferSimplify into one of two layouts, row_offer_tile or
 * row_offer, chosen once for the adapter by gridStyle. The rows only display: no click listeners
 * are set here.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.models.OfferSimplify;

import java.util.ArrayList;

/**
 * Offer cards with a bold title and a description: full-width carousel pages, or grid tiles when
 * gridStyle is set.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferViewHolder> {
    private Activity activity;
    private ArrayList<OfferSimplify> offers;
    private boolean gridStyle;

    /**
     * The two-argument form passes false for gridStyle, which gives the full-width carousel
     * layout.
     */
    public OffersAdapter(Activity activity, ArrayList<OfferSimplify> offers) {
        this(activity, offers, false);
    }

    public OffersAdapter(Activity activity, ArrayList<OfferSimplify> offers, boolean gridStyle) {
        this.activity = activity;
        this.offers = offers;
        this.gridStyle = gridStyle;
    }

    @NonNull
    @Override
    public OfferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // gridStyle is fixed at construction and there is a single view type, so every holder uses
        // the same layout. Both layouts must provide tvTitle and tvDescription.
        return new OfferViewHolder(LayoutInflater.from(activity).inflate(gridStyle ? R.layout.row_offer_tile : R.layout.row_offer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OfferViewHolder holder, int position) {
        OfferSimplify offer = offers.get(position);
        holder.tvTitle.setText(offer.title);
        holder.tvDescription.setText(offer.description);
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    protected static class OfferViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvDescription;

        public OfferViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
        }
    }
}

/*
 * Shows cuisine chips for the partner form. Each bind styles the chip from the cuisine's
 * isSelected flag. A tap changes the flag on the model, redraws that row and then tells the
 * listener, so the listener always reads the new value.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Cuisine;

import java.util.ArrayList;

/**
 * Cuisine tiles of the partner form. A tap flips isSelected, then reports the Cuisine.
 */
public class CuisionitemAdapter extends RecyclerView.Adapter<CuisionitemAdapter.CuisineViewHolder> {
    private Activity activity;
    /**
     * The caller's list is changed in place through isSelected and then read back as the
     * selection.
     */
    private ArrayList<Cuisine> cuisines;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public CuisionitemAdapter(Activity activity, ArrayList<Cuisine> cuisines, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.cuisines = cuisines;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public CuisineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CuisineViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_cuisine_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CuisineViewHolder holder, int position) {
        Cuisine cuisine = cuisines.get(position);
        // cuisine_name wins whenever it is not null, even when empty; only a null cuisine_name
        // falls back to name.
        holder.tvCuisine.setText(cuisine.cuisine_name != null ? cuisine.cuisine_name : cuisine.name);
        // Restyled on every bind, because a recycled holder still shows the previous cuisine's
        // state.
        styleChip(holder.tvCuisine, cuisine.isSelected);
        holder.itemView.setOnClickListener(v -> {
            cuisine.isSelected = !cuisine.isSelected;
            // Rebinding this position restyles the chip from the new isSelected value before the
            // listener runs.
            notifyItemChanged(position);
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, cuisine);
        });
    }

    /**
     * Filled primary chip with white text when selected, grey outline look otherwise.
     */
    static void styleChip(TextView chip, boolean selected) {
        // Package-private and static, so it can style any chip TextView given to it.
        chip.setBackgroundResource(selected ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
        chip.setTextColor(ContextCompat.getColor(chip.getContext(), selected ? R.color.white : R.color.text_primary));
    }

    @Override
    public int getItemCount() {
        return cuisines.size();
    }

    protected static class CuisineViewHolder extends RecyclerView.ViewHolder {
        /**
         * Bound to the R.id.tvChip view of the tile layout.
         */
        TextView tvCuisine;

        public CuisineViewHolder(View itemView) {
            super(itemView);
            tvCuisine = itemView.findViewById(R.id.tvChip);
        }
    }
}

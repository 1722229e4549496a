/*
 * Shows a caller-owned list of Cuisine entries as row_selected_cuisine chips. Each chip's label
 * comes from cuisine_name or name, and every tap goes to one optional listener with the bound
 * position and cuisine.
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
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Cuisine;

import java.util.ArrayList;

/**
 * Chosen cuisines as removable chips. A tap reports the Cuisine; the caller removes it.
 */
public class SelectedCuisionAdapter extends RecyclerView.Adapter<SelectedCuisionAdapter.ChipViewHolder> {
    private Activity activity;
    private ArrayList<Cuisine> cuisines;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public SelectedCuisionAdapter(Activity activity, ArrayList<Cuisine> cuisines, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.cuisines = cuisines;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChipViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_selected_cuisine, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        Cuisine cuisine = cuisines.get(position);
        // cuisine_name wins whenever it is non-null, even if empty; only a null cuisine_name falls
        // back to name.
        holder.tvCuisine.setText(cuisine.cuisine_name != null ? cuisine.cuisine_name : cuisine.name);
        // The position is captured at bind time, so after the caller removes a chip it must notify
        // the adapter for the remaining chips to rebind with current positions.
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, cuisine);
        });
    }

    @Override
    public int getItemCount() {
        return cuisines.size();
    }

    protected static class ChipViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCuisine;

        public ChipViewHolder(View itemView) {
            super(itemView);
            // The chip's text view has the id tvChip in the layout, not tvCuisine.
            tvCuisine = itemView.findViewById(R.id.tvChip);
        }
    }
}

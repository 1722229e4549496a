/*
 * Reuses CuisionitemAdapter's view holder and chip styling for a multi-select row of cuisines.
 * Each Cuisine's isSelected flag and the public selectedCuisines list must agree, and each tap
 * updates both together. The caller starts a reset by setting selectedCuisine to -1 and rebinding,
 * and reads the current choices from the list handed to its listener.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Cuisine;

import java.util.ArrayList;

/**
 * Cuisine filter chips of the home screen. Several may be chosen; a tap reports the whole
 * selectedCuisines list. selectedCuisine is the last tapped position, and -1 (set by a search)
 * clears every choice on the next bind.
 */
public class HomeCuisineAdapter extends RecyclerView.Adapter<CuisionitemAdapter.CuisineViewHolder> {
    private Activity activity;
    private ArrayList<Cuisine> cuisines;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    /**
     * Public so the caller can write -1 into it. A tap overwrites it with the tapped position,
     * which stops the reset.
     */
    public int selectedCuisine;
    public ArrayList<Cuisine> selectedCuisines = new ArrayList<>();

    public HomeCuisineAdapter(Activity activity, ArrayList<Cuisine> cuisines, int selectedCuisine, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.cuisines = cuisines;
        this.selectedCuisine = selectedCuisine;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public CuisionitemAdapter.CuisineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CuisionitemAdapter.CuisineViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CuisionitemAdapter.CuisineViewHolder holder, int position) {
        // This runs on every bind while the value stays -1, but after the first pass
        // selectedCuisines is empty, so later passes change nothing. Only cuisines held in the
        // list are unflagged, and it takes effect only when the caller rebinds, for example with
        // notifyDataSetChanged.
        if (selectedCuisine == -1) {
            for (Cuisine cuisine : selectedCuisines) cuisine.isSelected = false;
            selectedCuisines.clear();
        }
        Cuisine cuisine = cuisines.get(position);
        holder.tvCuisine.setText(cuisine.name);
        CuisionitemAdapter.styleChip(holder.tvCuisine, cuisine.isSelected);
        holder.itemView.setOnClickListener(v -> {
            // Example: tapping an unselected chip at position 2 sets selectedCuisine to 2, flags
            // that cuisine, appends it to selectedCuisines and sends the list with it included. A
            // second tap clears the flag and removes it again.
            selectedCuisine = position;
            cuisine.isSelected = !cuisine.isSelected;
            if (cuisine.isSelected) selectedCuisines.add(cuisine);
            else selectedCuisines.remove(cuisine);
            notifyDataSetChanged();
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, selectedCuisines);
        });
    }

    @Override
    public int getItemCount() {
        return cuisines.size();
    }
}

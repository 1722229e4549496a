/*
 * Shows categories as a list of radio buttons and tracks the choice by id in the static
 * selectedCategory. Binding checks the row whose category_id equals selectedCategory and remembers
 * that button. A click moves the check from the remembered button to the clicked one, stores the
 * new id and reports the position and category to the listener.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Category;

import java.util.ArrayList;

public class RestaurantMenuCategoryAdapter extends RecyclerView.Adapter<RestaurantMenuCategoryAdapter.CategoryViewHolder> {
    private ArrayList<Category> categories = new ArrayList<>();
    private RecyclerViewItemClickListener onCuisineClick;
    private RadioButton checkedRadio;
    private int lastCheckedPosition = -1;
    private int checkedPosition = -1;
    /**
     * Static, so every instance of this adapter shares it; it starts at 0, so a category whose id
     * is 0 is checked before any click.
     */
    public static int selectedCategory ;

    public RestaurantMenuCategoryAdapter(ArrayList<Category> categories, RecyclerViewItemClickListener onCuisineClick) {
        this.categories = categories;
        this.onCuisineClick = onCuisineClick;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {

        Category category = categories.get(position);
        holder.rbTitle.setText(category.category_name);

        // Both branches set the checked state explicitly, because a recycled holder still carries
        // the previous row's state.
        if (category.category_id == selectedCategory) {
            holder.rbTitle.setChecked(true);
            lastCheckedPosition = position;
            checkedRadio = holder.rbTitle;
        } else {
            holder.rbTitle.setChecked(false);
        }

        holder.rbTitle.setOnClickListener(v -> {


            selectedCategory = category.category_id;

            // The old button has to be unchecked by hand since each button sits in its own row and
            // no RadioGroup links them.
            if (checkedRadio != null) checkedRadio.setChecked(false);

            checkedRadio = (RadioButton) v;
            checkedRadio.setChecked(true);
            lastCheckedPosition = position;

            if (onCuisineClick != null)
                onCuisineClick.onItemClick(position, category);
        });

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    protected static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private RadioButton rbTitle;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            rbTitle = itemView.findViewById(R.id.rbTitle);
        }
    }
}

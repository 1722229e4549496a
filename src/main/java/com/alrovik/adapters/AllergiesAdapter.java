/*
 * Shows allergen tags with an icon and a label each; a tag whose iconRes is -1 is a text-only
 * control instead. Control rows are coloured in the primary colour and send taps to the more or
 * less listener according to their name. All rows share one view type, so each bind resets the
 * icon, colour and click handler.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.AllergyItem;

import java.util.ArrayList;

/**
 * Allergen tags of the menu: an icon and a small label each. An item with iconRes -1 is the
 * "More" or "Less" control and reports to the matching listener.
 */
public class AllergiesAdapter extends RecyclerView.Adapter<AllergiesAdapter.AllergyViewHolder> {
    /**
     * May be null, which getItemCount reports as an empty list.
     */
    private ArrayList<AllergyItem> allergies;
    private RecyclerViewItemClickListener moreListener, lessListener;

    public AllergiesAdapter(ArrayList<AllergyItem> allergies, RecyclerViewItemClickListener moreListener, RecyclerViewItemClickListener lessListener) {
        this.allergies = allergies;
        this.moreListener = moreListener;
        this.lessListener = lessListener;
    }

    @NonNull
    @Override
    public AllergyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AllergyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_allergy, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AllergyViewHolder holder, int position) {
        AllergyItem item = allergies.get(position);
        holder.tvName.setText(item.name);
        // -1 marks a control row, which has no icon.
        if (item.iconRes == -1) {
            holder.ivIcon.setVisibility(View.GONE);
            holder.tvName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.restaurant_primary));
            holder.itemView.setOnClickListener(v -> {
                // Only a name equal to "more", ignoring case, goes to moreListener; any other
                // control name, such as "Less", goes to lessListener.
                RecyclerViewItemClickListener listener = item.name.equalsIgnoreCase("more") ? moreListener : lessListener;
                if (listener != null) listener.onItemClick(position, item);
            });
        } else {
            // Icon visibility is set in both branches, because a holder that last showed a control
            // row has its icon hidden.
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(item.iconRes);
            holder.tvName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary));
            // Clears a handler left by a control row that used this holder before.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 instead of throwing.
        return allergies == null ? 0 : allergies.size();
    }

    protected static class AllergyViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvName;

        public AllergyViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }
}

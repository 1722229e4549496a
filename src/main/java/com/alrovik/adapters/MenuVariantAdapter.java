/*
 * Presents the variants of one menu item as a single-choice list. The choice is stored as a static
 * variant id, not a position, so every instance shares it. Each bind checks the radio whose id
 * matches and shows the original price after the app's currency symbol. A tap stores the tapped
 * id, redraws all rows and reports the Variant.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Variant;

import java.util.ArrayList;

/**
 * Sizes of a menu item as radio rows. The checked row is the one whose id equals the static
 * selectedVariant; a tap selects it and reports the Variant.
 */
public class MenuVariantAdapter extends RecyclerView.Adapter<MenuVariantAdapter.VariantViewHolder> {
    /**
     * Being static, the value persists across adapter instances. A new adapter checks whichever
     * row carries the last stored id, and checks no row at all when no variant id matches.
     */
    public static int selectedVariant;
    private Activity activity;
    private ArrayList<Variant> variants;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public MenuVariantAdapter(Activity activity, ArrayList<Variant> variants, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.variants = variants;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public VariantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VariantViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_menu_variant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VariantViewHolder holder, int position) {
        Variant variant = variants.get(position);
        holder.rbVariant.setText(variant.sub_name);
        holder.rbVariant.setChecked(variant.id == selectedVariant);
        holder.tvPrice.setText(MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(variant.orginal_price));
        // One listener is set on both the radio and the row, so a tap on either selects. The full
        // refresh is what unchecks the previous radio, because these RadioButtons sit in separate
        // rows and do not clear each other.
        View.OnClickListener select = v -> {
            selectedVariant = variant.id;
            notifyDataSetChanged();
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, variant);
        };
        holder.rbVariant.setOnClickListener(select);
        holder.itemView.setOnClickListener(select);
    }

    @Override
    public int getItemCount() {
        return variants.size();
    }

    protected static class VariantViewHolder extends RecyclerView.ViewHolder {
        private RadioButton rbVariant;
        private TextView tvPrice;

        public VariantViewHolder(View itemView) {
            super(itemView);
            rbVariant = itemView.findViewById(R.id.rbVariant);
            tvPrice = itemView.findViewById(R.id.tvPrice);
        }
    }
}

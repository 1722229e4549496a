/*
 * Shows one flat RecyclerView list that mixes three item types, using the layout id of each row as
 * its view type. Main add-on and sub add-on rows share one holder whose checkbox flips the
 * selected flag on the model and then calls the listener. The adapter never changes the list or
 * calls notify methods itself, so adding or removing a group's header and sub rows is left to the
 * listener and the list's owner.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Header;
import com.alrovik.models.MainAddOn;
import com.alrovik.models.SubAddOn;

import java.util.ArrayList;

/**
 * Add-on feed of the item sheet: MainAddOn groups, then a Header and its SubAddOn rows for each
 * ticked group. A tap flips the item's selected flag before the listener sees it.
 */
public class AddonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    /**
     * Every element must be a Header, a MainAddOn or a SubAddOn; any other type is treated as a
     * SubAddOn and fails the cast.
     */
    private ArrayList<Object> feed;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public AddonsAdapter(Activity activity, ArrayList<Object> feed, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.feed = feed;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource doubles as the view type, so onCreateViewHolder can inflate the
        // value it is given.
        Object item = feed.get(position);
        if (item instanceof Header) return R.layout.row_addon_header;
        if (item instanceof MainAddOn) return R.layout.row_addon_main;
        return R.layout.row_addon_sub;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(viewType, parent, false);
        // Main and sub rows use the same holder class but different view types, so they are never
        // recycled into each other.
        if (viewType == R.layout.row_addon_header) return new HeaderViewHolder(view);
        return new AddonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = feed.get(position);
        if (item instanceof Header) {
            ((HeaderViewHolder) holder).tvTitle.setText(((Header) item).title);
            return;
        }
        AddonViewHolder addonHolder = (AddonViewHolder) holder;
        if (item instanceof MainAddOn) {
            MainAddOn mainAddOn = (MainAddOn) item;
            addonHolder.cbAddon.setText(mainAddOn.mainaddons_name);
            addonHolder.cbAddon.setChecked(mainAddOn.selected);
        } else {
            SubAddOn subAddOn = (SubAddOn) item;
            addonHolder.cbAddon.setText(subAddOn.subaddons_name);
            addonHolder.cbAddon.setChecked(subAddOn.selected);
            // The price shows only when above zero; for example 1.5 becomes "+", the currency
            // symbol and 1.5 formatted by MyApp.df, while 0 leaves the text blank. Main rows never
            // set tvPrice.
            addonHolder.tvPrice.setText(subAddOn.subaddons_price > 0 ? "+" + MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(subAddOn.subaddons_price) : "");
        }
    }

    @Override
    public int getItemCount() {
        return feed.size();
    }

    /**
     * Not static, because the click handler reads the adapter's feed and listener.
     */
    protected class AddonViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbAddon;
        private TextView tvPrice;

        public AddonViewHolder(View itemView) {
            super(itemView);
            cbAddon = itemView.findViewById(R.id.cbAddon);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            // Attached once per holder, so the position is looked up at tap time and stays correct
            // after rows above it are inserted or removed.
            cbAddon.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION comes while the row is being removed or the layout is pending, and
                // the tap is then ignored.
                if (position == RecyclerView.NO_POSITION) return;
                Object item = feed.get(position);
                // The checkbox has already toggled its own display; this keeps the model in step
                // before the listener reads it.
                if (item instanceof MainAddOn) ((MainAddOn) item).selected = !((MainAddOn) item).selected;
                else ((SubAddOn) item).selected = !((SubAddOn) item).selected;
                if (recyclerViewItemClickListener != null)
                    recyclerViewItemClickListener.onItemClick(position, item);
            });
        }
    }

    /**
     * Static, since a header row has no click handling and does not need the adapter.
     */
    protected static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}

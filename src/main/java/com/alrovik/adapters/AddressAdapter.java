/*
 * Lists saved addresses, showing each one's title over a single line built from its flat number,
 * address and postcode. Tapping a row passes its position and Address to the listener. The join
 * helper is package-private and static so that the address book rows use the same joining rule.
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
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Address;

import java.util.ArrayList;

/**
 * Saved addresses of the location sheet. Tapping a row reports its Address.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {
    private Activity activity;
    /**
     * The caller's list is read directly, so the caller must notify the adapter after changing it.
     */
    private ArrayList<Address> addresses;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public AddressAdapter(Activity activity, ArrayList<Address> addresses, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.addresses = addresses;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddressViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_address, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        Address address = addresses.get(position);
        holder.tvTitle.setText(address.title);
        holder.tvAddress.setText(join(address.flat_no, address.address, address.zipcode));
        // The position passed on is the one from bind time.
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, address);
        });
    }

    /**
     * Joins the non-empty parts with ", ", e.g. ("12", "High St", "") gives "12, High St".
     */
    static String join(String... parts) {
        // The separator goes in only when something has already been appended, so skipped leading
        // parts leave no leading comma; for example ("", "High St", "AB1") gives "High St, AB1".
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // Validators.isNullOrEmpty drops null as well as empty parts, so a part that is only
            // spaces is still kept.
            if (!Validators.isNullOrEmpty(part)) result.append(result.length() > 0 ? ", " : "").append(part);
        }
        // An address with every part empty gives an empty string.
        return result.toString();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    protected static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvAddress;

        public AddressViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvAddress = itemView.findViewById(R.id.tvAddress);
        }
    }
}

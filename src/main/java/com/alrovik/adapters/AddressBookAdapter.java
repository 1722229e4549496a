/*
 * Shows the address book, one row per saved Address, with the postcode in its own field and
 * separate views for edit and delete. Each of the three listeners may be null and, when set,
 * receives the bind-time position and the row's Address.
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
import com.alrovik.models.Address;

import java.util.ArrayList;

/**
 * Address book rows with edit and delete actions. Each listener gets the row's Address.
 */
public class AddressBookAdapter extends RecyclerView.Adapter<AddressBookAdapter.AddressViewHolder> {
    private Activity activity;
    private ArrayList<Address> addresses;
    /**
     * Any of these may be null; each tap checks before calling.
     */
    private RecyclerViewItemClickListener clickListener, editListener, deleteListener;

    public AddressBookAdapter(Activity activity, ArrayList<Address> addresses, RecyclerViewItemClickListener clickListener,
                              RecyclerViewItemClickListener editListener, RecyclerViewItemClickListener deleteListener) {
        this.activity = activity;
        this.addresses = addresses;
        this.clickListener = clickListener;
        this.editListener = editListener;
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddressViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_address_book, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        Address address = addresses.get(position);
        holder.tvTitle.setText(address.title);
        // The postcode is left out of the joined line because it is shown on its own below.
        holder.tvAddress.setText(AddressAdapter.join(address.flat_no, address.address));
        holder.tvPostcode.setText(address.zipcode);
        // Handlers are set on every bind, replacing the ones a recycled holder had from its
        // previous row.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onItemClick(position, address);
        });
        // As clickable children, the edit and delete views take their own taps, so those taps do
        // not also reach the row's handler.
        holder.tvEdit.setOnClickListener(v -> {
            if (editListener != null) editListener.onItemClick(position, address);
        });
        holder.tvDelete.setOnClickListener(v -> {
            if (deleteListener != null) deleteListener.onItemClick(position, address);
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Static, because the handlers are attached in onBindViewHolder rather than in the holder.
     */
    protected static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvAddress, tvPostcode, tvEdit, tvDelete;

        public AddressViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvPostcode = itemView.findViewById(R.id.tvPostcode);
            tvEdit = itemView.findViewById(R.id.tvEdit);
            tvDelete = itemView.findViewById(R.id.tvDelete);
        }
    }
}

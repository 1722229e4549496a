/*
 * Lists vouchers with their code and message, and reports a tap on a row's apply label to the
 * listener with the position and the voucher.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Voucher;

import java.util.ArrayList;

public class VoucherListAdapter  extends  RecyclerView.Adapter<VoucherListAdapter.AddressViewHolder> {

    ArrayList<Voucher> vouchers;
    RecyclerViewItemClickListener recyclerViewItemClickListener;

    public VoucherListAdapter(ArrayList<Voucher> vouchers, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.vouchers = vouchers;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    /**
     * Holds the code, message and apply text views of one item_voucher row.
     */
    public class AddressViewHolder  extends RecyclerView.ViewHolder {

        private TextView tvCode, tvMessage, tvApply;

        public AddressViewHolder(View itemView) {
            super(itemView);
            tvCode = itemView.findViewById(R.id.tvCode);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvApply = itemView.findViewById(R.id.tvApply);

        }
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voucher,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        Voucher voucher = vouchers.get(position);
        holder.tvCode.setText(voucher.voucher_code);
        holder.tvMessage.setText(voucher.voucher_message);
        // The listener is replaced on each bind, so a recycled row never reports the voucher it
        // showed before.
        holder.tvApply.setOnClickListener(v -> {
            // position is captured when the row is bound and the voucher is fetched from the list
            // again at click time, so both refer to the index as of that bind.
            if (recyclerViewItemClickListener != null) recyclerViewItemClickListener.onItemClick(position, vouchers.get(position));
        });
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }
}

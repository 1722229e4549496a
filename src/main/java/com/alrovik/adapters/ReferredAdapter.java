/*
 * Fills row_referred views from a caller-owned list of ReferredList entries; rows are display only
 * and have no click handling. onBindViewHolder derives the name, amount, status colour and date
 * for each row. It uses MyApp's currency symbol and number format and
 * CommonFunctions.formatTimestamp.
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

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.ReferredList;

import java.util.ArrayList;

/**
 * People the customer referred: name, reward amount, status (completed in green) and date.
 */
public class ReferredAdapter extends RecyclerView.Adapter<ReferredAdapter.ReferredViewHolder> {
    private Activity activity;
    private ArrayList<ReferredList> referredLists;

    public ReferredAdapter(Activity activity, ArrayList<ReferredList> referredLists) {
        this.activity = activity;
        this.referredLists = referredLists;
    }

    @NonNull
    @Override
    public ReferredViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReferredViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_referred, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReferredViewHolder holder, int position) {
        ReferredList referred = referredLists.get(position);
        // A null or empty first_name falls back to username. Otherwise the first and last names
        // are joined by a space and trimmed, so first name Ana with a null last_name shows "Ana"
        // with no trailing space.
        holder.tvName.setText(Validators.isNullOrEmpty(referred.first_name) ? referred.username
                : (referred.first_name + " " + (referred.last_name == null ? "" : referred.last_name)).trim());
        // The currency symbol comes first, followed by MyApp.df's text for amount; with symbol "$"
        // and amount 5 this is "$" plus df's rendering of 5.
        holder.tvAmount.setText(MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(referred.amount));
        holder.tvStatus.setText(referred.status);
        // Only a status of "completed", in any case, is green_dark; every other status, null
        // included, uses text_secondary. Setting the colour on every bind keeps a recycled row
        // from staying green.
        holder.tvStatus.setTextColor(ContextCompat.getColor(activity, "completed".equalsIgnoreCase(referred.status) ? R.color.green_dark : R.color.text_secondary));
        // Same colon stripping as elsewhere, but with a date-only pattern; a null created gives an
        // empty date.
        holder.tvDate.setText(referred.created == null ? "" : CommonFunctions.formatTimestamp(referred.created.replace(":", ""), "dd MMM yyyy"));
    }

    @Override
    public int getItemCount() {
        return referredLists.size();
    }

    protected static class ReferredViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvAmount, tvStatus, tvDate;

        public ReferredViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}

/*
 * Binds a caller-owned list of WalletHistory entries to row_transaction views, display only. For
 * each row, one debit flag drives both the sign and the colour of the amount. MyApp supplies the
 * currency symbol and the number format.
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
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.WalletHistory;

import java.util.ArrayList;

/**
 * Wallet transactions: description, date and the amount signed by type (debit "-" in red,
 * credit "+" in green).
 */
public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.TransactionViewHolder> {
    private Activity activity;
    private ArrayList<WalletHistory> transactions;

    public TransactionHistoryAdapter(Activity activity, ArrayList<WalletHistory> transactions, RecyclerViewItemClickListener unused) {
        this.activity = activity;
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransactionViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        WalletHistory transaction = transactions.get(position);
        // Any type other than "debit" in some case, including null or unknown types, is shown as a
        // credit.
        boolean debit = "debit".equalsIgnoreCase(transaction.type);
        holder.tvDescription.setText(transaction.description);
        // Colons are removed from created before formatting, as in the other list rows; a null
        // created leaves the date empty.
        holder.tvDate.setText(transaction.created == null ? "" : CommonFunctions.formatTimestamp(transaction.created.replace(":", ""), "dd MMM yyyy, hh:mm a"));
        // The sign comes from type, not from the stored amount: Math.abs drops any stored sign, so
        // a debit stored as -12.5 or as 12.5 both show "-", the symbol and df's text for 12.5.
        holder.tvAmount.setText((debit ? "-" : "+") + MyApp.getInstance().getCurrencySymbol() + MyApp.df.format(Math.abs(transaction.amount)));
        // Red for debits and green_dark for everything else, set on every bind so recycled rows
        // get the right colour.
        holder.tvAmount.setTextColor(ContextCompat.getColor(activity, debit ? R.color.red : R.color.green_dark));
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    protected static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDescription, tvDate, tvAmount;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvAmount = itemView.findViewById(R.id.tvAmount);
        }
    }
}

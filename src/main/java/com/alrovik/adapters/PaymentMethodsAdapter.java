/*
 * Binds a caller-owned list of PaymentMethod rows into row_payment_method views and forwards taps
 * to one RecyclerViewItemClickListener. onBindViewHolder picks each row's icon, collapses an empty
 * subtitle and shows the tick through isSelected. isSelected compares every row with the single
 * selectedPaymentMethod passed at construction. The list and the selection are held by reference,
 * so the caller changes them and then notifies the adapter to redraw.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.PaymentMethod;

import java.util.ArrayList;

/**
 * Payment methods with logo, title, subtitle and a tick on the selected one (same type and, for
 * cards, same stripe_token_id). The "add" row offers a new card. A tap reports the PaymentMethod.
 */
public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.MethodViewHolder> {
    private Activity activity;
    private ArrayList<PaymentMethod> paymentMethods;
    /**
     * Only compared against rows, never put into the list; null means no row shows a tick.
     */
    private PaymentMethod selectedPaymentMethod;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public PaymentMethodsAdapter(Activity activity, ArrayList<PaymentMethod> paymentMethods, boolean onlyCards,
                                 PaymentMethod selectedPaymentMethod, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.paymentMethods = paymentMethods;
        this.selectedPaymentMethod = selectedPaymentMethod;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public MethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MethodViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_payment_method, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MethodViewHolder holder, int position) {
        PaymentMethod method = paymentMethods.get(position);
        // The add row is recognised by its type alone, ignoring case; it always gets the plus icon
        // and never the tick.
        boolean add = "add".equalsIgnoreCase(method.type);
        if (add) holder.ivMethod.setImageResource(R.drawable.ic_plus);
        else holder.ivMethod.setImageResource(method.method_logo != 0 ? method.method_logo : MyApp.getInstance().paymentMethodLogo(method));
        holder.tvTitle.setText(method.title);
        holder.tvSubtitle.setText(method.subtitle);
        // GONE rather than INVISIBLE, so a row without a subtitle collapses; setting it on every
        // bind also resets recycled rows.
        holder.tvSubtitle.setVisibility(Validators.isNullOrEmpty(method.subtitle) ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the tick's space, so titles stay aligned whether or not a row is
        // selected.
        holder.ivSelect.setVisibility(!add && isSelected(method) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, method);
        });
    }

    /**
     * Types must match ignoring case, and for non-stripe types that alone selects, so a cash row
     * is ticked whenever cash is selected. Stripe rows also need equal stripe_token_id: with two
     * stripe cards holding tokens A and B and a selection holding B, only the second is ticked. A
     * row with a null token never matches.
     */
    private boolean isSelected(PaymentMethod method) {
        if (selectedPaymentMethod == null || selectedPaymentMethod.type == null || !selectedPaymentMethod.type.equalsIgnoreCase(method.type))
            return false;
        return !"stripe".equalsIgnoreCase(method.type) || (method.stripe_token_id != null && method.stripe_token_id.equals(selectedPaymentMethod.stripe_token_id));
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }

    protected static class MethodViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivMethod, ivSelect;
        private TextView tvTitle, tvSubtitle;

        public MethodViewHolder(View itemView) {
            super(itemView);
            ivMethod = itemView.findViewById(R.id.ivMethod);
            ivSelect = itemView.findViewById(R.id.ivSelect);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
        }
    }
}

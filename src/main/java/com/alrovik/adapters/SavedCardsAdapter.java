/*
 * Lists saved cards as swipeable rows, each showing the brand logo, the masked number and a marker
 * for the card that matches the stored default payment method. Tapping a card turns it into a
 * stripe PaymentMethod, saves it as the default in preferences, rebinds every row so the marker
 * moves, and then notifies the selection listener. Tapping the revealed delete action hands the
 * card to the removal listener and closes the row.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.SavedCard;

import java.util.ArrayList;

public class SavedCardsAdapter extends RecyclerView.Adapter<SavedCardsAdapter.SavedCardViewHolder> {
    private Activity activity;
    private ArrayList<SavedCard> savedCards = new ArrayList<>();
    private int selectedSavedCard = 0;
    private RecyclerViewItemClickListener recyclerViewItemClickListener, removeCardListener;
    private RadioButton checkedRadio;
    private int lastCheckedPosition = -1;
    private int checkedPosition = -1;
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public SavedCardsAdapter(Activity activity, ArrayList<SavedCard> savedCards, int selectedSavedCard, RecyclerViewItemClickListener recyclerViewItemClickListener, RecyclerViewItemClickListener removeCardListener) {
        this.activity = activity;
        this.savedCards = savedCards;
        this.selectedSavedCard = selectedSavedCard;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
        this.removeCardListener = removeCardListener;
    }

    @NonNull
    @Override
    public SavedCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SavedCardViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_saved_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SavedCardViewHolder holder, int position) {
        SavedCard savedCard = savedCards.get(position);
        // A temporary PaymentMethod with only type and card_brand set is built just to look up the
        // logo, the same lookup the click handler makes with a full method.
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.type = "stripe";
        paymentMethod.card_brand = savedCard.card_brand;
        holder.ivMethod.setImageResource(MyApp.getInstance().paymentMethodLogo(paymentMethod));
        // Shows four asterisks, a space, then card_number as stored, e.g. '4242' becomes '****
        // 4242'.
        holder.tvTitle.setText("**** " + savedCard.card_number);
        PaymentMethod selectedPaymentMethod = MyApp.getInstance().getMyPreferences().getDefaultPaymentMethod();
        if(selectedPaymentMethod != null){
            // A row is marked as the default only when the saved method's type is stripe and its
            // stripe_token_id equals this card's, ignoring case; a saved method of any other type
            // leaves every row unmarked.
            if(selectedPaymentMethod.type.equalsIgnoreCase("stripe") && selectedPaymentMethod.stripe_token_id.equalsIgnoreCase(savedCard.stripe_token_id)){
                holder.ivSelect.setImageResource(R.drawable.ic_baseline_done_24_contrast_color);
                holder.tvDefault.setVisibility(View.VISIBLE);
            }else{
                holder.tvDefault.setVisibility(View.GONE);
                holder.ivSelect.setImageResource(R.drawable.dot_contrast_circle);
            }
        }else{
            holder.tvDefault.setVisibility(View.GONE);
            holder.ivSelect.setImageResource(R.drawable.dot_contrast_circle);
        }
        holder.llDelete.setOnClickListener(v -> {
            if (removeCardListener != null)
                removeCardListener.onItemClick(position, savedCard);
            // Closing with animation hides the revealed delete action again after removal is
            // requested.
            holder.swipeRevealLayout.close(true);
        });

    }

    @Override
    public int getItemCount() {
        return savedCards.size();
    }

    protected class SavedCardViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivSelect, ivMethod;
        private TextView tvTitle, tvDefault;
        private LinearLayout llCard, llDelete;
        private SwipeRevealLayout swipeRevealLayout;

        public SavedCardViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            ivSelect = itemView.findViewById(R.id.ivSelect);
            ivMethod = itemView.findViewById(R.id.ivMethod);
            llDelete = itemView.findViewById(R.id.llDelete);
            llCard = itemView.findViewById(R.id.llCard);
            tvDefault = itemView.findViewById(R.id.tvDefault);
            swipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout);
            llCard.setOnClickListener(v -> {
                // getLayoutPosition is read at click time, so the card is taken from the list at
                // the row's current position rather than at the one it was bound with.
                SavedCard card = savedCards.get(getLayoutPosition());
                PaymentMethod method = new PaymentMethod();
                method.type = "stripe";
                method.title = "**** " + card.card_number;
                method.card_number = card.card_number;
                method.card_id = card.id;
                method.stripe_customer_id = card.stripe_customer_id;
                method.stripe_token_id = card.stripe_token_id;
                method.card_brand = card.card_brand;
                method.exp_month = card.exp_month;
                method.exp_year = card.exp_year;
                method.method_logo = MyApp.getInstance().paymentMethodLogo(method);

                // Saving comes before notifyDataSetChanged because onBindViewHolder reads the
                // default back from preferences, so the rebind shows the new marker.
                MyApp.getInstance().getMyPreferences().saveDefaultPaymentMethod(method);
                notifyDataSetChanged();
                if (recyclerViewItemClickListener != null)
                    recyclerViewItemClickListener.onItemClick(getLayoutPosition(), savedCards);
            });
        }
    }
}

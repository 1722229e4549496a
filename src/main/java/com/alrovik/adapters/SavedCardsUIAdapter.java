package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.SavedCard;

import java.util.ArrayList;

/**
 * RecyclerView form of the card pages of SaveCardsUIViewPagerAdapter (the wallet uses the pager).
 */
public class SavedCardsUIAdapter extends RecyclerView.Adapter<SavedCardsUIAdapter.CardViewHolder> {
    private ArrayList<SavedCard> savedCards;
    private RecyclerViewItemClickListener removeCardListener;

    public SavedCardsUIAdapter(ArrayList<SavedCard> savedCards, RecyclerViewItemClickListener removeCardListener) {
        this.savedCards = savedCards;
        this.removeCardListener = removeCardListener;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_card_page, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        SavedCard card = savedCards.get(position);
        SaveCardsUIViewPagerAdapter.bindCard(holder.itemView, card);
        holder.itemView.findViewById(R.id.ivDelete).setOnClickListener(v -> {
            if (removeCardListener != null) removeCardListener.onItemClick(position, card);
        });
    }

    @Override
    public int getItemCount() {
        return savedCards.size();
    }

    protected static class CardViewHolder extends RecyclerView.ViewHolder {
        public CardViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Shows a caller-owned list of ProfileMenu entries in row_profile_menu views and passes each tap,
 * with its position and entry, to the listener given at construction. Nothing is copied or
 * filtered; the row count is the list size, so changes to the list appear after the caller
 * notifies the adapter.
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

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.ProfileMenu;

import java.util.ArrayList;

/**
 * Profile menu rows: icon, title and chevron. A tap reports the ProfileMenu.
 */
public class ProfileMenuAdapter extends RecyclerView.Adapter<ProfileMenuAdapter.MenuViewHolder> {
    private Activity activity;
    private ArrayList<ProfileMenu> menus;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public ProfileMenuAdapter(Activity activity, ArrayList<ProfileMenu> menus, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.menus = menus;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_profile_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        ProfileMenu menu = menus.get(position);
        // menu.icon is used directly as a drawable resource id, so it must name an existing
        // drawable.
        holder.ivIcon.setImageResource(menu.icon);
        holder.tvTitle.setText(menu.title);
        // The handler is rebound on every bind, so a recycled row reports its new entry; with a
        // null listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, menu);
        });
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    protected static class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;

        public MenuViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}

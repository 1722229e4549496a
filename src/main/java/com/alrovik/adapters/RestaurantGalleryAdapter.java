/*
 * Loads each RestaurantGallery path into row_gallery's image with Glide. Video entries also get a
 * play mark and, when tapped, open their path through an ACTION_VIEW intent. Picture rows do
 * nothing when tapped.
 */
package com.alrovik.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.models.RestaurantGallery;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Restaurant pictures and videos, full width. A video shows a play mark and opens its URL.
 */
public class RestaurantGalleryAdapter extends RecyclerView.Adapter<RestaurantGalleryAdapter.GalleryViewHolder> {
    private ArrayList<RestaurantGallery> gallery;

    public RestaurantGalleryAdapter(ArrayList<RestaurantGallery> gallery) {
        this.gallery = gallery;
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
        RestaurantGallery item = gallery.get(position);
        // The same drawable shows while loading and when loading fails, so a bad path leaves the
        // banner placeholder instead of an empty or stale image.
        Glide.with(holder.itemView.getContext()).load(item.path).placeholder(R.drawable.banner_placeholder)
                .error(R.drawable.banner_placeholder).into(holder.ivImage);
        // Reset on every bind, so a recycled video row does not keep its play mark when it shows a
        // picture.
        holder.ivPlay.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);
        // Picture rows get a null listener, which clears the handler a recycled video row left
        // behind; the video path is parsed as a Uri and handed to whatever activity handles
        // ACTION_VIEW for it.
        holder.itemView.setOnClickListener(item.isVideo
                ? v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.path)))
                : null);
    }

    @Override
    public int getItemCount() {
        return gallery.size();
    }

    protected static class GalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivImage, ivPlay;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            ivPlay = itemView.findViewById(R.id.ivPlay);
        }
    }
}

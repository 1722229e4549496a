/*
 * Shows restaurant gallery entries in a vertical list taken from the app-wide
 * MyApp.restaurantGallery collection, with no network request of its own. initViews copies that
 * collection into the fragment's list and binds the adapter to the copy.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.RestaurantGalleryAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.models.RestaurantGallery;

import java.util.ArrayList;

public class GalleryFragment extends BaseFragment {
    private RecyclerView rvGallery;
    private ArrayList<RestaurantGallery> galleryFeed = new ArrayList<>();
    private RestaurantGalleryAdapter galleryAdapter;

    public static GalleryFragment getInstance() {
        return new GalleryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Clearing before addAll keeps a re-created view from doubling the entries. Because
        // galleryFeed is a separate ArrayList, later additions or removals in
        // MyApp.restaurantGallery are not seen until initViews runs again.
        galleryFeed.clear();
        galleryFeed.addAll(MyApp.restaurantGallery);
        rvGallery = view.findViewById(R.id.rvGallery);
        galleryAdapter = new RestaurantGalleryAdapter(galleryFeed);
        rvGallery.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvGallery.setAdapter(galleryAdapter);
    }
}

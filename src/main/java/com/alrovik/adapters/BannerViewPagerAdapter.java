/*
 * Builds the pages of the home banner pager, each page an image loaded from MyApp.banne_path
 * followed by the banner's file name, with a tap reporting its position and Banner. Each page view
 * itself serves as the key object the pager tracks, which is what instantiateItem, destroyItem and
 * isViewFromObject rely on.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Banner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Home banner pages. Each page loads MyApp.banne_path + banner_image, and a tap reports the Banner.
 * Pages are rebuilt on every notifyDataSetChanged.
 */
public class BannerViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<Banner> banners;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    /**
     * The third argument is accepted but not stored.
     */
    public BannerViewPagerAdapter(Activity activity, ArrayList<Banner> banners, Object unused, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.activity = activity;
        this.banners = banners;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without attaching so that the container gets the page only once, through
        // addView below.
        View page = LayoutInflater.from(activity).inflate(R.layout.row_banner, container, false);
        Banner banner = banners.get(position);
        ImageView imageView = page.findViewById(R.id.ivBanner);
        // No separator is inserted between path and file name. The placeholder shows while loading
        // and stays when the load fails.
        Glide.with(imageView.getContext())
                .load(MyApp.banne_path + banner.banner_image)
                .placeholder(R.drawable.banner_placeholder)
                .error(R.drawable.banner_placeholder)
                .into(imageView);
        page.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, banner);
        });
        container.addView(page);
        // The page view is returned as the key object, matching the comparison in isViewFromObject
        // and the cast in destroyItem.
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager drop and rebuild all pages, so each image
        // is loaded again.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // The list must not be null.
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

/*
 * Supplies the pages of a ViewPager. Each page is inflated from row_postcode_page when the pager
 * asks for it and filled from the PostcodeViewPager at that position. instantiateItem returns the
 * page view itself as the page key. That is why isViewFromObject compares by identity and
 * destroyItem can cast the key back to a View to remove it.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alrovik.R;
import com.alrovik.models.PostcodeViewPager;

import java.util.ArrayList;

/**
 * Intro pages of the postcode screen: an image, a title and a subtitle each.
 */
public class EnterPostCodeViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<PostcodeViewPager> pages;

    public EnterPostCodeViewPagerAdapter(Activity activity, ArrayList<PostcodeViewPager> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with attachToRoot false and then added by hand, because under the PagerAdapter
        // contract instantiateItem is what adds the page to the container.
        View view = LayoutInflater.from(activity).inflate(R.layout.row_postcode_page, container, false);
        PostcodeViewPager page = pages.get(position);
        ((ImageView) view.findViewById(R.id.ivImage)).setImageResource(page.image);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(page.title);
        ((TextView) view.findViewById(R.id.tvSubtitle)).setText(page.subtitle);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

/*
 * Builds the tabbed pager of the explore screen inside BaseFragment's initViews. The tab set is
 * decided once, when the views are built. A gallery that fills later does not gain a tab until the
 * view is created again.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.adapters.ViewpagerAdapter;
import com.alrovik.base.BaseFragment;

/**
 * Explore tab of MainActivity: nearby restaurants, then the app restaurant's info, offers,
 * reviews and, when there are pictures, its gallery.
 */
public class InfoTabsFragment extends BaseFragment {

    public static InfoTabsFragment getInstance() {
        return new InfoTabsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_tabs, container, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // The offers tab reads this static when it is constructed.
        RestaurantDetailsActivity.openedRestaurant = MyApp.openedRestaurant;
        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        ViewpagerAdapter adapter = new ViewpagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The tabs appear in the order they are added.
        adapter.addFragment(HomeFragment.getInstance(), "Restaurants");
        adapter.addFragment(RestaurantInfoFragment.getInstance(), "Info");
        adapter.addFragment(RestaurantOffersFragment.getInstance(), "Offers");
        adapter.addFragment(RestaurantReviewsFragment.getInstance(), "Reviews");
        // The gallery tab is last and is added only if MyApp.restaurantGallery has entries when
        // this runs.
        if (!MyApp.restaurantGallery.isEmpty()) adapter.addFragment(GalleryFragment.getInstance(), "Gallery");
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        ((TabLayout) view.findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }
}

/*
 * Shows the user's reservations in two swipeable tabs, upcoming and previous, each a
 * ReservationsFragment created with its own key. initTabs fills the pager adapter and links the
 * tab strip to the pager. setTabIcons then replaces each tab's default view with a layout holding
 * a title and an icon, both taken by position from tabTitles and tabIcons. Back goes to the
 * previous screen, or opens MainActivity when this screen is the only one in its task.
 */
package com.alrovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.alrovik.R;
import com.alrovik.adapters.ViewpagerAdapter;
import com.alrovik.base.BaseActivity;
import com.alrovik.fragment.ReservationsFragment;

public class ReservationHistoryActivity extends BaseActivity {

    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    private ViewPager vpReservations;
    private ImageView ivBack;
    private LinearLayout llBackArrow;
    private TextView tvScreenTitle;
    private ViewpagerAdapter viewpagerAdapter;
    /**
     * Read by tab index in setTabIcons, so both arrays must match the order and count of the
     * fragments added in initTabs.
     */
    public String[] tabTitles = new String[]{"Upcoming", "Previous"};
    public int[] tabIcons = new int[]{R.drawable.tab_icon_upcoming,
            R.drawable.tab_icon_previous};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_history);
        initViews();
        updateUserName();
        setListeners();
        initTabs();
        tvScreenTitle.setText("Reservation History");
        tvScreenTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        tvUserName = findViewById(R.id.tvUserName);
        appBarLayout = findViewById(R.id.appbarLayout);
        tabLayout = findViewById(R.id.tabLayout);
        vpReservations = findViewById(R.id.vpReservations);
        ivBack = findViewById(R.id.ivBackArrow);
        llBackArrow = findViewById(R.id.llBackArrow);
        tvScreenTitle = findViewById(R.id.tvScreenTitle);
    }

    private void setListeners() {
        llBackArrow.setOnClickListener(v -> onBackPressed());
    }

    private void initTabs() {
        // With this behaviour, only the visible page reaches the resumed state, and the other page
        // stays started.
        viewpagerAdapter = new ViewpagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewpagerAdapter.addFragment(ReservationsFragment.getInstance("upcoming"), "Upcoming");
        viewpagerAdapter.addFragment(ReservationsFragment.getInstance("previous"), "Previous");
        vpReservations.setAdapter(viewpagerAdapter);
        tabLayout.setupWithViewPager(vpReservations);
        // Must run after setupWithViewPager, which creates the tabs that this loop customises.
        setTabIcons();
    }

    private void setTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View tabView = LayoutInflater.from(this).inflate(R.layout.item_tab_with_icon, null);
            TextView text = tabView.findViewById(R.id.tvTabTitle);
            ImageView icon = tabView.findViewById(R.id.ivTabLogo);
            text.setText(tabTitles[i]);
            icon.setImageResource(tabIcons[i]);
            tab.setCustomView(tabView);
            // Child 0 of the TabLayout is its tab strip. Each tab view is set to wrap_content so
            // that it sizes to its custom content instead of its default width.
            LinearLayout tabLayout1 = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout1.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            tabLayout1.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // When this screen is the task root, plain back would leave the app, so it opens
        // MainActivity instead.
        if (!isTaskRoot()) {
            super.onBackPressed();
        } else {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }
}

/*
 * Builds the order history screen: a ViewPager with two OrderHistoryFragment pages, "upcoming"
 * then "previous", linked to a TabLayout whose tabs get custom icon-and-title views. initViews
 * sets the title, hides the loading indicators and shows the pager and tabs. onViewCreated then
 * builds the pager and wires the back arrow to the activity's back handling. tabTitles and
 * tabIcons are read by tab position, so their order must match the pages added in setUpViewPager.
 */
package com.alrovik.fragment;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.google.android.material.tabs.TabLayout;
import com.alrovik.R;
import com.alrovik.adapters.ViewpagerAdapter;
import com.alrovik.base.BaseFragment;

public class OrderHistoryTabsFragment extends BaseFragment {

    private ImageView ivBackArrow;
    private LinearLayout llBackArrow;
    private TextView tvScreenTitle;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewpagerAdapter viewpagerAdapter;
    /**
     * Indexed by tab position in setTabIcons, so each array needs at least as many entries as
     * there are pages.
     */
    public String[] tabTitles = new String[]{"Upcoming", "Previous"};
    public int[] tabIcons = new int[]{R.drawable.tab_icon_upcoming, R.drawable.tab_icon_previous};

    public OrderHistoryTabsFragment() {
        // Required empty public constructor
    }

    @NonNull
    public static OrderHistoryTabsFragment getInstance() {
        OrderHistoryTabsFragment fragment = new OrderHistoryTabsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the viewPager and tabLayout found in initViews.
        setUpViewPager();

        llBackArrow.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);

        ProgressBar pbLoading = v.findViewById(R.id.pbLoading);
        LottieAnimationView lodingView = v.findViewById(R.id.lodingView);

        // The "**" key path matches every layer, so the whole animation is tinted with
        // restaurant_primary using SRC_ATOP. The view itself is hidden further down in this
        // method.
        lodingView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
                    }
                });

        tvUserName = v.findViewById(R.id.tvUserName);

        ivBackArrow = v.findViewById(R.id.ivBackArrow);
        llBackArrow = v.findViewById(R.id.llBackArrow);
        tvScreenTitle = v.findViewById(R.id.tvScreenTitle);
        viewPager = v.findViewById(R.id.viewPager);
        tabLayout = v.findViewById(R.id.tabLayout);

        tvScreenTitle.setVisibility(View.VISIBLE);
        tvScreenTitle.setText("Order History");

        pbLoading.setVisibility(View.GONE);
        lodingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void setUpViewPager() {
        // Passes BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, under which FragmentPagerAdapter moves
        // only the visible page to the resumed state.
        viewpagerAdapter = new ViewpagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewpagerAdapter.addFragment(OrderHistoryFragment.getInstance("upcoming"), "Upcoming");
        viewpagerAdapter.addFragment(OrderHistoryFragment.getInstance("previous"), "Previous");
        viewPager.setAdapter(viewpagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter, so setTabIcons must run after it
        // or its custom views would be replaced.
        tabLayout.setupWithViewPager(viewPager);
        setTabIcons();
    }

    private void setTabIcons() {
        // For each tab, sets a custom item_tab_with_icon view filled from the arrays at the same
        // index. It then sets that tab's view in the TabLayout's first child (its tab strip) to
        // WRAP_CONTENT width, so each tab sizes to its content.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View customTabView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab_with_icon, null);
            TextView tvTabTitle = customTabView.findViewById(R.id.tvTabTitle);
            ImageView ivTabLogo = customTabView.findViewById(R.id.ivTabLogo);
            tvTabTitle.setText(tabTitles[i]);
            ivTabLogo.setImageResource(tabIcons[i]);
            tab.setCustomView(customTabView);
            LinearLayout slidingTabStrip = ((LinearLayout) tabLayout.getChildAt(0));
            LinearLayout tabView = (LinearLayout) slidingTabStrip.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tabView.setLayoutParams(layoutParams);
        }
    }
}

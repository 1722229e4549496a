package com.alrovik.adapters;

/**
 * Type of HomeFragment's bannerAdapter field, which nothing assigns (the home screen uses BannerViewPagerAdapter).
 */
public class BannerAdapter {
}

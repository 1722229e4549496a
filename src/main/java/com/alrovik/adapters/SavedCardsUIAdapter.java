package com.alrovik.adapters;

/**
 * Type of WalletFragment's savedCardsUIAdapter field, which nothing assigns (the wallet uses SaveCardsUIViewPagerAdapter).
 */
public class SavedCardsUIAdapter {
}

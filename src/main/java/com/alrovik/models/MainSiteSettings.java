/*
 * Groups the site settings with reward-point and referral options; the referral options sit in a
 * field named referrals.
 */
package com.alrovik.models;

public class MainSiteSettings {
    public SiteSettings sitesettings;
    public RewardPoint rewardPoint;
    public Referral referrals;

    public static class RewardPoint {
        public String reward_option;
    }

    public static class Referral {
        public String referral_option, invite_amount;
    }
}

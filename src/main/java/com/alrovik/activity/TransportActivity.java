/*
 * Acts as a single host for many screens. onCreate reads the launching intent's extras, sets up
 * the toolbar from them, picks a fragment by the "destination" key and places it in the container.
 * It passes on the whole extras bundle as that fragment's arguments. On recreation the fragment
 * manager brings the fragment back, so only the toolbar is set up again. Results of requests made
 * by the activity itself are passed to the hosted fragment.
 */
package com.alrovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.alrovik.R;
import com.alrovik.fragment.AlrovikChatWindowFragment;
import com.alrovik.fragment.AppUpdateFragment;
import com.alrovik.fragment.CartCheckoutFragment;
import com.alrovik.fragment.CreditsFragment;
import com.alrovik.fragment.DineinCartCheckoutFragment;
import com.alrovik.fragment.DineinOrderHistoryFragment;
import com.alrovik.fragment.EmailNotificationFragment;
import com.alrovik.fragment.EnterPostcodeFragment;
import com.alrovik.fragment.FavouriteRestaurantsFragment;
import com.alrovik.fragment.FeedbackFragment;
import com.alrovik.fragment.HelpFAQFragment;
import com.alrovik.fragment.HelpMainFragment;
import com.alrovik.fragment.OrderHistoryTabsFragment;
import com.alrovik.fragment.OrderReceiptFragment;
import com.alrovik.fragment.ProfileEditFragment;
import com.alrovik.fragment.PushNotificationFragment;
import com.alrovik.fragment.ReferralHistoryFragment;
import com.alrovik.fragment.RestaurantChatFragment;
import com.alrovik.fragment.RestaurantHomeFragment;
import com.alrovik.fragment.RewardsFragment;
import com.alrovik.fragment.SelectCountryFragment;
import com.alrovik.fragment.SmsNotificationFragment;
import com.alrovik.fragment.TrackOrderFragment;
import com.alrovik.fragment.WalletFragment;
import com.alrovik.fragment.WebViewFragment;
import com.alrovik.fragment.becompartner.CompanyDetailFragment;
import com.alrovik.fragment.becompartner.MenuLogoFragment;
import com.alrovik.fragment.becompartner.PartnerDetailFragment;
import com.alrovik.fragment.becompartner.ReceivingOrderFragment;
import com.alrovik.fragment.becompartner.RestaurantAgreementFragment;
import com.alrovik.fragment.becompartner.ThankYouFragment;

/**
 * Hosts the one screen named by the "destination" extra. Every extra becomes the fragment's
 * arguments; "name" is the toolbar title unless "hideToolbar" is set.
 */
public class TransportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport);
        // Without extras an empty bundle stands in, so getString gives null and getBoolean gives
        // false below instead of failing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // With no "name" extra the title is null.
        toolbar.setTitle(extras.getString("name"));
        // Runs on every create, because the toolbar view is new each time even when the fragment
        // is restored.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (extras.getBoolean("hideToolbar")) toolbar.setVisibility(View.GONE);
        // After recreation the fragment manager restores the fragment already in flContainer;
        // replacing it here would discard the restored instance and its state.
        if (savedInstanceState != null) return;
        Fragment fragment = getFragment(extras.getString("destination"));
        // An unknown or missing destination closes the screen at once instead of showing an empty
        // container.
        if (fragment == null) {
            finish();
            return;
        }
        // Arguments include "destination", "name" and "hideToolbar" along with any screen-specific
        // extras.
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }

    private Fragment getFragment(String destination) {
        // String.valueOf turns a null destination into the text "null", which matches no case, so
        // a missing extra reaches the default branch instead of throwing in the switch.
        switch (String.valueOf(destination)) {
            case "select_country": return SelectCountryFragment.getInstance();
            case "app_update": return AppUpdateFragment.getInstance();
            case "postcode": return EnterPostcodeFragment.getInstance();
            // Both keys build the same fragment; it can tell them apart only through the
            // "destination" value in its arguments.
            case "dinein_menu":
            case "search_menu": return RestaurantHomeFragment.getInstance();
            case "dinein_checkout": return DineinCartCheckoutFragment.getInstance();
            case "cart": return CartCheckoutFragment.getInstance();
            case "orderView": return OrderReceiptFragment.getInstance();
            case "trackOrder": return TrackOrderFragment.getInstance();
            case "alrovik_chat_window": return AlrovikChatWindowFragment.getInstance();
            case "restaurant_chat": return RestaurantChatFragment.getInstance();
            case "webview": return WebViewFragment.getInstance();
            case "referral_history": return ReferralHistoryFragment.getInstance();
            case "faq": return HelpFAQFragment.getInstance();
            case "profile_edit": return ProfileEditFragment.getInstance();
            case "wallet": return WalletFragment.getInstance();
            case "rewards": return RewardsFragment.getInstance();
            case "credits": return CreditsFragment.getInstance();
            case "orders": return OrderHistoryTabsFragment.getInstance();
            case "dinein_history": return DineinOrderHistoryFragment.getInstance();
            case "push_notification": return PushNotificationFragment.getInstance();
            case "sms_notification": return SmsNotificationFragment.getInstance();
            case "email_notification": return EmailNotificationFragment.getInstance();
            case "help": return HelpMainFragment.getInstance();
            case "feedback": return FeedbackFragment.getInstance();
            case "favourites": return FavouriteRestaurantsFragment.getInstance();
            // The become-partner screens each have their own key, starting from
            // PartnerDetailFragment.
            case "become_partner": return PartnerDetailFragment.getInstance();
            case "receivingorder": return ReceivingOrderFragment.getInstance();
            case "company_details": return CompanyDetailFragment.getInstance();
            case "menu&logo": return MenuLogoFragment.getInstance();
            case "restaurant_agreement": return RestaurantAgreementFragment.getInstance();
            case "thankyou": return ThankYouFragment.getInstance();
            // Null makes onCreate finish the activity.
            default: return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started carry codes above 0xFFFF and reach it through super; the
        // activity's own (e.g. the share dialog's) are handed on here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // Only the fragment currently in flContainer receives the result.
        if (fragment != null && requestCode <= 0xFFFF) fragment.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Hosts the bottom navigation, swapping one fragment at a time into the flHome container and
 * keeping badges on two navigation items up to date. onCreate builds the views and listeners, then
 * selects the tab named by the "destination" extra, and that selection loads the first fragment
 * through manageFragments. Cart-count, chat-count and toast updates arrive as local broadcasts,
 * registered in onResume and dropped in onStop, and the cart count is also re-read from the
 * database on every resume. The profile and cart tabs send a logged-out user to AuthActivity
 * instead of opening. A NotificationService is started at launch unless one is already listed as
 * running.
 */
package com.alrovik.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alrovik.R;
import com.alrovik.base.BaseActivity;
import com.alrovik.common.Validators;
import com.alrovik.fragment.CartCheckoutFragment;
import com.alrovik.fragment.DineinCartCheckoutFragment;
import com.alrovik.fragment.InfoTabsFragment;
import com.alrovik.fragment.ProfileFragment;
import com.alrovik.fragment.RestaurantHomeFragment;
import com.alrovik.fragment.SettingsFragment;
import com.alrovik.models.CartSummary;
import com.alrovik.notification.NotificationService;
import com.alrovik.utils.Constants;
import com.alrovik.utils.ToastUtils;

public class MainActivity extends BaseActivity {

    private BottomNavigationView bottomNavigationView;
    private BroadcastReceiver broadcastReceiver, chatCountBroadCastReceiver;

    private String destination;
    public static TextView tvCartItemsCountBadge;
    public TextView tvSettingNotification_Badge;
    public static int totalMessageCount;

    Intent mServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        destination = getIntent().getStringExtra("destination");
        initViews();
        toastListener();
        // Listeners are installed before the tab selection below, because selecting an item
        // reaches manageFragments only through the listener set here.
        setListeners();
        // A missing or unrecognised destination falls back to the home tab.
        if (!Validators.isNullOrEmpty(destination) && destination.equalsIgnoreCase("profile")) {
            bottomNavigationView.setSelectedItemId(R.id.btmProfile);
        } else if (!Validators.isNullOrEmpty(destination) && destination.equalsIgnoreCase("settings")) {
            bottomNavigationView.setSelectedItemId(R.id.btmSettings);
        } else if (!Validators.isNullOrEmpty(destination) && destination.equalsIgnoreCase("cart")) {
            bottomNavigationView.setSelectedItemId(R.id.btmCart);
        } else if (!Validators.isNullOrEmpty(destination) && destination.equalsIgnoreCase("explore")) {
            bottomNavigationView.setSelectedItemId(R.id.btmExplore);
        } else {
            bottomNavigationView.setSelectedItemId(R.id.btmHome);
        }
        initService();
        // Shows the chat count the app already holds, before any broadcast arrives.
        updateChatCount(myApp.chatCount);
    }

    @Override
    protected void initViews() {
        super.initViews();
        bottomNavigationView = findViewById(R.id.bottmNavigationView);
        bottomNavigationView.getMenu().findItem(R.id.btmHome).setChecked(true);
        bottomNavigationView.setItemIconTintList(null);
        llToastLayout = findViewById(R.id.llToastMessage);
        tvToastMessage = findViewById(R.id.tvToastMessage);

        // Badge on the fourth bottom navigation item
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        // Child 0 of the BottomNavigationView is its menu view, whose children are the item views
        // in menu order. Index 3 is therefore the fourth item, and updateChatCount drives this
        // badge.
        View v = bottomNavigationMenuView.getChildAt(3);
        BottomNavigationItemView itemView = (BottomNavigationItemView) v;

        View badge = LayoutInflater.from(this)
                .inflate(R.layout.bottomnavigation_notification_badge, bottomNavigationMenuView,
                        false);

        tvSettingNotification_Badge = badge.findViewById(R.id.tvNotification_Badge);
        tvSettingNotification_Badge.setVisibility(View.GONE);
        // The badge is inflated without being attached (false) and then added to the item view, so
        // it is drawn inside that item.
        itemView.addView(badge);

        // Cart items count badge on the fifth bottom navigation item
        BottomNavigationMenuView cartMenuView =
                (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        // Index 4 is the fifth item, whose badge updateCartCount shows and hides.
        BottomNavigationItemView cartItemView = (BottomNavigationItemView) cartMenuView.getChildAt(4);

        View v1 = LayoutInflater.from(this)
                .inflate(R.layout.bottomnavigation_notification_badge, cartMenuView, false);

        tvCartItemsCountBadge = v1.findViewById(R.id.tvNotification_Badge);
        tvCartItemsCountBadge.setVisibility(View.GONE);
        cartItemView.addView(v1);
    }

    private void setListeners() {
        // When manageFragments returns false, the tapped item is not marked as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(this::manageFragments);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying update_cart_count set to true trigger a re-read of the
                // cart.
                if (intent.getBooleanExtra("update_cart_count", false)) {
                    updateCartCount();
                }
            }
        };
        chatCountBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a count reads as 0, which hides the badge.
                int count = intent.getIntExtra("count", 0);
                updateChatCount(count);
            }
        };
        toastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A non-empty message is shown in the in-screen banner, and an empty or missing
                // one hides it at once. Every broadcast also schedules a hide 2500 ms later.
                runOnUiThread(() -> {
                    if (intent != null && intent.getExtras() != null) {
                        String message = intent.getStringExtra("message");
                        if (!Validators.isNullOrEmpty(message)) {
                            llToastLayout.setVisibility(View.VISIBLE);
                            tvToastMessage.setText(message);
                        } else {
                            llToastLayout.setVisibility(View.GONE);
                        }
                    } else {
                        llToastLayout.setVisibility(View.GONE);
                    }
                    llToastLayout.postDelayed(() -> llToastLayout.setVisibility(View.GONE), 2500);
                });
            }
        };
    }

    private void updateChatCount(int count) {
        runOnUiThread(() -> {
            // The text is set even when the badge is hidden. A count of 0 or below hides it.
            tvSettingNotification_Badge.setText(String.valueOf(count));
            if (count > 0) {
                tvSettingNotification_Badge.setVisibility(View.VISIBLE);
            } else {
                tvSettingNotification_Badge.setVisibility(View.GONE);
            }
        });
    }

    private void updateCartCount() {
        new Thread(() -> {
            // The cart summary is read off the UI thread and the badge is updated back on it. No
            // summary, or 0 items, hides the badge, while 3 items shows "3".
            CartSummary cS = myApp.getAppDatabase().cartDao().getCartSummary();
            runOnUiThread(() -> {
                if (cS != null && cS.items > 0) {
                    tvCartItemsCountBadge.setVisibility(View.VISIBLE);
                    tvCartItemsCountBadge.setText(String.valueOf(cS.items));
                } else {
                    tvCartItemsCountBadge.setVisibility(View.GONE);
                    tvCartItemsCountBadge.setText("0");
                }
            });
        }).start();
    }

    /**
     * Maps each navigation item to its fragment. Returning true marks the item selected and
     * returning false leaves the current one in place, as it does for an unknown id.
     */
    private boolean manageFragments(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.btmHome) {
            changeFragment(RestaurantHomeFragment.getInstance());
            return true;
        } else if (menuItem.getItemId() == R.id.btmExplore) {
            changeFragment(InfoTabsFragment.getInstance());
            return true;
        } else if (menuItem.getItemId() == R.id.btmProfile) {
            // A logged-out user is sent to the login screen, and the profile tab is not selected.
            if (myApp.getMyPreferences().getLoggedInUser() == null) {
                openLoginScreen();
                return false;
            }
            changeFragment(ProfileFragment.getInstance());
            return true;
        } else if (menuItem.getItemId() == R.id.btmCart) {
            Fragment homeFragment = getSupportFragmentManager().findFragmentById(R.id.flHome);
            // Tapping cart while either checkout fragment is already in flHome does nothing, so an
            // open dine-in checkout is not replaced by the regular one.
            if ((homeFragment instanceof CartCheckoutFragment) || (homeFragment instanceof DineinCartCheckoutFragment))
                return false;

            if (myApp.getMyPreferences().getLoggedInUser() == null) {
                openLoginScreen();
                return false;
            }
            changeFragment(CartCheckoutFragment.getInstance());
            return true;
        } else if (menuItem.getItemId() == R.id.btmSettings) {
            changeFragment(SettingsFragment.getInstance());
            return true;
        }
        return false;
    }

    private void openLoginScreen() {
        Intent i = new Intent(this, AuthActivity.class);
        // The login screen is started with CODE_REFRESH, a code that onActivityResult here does
        // not handle.
        startActivityForResult(i, Constants.CODE_REFRESH);
    }

    private void changeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace drops whatever fragment flHome held. commit schedules the transaction rather
        // than running it at once.
        transaction.replace(R.id.flHome, fragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flHome);
        // From any tab other than home, back returns to home. From home, or with an empty
        // container, it closes the activity.
        if ((fragment != null && !(fragment instanceof RestaurantHomeFragment))) {
            // setChecked only moves the highlight, so the home fragment is loaded explicitly on
            // the next line.
            bottomNavigationView.getMenu().findItem(R.id.btmHome).setChecked(true);
            changeFragment(RestaurantHomeFragment.getInstance());
        } else {
            finish();
        }
    }

    private void initService() {
        // The service instance is created here only so its class can be used for the intent and
        // for the running check.
        NotificationService mYourService = new NotificationService(this);
        mServiceIntent = new Intent(this, mYourService.getClass());
        if (!isMyServiceRunning(mYourService.getClass())) {
            startService(mServiceIntent);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the fully qualified class name against every running service the system reports,
        // returning true on the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", true + "");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false + "");
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCartCount();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatCountBroadCastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        // Each receiver is unregistered before it is registered, so repeated resumes keep at most
        // one registration per receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(Constants.CART_UPDATE));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatCountBroadCastReceiver, new IntentFilter(Constants.CHAT_COUNT_UPDATE));
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, new IntentFilter(Constants.TOAST_UPDATE));
    }

    @Override
    public void onStop() {
        // Broadcasts sent while the activity is stopped are missed. onResume re-reads the cart
        // count to catch up.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatCountBroadCastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a CODE_MESSAGE screen returns OK, the toast receiver is re-registered and the
        // returned data becomes this activity's result. Any message in that data is shown as a
        // snackbar.
        if (requestCode == Constants.CODE_MESSAGE && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, new IntentFilter(Constants.TOAST_UPDATE));
            if (data != null) {
                setResult(RESULT_OK, data);
                String msg = data.getStringExtra("message");
                if (!Validators.isNullOrEmpty(msg)) {
                    ToastUtils.makeSnackToast(MainActivity.this, msg);
                }
            }
        }
    }
}

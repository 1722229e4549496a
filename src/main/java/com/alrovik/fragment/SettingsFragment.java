/*
 * Settings rows are wired in initViews, and every row goes through setRow's guard. Rows that need
 * a login send a logged-out user to AuthActivity. Favourites needs a saved postcode. Everything
 * else opens TransportActivity for a result. The chat badge is read from myApp.chatCount on resume
 * and then updated by a local broadcast registered only while resumed. Logout visibility is
 * rechecked on each resume because the login state may have changed on other screens.
 */
package com.alrovik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.utils.Constants;
import com.alrovik.utils.ToastUtils;

/**
 * Settings tab of MainActivity. Each row opens its screen in TransportActivity, started by the
 * activity for CODE_MESSAGE so MainActivity shows a returned message (feedback).
 */
public class SettingsFragment extends BaseFragment {
    private TextView tvChatCount, tvLogout;
    /**
     * Reads the "count" extra; a missing extra gives 0, which hides the badge.
     */
    private final BroadcastReceiver chatCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showChatCount(intent.getIntExtra("count", 0));
        }
    };

    public static SettingsFragment getInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        tvChatCount = view.findViewById(R.id.tvChatCount);
        tvLogout = view.findViewById(R.id.tvLogout);
        setRow(view, R.id.tvPushNotification, "push_notification", "Push Notifications", true);
        setRow(view, R.id.tvSmsNotification, "sms_notification", "SMS Notifications", true);
        setRow(view, R.id.tvEmailNotification, "email_notification", "Email Notifications", true);
        setRow(view, R.id.llHelp, "help", "Help & Support", false);
        setRow(view, R.id.tvFeedback, "feedback", "Feedback", true);
        setRow(view, R.id.tvFavourites, "favourites", "Favourites", true);
        setRow(view, R.id.tvBecomePartner, "become_partner", "Become a Partner", false);
        tvLogout.setOnClickListener(v -> myApp.logout(getActivity()));
    }

    /**
     * destination and name are sent as TransportActivity extras. loginNeeded decides whether a
     * logged-out user is redirected first.
     */
    private void setRow(View view, int id, String destination, String name, boolean loginNeeded) {
        view.findViewById(id).setOnClickListener(v -> {
            // For example, Feedback while logged out opens AuthActivity, while Help and Become a
            // Partner open even without a login.
            if (loginNeeded && !myApp.isLoggedIn()) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
            } else if (destination.equals("favourites") && myApp.getMyPreferences().getCurrentPostcode() == null) {
                // The favourites list is sorted by distance from the saved postcode.
                ToastUtils.makeToast(getActivity(), "Please enter postcode");
            } else {
                // Started through the activity, so the result goes to the activity's
                // onActivityResult and not to this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), TransportActivity.class)
                        .putExtra("destination", destination).putExtra("name", name), Constants.CODE_MESSAGE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the stored count is shown first.
        showChatCount(myApp.chatCount);
        // Registered here and unregistered in onPause, so registrations stay balanced across
        // resume and pause cycles.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatCountReceiver, new IntentFilter(Constants.CHAT_COUNT_UPDATE));
        tvLogout.setVisibility(myApp.isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatCountReceiver);
        super.onPause();
    }

    private void showChatCount(int count) {
        tvChatCount.setText(String.valueOf(count));
        // A count of zero or below hides the badge.
        tvChatCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}

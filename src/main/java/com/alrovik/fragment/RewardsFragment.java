/*
 * Shows the logged-in user's referral code and loyalty progress, and lets the user share a
 * referral message through WhatsApp, a Facebook link dialog or the system share sheet. initViews
 * reads the user from preferences and finds the views. onViewCreated then creates the Facebook
 * callback manager and share dialog, fills the point display and attaches click handlers.
 * setListeners builds the share message once, and all three share actions read it.
 * onActivityResult forwards results to the callback manager so the Facebook SDK can finish its
 * flow.
 */
package com.alrovik.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.Validators;
import com.alrovik.models.User;
import com.alrovik.utils.ToastUtils;

public class RewardsFragment extends BaseFragment {

    private User loggedInUser;
    private TextView tvReferralCode, tvRewardPoints, tvWebsite, tvRewardPointsInfo;
    private LinearLayout llReferralHistory, llReferralWorks;
    private FloatingActionButton fabWhatsapp, fabFacebook, fabShare;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private ProgressBar pbPoints;
    /**
     * Built in setListeners; null when no user is logged in, in which case the share actions send
     * no text.
     */
    public String message;

    public RewardsFragment() {
    }

    public static RewardsFragment getInstance() {
        RewardsFragment fragment = new RewardsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rewards, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before setListeners so the Facebook button and onActivityResult have a manager
        // and a dialog to use.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        updateViews();
        setListeners();
    }


    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // updateViews and setListeners both rely on this value; null means no user, and the point
        // display is then left untouched.
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        tvReferralCode = rootView.findViewById(R.id.tvReferralCode);
        tvRewardPoints = rootView.findViewById(R.id.tvRewardPoints);
        tvWebsite = rootView.findViewById(R.id.tvWebsite);
        pbPoints = rootView.findViewById(R.id.pbPoints);
        tvRewardPointsInfo = rootView.findViewById(R.id.tvRewardPointsInfo);
        llReferralHistory = rootView.findViewById(R.id.llReferralHistory);
        llReferralWorks = rootView.findViewById(R.id.llHowReferralWorks);
        fabFacebook = rootView.findViewById(R.id.fabFacebook);
        fabWhatsapp = rootView.findViewById(R.id.fabWhatsapp);
        fabShare = rootView.findViewById(R.id.fabShare);
    }

    private void updateViews() {
        if (loggedInUser != null) {
            // customerDetails is dereferenced without a check, so a logged-in user must carry
            // customer details here.
            tvReferralCode.setText("Use code: " + loggedInUser.customerDetails.referral_code);
            tvRewardPoints.setText("You have " + loggedInUser.points + " points");
            // points is a string that must hold a decimal integer when non-empty. At 100 or more
            // the bar is full and the redemption message shows. Below that the bar shows the raw
            // count: 40 sets progress 40 and reads Earn 60 points more to get 10% off. Empty or
            // null points leave the bar at 0 and the info text unchanged.
            if (!Validators.isNullOrEmpty(loggedInUser.points)) {
                if (Integer.parseInt(loggedInUser.points) >= 100) {
                    pbPoints.setProgress(100);
                    tvRewardPointsInfo.setText("Get 10% off on loyalty points redemption");
                } else {
                    pbPoints.setProgress(Integer.parseInt(loggedInUser.points));
                    tvRewardPointsInfo.setText("Earn " + (100 - Integer.parseInt(loggedInUser.points)) + " points more to get 10% off");
                }
            } else {
                pbPoints.setProgress(0);
            }
        }
    }

    private void setListeners() {
        // Computed once when the listeners are attached, so every later share uses the referral
        // code as it was at that moment.
        message = loggedInUser == null ? null : "Signup with my referral code " + loggedInUser.customerDetails.referral_code + " on App.\niOS: https://apps.apple.com/app/id0000000000\nAndroid: https://play.google.com/store/apps/details?id=com.example.foodapp";
        tvWebsite.setOnClickListener(view -> {
            // The site address comes from the complete_website string resource.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.complete_website)));
            startActivity(browserIntent);
        });
        fabFacebook.setOnClickListener(view -> {
            ShareToFaceBook();
        });
        fabWhatsapp.setOnClickListener(view -> {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            // setPackage limits the send to WhatsApp; if that app is missing, startActivity throws
            // ActivityNotFoundException, which is turned into a toast.
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            try {
                startActivity(sendIntent);
            } catch (ActivityNotFoundException ex) {
                ToastUtils.makeToast(getActivity(), "WhatsApp is not installed.");
            }
        });
        fabShare.setOnClickListener(view -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            // createChooser lets the user pick any app that handles plain-text sends.
            startActivity(Intent.createChooser(share, "Share using"));
        });
        llReferralWorks.setOnClickListener(view -> {
            // TransportActivity chooses its screen from the destination extra; webview opens the
            // page passed in url.
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "webview").putExtra("url", "https://www.foodapp.example/users/referralWorks"));
        });
        llReferralHistory.setOnClickListener(view -> {
            // The referral_history destination gets its screen title through the name extra.
            startActivity(new Intent(getActivity(), TransportActivity.class).putExtra("destination", "referral_history").putExtra("name", "Referral History"));
        });
    }

    private void ShareToFaceBook() {
        // When the Facebook dialog cannot present link content, the tap does nothing; otherwise
        // the store link is shared with the referral message as its quote.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.foodapp"))
                    .setQuote(message)
                    .build();
            shareDialog.show(linkContent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK receive the share dialog's result; callbackManager is
        // assigned in onViewCreated.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Robolectric tests of the Rewards screen, which is a TransportActivity opened with the
 * destination extra "rewards". setUp gives customer 1 forty points in TestBackend, signs in,
 * starts the main activity and opens Rewards. Each test then clicks views on that screen and reads
 * the intent it starts from the activity's shadow. Where a test goes on to the next screen, it
 * builds that screen from the same intent with open, which idles the main looper so posted work
 * has run before any text is read.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.facebook.FacebookActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.TestBackend;

/** Rewards from the Profile menu: code and points, sharing, the referral page and history (J88-J91). */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest {
    /**
     * JUnit wraps every test in this rule, including setUp, so each TestBackend call below runs
     * inside it.
     */
    @Rule
    public final TestRule backend = TestBackend.rule();

    /**
     * The Rewards activity built in setUp; tap reads the intents that this activity starts.
     */
    private Activity rewards;

    @Before
    public void setUp() {
        // The points are set before the screen is built, so the texts asserted in
        // rewardsShowCodeAndPoints come from this value.
        TestBackend.customer(1).addProperty("points", 40);
        TestBackend.signIn();
        TestBackend.mainActivity();
        // The screen is built through open, so the main looper has been idled by the time setUp
        // returns.
        rewards = open(new Intent(RuntimeEnvironment.getApplication(), TransportActivity.class)
                .putExtra("destination", "rewards").putExtra("name", "Rewards"));
    }

    /** J88: the referral code, the points and the points still to earn. */
    @Test
    public void rewardsShowCodeAndPoints() {
        assertEquals("Use code: DEMO25", text(rewards, R.id.tvReferralCode));
        assertEquals("You have 40 points", text(rewards, R.id.tvRewardPoints));
        // The asserted remainder of 60, added to the 40 points set in setUp, makes 100 the total
        // this check expects.
        assertEquals("Earn 60 points more to get 10% off", text(rewards, R.id.tvRewardPointsInfo));
    }

    /** J89: WhatsApp, Facebook, Share and the website link start their intents with the code; no WhatsApp gives its message. */
    @Test
    public void shareButtonsCarryTheCode() {
        rewards.findViewById(R.id.fabShare).performClick();
        // Share goes through a chooser, so the shared text is read from the intent wrapped in the
        // chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(rewards).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Signup with my referral code DEMO25 on App."));

        rewards.findViewById(R.id.fabWhatsapp).performClick();
        Intent whatsapp = shadowOf(rewards).getNextStartedActivity();
        // The intent is aimed at the WhatsApp package, so it resolves only where that package has
        // an activity; the last block depends on this.
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("DEMO25"));

        rewards.findViewById(R.id.tvWebsite).performClick();
        assertEquals("https://www.food-ordering.example", shadowOf(rewards).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted at install
        rewards.findViewById(R.id.fabFacebook).performClick();
        Intent facebook = shadowOf(rewards).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertTrue(facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("quote").contains("DEMO25"));

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no installed activity handles, so this tap takes the not-installed path. The looper
        // is idled so the toast is posted before it is read, and the flag is turned off again
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rewards.findViewById(R.id.fabWhatsapp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WhatsApp is not installed.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /** J90: "How referral works" opens the web page screen on its url. */
    @Test
    public void referralPageOpens() {
        // tap checks the started intent's destination before open builds the web page screen from
        // it.
        Activity page = open(tap(R.id.llHowReferralWorks, "webview"));
        assertEquals("https://www.foodapp.example/users/referralWorks", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** J91: Referral History lists the referred friends; none gives the empty view. */
    @Test
    public void referralHistoryListsFriends() {
        // The intent is kept so the history screen can be built a second time after the backend
        // data changes.
        Intent next = tap(R.id.llReferralHistory, "referral_history");
        Activity history = open(next);
        RecyclerView friends = history.findViewById(R.id.rvReferHistory);
        // The list fills only after the backend answers, so the test waits for exactly one row
        // before reading it.
        TestBackend.await(() -> friends.getChildCount() == 1);
        assertEquals("Sam Taylor", text(friends.getChildAt(0), R.id.tvName));
        assertEquals("£50.00", text(friends.getChildAt(0), R.id.tvAmount));

        // Clearing customer 2's referred_by leaves no referred friend, so the second screen, built
        // from the same intent, must show llNoData.
        TestBackend.customer(2).addProperty("referred_by", "");
        Activity empty = open(next);
        TestBackend.await(() -> empty.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
    }

    /** Taps a row on Rewards and returns the screen it starts, checked by its destination. */
    private Intent tap(int id, String destination) {
        rewards.findViewById(id).performClick();
        Intent next = shadowOf(rewards).getNextStartedActivity();
        assertEquals(destination, next.getStringExtra("destination"));
        return next;
    }

    /**
     * setup runs the new activity through to resumed, and idling the main looper then runs what it
     * posted.
     */
    private static Activity open(Intent intent) {
        Activity screen = Robolectric.buildActivity(TransportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        // Searches the whole decor view of the window, not only the content view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // A missing id gives a NullPointerException on getText, and a view that is not a TextView
        // gives a ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

package com.alrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrovik.R;
import com.alrovik.common.CommonFunctions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.server.TestBackend;

/** The main tabs' cart badge (J111) and message bar (J112). */
@RunWith(RobolectricTestRunner.class)
public class MainTabsBadgeJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    /** J111: the Cart tab's badge shows the number of items in the cart as they are added. */
    @Test
    public void j111CartBadgeFollowsTheCart() {
        MainActivity main = TestBackend.mainActivity();
        TextView badge = main.findViewById(R.id.btmCart).findViewById(R.id.tvNotification_Badge);
        assertEquals(View.GONE, badge.getVisibility());
        TestBackend.await(() -> main.findViewById(R.id.cvMenuItem) != null);
        // The menu ignores a tap within a second of the last one (and of the clock's start).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.cvMenuItem).performClick();
        TestBackend.await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.cvMenuItem).performClick();
        TestBackend.await(() -> "2".equals(badge.getText().toString()));
    }

    /** J112: a screen's message handed back to the tabs (TOAST_UPDATE) shows in the message bar for 2.5 s. */
    @Test
    public void j112MessageBarShowsTheBroadcastText() {
        TestBackend.signIn();
        MainActivity main = TestBackend.mainActivity();
        main.findViewById(R.id.btmSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvFeedback).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("feedback", feedback.getStringExtra("destination"));
        shadowOf(main).receiveResult(feedback, Activity.RESULT_OK, CommonFunctions.setMessageResult("Feedback posted successfully"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.llToastMessage).getVisibility());
        assertEquals("Feedback posted successfully", ((TextView) main.findViewById(R.id.tvToastMessage)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.GONE, main.findViewById(R.id.llToastMessage).getVisibility());
    }
}

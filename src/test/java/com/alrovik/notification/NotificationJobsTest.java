/*
 * Drives NotificationService against the in-process backend and checks the notifications it posts.
 * J108 opens the tracking screen for a pending order, starts the poll with the intent that
 * MainActivity fired, and waits for the "accepted" notification, the refreshed tracking title and
 * the note marked read. J109 adds eight unread notes, polls once, then fires each notification's
 * content intent and checks which screen and extras it opens. Results arrive from other threads,
 * so every check waits through TestBackend.await, which gives up after 10 s.
 */
package com.alrovik.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alrovik.R;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.ReservationHistoryActivity;
import com.alrovik.activity.SplashActivity;
import com.alrovik.activity.TransportActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.server.TestBackend;

/** The notification poll (J108) and what a tap on its notifications opens (J109). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Before each test, this rule starts the backend and waits for the app's start-up threads.
     * After each test, it waits until no requests are running or queued, then restores the seed
     * state.
     */
    @Rule
    public final TestRule backend = TestBackend.rule();

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<NotificationService> poll;

    @Before
    public void signedIn() {
        // Stores the demo customer's profile as the logged-in user, and the notes added in J109
        // carry that customer's id.
        TestBackend.signIn();
    }

    @After
    public void stopPolling() {
        // poll stays null when a test fails before it builds the service.
        if (poll != null) poll.destroy();
    }

    /** J108: the order moves on at the stand-in → a notification with the status title, and the open tracking screen shows it. */
    @Test
    public void j108StatusChangeIsNotifiedAndTrackingRefreshes() {
        JsonObject order = TestBackend.rows("orders").get(0);
        // Forcing the first order to pending makes the tracking screen show "placed" before the
        // poll runs.
        order.addProperty("status", "pending");
        TestBackend.mainActivity();
        // mainActivity is expected to have started NotificationService. Its intent is reused
        // below, so the service runs with the extras the app gave it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Activity tracking = Robolectric.buildActivity(TransportActivity.class, new Intent(app, TransportActivity.class)
                .putExtra("destination", "trackOrder").putExtra("order_id", order.get("id").getAsString())
                .putExtra("hideToolbar", true)).setup().get();
        TextView title = tracking.findViewById(R.id.tvTitle);
        TestBackend.await(() -> "Your order has been placed".equals(title.getText().toString()));

        // create then startCommand(0, 1) runs the service's start-up as the system would, with
        // flags 0 and start id 1.
        poll = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        Notification shown = notification("Order accepted");
        assertEquals("Your order #" + order.get("order_number").getAsString() + " has been accepted.",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TestBackend.await(() -> "Your order has been accepted".equals(title.getText().toString()));
        // The poll is expected to mark the first stored note as read.
        TestBackend.await(() -> TestBackend.rows("notes").get(0).get("read").getAsBoolean());
    }

    /** J109: each kind of title opens its screen (first match on the lower-cased title; anything else the splash). */
    @Test
    public void j109TappingANotificationOpensTheScreenItsTitleNames() throws Exception {
        // The order of titles matters because routing takes the first keyword match. "Hello"
        // matches none and falls through to the splash screen.
        String[][] notes = {{"Reservation confirmed", "Table for 2"}, {"Dine in order served", "Enjoy"},
                {"Order on its way", "Soon there"}, {"Please review your order", "How was it?"},
                {"Your basket is waiting", "You have left items in your cart."}, {"Alrovik Support", "We replied"},
                {"New chat message", "From the restaurant"}, {"Hello", "News"}};
        for (int i = 0; i < notes.length; i++) {
            JsonObject note = new JsonObject();
            note.addProperty("id", 9000 + i);
            note.addProperty("customer_id", TestBackend.DEMO_CUSTOMER);
            note.addProperty("title", notes[i][0]);
            note.addProperty("content", notes[i][1]);
            // order_id is 1001 + i, so "Order on its way" (i = 2) carries 1003, which is checked
            // on the tracking intent.
            note.addProperty("order_id", String.valueOf(1001 + i));
            // resid is 1 + i, so "New chat message" (i = 6) carries 7, which is expected back as
            // restaurant_id.
            note.addProperty("resid", String.valueOf(1 + i));
            note.addProperty("read", false);
            TestBackend.rows("notes").add(note);
        }
        // This service is built without an intent, unlike J108, where the app's own start intent
        // is used.
        poll = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);

        tap("Reservation confirmed", ReservationHistoryActivity.class);
        Intent dineIn = tap("Dine in order served", TransportActivity.class);
        assertEquals("orderView", dineIn.getStringExtra("destination"));
        assertTrue(dineIn.getBooleanExtra("is_dinein", false));
        Intent tracking = tap("Order on its way", TransportActivity.class);
        assertEquals("trackOrder", tracking.getStringExtra("destination"));
        assertEquals("1003", tracking.getStringExtra("order_id"));
        Intent review = tap("Please review your order", TransportActivity.class);
        assertEquals("orderView", review.getStringExtra("destination"));
        assertTrue(review.getBooleanExtra("shouldRate", false));
        assertEquals("cart", tap("Your basket is waiting", MainActivity.class).getStringExtra("destination"));
        assertEquals("alrovik_chat_window", tap("Alrovik Support", TransportActivity.class).getStringExtra("destination"));
        Intent chat = tap("New chat message", TransportActivity.class);
        assertEquals("restaurant_chat", chat.getStringExtra("destination"));
        assertEquals("7", chat.getStringExtra("restaurant_id"));
        tap("Hello", SplashActivity.class);
    }

    /** Taps the notification with this title once the poll has shown it; returns the intent of the screen it opens. */
    private Intent tap(String title, Class<? extends Activity> screen) throws PendingIntent.CanceledException {
        // Sending the content intent starts the activity through the shadow application. started
        // then drains the started activities until one of the wanted class appears.
        notification(title).contentIntent.send();
        return TestBackend.started(screen);
    }

    private Notification notification(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store its result, since a captured local has to be
        // effectively final.
        Notification[] found = new Notification[1];
        TestBackend.await(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a missing title into "null" rather than throwing. If
                // several notifications share the title, the last one listed wins.
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }
}

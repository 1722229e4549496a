/*
 * Robolectric tests of the application class against TestBackend: the chat-count poll and its
 * broadcast, the start-up cart check against the saved order restaurant, and the helpers for error
 * messages, payment logos and the publishable key. Database work goes through
 * TestBackend.onWorker, and asynchronous results are waited for with TestBackend.await.
 */
package com.alrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrovik.models.CartItem;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.Restaurant;
import com.alrovik.models.SiteSettings;
import com.alrovik.models.User;
import com.alrovik.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    private MyApp app;

    @Before
    public void setUp() {
        app = (MyApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Robolectric builds a new application for each test, so the database this test opened is
        // closed here rather than left open.
        app.getAppDatabase().close();
    }

    /** J110: the 10-second poll asks the server for the unread chat count and broadcasts it. */
    @Test
    public void chatCountPollBroadcastsTheUnreadCount() {
        User user = new User();
        // Customer 2 gets the two staff replies below, so the expected unread count is 2.
        user.customerId = 2;
        app.getMyPreferences().saveLoggedInUser(user);
        TestBackend.staffReply(2, "We are on it");
        TestBackend.staffReply(2, "Your order is on its way");
        // The value -1 marks that no broadcast has arrived; the receiver stores the count extra,
        // which is also -1 if missing.
        AtomicInteger count = new AtomicInteger(-1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.set(intent.getIntExtra("count", -1));
            }
        }, new IntentFilter(Constants.CHAT_COUNT_UPDATE));

        // Advancing the main looper one second lets the first poll run; the reply comes back
        // asynchronously, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestBackend.await(() -> count.get() != -1);

        assertEquals(2, count.get());
        // The app keeps in chatCount the same value it broadcasts.
        assertEquals(count.get(), app.chatCount);
    }

    /** J113: at start a cart of another restaurant than the stored order restaurant is emptied; a matching one stays. */
    @Test
    public void startEmptiesACartThatDoesNotMatchTheOrderRestaurant() {
        CartItem item = new CartItem();
        item.res_id = 2;
        item.menu_id = 10;
        item.quantity = 1;
        // Database calls go through onWorker so they do not run on the test's main thread.
        TestBackend.onWorker(() -> app.getAppDatabase().cartDao().insertAll(item));
        Restaurant orderRestaurant = new Restaurant();
        orderRestaurant.id = 2;
        app.getMyPreferences().saveOrderRestaurant(orderRestaurant);

        app.onCreate();
        // Nothing should change here, so there is no condition to await; the fixed pause gives the
        // start check time to run before the rows are counted.
        sleep(300);
        assertEquals(1, (int) TestBackend.onWorker(() -> app.getAppDatabase().cartDao().getAll().size()));

        // Switching the saved order restaurant to 1 while the cart holds res_id 2 makes the next
        // start empty the cart and clear the saved restaurant.
        orderRestaurant.id = 1;
        app.getMyPreferences().saveOrderRestaurant(orderRestaurant);
        app.onCreate();
        TestBackend.await(() -> TestBackend.onWorker(() -> app.getAppDatabase().cartDao().getAll()).isEmpty());
        TestBackend.await(() -> app.getMyPreferences().getOrderRestaurant() == null);
    }

    @Test
    public void checkErrorMessageIsNullOnlyOnSuccess() throws Exception {
        // Only success 1 gives null; success 0 gives the message, or "No results found" when the
        // message or the whole result object is missing.
        assertNull(app.checkErrorMessage(new org.json.JSONObject("{\"result\":{\"success\":1}}")));
        assertEquals("Bad code", app.checkErrorMessage(new org.json.JSONObject("{\"result\":{\"success\":0,\"message\":\"Bad code\"}}")));
        assertEquals("No results found", app.checkErrorMessage(new org.json.JSONObject("{\"result\":{\"success\":0}}")));
        assertEquals("No results found", app.checkErrorMessage(new org.json.JSONObject("{\"success\":true}")));
    }

    @Test
    public void paymentMethodLogoFollowsTypeAndCardBrand() {
        // "COD" matches in upper case; stripe picks its logo by card brand, an unknown or empty
        // brand gets the generic card, and an unknown type such as "bank" gets ic_tiffin.
        assertEquals(R.drawable.icon_cod, app.paymentMethodLogo(method("COD", null)));
        assertEquals(R.drawable.ic_credit, app.paymentMethodLogo(method("wallet", null)));
        assertEquals(R.drawable.ic_card_paypal, app.paymentMethodLogo(method("paypal", null)));
        assertEquals(R.drawable.ic_card_visa, app.paymentMethodLogo(method("stripe", "Visa")));
        assertEquals(R.drawable.ic_card_american, app.paymentMethodLogo(method("stripe", "American Express")));
        assertEquals(R.drawable.ic_outline_credit_card_24, app.paymentMethodLogo(method("stripe", "Discover")));
        assertEquals(R.drawable.ic_outline_credit_card_24, app.paymentMethodLogo(method("stripe", "")));
        assertEquals(R.drawable.ic_tiffin, app.paymentMethodLogo(method("bank", null)));
    }

    @Test
    public void stripeKeyFollowsTheSiteMode() {
        SiteSettings settings = new SiteSettings();
        settings.stripe_publishkey = "pk_live";
        settings.stripe_publishkeyTest = "pk_test";
        settings.stripe_mode = "TEST";
        app.getMyPreferences().saveSiteSettings(settings);
        assertEquals("pk_test", app.getStripePublishKey());
        // The key is read from the saved settings, so the changed mode takes effect only after
        // saving again.
        settings.stripe_mode = "live";
        app.getMyPreferences().saveSiteSettings(settings);
        assertEquals("pk_live", app.getStripePublishKey());
    }

    private static PaymentMethod method(String type, String brand) {
        PaymentMethod method = new PaymentMethod();
        method.type = type;
        method.card_brand = brand;
        return method;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of silently cutting the pause short.
            throw new AssertionError(e);
        }
    }
}

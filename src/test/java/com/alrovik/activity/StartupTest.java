/*
 * Exercises the start-up chain: SplashActivity picks the next screen from the stored preferences
 * and the backend's answers, and each test checks the intent it starts, then builds that activity
 * from the intent to go on. Several tests replace ANRequest.client with a copy whose interceptor
 * counts, holds or fails chosen endpoints. They put the original client back in finally so later
 * tests see normal traffic, and backend values a test changes are also restored there. Where the
 * claim is that something does not happen, a test waits one more second of wall-clock time before
 * checking that nothing further was started.
 */
package com.alrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.storageutils.MyPreferences;
import com.androidnetworking.common.ANRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import stub.server.TestBackend;

/** The start-up chain from the launcher activity (J1-J6). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    private MyApp app;
    private MyPreferences preferences;

    @Before
    public void setUp() {
        // Read per test so each test works with the application and preferences of its own run.
        app = (MyApp) RuntimeEnvironment.getApplication();
        preferences = app.getMyPreferences();
    }

    /** J2: the first launch asks for the country, then the welcome screen marks the app welcomed and restarts it. */
    @Test
    public void firstLaunchPicksACountryAndWelcomes() {
        // With nothing stored, the first start goes to the country picker.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent country = TestBackend.started(TransportActivity.class);
        assertEquals("select_country", country.getStringExtra("destination"));

        Activity screen = Robolectric.buildActivity(TransportActivity.class, country).setup().get();
        screen.findViewById(R.id.llIndia).performClick();
        // Idle lets the selection be saved before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IN", preferences.getSelectedCountry());
        // Next marks the app welcomed, fetches the settings and starts the splash again.
        screen.findViewById(R.id.rlnext).performClick();

        TestBackend.started(SplashActivity.class);
        assertTrue(preferences.isWelcomed());
        assertNotNull(preferences.getSiteSettings());
    }

    /** J2: the welcome screen is closed while the settings are on their way: their answer is saved and opens nothing. */
    @Test
    public void j2WelcomeClosedBeforeTheSettingsArrive() {
        // Holds the settings request until the welcome screen has been destroyed.
        CountDownLatch closed = new CountDownLatch(1);
        OkHttpClient client = ANRequest.client;
        ANRequest.client = client.newBuilder().addInterceptor(chain -> {
            // Only the request made after welcoming is held; a siteSettings call before that
            // passes straight through.
            if (chain.request().url().encodedPath().endsWith("/siteSettings") && preferences.isWelcomed()) {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    // An OkHttp interceptor may throw only IOException types, so the interrupt
                    // becomes an InterruptedIOException.
                    throw new java.io.InterruptedIOException();
                }
            }
            return chain.proceed(chain.request());
        }).build();
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            ActivityController<TransportActivity> welcome = Robolectric.buildActivity(TransportActivity.class,
                    TestBackend.started(TransportActivity.class)).setup();
            welcome.get().findViewById(R.id.llUk).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            welcome.get().findViewById(R.id.rlnext).performClick();
            // The screen is paused, stopped and destroyed while its request is held; only then is
            // the latch released.
            welcome.pause().stop().destroy();
            closed.countDown();
            // The late answer is still saved after the screen is gone.
            TestBackend.await(() -> preferences.getSiteSettings() != null);
            // One more second of wall time gives any late start a chance to show before checking
            // that none happened.
            long later = System.currentTimeMillis() + 1000;
            TestBackend.await(() -> System.currentTimeMillis() > later);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            ANRequest.client = client;
        }
    }

    /** J1: a key the backend does not know ends in "Invalid authentication". */
    @Test
    public void wrongApiKeyIsRefused() {
        preferences.welcomed(true);
        // Kept so finally can put the real key back for the other tests.
        String key = TestBackend.restaurant().get("api_key").getAsString();
        TestBackend.restaurant().addProperty("api_key", "another-restaurants-key");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            TestBackend.await(() -> "Invalid authentication".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestBackend.restaurant().addProperty("api_key", key);
        }
    }

    /** J1: the backend no longer lists the app's restaurant, though its key still passes: the splash asks for it once, not again and again. */
    @Test
    public void j1UnlistedRestaurantIsAskedForOnce() {
        preferences.welcomed(true);
        AtomicInteger asked = new AtomicInteger();
        OkHttpClient client = ANRequest.client;
        ANRequest.client = client.newBuilder().addInterceptor(chain -> {
            // Counts restaurant lookups; more than one in the wait below means the splash asked
            // again.
            if (chain.request().url().encodedPath().endsWith("/MenuDetails")) asked.incrementAndGet();
            return chain.proceed(chain.request());
        }).build();
        int id = TestBackend.restaurant().get("id").getAsInt();
        // Id 99 is not a listed restaurant while the key still passes; the real id is restored in
        // finally.
        TestBackend.restaurant().addProperty("id", 99);
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            TestBackend.await(() -> asked.get() > 0);
            long later = System.currentTimeMillis() + 1000;
            TestBackend.await(() -> System.currentTimeMillis() > later);
            // After a further second there must be exactly one lookup.
            assertEquals(1, asked.get());
        } finally {
            TestBackend.restaurant().addProperty("id", id);
            ANRequest.client = client;
        }
    }

    /** J3: a newer android_app_version on the backend shows the update notice instead of the app. */
    @Test
    public void newerVersionShowsTheUpdateNotice() {
        preferences.welcomed(true);
        String version = TestBackend.siteSettings().get("android_version").getAsString();
        // The test relies on 7.5 being newer than the app's own version.
        TestBackend.siteSettings().addProperty("android_version", "7.5");
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            Intent update = TestBackend.started(TransportActivity.class);
            assertEquals("app_update", update.getStringExtra("destination"));
            // The splash finishes itself when it shows the update notice, so the app does not run
            // behind it.
            assertTrue(splash.get().isFinishing());
            Activity notice = Robolectric.buildActivity(TransportActivity.class, update).setup().get();
            assertNotNull(notice.findViewById(R.id.btnUpdate));
        } finally {
            TestBackend.siteSettings().addProperty("android_version", version);
        }
    }

    /** J4: the postcode step checks the input with the backend, saves it and starts over; then login is next. */
    @Test
    public void postcodeIsLookedUpAndSaved() {
        Activity screen = openPostcodeStep();
        screen.findViewById(R.id.btnConfirm).performClick();
        // An empty postcode is refused at once; latestToast drains the looper before reading.
        assertEquals("Please enter postcode", latestToast());

        ((EditText) screen.findViewById(R.id.etPostcode)).setText("ZZ9 9ZZ");
        screen.findViewById(R.id.btnConfirm).performClick();
        // A postcode the backend does not know is refused with a toast.
        TestBackend.await(() -> "Invalid postcode, please enter valid postcode".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) screen.findViewById(R.id.etPostcode)).setText("mg1 2bb");
        screen.findViewById(R.id.btnConfirm).performClick();
        TestBackend.started(SplashActivity.class);
        // Typed as "mg1 2bb", it is saved upper-cased as "MG1 2BB".
        assertEquals("MG1 2BB", preferences.getCurrentPostcode().post_code);

        Robolectric.buildActivity(SplashActivity.class).setup();
        // With a postcode saved, the next start skips that step and opens the login.
        TestBackend.started(AuthActivity.class);
    }

    /** J5: skipping the postcode is remembered, so the next start goes straight on. */
    @Test
    public void skippedPostcodeIsNotAskedAgain() {
        Activity screen = openPostcodeStep();
        // Skip goes straight to the login, without the splash restart that confirming causes.
        screen.findViewById(R.id.tvSkip).performClick();
        TestBackend.started(AuthActivity.class);
        assertTrue(preferences.isPostcodeSkipped());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // The skip is remembered, so a new start also goes straight to the login.
        TestBackend.started(AuthActivity.class);
    }

    /** J6: offline, the splash shows the no-internet screen; retry fetches again and the chain goes on. */
    @Test
    public void offlineStartShowsNoInternetAndRetries() {
        preferences.welcomed(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        // Offline only while the splash starts and until it has started an activity for a result.
        TestBackend.offline(() -> {
            splash.setup();
            TestBackend.await(() -> shadowOf(splash.get()).peekNextStartedActivityForResult() != null);
        });
        // The no-internet screen is started for a result, so the splash can react when it closes.
        Intent noInternet = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertEquals(NoInternetActivity.class.getName(), noInternet.getComponent().getClassName());

        Activity offline = Robolectric.buildActivity(NoInternetActivity.class, noInternet).setup().get();
        offline.findViewById(R.id.btnRetry).performClick();
        assertTrue(offline.isFinishing());
        // Robolectric does not pass results between separately built activities, so the offline
        // screen's result code is given to the splash here.
        shadowOf(splash.get()).receiveResult(noInternet, shadowOf(offline).getResultCode(), null);

        Intent next = TestBackend.started(TransportActivity.class);
        // After the retry the chain goes on to the postcode step, as nothing else is stored.
        assertEquals("postcode", next.getStringExtra("destination"));
    }

    /** J6: the key check is answered, then the connection drops as the settings are asked for: only the no-internet screen opens. */
    @Test
    public void j6ConnectionLostAfterKeyCheckOpensOnlyNoInternet() {
        preferences.welcomed(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        OkHttpClient client = ANRequest.client;
        ANRequest.client = client.newBuilder().addInterceptor(chain -> {
            // Every other request passes, so the key check is answered normally.
            if (!chain.request().url().encodedPath().endsWith("/siteSettings")) return chain.proceed(chain.request());
            // The network is marked disconnected before the request fails, so any connectivity
            // check in the app also sees it offline.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            throw new ConnectException("Failed to connect");
        }).build();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            TestBackend.await(() -> shadowOf(splash.get()).peekNextStartedActivityForResult() != null);
            long later = System.currentTimeMillis() + 1000;
            TestBackend.await(() -> System.currentTimeMillis() > later);
            List<String> started = new ArrayList<>();
            // Drains every start the application recorded; exactly one, the no-internet screen,
            // may be there.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
            assertEquals(Collections.singletonList(NoInternetActivity.class.getName()), started);
        } finally {
            ANRequest.client = client;
        }
    }

    /** Welcomed, nothing stored: the splash fetches the restaurant, which delivers, and asks for the postcode. */
    private Activity openPostcodeStep() {
        // Marks the app welcomed with no postcode stored, so the splash's next step is the
        // postcode screen.
        preferences.welcomed(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent postcode = TestBackend.started(TransportActivity.class);
        assertEquals("postcode", postcode.getStringExtra("destination"));
        return Robolectric.buildActivity(TransportActivity.class, postcode).setup().get();
    }

    /**
     * Drains the main looper first so a toast posted by the last click is visible.
     */
    private static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}

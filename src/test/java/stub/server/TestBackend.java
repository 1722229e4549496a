package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alrovik.MyApp;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.SplashActivity;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.storageutils.MyPreferences;
import com.androidnetworking.common.ANRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import stub.launcher.Device;

/** Test support: the backend stand-in in-process, the setting that points the app at it, and waiting on the app. */
public final class TestBackend {
    /** The seed's demo customer. */
    public static final int DEMO_CUSTOMER = 1;
    private static BackendServer server;

    private TestBackend() {
    }

    /** Starts one server per class loader; call it before the app first reads ApiEndPoints. */
    public static synchronized BackendServer start() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("alrovik.backend", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Stops the server and starts it again on the same port after the given time (state starts afresh). */
    public static synchronized void outage(Runnable whileDown) {
        int port = start().port();
        server.stop();
        try {
            whileDown.run();
        } finally {
            server = BackendServer.start(port);
        }
    }

    /** An outage with the device's connection down as well, as CommonFunctions.isConnected sees it; it is back afterwards. */
    public static void offline(Runnable whileOffline) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        outage(() -> {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            try {
                whileOffline.run();
            } finally {
                shadowOf(connectivity).setActiveNetworkInfo(online);
            }
        });
    }

    /** Waits for the screen to open the no-internet notice, leaves that with Back, and returns what the screen opens for a result in the next second (null: nothing). */
    public static ShadowActivity.IntentForResult backFromNoInternet(Activity screen) {
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        long later = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > later);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * For a test class's @Rule: before each test the server runs, the app's process is set up (Device) and the app's
     * own start-up work on its threads (the cart check, the API client) is over; after it the app's requests have ended
     * and the server's state is the seed again.
     */
    public static TestRule rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                start();
                Device.installProviders();
                // an app thread just started has no frames yet; the API client is set up on one too (initializeApi), and a
                // test that wraps ANRequest.client must not be overtaken by it
                await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getName().startsWith("Thread-")
                        && (thread.getValue().length == 0 || Arrays.stream(thread.getValue()).anyMatch(frame ->
                        frame.getClassName().startsWith(MyApp.class.getName())
                                && (frame.getMethodName().startsWith("lambda$") || frame.getMethodName().equals("initializeApi"))))));
            }

            @Override
            protected void after() {
                // the app's requests still under way end here: answered during the next test, they reach screens long gone
                await(() -> ANRequest.client.dispatcher().runningCallsCount() + ANRequest.client.dispatcher().queuedCallsCount() == 0);
                reset();
            }
        };
    }

    /** Puts the server's state back to the seed, for tests that change it. */
    public static void reset() {
        start().handlers = BackendServer.seeded();
    }

    /** The restaurant's settings in the server's state, for tests that need another answer from it. */
    public static JsonObject restaurant() {
        return start().handlers.st.restaurants.get(0);
    }

    public static JsonObject siteSettings() {
        return start().handlers.st.site.getAsJsonObject("sitesettings");
    }

    /** A customer's record in the server's state. */
    public static JsonObject customer(int id) {
        return start().handlers.st.customer(id);
    }

    /**
     * The live rows of one of the server's tables (restaurants, customers, addresses, cards, orders, bookings,
     * messages, notes, walletRows, feedback, partners; intents, the payment intents, as a copy), for tests that check or
     * set what a job stores.
     */
    public static List<JsonObject> rows(String table) {
        Store st = start().handlers.st;
        switch (table) {
            case "restaurants": return st.restaurants;
            case "customers": return st.customers;
            case "addresses": return st.addresses;
            case "cards": return st.cards;
            case "orders": return st.orders;
            case "bookings": return st.bookings;
            case "messages": return st.messages;
            case "notes": return st.notes;
            case "walletRows": return st.walletRows;
            case "feedback": return st.feedback;
            case "partners": return st.partners;
            case "intents": return new java.util.ArrayList<>(st.intents.values());
            default: throw new IllegalArgumentException(table);
        }
    }

    /** The one-time code the server issued under this key ("reset:" + customer, "otp:" + customer + ":" + type). */
    public static String code(String key) {
        return start().handlers.st.codes.get(key);
    }

    /** A support-staff reply the customer has not read yet. */
    public static void staffReply(int customerId, String text) {
        start().handlers.st.message("support", customerId, 1, 0, text, 1, 0);
    }

    /** Signs the demo customer in as the login screen leaves it: the profile the server answers, stored. */
    public static User signIn() {
        JsonObject ask = new JsonObject();
        ask.addProperty("action", "MyAccount");
        ask.addProperty("page", "CustomerDetails");
        ask.addProperty("customer_id", String.valueOf(DEMO_CUSTOMER));
        Request request = new Request.Builder().url(ApiEndPoints.ACCOUNT)
                .post(RequestBody.create(MediaType.get("application/json"), ask.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject result = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("result");
            User user = new Gson().fromJson(result, User.class);
            app().getMyPreferences().saveLoggedInUser(user);
            return user;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the app from the splash as the launcher does (welcomed; postcode skipped unless one is stored; a guest
     * unless signed in) and returns the main tabs it opens.
     */
    public static MainActivity mainActivity() {
        MyPreferences preferences = app().getMyPreferences();
        preferences.welcomed(true);
        if (preferences.getCurrentPostcode() == null) preferences.postcodeSkipped(true);
        if (preferences.getLoggedInUser() == null) preferences.login_skipped(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits for the app to start an activity of this class, as the device would start it, and returns its intent. */
    public static Intent started(Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Room refuses the main thread, so DAO calls run on a worker, as the app does. */
    public static <T> T onWorker(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    public static void onWorker(Runnable run) {
        onWorker(() -> {
            run.run();
            return null;
        });
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (answers arrive from other threads); 10 s at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }
}

package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test support: the backend stand-in in-process, the setting that points the app at it, and waiting on the app. */
public final class TestBackend {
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

    /** The restaurant's settings in the server's state, for tests that need another answer from it. */
    public static com.google.gson.JsonObject restaurant() {
        return start().handlers.st.restaurants.get(0);
    }

    public static com.google.gson.JsonObject siteSettings() {
        return start().handlers.st.site.getAsJsonObject("sitesettings");
    }

    /** A support-staff reply the customer has not read yet. */
    public static void staffReply(int customerId, String text) {
        start().handlers.st.message("support", customerId, 1, 0, text, 1, 0);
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
}

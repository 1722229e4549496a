// Stand-in for the device and the person using it (not a test): starts the backend stand-in and the app under
// Robolectric from the manifest's launcher activity, starts every activity and service the app starts, runs the
// main looper, and after each step prints the screen and saves a PNG under target/screens/. As at install, the
// manifest's normal (install-time) permissions are granted at start.
// Steps, one a line, from the file named by the first argument or from stdin:
//   tap <id-name>[#n]   click the (n-th, from 0) visible view with that id
//   press <text>[#n]    click the (n-th) visible view showing that text (or the clickable row holding it)
//   type <id-name>[#n] <text>   set the text of an EditText
//   scroll <id-name> <position>   scroll a list
//   enter <id-name>   press the Enter key on a view
//   touch <id-name>[#n] <x-fraction>   touch a view at that part of its width (rating stars)
//   notification        tap the newest system notification
//   grant <PERMISSION>  the user has allowed that permission (e.g. CAMERA)
//   location <lat> <lng> <postcode>   the device's last known location; the geocoder answers that postcode for it
//   back | wait <ms> | show
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.DeviceGeocoder.class)
public class Launcher {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader: hand the file name on through a property.
        if (args.length > 0) System.setProperty("launcher.steps", args[0]);
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int step;

    @Test
    public void run() throws Exception {
        Device.installProviders();
        grantInstallPermissions();
        stack.push(Robolectric.buildActivity(
                Class.forName(launcherActivity()).asSubclass(Activity.class)).setup());
        settle(1500);
        show("start");
        String stepsFile = System.getProperty("launcher.steps");
        BufferedReader in = new BufferedReader(stepsFile == null
                ? new InputStreamReader(System.in) : new FileReader(stepsFile));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap": press(find(w[1])); break;
                    case "press": press(findText(line.substring(6).trim())); break;
                    case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                    case "back": back(); break;
                    case "enter": find(w[1]).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER)); break;
                    case "touch": touch(find(w[1]), Float.parseFloat(w[2])); break;
                    case "notification": tapNotification(); break;
                    case "grant": shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + w[1]); break;
                    case "location": locate(Double.parseDouble(w[1]), w[2]); break;
                    case "scroll": ((androidx.recyclerview.widget.RecyclerView) find(w[1])).scrollToPosition(Integer.parseInt(w[2])); break;
                    case "wait": settle(Long.parseLong(w[1])); break;
                    case "show": break;
                    default: System.out.println("?? unknown step: " + line); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("!! " + line + ": " + e);
            }
            settle(1500);
            show(line);
            if (stack.isEmpty()) break;
        }
    }

    /** Backend stand-in and setting are made before the application starts (it reads ApiEndPoints). */
    static {
        if (System.getProperty("alrovik.backend") == null) {
            BackendServer server = BackendServer.start(0);
            System.setProperty("alrovik.backend", "http://127.0.0.1:" + server.port());
        }
    }

    /** Android grants the requested permissions of protection level normal (framework-res.apk's manifest says which) at install. */
    private static void grantInstallPermissions() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> requested = java.util.Arrays.asList(pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (PermissionInfo p : pm.getPackageArchiveInfo("/usr/share/android-framework-res/framework-res.apk",
                PackageManager.GET_PERMISSIONS).permissions) {
            if (p.getProtection() == PermissionInfo.PROTECTION_NORMAL && requested.contains(p.name)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.name);
            }
        }
    }

    /** The device is at lat, lng (its last known location), and the geocoder gives that place this postcode. */
    private static void locate(double lat, String rest) {
        String[] lngAndPostcode = rest.split("\\s+", 2);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(Double.parseDouble(lngAndPostcode[0]));
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.getDefault());
        address.setLatitude(here.getLatitude());
        address.setLongitude(here.getLongitude());
        address.setPostalCode(lngAndPostcode[1]);
        DeviceGeocoder.address = address;
    }

    /** The device's geocoder: the `location` step's address for its position, nothing elsewhere. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> found = new ArrayList<>();
            if (address != null && address.getLatitude() == lat && address.getLongitude() == lng) found.add(address);
            return found;
        }
    }

    /** Back closes the top dialog first, as on a device. */
    private void back() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (onTop(shown.get(i))) {
                shown.get(i).onBackPressed();
                return;
            }
        }
        top().onBackPressed();
    }

    private static String launcherActivity() throws Exception {
        String manifest = new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()));
        int main = manifest.indexOf("android.intent.action.MAIN");
        int start = manifest.lastIndexOf("<activity", main);
        int name = manifest.indexOf("android:name=\"", start) + 14;
        return manifest.substring(name, manifest.indexOf('"', name));
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Runs the main looper for a while, starting what the app started and closing what it finished. */
    private void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    answerSystemIntent(next);
                    continue;
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next);
                ShadowActivity.IntentForResult r = stack.isEmpty() ? null : shadowOf(top()).peekNextStartedActivityForResult();
                // Started for a result: Android tells the new activity who called it.
                if (r != null && r.intent.filterEquals(next)) shadowOf(started.get()).setCallingActivity(top().getComponentName());
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
                } else if (!stack.isEmpty()) {
                    stack.peek().pause().stop();
                }
                stack.push(started.setup());
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                Intent data = shadowOf(done.get()).getResultIntent();
                int code = shadowOf(done.get()).getResultCode();
                done.pause().stop().destroy();
                if (!stack.isEmpty()) resumeWithResult(done, code, data);
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    stack.remove(c);
                    c.destroy();
                }
            }
            if (stack.isEmpty()) return;
        }
    }

    /** Another app's screen (picker, camera, browser, share) can't be had: it is shown as a line and answers "cancelled". */
    private void answerSystemIntent(Intent intent) {
        System.out.println("(system screen: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToShortString()) + " " + (intent.getData() != null ? intent.getData() : "")
                + ", answered cancelled)");
        if (stack.isEmpty()) return;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            if (r.intent == intent || r.intent.filterEquals(intent)) {
                shadowOf(top()).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
                return;
            }
        }
    }

    /** Hands the finished activity's result to the one below when it was started for a result. */
    private void resumeWithResult(ActivityController<? extends Activity> done, int code, Intent data) {
        Activity below = top();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(below).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.filterEquals(done.getIntent())) {
                shadowOf(below).receiveResult(r.intent, code, data);
                break;
            }
        }
        stack.peek().start().resume();
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            System.out.println("!! service " + intent + ": " + e);
        }
    }

    private static void touch(View v, float part) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, v.getWidth() * part, v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void tapNotification() throws Exception {
        List<android.app.Notification> all = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) throw new IllegalArgumentException("no notification");
        android.app.Notification n = all.get(all.size() - 1);
        System.out.println("(notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ")");
        n.contentIntent.send();
    }

    /** A dialog of an activity below the top one is hidden behind it. */
    private boolean onTop(Dialog d) {
        return d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top());
    }

    /** Visible views of the showing dialogs first (they are on top), then of the activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (onTop(d) && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String spec) {
        String[] p = spec.split("#");
        int id = top().getResources().getIdentifier(p[0], "id", top().getPackageName());
        int n = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        List<View> found = new ArrayList<>();
        for (View root : roots()) collect(root, v -> v.getId() == id, found);
        if (id == 0 || found.size() <= n) throw new IllegalArgumentException("no visible view " + spec);
        return found.get(n);
    }

    /** Clicks the view, or picks its row when it sits in a list such as a dialog's item list. */
    private static void press(View v) {
        for (; !v.isClickable() && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        if (!v.isEnabled()) throw new IllegalStateException("the view is disabled");
        v.performClick();
    }

    private View findText(String spec) {
        int cut = spec.matches(".*#\\d+") ? spec.lastIndexOf('#') : spec.length();
        int n = cut < spec.length() ? Integer.parseInt(spec.substring(cut + 1)) : 0;
        String text = spec.substring(0, cut);
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text), found);
        }
        if (found.size() <= n) throw new IllegalArgumentException("no visible text " + spec);
        return found.get(n);
    }

    private static void collect(View v, java.util.function.Predicate<View> want, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (want.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), want, out);
        }
    }

    private void show(String what) throws Exception {
        step++;
        System.out.println("\n=== step " + step + ": " + what);
        if (stack.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        Activity a = top();
        StringBuilder fragments = new StringBuilder();
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f.isAdded()) fragments.append(' ').append(f.getClass().getSimpleName());
            }
        }
        System.out.println("screen: " + a.getClass().getSimpleName() + " |" + fragments);
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, v -> true, views);
        List<String> texts = new ArrayList<>(), clickable = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString().replace('\n', ' '));
            }
            if (v instanceof TextView && ((TextView) v).getError() != null) System.out.println("error: " + ((TextView) v).getError());
            if ((v.isClickable() || v instanceof EditText) && v.getId() != View.NO_ID && v.getId() != android.R.id.content) {
                try {
                    clickable.add(a.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException ignored) {
                }
            }
        }
        System.out.println("texts: " + texts);
        System.out.println("ids: " + clickable);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (onTop(d)) System.out.println("dialog: " + d.getClass().getSimpleName());
        }
        View root = a.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("launcher.screens", "target/screens"), "step-" + step + ".png");
            out.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("screenshot: " + out);
        }
    }
}

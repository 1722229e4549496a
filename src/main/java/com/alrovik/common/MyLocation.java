/*
 * getLocation reports a location to a LocationResult callback on the main thread. It first picks
 * the newest last-known fix across all enabled providers. Only when there is none does it request
 * a single update from the first enabled provider that is not passive. It returns true when a
 * callback was posted or an update requested; on false the callback is not called.
 */
package com.alrovik.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.List;

public class MyLocation {

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /** Delivers the last known location, or else the next fix, on the main thread; nothing without permission. */
    @SuppressLint("MissingPermission")
    public boolean getLocation(Activity activity, LocationResult result) {
        if (activity == null || result == null) return false;
        // Either fine or coarse permission is enough; the method never asks for permission itself.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        List<String> providers = lm.getProviders(true);
        if (providers.isEmpty()) return false;
        Location best = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            // The newest fix by getTime wins, e.g. a fix taken 10 s ago beats one taken 2 min ago,
            // whatever their accuracy.
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best != null) {
            Location found = best;
            // Posted rather than called directly, so the callback always arrives on the main
            // thread after getLocation has returned.
            new Handler(Looper.getMainLooper()).post(() -> result.gotLocation(found));
            return true;
        }
        String next = null;
        for (String p : providers) {
            // The passive provider only relays fixes requested by others, so it is skipped for an
            // active request.
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) { next = p; break; }
        }
        if (next == null) return false;
        // The single update is delivered on the main looper; a null location produces no callback.
        lm.requestSingleUpdate(next, location -> {
            if (location != null) result.gotLocation(location);
        }, Looper.getMainLooper());
        return true;
    }
}

/*
 * Shows short toasts from any thread by posting to a main-looper Handler; inside MainActivity a
 * message goes out as a TOAST_UPDATE local broadcast instead. A null context, activity or message
 * does nothing.
 */
package com.alrovik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrovik.activity.MainActivity;

public class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void makeToast(Context context, String message) {
        if (context == null || message == null) return;
        // The application context is captured so the posted lambda keeps no activity alive after
        // it closes.
        Context app = context.getApplicationContext();
        MAIN.post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }

    /** Shown in MainActivity's toast bar; other activities get a plain toast. */
    public static void makeSnackToast(Activity activity, String message) {
        if (activity == null || message == null) return;
        if (!(activity instanceof MainActivity)) {
            makeToast(activity, message);
            return;
        }
        Context app = activity.getApplicationContext();
        // The text rides in the "message" extra, which a receiver of TOAST_UPDATE reads back.
        MAIN.post(() -> LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(Constants.TOAST_UPDATE).putExtra("message", message)));
    }
}

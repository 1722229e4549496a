package com.alrovik.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, NotificationService.class));
        } catch (IllegalStateException e) {
            // Background start not allowed: the next MainActivity start brings the service back.
            e.printStackTrace();
        }
    }
}

/*
 * Background service that polls the account endpoint on a 2-second timer for the logged-in
 * customer's latest notification and shows it as a system notification. The tap target of that
 * notification is chosen from its title and message. When the app is in the foreground, the
 * service also sends a local "pushNotification" broadcast asking visible screens to refresh. It
 * then reports the notification's status change to the server. Each start cancels any running
 * timer before creating a new one, and destruction sends a broadcast to
 * SensorRestarterBroadcastReceiver.
 */
package com.alrovik.notification;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.MyApp;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.ReservationHistoryActivity;
import com.alrovik.activity.SplashActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    public int counter = 0;
    /**
     * message, title, resId, orderId and notificationId are overwritten by each successful poll
     * and hold the values from the last notification shown.
     */
    String message = "";
    String title = "";
    String resId = "";
    String orderId = "";
    String notificationId = "0";
    public NotificationService notificationService = null;
    /**
     * Read once at construction and re-read on every timer tick; changeNotificationStatus uses
     * whatever value the latest tick stored.
     */
    private User loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();
    private Timer timer;
    private TimerTask timerTask;
    long oldTime=0;
    private NotificationUtils notificationUtils;

    public NotificationService() {
    }

    public NotificationService(Context handlerContext) {
        LogUtils.e("HERE_CONST", "here I am!");
    }

    /**
     * Returns the object stored in notificationService, creating it on the first call. It is a
     * separate object from the instance the system starts through onStartCommand.
     */
    public NotificationService getInstance(Activity activity) {
        if (notificationService == null) {
            notificationService= new NotificationService(activity);
        }
        return notificationService;
    }

    public NotificationService getInstance(MyApp activity) {
        if (notificationService == null) {
            notificationService= new NotificationService();
        }
        return notificationService;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Created before the timer starts, so it is ready by the first tick two seconds later.
        notificationUtils = new NotificationUtils(getApplicationContext());
        // Cancelling first means a repeated start command replaces the old timer instead of
        // leaving two timers polling.
        stoptimertask();
        startTimer();
        return Service.START_STICKY; // the system restarts the service if it gets killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i( "EXIT", "ondestroy!" );
        // Explicit broadcast to SensorRestarterBroadcastReceiver, sent before the timer is
        // stopped.
        Intent broadcastIntent = new Intent(this, SensorRestarterBroadcastReceiver.class);
        sendBroadcast(broadcastIntent);
        stoptimertask();
    }
    public void startTimer() {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //poll every 2 seconds, starting after 2 seconds
        if(timerTask!=null){
            // Fixed-delay scheduling on the Timer's own thread: each run starts 2000 ms after the
            // previous one started, and the first run starts 2000 ms after this call.
            timer.schedule(timerTask, 2000, 2000);
        }
    }
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                try {
                    // Re-reading on every tick makes login and logout take effect without
                    // restarting the service; a missing user or a customerId of 0 or less skips
                    // the request.
                    loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();
                    if(loggedInUser!=null && loggedInUser.customerId>0) {
                        // The request is asynchronous and the tick does not wait for it, so a slow
                        // reply can overlap with the next tick's request.
                        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                                .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
                                .addBodyParameter("page", "notificationdata")
                                .addBodyParameter("restaurant_id", MyApp.RESTAURANT_ID)
                                .addBodyParameter("action", "MyAccount")
                                .build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // Acts only when status is "OK" (case-insensitive) and
                                            // result.success is 1.
                                            if (response.getString("status").equalsIgnoreCase("OK")) {
                                                JSONObject result = response.getJSONObject("result");
                                                if (result.getInt("success") == 1) {
                                                    JSONArray notification = result.getJSONArray("notification");
                                                    LogUtils.e("Notifcation: ", new Gson().toJson(notification));

                                                    // Only element 0 of the array is used. An empty
                                                    // array makes getJSONObject(0) throw JSONException,
                                                    // which the outer catch prints, so nothing is shown
                                                    // or reported.
                                                    title = notification.getJSONObject(0).getString("title");
                                                    message = notification.getJSONObject(0).getString("content");
                                                    orderId = notification.getJSONObject(0).getString("order_id");
                                                    resId = notification.getJSONObject(0).getString("resid");
                                                    // Read with get and String.valueOf so that both
                                                    // numeric and string ids work.
                                                    notificationId = String.valueOf(notification.getJSONObject(0).get("id"));
                                                    String created=null;
                                                    if(notification.getJSONObject(0).has("created")){
                                                        created = notification.getJSONObject(0).getString("created");
                                                    }else{
                                                        created = null;
                                                    }
                                                    // Errors while building or showing the notification
                                                    // are caught here, so the status change below is
                                                    // still sent.
                                                    try {
                                                        // tell the visible screens to refresh
                                                        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                                                            Intent pushNotification = new Intent("pushNotification");
                                                            pushNotification.putExtra("refresh", true);
                                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(pushNotification);
                                                        }

                                                        final Intent nintent = getCustomIntent(title, message, orderId, resId);
                                                        nintent.putExtra("hideToolbar", true);
                                                        nintent.putExtra("order_id", orderId);
                                                        nintent.putExtra("resid", resId);
                                                        notificationUtils.showNotificationMessage(notificationId, title, message, created, nintent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Reads resid and order_id from element 0 again
                                                    // instead of using the fields.
                                                    changeNotificationStatus(notification.getJSONObject(0).getString("resid"), notification.getJSONObject(0).getString("order_id"));
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        error.printStackTrace();
                                        LogUtils.e("Res wise notification error;");
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("Order_response_error", e.getMessage());
                }
            }
        };
    }
    /**
     * Chooses the activity to open from the lower-cased title, and the message in the cart case,
     * using the first branch that matches; with no match, it opens SplashActivity. Order matters:
     * "reservation" is checked first, and any title containing "dine in" never reaches the
     * delivery branch. For example, "Dine In order delivered" matches none of the dine-in status
     * words and so opens SplashActivity. "Your order has been accepted" opens TransportActivity
     * with "trackOrder". A review title that also contains "placed" is sent to "trackOrder".
     */
    private Intent getCustomIntent(String title, String message, String order_id, String resId) {
        final String tit = title.toLowerCase();
        final String msg = message.toLowerCase();
        Intent nintent = new Intent(getApplicationContext(), SplashActivity.class);
        if (tit.contains("reservation")) { // reservation notifications open the reservation history
            nintent = new Intent(getApplicationContext(), ReservationHistoryActivity.class);
        } else if (tit.contains("dine in")) {
            if (tit.contains("placed")
                    || tit.contains("accepted")
                    || tit.contains("rejected")
                    || tit.contains("on its way")
                    || tit.contains("delayed")
                    || tit.contains("served")
            ) {
                nintent = new Intent(getApplicationContext(), TransportActivity.class);
                nintent.putExtra("destination", "orderView");
                nintent.putExtra("order_id", order_id);
                nintent.putExtra("is_dinein", true);
            }
        } else if (tit.contains("placed")
                || tit.contains("accepted")
                || tit.contains("rejected")
                || tit.contains("on its way")
                || tit.contains("delayed")
                || tit.contains("delivered")
        ) {
            nintent = new Intent(getApplicationContext(), TransportActivity.class);
            nintent.putExtra("destination", "trackOrder");
            nintent.putExtra("order_id", order_id);

        } else if (tit.contains("review")) {
            nintent = new Intent(getApplicationContext(), TransportActivity.class);
            nintent.putExtra("destination", "orderView");
            nintent.putExtra("order_id", order_id);
            nintent.putExtra("shouldRate", true);
        } else if (msg.contains("left items in your cart")) {
            nintent = new Intent(getApplicationContext(), MainActivity.class);
            nintent.putExtra("destination", "cart");
        } else if (tit.contains("alrovik support")) {
            nintent = new Intent(getApplicationContext(), TransportActivity.class);
            nintent.putExtra("destination", "alrovik_chat_window");
        } else if (tit.contains("chat message")) {
            nintent = new Intent(getApplicationContext(), TransportActivity.class);
            nintent.putExtra("destination", "restaurant_chat");
            nintent.putExtra("restaurant_id", resId);
        }

        return nintent;
    }

    /**
     * Uses the customer from loggedInUser as last set by a timer tick, and sends nothing when
     * there is none.
     */
    private void changeNotificationStatus(String resid, String order_id) {
        final User user = loggedInUser;
        if (user == null) {
            return;
        }
        // The server's reply is only logged, and a failure is neither retried nor reported
        // further.
        AndroidNetworking
                .post(ApiEndPoints.ACCOUNT)
                .addBodyParameter("resid", resid)
                .addBodyParameter("customer_id", String.valueOf(user.customerId))
                .addBodyParameter("order_id", order_id)
                .addBodyParameter("page", "notificationstatuschange")
                .addBodyParameter("action", "MyAccount")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.e("Notification changed Response: ", new Gson().toJson(response));
                    }

                    @Override
                    public void onError(ANError error) {
                        error.printStackTrace();
                        LogUtils.e("Notification status change anerror");
                    }
                });
    }
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // cancel discards scheduled runs but lets a tick that is already running finish;
            // setting the field to null makes repeated calls harmless.
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Parses in the JVM default time zone with a new formatter on each call, so no formatter state
     * is shared between threads. Text that does not match "yyyy-MM-dd HH:mm:ss" returns 0, and a
     * null timeStamp throws from parse rather than returning 0.
     */
    public static long getTimeMilliSec(String timeStamp) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            final Date date = format.parse(timeStamp);

            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}

/*
 * Application subclass that holds process-wide state: a static reference to itself, the
 * preferences store, a Room database, and static fields that screens share (cart item, opened
 * restaurant, favourites, banners, gallery). onCreate sets the instance and restaurant id first,
 * then builds preferences and the database, and starts background work: networking setup and a
 * cart consistency check each on their own thread, a notification service, and a chat-count poll
 * that repeats every ten seconds. Other classes reach it through getInstance and use its helpers
 * to read API results, log out, pick payment icons, and shrink or save images. Chat counts leave
 * through local broadcasts.
 */
package com.alrovik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.activity.NoInternetActivity;
import com.alrovik.activity.SplashActivity;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.ProfileChangeListener;
import com.alrovik.models.AppDatabase;
import com.alrovik.models.BecomePartner;
import com.alrovik.models.CartItem;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.RequestResponse;
import com.alrovik.models.Restaurant;
import com.alrovik.models.RestaurantGallery;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.NetworkInterceptor;
import com.alrovik.notification.NotificationService;
import com.alrovik.storageutils.MyPreferences;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends MultiDexApplication {

    /**
     * Assigned at the start of onCreate, so getInstance returns null before the application has
     * been created.
     */
    private static MyApp ourInstance;
    public static BecomePartner becomePartner;

    private AppDatabase appDatabase;
    private MyPreferences myPreferences;
    private ProfileChangeListener profileChangeListener;
    public static List<String> favouriteList = new ArrayList<>();
    public static ArrayList<String> postcodeBanner = new ArrayList<>();
    public static ArrayList<RestaurantGallery> restaurantGallery = new ArrayList<>();
    /**
     * Last unread chat count read by fetchCounts. The same value is also broadcast.
     */
    public int chatCount = 0;
    public static boolean isDineInOpen = false;
    public static String banne_path, menu_image_path;
    public static CartItem cartItem;
    public static Restaurant openedRestaurant;

    private String currencySymbol;

    /**
     * Reads the site settings on every call rather than caching them, and returns an empty string
     * until settings have been saved.
     */
    public String getCurrencySymbol() {
        if (getMyPreferences().getSiteSettings() == null) {
            return "";
        } else {
            return getMyPreferences().getSiteSettings().site_currency;
        }
    }

    public static MyApp getInstance() {
        return ourInstance;
    }

    public MyPreferences getMyPreferences() {
        return myPreferences;
    }

    public AppDatabase getAppDatabase() {
        return appDatabase;
    }

    public void setProfileChangeListener(ProfileChangeListener profileChangeListener) {
        this.profileChangeListener = profileChangeListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and RESTAURANT_ID are set before anything else, so the background work
        // started below can rely on getInstance and the id.
        ourInstance = this;
        MyApp.RESTAURANT_ID = getResources().getString(R.string.restaurant_id);
        myPreferences = new MyPreferences(this);
        appDatabase = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "tiffin-tom-database")
                .build();
        // The HTTP client is built and AndroidNetworking is initialised off the main thread (see
        // initializeApi).
        new Thread(this::initializeApi)
                .start();
        // Stores the platform ANDROID_ID in preferences on every start.
        myPreferences.setDeviceId(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));
        manageOrderRestaurant();
        initService();
        setAutoFetch();
        // Restores the restaurant opened in an earlier session into the shared static field.
        if (myPreferences.getCurrentRestaurant() != null) openedRestaurant = myPreferences.getCurrentRestaurant();
    }

    /**
     * Runs on its own thread because Room queries are not allowed on the main thread by default.
     * It keeps the stored cart and the saved order restaurant consistent. A cart restaurant id of
     * 0 clears the saved order restaurant. A cart with no saved restaurant, or with a different
     * id, is emptied. Example: cart id 12 and saved id 15 clears both, while cart 12 and saved 12
     * changes nothing.
     */
    private void manageOrderRestaurant() {
        new Thread(() -> {
            int restaurantId = appDatabase.cartDao().getRestaurantId();
            if (restaurantId == 0) {
                myPreferences.deleteOrderRestaurant();
            } else {
                Restaurant orderRestaurant = myPreferences.getOrderRestaurant();
                if (orderRestaurant == null) {
                    appDatabase.cartDao().nukeTable();
                } else {
                    if (orderRestaurant.id != restaurantId) {
                        appDatabase.cartDao().nukeTable();
                        myPreferences.deleteOrderRestaurant();
                    }
                }

            }
        }).start();
    }

    private void initializeApi() {
        // Every request sent through AndroidNetworking uses this client, with its network
        // interceptor and one-minute read and write timeouts.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addNetworkInterceptor(new NetworkInterceptor())
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES).build();

        AndroidNetworking.initialize(getApplicationContext(), client);
    }

    /**
     * Returns null only when result.success equals 1; callers treat null as success. Otherwise it
     * returns the server's message, or "No results found" when the message or the whole result is
     * missing. Example: {"result":{"success":0,"message":"Invalid"}} gives "Invalid", and
     * {"result":{"success":1}} gives null.
     */
    public String checkErrorMessage(JSONObject response) {
        RequestResponse requestResponse = new Gson().fromJson(response.toString(), RequestResponse.class);

        if (requestResponse.result != null) {
            if (requestResponse.result.success != 1) {
                if (requestResponse.result.message != null) {
                    return requestResponse.result.message;
                } else {
                    return "No results found";
                }
            } else return null;
        } else {
            return "No results found";
        }
    }

    /**
     * Clears the login data and empties the cart table on a background thread. It then restarts at
     * the splash screen in a fresh task, so no screen from before logout stays on the back stack.
     * NEW_TASK is required because the start comes from the application context.
     */
    public void logout(Activity activity) {
        getMyPreferences().logout();
        new Thread(() -> getAppDatabase().cartDao()
                .nukeTable()).start();
        startActivity(new Intent(activity, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Picks the test key when the saved mode is "test" in any letter case, and the live key
     * otherwise. The site settings must already be saved, because they are read without a null
     * check.
     */
    public String getStripePublishKey() {
        if (getMyPreferences().getSiteSettings().stripe_mode.equalsIgnoreCase("test"))
            return getMyPreferences().getSiteSettings().stripe_publishkeyTest;
        else return getMyPreferences().getSiteSettings().stripe_publishkey;
    }

    public static class df {
        /**
         * Uses the default locale, so the decimal separator can vary. Example: 3.456f becomes
         * "3.46".
         */
        public static String format(float amount) {
            return String.format("%.2f", amount);
        }
    }

    /**
     * The type is matched in lower case, and unknown or missing types keep the default ic_tiffin
     * icon. "credit" and "wallet" share one icon. For "stripe" the card brand picks the icon, and
     * an empty or unknown brand falls back to the generic card.
     */
    public int paymentMethodLogo(PaymentMethod paymentMethod) {
        int logo = R.drawable.ic_tiffin;
        if (paymentMethod.type == null) return logo;
        switch (paymentMethod.type.toLowerCase()) {
            case "cod":
                logo = R.drawable.icon_cod;
                break;
            case "paypal":
                logo = R.drawable.ic_card_paypal;
                break;
            case "credit":
                logo = R.drawable.ic_credit;
                break;
            case "wallet":
                logo = R.drawable.ic_credit;
                break;
            case "stripe":
                logo = R.drawable.ic_outline_credit_card_24;
                if (!Validators.isNullOrEmpty(paymentMethod.card_brand)) {
                    if (paymentMethod.card_brand.toLowerCase().equalsIgnoreCase("mastercard")) {
                        logo = R.drawable.ic_card_master;
                    } else if (paymentMethod.card_brand.toLowerCase().equalsIgnoreCase("american express")) {
                        logo = R.drawable.ic_card_american;
                    } else if (paymentMethod.card_brand.toLowerCase().equalsIgnoreCase("visa")) {
                        logo = R.drawable.ic_card_visa;
                    } else {
                        logo = R.drawable.ic_outline_credit_card_24;
                    }
                }
                break;
        }
        return logo;
    }

    /**
     * Notifies only the one listener most recently passed to setProfileChangeListener, and does
     * nothing when none is set.
     */
    public void profileChanged() {
        if (profileChangeListener != null)
            profileChangeListener.onChange();
    }

    private void initService() {
        // Constructing the service is the only effect here; the object is not kept.
        new NotificationService(getApplicationContext());
    }

    public boolean isLoggedIn() {
        return getMyPreferences().getLoggedInUser() != null;
    }

    public void noInternet(Activity activity) {
        // A null activity is ignored. Otherwise the no-internet screen opens in a new, cleared
        // task.
        if (activity != null) {
            startActivity(new Intent(activity, NoInternetActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /**
     * Bound to the thread that constructs the application; the runnable below is posted to it.
     */
    Handler handler = new Handler();
    /**
     * Reschedules itself every 10000 ms whether or not anyone is logged in, but calls the server
     * only while a user is logged in. The first run is queued 1000 ms after onCreate by
     * setAutoFetch.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (getMyPreferences().getLoggedInUser() != null) {
                fetchCounts();
            }
            handler.postDelayed(runnable, 10000);
        }
    };

    /**
     * Posts the customer and restaurant ids. On success it reads result.message_count into
     * chatCount and broadcasts it. A server error message or a missing count broadcasts 0. A
     * network error broadcasts nothing, so receivers keep their last value.
     */
    private void fetchCounts() {
        AndroidNetworking.post(ApiEndPoints.CHATALLCOUNT)
                .addBodyParameter("customer_id", String.valueOf(getMyPreferences().getLoggedInUser().customerId))
                .addBodyParameter("restaurant_id", MyApp.RESTAURANT_ID)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (checkErrorMessage(response) == null) {
                            try {
                                chatCount = response.getJSONObject("result").getInt("message_count");
                                sendChatCountBroadCast(chatCount);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendChatCountBroadCast(0);
                            }
                        } else {
                            sendChatCountBroadCast(0);
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }

    private void setAutoFetch() {
        handler.postDelayed(runnable, 1000);
    }

    private void sendChatCountBroadCast(int count) {
        // Only receivers registered with LocalBroadcastManager in this process receive this action
        // and its int "count" extra.
        Intent intent = new Intent(Constants.CHAT_COUNT_UPDATE);
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * A date pattern, then a literal T, then hours, minutes and seconds with no separators, then
     * the zone offset.
     */
    public static String TIMEFORMAT = "yyyy-MM-dd'T'HHmmssZ";
    /**
     * Filled from the restaurant_id string resource in onCreate; null until then.
     */
    public static String RESTAURANT_ID;

    // Downsamples the image in place and re-encodes it as JPEG
    public File createAndSaveFile(File file) {
        try {

            // The first decode reads only the image bounds. The scale then doubles while both
            // halved dimensions stay at least 75. Example: for 1200x800, scale goes 1 to 2 to 4 to
            // 8, and stops because 800/8/2 is 50. The image decodes to about 150x100.
            final int REQUIRED_SIZE = 75;

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;
            FileInputStream inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();

            int scale = 1;
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            inputStream = new FileInputStream(file);

            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
            inputStream.close();
            // Overwrites the original file with a JPEG at quality 80.
            file.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            }

            return file;
        } catch (Exception e) {
            // Any failure, including a bitmap that cannot be decoded, returns null to the caller.
            return null;
        }
    }

    /**
     * Writes into cacheDir/ChatImages under a millisecond-timestamp name. It returns null only
     * when that folder cannot be created. A write failure is only logged, and the file is still
     * scanned and returned.
     */
    public File saveBitMap(Context context, Bitmap drawableBitmap) {
        File pictureFile = null;
        File dir = new File(getCacheDir(), "/ChatImages/");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        String filename = System.currentTimeMillis() + ".jpg";

        pictureFile = new File(dir, filename);
        try {
            pictureFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(pictureFile);
            drawableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        scanGallery(context, pictureFile);
        return pictureFile;

    }

    /**
     * Registers the file in three ways: a media scanner request, an insert into the MediaStore
     * images table, and a scan broadcast. Any exception is printed and swallowed.
     */
    private void scanGallery(Context cntx, File file) {
        try {
            MediaScannerConnection.scanFile(cntx, new String[]{file.getAbsolutePath()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            LogUtils.e("SCAN COMPLETE ", path);
                        }
                    });
            MediaStore.Images.Media.insertImage(cntx.getContentResolver(),
                    file.getAbsolutePath(), file.getName(), null);
            cntx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

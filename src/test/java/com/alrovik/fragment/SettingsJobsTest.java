/*
 * Robolectric tests of the Settings tab and the screens its rows open, run against the TestBackend
 * fixture that the rule sets up for each test. Most tests sign in, start the main activity and
 * reach a screen through open. open taps the Settings tab and then a row, and builds a
 * TransportActivity from the intent that TestBackend.started returns. The tests drive views with
 * tap, read the shown text with texts, wait with TestBackend.await for the backend's answers, and
 * finally check the backend's rows or customer data for what the app sent. The main looper is
 * idled after clicks so posted work has finished.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.models.CartItem;
import com.alrovik.models.Postcode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import stub.server.TestBackend;

/** The Settings tab and what it opens: notifications, help and chats, feedback, favourites (J92-J103). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    /** J92: the Settings tab lists its rows; a guest has no Log out and is sent to sign in for feedback. */
    @Test
    public void j92SettingsRows() {
        // There is no signIn here, so the tab is shown as it is for a guest.
        Activity main = TestBackend.mainActivity();
        main.findViewById(R.id.btmSettings).performClick();
        idle();
        // texts collects only shown TextViews, so a row that is hidden would not match.
        String shown = texts(main.findViewById(android.R.id.content));
        for (String row : new String[]{"Push notifications", "SMS notifications", "Email notifications", "Help & Support", "Feedback", "Favourites", "Become a Partner"})
            assertTrue(row, shown.contains(row));
        // isShown is false when the view or any of its ancestors is not visible.
        assertFalse(main.findViewById(R.id.tvLogout).isShown());
        main.findViewById(R.id.tvFeedback).performClick();
        TestBackend.started(AuthActivity.class);
    }

    /** J93: a push box, an SMS box and the email switch changed and updated; the stand-in holds the new values. */
    @Test
    public void j93NotificationSettings() {
        TestBackend.signIn();
        Activity main = TestBackend.mainActivity();
        // Each pair is a Settings row and the control toggled on the screen that row opens; every
        // screen saves through btnUpdate and must then finish.
        int[][] changes = {{R.id.tvPushNotification, R.id.cbPushPlaced}, {R.id.tvSmsNotification, R.id.cbSmsAccepted}, {R.id.tvEmailNotification, R.id.switchEmail}};
        for (int[] change : changes) {
            Activity screen = open(main, change[0]);
            screen.findViewById(change[1]).performClick();
            // Resetting the toast stops the wait below from being met by the previous pass's
            // message.
            ShadowToast.reset();
            screen.findViewById(R.id.btnUpdate).performClick();
            TestBackend.await(() -> "Notification settings updated successfully".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(screen.isFinishing());
        }
        // 7 is push 1 + SMS 2 + email 4: push and email left "order placed", SMS and email "order accepted".
        JsonObject customer = TestBackend.customer(TestBackend.DEMO_CUSTOMER);
        assertEquals("2", customer.get("order_place").getAsString());
        assertEquals("1", customer.get("order_accept").getAsString());
        assertEquals("3", customer.get("important_update").getAsString());
    }

    /** J94: Help lists the FAQ categories, then Chat and Contact Alrovik with the unread count; a guest's Chat tap signs in. */
    @Test
    public void j94HelpCategoriesAndChats() {
        // Help is opened before signIn, so this is a guest's Help screen, and its Chat tap goes to
        // sign-in.
        Activity guestHelp = open(TestBackend.mainActivity(), R.id.llHelp);
        TestBackend.await(() -> texts(content(guestHelp)).contains("Contact Alrovik"));
        tap(guestHelp, "Chat");
        TestBackend.started(AuthActivity.class);

        TestBackend.signIn();
        // The staff reply is queued before Help opens; the asserted list shows an unread count of
        // 1 under the Contact row.
        TestBackend.staffReply(TestBackend.DEMO_CUSTOMER, "Your refund is on its way");
        Activity help = open(TestBackend.mainActivity(), R.id.llHelp);
        TestBackend.await(() -> texts(content(help)).contains("Contact Alrovik"));
        // texts keeps view order, so this one string fixes the order of the three categories, the
        // two chat rows and the count.
        assertEquals("Orders\nPayments\nAccount\nChat\nContact Alrovik\n1\n", texts(help.findViewById(R.id.rvHelp)));
        tap(help, "Payments");
        Intent faq = TestBackend.started(TransportActivity.class);
        assertEquals("faq", faq.getStringExtra("destination"));
        // Payments, the second category, carries account_id 2; j95 builds its Orders screen with
        // 1.
        assertEquals("2", faq.getStringExtra("account_id"));
    }

    /** J95: a category's questions; tapping one shows its answer. */
    @Test
    public void j95QuestionShowsAnswer() {
        // The faq screen is built straight from an intent like the one Help starts, without going
        // through Settings.
        Activity faq = Robolectric.buildActivity(TransportActivity.class, new Intent().putExtra("destination", "faq")
                .putExtra("name", "Orders").putExtra("account_id", "1")).setup().get();
        TestBackend.await(() -> texts(content(faq)).contains("How do I track my order?"));
        tap(faq, "How do I track my order?");
        // The answer is read from the latest dialog's own window, because it is not under the
        // activity's content view.
        String answer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(answer, answer.contains("Open Profile > Order History and tap Track on the order."));
    }

    /** J100: feedback with its checks, then posted: the message and the stand-in's row. */
    @Test
    public void j100Feedback() {
        TestBackend.signIn();
        Activity screen = open(TestBackend.mainActivity(), R.id.tvFeedback);
        // With no subject chosen, the first check shows a toast rather than a field error.
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please select feedback subject", toast());

        screen.findViewById(R.id.rlTextSubject).performClick();
        idle();
        // The subject picker is a DialogFragment held by the fragment inside flContainer, so it is
        // looked up by its tag in that fragment's child manager.
        DialogFragment subjects = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.flContainer).getChildFragmentManager().findFragmentByTag("feedback subject");
        tap(subjects.getDialog().getWindow().getDecorView(), "Other");
        EditText subject = screen.findViewById(R.id.etFeedbackSubject), message = screen.findViewById(R.id.etFeedbackProblem);
        // Picking Other brings in the typed subject field. Each send below passes one check and
        // fails the next, so the checks are asserted in their order: subject, message, then
        // length.
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter Feedback Subject", String.valueOf(subject.getError()));
        subject.setText("Menu idea");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter your Feedback", String.valueOf(message.getError()));
        // new char[301] holds 301 NUL characters, each replaced by 'a', giving a message one
        // character over 300.
        message.setText(new String(new char[301]).replace('\0', 'a'));
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Character should be less then 300.", String.valueOf(message.getError()));

        message.setText("More vegan dishes, please");
        screen.findViewById(R.id.btnSend).performClick();
        TestBackend.await(() -> "Feedback posted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A successful post leaves RESULT_OK as the feedback screen's result.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new feedback is expected as the last row of the feedback table.
        JsonObject row = TestBackend.rows("feedback").get(TestBackend.rows("feedback").size() - 1);
        assertEquals("Menu idea", row.get("subject").getAsString());
        assertEquals("More vegan dishes, please", row.get("message").getAsString());
    }

    /** J96: the recent-orders sheet, its search, and an order's chat with the restaurant: sent, and its reply shown. */
    @Test
    public void j96RecentOrdersOpenRestaurantChat() {
        TestBackend.signIn();
        Activity help = open(TestBackend.mainActivity(), R.id.llHelp);
        TestBackend.await(() -> texts(content(help)).contains("Contact Alrovik"));
        tap(help, "Chat");
        // The recent-orders sheet is a DialogFragment on the Help activity under the tag
        // show_recent_orders, and its view is searched directly.
        View sheet = ((DialogFragment) ((FragmentActivity) help).getSupportFragmentManager().findFragmentByTag("show_recent_orders")).getView();
        // The second order row's number is the entry waited for here and tapped later.
        String latest = "Order #" + TestBackend.rows("orders").get(1).get("order_number").getAsString();
        TestBackend.await(() -> texts(sheet).contains(latest));
        // count gives the number of occurrences of "Order #", so exactly two orders are listed.
        assertEquals(2, count(texts(sheet), "Order #"));
        EditText search = sheet.findViewById(R.id.etSearch);
        search.setText("spice");
        // The Enter key event runs the search; "spice" must match neither order and "grill" both
        // of them.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(0, count(texts(sheet), "Order #"));
        search.setText("grill");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(2, count(texts(sheet), "Order #"));

        tap(sheet, latest);
        Intent chatIntent = TestBackend.started(TransportActivity.class);
        assertEquals("restaurant_chat", chatIntent.getStringExtra("destination"));
        // Tapping the order starts a restaurant chat TransportActivity, which is built from that
        // intent before the message is typed.
        Activity chat = Robolectric.buildActivity(TransportActivity.class, chatIntent).setup().get();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Can I have a receipt?");
        chat.findViewById(R.id.btnSend).performClick();
        // The confirmation is awaited first; the sent message is then checked on screen and as the
        // first messages row, marked as a restaurant chat.
        TestBackend.await(() -> texts(content(chat)).contains("has received your message about order #"));
        assertTrue(texts(content(chat)).contains("Can I have a receipt?"));
        JsonObject sent = TestBackend.rows("messages").get(0);
        assertEquals("restaurant", sent.get("chat").getAsString());
        assertEquals("Can I have a receipt?", sent.get("message").getAsString());
    }

    /** J97: the support chat shows the day's history and the greeting; the 10 s poll brings the staff reply. */
    @Test
    public void j97SupportChatPollsForReplies() {
        TestBackend.signIn();
        TestBackend.staffReply(TestBackend.DEMO_CUSTOMER, "Your refund has been sent");
        // The reply is queued before the chat opens, so it is part of the history loaded at start.
        Activity chat = supportChat();
        TestBackend.await(() -> texts(content(chat)).contains("Hi! How can we help you today?"));
        String shown = texts(content(chat));
        // The day's header, e.g. "Wed 16th Dec, 2026", above the history.
        Date today = new Date();
        // The header is checked in two pieces formatted in the default locale. The weekday and day
        // number must appear, and the month and year must come before the reply in the shown text.
        int day = shown.indexOf(new SimpleDateFormat("MMM, yyyy", Locale.getDefault()).format(today));
        assertTrue(shown, shown.contains(new SimpleDateFormat("EEE dd", Locale.getDefault()).format(today))
                && day >= 0 && day < shown.indexOf("Your refund has been sent"));

        TestBackend.staffReply(TestBackend.DEMO_CUSTOMER, "Anything else we can help with?");
        // idleFor moves the paused main looper's clock on by ten seconds and runs what falls due,
        // so the poll fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestBackend.await(() -> texts(content(chat)).contains("Anything else we can help with?"));
    }

    /** J98: an option and then an order picked bring the follow-up questions; the canned answer outlives the poll. */
    @Test
    public void j98OptionAndOrderBringFollowUps() {
        TestBackend.signIn();
        Activity chat = supportChat();
        TestBackend.await(() -> texts(content(chat)).contains("Hi! How can we help you today?"));
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hello");
        // "Hello" is sent before any option is tapped, yet the final check expects the stored
        // messages to begin with the option text.
        chat.findViewById(R.id.ivSend).performClick();
        idle();
        tap(chat, "I need help with an order");
        TestBackend.await(() -> texts(content(chat)).contains("Please select your order"));
        // Each tap is followed by a wait, because the next choices appear only after the backend
        // answers.
        tap(chat, "Order from My Grill");
        TestBackend.await(() -> texts(content(chat)).contains("What went wrong with this order?"));
        tap(chat, "My order is late");
        String answer = "Sorry about that. We are checking with the restaurant now.";
        TestBackend.await(() -> texts(content(chat)).contains(answer));

        TestBackend.staffReply(TestBackend.DEMO_CUSTOMER, "Checking now");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestBackend.await(() -> texts(content(chat)).contains("Checking now"));
        assertTrue("the canned answer outlives the poll", texts(content(chat)).contains(answer));
        String sent = "";
        // The stored messages are joined one per line, so the assertion checks the option, the
        // order and the problem in that sequence.
        for (JsonObject m : TestBackend.rows("messages")) sent += m.get("message").getAsString() + "\n";
        assertTrue(sent, sent.startsWith("I need help with an order\nOrder #") && sent.contains(" from My Grill\nMy order is late\n"));
    }

    /** J99: a photo the gallery picker hands back is sent as an attachment and shown as an image. */
    @Test
    public void j99PickedPhotoIsSent() {
        TestBackend.signIn();
        // The storage and camera permissions are granted before the camera tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity chat = supportChat();
        TestBackend.await(() -> texts(content(chat)).contains("Hi! How can we help you today?"));
        // The camera tap shows a list dialog; clicking position 1, its second item, must start an
        // ACTION_PICK activity for result.
        chat.findViewById(R.id.ivCamera).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        // The picked photo's content uri is backed by a three-byte stream registered on the shadow
        // resolver, so the app can open it.
        Uri photo = Uri.parse("content://media/external/images/media/42");
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // receiveResult delivers RESULT_OK and the uri to the chat as the picker's answer.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        TestBackend.await(() -> !TestBackend.rows("messages").isEmpty());
        // is_attach 1 marks the first stored message as an attachment.
        assertEquals(1, TestBackend.rows("messages").get(0).get("is_attach").getAsInt());
        // ivMessage is null until an image row exists, which is why it is checked for null before
        // isShown.
        TestBackend.await(() -> chat.findViewById(R.id.ivMessage) != null && chat.findViewById(R.id.ivMessage).isShown());
    }

    /** J101: favourites need a postcode; listed with distances; fetched again on return from a restaurant's page; the empty view. */
    @Test
    public void j101FavouritesListed() {
        TestBackend.signIn();
        Activity main = TestBackend.mainActivity();
        main.findViewById(R.id.btmSettings).performClick();
        idle();
        // With no postcode saved, the Favourites tap only shows the toast.
        main.findViewById(R.id.tvFavourites).performClick();
        assertEquals("Please enter postcode", toast());
        // savePostcode stores a postcode in the app's preferences, so the next tap opens the list.
        savePostcode();
        Activity favourites = open(main, R.id.tvFavourites);
        TestBackend.await(() -> texts(content(favourites)).contains("Spice Route"));
        String shown = texts(favourites.findViewById(R.id.rvRestaurants));
        // The pattern requires exactly two rows in this order, each a name line followed by a
        // numeric distance in miles.
        assertTrue(shown, shown.matches("My Grill\n[\\d.]+ miles\nSpice Route\n[\\d.]+ miles\n"));

        // My Grill's page is opened and, while it is open, My Grill stops being a favourite: the list
        // is fetched again on return.
        tap(favourites, "My Grill");
        // The details page is started for result; the test builds it from that intent and passes
        // its result back itself.
        ShadowActivity.IntentForResult page = shadowOf(favourites).getNextStartedActivityForResult();
        Activity details = Robolectric.buildActivity(RestaurantDetailsActivity.class, page.intent).setup().get();
        favourites().remove(0);
        details.onBackPressed();
        // The details page's own result code is handed back to the list, and the wait checks that
        // the refreshed list has lost the first restaurant.
        shadowOf(favourites).receiveResult(page.intent, shadowOf(details).getResultCode(), null);
        TestBackend.await(() -> !texts(content(favourites)).contains("My Grill"));

        // Removing the last favourite leaves the array empty, so a new list screen must show
        // llNoData.
        favourites().remove(0);
        Activity none = open(main, R.id.tvFavourites);
        TestBackend.await(() -> none.findViewById(R.id.llNoData).isShown());
    }

    /**
     * J102: the heart removes a favourite: the message, gone from the list and the stand-in; a removal the server
     * refuses (the restaurant gone from it meanwhile) shows "Something went wrong!!" and the list keeps the row once.
     */
    @Test
    public void j102HeartRemovesFavourite() {
        TestBackend.signIn();
        savePostcode();
        Activity favourites = open(TestBackend.mainActivity(), R.id.tvFavourites);
        TestBackend.await(() -> texts(content(favourites)).contains("Spice Route"));
        RecyclerView list = favourites.findViewById(R.id.rvRestaurants);
        // Child 1 is the second row, the same restaurant the awaited text names, in the order j101
        // asserts.
        list.getChildAt(1).findViewById(R.id.ivFavourite).performClick();
        TestBackend.await(() -> "Spice Route removed from favourites".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertFalse(texts(list).contains("Spice Route"));
        // Only the favourite with id 1 is left in the backend.
        assertEquals("[1]", favourites().toString());

        // My Grill leaves the server while the list is open: its removal is answered "Restaurant not found".
        TestBackend.rows("restaurants").remove(TestBackend.restaurant());
        // The server refuses this removal, so the error toast shows and the row must appear
        // exactly once: not removed and not added again.
        list.getChildAt(0).findViewById(R.id.ivFavourite).performClick();
        TestBackend.await(() -> "Something went wrong!!".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertEquals(1, count(texts(list), "My Grill"));
    }

    /** J103: with My Grill's items in the cart, another restaurant asks first; Yes empties the cart and opens it. */
    @Test
    public void j103OtherRestaurantAsksFirst() {
        TestBackend.signIn();
        savePostcode();
        // The cart item belongs to restaurant 1, while the restaurant tapped below opens with
        // resId 2, so the cart holds another restaurant's items.
        CartItem garlicBread = new CartItem();
        garlicBread.res_id = 1;
        garlicBread.menu_name = "Garlic Bread";
        garlicBread.quantity = 1;
        // Cart database calls go through TestBackend.onWorker rather than running on the main
        // thread.
        TestBackend.onWorker(() -> MyApp.getInstance().getAppDatabase().cartDao().insertAll(garlicBread));
        Activity favourites = open(TestBackend.mainActivity(), R.id.tvFavourites);
        TestBackend.await(() -> texts(content(favourites)).contains("Spice Route"));
        tap(favourites, "Spice Route");
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(note.getWindow().getDecorView()).contains("Note"));
        // After the positive button, the details intent must carry resId 2 and the cart must
        // report restaurant 0, meaning it is empty.
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent page = TestBackend.started(RestaurantDetailsActivity.class);
        assertEquals(2, page.getIntExtra("resId", 0));
        assertEquals(0, cartRestaurant());
    }

    private static void savePostcode() {
        // Coordinates are stored as strings in Postcode, and this object is saved as the current
        // postcode in the app preferences.
        Postcode postcode = new Postcode();
        postcode.post_code = "MG1 2BB";
        postcode.latitude = "51.5120";
        postcode.longitude = "-0.1150";
        MyApp.getInstance().getMyPreferences().saveCurrentPostcode(postcode);
    }

    /** The demo customer's favourites in the stand-in. */
    private static JsonArray favourites() {
        return TestBackend.customer(TestBackend.DEMO_CUSTOMER).getAsJsonArray("favourites");
    }

    /** The restaurant of the items in the app's cart (0: empty). */
    private static int cartRestaurant() {
        // The cart query runs through TestBackend.onWorker, and its return value is passed back.
        return TestBackend.onWorker(() -> MyApp.getInstance().getAppDatabase().cartDao().getRestaurantId());
    }

    /** Opens the support chat as Help's "Contact Alrovik" row does. */
    private static Activity supportChat() {
        // hideToolbar is set here; the screen is built with setup and the main looper is not
        // idled.
        return Robolectric.buildActivity(TransportActivity.class, new Intent().putExtra("destination", "alrovik_chat_window")
                .putExtra("name", "Chat").putExtra("hideToolbar", true)).setup().get();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "Order #1 Order #" split on "Order #" gives three pieces, so two matches.
        // Pattern.quote makes the part match literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Opens a Settings row from the main tabs and returns the screen it starts. */
    private static Activity open(Activity main, int row) {
        // The tab is clicked and the looper idled first, so the row exists before it is clicked;
        // TestBackend.started then supplies the intent that the row started.
        main.findViewById(R.id.btmSettings).performClick();
        idle();
        main.findViewById(row).performClick();
        return Robolectric.buildActivity(TransportActivity.class, TestBackend.started(TransportActivity.class)).setup().get();
    }

    private static View content(Activity activity) {
        // android.R.id.content holds the activity's own layout, so dialogs and the rest of the
        // decor are not searched.
        return activity.findViewById(android.R.id.content);
    }

    /** The texts shown under a view, one a line. */
    private static String texts(View view) {
        // A hidden view and everything under it give no text; TextView subclasses such as buttons
        // and edit fields give their own text.
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        // The loop condition also checks for ViewGroup, so any other kind of view gives an empty
        // string; children are visited in order, which fixes the line order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Taps the view showing this text, or the row holding it. */
    private static void tap(Object screen, String text) {
        // The screen may be an Activity, searched from its content view, or a View, searched as it
        // is.
        View root = screen instanceof Activity ? content((Activity) screen) : (View) screen;
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case; the first
        // match in view order is used, and get(0) throws when there is none.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The loop climbs to the nearest clickable ancestor, for rows whose label is not clickable
        // itself.
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static String toast() {
        // The looper is idled first so a toast posted by the last click has been shown.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() {
        // Runs everything already due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

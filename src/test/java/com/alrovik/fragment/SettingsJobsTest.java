package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.TransportActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.launcher.Device;
import stub.server.TestBackend;

/** The Settings tab and what it opens: notifications, help and chats, feedback, favourites (J92-J103). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() {
        TestBackend.start();
        Device.installProviders();
    }

    @After
    public void tearDown() {
        TestBackend.reset();
    }

    /** J92: the Settings tab lists its rows; a guest has no Log out and is sent to sign in for feedback. */
    @Test
    public void j92SettingsRows() {
        Activity main = TestBackend.mainActivity();
        main.findViewById(R.id.btmSettings).performClick();
        idle();
        String shown = texts(main.findViewById(android.R.id.content));
        for (String row : new String[]{"Push notifications", "SMS notifications", "Email notifications", "Help & Support", "Feedback", "Favourites", "Become a Partner"})
            assertTrue(row, shown.contains(row));
        assertFalse(main.findViewById(R.id.tvLogout).isShown());
        main.findViewById(R.id.tvFeedback).performClick();
        TestBackend.started(AuthActivity.class);
    }

    /** J93: a push box, an SMS box and the email switch changed and updated; the stand-in holds the new values. */
    @Test
    public void j93NotificationSettings() {
        TestBackend.signIn();
        Activity main = TestBackend.mainActivity();
        int[][] changes = {{R.id.tvPushNotification, R.id.cbPushPlaced}, {R.id.tvSmsNotification, R.id.cbSmsAccepted}, {R.id.tvEmailNotification, R.id.switchEmail}};
        for (int[] change : changes) {
            Activity screen = open(main, change[0]);
            screen.findViewById(change[1]).performClick();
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
        Activity guestHelp = open(TestBackend.mainActivity(), R.id.llHelp);
        TestBackend.await(() -> texts(content(guestHelp)).contains("Contact Alrovik"));
        tap(guestHelp, "Chat");
        TestBackend.started(AuthActivity.class);

        TestBackend.signIn();
        TestBackend.staffReply(TestBackend.DEMO_CUSTOMER, "Your refund is on its way");
        Activity help = open(TestBackend.mainActivity(), R.id.llHelp);
        TestBackend.await(() -> texts(content(help)).contains("Contact Alrovik"));
        assertEquals("Orders\nPayments\nAccount\nChat\nContact Alrovik\n1\n", texts(help.findViewById(R.id.rvHelp)));
        tap(help, "Payments");
        Intent faq = TestBackend.started(TransportActivity.class);
        assertEquals("faq", faq.getStringExtra("destination"));
        assertEquals("2", faq.getStringExtra("account_id"));
    }

    /** J95: a category's questions; tapping one shows its answer. */
    @Test
    public void j95QuestionShowsAnswer() {
        Activity faq = Robolectric.buildActivity(TransportActivity.class, new Intent().putExtra("destination", "faq")
                .putExtra("name", "Orders").putExtra("account_id", "1")).setup().get();
        TestBackend.await(() -> texts(content(faq)).contains("How do I track my order?"));
        tap(faq, "How do I track my order?");
        String answer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(answer, answer.contains("Open Profile > Order History and tap Track on the order."));
    }

    /** J100: feedback with its checks, then posted: the message and the stand-in's row. */
    @Test
    public void j100Feedback() {
        TestBackend.signIn();
        Activity screen = open(TestBackend.mainActivity(), R.id.tvFeedback);
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please select feedback subject", toast());

        screen.findViewById(R.id.rlTextSubject).performClick();
        idle();
        DialogFragment subjects = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.flContainer).getChildFragmentManager().findFragmentByTag("feedback subject");
        tap(subjects.getDialog().getWindow().getDecorView(), "Other");
        EditText subject = screen.findViewById(R.id.etFeedbackSubject), message = screen.findViewById(R.id.etFeedbackProblem);
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter Feedback Subject", String.valueOf(subject.getError()));
        subject.setText("Menu idea");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter your Feedback", String.valueOf(message.getError()));
        message.setText(new String(new char[301]).replace('\0', 'a'));
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Character should be less then 300.", String.valueOf(message.getError()));

        message.setText("More vegan dishes, please");
        screen.findViewById(R.id.btnSend).performClick();
        TestBackend.await(() -> "Feedback posted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject row = TestBackend.rows("feedback").get(TestBackend.rows("feedback").size() - 1);
        assertEquals("Menu idea", row.get("subject").getAsString());
        assertEquals("More vegan dishes, please", row.get("message").getAsString());
    }

    /** Opens a Settings row from the main tabs and returns the screen it starts. */
    private static Activity open(Activity main, int row) {
        main.findViewById(R.id.btmSettings).performClick();
        idle();
        main.findViewById(row).performClick();
        return Robolectric.buildActivity(TransportActivity.class, TestBackend.started(TransportActivity.class)).setup().get();
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The texts shown under a view, one a line. */
    private static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Taps the view showing this text, or the row holding it. */
    private static void tap(Object screen, String text) {
        View root = screen instanceof Activity ? content((Activity) screen) : (View) screen;
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the My Details screen, hosted in TransportActivity, through Robolectric against the
 * TestBackend rule. Each test checks what the views show and what the backend's record for
 * customer 1 holds afterwards. setUp signs in, builds the activity and idles the main looper so
 * the fragment is attached before any test looks for it. Tests type into fields, click, and use
 * TestBackend.await for replies that arrive later. Sheets are dialog fragments looked up by tag in
 * the profile fragment's child fragment manager.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alrovik.R;
import com.alrovik.activity.TransportActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.TestBackend;

/** My Details from the Profile menu: details, phone verification, password (J74-J76). */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditJobsTest {
    /**
     * JUnit builds a new test instance, and so a new rule from TestBackend.rule(), for each test;
     * customer(1) and code() read the state behind it.
     */
    @Rule
    public final TestRule backend = TestBackend.rule();

    private Activity screen;

    @Before
    public void setUp() {
        // Sign-in comes before the activity is built, so the screen opens for customer 1 ("Demo
        // Customer") rather than a guest.
        TestBackend.signIn();
        // The destination and name extras are the same pair the Profile tab's "My Details" row
        // starts with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransportActivity.class)
                .putExtra("destination", "profile_edit").putExtra("name", "My Details");
        screen = Robolectric.buildActivity(TransportActivity.class, intent).setup().get();
        // Runs the queued fragment transaction so that profileEdit() can find the fragment in
        // flContainer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J74: new names and phone are saved on the stand-in and the greeting follows; an empty first name can't be sent. */
    @Test
    public void detailsAreSaved() {
        assertEquals("Hi, Demo Customer", text(R.id.tvUserNameSub));
        type(screen.findViewById(R.id.etFirstName), "");
        // The button only turns off after type() idles the looper, which runs the work queued by
        // the text change.
        assertFalse(screen.findViewById(R.id.btnUpdate).isEnabled());

        type(screen.findViewById(R.id.etFirstName), "Alex");
        type(screen.findViewById(R.id.etLastName), "Stone");
        type(screen.findViewById(R.id.etPhone), "07700900999");
        screen.findViewById(R.id.btnUpdate).performClick();
        // The update is asynchronous, so this polls until the greeting shows the new full name
        // before checking the toast.
        TestBackend.await(() -> "Hi, Alex Stone".equals(text(R.id.tvUserNameSub)));
        assertEquals("Name and phone number updated successfully", ShadowToast.getTextOfLatestToast());
        // tvUserName holds only the first name, while tvUserNameSub holds first and last.
        assertEquals("Hi, Alex", text(R.id.tvUserName));
        // Reading the backend's customer record shows the request reached the server, not only the
        // views.
        assertEquals("Alex", TestBackend.customer(1).get("first_name").getAsString());
        assertEquals("Stone", TestBackend.customer(1).get("last_name").getAsString());
        assertEquals("07700900999", TestBackend.customer(1).get("phone_number").getAsString());
    }

    /** J75: the code the stand-in sent verifies the phone; a wrong and an empty code give their messages. */
    @Test
    public void phoneIsVerified() {
        assertEquals("Not Verified", text(R.id.tvVerifyPhone));
        screen.findViewById(R.id.tvVerifyPhone).performClick();
        // sheet() idles first, because the click only queues the dialog fragment's transaction.
        View sheet = sheet("verify phone");
        sheet.findViewById(R.id.btnVerify).performClick();
        // An empty code is refused on the field itself with no request, so no await is needed.
        assertEquals("Please enter verification code", ((EditText) sheet.findViewById(R.id.etOtp)).getError().toString());

        sheet.findViewById(R.id.btnSend).performClick();
        TestBackend.await(() -> "A verification code has been sent to 07700900123".equals(ShadowToast.getTextOfLatestToast()));
        // The code is read only after the send reply, under the key for customer 1's phone.
        String code = TestBackend.code("otp:1:phone");
        // Appending a digit gives a code that cannot equal the one issued.
        type(sheet.findViewById(R.id.etOtp), code + "9");
        sheet.findViewById(R.id.btnVerify).performClick();
        TestBackend.await(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));

        type(sheet.findViewById(R.id.etOtp), code);
        sheet.findViewById(R.id.btnVerify).performClick();
        TestBackend.await(() -> "Verified".equals(text(R.id.tvVerifyPhone)));
        assertEquals("Phone number verified successfully", ShadowToast.getTextOfLatestToast());
        // The flag is stored as the string "1".
        assertEquals("1", TestBackend.customer(1).get("phone_verify").getAsString());
    }

    /** J76: the new password works on the stand-in; an empty or wrong current password and a mismatch give their messages. */
    @Test
    public void passwordIsChanged() {
        screen.findViewById(R.id.tvChangePassword).performClick();
        View sheet = sheet("change_password");
        EditText current = sheet.findViewById(R.id.etOldPassword), confirm = sheet.findViewById(R.id.etConfirmNewPassword);
        // With every field empty, the current password is the field that gets the error.
        sheet.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Please enter current password", current.getError().toString());

        type(current, "nope1234");
        type(sheet.findViewById(R.id.etNewPassword), "fresh123");
        // "fresh124" differs from "fresh123" only in its last character; the mismatch is caught
        // locally, so the assertion follows at once.
        type(confirm, "fresh124");
        sheet.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Confirm password does not match", confirm.getError().toString());

        type(confirm, "fresh123");
        sheet.findViewById(R.id.btnUpdate).performClick();
        // With matching new passwords, the wrong current password reaches the backend, so its
        // answer needs an await.
        TestBackend.await(() -> "Current password is incorrect".equals(ShadowToast.getTextOfLatestToast()));

        // This is the current password the backend accepts for customer 1.
        type(current, "demo1234");
        sheet.findViewById(R.id.btnUpdate).performClick();
        TestBackend.await(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("fresh123", TestBackend.customer(1).get("password").getAsString());
        // After a successful change the sheet is dismissed, so its tag no longer resolves.
        assertNull(profileEdit().getChildFragmentManager().findFragmentByTag("change_password"));
    }

    private Fragment profileEdit() {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private View sheet(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // A missing tag gives null, and the cast then fails on the dereference; requireDialog
        // throws if the fragment has no dialog. The decor view lets findViewById reach the sheet's
        // own views.
        return ((DialogFragment) profileEdit().getChildFragmentManager().findFragmentByTag(tag)).requireDialog().getWindow().getDecorView();
    }

    private static void type(EditText field, String value) {
        // setText fires the field's text watchers; the idle that follows runs any work they post.
        field.setText(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // The id must name a TextView in the activity, or the cast or dereference throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

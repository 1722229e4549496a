/*
 * Checks the Profile tab of MainActivity against the TestBackend rule: what it shows a signed-in
 * customer, where each menu row leads, and the picture pick and remove flows. openProfile signs
 * in, opens the tab and waits until loading ends and the greeting shows, so each test starts from
 * a loaded tab. Navigation is checked through Robolectric's record of started activities rather
 * than by running the next screen. Backend values are seeded before the tab opens and read back
 * after each action. Dialog choices go through chooseItem, which idles the looper around the
 * click.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrovik.R;
import com.alrovik.activity.AddressesActivity;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.ReservationHistoryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stub.server.TestBackend;

/** The Profile tab (J70-J73). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    /** J70: name, completion, credit balance and points from the stand-in; a guest is sent to sign in. */
    @Test
    public void profileTabShowsTheCustomer() {
        // No signIn has run yet, so this is a guest, and the profile button starts AuthActivity
        // instead of showing the tab.
        MainActivity guest = TestBackend.mainActivity();
        guest.findViewById(R.id.btmProfile).performClick();
        TestBackend.started(AuthActivity.class);

        // The wallet is seeded before the tab loads; 12.7 is shown as "£12.70", with a pound sign
        // and two decimals.
        TestBackend.customer(1).addProperty("wallet_amount", 12.7);
        MainActivity main = openProfile();
        assertEquals("Hi, Demo Customer", text(main, R.id.tvUserProfilename));
        assertEquals("Profile is 80% completed", text(main, R.id.tvProfileCompletion));
        assertEquals("£12.70", text(main, R.id.tvCurrency));
        assertEquals("120", text(main, R.id.tvPoints));
    }

    /** J71: each menu row opens its screen. */
    @Test
    public void menuRowsOpenTheirScreens() {
        MainActivity main = openProfile();
        // Each pair is a row title and the destination extra its TransportActivity intent must
        // carry; the name extra must equal the title.
        String[][] rows = {{"My Details", "profile_edit"}, {"Order History", "orders"}, {"Dine in History", "dinein_history"},
                {"Rewards", "rewards"}, {"Wallet", "wallet"}, {"Credit", "credits"}};
        for (String[] row : rows) {
            menuRow(main, row[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // row's start; if nothing started, it returns null and the next line throws.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(row[1], next.getStringExtra("destination"));
            assertEquals(row[0], next.getStringExtra("name"));
        }
        // These two rows start their own activities, so the check is on the component class name,
        // not on extras.
        menuRow(main, "Reservation History").performClick();
        assertEquals(ReservationHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menuRow(main, "Address Book").performClick();
        assertEquals(AddressesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** J72: an image handed back by the picker is uploaded at once. */
    @Test
    public void pickedPhotoIsUploaded() throws IOException {
        // Granted ahead so the photo flow is not held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openProfile();
        main.findViewById(R.id.ll_EditProfile).performClick();
        chooseItem("Choose from Gallery");

        // The gallery choice starts ACTION_PICK for a result, and the test answers it itself
        // below.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        File image = new File(main.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 8x8 PNG is written so the app can decode the returned file; PNG is lossless,
            // so the quality value has no effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK with the file URI to the activity, as a picker would.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The success message shows in the in-app tvToastMessage view, not in a system toast, so
        // ShadowToast is not used here.
        TestBackend.await(() -> "Picture updated successfully".equals(text(main, R.id.tvToastMessage)));
        // A non-empty image value on the server shows the upload happened.
        assertFalse(TestBackend.customer(1).get("image").getAsString().isEmpty());
    }

    /** J73: "Remove profile picture" clears the photo on the stand-in. */
    @Test
    public void photoIsRemoved() {
        // A picture is seeded so there is something to remove.
        TestBackend.customer(1).addProperty("image", "face.png");
        MainActivity main = openProfile();
        main.findViewById(R.id.ll_EditProfile).performClick();
        chooseItem("Remove profile picture");
        TestBackend.await(() -> "Profile picture removed".equals(text(main, R.id.tvToastMessage)));
        assertTrue(TestBackend.customer(1).get("image").getAsString().isEmpty());
        // With the picture removed, completion matches the no-picture customer in
        // profileTabShowsTheCustomer.
        assertEquals("Profile is 80% completed", text(main, R.id.tvProfileCompletion));
    }

    private static MainActivity openProfile() {
        TestBackend.signIn();
        MainActivity main = TestBackend.mainActivity();
        main.findViewById(R.id.btmProfile).performClick();
        // Both views are null-checked because the profile layout may not be inflated when polling
        // starts.
        TestBackend.await(() -> main.findViewById(R.id.llLoading) != null && main.findViewById(R.id.llLoading).getVisibility() == View.GONE
                && main.findViewById(R.id.tvUserProfilename) != null && text(main, R.id.tvUserProfilename).startsWith("Hi,"));
        return main;
    }

    private static View menuRow(Activity activity, String title) {
        ViewGroup list = activity.findViewById(R.id.rvProfile);
        // Only laid-out children are searched, so a row scrolled out of view is not found and the
        // method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static void chooseItem(String label) {
        // The first idle lets the dialog opened by the click appear; the last one runs the chosen
        // item's handler.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Every item with a matching label is clicked, passing its position as both position
            // and id.
            if (label.equals(dialog.getListView().getAdapter().getItem(i).toString())) dialog.getListView().performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

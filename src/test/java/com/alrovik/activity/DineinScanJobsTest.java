/*
 * Drives the dine-in scan screen through its typed-code path, reached the same way a user reaches
 * it. setUp grants the camera, waits for the main screen's Dine in row, taps it and builds the
 * scan activity from the intent that tap started. Each test enters codes with submit, which drains
 * the main looper so toasts and views are current before the checks. The codes must give the right
 * messages, and only the matching restaurant's code may reveal the guest and table panel, whose
 * confirm button starts the dine-in menu with guests, table and code as extras.
 */
package com.alrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovik.R;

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

/** The dine-in scan screen (J61, J62), opened from the menu's "Dine in" button with the camera allowed. */
@RunWith(RobolectricTestRunner.class)
public class DineinScanJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    private Activity scan;

    @Before
    public void setUp() {
        // Granted before the screen opens, so it starts with the camera allowed instead of asking
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = TestBackend.mainActivity();
        // The Dine in row is not shown at once, so the tap waits until it is.
        TestBackend.await(() -> main.findViewById(R.id.llDineIn).isShown());
        main.findViewById(R.id.llDineIn).performClick();
        // Building from the intent the tap started keeps whatever extras the main screen put on
        // it.
        scan = Robolectric.buildActivity(DineinScanActivity.class, TestBackend.started(DineinScanActivity.class)).setup().get();
    }

    /** J61: the typed table code: MYGRILL01 shows My Grill; another restaurant's code and an unknown one give their messages. */
    @Test
    public void typedTableCodeFindsTheRestaurant() {
        submit("SPICE01");
        TestBackend.await(() -> ("It seems the QR code you are scanning is not for My Grill. Please try again with correct QR code.")
                .equals(ShadowToast.getTextOfLatestToast()));
        // A code from another restaurant must not open the guest and table panel.
        assertEquals(false, scan.findViewById(R.id.llAfterScan).isShown());
        submit("NOSUCH99");
        TestBackend.await(() -> "Invalid QR code, please scan the code on your table".equals(ShadowToast.getTextOfLatestToast()));

        submit("MYGRILL01");
        TestBackend.await(() -> scan.findViewById(R.id.llAfterScan).isShown());
        assertEquals("My Grill", ((TextView) scan.findViewById(R.id.tvRestaurant)).getText().toString());
        assertEquals("1", ((TextView) scan.findViewById(R.id.tvGuestCount)).getText().toString());
    }

    /**
     * J62: guests - and + (never below 1) and a table number open the dine-in menu; no table number gives its message,
     * also after another restaurant's code that carried one.
     */
    @Test
    public void guestsAndTableOpenTheDineinMenu() {
        // The part after the comma gives this other restaurant's code a table number; the later
        // "Please enter table number" toast shows it was not kept once the code was refused.
        submit("SPICE01,7");
        TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("It seems the QR code"));
        submit("MYGRILL01");
        TestBackend.await(() -> scan.findViewById(R.id.llAfterScan).isShown());
        // Decreasing at 1 leaves 1; then +1, +1, -1 takes 1 to 2, the guests extra checked below.
        scan.findViewById(R.id.ivDecrease).performClick();
        assertEquals("1", ((TextView) scan.findViewById(R.id.tvGuestCount)).getText().toString());
        scan.findViewById(R.id.ivIncrease).performClick();
        scan.findViewById(R.id.ivIncrease).performClick();
        scan.findViewById(R.id.ivDecrease).performClick();
        assertEquals("2", ((TextView) scan.findViewById(R.id.tvGuestCount)).getText().toString());
        scan.findViewById(R.id.btnConfirm).performClick();
        // Idle lets the toast post before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter table number", ShadowToast.getTextOfLatestToast());

        ((EditText) scan.findViewById(R.id.etTableNumber)).setText("12");
        scan.findViewById(R.id.btnConfirm).performClick();
        Intent menu = TestBackend.started(TransportActivity.class);
        assertEquals("dinein_menu", menu.getStringExtra("destination"));
        assertEquals(2, menu.getIntExtra("guests", 0));
        assertEquals("12", menu.getStringExtra("table_number"));
        assertEquals("MYGRILL01", menu.getStringExtra("qr_code"));
        // Starting the menu finishes the scan screen, so Back does not return to it.
        assertEquals(true, scan.isFinishing());
    }

    /**
     * Fills the code field, presses submit and drains the main looper, so callers can read toasts
     * or wait on views right after.
     */
    private void submit(String code) {
        ((EditText) scan.findViewById(R.id.etCode)).setText(code);
        scan.findViewById(R.id.btnCodeSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

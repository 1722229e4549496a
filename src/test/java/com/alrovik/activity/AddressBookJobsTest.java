/*
 * Robolectric tests of the address book screen against TestBackend: a guest is turned away, a
 * signed-in user sees the current postcode and two saved addresses, and addresses are added,
 * edited and deleted. The open helper signs in and waits until the list shows the two starting
 * rows, Home and Work, which every later step relies on. Row text is checked on screen, and flats
 * reads what the backend stored for customer 1.
 */
package com.alrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.models.Postcode;
import com.alrovik.storageutils.MyPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stub.server.TestBackend;

/** Address Book from the Profile menu (J77-J79). */
@RunWith(RobolectricTestRunner.class)
public class AddressBookJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    private MyPreferences preferences;

    @Before
    public void setUp() {
        preferences = ((MyApp) RuntimeEnvironment.getApplication()).getMyPreferences();
    }

    /** J77: the current postcode row and the saved addresses; a guest is sent to sign in. */
    @Test
    public void addressBookListsTheAddresses() {
        // Built before signIn, so the screen sees no user, starts AuthActivity and finishes.
        AddressesActivity guest = Robolectric.buildActivity(AddressesActivity.class).setup().get();
        TestBackend.started(AuthActivity.class);
        assertTrue(guest.isFinishing());
        // The toast is shown only once posted work has run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please login first", ShadowToast.getTextOfLatestToast());

        Postcode current = new Postcode();
        current.street = "High Street";
        current.post_code = "MG1 2BB";
        // The header is built from the saved postcode as street, a comma, then postcode.
        preferences.saveCurrentPostcode(current);
        AddressesActivity screen = open();
        assertEquals("High Street, MG1 2BB", text(screen.getWindow().getDecorView(), R.id.tvCurrentLocation));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cvCurrentLocation).getVisibility());
        assertEquals("Home", text(row(screen, 0), R.id.tvTitle));
        assertEquals("MG1 2BB", text(row(screen, 0), R.id.tvPostcode));
        assertEquals("Work", text(row(screen, 1), R.id.tvTitle));
        assertEquals("MG9 9ZZ", text(row(screen, 1), R.id.tvPostcode));
    }

    /** J78: an address is added and one edited on the stand-in; an empty postcode and house number give their messages. */
    @Test
    public void addressIsAddedAndEdited() {
        AddressesActivity screen = open();
        screen.findViewById(R.id.tvAddAddress).performClick();
        View page = addressPage(screen);
        // Confirming with both fields empty stops at the postcode check first.
        page.findViewById(R.id.tvConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter postcode", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.etPostcode)).setText("MG2 3CC");
        page.findViewById(R.id.tvConfirm).performClick();
        // With a postcode given, the house number check sets an error on its field rather than
        // showing a toast.
        assertEquals("Please enter house number/name", ((EditText) page.findViewById(R.id.etFlatNo)).getError().toString());

        ((EditText) page.findViewById(R.id.etFlatNo)).setText("7");
        // The Other radio button makes the stored title "Other".
        page.findViewById(R.id.rbOther).performClick();
        page.findViewById(R.id.tvConfirm).performClick();
        // The add is asynchronous, and waiting for a third row makes sure the backend answered
        // before the toast and stored rows are checked.
        TestBackend.await(() -> ((RecyclerView) screen.findViewById(R.id.rvAddress)).getAdapter().getItemCount() == 3);
        assertEquals("Address added successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(flats().contains("7 MG2 3CC Other"));

        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the Home address, whose form opens pre-filled with flat 12.
        row(screen, 0).findViewById(R.id.tvEdit).performClick();
        page = addressPage(screen);
        assertEquals("12", ((EditText) page.findViewById(R.id.etFlatNo)).getText().toString());
        ((EditText) page.findViewById(R.id.etFlatNo)).setText("14");
        page.findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> "Address updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Postcode and title are kept, so only the flat number differs in the stored row.
        assertTrue(flats().contains("14 MG1 2BB Home"));
    }

    /** J79: the delete icon asks first, then the address is gone. */
    @Test
    public void addressIsDeleted() {
        AddressesActivity screen = open();
        // Row 1 is Work; after confirming, only the Home row stays on screen and in the backend.
        row(screen, 1).findViewById(R.id.tvDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to remove this address?", ((TextView) confirm.findViewById(R.id.tvMessage)).getText().toString());
        confirm.findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> ((RecyclerView) screen.findViewById(R.id.rvAddress)).getAdapter().getItemCount() == 1);
        assertEquals("Address removed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("[12 MG1 2BB Home]", flats().toString());
    }

    private static AddressesActivity open() {
        TestBackend.signIn();
        AddressesActivity screen = Robolectric.buildActivity(AddressesActivity.class).setup().get();
        TestBackend.await(() -> ((RecyclerView) screen.findViewById(R.id.rvAddress)).getAdapter().getItemCount() == 2);
        return screen;
    }

    /** The demo customer's addresses on the stand-in, as "flat postcode title". */
    private static List<String> flats() {
        // Only rows of customer 1 are kept, and each becomes flat_no, zipcode and title joined by
        // spaces, as in "12 MG1 2BB Home".
        return TestBackend.rows("addresses").stream().filter(a -> a.get("customer_id").getAsInt() == 1)
                .map(a -> a.get("flat_no").getAsString() + " " + a.get("zipcode").getAsString() + " " + a.get("title").getAsString()).collect(Collectors.toList());
    }

    private static View addressPage(AddressesActivity screen) {
        // Idling lets the pending fragment transaction run so the dialog tagged "dialog" exists;
        // its first child fragment holds the form view, and requireView throws if it has none.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.getChildFragmentManager().getFragments().get(0).requireView();
    }

    private static View row(AddressesActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rvAddress);
        // Scrolling and idling lay out the holder, since findViewHolderForAdapterPosition gives
        // null for a position that is not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

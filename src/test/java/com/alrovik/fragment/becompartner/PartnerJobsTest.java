/*
 * Walks the become-a-partner flow as a chain of TransportActivity steps, each built from the
 * intent the previous step started. It checks field errors, toasts, choice sheets and the form
 * left in MyApp.becomePartner. That static form is the state the steps share: they write into it
 * and the last step sends it. So setUp replaces it before each test, and the last test loads it
 * from JSON instead of walking the early steps. Clicks that post work need the main looper idled,
 * which the sheet, tap and toast helpers do.
 */
package com.alrovik.fragment.becompartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.models.BecomePartner;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import stub.server.TestBackend;

/** Become a partner, step by step (J104-J107). */
@RunWith(RobolectricTestRunner.class)
public class PartnerJobsTest {
    /**
     * The partners rows read by the last test come from this rule.
     */
    @Rule
    public final TestRule backend = TestBackend.rule();

    /** What the details, payment and company steps leave for the last ones. */
    private static final String EARLIER_STEPS = "{restaurant_name: 'Curry House', building_no: '12', postcode: {street: 'High Street'}, "
            + "restaurant_postcode: 'MG1 2BB', first_name: 'Asha', surname: 'Patel', email: 'asha@example.com', phone: '07700900555', "
            + "company_type: 'Limited company', restaurant_cuisine: '3', no_of_location: '2-5', deliver: 'Yes', payment: 'Monthly bank transfer', "
            + "company_name: 'Curry House Ltd', company_buldingno: '4', comapnyPostcode: {street: 'Station Road'}, company_postcode: 'MG2 3CC'}";

    @Before
    public void setUp() {
        // Each application starts with the form as the first step leaves it (MyApp keeps it across tests).
        MyApp.becomePartner = new BecomePartner();
    }

    /** J104: the partner details and their checks, the address lookup (a failed one drops the address found before), the choices, then how to be paid. */
    @Test
    public void j104PartnerDetails() {
        // Next on an empty form stops at the first check, the business name, shown as a field
        // error.
        Activity screen = step("become_partner");
        EditText name = screen.findViewById(R.id.etBussinessName), email = screen.findViewById(R.id.etEmail);
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter business name", String.valueOf(name.getError()));
        name.setText("Curry House");
        ((EditText) screen.findViewById(R.id.etBuldingNumber)).setText("12");
        ((EditText) screen.findViewById(R.id.etPostcode)).setText("MG1 2BB");
        // With name, building and postcode filled, Next still refuses until a lookup has run.
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please lookup business address", toast());
        screen.findViewById(R.id.btnLookup).performClick();
        // A successful lookup shows the typed building number and the street found, joined by a
        // comma.
        TestBackend.await(() -> "12, High Street".equals(text(screen, R.id.tvAddress)));
        View address = screen.findViewById(R.id.llAddress);
        // Inside the outage the lookup fails and the address section is hidden, so the earlier
        // result no longer counts and Next asks for a lookup again.
        TestBackend.outage(() -> {
            screen.findViewById(R.id.btnLookup).performClick();
            TestBackend.await(() -> address.getVisibility() == View.GONE);
        });
        // Clearing toasts so the check below can only see a toast from this Next tap.
        ShadowToast.reset();
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please lookup business address", toast());
        // A repeated lookup outside the outage brings the address back.
        screen.findViewById(R.id.btnLookup).performClick();
        TestBackend.await(() -> address.getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.etFirstName)).setText("Asha");
        ((EditText) screen.findViewById(R.id.etSurname)).setText("Patel");
        // An email without @ fails its check as a field error.
        email.setText("asha.example.com");
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter valid email", String.valueOf(email.getError()));
        email.setText("asha@example.com");
        ((EditText) screen.findViewById(R.id.etPhoneNumber)).setText("07700900555");
        screen.findViewById(R.id.btnNext).performClick();
        // With every field typed, Next now wants the company type picked from its sheet.
        assertEquals("Please Select company type ", toast());

        tap(sheet(screen, R.id.llCompany, "company"), "Limited company");
        assertEquals("Limited company", text(screen, R.id.tvComapnyType));
        // The cuisine list loads after the sheet opens, so the wait polls until the sheet is shown
        // and an Indian row exists before tapping.
        View cuisines = sheet(screen, R.id.llCuisine, "cuisine types");
        ArrayList<View> listed = new ArrayList<>();
        TestBackend.await(() -> {
            cuisines.findViewsWithText(listed, "Indian", View.FIND_VIEWS_WITH_TEXT);
            return cuisines.findViewById(R.id.standardBottomSheet).isShown() && !listed.isEmpty();
        });
        tap(cuisines, "Indian");
        cuisines.findViewById(R.id.btnConfirm).performClick();
        // The location choice is echoed on its row with the chosen range in brackets.
        tap(sheet(screen, R.id.llLocationCount, "location"), "2-5");
        tap(sheet(screen, R.id.llDelivery, "deliver"), "Yes");
        assertEquals("Number of location (2-5)", text(screen, R.id.tvNumberOfLocation));
        // This Next starts the payment step, so next below gets null and does not tap again.
        screen.findViewById(R.id.btnNext).performClick();

        // The form now holds what the first step collected, including the street from the lookup.
        Activity payment = next(null, "receivingorder");
        assertEquals("Curry House", MyApp.becomePartner.restaurant_name);
        assertEquals("High Street", MyApp.becomePartner.postcode.street);
        // No payment choice gives a toast; picking monthly and tapping Next leads to company
        // details and stores that choice's label.
        payment.findViewById(R.id.btnNext).performClick();
        assertEquals("Please select how you want to be paid", toast());
        payment.findViewById(R.id.rbMonthly).performClick();
        next(payment, "company_details");
        assertEquals("Monthly bank transfer", MyApp.becomePartner.payment);
    }

    /** J105: ticked cuisines show on the row; confirming none asks for one. */
    @Test
    public void j105CuisinesSheet() {
        Activity screen = step("become_partner");
        View cuisines = sheet(screen, R.id.llCuisine, "cuisine types");
        ArrayList<View> listed = new ArrayList<>();
        TestBackend.await(() -> {
            cuisines.findViewsWithText(listed, "Indian", View.FIND_VIEWS_WITH_TEXT);
            return cuisines.findViewById(R.id.standardBottomSheet).isShown() && !listed.isEmpty();
        });
        // Confirming with nothing ticked is refused with a toast.
        cuisines.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please Select cuisines ", toast());
        tap(cuisines, "Indian");
        tap(cuisines, "Italian");
        // Two ticks are joined with commas both on the row, by name, and in the form, as "3,5".
        cuisines.findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals("Types of Cuisines (Indian,Italian)", text(screen, R.id.tvTypeOfCuisine));
        assertEquals("3,5", MyApp.becomePartner.restaurant_cuisine);
    }

    /** J106: the company details and their checks, the lookup (a postcode changed after it is refused), then the menu and logo step. */
    @Test
    public void j106CompanyDetails() {
        // Starts directly at company details; the checks run in this order: name on Next, building
        // on Lookup, postcode on Next, then a missing lookup.
        Activity screen = step("company_details");
        EditText company = screen.findViewById(R.id.etCompanyName), building = screen.findViewById(R.id.etBuldingNumber),
                postcode = screen.findViewById(R.id.etRegisterdPostcode);
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter registered company name", String.valueOf(company.getError()));
        company.setText("Curry House Ltd");
        screen.findViewById(R.id.btnLookup).performClick();
        assertEquals("Please enter registered building number", String.valueOf(building.getError()));
        building.setText("4");
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please enter registered postcode", String.valueOf(postcode.getError()));
        postcode.setText("MG2 3CC");
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please lookup business address", toast());
        screen.findViewById(R.id.btnLookup).performClick();
        TestBackend.await(() -> "4, Station Road".equals(text(screen, R.id.tvAddress)));
        // Changing the postcode after a lookup makes Next refuse again, so the lookup is tied to
        // the postcode it was made for.
        postcode.setText("MG1 2BB");
        ShadowToast.reset();
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Please lookup business address", toast());
        // Restoring the looked-up postcode lets Next pass without a new lookup, as the earlier
        // result is still held.
        postcode.setText("MG2 3CC");
        screen.findViewById(R.id.btnNext).performClick();
        next(null, "menu&logo");
        assertEquals("Curry House Ltd", MyApp.becomePartner.company_name);
        assertEquals("Station Road", MyApp.becomePartner.comapnyPostcode.street);
    }

    /** J107: a logo picked, then the agreement: unticked shows the box red; ticked sends the application. */
    @Test
    public void j107AgreementSendsApplication() {
        // The earlier steps come from lenient JSON with single quotes and unquoted keys, which
        // Gson's fromJson accepts. The File deserializer turns any File value into null instead of
        // letting Gson read File by reflection.
        MyApp.becomePartner = new GsonBuilder().registerTypeAdapter(File.class, (JsonDeserializer<File>) (json, type, context) -> null)
                .create().fromJson(EARLIER_STEPS, BecomePartner.class);
        Activity menuLogo = step("menu&logo");
        menuLogo.findViewById(R.id.btnLogo).performClick();
        // The logo button starts a picker for a result; its intent is kept so the result can be
        // delivered back to it.
        Intent picker = shadowOf(menuLogo).getNextStartedActivityForResult().intent;
        Uri logo = Uri.parse("content://media/external/images/media/7");
        // The content resolver is given three bytes for the picked URI before the result arrives,
        // so any read of the picked image gets them.
        shadowOf(menuLogo.getContentResolver()).registerInputStream(logo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(menuLogo).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(logo));
        // The logo label ends with "_7", the picked URI's last path segment after an underscore.
        assertTrue(text(menuLogo, R.id.tvLogo).endsWith("_7"));

        // next taps Next here, since the menu step has not been tapped yet.
        Activity agreement = next(menuLogo, "restaurant_agreement");
        CheckBox agree = agreement.findViewById(R.id.cbAgreed);
        agreement.findViewById(R.id.btnNext).performClick();
        // Unticked, Next colours the checkbox background red.
        assertEquals(ContextCompat.getColor(agreement, R.color.red), ((ColorDrawable) agree.getBackground()).getColor());
        agree.performClick();
        agreement.findViewById(R.id.btnNext).performClick();
        // The ticked Next sends the application and starts the thank-you step, where exactly one
        // view carries the Thank you! text.
        Activity thanks = next(null, "thankyou");
        ArrayList<View> thankYou = new ArrayList<>();
        thanks.findViewById(android.R.id.content).findViewsWithText(thankYou, "Thank you!", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, thankYou.size());
        // The newest partners row is the one sent; its company address is building then street,
        // and it carries the payment label and the logo name.
        JsonObject sent = TestBackend.rows("partners").get(TestBackend.rows("partners").size() - 1);
        assertEquals("Curry House", sent.get("restaurant_name").getAsString());
        assertEquals("4, Station Road", sent.get("company_first_address").getAsString());
        assertEquals("Monthly bank transfer", sent.get("payment").getAsString());
        assertTrue(sent.get("logo").getAsString().endsWith("_7"));
    }

    /** A partner step as its sender (Settings' "Become a Partner" row, the step before) starts it. */
    private static Activity step(String destination) {
        // The intent names no component; buildActivity still creates TransportActivity, and the
        // name extra is the same for every step.
        return Robolectric.buildActivity(TransportActivity.class, new Intent().putExtra("destination", destination)
                .putExtra("name", "Become a Partner")).setup().get();
    }

    /** Taps Next on a step (unless it was tapped already), checks the step it starts, and shows that. */
    private static Activity next(Activity from, String destination) {
        // from is null when the step's Next was already tapped; TestBackend.started gives the
        // intent launched for TransportActivity, whose destination must name the expected step.
        if (from != null) from.findViewById(R.id.btnNext).performClick();
        Intent intent = TestBackend.started(TransportActivity.class);
        assertEquals(destination, intent.getStringExtra("destination"));
        return Robolectric.buildActivity(TransportActivity.class, intent).setup().get();
    }

    /** Taps a row of the partner details and returns the sheet it opens. */
    private static View sheet(Activity screen, int row, String tag) {
        screen.findViewById(row).performClick();
        idle();
        // The sheet is a child of the fragment in flContainer, found by tag; a missing tag or a
        // fragment without a dialog fails here with a NullPointerException.
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.flContainer).getChildFragmentManager().findFragmentByTag(tag);
        return sheet.getDialog().getWindow().getDecorView();
    }

    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        (found.get(0).isClickable() ? found.get(0) : (View) found.get(0).getParent()).performClick();
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Idles first so toasts posted by the last click are shown; returns null when no toast was
        // shown since the last reset.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives MainActivity's Explore tab and table bookings under Robolectric, with the backend from
 * TestBackend. It covers the info page, the call and email intents, the favourite heart, offers,
 * reviews, the gallery, the booking sheet, and Reservation History with cancelling. Most tests go
 * through start, which stores postcode MG2 3CC and waits for the menu. explore and page then tap a
 * tab by its title and find a fragment of the wanted type anywhere in the fragment tree. Backend
 * rows are changed through TestBackend, and a page is opened again to see the result. Clicks go
 * through press, which finds shown text and clicks its nearest clickable holder.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.AuthActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.ReservationHistoryActivity;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.models.Postcode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stub.server.TestBackend;

/** The Explore tab (info, call and email, favourite, offers, reviews, gallery) and table bookings (J28-J36). */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {
    /**
     * The TestBackend rule wraps each test; its rows are read and changed through TestBackend's
     * static methods.
     */
    @Rule
    public final TestRule backend = TestBackend.rule();

    /**
     * J28: Info shows minimum order, distance from the stored postcode, free delivery, address and the two sets of
     * hours.
     */
    @Test
    public void infoShowsTheRestaurantAndSwitchesHours() {
        // My Grill delivers free within 6 miles, so to the stored postcode too.
        TestBackend.restaurant().add("fees", JsonParser.parseString("[[6, \"0.00\"]]"));
        // The fee table is set before explore, so the loaded restaurant has free delivery within 6
        // miles.
        MainActivity main = explore();
        View info = page(main, "Info", RestaurantInfoFragment.class);
        assertEquals("£10.0 min cost", text(info, R.id.tvMinOrder));
        // The distance is measured from MG2 3CC, which start saves before the activity opens.
        assertEquals("3.51 miles", text(info, R.id.tvDistance));
        assertEquals(View.VISIBLE, info.findViewById(R.id.llDeliveryFee).getVisibility());
        assertEquals("Free Delivery", text(info, R.id.tvDeliveryFee));
        assertEquals("1 Market Square, Mealtown MG1 1AA", text(info, R.id.tvAddress));
        assertEquals("11:00 AM-03:00 PM, 05:00 PM-11:00 PM", text(info, R.id.tvTuesdayTime));
        // Monday is closed in the seed: its row is hidden and its text is CLOSED in red; today is green.
        assertEquals(View.GONE, info.findViewById(R.id.llMonday).getVisibility());
        assertEquals("CLOSED", text(info, R.id.tvMondayTime));
        // Indexed by Calendar.DAY_OF_WEEK minus 1: Sunday is 1 and lands at index 0, Saturday is 7
        // at index 6.
        int[] days = {R.id.tvSundayTime, R.id.tvMondayTime, R.id.tvTuesdayTime, R.id.tvWednesdayTime,
                R.id.tvThursdayTime, R.id.tvFridayTime, R.id.tvSaturdayTime};
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Monday's text is red CLOSED, so when today is Monday the expected colour is red rather
        // than green.
        int colour = ContextCompat.getColor(main, today == Calendar.MONDAY ? R.color.colorRed : R.color.green_dark);
        assertEquals(colour, ((TextView) info.findViewById(days[today - 1])).getCurrentTextColor());

        // The pickup tab shows pickup times and hides opening times; the opening tab swaps them
        // back.
        info.findViewById(R.id.llPickupTimesTab).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.llPickupTimes).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.llOpeningTimes).getVisibility());
        assertEquals("11:00 AM-10:30 PM", text(info, R.id.tvPickupTuesdayTime));
        info.findViewById(R.id.llOpeningTimesTab).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.llOpeningTimes).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.llPickupTimes).getVisibility());
    }

    /** J29: the call row opens the dialler with the restaurant's number, the email row the "Email us" chooser. */
    @Test
    public void callAndEmailRowsStartTheirIntents() {
        MainActivity main = explore();
        View info = page(main, "Info", RestaurantInfoFragment.class);
        info.findViewById(R.id.llCallUs).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is rebuilt from its scheme and scheme-specific part so it can be compared
        // as text.
        assertEquals("tel:01234 567890", dial.getData().getScheme() + ":" + dial.getData().getSchemeSpecificPart());

        info.findViewById(R.id.llEmailUs).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Email us", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps a SENDTO intent whose data carries the email address.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("hello@mygrill.example", email.getData().getSchemeSpecificPart());
    }

    /** J30: the heart favourites the shown restaurant, My Grill on the tab and Bella Pizza on its own page; a guest signs in first. */
    @Test
    public void heartTogglesTheShownRestaurant() {
        // Not signed in yet, so the heart sends the guest to AuthActivity.
        MainActivity guest = explore();
        page(guest, "Info", RestaurantInfoFragment.class).findViewById(R.id.ivFavourite).performClick();
        TestBackend.started(AuthActivity.class);

        TestBackend.signIn();
        MainActivity main = explore();
        // The customer's favourites array on the backend; the waits watch it change as the heart
        // is tapped.
        JsonArray favourites = TestBackend.customer(TestBackend.DEMO_CUSTOMER).getAsJsonArray("favourites");
        ImageView heart = page(main, "Info", RestaurantInfoFragment.class).findViewById(R.id.ivFavourite);
        // Restaurant 1 is already a favourite of the demo customer, so the heart starts filled.
        assertHeart(true, heart);
        heart.performClick();
        TestBackend.await(() -> !favourites.contains(new JsonPrimitive(1)));
        assertHeart(false, heart);
        heart.performClick();
        TestBackend.await(() -> favourites.contains(new JsonPrimitive(1)));
        assertHeart(true, heart);

        // Bella Pizza is opened from the Restaurants tab, and the details activity is built by
        // hand from the intent that was started.
        press(page(main, "Restaurants", HomeFragment.class), "Bella Pizza");
        FragmentActivity details = Robolectric.buildActivity(RestaurantDetailsActivity.class,
                TestBackend.started(RestaurantDetailsActivity.class)).setup().get();
        TestBackend.await(() -> find(details.getSupportFragmentManager(), RestaurantInfoFragment.class) != null);
        View bella = find(details.getSupportFragmentManager(), RestaurantInfoFragment.class).getView();
        assertEquals("9 Mill Lane, Bakerfield", text(bella, R.id.tvAddress));
        ImageView bellaHeart = bella.findViewById(R.id.ivFavourite);
        assertHeart(false, bellaHeart);
        bellaHeart.performClick();
        // Bella Pizza has id 4. Toggling it on and off must leave restaurant 1 in favourites.
        TestBackend.await(() -> favourites.contains(new JsonPrimitive(4)));
        assertHeart(true, bellaHeart);
        bellaHeart.performClick();
        TestBackend.await(() -> !favourites.contains(new JsonPrimitive(4)));
        assertTrue(favourites.contains(new JsonPrimitive(1)));
        details.finish();
    }

    /** J26: offline, a restaurant's page opens the no-internet screen; Back there returns to the page without asking again. */
    @Test
    public void offlineRestaurantPageCanBeLeft() {
        TestBackend.offline(() -> {
            RestaurantDetailsActivity details = Robolectric.buildActivity(RestaurantDetailsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), RestaurantDetailsActivity.class).putExtra("resId", 4)).setup().get();
            // The page for restaurant 4 is built while TestBackend.offline is in force, and
            // backFromNoInternet must return null.
            assertNull(TestBackend.backFromNoInternet(details));
        });
    }

    /** J31: Offers lists loyalty points, refer a friend and the stand-in's offers for today with their conditions. */
    @Test
    public void offersListTodaysOffers() {
        TestBackend.signIn();
        List<String> shown = texts(page(explore(), "Offers", RestaurantOffersFragment.class));
        assertTrue(shown.contains("Earn loyalty points"));
        assertTrue(shown.contains("Recommend a friend"));
        assertTrue(shown.contains("Get 1 FREE Coke"));
        // A condition joins the minimum purchase with each order type the offer allows.
        assertTrue(shown.contains("Offer applicable on minimum purchase of 2 Sirloin Steak and delivery orders and pickup orders and dine-in orders"));
        assertTrue(shown.contains("Offer applicable on minimum purchase of £30.00 and delivery orders and pickup orders and dine-in orders"));
    }

    /** J32: Reviews shows the average, the count and the replies; a new review on the stand-in changes both. */
    @Test
    public void reviewsShowAverageCountAndReplies() {
        View reviews = page(explore(), "Reviews", RestaurantReviewsFragment.class);
        // An average of 4.3 over three reviews means a rating sum of 13. Adding a 1-star copy
        // gives 14 over 4, which is 3.5.
        assertEquals("4.3/5", text(reviews, R.id.tvAverageRating));
        assertEquals("Based on 3 reviews from customers", text(reviews, R.id.tvRatingInfo));
        assertTrue(texts(reviews).contains("Thank you, see you soon!"));

        JsonArray stored = TestBackend.restaurant().getAsJsonArray("reviews");
        JsonObject review = stored.get(0).getAsJsonObject().deepCopy();
        review.addProperty("rating", 1);
        review.addProperty("message", "Cold chips.");
        stored.add(review);
        // The page is opened again through explore, so it loads the changed reviews.
        reviews = page(explore(), "Reviews", RestaurantReviewsFragment.class);
        assertEquals("3.5/5", text(reviews, R.id.tvAverageRating));
        assertEquals("Based on 4 reviews from customers", text(reviews, R.id.tvRatingInfo));
    }

    /** J33: Gallery shows the images the start-up loaded (the seed's three pictures, no videos). */
    @Test
    public void galleryShowsStartUpImages() {
        RecyclerView gallery = page(explore(), "Gallery", GalleryFragment.class).findViewById(R.id.rvGallery);
        // The adapter's count is checked rather than the attached children; the first image has no
        // play icon.
        assertEquals(3, gallery.getAdapter().getItemCount());
        assertTrue(MyApp.restaurantGallery.get(0).path.endsWith("grill1.png"));
        assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.ivPlay).getVisibility());
    }

    /** J34: the booking sheet takes date, slot, contact and guests and books the table; missing date, name and guests give their messages. */
    @Test
    public void bookingSheetBooksATable() {
        TestBackend.signIn();
        MainActivity main = start();
        // The reservation icon opens the booking sheet, which is then found by type anywhere in
        // the fragment tree.
        main.findViewById(R.id.ivReservation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MakeReservationBottomSheetFragment sheet = find(main.getSupportFragmentManager(), MakeReservationBottomSheetFragment.class);
        View form = sheet.getView();
        form.findViewById(R.id.btnConfirm).performClick();
        // Confirm with no date gives the date message. toast runs the looper before it reads the
        // latest Android Toast.
        assertEquals("Please select reservation date", toast());

        // The time row asks for the date first, then opens that day's slots.
        form.findViewById(R.id.llReservationTime).performClick();
        // Two days ahead, moved one day on if that is a Monday, since Monday is closed and would
        // have no slots.
        LocalDate day = LocalDate.now().plusDays(2);
        if (day.getDayOfWeek() == DayOfWeek.MONDAY) day = day.plusDays(1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, hence the -1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> find(sheet.getChildFragmentManager(), ShowTimeSlotBottomSheetFragment.class) != null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup slots = find(sheet.getChildFragmentManager(), ShowTimeSlotBottomSheetFragment.class).getView().findViewById(R.id.llOptions);
        // Whatever the first offered slot is, it must then appear in the time row.
        String slot = ((TextView) slots.getChildAt(0)).getText().toString();
        press(slots, slot);
        assertEquals(slot, text(form, R.id.tvReservationTime));

        // With an empty name Confirm asks for the name; once a name is saved, it asks for the
        // number of guests.
        contact(sheet, "", "07700900999");
        form.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please enter name", toast());
        contact(sheet, "Sam Booker", "07700900999");
        form.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please select number of guests", toast());
        form.findViewById(R.id.rbTwo).performClick();
        form.findViewById(R.id.btnConfirm).performClick();
        TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Booking Successful"));
        JsonObject booking = TestBackend.rows("bookings").get(TestBackend.rows("bookings").size() - 1);
        assertEquals("Sam Booker", booking.get("customer_name").getAsString());
        assertEquals("07700900999", booking.get("booking_phone").getAsString());
        // Date as dd-MM-yyyy, slot, guest count and status are compared as one string, so a
        // mismatch shows all four.
        assertEquals(day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " " + slot + " 2 pending",
                booking.get("booking_date").getAsString() + " " + booking.get("booking_time").getAsString() + " "
                        + booking.get("guest_count").getAsString() + " " + booking.get("status").getAsString());
    }

    /** J35: Reservation History (Profile tab) shows pending bookings under Upcoming and the others under Previous; an empty tab says so. */
    @Test
    public void reservationHistorySplitsUpcomingAndPrevious() {
        TestBackend.signIn();
        MainActivity main = start();
        FragmentActivity history = reservationHistory(main);
        // With only the seed bookings, Upcoming is empty; Previous has an accepted booking with
        // Book again.
        View upcoming = reservations(history, "Upcoming");
        TestBackend.await(() -> upcoming.findViewById(R.id.llNoData).isShown());
        assertEquals("Seems like you don't have any reservations yet.", text(upcoming, R.id.tvMessage));
        View previous = reservations(history, "Previous");
        TestBackend.await(() -> texts(previous).contains("accepted"));
        assertTrue(texts(previous).contains("Book again"));

        // The pending copy shows under Upcoming once Reservation History is opened again.
        pendingBooking("901");
        View pending = reservations(reservationHistory(main), "Upcoming");
        TestBackend.await(() -> texts(pending).contains("pending"));
        assertTrue(texts(pending).contains("Booking #BK901"));
        assertTrue(texts(pending).contains("Cancel"));
    }

    /** J36: cancelling with a reason removes the row and stores the reason, twice in a row; an empty reason is refused. */
    @Test
    public void cancelBookingWithAReason() {
        // Two pending bookings, 901 and 902, are added before sign-in.
        pendingBooking("901");
        pendingBooking("902");
        TestBackend.signIn();
        RecyclerView rows = reservations(reservationHistory(start()), "Upcoming").findViewById(R.id.rvReservations);
        TestBackend.await(() -> rows.getChildCount() == 2);
        // Newest first; after the first cancel the other row moves up to the top before any refresh.
        for (int left = 1; left >= 0; left--) {
            // The first pass (left 1) cancels 902, the newest and the top row, leaving 1 row; the
            // second cancels 901, leaving 0.
            String id = "90" + (left + 1);
            int shown = left;
            rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCancel).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Confirm with an empty reason sets the field's error and keeps the dialog open.
            dialog.findViewById(R.id.tvConfirm).performClick();
            EditText reason = dialog.findViewById(R.id.etReason);
            assertEquals("Please enter cancellation reason", String.valueOf(reason.getError()));
            reason.setText("Plans changed " + id);
            dialog.findViewById(R.id.tvConfirm).performClick();
            TestBackend.await(() -> "Booking cancelled successfully".equals(ShadowToast.getTextOfLatestToast()) && rows.getChildCount() == shown);
            // Clearing toasts makes the next pass wait for its own success toast.
            ShadowToast.reset();
            // The stored row, found by id, must hold status cancelled and the reason that was
            // typed.
            JsonObject booking = TestBackend.rows("bookings").stream().filter(b -> b.get("id").getAsString().equals(id)).findFirst().get();
            assertEquals("cancelled Plans changed " + id, booking.get("status").getAsString() + " " + booking.get("cancel_reason").getAsString());
        }
    }

    /** Starts the app with postcode MG2 3CC stored and waits for the menu. */
    private static MainActivity start() {
        // The postcode and its coordinates are saved before MainActivity opens, so pages showing a
        // distance measure from MG2 3CC.
        Postcode postcode = new Postcode();
        postcode.post_code = "MG2 3CC";
        postcode.latitude = "51.5500";
        postcode.longitude = "-0.1050";
        ((MyApp) RuntimeEnvironment.getApplication()).getMyPreferences().saveCurrentPostcode(postcode);
        MainActivity main = TestBackend.mainActivity();
        TestBackend.await(() -> texts(main.getWindow().getDecorView()).contains("Starters"));
        return main;
    }

    /** Opens the Explore tab and waits for its restaurant list. */
    private static MainActivity explore() {
        MainActivity main = start();
        main.findViewById(R.id.btmExplore).performClick();
        // Bella Pizza's name showing in the window marks the restaurant list as loaded.
        TestBackend.await(() -> texts(main.getWindow().getDecorView()).contains("Bella Pizza"));
        return main;
    }

    /** Taps the tab with this title and returns the view of the page it shows. */
    private static View page(MainActivity main, String tab, Class<? extends Fragment> type) {
        press(main.findViewById(R.id.tabLayout), tab);
        // The page is found by fragment type anywhere under the activity, and getView is called on
        // it.
        return find(main.getSupportFragmentManager(), type).getView();
    }

    /** Opens Reservation History from the Profile tab. */
    private static FragmentActivity reservationHistory(MainActivity main) {
        main.findViewById(R.id.btmProfile).performClick();
        TestBackend.await(() -> texts(main.getWindow().getDecorView()).contains("Reservation History"));
        press(main.getWindow().getDecorView(), "Reservation History");
        // The history activity is built by hand from the intent the Profile row started.
        return Robolectric.buildActivity(ReservationHistoryActivity.class, TestBackend.started(ReservationHistoryActivity.class)).setup().get();
    }

    /** Taps the Upcoming or Previous tab and returns its list's view. */
    private static View reservations(FragmentActivity history, String tab) {
        press(history.findViewById(R.id.tabLayout), tab);
        for (Fragment fragment : history.getSupportFragmentManager().getFragments())
            if (tab.equalsIgnoreCase(fragment.getArguments().getString("status"))) return fragment.getView();
        throw new AssertionError(tab);
    }

    /** A pending booking of the demo customer's on the stand-in, a copy of the seed's booking. */
    private static void pendingBooking(String id) {
        // Copies the first bookings row so every other field stays as in that row; only id,
        // booking_id and status are replaced.
        JsonObject booking = TestBackend.rows("bookings").get(0).deepCopy();
        booking.addProperty("id", id);
        booking.addProperty("booking_id", "BK" + id);
        booking.addProperty("status", "pending");
        TestBackend.rows("bookings").add(booking);
    }

    /** Changes the booking's contact name and phone on the sheet's Change form. */
    private static void contact(MakeReservationBottomSheetFragment sheet, String name, String phone) {
        // Change opens a child form on the sheet; Save writes the name and phone back to the
        // sheet.
        sheet.getView().findViewById(R.id.tvChange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = find(sheet.getChildFragmentManager(), ChangeReservationDetailsFragment.class).getView();
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etPhone)).setText(phone);
        form.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // Runs queued main-looper work so the toast raised by the click is posted before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Searches depth-first through the manager's fragments and their child managers. The first
     * instance of the type wins; null if there is none.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Clicks the clickable view holding the first shown text equal to this one, as a person taps it. */
    private static void press(View root, String text) {
        // Goes down into the first shown child whose texts contain the exact text, so the deepest
        // match wins; at that leaf it climbs to the first clickable ancestor.
        View view = root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (child.isShown() && texts(child).contains(text)) {
                    press(child, text);
                    return;
                }
            }
        }
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Collects only shown TextViews, in depth-first order; callers match these texts exactly.
        if (root instanceof TextView && root.isShown()) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertHeart(boolean on, ImageView heart) {
        // The filled and outline hearts use different drawables; the shadow gives the resource the
        // current drawable was made from.
        int icon = on ? R.drawable.ic_baseline_favorite_24 : R.drawable.icon_favourite;
        assertEquals(icon, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }
}

package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.activity.SplashActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.models.CartItem;
import com.alrovik.models.Postcode;
import com.alrovik.storageutils.MyPreferences;
import com.androidnetworking.common.ANRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stub.server.TestBackend;

/** The restaurant's menu on the Home tab and its cart (J15-J22, J24); the Explore tab's list of restaurants (J25-J27). */
@RunWith(RobolectricTestRunner.class)
public class RestaurantMenuJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    /** J15: the Home tab shows the stand-in's categories as tabs, its featured items under "Recommended", the offers and buttons. */
    @Test
    public void homeTabShowsCategoriesAndRecommendedItems() {
        MainActivity main = menu();
        assertNotNull(text(main, "Earn loyalty points"));
        assertTrue(main.findViewById(R.id.llDineIn).isShown());
        assertTrue(main.findViewById(R.id.ivReservation).isShown());
        List<String> tabs = new ArrayList<>(List.of("Recommended"));
        List<String> featured = new ArrayList<>();
        for (JsonElement c : TestBackend.restaurant().getAsJsonArray("menu")) {
            tabs.add(c.getAsJsonObject().get("name").getAsString());
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                if (item.has("featured")) featured.add(item.get("menu_name").getAsString());
            }
        }
        RecyclerView categories = main.findViewById(R.id.rvMenuCategory);
        assertEquals(tabs.size(), categories.getAdapter().getItemCount());
        for (int i = 0; i < tabs.size(); i++) {
            String tab = tabs.get(i);
            categories.scrollToPosition(i);
            idle();
            assertNotNull(tab, find(categories, shows(tab)));
        }
        // Rows 0-2 are the allergens, the caution and the Recommended header; the featured items follow.
        RecyclerView list = main.findViewById(R.id.rvMenu);
        for (int i = 0; i < featured.size(); i++) {
            list.scrollToPosition(3 + i);
            idle();
            View row = ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(3 + i);
            assertEquals(featured.get(i), ((TextView) row.findViewById(R.id.tvMenuTitle)).getText().toString());
        }
    }

    /** J15: offline, the Home tab opens the no-internet screen; Back there returns to the tab without asking again. */
    @Test
    public void offlineMenuCanBeLeft() {
        MyPreferences preferences = ((MyApp) RuntimeEnvironment.getApplication()).getMyPreferences();
        preferences.welcomed(true);
        preferences.postcodeSkipped(true);
        preferences.login_skipped(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = TestBackend.started(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TestBackend.offline(() -> assertNull(TestBackend.backFromNoInternet(Robolectric.buildActivity(MainActivity.class, home).setup().get())));
    }

    /** J16: "More" shows every allergen tag with "Less"; "Less" goes back to the first six and "More". */
    @Test
    public void moreAndLessAllergens() {
        MainActivity main = menu();
        String[] first = {"Halal", "Vegan", "Vegetarian", "Nuts", "Gluten", "Dairy"};
        assertNull(text(main, "Eggs"));
        press(text(main, "More"));
        for (String tag : first) assertNotNull(tag, text(main, tag));
        for (String tag : new String[]{"Sulphur dioxide", "Eggs", "Sulphite", "Less"}) assertNotNull(tag, text(main, tag));

        press(text(main, "Less"));
        for (String tag : first) assertNotNull(tag, text(main, tag));
        assertNull(text(main, "Eggs"));
        assertNotNull(text(main, "More"));
    }

    /** J17: a category tab brings its header to the top of the menu; the name and share bar replace the header. */
    @Test
    public void categoryTabScrollsToItsItems() {
        MainActivity main = menu();
        RecyclerView list = main.findViewById(R.id.rvMenu);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        press(find(main.findViewById(R.id.rvMenuCategory), shows("Grill")));
        TestBackend.await(() -> {
            View top = layout.findViewByPosition(layout.findFirstCompletelyVisibleItemPosition());
            TextView title = top == null ? null : top.findViewById(R.id.tvTitle);
            return title != null && title.getText().toString().equals("Grill");
        });
        View first = layout.findViewByPosition(layout.findFirstCompletelyVisibleItemPosition() + 1);
        assertEquals("Mixed Grill", ((TextView) first.findViewById(R.id.tvMenuTitle)).getText().toString());
        assertTrue(main.findViewById(R.id.ivShare).isShown());
        assertTrue(main.findViewById(R.id.tvRestaurant).isShown());
    }

    /** J18: the search box keeps the items whose name holds the text; clearing it brings the whole menu back. */
    @Test
    public void searchFiltersTheMenuByName() {
        MainActivity main = menu();
        RecyclerView list = main.findViewById(R.id.rvMenu);
        int whole = list.getAdapter().getItemCount();
        EditText search = main.findViewById(R.id.etSearch);

        search.setText("burger");
        idle();
        // Recommended + Classic Beef Burger, then Burgers + its three items.
        assertEquals(6, list.getAdapter().getItemCount());
        assertNotNull(row(main, "Veggie Burger"));
        assertNull(row(main, "Garlic Bread"));

        search.setText("");
        idle();
        assertEquals(whole, list.getAdapter().getItemCount());
        assertNotNull(row(main, "Garlic Bread"));
    }

    /** J19: a one-size item tapped twice is in the cart twice; closed or not taking orders, it gives the message and adds nothing. */
    @Test
    public void oneSizeItemGoesIntoTheCart() {
        TestBackend.signIn();
        TestBackend.restaurant().addProperty("online_order", "no");
        MainActivity main = menu();
        press(row(main, "Garlic Bread"));
        assertNotNull(text(main, "Unfortunately, My Grill is currently not accepting online orders"));

        TestBackend.restaurant().addProperty("online_order", "yes");
        TestBackend.restaurant().addProperty("status", "0");
        press(main.findViewById(R.id.btmExplore));
        press(main.findViewById(R.id.btmHome));
        loaded(main);
        press(row(main, "Garlic Bread"));
        assertNotNull(text(main, "Unfortunately, My Grill is currently closed"));
        assertTrue(cart().isEmpty());

        TestBackend.restaurant().addProperty("status", "1");
        press(main.findViewById(R.id.btmExplore));
        press(main.findViewById(R.id.btmHome));
        loaded(main);
        press(row(main, "Garlic Bread"));
        TestBackend.await(() -> cart().size() == 1);
        press(row(main, "Garlic Bread"));
        TestBackend.await(() -> "2".equals(((TextView) row(main, "Garlic Bread").findViewById(R.id.tvMenuItemCartCount)).getText().toString()));
        assertEquals("2", MainActivity.tvCartItemsCountBadge.getText().toString());
        TestBackend.await(() -> find(main.findViewById(R.id.rvSnippetItems), v -> v.getId() == R.id.tvTotal) != null);
        assertEquals("£5.90", ((TextView) find(main.findViewById(R.id.rvSnippetItems), v -> v.getId() == R.id.tvTotal)).getText().toString());
        List<CartItem> cart = cart();
        assertEquals(1, cart.size());
        assertEquals(2, cart.get(0).quantity);
    }

    /** J20: size, two add-ons and quantity 2 make one basket row at its price; a third sauce is over the group's maximum. */
    @Test
    public void itemWithSizesAndAddOnsGoesIntoTheBasket() {
        MainActivity main = menu();
        press(row(main, "Chicken Wings"));
        TestBackend.await(() -> text(main, "12 pcs") != null);
        press(text(main, "12 pcs"));
        press(text(main, "Sauces"));
        press(text(main, "BBQ"));
        press(text(main, "Garlic Mayo"));
        press(text(main, "Hot Chilli"));
        assertEquals("You can select only 2 Sauces", ShadowToast.getTextOfLatestToast());

        press(find(main, v -> v.getId() == R.id.ivPlus));
        // the total and the quantity are posted from two worker threads
        TestBackend.await(() -> "£19.90".equals(((TextView) find(main, v -> v.getId() == R.id.tvAddOnTotal)).getText().toString())
                && "2".equals(((TextView) find(main, v -> v.getId() == R.id.tvQuantity)).getText().toString()));
        press(find(main, v -> v.getId() == R.id.llAddToBasket));
        TestBackend.await(() -> !cart().isEmpty() && find(main, v -> v.getId() == R.id.llAddToBasket) == null);
        CartItem row = cart().get(0);
        assertEquals("12 pcs", row.menu_size);
        assertEquals(2, row.quantity);
        assertEquals(19.90f, row.Total, 0.001f);
        assertTrue(row.Addon_name, row.Addon_name.contains("BBQ") && row.Addon_name.contains("Garlic Mayo") && !row.Addon_name.contains("Hot Chilli"));
    }

    /** J21: the cart snippet saves the cart on the server and opens the checkout. */
    @Test
    public void cartSnippetSavesTheCartAndOpensCheckout() {
        TestBackend.signIn();
        MainActivity main = menu();
        press(row(main, "Garlic Bread"));
        TestBackend.await(() -> find(main.findViewById(R.id.rvSnippetItems), v -> v.getId() == R.id.tvTotal) != null);
        press(find(main.findViewById(R.id.rvSnippetItems), v -> v.getId() == R.id.tvTotal));

        Intent checkout = TestBackend.started(TransportActivity.class);
        assertEquals("cart", checkout.getStringExtra("destination"));
        TestBackend.await(() -> TestBackend.customer(TestBackend.DEMO_CUSTOMER).getAsJsonArray("cart").size() == 1);
        assertTrue(TestBackend.customer(TestBackend.DEMO_CUSTOMER).getAsJsonArray("cart").toString().contains("Garlic Bread"));
    }

    /** J22: the last orders show once each (pickup, then dine-in); View opens tracking for that order with the rating prompt. */
    @Test
    public void lastOrderViewOpensTracking() {
        TestBackend.signIn();
        MainActivity main = menu();
        RecyclerView snippets = main.findViewById(R.id.rvSnippetItems);
        // Both LastOrder answers (from onResume and from the loaded menu) have arrived once no call is left.
        TestBackend.await(() -> snippets.getAdapter().getItemCount() >= 2 && ANRequest.client.dispatcher().runningCallsCount() == 0);
        idle();
        assertEquals(2, snippets.getAdapter().getItemCount());
        assertNotNull(text(main, "Pickup Order delivered"));

        press(find(snippets, v -> v.getId() == R.id.tvView));
        Intent tracking = TestBackend.started(TransportActivity.class);
        assertEquals("trackOrder", tracking.getStringExtra("destination"));
        assertEquals("1002", tracking.getStringExtra("order_id"));
        assertTrue(tracking.getBooleanExtra("shouldRate", false));
    }

    /** J24: once scrolled, the share icon starts the "Share using" chooser with the store links. */
    @Test
    public void shareIconStartsTheChooser() {
        MainActivity main = menu();
        RecyclerView list = main.findViewById(R.id.rvMenu);
        list.scrollToPosition(10);
        TestBackend.await(() -> main.findViewById(R.id.ivShare).isShown());
        press(main.findViewById(R.id.ivShare));

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details"));
    }

    /** J25: a postcode lists the restaurants that deliver there, nearest first; out of area says so; cuisine and sort change the list. */
    @Test
    public void restaurantsPageListsWhoDeliversToThePostcode() {
        MainActivity main = TestBackend.mainActivity();
        View page = restaurantsPage(main);
        press(page.findViewById(R.id.ivSearch));
        assertEquals("Please enter postcode", ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.etPostcode)).setText("MG9 9ZZ");
        press(page.findViewById(R.id.ivSearch));
        TestBackend.await(() -> ((TextView) page.findViewById(R.id.tvMessage)).getText().toString()
                .equals("There doesn't seem to be any restaurant available in your area."));

        press(page.findViewById(R.id.llLocation));
        ((EditText) page.findViewById(R.id.etPostcode)).setText("MG1 2BB");
        press(page.findViewById(R.id.ivSearch));
        TestBackend.await(() -> restaurants(page).equals(List.of("Spice Route", "My Grill", "Dragon Wok", "Bella Pizza")));
        assertEquals("MG1 2BB", MyApp.getInstance().getMyPreferences().getCurrentPostcode().post_code);

        press(find(page.findViewById(R.id.rvCuisine), shows("Chinese")));
        assertEquals(List.of("Dragon Wok"), restaurants(page));
        press(page.findViewById(R.id.ivFilter));
        press(find(main, v -> v.getId() == R.id.llMostPopular));
        press(find(main, v -> v.getId() == R.id.btnConfirm));
        assertEquals(List.of("Spice Route", "Bella Pizza", "My Grill", "Dragon Wok"), restaurants(page));
    }

    /** J26: a restaurant card while the cart holds another restaurant's items asks first; YES empties the cart and opens it. */
    @Test
    public void otherRestaurantsCardAsksToEmptyTheCart() {
        TestBackend.signIn();
        postcode("MG1 2BB", "High Street");
        MainActivity main = menu();
        press(row(main, "Garlic Bread"));
        TestBackend.await(() -> cart().size() == 1);
        View page = restaurantsPage(main);
        TestBackend.await(() -> restaurants(page).contains("Spice Route"));

        press(find(page.findViewById(R.id.rvRestaurant), shows("Spice Route")));
        assertNotNull(text(main, "Note"));
        press(text(main, "YES"));
        Intent opened = TestBackend.started(RestaurantDetailsActivity.class);
        assertEquals(2, opened.getIntExtra("resId", 0));
        assertTrue(cart().isEmpty());
    }

    /** J27: "Change" opens the location sheet: an empty postcode is refused, a typed one or a saved address's reloads the list. */
    @Test
    public void locationSheetChangesThePostcode() {
        TestBackend.signIn();
        postcode("MG1 2BB", "High Street");
        MainActivity main = TestBackend.mainActivity();
        View page = restaurantsPage(main);
        TestBackend.await(() -> restaurants(page).size() == 4);

        press(page.findViewById(R.id.tvChangeLocation));
        EditText typed = (EditText) find(main, v -> v.getId() == R.id.etPincode);
        press(find(main, v -> v.getId() == R.id.ivSearch));
        assertEquals("Please enter valid post code", typed.getError().toString());
        typed.setText("MG2 3CC");
        press(find(main, v -> v.getId() == R.id.ivSearch));
        TestBackend.await(() -> restaurants(page).equals(List.of("Bella Pizza", "Spice Route", "My Grill")));
        assertEquals("Station Road, MG2 3CC", ((TextView) page.findViewById(R.id.tvLocation)).getText().toString());
        assertNull(find(main, v -> v.getId() == R.id.etPincode));

        press(page.findViewById(R.id.tvChangeLocation));
        TestBackend.await(() -> text(main, "12, 12 High Street, Mealtown, MG1 2BB") != null);
        press(text(main, "12, 12 High Street, Mealtown, MG1 2BB"));
        TestBackend.await(() -> restaurants(page).equals(List.of("Spice Route", "My Grill", "Dragon Wok", "Bella Pizza")));
        assertEquals("12 High Street, Mealtown, MG1 2BB", ((TextView) page.findViewById(R.id.tvLocation)).getText().toString());
        assertEquals("MG1 2BB", MyApp.getInstance().getMyPreferences().getCurrentAddress().zipcode);
    }

    /** The main tabs with the menu loaded on the Home tab. */
    private static MainActivity menu() {
        return loaded(TestBackend.mainActivity());
    }

    private static MainActivity loaded(MainActivity main) {
        TestBackend.await(() -> ((RecyclerView) main.findViewById(R.id.rvMenu)).getAdapter().getItemCount() > 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return main;
    }

    /** Explore tab, its first page (Restaurants). */
    private static View restaurantsPage(MainActivity main) {
        press(main.findViewById(R.id.btmExplore));
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.flHome).getChildFragmentManager().getFragments()) {
            if (page instanceof HomeFragment) return page.getView();
        }
        throw new AssertionError("no Restaurants page");
    }

    /** The restaurant names the page lists, in order. */
    private static List<String> restaurants(View page) {
        RecyclerView list = page.findViewById(R.id.rvRestaurant);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvRestaurant)).getText().toString());
        return names;
    }

    /** A postcode stored as the postcode step leaves it. */
    private static void postcode(String code, String street) {
        Postcode postcode = new Postcode();
        postcode.post_code = code;
        postcode.street = street;
        MyApp.getInstance().getMyPreferences().saveCurrentPostcode(postcode);
    }

    /** The first shown view that matches, in the showing dialogs (on top) and then the activity. */
    private static View find(Activity activity, Predicate<View> want) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.isShowing() && d.getWindow() != null ? find(d.getWindow().getDecorView(), want) : null;
            if (v != null) return v;
        }
        return find(activity.getWindow().getDecorView(), want);
    }

    private static View find(View root, Predicate<View> want) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (want.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), want);
            if (v != null) return v;
        }
        return null;
    }

    private static View text(Activity activity, String text) {
        return find(activity, shows(text));
    }

    private static Predicate<View> shows(String text) {
        return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
    }

    /** The menu row of the item, scrolled into view; null when the list does not hold it. */
    private static View row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.rvMenu);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View title = find(list, v -> v.getId() == R.id.tvMenuTitle && ((TextView) v).getText().toString().equals(name));
            if (title != null) {
                while (title.getParent() != list) title = (View) title.getParent();
                return title;
            }
        }
        return null;
    }

    /** A person's tap on the view or the row holding it, then a moment's pause (the menu ignores taps within a second). */
    private static void press(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static List<CartItem> cart() {
        return TestBackend.onWorker(() -> MyApp.getInstance().getAppDatabase().cartDao().getAll());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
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

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.DineinScanActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.activity.TransportActivity;
import com.alrovik.models.CartItem;
import com.alrovik.models.DineinCartItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stub.server.TestBackend;

/** Orders and dine-in (J55-J60, J63-J69) for the signed-in demo customer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    private MyApp app;
    private Activity screen;

    @Before
    public void setUp() {
        app = (MyApp) RuntimeEnvironment.getApplication();
    }

    /** J64: table, guests, service fee (5 % of the subtotal) and totals follow + and -; an added suggestion leaves "You may also like". */
    @Test
    public void dineinCheckoutTotalsFollowTheBasket() {
        open(3);
        assertEquals("Table #7", text(R.id.tvTableNumber));
        assertEquals("3 Guests", text(R.id.tvNumberOfGuests));
        assertEquals("£0.15", text(R.id.tvServiceFee));
        assertEquals("£3.10", text(R.id.tvTotal));

        row("Garlic Bread").findViewById(R.id.ivPlus).performClick();
        TestBackend.await(() -> "£5.90".equals(text(R.id.tvSubtotal)));
        assertEquals("£0.30", text(R.id.tvServiceFee));
        assertEquals("£6.20", text(R.id.tvTotal));

        row("Coke").findViewById(R.id.ivPlus).performClick();
        TestBackend.await(() -> "£7.40".equals(text(R.id.tvSubtotal)) && !shown("You may also like").isEmpty() && shown("Coke").size() == 1);
        assertEquals(1, shown("Fanta").size());

        row("Garlic Bread").findViewById(R.id.ivMinus).performClick();
        TestBackend.await(() -> "£4.45".equals(text(R.id.tvSubtotal)));
        row("Garlic Bread").findViewById(R.id.ivMinus).performClick();
        TestBackend.await(() -> "Item removed".equals(ShadowToast.getTextOfLatestToast()) && "£1.50".equals(text(R.id.tvSubtotal)));
        assertTrue(shown("Garlic Bread").isEmpty());
    }

    /** J65: a fixed gratuity and an edited one go into the total; an empty amount gives "Please enter valid amount". */
    @Test
    public void gratuityIsAddedToTheTotal() {
        open(1);
        screen.findViewById(R.id.rb2).performClick();
        TestBackend.await(() -> "£5.10".equals(text(R.id.tvTotal)));

        screen.findViewById(R.id.rbEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Leave a gratuity", ((TextView) edit.findViewById(R.id.tvHeading)).getText().toString());
        edit.findViewById(R.id.tvConfirm).performClick();
        toast("Please enter valid amount");
        ((EditText) edit.findViewById(R.id.etFundAmount)).setText("3.50");
        edit.findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> "£6.60".equals(text(R.id.tvTotal)));
        assertEquals("Total: £6.60", text(R.id.tvOrderTotal));
    }

    /** J66: SAVE10 from the voucher list and typed take 10 % of the subtotal, before and after + and -; FLAT5 is not for dine-in. */
    @Test
    public void dineinPromoCodes() {
        open(1, 6);
        screen.findViewById(R.id.rb2).performClick();
        screen.findViewById(R.id.tvVoucherLists).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VoucherListBottomsheetFragment vouchers = (VoucherListBottomsheetFragment) ((TransportActivity) screen)
                .getSupportFragmentManager().findFragmentByTag("vouchers");
        TestBackend.await(() -> vouchers.getView() != null && !shown("SAVE10").isEmpty());
        row("SAVE10").findViewById(R.id.tvApply).performClick();
        toast("Promo code applied successfully");
        TestBackend.await(() -> "-£1.77".equals(text(R.id.tvDiscount)));
        row("Garlic Bread").findViewById(R.id.ivPlus).performClick();
        TestBackend.await(() -> "-£2.07".equals(text(R.id.tvDiscount)));
        row("Garlic Bread").findViewById(R.id.ivMinus).performClick();
        TestBackend.await(() -> "-£1.77".equals(text(R.id.tvDiscount)));

        screen.findViewById(R.id.btnPromoApply).performClick();
        toast("Promo code removed");
        TestBackend.await(() -> "£0.00".equals(text(R.id.tvDiscount)));
        screen.findViewById(R.id.btnPromoApply).performClick();
        toast("Please enter promo code first");
        ((EditText) screen.findViewById(R.id.etPromocode)).setText("FLAT5");
        screen.findViewById(R.id.btnPromoApply).performClick();
        toast("Promo code is not application for dine-in orders");
        ((EditText) screen.findViewById(R.id.etPromocode)).setText("save10");
        screen.findViewById(R.id.btnPromoApply).performClick();
        TestBackend.await(() -> "-£1.77".equals(text(R.id.tvDiscount)));
        assertEquals("£18.82", text(R.id.tvTotal));
    }

    /**
     * J67: Pay at restaurant places the dine-in order, empties the dine-in cart and opens its receipt; Credit short of the total asks to split;
     * PayPal, on for delivery but off for dine-in, is not offered.
     */
    @Test
    public void payAtRestaurantPlacesTheDineinOrder() {
        TestBackend.customer(TestBackend.DEMO_CUSTOMER).addProperty("wallet_amount", 2);
        TestBackend.restaurant().getAsJsonArray("payments").set(2, JsonParser.parseString("[\"paypal\", \"y\", \"n\"]"));
        open(2);
        screen.findViewById(R.id.llPaymentMethod).performClick();
        TestBackend.await(() -> !shown("Credit").isEmpty());
        assertTrue(!shown("Pay at restaurant").isEmpty());
        assertEquals(0, shown("PayPal").size());
        press("Credit");
        TestBackend.await(() -> screen.findViewById(R.id.llWalletSplit).isShown());
        assertEquals("To pay remaining £1.10, Please select another payment method", text(R.id.tvWalletSplitInfo));
        screen.findViewById(R.id.ivCloseSplit).performClick();

        int before = TestBackend.rows("orders").size();
        screen.findViewById(R.id.llPaymentMethod).performClick();
        TestBackend.await(() -> !shown("Pay at restaurant").isEmpty());
        press("Pay at restaurant");
        TestBackend.await(() -> "Pay at restaurant".equals(text(R.id.tvPaymentMethodName)));
        screen.findViewById(R.id.llPlaceOrder).performClick();
        animationEnds();
        Intent receipt = TestBackend.started(TransportActivity.class);
        assertEquals("orderView", receipt.getStringExtra("destination"));
        assertTrue(receipt.getBooleanExtra("is_dinein", false));
        JsonObject order = TestBackend.rows("orders").get(before);
        assertEquals(String.valueOf(order.get("id").getAsInt()), receipt.getStringExtra("order_id"));
        assertEquals("7", order.get("table_no").getAsString());
        assertEquals("2", order.get("no_of_guest").getAsString());
        assertEquals("cod", order.get("payment_method").getAsString());
        TestBackend.await(() -> dineinCart().isEmpty());
    }

    /**
     * J55: an open order under Upcoming, delivered and failed ones under Previous; pulled again with none open, Upcoming says so.
     * An order placed at 12:30 shows 12:30 PM.
     */
    @Test
    public void orderHistorySortsOrdersByStatus() {
        JsonObject open = addOrder("pending");
        open.addProperty("created", createdAt("2024-05-14T12:30"));
        order(1002).addProperty("status", "failed");
        openFromProfile("Order History");
        View upcoming = page(0), previous = page(1);
        TestBackend.await(() -> !find(upcoming, "Order #701005").isEmpty() && !find(previous, "Order #701001").isEmpty());
        assertEquals(1, find(upcoming, "Delivery order - pending").size());
        assertEquals("14 May 2024 at 12:30 PM", ((TextView) row("Order #701005").findViewById(R.id.tvOrderDate)).getText().toString());
        assertEquals(1, find(previous, "Pickup order - failed").size());
        assertEquals(1, find(previous, "Delivery order - delivered").size());
        assertTrue(find(upcoming, "Order #701001").isEmpty() && find(previous, "Order #701005").isEmpty());

        open.addProperty("status", "failed");
        pull(upcoming);
        TestBackend.await(() -> !find(upcoming, "Seems like you don't have any upcoming orders.").isEmpty());
    }

    /** J56: a row's Track and View receipt open tracking and the receipt for that order. */
    @Test
    public void orderRowOpensTrackingAndReceipt() {
        addOrder("accepted");
        openFromProfile("Order History");
        TestBackend.await(() -> !shown("Order #701005").isEmpty() && !shown("Order #701001").isEmpty());
        row("Order #701005").findViewById(R.id.tvTrackOrder).performClick();
        Intent track = TestBackend.started(TransportActivity.class);
        assertEquals("trackOrder", track.getStringExtra("destination"));
        row("Order #701001").findViewById(R.id.tvViewReceipt).performClick();
        Intent receipt = TestBackend.started(TransportActivity.class);
        assertEquals("orderView", receipt.getStringExtra("destination"));

        show(receipt);
        TestBackend.await(() -> "Order #701001".equals(text(R.id.tvOrderId)));
        show(track);
        TestBackend.await(() -> "Your order has been accepted".equals(text(R.id.tvTitle)));
    }

    /** J57: Re-order with items in the cart asks "Start new basket?"; Yes puts the order's lines in the cart and opens the menu. */
    @Test
    public void reorderStartsANewBasket() {
        openFromProfile("Order History");
        CartItem old = new CartItem();
        old.menu_id = 103;
        old.res_id = 1;
        old.menu_name = "Garlic Bread";
        old.quantity = 1;
        TestBackend.onWorker(() -> app.getAppDatabase().cartDao().insertAll(old));
        TestBackend.await(() -> !shown("Order #701001").isEmpty());
        row("Order #701001").findViewById(R.id.tvReOrder).performClick();
        TestBackend.await(() -> !shown("Start new basket?").isEmpty());
        press("Yes");
        assertEquals(1, TestBackend.started(MainActivity.class).getIntExtra("resId", 0));
        List<String> lines = lines(1001);
        TestBackend.await(() -> cart().size() == lines.size());
        for (CartItem item : cart()) assertTrue(lines.contains(item.quantity + " x " + item.menu_name));
    }

    /** J58: Add review on a delivered order: no stars gives "Please enter rating"; stars and comment are stored and the button goes. */
    @Test
    public void reviewIsStored() {
        openFromProfile("Order History");
        TestBackend.await(() -> !shown("Order #701002").isEmpty());
        writeReview("Order #701002", 0, "");
        toast("Please enter rating");
        writeReview("Order #701002", 4, "Quick and hot");
        animationEnds();
        JsonObject stored = order(1002).getAsJsonArray("reviews").get(0).getAsJsonObject();
        assertEquals(4, stored.get("rating").getAsInt());
        assertEquals("Quick and hot", stored.get("message").getAsString());
        TestBackend.await(() -> row("Order #701002").findViewById(R.id.tvAddReview).getVisibility() == View.GONE);
    }

    /** J59: tracking shows the status, lines and totals, and follows the stand-in's status change on a pull. */
    @Test
    public void trackingFollowsTheOrder() {
        JsonObject open = addOrder("pending");
        TestBackend.signIn();
        TestBackend.mainActivity();
        show(new Intent(app, TransportActivity.class).putExtra("destination", "trackOrder").putExtra("hideToolbar", true)
                .putExtra("order_id", "1005"));
        TestBackend.await(() -> "Your order has been placed".equals(text(R.id.tvTitle)));
        JsonObject line = open.getAsJsonArray("carts").get(0).getAsJsonObject();
        assertEquals(1, shown(line.get("quantity").getAsInt() + " x " + line.get("menu_name").getAsString()).size());
        assertEquals("£" + MyApp.df.format(open.get("order_sub_total").getAsFloat()), text(R.id.tvSubtotal));
        assertEquals("£" + MyApp.df.format(open.get("order_grand_total").getAsFloat()), text(R.id.tvTotal));

        open.addProperty("status", "collected");
        pull(screen.getWindow().getDecorView());
        TestBackend.await(() -> "Your order is on the way".equals(text(R.id.tvTitle)));
    }

    /** J60: a dine-in receipt: date (an order at 19:45 shows 07:45 PM), order number, lines, service charge, gratuity, total and payment text. */
    @Test
    public void dineinReceipt() {
        JsonObject dinein = order(1003);
        dinein.addProperty("created", createdAt("2024-05-14T19:45"));
        dinein.addProperty("service_charge", 1.09f);
        dinein.addProperty("gratuity", 2f);
        dinein.addProperty("order_grand_total", 24.94f);
        TestBackend.signIn();
        TestBackend.mainActivity();
        show(new Intent(app, TransportActivity.class).putExtra("destination", "orderView").putExtra("hideToolbar", true)
                .putExtra("is_dinein", true).putExtra("order_id", "1003"));
        TestBackend.await(() -> "Order #701003".equals(text(R.id.tvOrderId)));
        assertEquals("Receipt", text(R.id.tvScreenTitle));
        assertEquals("14 May 2024 at 07:45 PM", text(R.id.tvTitle));
        assertEquals(1, shown("2 x Chicken Burger").size());
        assertEquals("Service charge: £1.09", text(R.id.tvServiceFee));
        assertEquals("Gratuity: £2.00", text(R.id.tvTipAmount));
        assertEquals("Total: £24.94", text(R.id.tvTotal));
        assertEquals("You paid £24.94 cash", text(R.id.tvCardDetails));
    }

    /** J63: the dine-in menu adds to the dine-in cart; a delivery cart first asks "Start new basket?" and is cleared. */
    @Test
    public void dineinMenuFillsTheDineinCart() {
        TestBackend.signIn();
        TestBackend.mainActivity();
        CartItem delivery = new CartItem();
        delivery.menu_id = 101;
        delivery.res_id = 1;
        delivery.menu_name = "Onion Rings";
        delivery.quantity = 1;
        TestBackend.onWorker(() -> app.getAppDatabase().cartDao().insertAll(delivery));
        show(new Intent(app, TransportActivity.class).putExtra("hideToolbar", true).putExtra("destination", "dinein_menu")
                .putExtra("is_dinein", true).putExtra("qr_code", "MYGRILL01").putExtra("resId", 1).putExtra("res_name", "My Grill")
                .putExtra("guests", 2).putExtra("table_number", "7"));
        TestBackend.await(() -> !shown("Garlic Bread").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        press("Garlic Bread");
        TestBackend.await(() -> !shown("Start new basket?").isEmpty());
        press("Yes");
        TestBackend.await(() -> cart().isEmpty() && dineinCart().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        press("Garlic Bread");
        TestBackend.await(() -> dineinCart().get(0).quantity == 2);
        assertEquals("Garlic Bread", dineinCart().get(0).menu_name);
        TestBackend.await(() -> basketShown("£5.90"));
    }

    /** J68: Dine in History lists the customer's dine-in orders with table and guests; with none, its message. */
    @Test
    public void dineinHistoryListsOrders() {
        openFromProfile("Dine in History");
        TestBackend.await(() -> !shown("Order #701003").isEmpty());
        assertEquals(1, shown("Table No 4, Total Guests 2").size());
        assertTrue(shown("Order #701001").isEmpty());

        order(1003).addProperty("customer_id", 2);
        pull(screen.getWindow().getDecorView());
        TestBackend.await(() -> !shown("Seems like you don't have any dine in orders.").isEmpty());
    }

    /** J69: dine-in Re-order fills the dine-in cart, which the table code screen keeps for the menu; Add review stores the review. */
    @Test
    public void dineinReorderAndReview() {
        openFromProfile("Dine in History");
        TestBackend.await(() -> !shown("Order #701003").isEmpty());
        writeReview("Order #701003", 0, "");
        toast("Please enter rating");
        writeReview("Order #701003", 5, "Lovely table service");
        animationEnds();
        assertEquals("Lovely table service", order(1003).getAsJsonArray("reviews").get(0).getAsJsonObject().get("message").getAsString());

        row("Order #701003").findViewById(R.id.tvReOrder).performClick();
        screen = Robolectric.buildActivity(DineinScanActivity.class, TestBackend.started(DineinScanActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.etCode)).setText("MYGRILL01");
        screen.findViewById(R.id.btnCodeSubmit).performClick();
        TestBackend.await(() -> screen.findViewById(R.id.etTableNumber).isShown());
        ((EditText) screen.findViewById(R.id.etTableNumber)).setText("4");
        screen.findViewById(R.id.btnConfirm).performClick();
        show(TestBackend.started(TransportActivity.class));
        TestBackend.await(() -> basketShown("£21.85"));
        assertEquals(2, dineinCart().size());
    }

    /** J69: with lines in the dine-in basket and none in the delivery cart, Re-order asks "Start new basket?"; Yes leaves only the order's lines. */
    @Test
    public void dineinReorderAsksBeforeMixingBaskets() {
        openFromProfile("Dine in History");
        DineinCartItem old = new DineinCartItem();
        old.menu_id = 103;
        old.res_id = 1;
        old.menu_name = "Garlic Bread";
        old.quantity = 1;
        TestBackend.onWorker(() -> app.getAppDatabase().dineinCartItemDao().insertAll(old));
        TestBackend.await(() -> !shown("Order #701003").isEmpty());
        row("Order #701003").findViewById(R.id.tvReOrder).performClick();
        TestBackend.await(() -> !shown("Start new basket?").isEmpty());
        press("Yes");
        TestBackend.started(DineinScanActivity.class);
        List<String> lines = lines(1003);
        List<DineinCartItem> basket = dineinCart();
        assertEquals(lines.size(), basket.size());
        for (DineinCartItem item : basket) assertTrue(lines.contains(item.quantity + " x " + item.menu_name));
    }

    /** Signs in, puts Garlic Bread in the dine-in cart and opens the checkout as the dine-in menu does. */
    private void open(int guests, int... quantity) {
        TestBackend.signIn();
        TestBackend.mainActivity();
        DineinCartItem item = new DineinCartItem();
        item.menu_id = 103;
        item.res_id = 1;
        item.menu_name = "Garlic Bread";
        item.menu_size = "";
        item.Addon_name = "";
        item.Menu_price = 2.95f;
        item.quantity = quantity.length > 0 ? quantity[0] : 1;
        item.Total = item.quantity * item.Menu_price;
        TestBackend.onWorker(() -> app.getAppDatabase().dineinCartItemDao().insertAll(item));
        Intent intent = new Intent(app, TransportActivity.class).putExtra("destination", "dinein_checkout")
                .putExtra("is_dinein", true).putExtra("name", "Dine in Checkout").putExtra("table_number", "7")
                .putExtra("guests", guests).putExtra("qr_code", "MYGRILL01").putExtra("resId", 1);
        screen = Robolectric.buildActivity(TransportActivity.class, intent).setup().get();
        TestBackend.await(() -> !shown("You may also like").isEmpty() && text(R.id.tvSubtotal).equals("£" + MyApp.df.format(item.Total)));
    }

    /** Signs in, opens the main tabs and the Profile row with this title, and shows the screen it starts. */
    private void openFromProfile(String title) {
        TestBackend.signIn();
        screen = TestBackend.mainActivity();
        screen.findViewById(R.id.btmProfile).performClick();
        TestBackend.await(() -> !shown(title).isEmpty());
        press(title);
        show(TestBackend.started(TransportActivity.class));
    }

    /** A page of the order history tabs (0 Upcoming, 1 Previous). */
    private View page(int position) {
        for (Fragment f : ((TransportActivity) screen).getSupportFragmentManager().getFragments())
            if (f instanceof OrderHistoryTabsFragment) return f.getChildFragmentManager().getFragments().get(position).getView();
        throw new AssertionError("no order tabs");
    }

    private void show(Intent intent) {
        screen = Robolectric.buildActivity(TransportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A copy of the seed's delivery order 1001 under a new id and number, with this status. */
    private static JsonObject addOrder(String status) {
        JsonObject order = TestBackend.rows("orders").get(0).deepCopy();
        order.addProperty("id", 1005);
        order.addProperty("order_number", "701005");
        order.addProperty("status", status);
        order.add("reviews", new com.google.gson.JsonArray());
        TestBackend.rows("orders").add(order);
        return order;
    }

    /** An order's created time as the stand-in writes it: this local time in the zone the app shows times in, with its offset. */
    private static String createdAt(String localTime) {
        return LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    private static JsonObject order(int id) {
        for (JsonObject order : TestBackend.rows("orders")) if (order.get("id").getAsInt() == id) return order;
        throw new AssertionError("no order " + id);
    }

    /** The order's lines on the stand-in, as "quantity x name". */
    private static List<String> lines(int orderId) {
        List<String> lines = new ArrayList<>();
        for (com.google.gson.JsonElement line : order(orderId).getAsJsonArray("carts"))
            lines.add(line.getAsJsonObject().get("quantity").getAsInt() + " x " + line.getAsJsonObject().get("menu_name").getAsString());
        return lines;
    }

    private List<DineinCartItem> dineinCart() {
        return TestBackend.onWorker(() -> app.getAppDatabase().dineinCartItemDao().getAll());
    }

    private List<CartItem> cart() {
        return TestBackend.onWorker(() -> app.getAppDatabase().cartDao().getAll());
    }

    /** Add review on the order's row, with these stars and comment. */
    private void writeReview(String order, int stars, String comment) {
        row(order).findViewById(R.id.tvAddReview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog review = ShadowDialog.getLatestDialog();
        ((SimpleRatingBar) review.findViewById(R.id.rating)).setRating(stars);
        ((EditText) review.findViewById(R.id.et_Reviewtext)).setText(comment);
        review.findViewById(R.id.tvConfirm).performClick();
    }

    private static void toast(String message) {
        TestBackend.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for the app's done dialog and lets its animation run to the end. Robolectric leaves the dialog's window
     * hidden, which holds the auto-play animation back; the device shows it, so the test tells the view it is visible.
     */
    private static void animationEnds() {
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.animation_view) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        done.findViewById(R.id.animation_view).onVisibilityAggregated(true);
        TestBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !done.isShowing();
        });
    }

    /** The user pulls the list down to refresh it. */
    private static void pull(View list) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the snippets under the menu hold the basket with this total; the user swipes through them (one shows at a time). */
    private boolean basketShown(String total) {
        RecyclerView snippets = screen.findViewById(R.id.rvSnippetItems);
        for (int i = 0; i < snippets.getAdapter().getItemCount(); i++) {
            snippets.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!find(snippets, total).isEmpty()) return true;
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list row showing this text. */
    private View row(String text) {
        View v = shown(text).get(0);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the view showing this text, or its clickable parent. */
    private void press(String text) {
        View v = shown(text).get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Visible views showing this text, in the showing dialogs first, then on the screen. */
    private List<View> shown(String text) {
        List<View> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) found.addAll(find(d.getWindow().getDecorView(), text));
        found.addAll(find(screen.getWindow().getDecorView(), text));
        return found;
    }

    private static List<View> find(View v, String text) {
        List<View> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return found;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(find(((ViewGroup) v).getChildAt(i), text));
        return found;
    }
}

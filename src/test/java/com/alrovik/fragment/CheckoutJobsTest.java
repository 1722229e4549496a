/*
 * Drives the checkout on MainActivity's Cart tab under Robolectric, with the backend coming from
 * TestBackend. It checks basket rows, totals, delivery versus collection, time slots, addresses,
 * promo codes, rewards, tips, charity, payment methods and placing an order. Each test first calls
 * openCart. On its first call openCart signs in, seeds three cart rows through the cart DAO on a
 * worker thread when asked, taps Cart and waits for the screen to settle. The tests then click
 * views, run the main looper and read TextViews back. setUp pins the default time zone so local
 * time is about noon, and tearDown restores it; restaurant and customer rows are changed through
 * TestBackend before the cart is opened again.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.MainActivity;
import com.alrovik.models.CartItem;
import com.google.android.material.tabs.TabLayout;
import com.stripe.android.view.PaymentRelayActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stub.server.TestBackend;

/** The delivery/collection checkout on the Cart tab (J37-J54). */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
    /**
     * The TestBackend rule wraps every test, and the tests read and change its rows through
     * TestBackend's static methods.
     */
    @Rule
    public final TestRule backend = TestBackend.rule();

    /**
     * setUp saves the JVM-wide default zone here and tearDown puts it back, so the shifted zone
     * does not reach other test classes run in the same JVM.
     */
    private TimeZone zone;
    /**
     * The activity under test. It is null until the first openCart call, which is how openCart
     * tells its first call from later ones; JUnit makes a new instance per test, so each test
     * starts with it null.
     */
    private MainActivity main;

    /** The clock reads 12:xx wherever CI runs; the restaurant delivers and collects 09:00-23:00 every day. */
    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour, which makes the local hour 12: at 15:40 UTC
        // the offset is -3, giving 12:40. UTC hours 0..23 give offsets +12..-11, inside
        // ZoneOffset's ±18 range. Noon falls inside 09:00-23:00, and it comes before the 18:00
        // opening that J42 sets later.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // Delivery and collection get the same 09:00 AM-11:00 PM window; a test needing other
        // hours calls hours again before reopening the cart.
        hours("09:00 AM", "11:00 PM");
    }

    @After
    public void tearDown() {
        // Puts back the zone replaced in setUp.
        TimeZone.setDefault(zone);
    }

    /** J37: basket rows, totals and the first slot; a closed restaurant's dialog once, OK back to the menu; the empty cart. */
    @Test
    public void j37CartTabShowsTheOrder() {
        // With fill true the cart holds Classic Beef Burger 8.95, Garlic Bread 2.95 and Coke 1.50,
        // each with quantity 1.
        View cart = openCart(true);
        assertEquals(Arrays.asList("Classic Beef Burger", "Garlic Bread", "Coke"), basket(cart));
        // 8.95 + 2.95 + 1.50 = 13.40; adding the 0.50 service fee gives the 13.90 total.
        assertEquals("£13.40", text(cart, R.id.tvSubtotal));
        assertEquals("£0.50", text(cart, R.id.tvServiceFee));
        assertEquals("£13.90", text(cart, R.id.tvTotal));
        assertEquals("ASAP", text(cart, R.id.tvDeliveryDate));

        // The restaurant is marked closed on the backend, then the test goes Home and back to Cart
        // so the checkout loads it again; the closed dialog is a child fragment of the checkout.
        TestBackend.restaurant().addProperty("status", "0");
        tap(R.id.btmHome);
        tap(R.id.btmCart);
        TestBackend.await(() -> closed().size() > 0);
        // The count is checked after the wait, so a second dialog stacked by the reload would fail
        // the test here.
        assertEquals(1, closed().size());
        assertEquals("Unfortunately, My Grill is currently closed", text(closed().get(0).getView(), R.id.tvMessage));
        closed().get(0).getView().findViewById(R.id.btnOk).performClick();
        idle();
        // OK on the closed dialog must replace the checkout in flHome with the restaurant's menu.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flHome) instanceof RestaurantHomeFragment);

        // The cart table is wiped on a worker through onWorker, like every DAO call in this class.
        // Tapping Cart again must then show the empty view.
        TestBackend.onWorker(() -> app().getAppDatabase().cartDao().nukeTable());
        tap(R.id.btmCart);
        TestBackend.await(() -> checkout().getView().findViewById(R.id.llNoData).isShown());
    }

    /** J38: + and - change the quantity and the totals; the last - gives "Item removed" and the empty view. */
    @Test
    public void j38PlusAndMinusChangeTheBasket() {
        View cart = openCart(true);
        // Row 2 is Coke, since rows follow insertion order. One more Coke makes the subtotal 13.40
        // + 1.50 = 14.90 and the total 15.40.
        row(cart, 2).findViewById(R.id.ivPlus).performClick();
        TestBackend.await(() -> text(cart, R.id.tvSubtotal).equals("£14.90"));
        assertEquals("2", text(row(cart, 2), R.id.tvQuantity));
        assertEquals("£15.40", text(cart, R.id.tvTotal));

        row(cart, 2).findViewById(R.id.ivMinus).performClick();
        // Minus puts the Coke back to quantity 1 and the subtotal back to 13.40; after that the
        // loop removes the three remaining rows one at a time.
        TestBackend.await(() -> text(cart, R.id.tvSubtotal).equals("£13.40"));
        // One pass per basket row. rows copies left because the lambda below needs an effectively
        // final value.
        for (int left = 3; left > 0; left--) {
            int rows = left;
            RecyclerView list = cart.findViewById(R.id.rvCartItems);
            View minus = null;
            // Uses the first attached child that has a minus button; children without ivMinus are
            // skipped, as basket does.
            for (int i = 0; minus == null; i++) minus = list.getChildAt(i).findViewById(R.id.ivMinus);
            minus.performClick();
            // The wait ends on one fewer basket row, or on the empty view after the last row goes.
            TestBackend.await(() -> basket(cart).size() == rows - 1 || cart.findViewById(R.id.llNoData).isShown());
        }
        // The toast text comes from the activity's own tvToastMessage view, read by the toast
        // helper.
        TestBackend.await(() -> cart.findViewById(R.id.llNoData).isShown() && "Item removed".equals(toast()));
    }

    /** J40: Edit order goes back to the menu of the cart's restaurant; so does the back arrow. */
    @Test
    public void j40EditOrderReturnsToTheMenu() {
        View cart = openCart(true);
        cart.findViewById(R.id.tvEditOrder).performClick();
        // TestBackend.started takes the expected activity class and returns the Intent used. resId
        // 1 is the res_id every seeded cart item carries.
        Intent menu = TestBackend.started(MainActivity.class);
        assertEquals(1, menu.getIntExtra("resId", 0));
        // Edit order also finishes this MainActivity instead of leaving it under the new one.
        assertTrue(main.isFinishing());

        // Opened from the menu's cart snippet, the checkout's back arrow goes back.
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(com.alrovik.activity.TransportActivity.class,
                new Intent(app(), com.alrovik.activity.TransportActivity.class).putExtra("destination", "cart")
                        .putExtra("name", "Checkout").putExtra("hideToolbar", true).putExtra("show_back", true)).setup().get();
        // Here the checkout is hosted in TransportActivity with show_back true, so its back arrow
        // must be visible and must finish that activity.
        View back = screen.findViewById(R.id.ivBackArrow);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(screen.isFinishing());
    }

    /** J41: Collection changes the labels, chips and tip row; a side the restaurant has off says so. */
    @Test
    public void j41DeliveryCollectionSwitch() {
        View cart = openCart(true);
        assertEquals("Delivery date & time", text(cart, R.id.tvOrderDateLabel));
        assertTrue(cart.findViewById(R.id.llTip).isShown());
        // topRight switches to collection: the date label changes, and the tip and delivery
        // instruction rows hide.
        cart.findViewById(R.id.topRight).performClick();
        idle();
        assertEquals("Collection date & time", text(cart, R.id.tvOrderDateLabel));
        assertFalse(cart.findViewById(R.id.llTip).isShown());
        assertFalse(cart.findViewById(R.id.llDeliveryInstructions).isShown());
        cart.findViewById(R.id.topLeft).performClick();
        idle();
        assertEquals("Delivery date & time", text(cart, R.id.tvOrderDateLabel));
        assertTrue(cart.findViewById(R.id.llTip).isShown());

        // With delivery off for the restaurant, the reopened checkout starts on collection, and
        // tapping delivery (topLeft) opens the closed dialog with a delivery message.
        TestBackend.restaurant().addProperty("restaurant_delivery", "no");
        tap(R.id.btmHome);
        // fill is false because main already exists; openCart only seeds on its first call in a
        // test.
        View again = openCart(false);
        assertEquals("Collection date & time", text(again, R.id.tvOrderDateLabel));
        again.findViewById(R.id.topLeft).performClick();
        idle();
        assertEquals("My Grill is not providing delivery at the moment", text(closed().get(0).getView(), R.id.tvMessage));
    }

    /** J42: a picked slot shows as "Tomorrow: HH:mm"; ASAP is offered only while the restaurant is open. */
    @Test
    public void j42TimeSlotSheet() {
        View cart = openCart(true);
        cart.findViewById(R.id.tvDeliveryDate).performClick();
        idle();
        ShowTimeSlotBottomSheetFragment sheet = slots();
        // Local time is about noon, inside 09:00-23:00, so ASAP heads today's list.
        assertEquals("ASAP", options(sheet).get(0));
        TabLayout days = sheet.getView().findViewById(R.id.tabLayout);
        // Tab 1 is the next day. Its first slot is 09:30, half an hour after the 09:00 opening.
        days.getTabAt(1).select();
        idle();
        assertEquals("Tomorrow: 09:30", options(sheet).get(0));
        ((ViewGroup) sheet.getView().findViewById(R.id.llOptions)).getChildAt(0).performClick();
        idle();
        // The picked slot is written into the checkout's date row in the "Tomorrow: HH:mm" form.
        assertEquals("Tomorrow: 09:30", text(cart, R.id.tvDeliveryDate));

        // Hours now start at 18:00, after the pinned noon, so the restaurant is not yet open. The
        // checkout preselects the first slot, 18:30 today, and ASAP is not listed.
        hours("06:00 PM", "11:00 PM");
        tap(R.id.btmHome);
        View later = openCart(false);
        assertEquals("Today: 18:30", text(later, R.id.tvDeliveryDate));
        later.findViewById(R.id.tvDeliveryDate).performClick();
        idle();
        assertEquals("Today: 18:30", options(slots()).get(0));
    }

    /** J39: a suggestion's + puts it in the basket; one with options opens the options sheet. */
    @Test
    public void j39SuggestionsAddToTheBasket() {
        // Menu item 402 is flagged as a suggestion before the cart loads, so it appears among the
        // rows offered under the basket.
        for (com.google.gson.JsonElement item : TestBackend.restaurant().getAsJsonArray("_menu"))
            if (item.getAsJsonObject().get("id").getAsInt() == 402) item.getAsJsonObject().addProperty("is_suggest", 1);
        View cart = openCart(true);
        // Both suggestion rows must be present before any click.
        TestBackend.await(() -> rowWith(cart, "Chocolate Brownie") != null && rowWith(cart, "Ice Cream") != null);
        rowWith(cart, "Chocolate Brownie").findViewById(R.id.ivPlus).performClick();
        // The subtotal goes from 13.40 to 17.90, so the Brownie adds 4.50.
        TestBackend.await(() -> basket(cart).contains("Chocolate Brownie") && text(cart, R.id.tvSubtotal).equals("£17.90"));
        // the feed is rebuilt from the database first and the suggestions follow from a worker thread
        TestBackend.await(() -> rowWith(cart, "Ice Cream") != null);

        // Plus on Ice Cream opens the options sheet tagged "addon" instead of adding a row.
        rowWith(cart, "Ice Cream").findViewById(R.id.ivPlus).performClick();
        idle();
        assertTrue(checkout().getChildFragmentManager().findFragmentByTag("addon") instanceof MenuItemDetailBottomsheetFragment);
    }

    /** J43: Place order with no address opens the address list; a deliverable one sets the address and its fee. */
    @Test
    public void j43PlaceOrderAsksForAnAddress() {
        View cart = openCart(true);
        // Place order with no address chosen opens the address dialog tagged "dialog".
        cart.findViewById(R.id.llPlaceOrder).performClick();
        idle();
        Fragment dialog = checkout().getChildFragmentManager().findFragmentByTag("dialog");
        // The dialog is not cancelable, so the user has to pick an address.
        assertFalse(((DeliverableChangeAddressDialog) dialog).isCancelable());
        // chooseAddress picks the MG1 2BB address and waits for its 1.50 delivery fee.
        chooseAddress(cart, dialog);
        assertEquals("12, 12 High Street, Mealtown", text(cart, R.id.tvAddress));
        // 13.90 + 1.50 delivery = 15.40.
        assertEquals("£15.40", text(cart, R.id.tvTotal));
    }

    /** J44: a new address is looked up, added and chosen; out of area and no house number are refused. */
    @Test
    public void j44NewAddress() {
        View cart = openCart(true);
        // MG9 9ZZ is confirmed first without a house number, to get the field error, and then with
        // 7, to get the out-of-area toast.
        View form = newAddressForm();
        type(form, R.id.etPostcode, "MG9 9ZZ");
        form.findViewById(R.id.tvConfirm).performClick();
        idle();
        assertEquals("Please enter house number/name", ((TextView) form.findViewById(R.id.etFlatNo)).getError().toString());
        type(form, R.id.etFlatNo, "7");
        form.findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> "Sorry, entered address is not deliverable".equals(toast()));

        View again = newAddressForm();
        type(again, R.id.etPostcode, "MG2 3CC");
        type(again, R.id.etFlatNo, "5");
        again.findViewById(R.id.rbWork).performClick();
        again.findViewById(R.id.tvConfirm).performClick();
        // The deliverable MG2 3CC address is added and chosen, so its postcode shows in the
        // checkout.
        TestBackend.await(() -> "Address added".equals(toast()) && text(cart, R.id.tvZipcode).equals("MG2 3CC"));
        // The newest addresses row on the backend holds what the app sent: house number 5, and the
        // title Work from the Work radio button.
        JsonObject added = last("addresses");
        assertEquals("5", added.get("flat_no").getAsString());
        assertEquals("Work", added.get("title").getAsString());
    }

    /** J45 + J53: chips and notes go with a cash order; the cart is cleared, the stand-in has the totals, tracking opens. */
    @Test
    public void j45j53PlaceCashOrderWithInstructions() {
        View cart = openCart(true);
        // An address is chosen first, so the 1.50 delivery fee is part of the order.
        chooseAddress(cart, changeAddress(cart));
        press(cart, "Leave at the door");
        type(cart, R.id.etDeliveryInstructions, "Blue door");
        type(cart, R.id.etOrderInstruction, "Extra napkins");
        choosePayment(cart, "Cash on delivery");
        cart.findViewById(R.id.llPlaceOrder).performClick();
        // Waits until the latest dialog is the order-placed dialog holding the Lottie view.
        TestBackend.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.animation_view) != null);
        // The "order placed" animation runs its length before tracking opens. Robolectric leaves the dialog
        // window's drawables invisible, which holds Lottie's autoplay back; a device shows them.
        ((com.airbnb.lottie.LottieAnimationView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.animation_view)).getDrawable().setVisible(true, false);
        // Each poll moves the main looper's clock on one second, so the animation can run its
        // length, until an activity start is queued.
        TestBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return shadowOf(app()).peekNextStartedActivity() != null;
        });
        Intent tracking = TestBackend.started(com.alrovik.activity.TransportActivity.class);
        assertEquals("trackOrder", tracking.getStringExtra("destination"));
        JsonObject order = last("orders");
        // The backend's order_number is 700000 plus the id passed to tracking; for example,
        // order_id "5" must match "700005".
        assertEquals(String.valueOf(700000 + Integer.parseInt(tracking.getStringExtra("order_id"))), order.get("order_number").getAsString());
        assertEquals("cod", order.get("payment_method").getAsString());
        // Grand total 13.90 + 1.50 delivery = 15.40.
        assertEquals(15.40f, order.get("order_grand_total").getAsFloat(), 0.001f);
        assertEquals(1.50f, order.get("delivery_charge").getAsFloat(), 0.001f);
        // The order note and the chip text are joined with ", " at the start of the description;
        // the delivery note is sent in its own field.
        assertTrue(order.get("order_description").getAsString().startsWith("Extra napkins, Leave at the door"));
        assertEquals("Blue door", order.get("delivery_instruction").getAsString());
        // The cart table must end up empty; cartRows counts it on a worker.
        TestBackend.await(() -> cartRows() == 0);
    }

    /** J46: promo codes: empty, unknown, under the minimum, SAVE10 applied and removed, a used one refused. */
    @Test
    public void j46PromoCode() {
        View cart = openCart(true);
        cart.findViewById(R.id.btnPromoApply).performClick();
        TestBackend.await(() -> "Please enter promo code first".equals(toast()));
        promo(cart, "NOSUCH");
        TestBackend.await(() -> "Invalid voucher code".equals(toast()));
        promo(cart, "SAVE10");
        // The subtotal of 13.40 is under SAVE10's £15.0 minimum.
        TestBackend.await(() -> "Minimum order value is £15.0".equals(toast()));

        // Row 1 is Garlic Bread: 13.40 + 2.95 = 16.35, over the minimum.
        row(cart, 1).findViewById(R.id.ivPlus).performClick();
        TestBackend.await(() -> text(cart, R.id.tvSubtotal).equals("£16.35"));
        promo(cart, "SAVE10");
        TestBackend.await(() -> "Promo code applied successfully".equals(toast()) && text(cart, R.id.btnPromoApply).equals("Remove"));
        // The discount is checked only up to its first decimal, so the rounding of its last digit
        // is left open.
        assertTrue(text(cart, R.id.tvDiscount).startsWith("-£1.6"));
        cart.findViewById(R.id.btnPromoApply).performClick();
        TestBackend.await(() -> "Promo code removed".equals(toast()) && text(cart, R.id.btnPromoApply).equals("Apply"));
        // With the code removed, the total is back to 16.35 + 0.50 = 16.85.
        assertEquals("£16.85", text(cart, R.id.tvTotal));

        JsonArray used = new JsonArray();
        // An entry for SAVE10 in the customer's used_vouchers makes the next try at the same code
        // be refused.
        used.add("1:SAVE10");
        TestBackend.customer(TestBackend.DEMO_CUSTOMER).add("used_vouchers", used);
        promo(cart, "SAVE10");
        TestBackend.await(() -> "You have already used this voucher".equals(toast()));
    }

    /** J47: the voucher list's Apply applies that voucher in the checkout. */
    @Test
    public void j47VoucherListApplies() {
        View cart = openCart(true);
        cart.findViewById(R.id.tvVoucherLists).performClick();
        idle();
        // The voucher list is opened on the activity's fragment manager under the tag "vouchers",
        // not inside the checkout.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("vouchers");
        TestBackend.await(() -> rowWith(list.getView(), "FREEDEL") != null);
        rowWith(list.getView(), "FREEDEL").findViewById(R.id.tvApply).performClick();
        TestBackend.await(() -> "Promo code applied successfully".equals(toast()) && text(cart, R.id.btnPromoApply).equals("Remove"));
        // An applied code shows as the promo field's hint, not as its text.
        assertEquals("FREEDEL", ((TextView) cart.findViewById(R.id.etPromocode)).getHint().toString());
    }

    /** J49: the points to earn show, and Redeem takes the reward amount off. */
    @Test
    public void j49RedeemRewards() {
        View cart = openCart(true);
        // On the 13.40 subtotal the screen offers 13 points and a £1.34 reward; redeeming it makes
        // 13.90 - 1.34 = 12.56.
        assertEquals("You will earn 13 points", text(cart, R.id.tvEarn));
        assertEquals("£1.34", text(cart, R.id.tvRedeemPoints));
        cart.findViewById(R.id.cbRedeem).performClick();
        TestBackend.await(() -> text(cart, R.id.tvTotal).equals("£12.56"));
        assertEquals("-£1.34", text(cart, R.id.tvDiscount));
    }

    /** J50: a fixed tip and an edited amount are added; an empty amount is refused. */
    @Test
    public void j50DriverTip() {
        View cart = openCart(true);
        // rb1 adds a 1.00 tip: 13.90 + 1.00 = 14.90.
        cart.findViewById(R.id.rb1).performClick();
        TestBackend.await(() -> text(cart, R.id.tvTotal).equals("£14.90"));
        cart.findViewById(R.id.rbEdit).performClick();
        idle();
        android.app.Dialog tip = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirm with the amount field empty is refused, and the dialog stays open.
        tip.findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> "Please enter valid amount".equals(toast()));
        ((TextView) tip.findViewById(R.id.etFundAmount)).setText("3.50");
        tip.findViewById(R.id.tvConfirm).performClick();
        // The custom 3.50 tip replaces the 1.00 one, giving 13.90 + 3.50 = 17.40, and the dialog
        // closes.
        TestBackend.await(() -> text(cart, R.id.tvTotal).equals("£17.40"));
        assertEquals("£3.50", text(cart, R.id.rbCustom));
        assertFalse(tip.isShowing());
    }

    /** J51: ticking the charity row adds its amount. */
    @Test
    public void j51CharityAddsItsAmount() {
        View cart = openCart(true);
        // Ticking charity adds its 1.00: 13.90 + 1.00 = 14.90.
        assertEquals("£1.00", text(cart, R.id.tvCharityAmount));
        cart.findViewById(R.id.cbCharity).performClick();
        TestBackend.await(() -> text(cart, R.id.tvTotal).equals("£14.90"));
    }

    /** J52: cash and a card are shown once picked; Credit short of the total asks for the rest; PayPal under its minimum is refused. */
    @Test
    public void j52PaymentMethods() {
        // A wallet of 5 and a PayPal minimum of 20 are set before the cart opens, so the checkout
        // loads both.
        TestBackend.customer(TestBackend.DEMO_CUSTOMER).addProperty("wallet_amount", 5);
        TestBackend.restaurant().addProperty("paypal_minimum_order", 20);
        View cart = openCart(true);
        choosePayment(cart, "Cash on delivery");
        assertEquals("Cash on delivery", text(cart, R.id.tvPaymentMethodName));
        choosePayment(cart, "**** 4242");
        assertEquals("**** 4242", text(cart, R.id.tvPaymentMethodName));
        choosePayment(cart, "Credit");
        TestBackend.await(() -> cart.findViewById(R.id.llWalletSplit).isShown());
        // Credit of 5.00 against 13.90 leaves 8.90 to be paid another way.
        assertEquals("To pay remaining £8.90, Please select another payment method", text(cart, R.id.tvWalletSplitInfo));
        choosePayment(cart, "PayPal");
        // 13.90 is below the 20.00 PayPal minimum.
        TestBackend.await(() -> "Paypal minimum order value is £20.00".equals(toast()));
    }

    /** J54: with no phone on the account Place order asks for one; empty is refused; the number is saved and the order goes on. */
    @Test
    public void j54PhoneNumberIsAskedFor() {
        // With an empty phone on the customer, Place order asks for a number before doing anything
        // else.
        TestBackend.customer(TestBackend.DEMO_CUSTOMER).addProperty("phone_number", "");
        View cart = openCart(true);
        cart.findViewById(R.id.llPlaceOrder).performClick();
        TestBackend.await(() -> "Please enter your phone number".equals(toast()));
        android.app.Dialog phone = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Clearing the toast view lets the wait tell the second, identical message apart from the
        // first.
        toastBar("");
        phone.findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> "Please enter your phone number".equals(toast()));
        ((TextView) phone.findViewById(R.id.etPhoneNumber)).setText("07700900999");
        phone.findViewById(R.id.tvConfirm).performClick();
        // The number must be saved both on the logged-in user in preferences and on the customer
        // row on the backend.
        TestBackend.await(() -> "07700900999".equals(app().getMyPreferences().getLoggedInUser().customerPhone));
        assertEquals("07700900999", TestBackend.customer(TestBackend.DEMO_CUSTOMER).get("phone_number").getAsString());

        cart.findViewById(R.id.llPlaceOrder).performClick();
        // With a phone stored, Place order gets past the phone check and opens the address dialog,
        // since no address is chosen yet.
        TestBackend.await(() -> checkout().getChildFragmentManager().findFragmentByTag("dialog") != null);
    }

    /** J53 card: the server refusing the intent, and Stripe failing, each leave Place order usable again. */
    @Test
    public void j53CardPaymentFailureLetsTheUserRetry() {
        View cart = openCart(true);
        chooseAddress(cart, changeAddress(cart));
        choosePayment(cart, "**** 4242");
        View placeOrder = cart.findViewById(R.id.llPlaceOrder);
        // The cards are copied, then removed from the backend so the server refuses the payment
        // with "Card not found"; they are put back before the second attempt.
        List<JsonObject> cards = new ArrayList<>(TestBackend.rows("cards"));
        TestBackend.rows("cards").clear();
        placeOrder.performClick();
        TestBackend.await(() -> "Card not found".equals(toast()) && placeOrder.isEnabled());

        TestBackend.rows("cards").addAll(cards);
        placeOrder.performClick();
        // The button is checked right after the click, while the order is still in flight.
        assertFalse(placeOrder.isEnabled());
        // A one-element array, because the lambda can only fill an effectively final holder.
        Intent[] relay = new Intent[1];
        // Polls the for-result start queue until Stripe's PaymentRelayActivity appears; any other
        // start taken from the queue is dropped.
        TestBackend.await(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().endsWith("PaymentRelayActivity")) relay[0] = next.intent;
            return relay[0] != null;
        });
        // Stripe's servers can't be reached here: its relay screen hands the failure back, as on a device.
        android.app.Activity stripe = org.robolectric.Robolectric.buildActivity(
                PaymentRelayActivity.class, relay[0]).setup().get();
        // The relay activity's result code and intent are handed back to main as the result for
        // that intent; the next wait then expects "Payment request failed" and the button enabled
        // again.
        shadowOf(main).receiveResult(relay[0], shadowOf(stripe).getResultCode(), shadowOf(stripe).getResultIntent());
        TestBackend.await(() -> "Payment request failed".equals(toast()) && placeOrder.isEnabled());
    }

    /** J48: over the offer's threshold a free row is added; the multiple-free-items sheet confirms only with N picked. */
    @Test
    public void j48FreeItemOffers() {
        // Both offer thresholds are lowered to 10, so the 13.40 subtotal qualifies for each.
        TestBackend.restaurant().getAsJsonArray("priceoffer").get(0).getAsJsonObject().addProperty("purchase_price", 10);
        TestBackend.restaurant().getAsJsonArray("multiple_price_offer").get(0).getAsJsonObject().addProperty("purchase_price", 10);
        View cart = openCart(true);
        // The single-item offer adds a Brownie row priced "Free".
        TestBackend.await(() -> free(cart).equals(Arrays.asList("Chocolate Brownie (Chocolate Brownie)")));

        // Collection mode shows the row for claiming the multiple free items.
        cart.findViewById(R.id.topRight).performClick();
        TestBackend.await(() -> cart.findViewById(R.id.llSelectProducts).isShown());
        assertEquals("Claim free product(s)", text(cart, R.id.tvSelectProducts));
        cart.findViewById(R.id.llSelectProducts).performClick();
        idle();
        View sheet = checkout().getChildFragmentManager().findFragmentByTag("multiple_product_offers").getView();
        View confirm = sheet.findViewById(R.id.btnConfirm);
        // Ticking Fanta alone leaves Confirm disabled; after one plus, Confirm is enabled.
        rowWith(sheet, "Fanta").findViewById(R.id.cbProduct).performClick();
        idle();
        assertFalse(confirm.isEnabled());
        rowWith(sheet, "Fanta").findViewById(R.id.ivPlus).performClick();
        idle();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Once confirmed, Fanta is the only free row, so the Brownie row is gone in this mode.
        TestBackend.await(() -> free(cart).equals(Arrays.asList("Fanta")));
        assertEquals("Free product(s) selected, Click to view/change", text(cart, R.id.tvSelectProducts));
    }

    // ---- helpers ----

    /** Signed in (cart items put in the cart first when asked), opens the Cart tab and waits for the checkout to load. */
    private View openCart(boolean fill) {
        // main is null only on the first call in a test; later calls reuse the activity and skip
        // sign-in and seeding.
        if (main == null) {
            TestBackend.signIn();
            main = TestBackend.mainActivity();
            // The current restaurant is saved as the order restaurant and the three rows are
            // inserted on a worker, before the Cart tab is tapped.
            if (fill) TestBackend.onWorker(() -> {
                app().getMyPreferences().saveOrderRestaurant(app().getMyPreferences().getCurrentRestaurant());
                app().getAppDatabase().cartDao().insertAll(item(201, "Classic Beef Burger", 8.95f),
                        item(103, "Garlic Bread", 2.95f), item(501, "Coke", 1.5f));
            });
        }
        tap(R.id.btmCart);
        View cart = checkout().getView();
        // llEarn shows for a loaded basket and llNoData for an empty cart; either one ends the
        // wait.
        TestBackend.await(() -> cart.findViewById(R.id.llEarn).isShown() || cart.findViewById(R.id.llNoData).isShown());
        return cart;
    }

    /** Waits for the deliverable list and picks the MG1 2BB address; its fee shows. */
    private void chooseAddress(View cart, Fragment dialog) {
        // Waits on the dialog's view for a row containing MG1 2BB, clicks its card, then waits for
        // the £1.50 fee.
        TestBackend.await(() -> rowWith(dialog.getView(), "MG1 2BB") != null);
        rowWith(dialog.getView(), "MG1 2BB").findViewById(R.id.cvAddress).performClick();
        TestBackend.await(() -> text(cart, R.id.tvDeliveryFee).equals("£1.50"));
    }

    /**
     * Opens the address dialog from the change link and returns it by its "dialog" tag.
     */
    private Fragment changeAddress(View cart) {
        cart.findViewById(R.id.tvChangeLocation).performClick();
        idle();
        return checkout().getChildFragmentManager().findFragmentByTag("dialog");
    }

    /** The address dialog's "New address" page. */
    private View newAddressForm() {
        Fragment dialog = changeAddress(checkout().getView());
        // viewPager is a static field of the dialog class; page 1 is the new-address page.
        DeliverableChangeAddressDialog.viewPager.setCurrentItem(1);
        idle();
        // The page is found among the dialog's child fragments by type; with no match the test
        // fails.
        for (Fragment page : dialog.getChildFragmentManager().getFragments())
            if (page instanceof NewAddressFragment) return page.getView();
        throw new AssertionError("no new-address page");
    }

    /**
     * Opens the payment sheet, waits for a row containing the method text and clicks it.
     */
    private void choosePayment(View cart, String method) {
        cart.findViewById(R.id.llPaymentMethod).performClick();
        idle();
        Fragment sheet = checkout().getChildFragmentManager().findFragmentByTag("select_payment_method");
        TestBackend.await(() -> rowWith(sheet.getView(), method) != null);
        press(sheet.getView(), method);
    }

    private void promo(View cart, String code) {
        // Clearing the toast makes each promo check wait for its own message.
        toastBar("");
        type(cart, R.id.etPromocode, code);
        cart.findViewById(R.id.btnPromoApply).performClick();
        idle();
    }

    /** Clicks the nearest clickable holder of the text. */
    private static void press(View root, String label) {
        // find matches on contains, so the label can be part of a longer text; the loop then
        // climbs to the first clickable ancestor.
        View view = find(root, label);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The list row (child of a RecyclerView) showing the text, or null. */
    private static View rowWith(View root, String label) {
        // Climbs from the matched text until its parent is a RecyclerView. Returns null when the
        // text is absent or no RecyclerView is above it.
        View view = find(root, label);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /**
     * Depth-first search for the first TextView whose text contains the label, hidden views
     * included; null if there is none.
     */
    private static View find(View root, String label) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(label)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void type(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }

    private void toastBar(String message) {
        ((TextView) main.findViewById(R.id.tvToastMessage)).setText(message);
    }

    /**
     * Newest row of a backend table; on an empty table, get(-1) throws.
     */
    private static JsonObject last(String table) {
        List<JsonObject> rows = TestBackend.rows(table);
        return rows.get(rows.size() - 1);
    }

    private static int cartRows() {
        // Counted on a worker, and onWorker's return value is passed back.
        return TestBackend.onWorker(() -> app().getAppDatabase().cartDao().getAll().size());
    }

    /**
     * Builds one cart row with quantity 1 and Total equal to its price. id is menuId*10+1, so 201
     * gives 2011.
     */
    private static CartItem item(int menuId, String name, float price) {
        CartItem item = new CartItem();
        item.id = menuId * 10 + 1;
        item.menu_id = menuId;
        item.res_id = 1;
        item.menu_name = name;
        item.menu_size = "";
        item.menu_type = "veg";
        item.Menu_price = price;
        item.Addon_name = "";
        item.quantity = 1;
        item.Total = price;
        return item;
    }

    /**
     * Puts the same open/close pair under "default" for both "hours" and "pickHours"; deepCopy
     * keeps the two JSON objects from sharing one array.
     */
    private static void hours(String open, String close) {
        JsonArray window = new JsonArray();
        window.add(open);
        window.add(close);
        JsonObject hours = new JsonObject();
        hours.add("default", window);
        TestBackend.restaurant().add("hours", hours);
        TestBackend.restaurant().add("pickHours", hours.deepCopy());
    }

    /**
     * The checkout is whatever fragment sits in flHome; the cast throws ClassCastException if
     * another tab is showing.
     */
    private CartCheckoutFragment checkout() {
        return (CartCheckoutFragment) main.getSupportFragmentManager().findFragmentById(R.id.flHome);
    }

    /**
     * Collects every RestaurantClosedDialogFragment among the checkout's children, so a test can
     * count them.
     */
    private List<Fragment> closed() {
        List<Fragment> dialogs = new ArrayList<>();
        for (Fragment f : checkout().getChildFragmentManager().getFragments())
            if (f instanceof RestaurantClosedDialogFragment) dialogs.add(f);
        return dialogs;
    }

    private ShowTimeSlotBottomSheetFragment slots() {
        return (ShowTimeSlotBottomSheetFragment) checkout().getChildFragmentManager().findFragmentByTag("timeslots");
    }

    /**
     * Each child of llOptions is read as a TextView, in order.
     */
    private static List<String> options(Fragment sheet) {
        ViewGroup list = sheet.getView().findViewById(R.id.llOptions);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i)).getText().toString());
        return out;
    }

    /** Names on the basket rows (the rows with a minus), in order. */
    private static List<String> basket(View cart) {
        // Only rows with ivMinus count as basket rows.
        RecyclerView list = cart.findViewById(R.id.rvCartItems);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.ivMinus) != null) names.add(text(list.getChildAt(i), R.id.tvName));
        return names;
    }

    /** Names on the basket rows priced "Free". */
    private static List<String> free(View cart) {
        // The same rows as basket, kept only when tvPrice reads "Free".
        RecyclerView list = cart.findViewById(R.id.rvCartItems);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.ivMinus) != null && text(list.getChildAt(i), R.id.tvPrice).equals("Free"))
                names.add(text(list.getChildAt(i), R.id.tvName));
        return names;
    }

    private static View row(View cart, int n) {
        // n indexes the list's attached children.
        return ((RecyclerView) cart.findViewById(R.id.rvCartItems)).getChildAt(n);
    }

    private void tap(int id) {
        // Clicks a view of the activity, such as a bottom-bar tab, then runs the main looper.
        main.findViewById(id).performClick();
        idle();
    }

    private String toast() {
        // Reads tvToastMessage from under the activity's content view.
        return text(main.findViewById(android.R.id.content), R.id.tvToastMessage);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every main-looper task that is due, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

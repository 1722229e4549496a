/*
 * Drives the Credit and Wallet screens end to end under Robolectric with the TestBackend rule.
 * Each test seeds or clears backend rows, opens a TransportActivity on a destination and waits for
 * the asynchronous load. It then checks views, toasts, the stored default payment method and the
 * backend rows left behind. The open helper replaces the shared screen field, so every later
 * lookup reads the newest activity, and clicks that post work need the main looper idled before
 * checks. Stripe's results are not waited for; stripeCallback builds the fragment's own
 * ApiResultCallback by reflection and feeds it a hand-made PaymentIntent or PaymentMethod.
 */
package com.alrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.activity.TransportActivity;
import com.alrovik.storageutils.MyPreferences;
import com.google.gson.JsonObject;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.StripeModel;
import com.stripe.android.model.parsers.PaymentIntentJsonParser;
import com.stripe.android.view.PaymentRelayActivity;

import org.json.JSONException;
import org.json.JSONObject;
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

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.TestBackend;

/** Credit, card picker, top-up and the Wallet's cards from the Profile menu (J81-J87). */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    /**
     * The running application's preferences, read in setUp; the Wallet tests check the default
     * payment method written into them.
     */
    private MyPreferences preferences;
    /**
     * The activity last built by open; every findViewById goes through it, so after each reopen it
     * points at the new screen.
     */
    private TransportActivity screen;

    /**
     * Runs before each test: sign-in and the main activity come first, then the preferences are
     * taken from the running application.
     */
    @Before
    public void setUp() {
        TestBackend.signIn();
        TestBackend.mainActivity();
        preferences = ((MyApp) RuntimeEnvironment.getApplication()).getMyPreferences();
    }

    /** J81: the balance and transactions from the stand-in's wallet; none gives the empty message. */
    @Test
    public void creditShowsBalanceAndTransactions() {
        // Waiting for exactly one child matches the single wallet row the backend begins with;
        // that row is the +£25.00 top-up behind the £25.00 balance.
        open("credits", "Credit");
        TestBackend.await(() -> list(R.id.rvTransactionHistory).getChildCount() == 1);
        assertEquals("Balance: £25.00", text(screen.findViewById(R.id.tvBalance)));
        assertEquals("Money added", text(list(R.id.rvTransactionHistory).getChildAt(0).findViewById(R.id.tvDescription)));
        assertEquals("+£25.00", text(list(R.id.rvTransactionHistory).getChildAt(0).findViewById(R.id.tvAmount)));

        // Emptying the wallet rows and reopening forces a fresh load, which must fall back to the
        // empty message in the recent-transactions label.
        TestBackend.rows("walletRows").clear();
        open("credits", "Credit");
        TestBackend.await(() -> "No transactions found!".equals(text(screen.findViewById(R.id.tvRecentTransactionLabel))));
    }

    /** J82: the card picker lists the saved cards and the chosen one is shown; no cards gives "No cards found!". */
    @Test
    public void cardPickerShowsTheChosenCard() {
        // A second saved card beside the default one; every row built by card shares id 99 and
        // customer 1.
        TestBackend.rows("cards").add(card("Mastercard", "5555", "pm_card_mastercard"));
        open("credits", "Credit");
        // The screen first shows the backend's default card, masked to its last four digits.
        TestBackend.await(() -> "**** 4242".equals(text(screen.findViewById(R.id.tvCardNumber))));
        screen.findViewById(R.id.llCard).performClick();
        View picker = sheet(shown(), "cards");
        // Three rows: the two saved cards, then the "Add payment type" row that the picker puts
        // last.
        TestBackend.await(() -> ((RecyclerView) picker.findViewById(R.id.rvPaymentMethods)).getChildCount() == 3);
        RecyclerView cards = picker.findViewById(R.id.rvPaymentMethods);
        assertEquals("**** 4242", text(cards.getChildAt(0).findViewById(R.id.tvTitle)));
        assertEquals("Add payment type", text(cards.getChildAt(2).findViewById(R.id.tvTitle)));
        // Row 1 is the Mastercard added above; idling lets the choice reach the Credit screen,
        // which swaps both the masked number and the brand icon.
        cards.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("**** 5555", text(screen.findViewById(R.id.tvCardNumber)));
        assertEquals(R.drawable.ic_card_master, shadowOf(((ImageView) screen.findViewById(R.id.ivMethod)).getDrawable()).getCreatedFromResId());

        // With no saved cards the card text becomes the empty message and the add button is
        // hidden, so no top-up can start.
        TestBackend.rows("cards").clear();
        open("credits", "Credit");
        TestBackend.await(() -> "No cards found!".equals(text(screen.findViewById(R.id.tvCardNumber))));
        assertEquals(View.GONE, screen.findViewById(R.id.btnAdd).getVisibility());
    }

    /** J83: a top-up makes the payment intent on the stand-in; fed Stripe's success, the money is added. */
    @Test
    public void topUpAddsMoney() throws JSONException {
        open("credits", "Credit");
        TestBackend.await(() -> "**** 4242".equals(text(screen.findViewById(R.id.tvCardNumber))));
        // rbEdit opens the custom-amount dialog; confirming it empty is rejected with a toast
        // before the dialog is cancelled.
        screen.findViewById(R.id.rbEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog amount = ShadowDialog.getLatestDialog();
        amount.findViewById(R.id.tvConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter valid amount", ShadowToast.getTextOfLatestToast());
        amount.findViewById(R.id.tvCancel).performClick();

        screen.findViewById(R.id.rb20).performClick();
        // getNextStartedActivityForResult removes each request it returns, so this loop drains
        // older requests and the peek below can only see one started by the add button.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // requests the screens before this one made
        }
        screen.findViewById(R.id.btnAdd).performClick();
        // Kept before Stripe answers, because the callback below must be built on this same Credit
        // fragment.
        Fragment credits = shown();
        // Stripe's SDK answers through its relay screen (its servers are out of reach here)
        TestBackend.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(PaymentRelayActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The backend recorded the payment intent in pounds: the 20 chip gives amount 20.
        JsonObject intent = TestBackend.rows("intents").get(0);
        assertEquals(20f, intent.get("amount").getAsFloat(), 0f);

        // The hand-made intent reuses the backend's id and states 2000 in pence with currency gbp,
        // the same £20, marked succeeded.
        JSONObject paid = new JSONObject().put("id", intent.get("id").getAsString()).put("object", "payment_intent").put("status", "succeeded")
                .put("amount", 2000).put("currency", "gbp").put("livemode", false).put("created", 1);
        // Feeding success straight into the fragment's callback runs its post-payment path: £25.00
        // plus £20 shows £45.00, toasts the success and stores 45 on customer 1.
        this.<PaymentIntentResult>stripeCallback(credits).onSuccess(new PaymentIntentResult(new PaymentIntentJsonParser().parse(paid), 1, null));
        TestBackend.await(() -> "Balance: £45.00".equals(text(screen.findViewById(R.id.tvBalance))));
        assertTrue(ShadowToast.showedToast("Money added successfully"));
        assertEquals(45f, TestBackend.customer(1).get("wallet_amount").getAsFloat(), 0f);
    }

    /** J84: the Wallet lists the saved cards; none gives "No cards added". */
    @Test
    public void walletListsTheCards() {
        open("wallet", "Wallet");
        // One card from the backend; with a card listed the swipe-to-remove hint is visible.
        TestBackend.await(() -> list(R.id.rvCards).getChildCount() == 1);
        assertEquals("**** 4242", text(list(R.id.rvCards).getChildAt(0).findViewById(R.id.tvTitle)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvSwipeRemove).getVisibility());

        // With no cards the label switches to the empty text and the first-card prompt appears.
        TestBackend.rows("cards").clear();
        open("wallet", "Wallet");
        TestBackend.await(() -> "No cards added".equals(text(screen.findViewById(R.id.tvCardsLabel))));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_FirstCard).getVisibility());
    }

    /** J85: tapping cash, PayPal or a card makes it the default method. */
    @Test
    public void tappedMethodBecomesDefault() {
        open("wallet", "Wallet");
        TestBackend.await(() -> list(R.id.rvCards).getChildCount() == 1);
        // These taps update the defaults without a looper idle before the checks; choosing cash
        // afterwards hides the PayPal marker again.
        screen.findViewById(R.id.llPaypal).performClick();
        assertEquals("paypal", preferences.getDefaultPaymentMethod().type);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvPaypalDefault).getVisibility());
        screen.findViewById(R.id.llCod).performClick();
        assertEquals("cod", preferences.getDefaultPaymentMethod().type);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCashDefault).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvPaypalDefault).getVisibility());

        // The card row needs an idle before the checks; its Stripe token becomes the default, and
        // both the section marker and the row's own marker show.
        list(R.id.rvCards).getChildAt(0).findViewById(R.id.llCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pm_card_visa", preferences.getDefaultPaymentMethod().stripe_token_id);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCardDefault).getVisibility());
        assertEquals(View.VISIBLE, list(R.id.rvCards).getChildAt(0).findViewById(R.id.tvDefault).getVisibility());
    }

    /** J86: the add-card form's own checks; fed Stripe's payment method, the card is stored on the stand-in. */
    @Test
    public void cardIsAdded() throws JSONException {
        open("wallet", "Wallet");
        TestBackend.await(() -> list(R.id.rvCards).getChildCount() == 1);
        // ivAddCard opens the add-card sheet inside the Wallet fragment; that sheet fragment is
        // fetched by the same tag because Stripe's callback must be built on it, not on the
        // Wallet.
        screen.findViewById(R.id.ivAddCard).performClick();
        View form = sheet(shown(), "add_card");
        Fragment addCard = shown().getChildFragmentManager().findFragmentByTag("add_card");
        // Each save reports the first empty field in turn: number, holder, expiry, cvv; the holder
        // check is an EditText error rather than a toast, so the save helper is not used there.
        save(form, "Please enter card number");
        type(form, R.id.etCardNumber, "4242424242424241");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter card holder name", ((EditText) form.findViewById(R.id.etCardHolder)).getError().toString());
        type(form, R.id.etCardHolder, "Demo Customer");
        save(form, "Please enter card expiry");
        // The expiry is typed as MM/YY; the stored row later shows year 30 read as 2030.
        type(form, R.id.etExpDate, "12/30");
        save(form, "Please enter card cvv");
        type(form, R.id.etCvv, "123");
        // With all fields filled, the number ending in 1 is still refused by the form's own number
        // check.
        save(form, "Invalid Card Number");

        // Only the last digit changes; this number passes the form's checks and is handed to
        // Stripe.
        type(form, R.id.etCardNumber, "4242424242424242");
        // Counting toasts before the click lets the wait detect the SDK's reply without depending
        // on its text.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.btnSave).performClick();
        TestBackend.await(() -> ShadowToast.shownToastCount() > toasts); // the SDK's answer (unreachable servers)
        // A minimal card PaymentMethod with a known id, given to the add-card fragment's callback
        // so the card is saved to the backend.
        PaymentMethod created = PaymentMethod.fromJson(new JSONObject().put("id", "pm_test_added").put("object", "payment_method")
                .put("type", "card").put("livemode", false).put("created", 1));
        this.<PaymentMethod>stripeCallback(addCard).onSuccess(created);
        TestBackend.await(() -> list(R.id.rvCards).getChildCount() == 2);
        assertTrue(ShadowToast.showedToast("Card successfully added"));
        // The new row follows the seeded card; it keeps the typed last four digits, the given
        // token and the expiry year.
        JsonObject stored = TestBackend.rows("cards").get(1);
        assertEquals("pm_test_added", stored.get("stripe_token_id").getAsString());
        assertEquals("4242", stored.get("card_number").getAsString());
        assertEquals(2030, stored.get("exp_year").getAsInt());
    }

    /** J87: a card deleted after the confirm dialog is gone from the stand-in, and the default it was is cleared. */
    @Test
    public void cardIsDeleted() {
        // Two cards, so one is left after the delete.
        TestBackend.rows("cards").add(card("Mastercard", "5555", "pm_card_mastercard"));
        open("wallet", "Wallet");
        TestBackend.await(() -> list(R.id.rvCards).getChildCount() == 2);
        // The first card is made the default first, so the test can check that deleting it clears
        // the stored default.
        list(R.id.rvCards).getChildAt(0).findViewById(R.id.llCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete asks for confirmation in a dialog; only its confirm button starts the removal.
        list(R.id.rvCards).getChildAt(0).findViewById(R.id.llDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        TestBackend.await(() -> list(R.id.rvCards).getAdapter().getItemCount() == 1);
        assertEquals("Card removed successfully", ShadowToast.getTextOfLatestToast());
        // Only the 5555 card is left on the backend, so the deleted first row was the 4242 card,
        // and the saved default is gone.
        assertEquals("[5555]", Arrays.toString(TestBackend.rows("cards").stream().map(c -> c.get("card_number").getAsString()).toArray()));
        assertNull(preferences.getDefaultPaymentMethod());
    }

    /**
     * Builds a fresh TransportActivity for the given destination and title and runs it to resumed
     * through setup. It then idles the main looper so work posted during start-up runs; backend
     * answers can still come later, hence the awaits in the tests.
     */
    private void open(String destination, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransportActivity.class)
                .putExtra("destination", destination).putExtra("name", name);
        screen = Robolectric.buildActivity(TransportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's fragment (Credit or Wallet). */
    private Fragment shown() {
        // The fragment in flContainer, the screen's content area; null if none is there.
        return screen.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private RecyclerView list(int id) {
        return screen.findViewById(id);
    }

    /**
     * A backend card row with brand, last four digits, expiry 1/2031 and Stripe token; id 99 and
     * customer 1 are the same for every row this builds.
     */
    private static JsonObject card(String brand, String last4, String token) {
        JsonObject card = new JsonObject();
        card.addProperty("id", 99);
        card.addProperty("customer_id", 1);
        card.addProperty("card_brand", brand);
        card.addProperty("card_number", last4);
        card.addProperty("exp_month", 1);
        card.addProperty("exp_year", 2031);
        card.addProperty("stripe_token_id", token);
        return card;
    }

    private static View sheet(Fragment owner, String tag) {
        // Idling first lets the fragment transaction started by the preceding click commit, so the
        // tagged DialogFragment can be found. A missing tag fails with a NullPointerException, and
        // requireDialog throws if the fragment has no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The decor view lets findViewById search the sheet's whole window.
        return ((DialogFragment) owner.getChildFragmentManager().findFragmentByTag(tag)).requireDialog().getWindow().getDecorView();
    }

    /**
     * Taps Save, idles so the toast is shown, and compares the latest toast with the expected
     * message.
     */
    private static void save(View form, String message) {
        form.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static void type(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /**
     * Fails with ClassCastException when the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The fragment's own callback for what Stripe hands back, made as the fragment makes it. */
    @SuppressWarnings("unchecked")
    private <T extends StripeModel> ApiResultCallback<T> stripeCallback(Fragment owner) {
        // Candidates are the fragment's member classes, then classes named after it with $1 up to
        // $29, as its anonymous classes are named. The first that implements ApiResultCallback is
        // built through its constructor taking the fragment as outer instance.
        List<Class<?>> types = new ArrayList<>(Arrays.asList(owner.getClass().getDeclaredClasses()));
        // Names that do not exist are skipped, so gaps in the numbering do no harm.
        for (int i = 1; i < 30; i++) {
            try {
                types.add(Class.forName(owner.getClass().getName() + "$" + i, false, owner.getClass().getClassLoader()));
            } catch (ClassNotFoundException e) {
                // fewer anonymous classes
            }
        }
        try {
            for (Class<?> type : types) {
                if (!ApiResultCallback.class.isAssignableFrom(type)) continue;
                // A matching class without a constructor taking exactly the fragment type throws
                // NoSuchMethodException; that becomes an AssertionError instead of trying the next
                // candidate.
                Constructor<?> make = type.getDeclaredConstructor(owner.getClass());
                make.setAccessible(true);
                // The cast is unchecked: the caller's T must match what the found callback
                // accepts, such as PaymentIntentResult for Credit or PaymentMethod for the
                // add-card sheet.
                return (ApiResultCallback<T>) make.newInstance(owner);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no Stripe callback in " + owner);
    }
}

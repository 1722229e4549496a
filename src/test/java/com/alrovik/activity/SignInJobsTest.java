/*
 * Covers sign-in and account flows against the test backend. Most tests reach the login screen
 * through openLogin, which marks the app welcomed and postcode-skipped so the splash goes straight
 * to AuthActivity. They press buttons, then check field errors, toasts, the activity started next,
 * the stored user in preferences and the backend's customer rows. cart() reads the local cart
 * through the app database's cart DAO on the worker via TestBackend.onWorker. awaitToast waits for
 * a toast text and then resets the toast record, so a later wait for the same text cannot pass on
 * an old toast.
 */
package com.alrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.models.CartItem;
import com.alrovik.storageutils.MyPreferences;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.server.TestBackend;

/** Sign-in and account jobs (J7-J14): the login screen, its sheets and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    @Rule
    public final TestRule backend = TestBackend.rule();

    /**
     * The Robolectric application is the MyApp instance the activities under test use, so its
     * preferences and database show what they stored.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final MyPreferences preferences = app.getMyPreferences();

    /** J7: the fields' checks, the server's refusal, then "Welcome Back" with the cart saved on the server restored. */
    @Test
    public void j7SignInRestoresTheServerCart() {
        // One server-side cart row: 2 × 2.95 gives total_price 5.9. Signing in should bring it
        // back as one local item with quantity 2.
        JsonArray serverCart = JsonParser.parseString("[{\"menu_id\":103,\"restaurant_id\":1,\"menu_name\":\"Garlic Bread\","
                + "\"subaddons_name\":\"\",\"menu_price\":2.95,\"quantity\":2,\"total_price\":5.9,"
                + "\"restaurant_menu\":{\"menu_type\":\"veg\"}}]").getAsJsonArray();
        // The cart is put on the demo customer before sign-in, so only the restore can explain it
        // appearing locally.
        TestBackend.customer(TestBackend.DEMO_CUSTOMER).add("cart", serverCart);
        Activity login = openLogin();
        EditText email = login.findViewById(R.id.etEmail), password = login.findViewById(R.id.etPassword);
        // Clicks in this order check the checks in order: empty email, then a malformed one, then
        // an empty password. Each shows as the field's error.
        login.findViewById(R.id.btnSignin).performClick();
        assertEquals("Please enter email", email.getError().toString());
        email.setText("demo");
        login.findViewById(R.id.btnSignin).performClick();
        assertEquals("Please enter valid email", email.getError().toString());
        email.setText("demo@example.com");
        login.findViewById(R.id.btnSignin).performClick();
        assertEquals("Please enter password", password.getError().toString());
        password.setText("wrong-password");
        login.findViewById(R.id.btnSignin).performClick();
        // With both fields valid, the wrong password is refused with a toast instead of a field
        // error.
        awaitToast("Invalid username or password");

        password.setText("demo1234");
        login.findViewById(R.id.btnSignin).performClick();
        awaitToast("Welcome Back");
        // A successful sign-in restarts at the splash.
        TestBackend.started(SplashActivity.class);
        assertEquals(TestBackend.DEMO_CUSTOMER, preferences.getLoggedInUser().customerId);
        // The restored cart may land after the splash has started, so the test waits for the
        // single row.
        TestBackend.await(() -> cart().size() == 1);
        assertEquals("Garlic Bread", cart().get(0).menu_name);
        assertEquals(2, cart().get(0).quantity);
        // Starting the splash again with a user stored now leads to MainActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestBackend.started(MainActivity.class);
    }

    /** J8: forgot password → the emailed code and a new password → the old password is refused, the new one accepted. */
    @Test
    public void j8ForgotPasswordSetsANewOne() {
        AuthActivity login = openLogin();
        login.findViewById(R.id.tvForgotPass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idle, the forgot-password dialog is the latest dialog shown.
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText askEmail = ask.findViewById(R.id.etDialogEmail);
        ask.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Please enter valid email address", askEmail.getError().toString());
        askEmail.setText("demo@example.com");
        ask.findViewById(R.id.tvSubmit).performClick();
        // A valid address leads to the change_password sheet; the test waits for it by fragment
        // tag.
        TestBackend.await(() -> login.getSupportFragmentManager().findFragmentByTag("change_password") != null);

        View sheet = login.getSupportFragmentManager().findFragmentByTag("change_password").requireView();
        sheet.findViewById(R.id.btnUpdate).performClick();
        // The sheet uses etOldPassword for the emailed code, so its empty error is "Please enter
        // otp".
        assertEquals("Please enter otp", ((EditText) sheet.findViewById(R.id.etOldPassword)).getError().toString());
        ((EditText) sheet.findViewById(R.id.etOldPassword)).setText(TestBackend.code("reset:1"));
        ((EditText) sheet.findViewById(R.id.etNewPassword)).setText("fresh5678");
        // With code and new password filled but confirm left empty, the mismatch error is on the
        // confirm field.
        sheet.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Confirm password does not match", ((EditText) sheet.findViewById(R.id.etConfirmNewPassword)).getError().toString());
        ((EditText) sheet.findViewById(R.id.etConfirmNewPassword)).setText("fresh5678");
        sheet.findViewById(R.id.btnUpdate).performClick();
        awaitToast("Password changed successfully");
        // The sheet closes itself after success; the sign-ins below then run on the login screen.
        TestBackend.await(() -> login.getSupportFragmentManager().findFragmentByTag("change_password") == null);

        ((EditText) login.findViewById(R.id.etEmail)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.etPassword)).setText("demo1234");
        login.findViewById(R.id.btnSignin).performClick();
        // The old password is now refused and only fresh5678 is accepted.
        awaitToast("Invalid username or password");
        ((EditText) login.findViewById(R.id.etPassword)).setText("fresh5678");
        login.findViewById(R.id.btnSignin).performClick();
        awaitToast("Welcome Back");
        TestBackend.started(SplashActivity.class);
    }

    /** J9: Google answers the sign-in with an account (its activity result) → SocialLogin makes the customer → signed in. */
    @Test
    public void j9GoogleAccountSignsIn() throws Exception {
        AuthActivity login = openLogin();
        login.findViewById(R.id.gplusButton).performClick();
        // The Google button starts an activity for a result; the test answers that request itself
        // with the account built next.
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // Built from JSON, with expirationTime one hour ahead in epoch seconds (current millis /
        // 1000 + 3600), so the account carries a future expiry.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-4711\",\"email\":\"gina@example.com\","
                + "\"displayName\":\"Gina Gee\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"g-4711\",\"grantedScopes\":[\"email\"]}");
        // The result intent carries the account and a success status, as a Google sign-in answer
        // would.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        TestBackend.started(SplashActivity.class);
        // The newest customer row is the one the social login created for this account.
        JsonObject customer = TestBackend.rows("customers").get(TestBackend.rows("customers").size() - 1);
        assertEquals("gina@example.com", customer.get("username").getAsString());
        assertEquals("Gina Gee", customer.get("first_name").getAsString());
        assertEquals("g-4711", customer.get("social_id").getAsString());
        assertEquals(customer.get("id").getAsInt(), preferences.getLoggedInUser().customerId);
    }

    /**
     * J10: the Facebook button opens Facebook's login; what Facebook's profile answer hands on (names, email, id)
     * goes to the social login both buttons end in → the customer with that email is signed in.
     */
    @Test
    public void j10FacebookProfileSignsIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // granted at install
        AuthActivity login = openLogin();
        login.findViewById(R.id.fbButton).performClick();
        // Only checks that Facebook's own login activity is started; its answer is not awaited.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Reached by reflection, so renaming the private performSocialLogin or changing its four
        // String parameters (first name, last name, email, id) breaks this test only when it runs.
        java.lang.reflect.Method answer = AuthActivity.class.getDeclaredMethod("performSocialLogin",
                String.class, String.class, String.class, String.class);
        answer.setAccessible(true);
        answer.invoke(login, "Sam", "Taylor", "sam@example.com", "fb-5150");
        TestBackend.started(SplashActivity.class);
        // The test expects the backend's existing customer with this email to have id 2, and that
        // customer then carries the Facebook id.
        assertEquals(2, preferences.getLoggedInUser().customerId);
        assertEquals("fb-5150", TestBackend.customer(2).get("social_id").getAsString());
    }

    /** J11: Skip → a guest from now on: main tabs, and the Profile tab asks to sign in. */
    @Test
    public void j11SkipContinuesAsGuest() {
        // Skip restarts at the splash and records the skip.
        openLogin().findViewById(R.id.tvSkip).performClick();
        TestBackend.started(SplashActivity.class);
        assertTrue(preferences.isLoginSkipped());
        Robolectric.buildActivity(SplashActivity.class).setup();
        // MainActivity is built from the intent the splash started; idle lets the tabs set up
        // before Profile is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestBackend.started(MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btmProfile).performClick();
        // As a guest, the Profile tab opens the login screen and no user is stored.
        TestBackend.started(AuthActivity.class);
        assertNull(preferences.getLoggedInUser());
    }

    /** J12: sign-up: an address already registered and unequal passwords are refused; with a referral code → signed in. */
    @Test
    public void j12SignUpWithReferralCode() {
        openLogin().findViewById(R.id.signupButton).performClick();
        Activity signup = Robolectric.buildActivity(SignupActivity.class, TestBackend.started(SignupActivity.class)).setup().get();
        // fields and values pair by index; the confirm value differs from the password in its last
        // digit to raise the mismatch first.
        int[] fields = {R.id.etFirstName, R.id.etLastName, R.id.etEmail, R.id.etMobile, R.id.etPassword, R.id.etConfirmPassword};
        String[] values = {"Nia", "New", "demo@example.com", "07700900123", "secret99", "secret98"};
        for (int i = 0; i < fields.length; i++) ((EditText) signup.findViewById(fields[i])).setText(values[i]);
        signup.findViewById(R.id.btnSignup).performClick();
        assertEquals("Password does not match", ((EditText) signup.findViewById(R.id.etConfirmPassword)).getError().toString());
        ((EditText) signup.findViewById(R.id.etConfirmPassword)).setText("secret99");
        signup.findViewById(R.id.btnSignup).performClick();
        awaitToast("Email already registered");

        ((EditText) signup.findViewById(R.id.etEmail)).setText("nia@example.com");
        ((EditText) signup.findViewById(R.id.etReferral)).setText("SAMT40");
        signup.findViewById(R.id.btnSignup).performClick();
        // A successful sign-up goes straight to MainActivity, not back through the splash.
        TestBackend.started(MainActivity.class);
        JsonObject customer = TestBackend.rows("customers").get(TestBackend.rows("customers").size() - 1);
        assertEquals("nia@example.com", customer.get("username").getAsString());
        // The referral code ends up on the new customer's row as referred_by.
        assertEquals("SAMT40", customer.get("referred_by").getAsString());
        assertEquals(customer.get("id").getAsInt(), preferences.getLoggedInUser().customerId);
    }

    /** J13: the login's country row → select_country → India → the login shows "IN". */
    @Test
    public void j13CountryRowPicksIndia() {
        openLogin().findViewById(R.id.llCountry).performClick();
        Intent picker = TestBackend.started(TransportActivity.class);
        assertEquals("select_country", picker.getStringExtra("destination"));
        Activity countries = Robolectric.buildActivity(TransportActivity.class, picker).setup().get();
        // Picking India closes the picker; a newly built login screen must then show the saved
        // country.
        countries.findViewById(R.id.llIndia).performClick();
        assertTrue(countries.isFinishing());
        Activity login = Robolectric.buildActivity(AuthActivity.class, TestBackend.started(AuthActivity.class)).setup().get();
        assertEquals("IN", ((TextView) login.findViewById(R.id.tvCountry)).getText().toString());
    }

    /** J14: Settings → Log out: the user and the cart are cleared and the app starts again at the splash. */
    @Test
    public void j14LogOutClearsUserAndCart() throws Exception {
        TestBackend.signIn();
        // Only id, name and quantity are set, enough for one cart row to exist before log out.
        CartItem item = new CartItem();
        item.menu_id = 103;
        item.menu_name = "Garlic Bread";
        item.quantity = 1;
        // Database writes run on the worker through TestBackend.onWorker.
        TestBackend.onWorker(() -> app.getAppDatabase().cartDao().insertAll(item));
        MainActivity main = TestBackend.mainActivity();
        main.findViewById(R.id.btmSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvLogout).performClick();
        // Log out restarts the app at the splash.
        TestBackend.started(SplashActivity.class);
        assertNull(preferences.getLoggedInUser());
        // Clearing the cart may finish after the splash starts, hence the wait.
        TestBackend.await(() -> cart().isEmpty());
    }

    /** The splash of a welcomed app with the postcode skipped opens the login screen, as for a guest. */
    private AuthActivity openLogin() {
        // These two flags send the splash past the welcome and postcode steps, so the screen it
        // starts is the login.
        preferences.welcomed(true);
        preferences.postcodeSkipped(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return Robolectric.buildActivity(AuthActivity.class, TestBackend.started(AuthActivity.class)).setup().get();
    }

    /**
     * Runs the DAO read on the worker and returns its list, so callers can poll it inside await.
     */
    private List<CartItem> cart() {
        return TestBackend.onWorker(() -> app.getAppDatabase().cartDao().getAll());
    }

    /**
     * Resetting after the match keeps a later wait on the same text from matching this toast.
     */
    private static void awaitToast(String text) {
        TestBackend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}

package com.alrovik.storageutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrovik.MyApp;
import com.alrovik.models.Address;
import com.alrovik.models.PaymentMethod;
import com.alrovik.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesTest {
    private final MyPreferences preferences = ((MyApp) RuntimeEnvironment.getApplication()).getMyPreferences();

    @Test
    public void objectsRoundTripAndNullClears() {
        User user = new User();
        user.customerId = 7;
        user.customerDetails = user.new UserDetails();
        user.customerDetails.first_name = "Dana";
        preferences.saveLoggedInUser(user);
        assertEquals(7, preferences.getLoggedInUser().customerId);
        assertEquals("Dana", preferences.getLoggedInUser().customerDetails.first_name);

        Address address = new Address();
        address.zipcode = "MG1 2BB";
        preferences.saveCurrentAddress(address);
        assertEquals("MG1 2BB", preferences.getCurrentAddress().zipcode);
        preferences.saveCurrentAddress(null);
        assertNull(preferences.getCurrentAddress());

        PaymentMethod method = new PaymentMethod();
        method.type = "cod";
        preferences.saveDefaultPaymentMethod(method);
        assertEquals("cod", preferences.getDefaultPaymentMethod().type);
        preferences.saveDefaultPaymentMethod(null);
        assertNull(preferences.getDefaultPaymentMethod());
    }

    @Test
    public void logoutEndsTheSessionButKeepsTheDevice() {
        preferences.setDeviceId("device-1");
        preferences.welcomed(true);
        preferences.saveSelectedCountry("IN");
        preferences.saveLoggedInUser(new User());
        preferences.login_skipped(true);
        preferences.saveCurrentAddress(new Address());

        preferences.logout();

        assertNull(preferences.getLoggedInUser());
        assertNull(preferences.getCurrentAddress());
        assertFalse(preferences.isLoginSkipped());
        assertEquals("device-1", preferences.getDeviceId());
        assertTrue(preferences.isWelcomed());
        assertEquals("IN", preferences.getSelectedCountry());
    }
}

package com.alrovik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrovik.MyApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three checkErrorMessage versions agree on every failure; on success MyApp's and BaseFragment's give null. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageTest {
    @Test
    public void versionsAgreeOnFailuresAndFragmentOnSuccess() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        BaseFragment fragment = new BaseFragment();
        BaseActivity activity = new BaseActivity();
        for (String body : new String[]{"{\"result\":{\"success\":0,\"message\":\"Invalid code\"}}",
                "{\"result\":{\"success\":0}}", "{\"status\":\"OK\"}"}) {
            JSONObject response = new JSONObject(body);
            String expected = app.checkErrorMessage(response);
            assertEquals(expected, fragment.checkErrorMessage(response));
            assertEquals(expected, activity.checkErrorMessage(response));
        }
        JSONObject success = new JSONObject("{\"result\":{\"success\":1,\"message\":\"Done\"}}");
        assertNull(app.checkErrorMessage(success));
        assertNull(fragment.checkErrorMessage(success));
    }
}
